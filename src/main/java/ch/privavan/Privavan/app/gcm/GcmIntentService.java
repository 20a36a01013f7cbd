/*
 * Turns each GCM data message into one of two notifications on the IntentService worker thread,
 * one intent at a time. onHandleIntent checks the message type and extras, then routes by the
 * type, ignoring case. A new message also raises the stored badge count and, if a WelcomeActivity
 * is resumed, asks it to redraw its badge on the UI thread. sendNotification builds the tap intent
 * and the notification for either kind.
 */
package ch.privavan.Privavan.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.manager.Manager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the pushed GCM messages: a new message ("type" = "message") or a tag nearby
 * ("type" = "tag_nearby"), each with an optional "message" text.
 * It raises a notification, counts a new message into BADGE_NUMBER and updates the badge of
 * the WelcomeActivity that is currently resumed.
 */
public class GcmIntentService extends IntentService {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_TAG_NEARBY = "tag_nearby";
    /**
     * Also used as PendingIntent request codes, so each kind keeps its own intent, and a new
     * notification of one kind replaces the one shown before.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 1;
    public static final int TAG_NEARBY_NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "privavan_push";

    // WelcomeActivity sets currentActivity while it is resumed, under this lock
    public static final Object CURRENTACTIVITYLOCK = new Object();
    public static WelcomeActivity currentActivity = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Other GCM types and messages without extras raise nothing, but they still release the
        // wake lock below.
        if (extras != null && !extras.isEmpty()
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String type = extras.getString("type");
            String text = extras.getString("message");
            Log.i(getClass().getName(), "PUSH RECEIVED: " + type + " - " + text);
            if (TYPE_MESSAGE.equalsIgnoreCase(type)) {
                onNewMessage(text);
            } else if (TYPE_TAG_NEARBY.equalsIgnoreCase(type)) {
                onTagNearby(text);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void onNewMessage(String text) {
        // one more new message for the badge
        String stored = Manager.getPreferences().getString("BADGE_NUMBER", "");
        // An empty value counts as 0, e.g. "" becomes "1" and "4" becomes "5"; the count stays a
        // string because MenuFragment reads it with getString.
        int badgeNumber = stored.equals("") ? 0 : Integer.parseInt(stored);
        Manager.getPreferences().putString("BADGE_NUMBER", (badgeNumber + 1) + "");

        synchronized (CURRENTACTIVITYLOCK) {
            if (currentActivity != null) {
                // Copied to a final local because the Runnable runs later on the UI thread, after
                // the lock is released, when currentActivity may already have changed.
                final WelcomeActivity activity = currentActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.updateBadgeNumber();
                    }
                });
            }
        }

        Intent intent = new Intent(this, WelcomeActivity.class);
        // WelcomeActivity reads "Source" whenever the intent has extras
        intent.putExtra("Source", "MessageFragment");
        // Only the message notification asks WelcomeActivity to open a fragment; the tag-nearby
        // one sets only the source.
        intent.putExtra(WelcomeActivity.OPEN_FRAGMENT_REQUEST, "MessageFragment");
        sendNotification(MESSAGE_NOTIFICATION_ID, getString(R.string.push_new_message),
                text != null ? text : getString(R.string.push_to_message), intent);
    }

    private void onTagNearby(String text) {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("Source", "MapExploreFragment");
        sendNotification(TAG_NEARBY_NOTIFICATION_ID, getString(R.string.push_tag_nearby),
                text != null ? text : getString(R.string.push_to_explore), intent);
    }

    private void sendNotification(int id, String title, String text, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings back a
        // WelcomeActivity already on the stack by closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT puts the new extras into a pending intent already made with this
        // request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it in place, so this runs for every
            // notification.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(id, builder.build());
    }
}
