/*
 * Holds an access token, user id, name and email from a social login, plus a client id that the
 * constructor fixes. getJsonObject sends all five to the backend under their JSON keys. The client
 * id has no getter or setter, so every instance serializes the same value.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUser {
    public static final String JSON_ACCESS_TOKEN = "AccessToken";
    public static final String JSON_USER_ID = "UserId";
    public static final String JSON_USER_NAME = "UserName";
    public static final String JSON_USER_EMAIL = "UserEmail";
    public static final String JSON_CLIENT_ID = "ClientId";

    private String accessToken;
    private String userId;
    private String userName;
    private String userEmail;
    private String clientId;

    public FacebookUser(String accessToken, String userId, String userName, String userEmail) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.clientId = "YOUR_CLIENT_ID";
    }

    /**
     * Built fresh from the current fields on each call; any null field is dropped from the object
     * instead of being written as a null value.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_ACCESS_TOKEN, accessToken);
            jsonObject.put(JSON_USER_ID, userId);
            jsonObject.put(JSON_USER_NAME, userName);
            jsonObject.put(JSON_USER_EMAIL, userEmail);
            jsonObject.put(JSON_CLIENT_ID, clientId);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "couldn't parse to json obj");
        }
        return jsonObject;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
