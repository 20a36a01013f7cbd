/*
 * Holds activity counts for one user, filled from a JSON object whose key names are the JSON_*
 * constants. The static getters expose those key names, the private ones included. Only four
 * counts have instance getters, and getExploredTags reports the viewed-tags count.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStats {

    public static final String JSON_USERID = "Id";
    public static final String JSON_USERNAME = "UserName";
    private static final String JSON_CREATEDTAGS = "CreatedTags";
    private static final String JSON_CREATEDGPSTAGS = "CreatedGPSTags";
    private static final String JSON_CREATEDIMAGETAGS = "CreatedImageTags";
    private static final String JSON_CREATEDCOMMENTS = "CreatedComments";
    private static final String JSON_LIKEDTAGS = "LikedTags";
    public static final String JSON_RECEIVEDMASSAGES = "ReceivedMessages";
    private static final String JSON_VIEWSTAGS = "ViewedTags";


    private String id;
    private String userName;
    private int createdTags;
    private int createdGPSTags;
    private int createdImageTags;
    private int createdComments;
    private int likedTags;
    private int receivedMessages;
    private int viewedTags;


    /**
     * Leaves every count at 0 and both strings null.
     */
    public UserStats() {
    }

    /**
     * Keys are read in order, and a missing or non-integer key stops the parse with only a log
     * message. That count and every later one then stay 0; a missing LikedTags, for example, also
     * leaves ReceivedMessages and ViewedTags at 0.
     */
    public UserStats(JSONObject jo) {
        try {
            id = jo.getString(JSON_USERID);
            userName = jo.getString(JSON_USERNAME);
            createdTags = jo.getInt(JSON_CREATEDTAGS);
            createdGPSTags = jo.getInt(JSON_CREATEDGPSTAGS);
            createdImageTags = jo.getInt(JSON_CREATEDIMAGETAGS);
            createdComments = jo.getInt(JSON_CREATEDCOMMENTS);
            likedTags = jo.getInt(JSON_LIKEDTAGS);
            receivedMessages = jo.getInt(JSON_RECEIVEDMASSAGES);
            viewedTags = jo.getInt(JSON_VIEWSTAGS);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Error creating Comment from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
        }
    }

    /**
     * Give outside code the key names, the private ones included, without widening their access.
     */
    public static String getJSON_USERID() {
        return JSON_USERID;
    }

    public static String getJSON_USERNAME() {
        return JSON_USERNAME;
    }

    public static String getJSON_CREATEDTAGS() {
        return JSON_CREATEDTAGS;
    }

    public static String getJSON_CREATEDGPSTAGS() {
        return JSON_CREATEDGPSTAGS;
    }

    public static String getJSON_CREATEDIMAGETAGS() {
        return JSON_CREATEDIMAGETAGS;
    }

    public static String getJSON_CREATEDCOMMENTS() {
        return JSON_CREATEDCOMMENTS;
    }

    public static String getJSON_LIKEDTAGS() {
        return JSON_LIKEDTAGS;
    }

    public static String getJSON_RECEIVEDMASSAGES() {
        return JSON_RECEIVEDMASSAGES;
    }

    public static String getJSON_VIEWSTAGS() {
        return JSON_VIEWSTAGS;
    }

    public int getCreatedTags() {
        return createdTags;
    }

    public int getLikedTags() {
        return likedTags;
    }

    /**
     * Explored here means viewed: the value is the ViewedTags count.
     */
    public int getExploredTags() {
        return viewedTags;
    }

    public int getReceivedMessages() {
        return receivedMessages;
    }




}
