/*
 * Lets a list entry report and change whether it reacts to clicks.
 */
package com.solbenix.myaero.model;

public interface IListItem {
	boolean isClickable();
	void setClickable(boolean clickable);
}
