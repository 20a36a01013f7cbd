/*
 * Turns one JSON object from the server's comment list into a comment, parsing its timestamp
 * through DateHelper, and exposes the values plus an image URL built from the id. The user-id and
 * username getters read through the User made during parsing, and they give null if parsing
 * stopped before that User was made.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import ch.privavan.Privavan.app.helper.DateHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment on a target, as the server lists it under /targets/{id}/comments.
 */
public class Comment {

	public static final String JSON_ID = "Id";
	public static final String JSON_USER_ID = "UserId";
	public static final String JSON_USERNAME = "UserName";
	public static final String JSON_TEXT = "Text";
	public static final String JSON_TIMESTAMP = "Timestamp";
	public static final String JSON_HAS_IMAGE = "HasImage";
	public static final String JSON_ALERT = "Alert";

	private String id;
	private User user;
	private String text;
	private Calendar timestamp;
	private boolean hasImage;
	private boolean alert;

	/**
	 * Parsing stops at the first missing or mistyped key and only logs, so later fields keep
	 * their defaults.
	 */
	public Comment(JSONObject jo) {
		try {
			id = jo.getString(JSON_ID);
			// The User is made before the name is read, so a missing "UserName" leaves a user with
			// an id and no name.
			user = new User(jo.getString(JSON_USER_ID));
			user.setUserName(jo.getString(JSON_USERNAME));
			text = jo.getString(JSON_TEXT);
			// calendarFromString returns null for text it can't parse, so timestamp can be null
			// even when the key is present.
			timestamp = DateHelper.calendarFromString(jo.getString(JSON_TIMESTAMP));
			hasImage = jo.getBoolean(JSON_HAS_IMAGE);
			alert = jo.getBoolean(JSON_ALERT);
		} catch (JSONException e) {
			Log.d(getClass().getSimpleName(), "Error creating Comment from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
		}
	}

	public String getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return user == null ? null : user.getId();
	}

	public String getUsername() {
		return user == null ? null : user.getUserName();
	}

	public String getText() {
		return text;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public boolean hasImage() {
		return hasImage;
	}

	public boolean isAlert() {
		return alert;
	}

	/**
	 * Built from the id alone, whether or not hasImage is true.
	 */
	public String getImageUrl() {
		return "https://api.example/comments/" + getId() + "/image";
	}
}
