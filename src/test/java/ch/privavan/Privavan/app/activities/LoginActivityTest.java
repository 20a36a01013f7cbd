package ch.privavan.Privavan.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanFacebookRegisterTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.FacebookUser;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @After
    public void clearIdentities() {
        System.clearProperty("facebook.identity");
        System.clearProperty("twitter.identity");
    }

    /** Clicks the given button and waits until the login screen starts the next one. */
    private static Intent clickAndWaitForNextScreen(LoginActivity login, int buttonId) {
        login.findViewById(buttonId).performClick();
        // peekNextStartedActivity leaves the intent queued, so once it appears
        // getNextStartedActivity can take it. The looper has to run because the next screen may be
        // started only after an answer comes in on the main looper.
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** The title of the latest error dialog (CustomDialogBuilder's), or null while none shows. */
    private static String latestDialogTitle() {
        // getLatestAlertDialog is null before any alert dialog was shown, and the title view is
        // looked up by R.id.alertTitle. Either one missing gives null, which the waits treat as no
        // error yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void rightPasswordSignsInStoresBadgeAndOpensWelcome() {
        // A fresh account whose name is made unique by nanoTime, so runs don't collide with
        // earlier registrations.
        String name = TestSupport.newUser("login");
        // A stale badge of "7" is stored first, so the later check shows it was replaced by the
        // fetched count.
        Manager.getPreferences().putString("BADGE_NUMBER", "7");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(TestSupport.PASSWORD);

        Intent next = clickAndWaitForNextScreen(login, R.id.login_button);

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrivavanApi.INSTANCE.isLoggedIn());
        assertFalse(Manager.getUserInfo().getRefreshToken().isEmpty());
        // the new account has no messages, so the fetched count replaces the stale one
        assertEquals("0", Manager.getPreferences().getString("BADGE_NUMBER", ""));
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordOpensTheBackendsUrlInTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent browser = clickAndWaitForNextScreen(login, R.id.forgotpw_button);

        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://backend.example/account/resetpassword", browser.getDataString());
    }

    @Test
    public void facebookIdentityOfARegisteredAccountSignsIn() {
        String id = "" + System.nanoTime();
        final AtomicReference<PrivavanError> registered = new AtomicReference<>();
        // The Facebook account is registered directly through the task first, so the later
        // Facebook sign-in finds an existing user.
        new PrivavanFacebookRegisterTask(new PrivavanFacebookRegisterTask.Callback() {
            @Override
            public void onPrivavanFacebookRegisterResponse(boolean success, PrivavanError error) {
                registered.set(error);
            }
        }, new FacebookUser("fbtoken" + id, id, "Fb " + id, "fb" + id + "@example.com")).execute();
        TestSupport.idleUntil(() -> registered.get() != null);
        assertEquals(PrivavanError.NO_ERROR, registered.get());
        // Emptying the access token signs the app out locally while the account stays registered,
        // so the sign-in below has to go through Facebook.
        Manager.getUserInfo().setAccessToken("");
        assertFalse(PrivavanApi.INSTANCE.isLoggedIn());

        // The identity repeats the id, name, email and token used at registration.
        System.setProperty("facebook.identity",
                "{\"id\":\"" + id + "\",\"name\":\"Fb " + id + "\",\"email\":\"fb" + id + "@example.com\",\"token\":\"fbtoken" + id + "\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = clickAndWaitForNextScreen(login, R.id.login_fb);

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrivavanApi.INSTANCE.isLoggedIn());
    }

    @Test
    public void failedFacebookProfileRequestClosesTheProgressDialog() {
        // Here the identity is a slash-separated text rather than JSON; its nanoTime first part
        // keeps it apart from other runs.
        System.setProperty("facebook.identity", System.nanoTime() + "/Fb/fb@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.login_fb).performClick();
        // the session opens and asks for the profile, then closes before the answer, so the request fails
        shadowOf(Looper.getMainLooper()).runOneTask();
        Session.getActiveSession().closeAndClearTokenInformation();
        TestSupport.idleUntil(() -> latestDialogTitle() != null);

        assertEquals(login.getString(R.string.fb_login_not_started), latestDialogTitle());
        // Every dialog shown so far is checked, so a progress dialog left open behind the error
        // fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void unknownTwitterAccountGetsTheLoginConflictError() {
        // A Twitter identity that no account was registered for.
        System.setProperty("twitter.identity", System.nanoTime() + "/nobody/twtoken/twsecret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.login_tw).performClick();
        TestSupport.idleUntil(() -> latestDialogTitle() != null);

        assertEquals(login.getString(R.string.error_login_conflict_no_user_title), latestDialogTitle());
        assertFalse(PrivavanApi.INSTANCE.isLoggedIn());
        // peek rather than get leaves the queue untouched; null means the screen stayed on login.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }
}
