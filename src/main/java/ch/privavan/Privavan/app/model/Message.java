/*
 * Models a message exchanged with the backend. It is either parsed from a JSON object, which is
 * kept and returned verbatim by toJSON, or built empty and filled through setters. Two nested
 * enums map the backend's status strings to typed values and back. The image bitmap is never
 * parsed or serialized; it is only held after a caller sets it, while hasImage comes from the
 * JSON.
 */
package ch.privavan.Privavan.app.model;

import android.graphics.Bitmap;
import android.util.Log;

import ch.privavan.Privavan.app.helper.DateHelper;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class for messages
 *
 */
public class Message {
    public static final String PREFIX = "Message";
    public static final String JSON_ID = "Id";
    public static final String JSON_SENDER_ID = "Sender";
    public static final String JSON_RECEIVER_ID = "Receiver";
    public static final String JSON_MSG_TEXT = "MessageText";
    public static final String JSON_LINK = "Link";
    public static final String JSON_STATUS = "Status";
    public static final String JSON_MSG_STATUS = "MessageStatus";
    public static final String JSON_PUSH = "Push";
    public static final String JSON_TIMESTAMP = "Timestamp";
    public static final String JSON_LAST_EDITED = "LastEdited";
    public static final String JSON_HAS_IMAGE = "HasImage";
    public static final String JSON_IMAGE = "message_pic";
    public static final String JSON_RECEIVERS = "Receivers";
    public static final String JSON_TITLE = "Title";

    private JSONObject jsonObject;
    private String id;
    private String senderId;
    private String receiverId;
    private String messageBody;
    private String link;
    private DeliveryStatus deliveryStatus;
    private MessageStatus messageStatus;
    private boolean isPush;
    private Calendar timestamp;
    private Calendar lastEdited;
    private boolean hasImage;
    private Bitmap image;
    private String title;

    /**
     * Only the exact lowercase "sent" maps to SENT, so "Sent", "delivered" or null all become
     * UNDEFINED.
     */
    public enum DeliveryStatus {
        SENT, UNDEFINED;

        public static DeliveryStatus fromString(String string) {
            if (string != null && string.equals("sent")) {
                return SENT;
            }

            return UNDEFINED;
        }

        /**
         * UNDEFINED and null both give "not set", which fromString reads back as UNDEFINED, so a
         * round trip keeps only SENT distinct.
         */
        public static String toString(DeliveryStatus status) {
            if (status == SENT) {
                return "sent";
            }
            return "not set";
        }
    }

    public enum MessageStatus {
        NEW, READ, UNDEFINED;

        /**
         * Case-sensitive like DeliveryStatus: "new" gives NEW, "read" gives READ, and anything
         * else, including null, gives UNDEFINED.
         */
        public static MessageStatus fromString(String string) {
            if (string != null) {
                if (string.equals("new")) {
                    return NEW;
                } else if (string.equals("read")) {
                    return READ;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * Leaves every field unset; toJSON on such a message builds its output from whatever the
     * setters filled.
     */
    public Message() {

    }

    public Message(JSONObject jo) {
        // Stored before parsing, so toJSON returns the original text even when a missing key ends
        // parsing early and leaves later fields unset.
        this.jsonObject = jo;
        try {
            this.id = jo.getString(JSON_ID);
            this.senderId = jo.getString(JSON_SENDER_ID);
            this.receiverId = jo.getString(JSON_RECEIVER_ID);
            this.title = jo.getString(JSON_TITLE);
            this.messageBody = jo.getString(JSON_MSG_TEXT);
            this.link = jo.getString(JSON_LINK);
            // Both status strings go through fromString, so unknown values become UNDEFINED
            // instead of failing.
            this.deliveryStatus = DeliveryStatus.fromString(jo.getString(JSON_STATUS));
            this.messageStatus = MessageStatus.fromString(jo.getString(JSON_MSG_STATUS));
            this.isPush = jo.getBoolean(JSON_PUSH);
            this.timestamp = DateHelper.calendarFromString(jo.getString(JSON_TIMESTAMP));
            this.lastEdited = DateHelper.calendarFromString(jo.getString(JSON_LAST_EDITED));
            this.hasImage = jo.getBoolean(JSON_HAS_IMAGE);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Error creating Message from json. JSON: " + jo.toString() + ", error: " + e.getMessage());
        }
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Returns the object passed to the JSON constructor, so changes made through setters do not
     * show up here. A message made with the no-argument constructor gives the fields its setters
     * filled, under the keys the JSON constructor reads.
     */
    public String toJSON() {
        if (this.jsonObject == null) {
            JSONObject jo = new JSONObject();
            try {
                // Status is written as "sent" or "not set" through getStatus, and messageStatus as
                // its lowercase name, e.g. READ becomes "read", which MessageStatus.fromString
                // reads back. A null messageStatus or any null string field removes that key.
                // Timestamp, LastEdited and HasImage are not written.
                jo.put(JSON_ID, id).put(JSON_SENDER_ID, senderId).put(JSON_RECEIVER_ID, receiverId).put(JSON_TITLE, title)
                        .put(JSON_MSG_TEXT, messageBody).put(JSON_LINK, link).put(JSON_STATUS, getStatus())
                        .put(JSON_MSG_STATUS, messageStatus == null ? null : messageStatus.name().toLowerCase(Locale.ROOT))
                        .put(JSON_PUSH, isPush);
            } catch (JSONException e) {
                Log.d(getClass().getSimpleName(), "Error writing Message to json: " + e.getMessage());
            }
            return jo.toString();
        }
        return this.jsonObject.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * Converts deliveryStatus through DeliveryStatus.toString, so a null status reads as "not
     * set".
     */
    public String getStatus() {
        return DeliveryStatus.toString(this.deliveryStatus);
    }

    public boolean isPush() {
        return isPush;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public Calendar getLastEdited() {
        return lastEdited;
    }

    /**
     * Joins the message id into a fixed backend address without checking it, so a message with no
     * id yields an address containing "null".
     */
    public String getImageUrl() {
        return "https://backend.example/messages/" + getId() + "/image";
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Only affects toJSON for messages built with the no-argument constructor; a parsed message
     * keeps serializing its original Push value.
     */
    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }
}
