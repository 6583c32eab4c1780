/*
 * Feeds a list of choice rows, each a title with an indicator icon on its right, in either
 * single-choice mode (one selectedIndex) or multi-choice mode (one boolean per item). The list
 * stays empty until setSingleChoice or setMultiChoice supplies the items and picks the mode.
 * applyTheme supplies the text color, the four indicator icons and the row background ids, and
 * bindItem reads them each time getView binds a row. Selection changes made through
 * setSelectedIndex or toggleItem show only after the list rebinds its rows.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;

public class ChoiceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private CharSequence[] items;
	private boolean singleChoice;

	private int selectedIndex;
	private int previousSelection;

	private boolean[] checkedStates;

	private int pendingIndex;

	private int textColor;

	private Drawable multiOffIcon;
	private Drawable multiOnIcon;
	private Drawable singleOffIcon;
	private Drawable singleOnIcon;

	private int paddingLr;

	private int firstBackgroundId;
	private int middleBackgroundId;
	private int lastBackgroundId;

	public ChoiceListAdapter(Context context) {
		inflater = LayoutInflater.from(context);

		Resources res = context.getResources();
		paddingLr = res.getDimensionPixelSize(R.dimen.list_item_padding_lr);
	}

	public void setPendingIndex(int index) {
		pendingIndex = index;
	}

	public int getPendingIndex() {
		return pendingIndex;
	}

	public void setSingleChoice(CharSequence[] items, int selectedIndex) {
		singleChoice = true;

		this.items = items;

		// -1 marks that no earlier selection exists for this newly loaded item set.
		previousSelection = -1;
		this.selectedIndex = selectedIndex;
	}

	public void setMultiChoice(CharSequence[] items, boolean[] checkedStates) {
		singleChoice = false;

		this.items = items;

		this.checkedStates = checkedStates;
	}

	public void setSelectedIndex(int index) {
		// The outgoing index is kept so that getPreviousSelection can report which row lost the
		// selection.
		previousSelection = selectedIndex;
		selectedIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getPreviousSelection() {
		return previousSelection;
	}

	public void toggleItem(int position) {
		// Flips the entry in the same array that was passed to setMultiChoice, so getSelections
		// returns the caller's own array with the change already in it.
		checkedStates[position] = !checkedStates[position];
	}

	public boolean[] getSelections() {
		return checkedStates;
	}

	public boolean isSingleChoice() {
		return singleChoice;
	}

	public int getCount() {
		return items == null ? 0 : items.length;
	}

	public Object getItem(int position) {
		return items == null ? null : items[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Line settings are applied only when the view is inflated; a recycled view already
			// carries them, so bindItem does not repeat them.
			convertView = inflater.inflate(R.layout.list_item_t, parent, false);
			TextView view = (TextView) convertView
					.findViewById(R.id.list_item_title);
			view.setSingleLine(false);
			view.setMaxLines(3);
		}
		bindItem(position, convertView);
		return convertView;
	}

	/**
	 * The background is picked by position. With 5 items, row 0 gets the first drawable, row 4 the
	 * last and rows 1 to 3 the middle. A single item counts as first, because position 0 is tested
	 * before the last-row check.
	 */
	private void bindItem(int position, View convertView) {
		ThemeManager tm = ThemeManager.getInstance();

		// Background
		if (position == 0) {
			// An id of 0, as before applyTheme runs, sets nothing, so a recycled view keeps
			// whatever background it already had.
			if (firstBackgroundId != 0) {
				convertView
						.setBackgroundDrawable(tm.getDrawable(firstBackgroundId));
			}
		} else if (position == getCount() - 1) {
			if (lastBackgroundId != 0) {
				convertView
						.setBackgroundDrawable(tm.getDrawable(lastBackgroundId));
			}
		} else {
			if (middleBackgroundId != 0) {
				convertView
						.setBackgroundDrawable(tm.getDrawable(middleBackgroundId));
			}
		}

		// Title + Icon
		TextView view = (TextView) convertView
				.findViewById(R.id.list_item_title);
		if (view != null) {
			view.setTextColor(textColor);
			view.setText(items[position]);
			view.setPadding(paddingLr, 0, 0, 0);
			Drawable icon;
			// Single mode compares the position with selectedIndex. Multi mode reads
			// checkedStates[position], so that array must be at least as long as items.
			if (singleChoice) {
				icon = position == selectedIndex ? singleOnIcon : singleOffIcon;
			} else {
				icon = checkedStates[position] ? multiOnIcon : multiOffIcon;
			}
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, icon,
					null);
		}
	}

	/**
	 * Colors and icons are taken from the given theme. The background ids are only stored here and
	 * are resolved per row through ThemeManager in bindItem.
	 */
	public void applyTheme(Theme theme) {
		textColor = theme.getColor(R.color.cl_preference_content_list_item_title);
		firstBackgroundId = R.drawable.bg_preference_item_first;
		middleBackgroundId = R.drawable.bg_preference_item_middle;
		lastBackgroundId = R.drawable.bg_preference_item_last;
		singleOnIcon = theme.getDrawable(R.drawable.ic_preference_single_select_on);
		singleOffIcon = theme.getDrawable(R.drawable.ic_preference_single_select_off);
		multiOnIcon = theme.getDrawable(R.drawable.ic_preference_multi_select_on);
		multiOffIcon = theme.getDrawable(R.drawable.ic_preference_multi_select_off);
	}

	public void recycle() {
		// Clearing items makes getCount return 0; selectedIndex, checkedStates and the background
		// ids are kept.
		items = null;
		singleOnIcon = null;
		singleOffIcon = null;
		multiOnIcon = null;
		multiOffIcon = null;
	}
}
