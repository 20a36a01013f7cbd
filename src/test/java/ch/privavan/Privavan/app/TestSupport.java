package ch.privavan.Privavan.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.PrivavanBackend;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanLoginTask;
import ch.privavan.Privavan.app.api.account.PrivavanRegisterTask;
import ch.privavan.Privavan.app.model.User;

/** Shared helpers for tests: the backend stand-in, fresh accounts, sign-in and waiting. */
public final class TestSupport {

	public static final String PASSWORD = "secret1";

	private TestSupport() {}

	public static void startBackend() {
		PrivavanBackend.ensureStarted();
	}

	/** Registers a new account (password "secret1", email name@example.com) and returns its name. */
	public static String newUser(String prefix) {
		startBackend();
		String name = prefix + System.nanoTime();
		User user = new User();
		user.setUserName(name);
		user.setPassword(PASSWORD);
		user.setEmail(name + "@example.com");
		final AtomicReference<PrivavanError> result = new AtomicReference<>();
		new PrivavanRegisterTask(new PrivavanRegisterTask.Callback() {
			@Override
			public void onPrivavanRegisterResponse(boolean success, PrivavanError error) {
				result.set(error);
			}
		}).execute(user);
		idleUntil(() -> result.get() != null);
		assertTrue("register " + name + ": " + result.get(), result.get() == PrivavanError.NO_ERROR);
		return name;
	}

	/** Signs in with the password grant, storing the tokens as the app does. */
	public static void signIn(String name) {
		startBackend();
		final AtomicReference<PrivavanError> result = new AtomicReference<>();
		PrivavanApi.INSTANCE.login(name, PASSWORD, new PrivavanLoginTask.Callback() {
			@Override
			public void onPrivavanLoginResponse(boolean success, PrivavanError error) {
				result.set(success ? PrivavanError.NO_ERROR : error);
			}
		});
		idleUntil(() -> result.get() != null);
		assertTrue("sign in " + name + ": " + result.get(), result.get() == PrivavanError.NO_ERROR && PrivavanApi.INSTANCE.isLoggedIn());
	}

	/** Runs the main looper until the condition holds; fails after about 30 seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		fail("condition not met within 30 s");
	}
}
