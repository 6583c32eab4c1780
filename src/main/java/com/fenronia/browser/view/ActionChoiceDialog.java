/*
 * Shows a full-width, slightly translucent dialog anchored to the bottom of the screen that offers
 * two actions on a URL. The first button opens the URL in an outside app chosen by the choice
 * code. The second button relaunches this browser's own activity with a web search for the URL
 * text. setChoice writes to the first button, so it must run after onCreate has found the buttons.
 * The dialog dismisses after a click whether or not the launch worked.
 */
package com.fenronia.browser.view;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.widget.BrowserDialog;

public class ActionChoiceDialog extends BrowserDialog  implements View.OnClickListener{
	private Button oneButton;
	private Button twoButton;
	private Button cancelButton;
	private String url;
	private BrowserActivity activity;

	/**
	 * Choice codes 0 and 1 pin the view intent to a fixed app package and 2 routes to
	 * AppUtils.openMap; any other value leaves the first button's label as is and sends an
	 * unpinned browsable view intent.
	 */
	private int choice = 0;

	public ActionChoiceDialog(Context context, String url) {
		super(context,R.style.DlgPromptYesNoTheme);
		this.url = url;
		// The cast requires the context to be a BrowserActivity, or construction throws
		// ClassCastException.
		activity = (BrowserActivity)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();		
		window.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM);

		WindowManager.LayoutParams lp = window.getAttributes();

		lp.alpha = 0.9f;
		window.setAttributes(lp);

		setContentView(R.layout.action_choice);
		// Set after setContentView so the width fills the screen while the height wraps the
		// inflated content.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		setCanceledOnTouchOutside(true);
		oneButton = (Button) findViewById(R.id.one);
		twoButton = (Button) findViewById(R.id.two);
		cancelButton = (Button) findViewById(R.id.cancel);

		oneButton.setOnClickListener(this);
		twoButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		applyTheme();
	}

	@Override
	public void applyTheme() {
		super.applyTheme();

	}

	/**
	 * Calls oneButton.setText, so calling this before onCreate has run throws NullPointerException
	 * because the buttons are still null.
	 */
	public void setChoice(int choice,String url){
		this.choice = choice;
		this.url = url;
		if(choice == 1){
			oneButton.setText(R.string.youtube);
		}else if(choice == 0){
			oneButton.setText(R.string.android_market);
		}else if(choice == 2){
			oneButton.setText(R.string.google_map);
		}
	}

	@Override
	public void onClick(View v) {
		try{
			Intent intent = null;
			switch(v.getId()){
			case R.id.one:
				if(choice==2){
					AppUtils.openMap(activity,url);
				}else{
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW,uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					if(choice == 0){
						intent.setPackage("com.android.vending");
					}else if(choice == 1){
						intent.setPackage("com.google.android.youtube");
					}
					// If starting the package-pinned intent fails, for example because that app is
					// not installed, the error is caught here so the dialog still dismisses.
					try {
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.two:{
				intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, url);
				// Naming this app's BrowserActivity class makes the search intent explicit, so it
				// is handled in-app and no chooser appears; the "boat" extra goes along as the
				// string "true".
				intent.setClassName(activity.getPackageName(), BrowserActivity.class.getName());
				intent.putExtra("boat", "true");
				activity.startActivity(intent);
			}
			break;
			}

		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
		// Runs after the switch, including when an ActivityNotFoundException was caught above.
		dismiss();
	}
}
