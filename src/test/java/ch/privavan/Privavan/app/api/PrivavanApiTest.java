/*
 * Checks how PrivavanApi handles tokens against a backend that is started before each test. One
 * test expects an expired access token to be swapped through the refresh token before an
 * authorized request goes out. Another expects a refused refresh to end the session, and a third
 * expects a wrong password to leave nobody signed in. Each test registers a fresh user through
 * TestSupport, then reads and changes the UserInfo that Manager holds directly.
 */
package ch.privavan.Privavan.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.account.PrivavanLoginTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.preferences.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class PrivavanApiTest {

	@Before
	public void setUp() {
		TestSupport.startBackend();
	}

	/**
	 * Moves the expiration one minute into the past, so the next authorized request treats the
	 * token as expired without waiting for it to run out.
	 */
	private static void expireAccessToken(UserInfo info) {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1);
		info.setAccessTokenExpiration(past);
	}

	@Test
	public void expiredAccessTokenIsRefreshedBeforeTheRequest() throws Exception {
		String name = TestSupport.newUser("refresh");
		TestSupport.signIn(name);
		UserInfo info = Manager.getUserInfo();
		// Both old values are kept to prove that the refresh replaced the refresh token as well as
		// the access token.
		String oldAccess = info.getAccessToken(), oldRefresh = info.getRefreshToken();
		expireAccessToken(info);

		HttpResponse response = PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpGet("http://server.example/account"));

		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals(name, new JSONObject(EntityUtils.toString(response.getEntity())).getString("UserName"));
		assertNotEquals(oldAccess, info.getAccessToken());
		assertNotEquals(oldRefresh, info.getRefreshToken());
		assertTrue(info.getAccessTokenExpiration().after(Calendar.getInstance()));
	}

	@Test
	public void refusedRefreshSignsOut() throws Exception {
		TestSupport.signIn(TestSupport.newUser("norefresh"));
		UserInfo info = Manager.getUserInfo();
		// A refresh token the backend will not accept, so the refresh that the expired access
		// token triggers fails.
		info.setRefreshToken("not-a-refresh-token");
		expireAccessToken(info);

		PrivavanApi.INSTANCE.executeAuthorizedRequest(new HttpGet("http://server.example/account"));

		// The sign-out is polled for rather than asserted at once, so it may finish on a later
		// turn of the loop after the request returns.
		TestSupport.idleUntil(() -> !PrivavanApi.INSTANCE.isLoggedIn());
	}

	@Test
	public void wrongPasswordSignsNobodyIn() {
		String name = TestSupport.newUser("wrongpw");
		final AtomicReference<PrivavanError> result = new AtomicReference<>();
		PrivavanApi.INSTANCE.login(name, "not-" + TestSupport.PASSWORD, new PrivavanLoginTask.Callback() {
			@Override
			public void onPrivavanLoginResponse(boolean success, PrivavanError error) {
				// Success is mapped to NO_ERROR so the reference becomes non-null in both cases,
				// and the wait below ends either way.
				result.set(success ? PrivavanError.NO_ERROR : error);
			}
		});
		TestSupport.idleUntil(() -> result.get() != null);

		assertEquals(PrivavanError.WRONG_NAME_OR_PASSWORD, result.get());
		assertFalse(PrivavanApi.INSTANCE.isLoggedIn());
		// An empty stored access token is how the test checks that the failed login saved no
		// session.
		assertEquals("", Manager.getUserInfo().getAccessToken());
	}
}
