/*
 * Drives LoginActivity against the service: the country spinner filled by the service, a sign-in
 * and what it stores, the alerts for incomplete or refused credentials, an unreachable service,
 * and the no-internet dialog with its retry. Each test starts the service before it builds the
 * activity, because the activity asks for the countries as it opens. enter waits for that list
 * before it types, and waitForAlert polls until the latest dialog has the expected title.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.solbenix.myaero.obj.Utilities;
import com.solbenix.trackingapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppHost {
	private LoginActivity activity;

	private void open() throws Exception {
		service();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void enter(String account, String password) throws Exception {
		final Spinner country = (Spinner) activity.findViewById(R.id.countryTb);
		// Three entries mean the countries request has answered; GUA must come first and be
		// selected.
		waitFor(() -> country.getCount() == 3);
		assertEquals("GUA - Guatemala", country.getSelectedItem());
		((EditText) activity.findViewById(R.id.accountTb)).setText(account);
		((EditText) activity.findViewById(R.id.passwordTb)).setText(password);
	}

	private void waitForAlert(int title) throws Exception {
		final CharSequence text = activity.getText(title);
		// Matching on the title keeps a dialog left from an earlier step from ending a wait for a
		// different alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void signInStoresTheAccountAndOpensTheMainScreen() throws Exception {
		open();
		enter("123456", "secret");
		activity.findViewById(R.id.loginBt).performClick();
		// Sign-in runs in the background; finishing shows it succeeded and moved on.
		waitFor(activity::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		SharedPreferences prefs = prefs();
		assertEquals("GUA", prefs.getString("myaero_gateway", ""));
		assertEquals("123456", prefs.getString("myaero_user", ""));
		// Only the MD5 of the password is stored, never the password itself.
		assertEquals(Utilities.md5("secret"), prefs.getString("myaero_password", ""));
		// The token is checked by its length alone.
		assertEquals(36, prefs.getString("myaero_token", "").length());
		assertEquals("GTQ", prefs.getString("myaero_currencyiso", ""));
		assertEquals("Q", prefs.getString("myaero_currencysymbol", ""));
	}

	@Test
	public void incompleteOrRefusedCredentialsShowTheirAlerts() throws Exception {
		open();
		// Both an unknown account and an empty password lead to the incomplete-information alert.
		enter("999999", "secret");
		activity.findViewById(R.id.loginBt).performClick();
		waitForAlert(R.string.Incomplete_Info_Title);
		enter("123456", "");
		activity.findViewById(R.id.loginBt).performClick();
		waitForAlert(R.string.Incomplete_Info_Title);
		// Clears the latest dialog, so the next wait sees only a dialog opened after this point.
		ShadowAlertDialog.reset();

		// the Enter key on the password field signs in too
		enter("123456", "wrong");
		activity.findViewById(R.id.passwordTb).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForAlert(R.string.Incorrect_Info_Title);
		// A refused sign-in stores no token, so the default "" comes back.
		assertEquals("", prefs().getString("myaero_token", ""));
	}

	@Test
	public void anUnreachableServiceShowsTheCountriesError() throws Exception {
		// The service is started before the proxy is set; unreachable then cuts off only the app's
		// requests, and drain clears the proxy settings after the test.
		service();
		unreachable();
		open();
		// The countries request fails, so the generic Error alert appears.
		waitForAlert(R.string.Error);
	}

	@Test
	public void offlineTheNoInternetDialogRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be given back before the retry.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, the retry loads the countries; enter then waits for all three,
		// and that wait is the check here.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enter("", "");
	}
}
