/*
 * Robolectric test of the timeline. One user creates a plain tag and a second tag, and another
 * user comments on the plain one. The test checks each row's text and that tapping the row opens
 * TargetDetailActivity, or SmartvoteTargetDetailActivity for the second tag, with ElectionId
 * nr2019_zh and CandidateId c42, the leading parts of the string passed to createTarget.
 */
package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.SmartvoteTargetDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.model.Action;
import ch.privavan.Privavan.app.model.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    /** Checks the first row about the target, taps it and returns the screen it starts. */
    private static Intent tapRowOf(WelcomeActivity welcome, ListView list, String targetId, String expectedRowText) {
        // Takes the first row whose action names the tag, so when one tag has several rows, the
        // list order decides which row is checked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Action action = (Action) list.getAdapter().getItem(i);
            if (action.getTarget().getId().equals(targetId)) {
                View row = list.getAdapter().getView(i, null, list);
                // Row text is the user, action and title views joined by single spaces.
                assertEquals(expectedRowText, ((TextView) row.findViewById(R.id.user)).getText() + " "
                        + ((TextView) row.findViewById(R.id.action)).getText() + " "
                        + ((TextView) row.findViewById(R.id.target_title)).getText());
                list.performItemClick(row, i, i);
                return shadowOf(welcome).getNextStartedActivity();
            }
        }
        // A missing row fails here with the tag id, not with a null pointer later.
        throw new AssertionError("no row for " + targetId);
    }

    @Test
    public void listsActivitiesAndOpensTheirTags() {
        String author = TestSupport.newUser("author");
        TestSupport.signIn(author);
        String plain = TagsTestData.createTarget("Harbour", "", 47.0, 8.0);
        String smartvote = TagsTestData.createTarget("Candidate poster", "nr2019_zh_c42_t7", 47.0, 8.0);
        String commenter = TestSupport.newUser("commenter");
        TestSupport.signIn(commenter);
        TagsTestData.comment(plain, "Busy today");

        WelcomeActivity welcome = TagsTestData.show(new TimelineFragment());
        ListView list = (ListView) welcome.findViewById(R.id.list);
        // Expects at least three rows, two creations and one comment; the adapter may still be
        // null before the first load.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);

        // The first row about the plain tag is expected to be the comment, so the newer action
        // must come before the creation. Its verb comes from a string resource, while the creation
        // row below expects the literal word created.
        Intent detail = tapRowOf(welcome, list, plain, commenter + " " + welcome.getString(R.string.action_commented) + " Harbour");
        assertEquals(TargetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(plain, detail.getStringExtra(Target.jsonExt("Id")));

        Intent candidate = tapRowOf(welcome, list, smartvote, author + " created Candidate poster");
        assertEquals(SmartvoteTargetDetailActivity.class.getName(), candidate.getComponent().getClassName());
        assertEquals("nr2019_zh", candidate.getStringExtra(Target.jsonExt("ElectionId")));
        assertEquals("c42", candidate.getStringExtra(Target.jsonExt("CandidateId")));
    }
}
