/*
 * Checks the target detail screen against the test backend in two roles. In the first test a
 * creator makes a tag and another user comments on it; the creator then signs back in. The screen
 * must show the tag and its comment, open the image and the commenter's profile, and delete the
 * tag. In the second test a third user writes a comment, deletes it, and reports someone else's
 * comment. find and tapRowButton locate a comment by its text in the list's adapter.
 */
package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Comment;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TargetDetailActivityTest {

    private static String text(TargetDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TargetDetailActivity open(String targetId) {
        Intent intent = new Intent(Manager.getContext(), TargetDetailActivity.class);
        intent.putExtra(Target.jsonExt("Id"), targetId);
        // Only the target id is passed in. The screen loads everything else itself.
        return Robolectric.buildActivity(TargetDetailActivity.class, intent).setup().get();
    }

    /** Position of the listed comment with this text, or -1. */
    private static int find(ListView comments, String text) {
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            // Matching goes through the adapter by exact text, so a row does not need to be on
            // screen to be found.
            if (((Comment) comments.getAdapter().getItem(i)).getText().equals(text)) return i;
        }
        return -1;
    }

    /** Taps the button on the comment's row. */
    private static void tapRowButton(ListView comments, String text) {
        int i = find(comments, text);
        // A fresh row is built from the adapter for that position, and its delete-id button is
        // clicked. The tests below show this one button deleting the user's own comment or
        // reporting someone else's.
        comments.getAdapter().getView(i, null, comments).findViewById(R.id.delete).performClick();
    }

    @Test
    public void showsTagWithMediaAndCommentsAndLetsItsCreatorDeleteIt() {
        String creator = TestSupport.newUser("creator");
        TestSupport.signIn(creator);
        String targetId = TagsTestData.createTarget("Old bridge", "", 47.37, 8.54);
        TestSupport.signIn(TestSupport.newUser("commenter"));
        // The commenter's id is read while the commenter is signed in, before the creator signs
        // back in.
        String commenterId = TagsTestData.myId();
        TagsTestData.comment(targetId, "Lovely at sunset");
        // Being signed in as the creator is what gives the screen its delete button.
        TestSupport.signIn(creator);

        TargetDetailActivity detail = open(targetId);
        ListView comments = (ListView) detail.findViewById(R.id.comments_list);
        // Title, comment list, delete button and image arrive independently, so all four are
        // awaited together.
        TestSupport.idleUntil(() -> text(detail, R.id.target_title).length() > 0 && comments.getAdapter().getCount() == 1
                && detail.findViewById(R.id.delete).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.image).getVisibility() == View.VISIBLE);

        assertEquals("Old bridge", text(detail, R.id.target_title));
        // The target was created with an empty description, yet the screen is expected to show
        // "About Old bridge".
        assertEquals("About Old bridge", text(detail, R.id.target_description));
        assertEquals(creator, text(detail, R.id.creator_name));
        assertTrue(text(detail, R.id.date).length() > 0);
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Lovely at sunset", ((TextView) row.findViewById(R.id.comment)).getText().toString());

        detail.findViewById(R.id.target_image).performClick();
        Intent fullscreen = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageFullscreenActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The full-screen intent carries an image URL built from the target id.
        assertEquals("https://api.example/targets/" + targetId + "/image", fullscreen.getStringExtra(ImageFullscreenActivity.BUNDLE_IMAGE_URL));

        row.findViewById(R.id.user_image).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserProfileViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(commenterId, profile.getStringExtra(User.jsonExt("Id")));

        detail.findViewById(R.id.delete).performClick();
        TestSupport.idleUntil(detail::isFinishing);
        // Once the target is deleted, the backend answers 404 for it.
        assertEquals(404, TagsTestData.targetStatus(targetId));
    }

    @Test
    public void writesRefusesEmptyDeletesOwnAndReportsOthersComments() {
        TestSupport.signIn(TestSupport.newUser("owner"));
        String targetId = TagsTestData.createTarget("Fountain", "", 47.37, 8.54);
        TestSupport.signIn(TestSupport.newUser("critic"));
        TagsTestData.comment(targetId, "Rude words");
        TestSupport.signIn(TestSupport.newUser("writer"));

        TargetDetailActivity detail = open(targetId);
        ListView comments = (ListView) detail.findViewById(R.id.comments_list);
        TestSupport.idleUntil(() -> comments.getAdapter().getCount() == 1);
        detail.findViewById(R.id.comment_button).performClick();
        View entry = detail.findViewById(R.id.comment_container);
        // The comment button shows the entry area. A successful post hides it again, as asserted
        // after sending.
        assertEquals(View.VISIBLE, entry.getVisibility());

        detail.findViewById(R.id.comment_send).performClick();
        // Sending with empty text only shows a toast, and nothing is posted.
        assertEquals(detail.getString(R.string.warn_empty_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.comment_edittext)).setText("Nice spot");
        detail.findViewById(R.id.comment_send).performClick();
        TestSupport.idleUntil(() -> find(comments, "Nice spot") >= 0);
        assertEquals(View.GONE, entry.getVisibility());

        // own comment: deleted after the confirm
        tapRowButton(comments, "Nice spot");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirm, the own comment is gone and only the earlier comment is left.
        TestSupport.idleUntil(() -> find(comments, "Nice spot") < 0 && comments.getAdapter().getCount() == 1);

        // another user's comment: reported after the confirm, and only once
        tapRowButton(comments, "Rude words");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A report does not remove the comment; it marks it as an alert, and it stays at position
        // 0.
        TestSupport.idleUntil(() -> ((Comment) comments.getAdapter().getItem(0)).isAlert());
        assertEquals(detail.getString(R.string.comment_reported), ShadowToast.getTextOfLatestToast());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        tapRowButton(comments, "Rude words");
        // A second tap on a reported comment opens no new dialog: the latest dialog is still the
        // earlier confirm. A repeat-report toast shows instead, and the list still holds one
        // comment.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(detail.getString(R.string.comment_repeat_report), ShadowToast.getTextOfLatestToast());
        assertEquals(1, comments.getAdapter().getCount());
    }
}
