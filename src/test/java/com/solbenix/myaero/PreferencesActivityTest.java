/*
 * Drives the preferences screen in Robolectric. The stored gateway and user show as summaries, and
 * the version entry posts a credits toast only on its tenth click. The acknowledgements entry
 * opens a dialog whose web view loads a bundled asset, and the options menu leads to the system
 * settings and up to the main screen.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.provider.Settings;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbenix.trackingapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PreferencesActivityTest extends AppHost {
	private PreferencesActivity settings;

	/**
	 * Finds the preference whose key is the text of the given string resource and calls its click
	 * listener directly. It fails with a NullPointerException if no preference has that key or no
	 * listener is set.
	 */
	private Preference click(int key) {
		Preference preference = settings.findPreference(settings.getText(key));
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return preference;
	}

	@Test
	public void settingsShowTheAccountVersionAndAcknowledgements() throws Exception {
		// Both values are stored before the activity is built, so setup and the clicks already see
		// them.
		prefs().edit().putString("myaero_gateway", "GUA").putString("myaero_user", "123456").commit();
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals("GUA", click(R.string.country).getSummary());
		assertEquals("123456", click(R.string.account).getSummary());
		// Nine clicks keep the version summary and post no toast. The tenth click, made just after
		// the null check, is the one that posts it.
		for (int i = 0; i < 9; i++) {
			assertEquals("1.0", click(R.string.version).getSummary());
		}
		assertNull(ShadowToast.getLatestToast());
		click(R.string.version);
		assertEquals("MyAero Android by Alex Sample ", ShadowToast.getTextOfLatestToast());

		click(R.string.acknowledgements);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		WebView page = (WebView) dialog.findViewById(R.id.DialogWebView);
		assertEquals("file:///android_asset/acknowledgements.htm", shadowOf(page).getLastLoadedUrl());
		assertTrue(settings.getAssets().open("acknowledgements.htm").read() > 0);

		MenuBuilder menu = new MenuBuilder(settings);
		settings.onCreateOptionsMenu(menu);
		// The first menu item is expected to carry an action view with a button, and clicking that
		// button must start the system settings action.
		menu.getItem(0).getActionProvider().onCreateActionView().findViewById(R.id.button).performClick();
		assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

		// The home item is added by hand so that selecting it reaches the Up handling, which must
		// report the item as handled and start the main screen.
		assertTrue(settings.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Up")));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
