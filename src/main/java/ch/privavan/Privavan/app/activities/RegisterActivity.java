package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanFacebookRegisterTask;
import ch.privavan.Privavan.app.api.account.PrivavanLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanRegisterTask;
import ch.privavan.Privavan.app.api.account.PrivavanTwitterRegisterTask;
import ch.privavan.Privavan.app.helper.ActionSheet;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.FacebookUser;
import ch.privavan.Privavan.app.model.TwitterUser;
import ch.privavan.Privavan.app.model.User;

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

import java.util.Arrays;

/**
 * Registration screen, reached from the terms and conditions. A new account is made with name,
 * email and password (then signed in with them), or with Facebook or Twitter.
 */
public class RegisterActivity extends Activity implements PrivavanRegisterTask.Callback, PrivavanLoginTask.Callback, PrivavanFacebookRegisterTask.Callback, PrivavanTwitterRegisterTask.Callback {

    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private EditText editTextPasswordAgain;
    private ImageView profilePicture;
    private Bitmap profilePictureBitmap; // null until the user picks one
    private Button registerButton;
    private Button registerFBButton;
    private Button registerTWButton;
    private TwitterLoginButton originalTwitterLoginButton;
    private ProgressDialog dialog;
    private Session.StatusCallback fbStatusCallback = new SessionStatusCallback();

    /**
     * Every request started here is kept in one of these fields so that onDestroy can cancel it.
     */
    PrivavanRegisterTask registerTask = null;
    PrivavanLoginTask loginTask = null;
    PrivavanFacebookRegisterTask facebookRegisterTask = null;
    PrivavanTwitterRegisterTask twitterRegisterTask = null;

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

