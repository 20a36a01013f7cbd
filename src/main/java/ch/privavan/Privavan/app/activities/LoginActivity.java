/*
 * Runs the sign-in screen, which offers name-and-password, Facebook or Twitter login against the
 * Privavan API and then fetches the user's messages before leaving. Each login path shows a
 * progress dialog held in the shared dialog field, starts a task through PrivavanApi.INSTANCE and
 * gets the answer in one of the callback methods this activity implements. A successful login of
 * any kind tells PrivavanApi about it and asks for messages. onPrivavanGetMessagesResponse then
 * stores the number of new messages and opens TargetDetailActivity or WelcomeActivity, as the
 * intent extras read in onCreate decide. onDestroy cancels every task still held in a field and
 * closes any open dialog.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanFacebookLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanGetForgotPasswordUrlTask;
import ch.privavan.Privavan.app.api.account.PrivavanLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanTwitterLoginTask;
import ch.privavan.Privavan.app.api.message.PrivavanGetMessagesTask;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.FacebookUser;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.model.TwitterUser;

import com.facebook.FacebookAuthorizationException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Login screen. It can be skipped if the user chooses so. Name of user and password,
 * Facebook or Twitter are eligible for login.
 */
public class LoginActivity extends Activity implements PrivavanLoginTask.Callback, PrivavanGetForgotPasswordUrlTask.Callback, PrivavanGetMessagesTask.Callback, PrivavanFacebookLoginTask.Callback, PrivavanTwitterLoginTask.Callback {

    private Button loginFBButton;
    private Button loginTWButton;
    /**
     * Shared by every login path: set when a request starts and dismissed by the callback that
     * ends it, by finishAndStartWelcomeActivity or by onDestroy. The finishing methods also set it
     * to null, so a second dismiss is skipped.
     */
    private ProgressDialog dialog;
    private Button loginButton;
    private Button forgotPwButton;
    private Button cancelButton;
    /**
     * The Twitter SDK's own login button, found by id login_tw_original_hidden. The styled
     * loginTWButton clicks it, and onActivityResult forwards results to it so that its callback
     * fires.
     */
    private TwitterLoginButton originalTwitterLoginButton;
    /**
     * Receives every Facebook session state change from both openForRead and openActiveSession in
     * openFacebookSession.
     */
    private Session.StatusCallback fbStatusCallback = new SessionStatusCallback();
    /**
     * When true, a successful login ends on TargetDetailActivity for targetId instead of
     * WelcomeActivity (see onPrivavanGetMessagesResponse).
     */
    private boolean closeAfterLogin = false;
    /**
     * Replaced by the TargetId extra in onCreate, which can be null when the intent has extras but
     * not that key. It is read only when closeAfterLogin is true.
     */
    private String targetId = "";
    /**
     * Handles of started request tasks, kept so that onDestroy can cancel them. Each one is
     * overwritten when the same request starts again.
     */
    PrivavanGetMessagesTask getUserMessagesTask = null;
    PrivavanLoginTask getPrivavanLoginTask = null;
    PrivavanGetForgotPasswordUrlTask getForgotPasswordUrlTask = null;
    PrivavanFacebookLoginTask getPrivavanFacebookLoginTask = null;
    PrivavanTwitterLoginTask getPrivavanTwitterLoginTask = null;

    /**
     * Passed on unchanged to WelcomeActivity as its Source extra.
     */
    private String exploreFragmentSource = "";

