/*
 * Shown when the floating-tab trial has ended, this dialog-styled activity offers two choices:
 * buying the pro upgrade or opening the page in the full browser. onCreate fills the layout and
 * binds both buttons to this listener. onClick maps the pressed view id to an action, mirroring
 * the button swap made in RTL layouts, and then always finishes. The page address, if any, arrives
 * as the "url" string extra and is read only by openInBrowser.
 */
package com.fenronia.browser.floating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenronia.browser.BaseActivity;
import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

public class FloatingExpireActivity extends Activity implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.applyBaseSetup(this);
        
        // requestWindowFeature must come before setContentView, and the drawable for the feature
        // can only be set after it, so these three calls must stay in this order.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.floatingtab_expire);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_floatingtab_logo);
        
        TextView textView = (TextView) findViewById(R.id.floatingtab_expire_desc);
        textView.setText(R.string.floating_tab_dialog_expire_desc);
        
        Button leftBtn;
        Button rightBtn;
        // In RTL the view ids are swapped so that the buy-pro label sits on the right_btn view.
        // For example, in RTL the view floatingtab_expire_right_btn gets the buy_pro text, and
        // onClick sends that id to openBuyPro, so label and action still match.
        if (AppUtils.isRtlLayout()) {
            leftBtn = (Button) findViewById(R.id.floatingtab_expire_right_btn);
            rightBtn = (Button) findViewById(R.id.floatingtab_expire_left_btn);
        } else {
            leftBtn = (Button) findViewById(R.id.floatingtab_expire_left_btn);
            rightBtn = (Button) findViewById(R.id.floatingtab_expire_right_btn);
        }

        leftBtn.setText(R.string.buy_pro);
        rightBtn.setText(R.string.floating_tab_dialog_open_in_boat);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each id case repeats the RTL swap from onCreate. Changing one without the other would
        // make a button run the action of the other label.
        switch (v.getId()) {
            case R.id.floatingtab_expire_left_btn:
                if (AppUtils.isRtlLayout())
                    openInBrowser();
                else
                    openBuyPro();
                break;
            case R.id.floatingtab_expire_right_btn:
                if (AppUtils.isRtlLayout())
                    openBuyPro();
                else
                    openInBrowser();
                break;
            default:
                break;
        }
        // Runs for every click, the default case included, so the activity closes even when a
        // start attempt failed.
        finish();
    }

    private void openBuyPro() {
        Browser.startBuyProActivity(this, "pro_from_ft_expire");

        // Remove foreground floating windows
        if (StandOutWindow.isAnyShowing()) {
            // if our service is on foreground, but floating trial expired
            Logger.log("ftexpire", "has foreground window, hide them all, when show buy pro");
            // The dismiss broadcast goes out before the floating windows of FloatingService are
            // closed.
            sendBroadcast(new Intent("com.fenronia.browser.floating.action.DISMISS_FULLSCREEN_ACTIVITY"));
            StandOutWindow.closeAll(this, FloatingService.class);
        }
    }
    
    private void openInBrowser() {
        String url = null;
        // The "url" extra is put there by FloatingService.launchExpireActivity only when a Uri was
        // given. Without it the intent carries no data and simply brings up BrowserActivity.
        Intent intent = this.getIntent();
        if (intent != null)
            url = intent.getStringExtra("url");

        Intent homeIntent = new Intent(Intent.ACTION_VIEW);
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null)
                homeIntent.setData(uri);
        }
        // NEW_TASK lets the browser start in its own task, since this activity finishes right
        // after.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.setClass(this, BrowserActivity.class);
        // A failed start is only printed; onClick still calls finish.
        try {
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
