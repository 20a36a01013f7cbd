/*
 * Robolectric tests of the screen that lists the signed-in user's own tags. Four of the five tests
 * call showOwnTags. It signs in a fresh user, creates the named tags, shows the fragment in a
 * WelcomeActivity and waits until every tag is listed. The test then drives the rows and the edit
 * and delete buttons, and checks the rows left, backend status codes, toasts or started
 * activities. The last test instead hands a fragment and its load task to TagsTestData and checks
 * only the toast.
 */
package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

import org.apache.http.client.methods.HttpDelete;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTagsFragmentTest {

    @Test
    public void listsMyTagsAndDeletesSeveralAtOnce() {
        // Created by a different user before showOwnTags signs in its own, so this tag must
        // survive the batch delete below.
        TestSupport.signIn(TestSupport.newUser("other"));
        String notMine = TagsTestData.createTarget("Not mine", "", 47.0, 8.0);
        // One-element array used as an out parameter: showOwnTags returns the list and puts the
        // activity in slot 0.
        WelcomeActivity[] shown = new WelcomeActivity[1];
        ListView list = showOwnTags(shown, "Bench", "Tree", "Well");
        WelcomeActivity welcome = shown[0];

        // Edit mode comes first, so the two taps below check rows 0 and 1 instead of opening them;
        // row 2 stays unchecked.
        welcome.findViewById(R.id.edit_found_tags).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Ids are read before the delete, since removing rows 0 and 1 moves the kept tag from
        // position 2 to 0.
        String keptId = ((Target) list.getAdapter().getItem(2)).getId();
        String deletedId = ((Target) list.getAdapter().getItem(0)).getId();
        welcome.findViewById(R.id.delete_found_tags).performClick();

        // The checked rows leave the list at once, before any backend answer; only the server-side
        // deletion is waited for on the next lines.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(keptId, ((Target) list.getAdapter().getItem(0)).getId());
        TestSupport.idleUntil(() -> TagsTestData.targetStatus(deletedId) == 404);
        assertEquals(200, TagsTestData.targetStatus(keptId));
        assertEquals(200, TagsTestData.targetStatus(notMine));
    }

    @Test
    public void deletingATagAlreadyGoneReportsTheFailure() throws Exception {
        WelcomeActivity[] shown = new WelcomeActivity[1];
        ListView list = showOwnTags(shown, "Bench", "Tree");
        WelcomeActivity welcome = shown[0];
        // the first one is deleted elsewhere (its detail screen, another device) while the list shows it
        String goneId = ((Target) list.getAdapter().getItem(0)).getId();
        // Deletes the first tag on the server directly with the signed-in user's token, so the
        // later batch delete meets a tag that is already gone.
        PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpDelete("https://backend.example/targets/" + goneId));
        String otherId = ((Target) list.getAdapter().getItem(1)).getId();

        welcome.findViewById(R.id.edit_found_tags).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        welcome.findViewById(R.id.delete_found_tags).performClick();

        String failed = welcome.getString(R.string.tag_del_fail), done = welcome.getString(R.string.tag_del_success);
        // Waits for either outcome, so a success toast also ends the wait and the assertion below
        // fails instead of the test idling on.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(failed)
                || ShadowToast.getTextOfLatestToast().equals(done));
        // The failure toast is tag_del_fail followed directly by the MULTI_DELETE_ERROR title.
        assertEquals(failed + PrivavanError.MULTI_DELETE_ERROR.getTitle(), ShadowToast.getTextOfLatestToast());
        // The second checked tag is still deleted although the first one failed.
        assertEquals(404, TagsTestData.targetStatus(otherId));
    }

    @Test
    public void afterSelectingByLongPressAndBackATapOpensTheTag() {
        WelcomeActivity[] shown = new WelcomeActivity[1];
        ListView list = showOwnTags(shown, "Fountain", "Gate");
        WelcomeActivity welcome = shown[0];

        MessagesFragmentTest.longPress(list, 0);
        assertEquals(1, list.getCheckedItemCount());
        // A full Back press, down then up, must clear the long-press selection.
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, list.getCheckedItemCount());

        // With nothing selected, a tap opens the tag instead of checking it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TargetDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(((Target) list.getAdapter().getItem(1)).getId(), opened.getStringExtra(Target.jsonExt("Id")));
    }

    @Test
    public void inEditModeATapAfterUncheckingTheLastRowChecksItsRow() {
        WelcomeActivity[] shown = new WelcomeActivity[1];
        ListView list = showOwnTags(shown, "Bench", "Tree");
        WelcomeActivity welcome = shown[0];

        welcome.findViewById(R.id.edit_found_tags).performClick();
        // Checks row 1 and unchecks it again, leaving edit mode on with nothing checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(0, list.getCheckedItemCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Still in edit mode, the tap checks row 0, enables delete and starts no activity.
        assertTrue(list.isItemChecked(0));
        assertTrue(welcome.findViewById(R.id.delete_found_tags).isEnabled());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void failedLoadThatAnswersAfterTheScreenWasLeftOnlyShowsItsToast() {
        // Kept in a local so the lambda below reads its getCreatedUserTargetsTask field each time
        // it is called, not just once.
        MyTagsFragment tags = new MyTagsFragment();
        // the signed-out request fails after the screen was left
        TagsTestData.showResumeAgainAndLeave(tags, () -> tags.getCreatedUserTargetsTask);
        // Only the start of the toast is compared, so any text after tag_load_err does not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Manager.getContext().getString(R.string.tag_load_err)));
    }

    /** Signs in a new user with the given tags and shows "my tags" until all of them are listed. */
    private static ListView showOwnTags(WelcomeActivity[] shown, String... titles) {
        // Each call signs in a new user, so tags created by earlier users stay out of this list.
        TestSupport.signIn(TestSupport.newUser("tagger"));
        for (String title : titles) {
            TagsTestData.createTarget(title, "", 47.0, 8.0);
        }
        shown[0] = TagsTestData.show(new MyTagsFragment());
        ListView list = (ListView) shown[0].findViewById(R.id.found_tags_list);
        // The list is complete once it counts exactly one row per title.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == titles.length);
        return list;
    }
}