    /**
     * Hides the soft keyboard as soon as the name or password field loses focus.
     */
    public View.OnFocusChangeListener hideKeyboardListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus)
                hideKeyboard(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.login_title));

        Intent intent = getIntent();

        // With no extras, closeAfterLogin and targetId keep their defaults, so a successful login
        // ends on WelcomeActivity.
        if (intent != null && intent.getExtras() != null) {

            exploreFragmentSource = intent.getExtras().getString("Source");
            closeAfterLogin = intent.getExtras().getBoolean("CloseAfterLogin", false);
            targetId = intent.getExtras().getString("TargetId");

        } else {

            exploreFragmentSource = "";
        }

        // Fonts
        final Typeface tfLight = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Light.otf");
        final Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Medium.otf");

        // UI
        final EditText editTextName = (EditText) findViewById(R.id.login_name);
        final EditText editTextPassword = (EditText) findViewById(R.id.login_password);

        final TextView loginHeading = (TextView) findViewById(R.id.login_heading);

        loginButton = (Button) findViewById(R.id.login_button);
        forgotPwButton = (Button) findViewById(R.id.forgotpw_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        loginFBButton = (Button) findViewById(R.id.login_fb);
        loginTWButton = (Button) findViewById(R.id.login_tw);

        // All buttons start enabled. Only the password login disables loginButton, forgotPwButton
        // and cancelButton, while the Facebook and Twitter buttons stay enabled throughout.
        loginButton.setEnabled(true);
        loginFBButton.setEnabled(true);
        loginTWButton.setEnabled(true);
        forgotPwButton.setEnabled(true);
        cancelButton.setEnabled(true);

        editTextName.setOnFocusChangeListener(hideKeyboardListener);
        editTextPassword.setOnFocusChangeListener(hideKeyboardListener);

        // Set Fonts
        loginHeading.setTypeface(tfMedium);
        loginButton.setTypeface(tfMedium);
        loginFBButton.setTypeface(tfMedium);
        loginTWButton.setTypeface(tfMedium);
        forgotPwButton.setTypeface(tfMedium);
        cancelButton.setTypeface(tfMedium);

        editTextName.setTypeface(tfLight);
        editTextPassword.setTypeface(tfLight);

        originalTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.login_tw_original_hidden);

        // Set the Twitter callback to handle results from the actual login. Most of the stuff is handled by Twitters Library,
        // here we just fire up the login request to Privavan itself
        originalTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // This dialog stays up until onPrivavanTwitterLoginResponse dismisses it.
                dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.tw_login_start), true);

                // The numeric Twitter user id becomes text by concatenation with an empty string,
                // so 12345 gives "12345". The token and secret come from the session's auth token.
                TwitterUser twUser = new TwitterUser(result.data.getAuthToken().token,
                        result.data.getAuthToken().secret,
                        "" + result.data.getUserId(),
                        result.data.getUserName(),
                        "no"); // no email address is passed for Twitter

                // The answer comes back in onPrivavanTwitterLoginResponse.
                getPrivavanTwitterLoginTask = PrivavanApi.INSTANCE.loginWithTwitter(twUser, LoginActivity.this);
            }

            @Override
            public void failure(TwitterException exception) {

                // Only a toast is shown on failure. No progress dialog was opened on this path, so
                // there is nothing to dismiss.
                Toast msgToast = Toast.makeText(Manager.getContext(), getString(R.string.tw_login_failed), Toast.LENGTH_LONG);

                // The toast is top-aligned and offset 10 px right and 160 px down, the same
                // placement the Facebook failure toasts use.
                msgToast.setGravity(Gravity.TOP, 10, 160);
                msgToast.show();
            }
        });

        // Our custom button. User clicks inside used to trigger loginFacebook
        loginFBButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Reuses, reopens or creates the active Facebook session. The outcome reaches
                // fbStatusCallback.
                openFacebookSession();
            }
        });

        // Our custom button. User clicks inside used to trigger loginTwitter
        loginTWButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Trigger the original Twitter button
                originalTwitterLoginButton.performClick();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The buttons are disabled so a second login cannot start while one is running.
                // They are enabled again on failure in onPrivavanLoginResponse, or after the message
                // fetch in onPrivavanGetMessagesResponse.
                dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.login), true);

                loginButton.setEnabled(false);
                forgotPwButton.setEnabled(false);
                cancelButton.setEnabled(false);

                // The result arrives in onPrivavanLoginResponse
                getPrivavanLoginTask = PrivavanApi.INSTANCE.login(editTextName.getText().toString(), editTextPassword.getText().toString(), LoginActivity.this);
            }
        });

        forgotPwButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The user is told before the URL request starts, because the browser opens only
                // after the response arrives.
                Toast.makeText(LoginActivity.this, getString(R.string.pw_forgot_request), Toast.LENGTH_LONG).show();

                // The result arrives in onPrivavanGetForgotPasswordResponse
                getForgotPasswordUrlTask = PrivavanApi.INSTANCE.getForgotPasswordUrl(LoginActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Return without login
                LoginActivity.this.setResult(RESULT_CANCELED);
                // The clicked view's window token is enough to close the keyboard for the whole
                // window.
                hideKeyboard(view);
                // onBackPressed finishes this activity, so the caller receives the RESULT_CANCELED
                // set just above.
                LoginActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Closes the soft keyboard attached to the given view's window. The focus listener and the
     * cancel button use it.
     */
    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up in the action bar works like cancel: it sets RESULT_CANCELED and finishes. Every
        // item, Up included, is still passed to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:

                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Called when the login with name and password has returned
    @Override
    public void onPrivavanLoginResponse(boolean success, PrivavanError error) {

        // The dialog is dismissed at once. On success the message fetch then runs with no progress
        // dialog, and the field keeps pointing at this dismissed dialog until a finishing method
        // clears it.
        dialog.dismiss();

        if (success) {

            // RESULT_OK is set before the message fetch, so the caller sees it whichever screen
            // follows.
            setResult(Activity.RESULT_OK);

            // Get new messages ...
            getUserMessagesTask = PrivavanApi.INSTANCE.getUserMessages(LoginActivity.this);

            // Continues with onPrivavanLoginResponse in PrivavanApi ...
            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

        } else {

            // Display error ...
            error.displayError(LoginActivity.this);

            // Enabled again so the user can retry after the error has been shown.
            loginButton.setEnabled(true);
            forgotPwButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Exit used when closeAfterLogin is false or the message fetch failed. It clears the dialog,
     * then opens WelcomeActivity with the Source extra and finishes this screen.
     */
    private void finishAndStartWelcomeActivity() {

        if (dialog != null) {

            dialog.dismiss();
            dialog = null;
        }

        Intent intent = new Intent(this, WelcomeActivity.class);

        // CLEAR_TOP closes the activities above a WelcomeActivity already in the task, so a second
        // copy is not stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Source", exploreFragmentSource);

        startActivity(intent);
        finish();
    }

    // Called when the forgot password URL request has returned; opens the URL in the browser
    @Override
    public void onPrivavanGetForgotPasswordResponse(boolean success, PrivavanError error, String resultUrl) {

        // The info toast appears first, then resultUrl opens in whatever app handles ACTION_VIEW
        // for it.
        if (success) {

            Toast.makeText(LoginActivity.this, getString(R.string.pw_forgot_info), Toast.LENGTH_LONG).show();

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resultUrl));
            startActivity(browserIntent);

        } else {

            Toast.makeText(LoginActivity.this, getString(R.string.pw_request_failure), Toast.LENGTH_LONG).show();
        }
    }

    // Called when the messages have been downloaded after a successful login
    @Override
    public void onPrivavanGetMessagesResponse(boolean success, PrivavanError error, ArrayList<Message> messages) {

        // Counts the messages whose status is NEW. If the fetch fails it stays 0 and is never
        // stored.
        int numNewMessages = 0;

        if (success) {

            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i).getMessageStatus() == Message.MessageStatus.NEW) {

                    numNewMessages++;
                }
            }

            Toast.makeText(LoginActivity.this, getString(R.string.msg_updated), Toast.LENGTH_SHORT).show();

            // Stored as text, so 3 new messages out of 10 gives "3". The badge preference is left
            // as it was when the fetch fails.
            Manager.getPreferences().putString("BADGE_NUMBER", "" + numNewMessages);

            // Both branches end this activity. The TargetDetailActivity route passes targetId
            // under the key Target.jsonExt("Id").
            if (closeAfterLogin) {

                if (dialog != null) {

                    dialog.dismiss();
                    dialog = null;
                }

                Intent intent = new Intent(this, TargetDetailActivity.class);
                intent.putExtra(Target.jsonExt("Id"), targetId);
                startActivity(intent);
                finish();

            } else {

                finishAndStartWelcomeActivity();
            }

        } else {

            // A failed fetch still leaves for WelcomeActivity, even when closeAfterLogin is true.
            // This callback follows only a successful login.
            Toast.makeText(LoginActivity.this, getString(R.string.msg_fetch_failed), Toast.LENGTH_SHORT).show();

            finishAndStartWelcomeActivity();
        }

        // Restores the buttons that the password login disabled. The Facebook and Twitter logins
        // never disabled them.
        loginButton.setEnabled(true);
        forgotPwButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    /**
     * Calls cancel(true) on each request task still referenced and dismisses any open dialog
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if (getUserMessagesTask != null) {

            getUserMessagesTask.cancel(true);
        }

        if (getPrivavanLoginTask != null) {

            getPrivavanLoginTask.cancel(true);
        }

        if (getForgotPasswordUrlTask != null) {

            getForgotPasswordUrlTask.cancel(true);
        }

        if (getPrivavanFacebookLoginTask != null) {

            getPrivavanFacebookLoginTask.cancel(true);
        }

        if (getPrivavanTwitterLoginTask != null) {

            getPrivavanTwitterLoginTask.cancel(true);
        }

        if (dialog != null) {

            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    /**
     * Handles three cases. An active session that is neither opened nor closed is opened for read
     * with email and public_profile. An active session that is already opened or closed goes
     * through Session.openActiveSession. With no active session, a new one is built, made active
     * and opened with SSO suppressed.
     */
    private void openFacebookSession() {

        Session session = Session.getActiveSession();

        if (session != null) {

            if (!session.isOpened() && !session.isClosed()) {

                session.openForRead(new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList("email", "public_profile"))
                        .setCallback(fbStatusCallback));

            } else {

                // The true argument allows the Facebook login UI to be shown if needed.
                Session.openActiveSession(this, true, fbStatusCallback);
            }

        } else {

            Session.OpenRequest op = new Session.OpenRequest(this);

            op.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO); // Force Facebook to show its own login UI
            op.setCallback(fbStatusCallback);
            op.setPermissions(Arrays.asList("email", "public_profile"));

            session = new Session.Builder(Manager.getContext()).build();

            // The session is made active before opening, so that onActivityResult can forward the
            // login result to it.
            Session.setActiveSession(session);

            session.openForRead(op);
        }
    }

    /**
     * Fetches the user's Facebook profile, then logs in to Privavan with the profile and the access
     * token. The answer arrives in onPrivavanFacebookLoginResponse.
     */
    private void facebookRequestDataAndStartLogin(final Session session) {

        // The token is captured before the asynchronous profile request so it can go into
        // FacebookUser along with the profile.
        final String fbAccessToken = session.getAccessToken();

        // Dismissed by onPrivavanFacebookLoginResponse, or in the failure branch below.
        dialog = ProgressDialog.show(this, "", getString(R.string.fb_login_start), true);

        Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser graphUser, Response response) {

                // graphUser is null when the profile request fails. Then the progress dialog
                // gives way to an info dialog and no Privavan login starts.
                if (graphUser != null) {

                    final String fbUserName = graphUser.getName();
                    final String fbUserId = graphUser.getId();
                    // The email is read from the response's graph object as a raw property and
                    // cast to String.
                    final String fbUserEmail = (String) response.getGraphObject().getProperty("email");

                    FacebookUser fbUser = new FacebookUser(fbAccessToken, fbUserId, fbUserName, fbUserEmail);

                    getPrivavanFacebookLoginTask = PrivavanApi.INSTANCE.loginWithFacebook(fbUser, LoginActivity.this);

                } else {

                    // Only the progress dialog is closed here. The field still points at it.
                    dialog.dismiss();

                    final CustomDialogBuilder builder = new CustomDialogBuilder(LoginActivity.this);

                    builder.setTitle(getString(R.string.fb_login_not_started));
                    builder.setTitleColor(LoginActivity.this.getResources().getColor(R.color.privavan_blue));
                    builder.setDividerColor(LoginActivity.this.getResources().getColor(R.color.privavan_blue));
                    builder.setMessage(getString(R.string.fb_cant_load));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // This parameter shadows the dialog field, so only the info
                                    // dialog is closed.
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }).executeAsync();
    }

    // Called after Privavan server returns data to the TwitterLoginButton request
    @Override
    public void onPrivavanTwitterLoginResponse(boolean success, PrivavanError error) {

        // dismiss() runs only if the dialog is showing, so a response without a dialog open does
        // nothing here.
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }

        if (success) {

            // PrivavanApi is told about the login before messages are fetched, the reverse of the
            // password login order. The screen closes in onPrivavanGetMessagesResponse.
            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

            // The toast uses the application context rather than this activity.
            Toast.makeText(Manager.getContext(), getString(R.string.tw_success), Toast.LENGTH_SHORT).show();

            getUserMessagesTask = PrivavanApi.INSTANCE.getUserMessages(LoginActivity.this);

        } else {

            error.displayError(LoginActivity.this);
        }
    }

    /**
     * Works like onPrivavanTwitterLoginResponse. On success PrivavanApi hears of the login before
     * messages are fetched, and on failure the error is shown and the screen stays open.
     */
    @Override
    public void onPrivavanFacebookLoginResponse(boolean success, PrivavanError error) {

        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }

        if (success) {

            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

            Toast.makeText(Manager.getContext(), getString(R.string.fb_success), Toast.LENGTH_SHORT).show();

            getUserMessagesTask = PrivavanApi.INSTANCE.getUserMessages(LoginActivity.this);

        } else {

            error.displayError(LoginActivity.this);
        }
    }

    /**
     * Reports an exception as a toast, with its own text for authorization failures. The state is
     * checked afterwards in every case, so an opened session starts the profile request and a
     * closed one has its token information cleared.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            if (exception != null) {

                if (exception instanceof FacebookAuthorizationException) {

                    Toast msgToast = Toast.makeText(Manager.getContext(), getString(R.string.fb_login_failed), Toast.LENGTH_LONG);

                    msgToast.setGravity(Gravity.TOP, 10, 160);
                    msgToast.show();

                } else {

                    Toast msgToast = Toast.makeText(Manager.getContext(), getString(R.string.fb_login_error), Toast.LENGTH_LONG);

                    msgToast.setGravity(Gravity.TOP, 10, 160);
                    msgToast.show();
                }
            }

            // If the call to Facebook succeeded ...
            if (state.isOpened()) {

                facebookRequestDataAndStartLogin(session);

            } else if (state.isClosed()) {

                session.closeAndClearTokenInformation();
            }
        }
    }

    /**
     * Both SDKs finish their login through this result. The Twitter button always receives it, and
     * the Facebook session only when one is active.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        originalTwitterLoginButton.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {

            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
