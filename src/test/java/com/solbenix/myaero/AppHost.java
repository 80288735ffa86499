package com.solbenix.myaero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.solbenix.myaero.obj.User;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.trackingapp.R;

import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracking.TrackingService;

// The app's host for the tests and the start: the web-service stand-in, sign-in, and waiting for the app's tasks.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Each Robolectric sandbox has its own copy of this flag, hence the BindException case below.
	 */
	private static boolean started;

	static void service() throws Exception {
		if (!started) {
			// The port comes from the endpoint the app calls, so the app and the service agree on
			// it.
			int port = Uri.parse(app().getString(R.string.WS_MY_AERO_ENDPOINT)).getPort();
			try {
				TrackingService.start(port, TrackingService.DATA);
			} catch (BindException e) {
				// already started by another sandbox of this JVM
			}
			// Set after a BindException too: a taken port means the service is already listening.
			started = true;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("Utilities", Context.MODE_PRIVATE);
	}

	// Signs in against the stand-in and stores what LoginActivity stores
	static void signIn(String gateway, String account, String password) throws Exception {
		service();
		// The password is stored hashed, as LoginActivity stores it.
		String md5 = Utilities.md5(password);
		User u = Utilities.validateCredentials(gateway, account, md5);
		prefs().edit().putString("myaero_gateway", gateway).putString("myaero_user", account)
				.putString("myaero_password", md5).putString("myaero_token", u.Token)
				.putString("myaero_currencyiso", u.CurrencyISO)
				.putString("myaero_currencysymbol", u.CurrencySymbol).commit();
	}

	static MainActivity main(Intent intent) {
		// setup() runs create, start, resume and makes the activity visible.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static Fragment shown(MainActivity activity) {
		// Selecting a tab leaves its transaction pending; running it makes the lookup return the
		// fragment now shown.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	// The service goes out of reach: the app's calls go through a proxy on a port where nothing listens
	static void unreachable() {
		// Nothing listens on port 1, so every HTTP call fails to connect. An empty nonProxyHosts
		// sends localhost through the proxy too.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "1");
		System.setProperty("http.nonProxyHosts", "");
	}

	// Lets the app's background tasks end within the test, before Robolectric resets its sandbox
	@After
	public void drain() throws InterruptedException {
		// A marker runs on the serial executor only after every task queued before it. Three
		// rounds also cover tasks queued while earlier ones finish.
		for (int round = 0; round < 3; round++) {
			FutureTask<Void> done = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			waitFor(done::isDone);
		}
		// Clearing the proxy keeps unreachable() from reaching into the next test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	// Runs the main looper, its clock going on, until the condition holds, while the app's background tasks go on
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of a 20 ms real sleep each: at least 10 seconds of real time before the
		// timeout.
		for (int i = 0; i < 500; i++) {
			// Advancing the clock fires delayed posts and onPostExecute; the real sleep gives
			// background threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
