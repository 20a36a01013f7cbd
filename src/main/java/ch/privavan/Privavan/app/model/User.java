/*
 * Represents an application user: id, name, email, password and a transient profile image,
 * readable from a JSON object with Id, UserName and Email keys. The profile image URL is built
 * from the id on each call. The nested Sex enum converts between one-letter codes and localized
 * labels.
 */
package ch.privavan.Privavan.app.model;

import android.graphics.Bitmap;
import android.util.Log;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    public final static String PREFIX = "User";

    public static final String JSON_ID = "Id";
    public static final String JSON_USERNAME = "UserName";
    public static final String JSON_EMAIL = "Email";
    public static final String JSON_PASSWORD = "Password";
    public static final String JSON_IMAGE = "Image";

    private String id;
    private String userName;
    private String email;
    private String password;

    /**
     * Transient, so the image is null after deserialization and has to be set again.
     */
    private transient Bitmap image;

    public User(String id) {
        this.id = id;
    }

    public User() {
    }

    /**
     * Password is never read from JSON. If a key is missing, the parse stops there, keeping the
     * fields already set and leaving the rest null.
     */
    public User(JSONObject jo) {
        try {
            id = jo.getString(JSON_ID);
            userName = jo.getString(JSON_USERNAME);
            email = jo.getString(JSON_EMAIL);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Error creating User from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getImageUrl() {
        return "https://api.example/users/" +
                getId() +
                "/image";
    }

    /**
     * Prefixes keys with "User", except UserName, which is returned unchanged: jsonExt(JSON_EMAIL)
     * gives "UserEmail", jsonExt(JSON_USERNAME) gives "UserName".
     */
    public static String jsonExt(String key) {
        if (key.equals(JSON_USERNAME)) {
            return key;
        }

        return PREFIX + key;
    }

    public enum Sex {
        MALE, FEMALE, UNDEFINED;

        /**
         * Matches "m" and "w" exactly; null or any other code, including "undefined", yields
         * UNDEFINED.
         */
        public static Sex fromShortCode(String scode) {
            if (scode != null) {
                if (scode.equals("m")) {
                    return MALE;
                } else if (scode.equals("w")) {
                    return FEMALE;
                }
            }
            return UNDEFINED;
        }

        /**
         * Labels come from string resources through the context held by Manager, so that context
         * has to be available when this runs; UNDEFINED returns a fixed, unlocalized text.
         */
        public String toString() {
            return this == MALE ? Manager.getContext().getString(R.string.male) :
                    this == FEMALE ? Manager.getContext().getString(R.string.female) :
                    "undefined";
        }

        /**
         * Inverse of fromShortCode: "m" and "w" parse back to their values and "undefined" to
         * UNDEFINED.
         */
        public String toShortCode() {
            return this == MALE ? "m" :
                    this == FEMALE ? "w" :
                            "undefined";
        }
    }
}