        setContentView(R.layout.activity_register);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.register_title));

        // Fonts
        final Typeface tfLight = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Light.otf");
        final Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Medium.otf");

        // UI
        final TextView registerHeading = (TextView) findViewById(R.id.register_heading);

        editTextName = (EditText) findViewById(R.id.register_name);
        editTextEmail = (EditText) findViewById(R.id.register_email);
        editTextPassword = (EditText) findViewById(R.id.register_password);
        editTextPasswordAgain = (EditText) findViewById(R.id.register_password_again);

        registerButton = (Button) findViewById(R.id.register_button);
        registerFBButton = (Button) findViewById(R.id.register_fb);
        registerTWButton = (Button) findViewById(R.id.register_tw);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);

        editTextName.setOnFocusChangeListener(hideKeyboardListener);
        editTextEmail.setOnFocusChangeListener(hideKeyboardListener);
        editTextPassword.setOnFocusChangeListener(hideKeyboardListener);
        editTextPasswordAgain.setOnFocusChangeListener(hideKeyboardListener);

        // Set Fonts
        registerHeading.setTypeface(tfMedium);
        registerButton.setTypeface(tfMedium);
        registerFBButton.setTypeface(tfMedium);
        registerTWButton.setTypeface(tfMedium);

        editTextName.setTypeface(tfLight);
        editTextEmail.setTypeface(tfLight);
        editTextPassword.setTypeface(tfLight);
        editTextPasswordAgain.setTypeface(tfLight);

        // As on the login screen, the Twitter SDK button stays hidden and registerTWButton forwards
        // its clicks to it.
        originalTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.register_tw_original_hidden);

        originalTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // This dialog stays up until onPrivavanTwitterRegisterResponse hides it.
                dialog = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.tw_rgstr_start), true);

                TwitterUser twUser = new TwitterUser(result.data.getAuthToken().token,
                        result.data.getAuthToken().secret,
                        "" + result.data.getUserId(),
                        result.data.getUserName(),
                        "no"); // no email address is passed for Twitter

                twitterRegisterTask = new PrivavanTwitterRegisterTask(RegisterActivity.this, twUser);
                twitterRegisterTask.execute();
            }

            @Override
            public void failure(TwitterException exception) {

                Toast msgToast = Toast.makeText(Manager.getContext(), getString(R.string.tw_rgstr_fail), Toast.LENGTH_LONG);

                msgToast.setGravity(Gravity.TOP, 10, 160);
                msgToast.show();
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The picture arrives in onActivityResult
                ActionSheet.showPhotoOrAlbum(RegisterActivity.this, getString(R.string.select_profilepicture_mode));
            }
        });

        registerFBButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                openFacebookSession();
            }
        });

        registerTWButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Trigger the original Twitter button
                originalTwitterLoginButton.performClick();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!checkFields()) {
                    return;
                }

                dialog = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.register), true);

                registerButton.setEnabled(false);

                User user = new User();
                user.setUserName(editTextName.getText().toString());
                user.setEmail(editTextEmail.getText().toString());
                user.setPassword(editTextPassword.getText().toString());
                user.setImage(profilePictureBitmap);

                // The result arrives in onPrivavanRegisterResponse
                registerTask = new PrivavanRegisterTask(RegisterActivity.this);
                registerTask.execute(user);
            }
        });
    }

    /**
     * Marks the first field that fails a check with its error: an empty field, an invalid email,
     * or a repeated password that differs. Returns true when all fields pass.
     */
    private boolean checkFields() {

        EditText[] fields = {editTextName, editTextEmail, editTextPassword, editTextPasswordAgain};

        for (EditText field : fields) {

            if (field.getText().toString().trim().length() == 0) {

                field.setError(getString(R.string.field_empty));
                field.requestFocus();
                return false;
            }
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString().trim()).matches()) {

            editTextEmail.setError(getString(R.string.email_invalid));
            editTextEmail.requestFocus();
            return false;
        }

        if (!editTextPassword.getText().toString().equals(editTextPasswordAgain.getText().toString())) {

            editTextPasswordAgain.setError(getString(R.string.password_no_match));
            editTextPasswordAgain.requestFocus();
            return false;
        }

        return true;
    }

    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Called when the registration with name, email and password has returned
    @Override
    public void onPrivavanRegisterResponse(boolean success, PrivavanError error) {

        dialog.dismiss();

        if (success) {

            Toast.makeText(RegisterActivity.this, getString(R.string.rgstr_success), Toast.LENGTH_SHORT).show();

            // The new account is signed in with the name and password just registered.
            dialog = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.login), true);

            // The result arrives in onPrivavanLoginResponse
            loginTask = PrivavanApi.INSTANCE.login(editTextName.getText().toString(), editTextPassword.getText().toString(), RegisterActivity.this);

        } else {

            // e.g. a name or email that exists already
            error.displayError(RegisterActivity.this);

            registerButton.setEnabled(true);
        }
    }

    // Called when the login after a registration has returned
    @Override
    public void onPrivavanLoginResponse(boolean success, PrivavanError error) {

        if (success) {

            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

            finishAndStartWelcomeActivity();

        } else {

            dialog.dismiss();

            error.displayError(RegisterActivity.this);

            registerButton.setEnabled(true);
        }
    }

    @Override
    public void onPrivavanFacebookRegisterResponse(boolean success, PrivavanError error) {

        if (success) {

            // The registration has stored the new account's tokens, so the user is signed in.
            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

            Toast.makeText(Manager.getContext(), getString(R.string.fb_success), Toast.LENGTH_SHORT).show();

            finishAndStartWelcomeActivity();

        } else {

            if (dialog != null && dialog.isShowing()) {

                dialog.hide();
            }

            error.displayError(RegisterActivity.this);
        }
    }

    @Override
    public void onPrivavanTwitterRegisterResponse(boolean success, PrivavanError error) {

        if (success) {

            // The registration has stored the new account's token, so the user is signed in.
            PrivavanApi.INSTANCE.onPrivavanLoginResponse(success, error);

            Toast.makeText(Manager.getContext(), getString(R.string.tw_success), Toast.LENGTH_SHORT).show();

            finishAndStartWelcomeActivity();

        } else {

            if (dialog != null && dialog.isShowing()) {

                dialog.hide();
            }

            error.displayError(RegisterActivity.this);
        }
    }

    /**
     * The last step of a registration: dismiss any progress dialog, open WelcomeActivity signed in
     * and close this screen.
     */
    private void finishAndStartWelcomeActivity() {

        if (dialog != null) {

            dialog.dismiss();
            dialog = null;
        }

        setResult(Activity.RESULT_OK);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {

        // Cancels every request from this screen that may still be running.
        if (registerTask != null) {

            registerTask.cancel(true);
        }

        if (loginTask != null) {

            loginTask.cancel(true);
        }

        if (facebookRegisterTask != null) {

            facebookRegisterTask.cancel(true);
        }

        if (twitterRegisterTask != null) {

            twitterRegisterTask.cancel(true);
        }

        if (dialog != null) {

            dialog.hide();
            dialog = null;
        }

        super.onDestroy();
    }

    /**
     * Opens a Facebook session with the "email" and "public_profile" permissions, as LoginActivity
     * does. On success SessionStatusCallback continues with facebookRequestDataAndStartRegister.
     */
    private void openFacebookSession() {

        Session session = Session.getActiveSession();

        if (session != null) {

            if (!session.isOpened() && !session.isClosed()) {

                session.openForRead(new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList("email", "public_profile"))
                        .setCallback(fbStatusCallback));

            } else {

                Session.openActiveSession(this, true, fbStatusCallback);
            }

        } else {

            Session.OpenRequest op = new Session.OpenRequest(this);

            op.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO); // Force Facebook to show its own login UI
            op.setCallback(fbStatusCallback);
            op.setPermissions(Arrays.asList("email", "public_profile"));

            session = new Session.Builder(Manager.getContext()).build();

            Session.setActiveSession(session);

            session.openForRead(op);
        }
    }

    /**
     * Fetches the user's Facebook profile, then registers with Privavan with the profile and the
     * access token. The answer arrives in onPrivavanFacebookRegisterResponse.
     */
    private void facebookRequestDataAndStartRegister(final Session session) {

        final String fbAccessToken = session.getAccessToken();

        dialog = ProgressDialog.show(this, "", getString(R.string.fb_rgstr_start), true);

        Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser graphUser, Response response) {

                if (graphUser != null) {

                    final String fbUserEmail = (String) response.getGraphObject().getProperty("email");

                    FacebookUser fbUser = new FacebookUser(fbAccessToken, graphUser.getId(), graphUser.getName(), fbUserEmail);

                    facebookRegisterTask = new PrivavanFacebookRegisterTask(RegisterActivity.this, fbUser);
                    facebookRegisterTask.execute();

                } else {

                    if (dialog != null && dialog.isShowing()) {

                        dialog.hide();
                    }

                    final CustomDialogBuilder builder = new CustomDialogBuilder(RegisterActivity.this);

                    builder.setTitle(getString(R.string.fb_rgstr_err));
                    builder.setTitleColor(RegisterActivity.this.getResources().getColor(R.color.privavan_blue));
                    builder.setDividerColor(RegisterActivity.this.getResources().getColor(R.color.privavan_blue));
                    builder.setMessage(getString(R.string.fb_cant_load));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }).executeAsync();
    }

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            if (exception != null) {

                Toast msgToast = Toast.makeText(Manager.getContext(), getString(R.string.fb_rgstr_err), Toast.LENGTH_LONG);

                msgToast.setGravity(Gravity.TOP, 10, 160);
                msgToast.show();
            }

            if (state.isOpened()) {

                facebookRequestDataAndStartRegister(session);

            } else if (state.isClosed()) {

                session.closeAndClearTokenInformation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        originalTwitterLoginButton.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = ActionSheet.pictureFromResult(this, requestCode, resultCode, data);

        if (bitmap != null) {

            profilePictureBitmap = bitmap;
            profilePicture.setImageBitmap(bitmap);
        }

        if (Session.getActiveSession() != null) {

            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
