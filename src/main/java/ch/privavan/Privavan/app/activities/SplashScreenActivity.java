/*
 * Decides where the app goes on launch and, on the way, makes sure the device has a push-messaging
 * token. onCreate first checks Google Play services. When they are available and no "DeviceToken"
 * preference is stored, it starts a background task that fetches a token for SENDER_ID and saves
 * it under that key. onResume runs after onCreate. It opens TutorialActivity until the tutorial
 * has been completed once, otherwise WelcomeActivity, and then finishes the splash screen.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.manager.Manager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreenActivity extends Activity {

    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String TAG = "Google Play Store and PUSH";

    TextView mDisplay;
    AtomicInteger msgId = new AtomicInteger();
    Context context;

    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        context = getApplicationContext();

        // Registration is attempted only when checkPlayServices returns true. On a recoverable
        // error the user sees the resolution dialog instead, and on an unsupported device the
        // activity is finished.
        if (checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(this);
            String tok = Manager.getPreferences().getString("DeviceToken", "");

            // An empty default means no token has been saved yet, so once a token is stored every
            // later launch skips registration.
            if (tok == null || tok.compareTo("") == 0)
                registerInBackground();
        } else
        {
            Log.i(this.getClass().getSimpleName(), "No valid Google Play Services APK found.");
        }
    }

    public void onResume() {
        super.onResume();

        boolean didTutorial = Manager.getPreferences().getBoolean("DID_TUTORIAL", false);
        Intent intent;

        // "DID_TUTORIAL" is set only by TutorialActivity.startPrivavanApplication, so the tutorial is
        // shown until it has been completed once.
        Class nextActivity = (didTutorial) ? (WelcomeActivity.class) : (TutorialActivity.class);
        intent = new Intent(this, nextActivity);

        // Only a returning user gets a Source extra, chosen by login state. First-time users go to
        // the tutorial without one.
        if (didTutorial)
        {
            if (PrivavanApi.INSTANCE.isLoggedIn())
                intent.putExtra("Source", "DalteNixCameraFragment");
            else
                intent.putExtra("Source", "MeFragment");
        }

        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    private void registerInBackground()
    {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected String doInBackground(Object... params)
            {
                String msg = "";
                try
                {

                String regToken = Manager.getPreferences().getString("DeviceToken", "");

                    Log.i(getClass().getName(), "SAVED DEVICE TOKEN PRESENT: " + !(regToken == null || regToken.compareTo("") == 0));
                    // The stored token is checked again on the worker thread before the network
                    // call is made.
                    if (regToken == null || regToken.compareTo("") == 0)
                    {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                        // getToken blocks on network I/O, which is why it runs in doInBackground
                        // rather than on the main thread.
                        String regId = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                        Manager.getPreferences().putString("DeviceToken", regId);
                }
                } catch (IOException ex)
                {
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg)
            {
            }
        }.execute(null, null, null);
    }

    private boolean checkPlayServices()
    {
        // Returns true only for SUCCESS. Both failure branches return false, and the unrecoverable
        // one also finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else
            {
                Log.i(this.getClass().getSimpleName(), "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
