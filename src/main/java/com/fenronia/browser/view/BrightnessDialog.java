/*
 * Shows a full-width brightness slider at the bottom of the window. The chosen level becomes the
 * dialog window's brightness, is stored through BrowserSettings and is passed to the activity.
 * Slider progress and brightness share one scale, progress = brightness × 200, which onCreate uses
 * to seed the bar and onProgressChanged uses to read it back.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.widget.BrowserDialog;

public class BrightnessDialog extends BrowserDialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * The context must be a BrowserActivity; any other Context fails the cast here.
     */
    public BrightnessDialog(Context context) {
        super(context, com.fenronia.browser.R.style.DlgPromptYesNoTheme);
        
        browserActivity = (BrowserActivity)context;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // set brightness
        Window w = getWindow();
        float currentBrightness = BrowserSettings.getInstance().getCurrentBrightness(getContext());
        // Stored levels above 0.5 are halved before use, so 0.8 becomes 0.4 for both the window
        // and the bar.
        if (currentBrightness > 0.5f) {
        	currentBrightness /= 2;
        }
        w.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = currentBrightness;
        w.setAttributes(lp);
        setContentView(com.fenronia.browser.R.layout.set_screenbrightness);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);

        // initialize brightness seekbar
        brightnessBar = (SeekBar)findViewById(com.fenronia.browser.R.id.seek);
        // Progress is brightness × 200, so a level of 0.4 gives 80.
        brightnessBar.setProgress(Math.round(currentBrightness * 2 * 100));
        brightnessBar.setOnSeekBarChangeListener(this);
        
        applyTheme();
    }

    private void setWindowBrightness(float value) {
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        p.screenBrightness = value;
        getWindow().setAttributes(p);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Programmatic setProgress calls, including the one in onCreate and the one in
        // setBrightnessProgress, arrive with fromTouch false and change nothing.
        if (!fromTouch) {
            return;
        }

        // Progress is floored at 6, so the lowest level the slider can set is 6 / 200 = 0.03.
        if (progress <= 6) {
            progress = 6;
        }

        float value = progress / 200.f;
        setWindowBrightness(value);
        BrowserSettings.getInstance().setNightModeValue(getContext(), value);
        
        browserActivity.setBrightness(value);
    }
    
    public void setBrightnessProgress(int progress) {
    	// The input is a percentage; the seek bar runs at twice that scale, so 60 gives 120.
    	brightnessBar.setProgress(progress * 2);
    }
    
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
    
    private BrowserActivity browserActivity;
    private SeekBar brightnessBar;
	
}
