/*
 * Builds rows in two steps. The add methods only append to mItemList, and commit clears the layout
 * and rebuilds one child per item, in order, so child i always shows item i. createRow either uses
 * a ViewItem's own view or inflates list_item and fills it from a BasicItem. Each clickable row
 * calls whichever ClickListener or LongClickListener is set at the moment of the click and passes
 * its index.
 */
package com.solbenix.myaero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbenix.myaero.model.BasicItem;
import com.solbenix.myaero.model.IListItem;
import com.solbenix.myaero.model.ViewItem;
import com.solbenix.trackingapp.R;

import java.util.ArrayList;

/**
 * A vertical list of rows: items are added, then commit() shows them. Clicks report the row's
 * position among the items added; items that are not clickable do not react.
 */
public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	public interface LongClickListener {
		void onLongClick(int index);
	}

	/**
	 * Items persist across commits; each commit renders the whole list again.
	 */
	private ArrayList<IListItem> mItemList = new ArrayList<IListItem>();
	private ClickListener mClickListener;
	private LongClickListener mLongClickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addBasicItem(int drawable, String title, String summary, String status) {
		mItemList.add(new BasicItem(drawable, title, summary, status));
	}

	public void addBasicItem(BasicItem item) {
		mItemList.add(item);
	}

	public void addViewItem(ViewItem itemView) {
		mItemList.add(itemView);
	}

	public void commit() {
		// Without this, a second commit would add every row a second time.
		removeAllViews();
		for (int i = 0; i < mItemList.size(); i++) {
			addView(createRow(mItemList.get(i), i));
		}
	}

	private View createRow(IListItem item, final int index) {
		View row;
		if (item instanceof ViewItem) {
			// The view is added as it is; addView throws if it already has a different parent, so
			// a ViewItem can be in only one committed table.
			row = ((ViewItem) item).getView();
		} else {
			// Every other IListItem must be a BasicItem, or this cast fails.
			BasicItem basic = (BasicItem) item;
			// Inflated against this layout for its LayoutParams but not attached; commit adds it.
			row = LayoutInflater.from(getContext()).inflate(R.layout.list_item, this, false);
			ImageView image = (ImageView) row.findViewById(R.id.image);
			if (basic.getDrawable() > -1) {
				image.setImageResource(basic.getDrawable());
			} else {
				image.setVisibility(View.GONE);
			}
			((TextView) row.findViewById(R.id.title)).setText(basic.getTitle());
			((TextView) row.findViewById(R.id.subtitle)).setText(basic.getSubtitle());
			TextView status = (TextView) row.findViewById(R.id.status);
			// Only null hides the status; an empty string still shows an empty line.
			if (basic.getStatus() != null) {
				status.setText(basic.getStatus());
			} else {
				status.setVisibility(View.GONE);
			}
		}
		if (item.isClickable()) {
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener is read at click time, so setClickListener works before or
					// after commit.
					if (mClickListener != null) mClickListener.onClick(index);
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (mLongClickListener != null) mLongClickListener.onLongClick(index);
					// Returns true only when a listener took the long click; otherwise the press
					// is not consumed.
					return mLongClickListener != null;
				}
			});
		}
		return row;
	}

	public void clear() {
		// Unlike commit, this drops the items as well as the views.
		mItemList.clear();
		removeAllViews();
	}

	public void setClickListener(ClickListener listener) {
		this.mClickListener = listener;
	}

	public void setLongClickListener(LongClickListener listener) {
		this.mLongClickListener = listener;
	}
}
