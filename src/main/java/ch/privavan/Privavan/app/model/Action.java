/*
 * Models one activity entry, a user acting on a target, built either directly from a user and
 * target or by parsing a backend JSON object. The JSON constructor fills every field, turns two
 * known action words into localized strings and parses the timestamp through DateHelper. After
 * that the object is plain state behind getters and setters.
 */
package ch.privavan.Privavan.app.model;

import android.util.Log;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.PrivavanApplication;
import ch.privavan.Privavan.app.helper.DateHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only id, actionId, action and timestamp have setters; user and target are fixed once a
 * constructor sets them.
 */
public class Action {
	public static final String JSON_ID = "Id";
	public static final String JSON_TIMESTAMP = "Timestamp";
	public static final String JSON_ACTION = "Action";
	public static final String JSON_ACTION_ID = "ActionId";

	private String id;
	private String actionId;
	private String action;
	private Calendar timestamp;
	private User user;
	private Target target;

	/**
	 * Leaves id, actionId, action and timestamp null, so callers must set them before reading
	 * them.
	 */
	public Action(User user, Target target)
	{
		this.user = user;
		this.target = target;
	}

	/**
	 * Keys are read in order, and any missing key throws at that point and stops parsing; fields
	 * after it stay null, e.g. a missing "Action" leaves action, timestamp, user and target null.
	 */
	public Action(JSONObject jo) {
        try {
            this.id = jo.getString(JSON_ID);
            this.actionId = jo.getString(JSON_ACTION_ID);
            this.action = jo.getString(JSON_ACTION);
            // The match ignores case, so "Commented" is also replaced; any other value is kept as
            // the raw backend string.
            if (this.action.equalsIgnoreCase("commented"))
            {
                this.action = PrivavanApplication.getmContext().getString(R.string.action_commented);
            }
            if (this.action.equalsIgnoreCase("favorisierte"))
            {
                this.action = PrivavanApplication.getmContext().getString(R.string.action_liked);
            }
            this.timestamp = Calendar.getInstance();
            this.timestamp = DateHelper.calendarFromString(jo.getString(JSON_TIMESTAMP));
            // User and target keys come from the jsonExt helpers, but "Headline" is read as a
            // plain key.
            this.user = new User(jo.getString(User.jsonExt("Id")));
            this.user.setUserName(jo.getString(User.jsonExt("UserName")));
            this.target = new Target(jo.getString(Target.jsonExt("Id")));
            this.target.setTitle(jo.getString(Target.jsonExt("Title")));
            this.target.setHeadline(jo.getString("Headline"));
            this.target.setType(jo.getString(Target.jsonExt("Type")));
        } catch(JSONException e) {
            Log.d(getClass().getSimpleName(), "Error creating Target from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
        }
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public User getUser() {
		return user;
	}

	public Target getTarget() {
		return target;
	}
}
