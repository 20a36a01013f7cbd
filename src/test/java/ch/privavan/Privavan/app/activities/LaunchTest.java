package ch.privavan.Privavan.app.activities;

import android.content.Intent;
import android.os.Looper;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.manager.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTutorialAndStoresTokenLaterStartShowsWelcome() {
        Intent first = launch();
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
        TestSupport.idleUntil(() -> !Manager.getPreferences().getString("DeviceToken", "").isEmpty());
        String token = Manager.getPreferences().getString("DeviceToken", "");

        Manager.getPreferences().putBoolean("DID_TUTORIAL", true);
        Intent later = launch();
        assertEquals(WelcomeActivity.class.getName(), later.getComponent().getClassName());
        assertEquals("MeFragment", later.getStringExtra("Source"));
        assertEquals(token, Manager.getPreferences().getString("DeviceToken", ""));
    }

    @Test
    public void tutorialGoButtonOpensTheApp() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Manager.getPreferences().getBoolean("DID_TUTORIAL", false));

        tutorial.findViewById(R.id.losButton).performClick();

        assertTrue(Manager.getPreferences().getBoolean("DID_TUTORIAL", false));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
