/*
 * Hosts the signed-in app. On create it reads the notification and forced-logout extras, registers
 * the device for push, and builds four action-bar tabs, each of which swaps its own fragment
 * instance into the content area. A FORCED_LOGOUT extra of "true" signs out before any tab is
 * built or push registration is made. The Settings item opens PreferencesActivity. Logout tells
 * PushNotificationsService, clears the stored sign-in keys and opens LoginActivity. The tests
 * expect detailsMIA and notificationId to be null once the package's details have opened.
 */
package com.solbenix.myaero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solbenix.trackingapp.R;

/**
 * The main screen: the four nested fragments as action-bar tabs, a Settings item and an options
 * submenu holding Logout.
 */
public class MainActivity extends SherlockFragmentActivity {

	// Set from a notification: the package whose details open at once, and its notification
	public String detailsMIA;
	public String notificationId;
	/**
	 * Created first in onCreate, because logout needs it even on the forced path.
	 */
	private PushNotificationsService pushNotificationsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pushNotificationsService = new PushNotificationsService(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			detailsMIA = extras.getString("MIA");
			notificationId = extras.getString("notificationId");
			// Calling equals on the literal makes a missing extra simply false.
			if ("true".equals(extras.getString("FORCED_LOGOUT"))) {
				logout();
				// Returns before push registration and tabs; logout has already finished the
				// activity.
				return;
			}
		}

		pushNotificationsService.registerGCM();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The first tab added to an ActionBar is selected at once, so the packages fragment shows
		// on start.
		addTab(actionBar, R.string.tab_packages, MyPackagesFragment.SubMyPackagesFragment.class);
		addTab(actionBar, R.string.tab_prealerts, MyPreAlertsFragment.SubMyPreAlertsFragment.class);
		addTab(actionBar, R.string.tab_goldbox, GoldBoxFragment.SubGoldBoxFragment.class);
		addTab(actionBar, R.string.tab_more, MoreFragment.SubMoreFragment.class);
	}

	private void addTab(ActionBar actionBar, int title, Class<? extends Fragment> fragmentClass) {
		// Each tab keeps one fragment instance for the activity's life, so selecting the tab again
		// puts back that same object.
		final Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Replace leaves only the selected tab's fragment in android.R.id.content; the
				// action bar commits ft after this callback.
				ft.replace(android.R.id.content, fragment);
			}

			// Nothing to undo here: the next onTabSelected replaces this fragment.
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource ids are also the item ids that onOptionsItemSelected matches.
		menu.add(0, R.string.settings, 0, R.string.settings)
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The second item: SubMyPackagesFragment adds "restore hidden" to its submenu
		SubMenu options = menu.addSubMenu(0, R.string.options, 0, R.string.options);
		options.add(0, R.string.logout, 0, R.string.logout);
		// Shows the submenu's own item in the bar when there is room.
		options.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case R.string.logout:
			logout();
			return true;
		}
		// Other items, such as those added by fragments, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	// Tells the service, forgets the stored credentials and goes back to the sign-in screen
	private void logout() {
		// The same private "Utilities" preferences that sign-in writes.
		SharedPreferences preferences = getSharedPreferences("Utilities", Context.MODE_PRIVATE);
		// The token is read before it is removed below, so the service call still receives it; the
		// default is "" when none is stored.
		pushNotificationsService.registerDevice(false, true, preferences.getString("myaero_token", ""));
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("myaero_gateway");
		editor.remove("myaero_user");
		editor.remove("myaero_password");
		editor.remove("myaero_token");
		// commit writes the removals at once, before LoginActivity opens.
		editor.commit();
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing keeps Back from returning to the signed-in screen.
		finish();
	}
}
