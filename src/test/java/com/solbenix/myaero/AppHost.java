package com.solbenix.myaero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.solbenix.myaero.obj.User;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.trackingapp.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import tracking.TrackingService;

// The app's host for the tests and the start: the web-service stand-in, sign-in, and waiting for the app's tasks.
class AppHost {
	static TrackingService service;

	static TrackingService service() throws Exception {
		if (service == null) {
			Context context = RuntimeEnvironment.getApplication();
			int port = Uri.parse(context.getString(R.string.WS_MY_AERO_ENDPOINT)).getPort();
			service = TrackingService.start(port, TrackingService.DATA);
		}
		return service;
	}

	// Signs in against the stand-in and stores what LoginActivity stores
	static String signIn(String gateway, String account, String password) throws Exception {
		service();
		String md5 = Utilities.md5(password);
		User u = Utilities.validateCredentials(gateway, account, md5);
		RuntimeEnvironment.getApplication().getSharedPreferences("Utilities", 0).edit()
				.putString("myaero_gateway", gateway).putString("myaero_user", account)
				.putString("myaero_password", md5).putString("myaero_token", u.Token)
				.putString("myaero_currencyiso", u.CurrencyISO)
				.putString("myaero_currencysymbol", u.CurrencySymbol).commit();
		return u.Token;
	}

	// Runs the main looper, its clock going on, until the condition holds, while the app's background tasks go on
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
