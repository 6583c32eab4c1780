/*
 * Supplies a fixed six-row settings menu whose titles are read from string resources at
 * construction. Every row uses the same title layout. bindItem sets the background whenever the
 * current theme differs from the view's tag, then shows the first four rows left-aligned with a
 * setting icon and an enter icon, and the last two centered with padding and no icons. applyTheme
 * supplies the title color and the icons that are read at bind time.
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

import com.fenronia.browser.R;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;

public class SettingsMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] titles;
	private int paddingLr;
	private int paddingTb;
	private int titleColor;
	private Drawable settingIcon;
	private Drawable enterIcon;

	public SettingsMenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		// The order here fixes the row positions: bindItem treats indexes 0 to 3 as icon rows and
		// indexes 4 and 5 as centered rows.
		titles = new String[6];
		titles[0] = res.getString(R.string.browser_settings);
		titles[1] = res.getString(R.string.pref_content_title);
		titles[2] = res.getString(R.string.pref_privacy_title);
		titles[3] = res.getString(R.string.clear_data);
		titles[4] = res.getString(R.string.pref_extras_reset_default);
		titles[5] = res.getString(R.string.check_upgrade_frequency_title);
		paddingLr = res.getDimensionPixelSize(R.dimen.list_item_padding_lr);
		paddingTb = res.getDimensionPixelSize(R.dimen.list_item_padding_tb);
	}

	public int getCount() {
		return titles == null ? 0 : titles.length;
	}

	public Object getItem(int position) {
		return titles == null ? null : titles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_t, parent, false);
		}
		bindItem(position, convertView);
		return convertView;
	}

	private void bindItem(int position, View convertView) {
		Theme theme = ThemeManager.getInstance().getCurrentTheme();
		// The view is tagged with the theme's package name once its background is set, and this
		// check compares the current theme against that tag.
		if (ThemeManager.differsFrom(theme, convertView.getTag())) {
			convertView.setBackgroundDrawable(theme
					.getDrawable(R.drawable.bg_preference_item_single));
			convertView.setTag(theme.getPackageName());
		}

		// The background is set before this check, so after recycle clears titles a view is still
		// themed before the method returns.
		if (titles == null || position >= titles.length)
			return;

		String title = titles[position];

		TextView view = (TextView) convertView
				.findViewById(R.id.list_item_title);
		if (view != null) {
			view.setText(title);
			view.setTextColor(titleColor);

			// Position 2, for example, gets both icons and zero padding, while position 5 is
			// centered with list padding and its icons cleared, because a recycled view may come
			// from an icon row.
			if (position < 4) {
				view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				view.setCompoundDrawablesWithIntrinsicBounds(settingIcon, null,
						enterIcon, null);
				view.setPadding(0, 0, 0, 0);
			} else {
				view.setGravity(Gravity.CENTER);
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						null);
				view.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
			}
		}
	}

	public void applyTheme(Theme theme) {
		settingIcon = theme.getDrawable(R.drawable.ic_preference_content_list_setting);
		titleColor = theme.getColor(R.color.cl_preference_content_list_item_title);
		enterIcon = theme.getDrawable(R.drawable.ic_preference_content_list_enter);
	}

	public void recycle() {
		// Clearing titles makes getCount return 0.
		titles = null;
		settingIcon = null;
		enterIcon = null;
	}
}
