/*
 * Lists one package's fields from the extras of the intent that opened it, as rows that ignore
 * clicks, and offers History and Up actions. UITableViewActivity.onCreate calls populateList,
 * which pairs each FIELDS key with the label at the same index of R.array.details_labels. History
 * passes the Aerotrack extra on to HistoryActivity.
 */
package com.solbenix.myaero;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solbenix.myaero.activity.UITableViewActivity;
import com.solbenix.myaero.model.BasicItem;
import com.solbenix.trackingapp.R;

/**
 * Shows one package as labelled rows, from the extras that SubMyPackagesFragment.showDetails puts.
 */
public class DetailsActivity extends UITableViewActivity {

	// The extras, in the order of R.array.details_labels
	private static final String[] FIELDS = { "Description", "Aerotrack", "Status", "CreatedDate",
			"LastUpdateDate", "CourierName", "CourierNumber", "Weight", "DeclaredValue", "Shipper",
			"Consignee", "Charges" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the home icon send android.R.id.home, which onOptionsItemSelected turns into a
		// return to MainActivity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void populateList() {
		String[] labels = getResources().getStringArray(R.array.details_labels);
		for (int i = 0; i < FIELDS.length; i++) {
			// Label i and FIELDS[i] must stay in the same order; an absent extra gives a null
			// value.
			getUITableView().addBasicItem(new BasicItem(labels[i], getIntent().getStringExtra(FIELDS[i]), false));
		}
		// Rows become views only here.
		getUITableView().commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.menu_history, 0, R.string.menu_history)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The string resource id is also the item id given in onCreateOptionsMenu.
		case R.string.menu_history:
			Intent history = new Intent(this, HistoryActivity.class);
			history.putExtra("Aerotrack", getIntent().getStringExtra("Aerotrack"));
			startActivity(history);
			return true;
		case android.R.id.home:
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			// CLEAR_TOP closes the activities above an existing MainActivity in the task instead
			// of stacking another one on top.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		}
		return false;
	}
}
