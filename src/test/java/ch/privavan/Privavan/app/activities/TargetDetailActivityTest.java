package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetDetailActivityTest {

    private static String text(TargetDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTagWithMediaAndCommentsAndLetsItsCreatorDeleteIt() {
        String creator = TestSupport.newUser("creator");
        TestSupport.signIn(creator);
        String targetId = TagsTestData.createTarget("Old bridge", "", 47.37, 8.54);
        TestSupport.signIn(TestSupport.newUser("commenter"));
        String commenterId = TagsTestData.myId();
        TagsTestData.comment(targetId, "Lovely at sunset");
        TestSupport.signIn(creator);

        Intent intent = new Intent(Manager.getContext(), TargetDetailActivity.class);
        intent.putExtra(Target.jsonExt("Id"), targetId);
        TargetDetailActivity detail = Robolectric.buildActivity(TargetDetailActivity.class, intent).setup().get();
        ListView comments = (ListView) detail.findViewById(R.id.comments_list);
        TestSupport.idleUntil(() -> text(detail, R.id.target_title).length() > 0 && comments.getAdapter().getCount() == 1
                && detail.findViewById(R.id.delete).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.image).getVisibility() == View.VISIBLE);

        assertEquals("Old bridge", text(detail, R.id.target_title));
        assertEquals("About Old bridge", text(detail, R.id.target_description));
        assertEquals(creator, text(detail, R.id.creator_name));
        assertTrue(text(detail, R.id.date).length() > 0);
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Lovely at sunset", ((TextView) row.findViewById(R.id.comment)).getText().toString());

        detail.findViewById(R.id.target_image).performClick();
        Intent fullscreen = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageFullscreenActivity.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals("http://api.example/targets/" + targetId + "/image", fullscreen.getStringExtra(ImageFullscreenActivity.BUNDLE_IMAGE_URL));

        row.findViewById(R.id.user_image).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserProfileViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(commenterId, profile.getStringExtra(User.jsonExt("Id")));

        detail.findViewById(R.id.delete).performClick();
        TestSupport.idleUntil(detail::isFinishing);
        assertEquals(404, TagsTestData.targetStatus(targetId));
    }
}
