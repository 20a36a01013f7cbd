/*
 * Tests the screen that lists the tags the signed-in user has liked. One user creates two tags,
 * and a second user likes both on their detail screens and then unlikes one. The list must show
 * only the tag still liked, and tapping it must open that tag. The test then checks that the like
 * appears as an action on the timeline. A separate test checks that a load failing after the
 * screen was left only shows its toast.
 */
package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Action;
import ch.privavan.Privavan.app.model.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeTagLikesFragmentTest {

    /** Taps the like button on the tag's detail screen and waits for the backend's answer. */
    private static void tapLike(String targetId) {
        // Opens the detail screen by the id extra, the same extra the list puts on the intent it
        // starts.
        Intent intent = new Intent(Manager.getContext(), TargetDetailActivity.class);
        intent.putExtra(Target.jsonExt("Id"), targetId);
        TargetDetailActivity detail = Robolectric.buildActivity(TargetDetailActivity.class, intent).setup().get();
        View like = detail.findViewById(R.id.favorize_tag_image);
        // The button is awaited because it becomes visible only after the detail has loaded.
        TestSupport.idleUntil(() -> like.getVisibility() == View.VISIBLE);
        // The state before the tap is recorded, so the wait below works whether the tap likes or
        // unlikes.
        boolean liked = like.isSelected();
        like.performClick();
        // Waits until the button is enabled again and its state has flipped, so the backend has
        // answered before the next tapLike begins.
        TestSupport.idleUntil(() -> like.isEnabled() && like.isSelected() != liked);
    }

    @Test
    public void tagsLikedOnTheirDetailScreenAreListedAndOpen() {
        TestSupport.signIn(TestSupport.newUser("author"));
        String liked = TagsTestData.createTarget("Waterfall", "", 47.0, 8.0);
        String unliked = TagsTestData.createTarget("Parking lot", "", 47.0, 8.0);
        String fan = TestSupport.newUser("fan");
        TestSupport.signIn(fan);
        tapLike(liked);
        // Liking and then unliking the second tag cancels out, so only the first should stay
        // liked.
        tapLike(unliked);
        tapLike(unliked);

        WelcomeActivity welcome = TagsTestData.show(new MeTagLikesFragment());
        ListView list = (ListView) welcome.findViewById(R.id.targets_list);
        // A count of 1 means the unliked tag is not listed.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Waterfall", ((Target) list.getAdapter().getItem(0)).getTitle());

        // The click passes a freshly built row view together with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TargetDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(liked, opened.getStringExtra(Target.jsonExt("Id")));

        // the like is also an action on the timeline
        ListView timeline = (ListView) TagsTestData.show(new TimelineFragment()).findViewById(R.id.list);
        TestSupport.idleUntil(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() > 0);
        ListAdapter actions = timeline.getAdapter();
        boolean found = false;
        for (int i = 0; i < actions.getCount(); i++) {
            Action action = (Action) actions.getItem(i);
            // The OR-assignment keeps any match found, so the like may sit anywhere in the
            // timeline.
            found |= action.getTarget().getId().equals(liked) && action.getUser().getUserName().equals(fan)
                    && action.getAction().equals(welcome.getString(R.string.action_liked));
        }
        assertTrue(found);
    }

    @Test
    public void failedLoadThatAnswersAfterTheScreenWasLeftOnlyShowsItsToast() {
        MeTagLikesFragment likes = new MeTagLikesFragment();
        // the signed-out request fails after the screen was left
        TagsTestData.showResumeAgainAndLeave(likes, () -> likes.getFavorizedUserTargetsTask);
        // startsWith is used because the toast may carry more text after err_tags_load.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Manager.getContext().getString(R.string.err_tags_load)));
    }
}
