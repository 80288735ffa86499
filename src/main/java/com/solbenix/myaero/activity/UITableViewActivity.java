/*
 * A base for screens made of one UITableView. onCreate inflates the mypackages layout, keeps its
 * tableView, then calls populateList, where subclasses add items through getUITableView and
 * commit.
 */
package com.solbenix.myaero.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.solbenix.myaero.widget.UITableView;
import com.solbenix.trackingapp.R;

// A screen that holds one UITableView, filled by populateList().
public abstract class UITableViewActivity extends SherlockActivity {

	private UITableView mTableView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypackages);
		mTableView = (UITableView) findViewById(R.id.tableView);
		// Called last, once the table exists; code a subclass runs after super.onCreate comes
		// after the list is filled.
		populateList();
	}

	protected abstract void populateList();

	protected UITableView getUITableView() {
		return mTableView;
	}
}
