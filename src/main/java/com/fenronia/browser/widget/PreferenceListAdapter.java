/*
 * Builds the rows of a preference page from a list of PreferenceItem entries, choosing one of
 * three row layouts from each item's type: a title-and-value row, a title with a YesOrNoButton
 * toggle, or a centered title-only row. getItemViewType maps the type to a layout, getView
 * inflates or reuses the matching layout, and a bind method fills it in. Each bind method takes
 * the row background from the item's group through getBackgroundDrawable. The colors, enter icon
 * and background ids set by applyTheme are read at bind time, as is the listener set by
 * setToggleListener.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenronia.browser.DFPreferencesPage;
import com.fenronia.browser.DFPreferencesPage.PreferenceItem;
import com.fenronia.browser.R;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;

import java.util.ArrayList;

public class PreferenceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	/**
	 * Only stored by setData and returned by getCurrentPosition; no row binding reads it.
	 */
	private int currentPosition;
	private ArrayList<DFPreferencesPage.PreferenceItem> items;

	private int paddingLr;
	private int paddingTb;

	private int titleColor;
	private int valueColor;

	private int firstBackgroundId;
	private int middleBackgroundId;
	private int lastBackgroundId;
	private int singleBackgroundId;

	private YesOrNoButton.OnStatusChangedListener yesOrNoListener;

	private Drawable enterIcon;

	public PreferenceListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		paddingLr = res.getDimensionPixelSize(R.dimen.list_item_padding_lr);
		paddingTb = res.getDimensionPixelSize(R.dimen.list_item_padding_tb);
	}

	public void setData(int currentPosition,
			ArrayList<DFPreferencesPage.PreferenceItem> items) {
		this.currentPosition = currentPosition;
		this.items = items;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setToggleListener(YesOrNoButton.OnStatusChangedListener l) {
		yesOrNoListener = l;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A null list or a position past its end gives -1, and getView turns -1 into a null view.
		if (items == null || position >= items.size())
			return -1;

		// Type 0 uses the toggle layout (view type 1), types 1, 2, 3, 5 and 6 use the
		// title-and-value layout (0), and type 4 uses the centered title layout (2); any other
		// type gives -1.
		switch (items.get(position).type) {
		case 0:
			return 1;
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
			return 0;
		case 4:
			return 2;
		}

		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the view types 0 through 2 returned by getItemViewType, so that the list
		// recycles each layout only into rows of the same type.
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		int viewType = getItemViewType(position);
		PreferenceItem item = (PreferenceItem) getItem(position);

		switch (viewType) {
		case 0:
			// A non-null convertView can be reused as-is because the list only passes back a view
			// of the same view type.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pref_item_tt, parent,
						false);
			}
			bindTextValueItem(convertView, item);
			view = convertView;
			break;
		case 1:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pref_item_tb, parent,
						false);
			}
			bindToggleItem(convertView, item);
			view = convertView;
			break;
		case 2:
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.list_item_t, parent, false);
			}
			bindListItem(convertView, item);
			view = convertView;
			break;
		default:
			view = null;
			break;
		}

		return view;
	}

	/**
	 * item.summary is cast to String, so it must be a String or null for every type that maps
	 * here; any other summary type throws ClassCastException.
	 */
	private void bindTextValueItem(View convertView, PreferenceItem item) {
		if (convertView == null || item == null)
			return;

		Drawable drawable = getBackgroundDrawable(item.group);
		if (drawable != null) {
			convertView.setBackgroundDrawable(drawable);
		}

		TextView title = (TextView) convertView
				.findViewById(R.id.pref_item_tt_title);
		if (title != null) {
			title.setTextColor(titleColor);
			title.setText(item.title);
		}

		TextView summary = (TextView) convertView
				.findViewById(R.id.pref_item_tt_value);
		if (summary != null) {
			summary.setTextColor(valueColor);
			summary.setText((String) item.summary);
			// With enterIcon null, as after recycle, the summary keeps whatever right-hand
			// drawable a recycled view already had.
			if (enterIcon != null) {
				summary.setCompoundDrawablesWithIntrinsicBounds(null, null,
						enterIcon, null);
			}
		}
	}

	private void bindListItem(View convertView, PreferenceItem item) {
		if (convertView == null || item == null)
			return;

		Drawable drawable = getBackgroundDrawable(item.group);
		if (drawable != null) {
			convertView.setBackgroundDrawable(drawable);
		}

		TextView title = (TextView) convertView
				.findViewById(R.id.list_item_title);
		if (title != null) {
			title.setTextColor(titleColor);
			title.setText(item.title);
			// The title is centered and padded on all four sides, unlike the title-and-value rows.
			title.setGravity(Gravity.CENTER);
			title.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
		}
	}

	private void bindToggleItem(View convertView, PreferenceItem item) {

		if (convertView == null || item == null)
			return;

		Drawable drawable = getBackgroundDrawable(item.group);
		if (drawable != null) {
			convertView.setBackgroundDrawable(drawable);
		}

		TextView title = (TextView) convertView
				.findViewById(R.id.pref_item_tb_title);
		if (title != null) {
			if (item.enabled) {
				title.setTextColor(titleColor);
			} else {
				// Clearing the top bit halves the alpha byte. For example, 0xFF333333 becomes
				// 0x7F333333, taking alpha from 255 to 127, so disabled titles draw
				// semi-transparent.
				title.setTextColor(titleColor & 0x7FFFFFFF);
			}
			title.setText(item.title);
		}
		YesOrNoButton button = (YesOrNoButton) convertView.findViewById(R.id.pref_item_tb_button);
		// The button is bound only when summary holds a Boolean; otherwise a recycled button keeps
		// its previous status and listener.
		if (button != null && item.summary instanceof Boolean) {
			button.setStatus((Boolean) item.summary);
			button.setYesNoEnabled(item.enabled);
			// The listener is handed over at bind time, so a listener set later reaches only the
			// rows bound after that.
			button.setYesOrNoListener(yesOrNoListener);
			ThemeManager tm = ThemeManager.getInstance();
			Theme theme = tm.getCurrentTheme();
			// The theme is reapplied only when ThemeManager.differsFrom reports a difference
			// between the current theme and the button's tag.
			if (ThemeManager.differsFrom(theme, button.getTag())) {
				button.applyTheme(theme);
			}
		}
	}

	/**
	 * Maps group 0 to first, 1 to middle, 2 to last and 3 to single. Any other group gives null,
	 * and the callers then leave the existing background in place.
	 */
	private Drawable getBackgroundDrawable(int group) {
		Drawable drawable = null;
		ThemeManager tm = ThemeManager.getInstance();

		switch (group) {
		case 0:
			drawable = tm.getDrawable(firstBackgroundId);
			break;
		case 1:
			drawable = tm.getDrawable(middleBackgroundId);
			break;
		case 2:
			drawable = tm.getDrawable(lastBackgroundId);
			break;
		case 3:
			drawable = tm.getDrawable(singleBackgroundId);
			break;
		}
		return drawable;
	}

	/**
	 * The background ids are fixed resources resolved later through ThemeManager, while the colors
	 * and the enter icon come from the given theme.
	 */
	public void applyTheme(Theme theme) {
		firstBackgroundId = R.drawable.bg_preference_item_first;
		middleBackgroundId = R.drawable.bg_preference_item_middle;
		lastBackgroundId = R.drawable.bg_preference_item_last;
		singleBackgroundId = R.drawable.bg_preference_item_single;
		titleColor = theme.getColor(R.color.cl_preference_content_list_item_title);
		valueColor = theme.getColor(R.color.cl_preference_content_list_item_value);
		enterIcon = theme.getDrawable(R.drawable.ic_preference_content_list_enter);
	}

	public void recycle() {
		// Clearing items makes getCount return 0.
		items = null;
		enterIcon = null;
	}
}
