/*
 * Checks that the send-message screen refuses a body made only of whitespace. With a recipient id
 * in the intent and a title filled in, pressing send must show the field-empty toast and keep the
 * screen open.
 */
package ch.privavan.Privavan.app.activities;

import android.content.Intent;
import android.widget.EditText;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {

    @Test
    public void emptyTextIsRefused() {
        Intent intent = new Intent(Manager.getContext(), SendMessageActivity.class);
        intent.putExtra(User.jsonExt("Id"), "someone");
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.title)).setText("Only a title");
        ((EditText) send.findViewById(R.id.message)).setText("   ");

        // The body is three spaces, so the screen must treat text that is only blanks as empty,
        // not just text of zero length.
        send.findViewById(R.id.send_message).performClick();

        assertEquals(send.getString(R.string.field_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
    }
}
