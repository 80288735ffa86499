/*
 * Checks the package details screen and the history screen against the service started by AppHost,
 * signed in as the GUA account. The details test follows the real path: a click on the first
 * packages row records a DetailsActivity intent, the activity is built from it, its rows are read,
 * and its menu items are driven by hand. The history tests build HistoryActivity with an Aerotrack
 * extra, wait for its _initTask, then check the rows, or the toasts and forced sign-out that
 * errors bring.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbenix.myaero.widget.UITableView;
import com.solbenix.trackingapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DetailsAndHistoryTest extends AppHost {

	private static String text(UITableView table, int row, int id) {
		// Rows are the table's children in item order, so row indexes match the order in which
		// items were added.
		return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowThePackageAndOpenItsHistory() throws Exception {
		signIn("GUA", "123456", "secret");
		MainActivity main = main(null);
		final UITableView list = (UITableView) main.findViewById(R.id.tableView);
		// 16 children, 15 packages and a loading row, mean the first page has loaded.
		waitFor(() -> list.getChildCount() == 16);
		list.getChildAt(0).performClick();

		// The start is only recorded, so the activity is built from the recorded intent to get the
		// extras the fragment put.
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, nextStarted()).setup().get();
		UITableView table = (UITableView) details.findViewById(R.id.tableView);
		// One row per FIELDS entry, so row 3 is CreatedDate and row 11 is Charges.
		assertEquals(12, table.getChildCount());
		assertEquals("Description", text(table, 0, R.id.title));
		assertEquals("Books", text(table, 0, R.id.subtitle));
		assertEquals("2026-11-01 10:01:00", text(table, 3, R.id.subtitle));
		assertEquals("Charges", text(table, 11, R.id.title));
		assertEquals("$13.15 USD / Q101.91 GTQ", text(table, 11, R.id.subtitle));

		MenuBuilder menu = new MenuBuilder(details);
		// The test fills the menu itself and passes its items straight to onOptionsItemSelected.
		details.onCreateOptionsMenu(menu);
		assertTrue(details.onOptionsItemSelected(menu.findItem(R.string.menu_history)));
		Intent history = nextStarted();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("GUA101", history.getStringExtra("Aerotrack"));

		// onCreateOptionsMenu adds no Up item, so the test adds one carrying the home id.
		assertTrue(details.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Up")));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private HistoryActivity history(String aerotrack) throws Exception {
		final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("Aerotrack", aerotrack)).setup().get();
		// AsyncTask reports FINISHED only after onPostExecute has run, so the rows or toasts are
		// in place by then.
		waitFor(() -> history._initTask.getStatus() == AsyncTask.Status.FINISHED);
		return history;
	}

	@Test
	public void historyListsThePackageEvents() throws Exception {
		signIn("GUA", "123456", "secret");
		HistoryActivity history = history("GUA101");
		assertEquals("History - GUA101", history.getTitle());
		UITableView table = (UITableView) history.findViewById(R.id.tableView);
		assertEquals(3, table.getChildCount());
		assertEquals("Received in Miami", text(table, 0, R.id.title));
		assertEquals("2026-11-01 10:01:00", text(table, 0, R.id.subtitle));
		assertEquals("Delivered", text(table, 2, R.id.title));
	}

	@Test
	public void historyErrorsSignOutOrToast() throws Exception {
		signIn("GUA", "123456", "secret");
		// XX000 is an Aerotrack the account does not hold; the screen reports it as a
		// communication error.
		history("XX000");
		assertTrue(ShadowToast.showedToast(app().getText(R.string.Communication_Error)));

		// The service refuses this token, so the request fails as an invalid session.
		prefs().edit().putString("myaero_token", "ended").commit();
		history("GUA101");
		assertTrue(ShadowToast.showedToast(app().getText(R.string.Invalid_Token)));
		// The sign-out goes through MainActivity's FORCED_LOGOUT extra rather than straight to
		// LoginActivity.
		Intent forced = nextStarted();
		assertEquals(MainActivity.class.getName(), forced.getComponent().getClassName());
		assertEquals("true", forced.getStringExtra("FORCED_LOGOUT"));
	}
}
