/*
 * Builds a settings view for the floating window on first show, wraps its inflated body in a
 * ScrollView and adds it to the host's body FrameLayout. hide removes it and drops the reference,
 * so the next show inflates and binds a fresh copy. bindListeners wires one shared click listener
 * to the shortcut row and the title bar auto-hide row, plus a status listener that saves the
 * auto-hide flag. The shortcutCreated flag stops createShortcut from running twice while one view
 * instance lives, and it is reset on each rebuild.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.YesOrNoButton;

/**
 * 悬浮窗设置面板。
 *
 */
public class SettingsPanel {
	private FloatingHost host;
	private ScrollView settingsView;
	/**
	 * True once a shortcut has been requested for the current view; bindListeners clears it, so
	 * the guard lasts only for one inflation of the panel.
	 */
	private boolean shortcutCreated;

	public SettingsPanel(FloatingHost host) {
		this.host = host;
	}

	public void show() {
		// settingsView doubles as the shown flag, so calling show twice adds the view only once.
		if (settingsView == null) {
			Context context = host.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the body's size comes from the addView call below rather
			// than from a root layout.
			LinearLayout body = (LinearLayout) inflater.inflate(R.layout.floatingtab_settings, null);
			bindListeners(body);

			settingsView = new ScrollView(context);
			settingsView.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			settingsView.setBackgroundResource(R.drawable.bg_base_content);

			FrameLayout frameBody = (FrameLayout) host.findViewById(R.id.body);
			frameBody.addView(settingsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	private void bindListeners(LinearLayout body) {
		SettingsClickListener listener = new SettingsClickListener();
		View createShortcut = body.findViewById(R.id.floatingtab_settings_create_shortcut);
		createShortcut.setOnClickListener(listener);
		shortcutCreated = false;

		/* 自动隐藏标题栏 */
		BrowserSettings settings = BrowserSettings.getInstance();
		View titlebarView = body.findViewById(R.id.floatingtab_settings_autohide_titlebar_container);
		titlebarView.setOnClickListener(listener);
		YesOrNoButton titlebarButton = (YesOrNoButton) titlebarView.findViewById(R.id.floatingtab_settings_autohide_titlebar_button);
		// The button starts from the stored preference, so a rebuilt view shows the last saved
		// choice.
		titlebarButton.setStatus(settings.isFloatingAutoHideTitlebar());
		titlebarButton.setUseDefaultTheme(true);
		titlebarButton.setYesNoEnabled(true);
		titlebarButton.setYesOrNoListener(new YesOrNoButton.OnStatusChangedListener() {
			@Override
			public void onStatusChanged(View view, Boolean status) {
				Context context = host.getContext();
				BrowserSettings.getInstance().setFloatingAutoHideTitlebar(context, status);
				// After saving the setting, the window service is notified through
				// StandOutWindow.sendSettingsChanged so the floating window can apply the change.
				StandOutWindow.sendSettingsChanged(context, FloatingService.class);
			}
		});
	}

	private class SettingsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.floatingtab_settings_create_shortcut:
				createShortcut();
				break;

			case R.id.floatingtab_settings_autohide_titlebar_container:
				// The button is looked up inside the clicked container, so a tap anywhere on the
				// row toggles it.
				YesOrNoButton button = (YesOrNoButton) v.findViewById(R.id.floatingtab_settings_autohide_titlebar_button);
				if (button != null) {
					button.toggle();
				}
				break;

			default:
				break;
			}
		}
	}

	private void createShortcut() {
		if (shortcutCreated) {
			Logger.debug("winsettings", "shortcut is already created, skip");
			return;
		}

		shortcutCreated = true;
		Context context = host.getContext();
		AppUtils.createFloatingShortcut(context);
		// The result text is revealed only on the first request; a repeat tap returns early above
		// and leaves it as it is.
		showShortcutResult();
	}

	private void showShortcutResult() {
		if (settingsView != null) {
			TextView result = (TextView) settingsView.findViewById(R.id.floatingtab_settings_create_shortcut_result);
			result.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (settingsView != null) {
			ViewGroup vg = (ViewGroup) settingsView.getParent();
			if (vg != null) {
				vg.removeView(settingsView);
			}
			// Clearing the field lets the next show inflate a new view and reset shortcutCreated
			// through bindListeners.
			settingsView = null;
		}
	}
}
