/*
 * Carries the credentials and profile data of a user signed in through Twitter and turns them into
 * a JSON object with six keys. The constructor takes every field except the client id, which it
 * sets to a fixed constant. getJsonObject then copies all six fields under the JSON_* keys.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterUser {
    public static final String JSON_AUTH_TOKEN = "AuthToken";
    public static final String JSON_AUTH_TOKEN_SECRET = "AuthTokenSecret";
    public static final String JSON_USER_ID = "UserId";
    public static final String JSON_CLIENT_ID = "ClientId";

    public static final String JSON_USER_NAME = "UserName";
    public static final String JSON_USER_EMAIL = "UserEmail";

    private String authToken;
    private String authTokenSecret;
    private String userId;
    private String clientId;
    private String userName;
    private String userEmail;

    // constructor
    public TwitterUser(String authToken, String authTokenSecret, String userId, String userName, String userEmail) {
        this.authToken = authToken;
        this.authTokenSecret = authTokenSecret;
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;

        // Client id is fixed here and has no setter, so every instance carries the same value.
        this.clientId = "YOUR_CLIENT_ID";
    }

    /**
     * Builds a new object on each call; org.json drops a key whose value is null, so unset fields
     * are left out rather than sent as null. The catch only logs and returns whatever was put
     * before the failure.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_AUTH_TOKEN, authToken);
            jsonObject.put(JSON_AUTH_TOKEN_SECRET, authTokenSecret);
            jsonObject.put(JSON_USER_ID, userId);
            jsonObject.put(JSON_USER_NAME, userName);
            jsonObject.put(JSON_USER_EMAIL, userEmail);
            jsonObject.put(JSON_CLIENT_ID, clientId);
        } catch (JSONException je) {
            Log.e(getClass().getName(), "couldn't parse to json obj");
        }

        return jsonObject;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public void setAuthTokenSecret(String authTokenSecret) {
        this.authTokenSecret = authTokenSecret;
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
