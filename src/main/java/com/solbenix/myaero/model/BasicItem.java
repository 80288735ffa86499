/*
 * Holds the data of one text row, which UITableView reads through the getters when it builds the
 * row. The first constructor gives a row with no icon and no status, the second a clickable row
 * that has both.
 */
package com.solbenix.myaero.model;

// A row of text: an optional icon, a title, a subtitle and an optional status line.
public class BasicItem implements IListItem {

	private boolean mClickable = true;
	/**
	 * -1 means no icon; UITableView hides the image for any negative value.
	 */
	private int mDrawable = -1;
	private String mTitle;
	private String mSubtitle;
	/**
	 * null means no status line, and UITableView hides that view.
	 */
	private String mStatus;

	public BasicItem(String _title, String _subtitle, boolean _clickable) {
		this.mTitle = _title;
		this.mSubtitle = _subtitle;
		this.mClickable = _clickable;
	}

	public BasicItem(int _drawable, String _title, String _subtitle, String _status) {
		this.mDrawable = _drawable;
		this.mTitle = _title;
		this.mSubtitle = _subtitle;
		this.mStatus = _status;
	}

	public int getDrawable() {
		return mDrawable;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getStatus() {
		return mStatus;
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
