/*
 * Bottom-anchored dialog with an optional title and up to four buttons, each shown only when both
 * its text and its listener are given. setContent stores the values and refreshButtons copies them
 * onto the views. The constructor calls setContent before the views exist, so onCreate looks the
 * views up and refreshes again. Once the dialog is created, setContent updates it in place.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenronia.browser.R;

public class PromptDialog extends BrowserDialog {
    /**
     * Copies of the last setContent call, kept so that onCreate can apply them once the views
     * exist.
     */
    private String title;
    private String button1Text;
    private String button2Text;
    private String button3Text;
    private String button4Text;
    private View.OnClickListener button1Listener;
    private View.OnClickListener button2Listener;
    private View.OnClickListener button3Listener;
    private View.OnClickListener button4Listener;

    // Views looked up in onCreate
    private TextView titleView;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;

    /**
     * Takes the same nine values as setContent, in the same order.
     */
    public PromptDialog(Context context,
    		String title, String button1Text, View.OnClickListener button1Listener,
            String button2Text, View.OnClickListener button2Listener,
            String button3Text, View.OnClickListener button3Listener,
            String button4Text, View.OnClickListener button4Listener) {
		super(context, R.style.DlgPromptYesNoTheme);
		setContent(title, button1Text, button1Listener,
				   button2Text, button2Listener,
				   button3Text, button3Listener, 
				   button4Text, button4Listener);
	}

    public void setContent(String title, String button1Text, View.OnClickListener button1Listener,
    					   String button2Text, View.OnClickListener button2Listener,
    					   String button3Text, View.OnClickListener button3Listener, 
    					   String button4Text, View.OnClickListener button4Listener) {
        this.title = title;
        this.button1Text = button1Text;
        this.button1Listener = button1Listener;
        this.button2Text = button2Text;
        this.button2Listener = button2Listener;
        this.button3Text = button3Text;
        this.button3Listener = button3Listener;
        this.button4Text = button4Text;
        this.button4Listener = button4Listener;
        refreshButtons();
    }

	/**
	 * A null view is skipped, which is the normal case before onCreate. A button whose text or
	 * listener is null is set to GONE, taking no space, and loses its listener so it cannot fire.
	 * For example, setContent("Delete?", "Yes", l, "No", null, null, null, null, null) shows the
	 * title and one button.
	 */
	private void refreshButtons() {
		if (titleView != null) {
			// A null title hides the title row rather than leaving an empty line.
			if (title != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
		if (button1 != null) {
			if (button1Text != null && button1Listener != null) {
				button1.setVisibility(View.VISIBLE);
				button1.setText(button1Text);
				button1.setOnClickListener(button1Listener);
			} else {
				button1.setVisibility(View.GONE);
				button1.setOnClickListener(null);
			}
		}
		if (button2 != null) {
			if (button2Text != null && button2Listener != null) {
				button2.setVisibility(View.VISIBLE);
				button2.setText(button2Text);
				button2.setOnClickListener(button2Listener);
			} else {
			    button2.setVisibility(View.GONE);
			    button2.setOnClickListener(null);
			}
		}
		if (button3 != null) {
			if (button3Text != null && button3Listener != null) {
				button3.setVisibility(View.VISIBLE);
				button3.setText(button3Text);
				button3.setOnClickListener(button3Listener);
			} else {
				button3.setVisibility(View.GONE);
				button3.setOnClickListener(null);
			}
		}
		if (button4 != null) {
			if (button4Text != null && button4Listener != null) {
				button4.setVisibility(View.VISIBLE);
				button4.setText(button4Text);
				button4.setOnClickListener(button4Listener);
			} else {
				button4.setVisibility(View.GONE);
				button4.setOnClickListener(null);
			}
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);  
        setContentView(R.layout.prompt_dlg);
        // Full width (-1) and wrapped height (-2), applied after setContentView.
        window.setLayout(-1, -2);

        setCanceledOnTouchOutside(true);

        titleView = (TextView) findViewById(R.id.dlg_prompt_title);
        button1 = (Button) findViewById(R.id.dlg_btn1);
        button2 = (Button) findViewById(R.id.dlg_btn2);
        button3 = (Button) findViewById(R.id.dlg_btn3);
        button4 = (Button) findViewById(R.id.dlg_btn4);
        // Applies content that setContent stored before the views existed.
        refreshButtons();
        applyTheme();
    }
	
    @Override
    public void applyTheme()
    {
        super.applyTheme();
    }
}
