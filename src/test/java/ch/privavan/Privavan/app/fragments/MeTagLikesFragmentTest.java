package ch.privavan.Privavan.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.model.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeTagLikesFragmentTest {

    @Test
    public void listsTheTagsILikeAndOpensOne() {
        TestSupport.signIn(TestSupport.newUser("author"));
        String liked = TagsTestData.createTarget("Waterfall", "", 47.0, 8.0);
        TagsTestData.createTarget("Parking lot", "", 47.0, 8.0);
        TestSupport.signIn(TestSupport.newUser("fan"));
        TagsTestData.favorize(liked);

        WelcomeActivity welcome = TagsTestData.show(new MeTagLikesFragment());
        ListView list = (ListView) welcome.findViewById(R.id.targets_list);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Waterfall", ((Target) list.getAdapter().getItem(0)).getTitle());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TargetDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(liked, opened.getStringExtra(Target.jsonExt("Id")));
    }
}
