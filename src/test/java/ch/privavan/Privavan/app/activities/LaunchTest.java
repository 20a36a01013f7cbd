/*
 * Tests the app's start screens under Robolectric. The splash screen's next started activity
 * chooses between the tutorial and the welcome screen. The tutorial's two pagers and its go button
 * are driven through their views, and a recreated tutorial must show its restored page fragments.
 * The preferences "DID_TUTORIAL" and "DeviceToken", read through Manager, carry the state these
 * screens act on.
 */
package ch.privavan.Privavan.app.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.ui.tutorial.ScreenSlidePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Sets up a fresh splash screen and returns the intent it started, or null if it started none.
     */
    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTutorialAndStoresTokenLaterStartShowsWelcome() {
        Intent first = launch();
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
        // The device token may not be stored yet when the intent comes back, so the looper runs
        // until the token is non-empty.
        TestSupport.idleUntil(() -> !Manager.getPreferences().getString("DeviceToken", "").isEmpty());
        String token = Manager.getPreferences().getString("DeviceToken", "");

        Manager.getPreferences().putBoolean("DID_TUTORIAL", true);
        Intent later = launch();
        assertEquals(WelcomeActivity.class.getName(), later.getComponent().getClassName());
        assertEquals("MeFragment", later.getStringExtra("Source"));
        // The second start must keep the token stored by the first.
        assertEquals(token, Manager.getPreferences().getString("DeviceToken", ""));
    }

    @Test
    public void tutorialPagesThroughAndGoButtonOpensTheApp() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Runs posted tasks for two seconds of looper time, so the pagers' fragments get attached
        // and have views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewPager illustrations = (ViewPager) tutorial.findViewById(R.id.pager);
        ViewPager texts = (ViewPager) tutorial.findViewById(R.id.pager2);
        assertEquals(8, illustrations.getAdapter().getCount());
        assertEquals(5, texts.getAdapter().getCount());
        // Text page 4 holds tutorial_text_one; the expected text goes through Html.fromHtml so it
        // matches what the TextView shows.
        TextView first = (TextView) ((ScreenSlidePagerAdapter) texts.getAdapter()).getItem(4).getView()
                .findViewById(R.id.text1);
        assertEquals(Html.fromHtml(tutorial.getString(R.string.tutorial_text_one)).toString(), first.getText().toString());
        assertEquals(View.GONE, tutorial.findViewById(R.id.intro_inlay).getVisibility());

        // Reaching text page 3 shows intro_inlay but does not yet mark the tutorial done; only the
        // go button stores DID_TUTORIAL.
        texts.setCurrentItem(3);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.intro_inlay).getVisibility());
        assertFalse(Manager.getPreferences().getBoolean("DID_TUTORIAL", false));

        tutorial.findViewById(R.id.losButton).performClick();

        assertTrue(Manager.getPreferences().getBoolean("DID_TUTORIAL", false));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialRecreatedByTheSystemShowsItsPagesAgain() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // recreate destroys the activity and builds a new one from its saved state, so the
        // fragment manager brings back the old page fragments. The parent check shows that getItem
        // returns the fragment actually in the new pager, because the adapter's instantiateItem
        // puts that fragment in its list.
        TutorialActivity tutorial = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewPager texts = (ViewPager) tutorial.findViewById(R.id.pager2);
        View page = ((ScreenSlidePagerAdapter) texts.getAdapter()).getItem(4).getView();
        assertEquals(texts, page.getParent());
        TextView first = (TextView) page.findViewById(R.id.text1);
        assertEquals(Html.fromHtml(tutorial.getString(R.string.tutorial_text_one)).toString(), first.getText().toString());
    }
}
