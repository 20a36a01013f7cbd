/*
 * Drives the registration screen under Robolectric against the test backend. The tests cover a
 * full path from accepting the terms, through a camera picture, to signing in. They also cover
 * registering with an identity taken from a system property, a name the backend already holds, and
 * the local field checks. Each call to fill is one registration attempt, because it types all four
 * fields and then presses the register button. errorOf and latestDialogTitle read back what the
 * screen shows afterwards. Names get a System.nanoTime suffix so that repeated runs against the
 * same backend do not collide.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.fragments.TermsAndConditionsFragment;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void setUp() {
        // Runs before each test so that the register and sign-in calls below reach a backend.
        TestSupport.startBackend();
    }

    private static void fill(RegisterActivity register, String name, String email, String password, String again) {
        ((EditText) register.findViewById(R.id.register_name)).setText(name);
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
        ((EditText) register.findViewById(R.id.register_password_again)).setText(again);
        // The click is what runs the checks. A test that changes a field must call fill again to
        // re-run them.
        register.findViewById(R.id.register_button).performClick();
    }

    private static String errorOf(RegisterActivity register, int fieldId) {
        // String.valueOf turns a missing error into the text "null" instead of throwing. A field
        // without an error then fails the comparison against a resource string rather than
        // crashing the test.
        return String.valueOf(((EditText) register.findViewById(fieldId)).getError());
    }

    /** The title of the latest error dialog (CustomDialogBuilder's), or null while none shows. */
    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing dialog and a missing title view both give null. The idleUntil loops below
        // treat null as "not yet".
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void acceptedTermsLeadToRegisterWhichSignsTheNewAccountIn() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts the terms fragment. commitNow adds the fragment before returning,
        // so its accept button can be found on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new TermsAndConditionsFragment()).commitNow();
        host.findViewById(R.id.accept_button).performClick();
        Intent toRegister = shadowOf(host).getNextStartedActivity();
        // Accepting must start RegisterActivity. The same intent is then used to build the
        // register screen, as if it had come from the terms.
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // A profile picture taken with the camera through the picture's action sheet.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid red 40 by 30 picture makes the backend's copy checkable at the end by its width
        // and colour.
        picture.eraseColor(Color.RED);
        register.findViewById(R.id.profile_picture).performClick();
        // Item 0 of the picture's action sheet must lead to an image-capture intent, as the next
        // assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(register).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries the bitmap in the "data" extra. assertSame requires the
        // profile view to show that very Bitmap object.
        shadowOf(register).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertSame(picture, ((BitmapDrawable) ((ImageView) register.findViewById(R.id.profile_picture)).getDrawable()).getBitmap());
        // The nanoTime suffix makes the name, the email and the password unique for each run.
        String name = "reg" + System.nanoTime();
        fill(register, name, name + "@example.com", "pw" + name, "pw" + name);
        // Registration answers asynchronously, so the test idles until the screen has started its
        // next activity.
        TestSupport.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);

        assertEquals(WelcomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrivavanApi.INSTANCE.isLoggedIn());
        // Success is the welcome screen being started, a session being held by the API, and the
        // register screen finishing, all three together.
        assertTrue(register.isFinishing());
        // The backend stored the picture as the new user's image.
        byte[] stored = EntityUtils.toByteArray(PrivavanApi.INSTANCE.executeRequest(
                new HttpGet("http://backend.example/users/" + TagsTestData.myId() + "/image")).getEntity());
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(40, image.getWidth());
        // The centre pixel (20, 15) is checked with thresholds (red above 200, green below 50)
        // rather than exact values. The stored image is only required to keep the width 40 and to
        // stay mostly red.
        assertTrue(Color.red(image.getPixel(20, 15)) > 200 && Color.green(image.getPixel(20, 15)) < 50);
    }

    @Test
    public void twitterIdentityRegistersAndSignsIn() {
        // The identity is read from this property, and the nanoTime prefix makes it new on each
        // run. The finally block clears it even when the test fails, so later tests do not see it.
        System.setProperty("twitter.identity", System.nanoTime() + "/tweeter/twtoken/twsecret");
        try {
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

            register.findViewById(R.id.register_tw).performClick();
            TestSupport.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);

            assertEquals(WelcomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
            assertTrue(PrivavanApi.INSTANCE.isLoggedIn());
        } finally {
            System.clearProperty("twitter.identity");
        }
    }

    @Test
    public void aNameThatExistsGetsTheBackendsError() {
        // Registering this user first makes the name taken. The email given below differs, so only
        // the name collides.
        String taken = TestSupport.newUser("taken");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        fill(register, taken, "other" + taken + "@example.com", "pw1", "pw1");
        // The backend's refusal shows as a dialog, so the test idles until a dialog with a title
        // exists.
        TestSupport.idleUntil(() -> latestDialogTitle() != null);

        assertEquals(register.getString(R.string.error_register_name_or_email_exists_title), latestDialogTitle());
        assertFalse(PrivavanApi.INSTANCE.isLoggedIn());
        // After the refusal, no session exists and no activity has been started.
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void fieldChecksStopARegistrationBeforeItIsSent() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // Each fill re-runs the checks, and the error is read from the field that failed. The
        // three cases are an empty email, "not-an-email", and passwords pw1 and pw2 that differ.
        fill(register, "someone", "", "pw1", "pw1");
        assertEquals(register.getString(R.string.field_empty), errorOf(register, R.id.register_email));

        fill(register, "someone", "not-an-email", "pw1", "pw1");
        assertEquals(register.getString(R.string.email_invalid), errorOf(register, R.id.register_email));

        fill(register, "someone", "someone@example.com", "pw1", "pw2");
        assertEquals(register.getString(R.string.password_no_match), errorOf(register, R.id.register_password_again));

        // registerTask is still null after all three refused attempts, so no request was ever
        // built.
        assertNull(register.registerTask);
        assertFalse(PrivavanApi.INSTANCE.isLoggedIn());
    }
}
