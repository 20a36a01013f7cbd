/*
 * Checks the profile screen for another user, and how a rejected token is reported. The first test
 * has one user create two targets, then a different user views that profile and reads the name,
 * tag count and like count. The second replaces the stored access token with one the server does
 * not know. It expects the stats call to answer PrivavanError.UNDEFINED, and the profile screen to
 * show that error's title in a toast.
 */
package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.User;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileViewActivityTest {

    private static String text(UserProfileViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnotherUsersNameAndStats() {
        String other = TestSupport.newUser("other");
        TestSupport.signIn(other);
        // The id is read while the other user is signed in, before the viewer takes over.
        String otherId = TagsTestData.myId();
        TagsTestData.createTarget("Fountain", "", 47.0, 8.0);
        TagsTestData.createTarget("Tower", "", 47.1, 8.1);
        TestSupport.signIn(TestSupport.newUser("viewer"));

        Intent intent = new Intent(Manager.getContext(), UserProfileViewActivity.class);
        intent.putExtra(User.jsonExt("Id"), otherId);
        UserProfileViewActivity profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> text(profile, R.id.num_tags).length() > 0);

        assertEquals(other, text(profile, R.id.username));
        // Label and count are joined without a space. The two targets created give the tags label
        // followed by "2", and no likes give the likes label followed by "0".
        assertEquals(profile.getString(R.string.userdata_tags) + 2, text(profile, R.id.num_tags));
        assertEquals(profile.getString(R.string.userdata_likes) + 0, text(profile, R.id.num_likes));
    }

    @Test
    public void tokenTheServerNoLongerTakesIsReportedAsAnError() {
        TestSupport.signIn(TestSupport.newUser("stale"));
        String id = TagsTestData.myId();
        // the server no longer knows the stored token (as after it restarted): it answers 401
        Manager.getUserInfo().setAccessToken("forgotten-by-the-server");

        AtomicBoolean answered = new AtomicBoolean();
        AtomicReference<PrivavanError> statsError = new AtomicReference<>();
        // A lambda cannot assign to local variables, so the flag and the error are held in atomic
        // references and read after idling.
        PrivavanApi.INSTANCE.getUserStats(id, (success, error, stats) -> {
            statsError.set(error);
            answered.set(true);
        });
        TestSupport.idleUntil(answered::get);
        assertEquals(PrivavanError.UNDEFINED, statsError.get());

        Intent intent = new Intent(Manager.getContext(), UserProfileViewActivity.class);
        intent.putExtra(User.jsonExt("Id"), id);
        UserProfileViewActivity profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed load shows as a toast: the load-error text immediately followed by the error's
        // title.
        assertEquals(profile.getString(R.string.userdata_load_error) + PrivavanError.UNDEFINED.getTitle(),
                ShadowToast.getTextOfLatestToast());
    }
}
