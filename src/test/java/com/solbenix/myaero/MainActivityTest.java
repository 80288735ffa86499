/*
 * Covers MainActivity for a signed-in GUA account: the four tabs and their fragments, push
 * registration, the Settings and Logout items, a forced logout from the intent extra, and opening
 * a package's details from notification extras. Activities are built through AppHost.main, and the
 * activities they start are read back as recorded intents instead of being run.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbenix.myaero.widget.UITableView;
import com.solbenix.trackingapp.R;

import org.junit.Test;

public class MainActivityTest extends AppHost {

	@Test
	public void tabsMenuPushRegistrationAndLogout() throws Exception {
		signIn("GUA", "123456", "secret");
		MainActivity activity = main(null);
		ActionBar bar = activity.getSupportActionBar();
		// The first tab is selected on creation, so its packages fragment is already shown.
		assertEquals(4, bar.getTabCount());
		assertEquals("My Packages", bar.getTabAt(0).getText());
		assertTrue(shown(activity) instanceof MyPackagesFragment.SubMyPackagesFragment);
		bar.selectTab(bar.getTabAt(3));
		assertTrue(shown(activity) instanceof MoreFragment.SubMoreFragment);
		bar.selectTab(bar.getTabAt(0));
		assertTrue(shown(activity) instanceof MyPackagesFragment.SubMyPackagesFragment);

		// the device is registered for push with the service
		waitFor(() -> prefs().getBoolean(PushNotificationsService.IS_GCM_REGISTERED, false));
		String device = prefs().getString("myaero_gcmToken", "");
		assertEquals(PushNotificationsService.dToken, device);

		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 0 is Settings and item 1 the options submenu, in the order onCreateOptionsMenu adds
		// them.
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertEquals(PreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());

		assertTrue(activity.onOptionsItemSelected(menu.getItem(1).getSubMenu().findItem(R.string.logout)));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Logout removed the token, so the default "" is returned.
		assertEquals("", prefs().getString("myaero_token", ""));
		// Logout told the service, which forgot the device
		waitFor(() -> !prefs().contains("myaero_gcmToken"));
	}

	@Test
	public void forcedLogoutSignsOut() throws Exception {
		signIn("GUA", "123456", "secret");
		// FORCED_LOGOUT makes onCreate log out and return before any tabs or push registration.
		MainActivity activity = main(new Intent().putExtra("FORCED_LOGOUT", "true"));
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Every sign-in key that logout removes is gone.
		assertFalse(prefs().contains("myaero_gateway"));
		assertFalse(prefs().contains("myaero_user"));
		assertFalse(prefs().contains("myaero_token"));
	}

	@Test
	public void aNotificationOpensItsPackageDetails() throws Exception {
		signIn("GUA", "123456", "secret");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notificationId extra "7" names this notification; the check below expects it
		// cancelled by the time creation ends.
		nm.notify(7, new Notification());
		final MainActivity activity = main(new Intent().putExtra("MIA", "GUA102").putExtra("notificationId", "7"));
		assertEquals(0, shadowOf(nm).size());

		final MyPackagesFragment.SubMyPackagesFragment packages = (MyPackagesFragment.SubMyPackagesFragment) shown(activity);
		// Opening the details depends on getPackageTask, the single-package request, not on the
		// list load.
		waitFor(() -> packages.getPackageTask.getStatus() == AsyncTask.Status.FINISHED);
		// Once the details have opened, both public fields are expected to be cleared.
		assertNull(activity.detailsMIA);
		Intent details = nextStarted();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("GUA102", details.getStringExtra("Aerotrack"));
		assertEquals("Running shoes", details.getStringExtra("Description"));
		assertNull(activity.notificationId);

		// the packages list behind the details keeps its rows
		assertEquals(16, ((UITableView) activity.findViewById(R.id.tableView)).getChildCount());
	}
}
