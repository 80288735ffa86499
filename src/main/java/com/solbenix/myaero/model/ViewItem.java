/*
 * Wraps a View built by the caller; UITableView adds it as a row unchanged and only attaches click
 * listeners when the item is clickable.
 */
package com.solbenix.myaero.model;

import android.view.View;

// A row that shows a ready-made view.
public class ViewItem implements IListItem {

	/**
	 * True until setClickable(false).
	 */
	private boolean mClickable = true;
	private View mView;

	public ViewItem(View view) {
		this.mView = view;
	}

	public View getView() {
		return mView;
	}

	@Override
	public boolean isClickable() {
		return mClickable;
	}

	@Override
	public void setClickable(boolean clickable) {
		mClickable = clickable;
	}
}
