/*
 * Covers the packages tab through MainActivity: paging with a loading row, opening details,
 * refresh, status icons, hiding and restoring packages behind a confirmation dialog, the
 * empty-list toast, and failures of the token, the service and the network. Each test signs in to
 * an account on the service, builds MainActivity, takes the shown SubMyPackagesFragment and its
 * UITableView, and waits for the fragment's _initTask when one exists. Menu actions go to the
 * fragment as items of a MenuBuilder that both the activity and the fragment fill. Dialogs are
 * confirmed by clicking the positive button and then running the main looper.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbenix.myaero.obj.ObservableScrollView;
import com.solbenix.myaero.widget.UITableView;
import com.solbenix.trackingapp.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyPackagesTest extends AppHost {
	private MainActivity activity;
	private MyPackagesFragment.SubMyPackagesFragment packages;
	private UITableView table;

	private void open(String gateway, String account, String password, Intent intent) throws Exception {
		signIn(gateway, account, password);
		activity = main(intent);
		packages = (MyPackagesFragment.SubMyPackagesFragment) shown(activity);
		table = (UITableView) activity.findViewById(R.id.tableView);
		// A null _initTask means no load has started, so there is nothing to wait for.
		if (packages._initTask != null) waitFor(() -> packages._initTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	private String title(int row) {
		TextView title = (TextView) table.getChildAt(row).findViewById(R.id.title);
		// The loading row has no title view, so its title reads as "loading".
		return title == null ? "loading" : title.getText().toString();
	}

	private int icon(int row) {
		ImageView image = (ImageView) table.getChildAt(row).findViewById(R.id.image);
		// Compares the drawable's resource id, not its pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// The fragment adds its own items to the same menu, including the restore item inside the
		// activity's options submenu.
		packages.onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
		return menu;
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the button's handler finish before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void packagesLoadPageByPageAndOpenTheirDetails() throws Exception {
		open("GUA", "123456", "secret", null);
		// the first page of 15, and a loading row while a page remains
		assertEquals(16, table.getChildCount());
		assertEquals("Books", title(0));
		assertEquals("loading", title(15));

		((ObservableScrollView) activity.findViewById(R.id.scrollView)).scrollTo(0, 100000);
		// Waits until the second page's rows have been added after the first page's.
		waitFor(() -> table.getChildCount() == 17);
		assertEquals("Camera lens", title(16));

		// Row 1 holds GUA102.
		table.getChildAt(1).performClick();
		Intent details = nextStarted();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("GUA102", details.getStringExtra("Aerotrack"));

		// The refresh item's id is its drawable resource id.
		packages.onOptionsItemSelected(menu().findItem(R.drawable.reload_alt_24x28));
		waitFor(() -> packages._initTask.getStatus() == AsyncTask.Status.FINISHED);
		// Refresh reloads from the first page: 15 packages again, plus the loading row.
		assertEquals(16, table.getChildCount());
	}

	@Test
	public void refreshLeavesARunningLoadToFinish() throws Exception {
		signIn("GUA", "123456", "secret");
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks AsyncTask's serial executor, so tasks started with execute queue behind this one
		// and the first load is still pending when refresh is chosen.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		activity = main(null);
		packages = (MyPackagesFragment.SubMyPackagesFragment) shown(activity);
		table = (UITableView) activity.findViewById(R.id.tableView);
		packages.onOptionsItemSelected(menu().findItem(R.drawable.reload_alt_24x28));
		// Releasing the latch lets the queued loads run.
		hold.countDown();
		waitFor(() -> packages._initTask.getStatus() == AsyncTask.Status.FINISHED);
		// the first page once, and the loading row
		assertEquals(16, table.getChildCount());
		// A single loading row at the end shows the first page was not added twice.
		assertEquals("loading", title(15));
	}

	@Test
	public void statusCodesChooseTheIcons() throws Exception {
		open("GUA", "123456", "secret", null);
		// The expected icons for rows 0 to 6, in row order, follow each package's status code.
		int[] icons = { R.drawable.packcheck, R.drawable.packcheck, R.drawable.airplane, R.drawable.customs,
				R.drawable.truck, R.drawable.barcode, R.drawable.alert };
		for (int row = 0; row < icons.length; row++) {
			assertEquals("row " + row, icons[row], icon(row));
		}
		// StatusCode 6 maps to no icon case
		assertEquals(R.drawable.alert, icon(13));
	}

	@Test
	public void hidingTakesWholeAerotracksAndTheMenuRestoresThem() throws Exception {
		open("GUA", "123456", "secret", null);
		// A long click asks to hide row 9's package, and confirm accepts.
		table.getChildAt(9).performLongClick();
		confirm();
		// GUA1010 is hidden; GUA101, contained in it, stays
		assertEquals(15, table.getChildCount());
		assertEquals("Books", title(0));
		assertEquals("Printer ink", title(9));

		// The restore item sits in the options submenu at index 1 and is found by its drawable id.
		packages.onOptionsItemSelected(menu().getItem(1).getSubMenu().findItem(R.drawable.curved_arrow_32x24));
		confirm();
		assertEquals(16, table.getChildCount());
		// The restored package takes row 9 again.
		assertEquals("Board game", title(9));
	}

	@Test
	public void noPackagesLeftShowsTheToast() throws Exception {
		// This account holds no packages, so nothing is listed and the toast shows.
		open("SJO", "400500", "empty", null);
		assertEquals(0, table.getChildCount());
		assertEquals(activity.getText(R.string.no_packages), ((TextView) ShadowToast.getLatestToast().getView()).getText());
		ShadowToast.reset();

		// every package hidden and no page left
		open("MIA", "200300", "welcome", null);
		// Two hides empty this account's list; each takes the current first row.
		for (int i = 0; i < 2; i++) {
			table.getChildAt(0).performLongClick();
			confirm();
		}
		assertEquals(0, table.getChildCount());
		assertEquals(activity.getText(R.string.no_packages), ((TextView) ShadowToast.getLatestToast().getView()).getText());
	}

	@Test
	public void anEndedTokenSignsOutAndOtherErrorsToast() throws Exception {
		signIn("GUA", "123456", "secret");
		// The service refuses this token, which signs the app out through MainActivity with
		// FORCED_LOGOUT.
		prefs().edit().putString("myaero_token", "ended").commit();
		activity = main(null);
		packages = (MyPackagesFragment.SubMyPackagesFragment) shown(activity);
		waitFor(() -> packages._initTask.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(ShadowToast.showedToast(activity.getText(R.string.Invalid_Token)));
		Intent forced = nextStarted();
		assertEquals(MainActivity.class.getName(), forced.getComponent().getClassName());
		assertEquals("true", forced.getStringExtra("FORCED_LOGOUT"));

		// a notification for a package that the account does not hold
		open("GUA", "123456", "secret", new Intent().putExtra("MIA", "XX000"));
		// open signs in again, so the token is valid and only the XX000 lookup fails.
		waitFor(() -> packages.getPackageTask.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(ShadowToast.showedToast(activity.getText(R.string.Communication_Error)));
		ShadowToast.reset();

		// the service out of reach
		signIn("GUA", "123456", "secret");
		// Sign-in comes first because it needs the service; only the app's later requests go
		// through the dead proxy.
		unreachable();
		activity = main(null);
		packages = (MyPackagesFragment.SubMyPackagesFragment) shown(activity);
		waitFor(() -> packages._initTask.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(ShadowToast.showedToast(activity.getText(R.string.Communication_Error)));
	}

	@Test
	public void offlineShowsTheNoInternetDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the fragment shows the dialog instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		open("GUA", "123456", "secret", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}
