/*
 * Shows a full-screen image ad built from intent extras: paths to a portrait and a landscape
 * image, and a target URL. onCreate loads all three through loadFromIntent and decodeBitmap, then
 * shows the image matching the current orientation; updateAdImage is also run from
 * onConfigurationChanged. A tap opens the URL in the Play Store app when that app can handle it,
 * otherwise in this app's BrowserActivity. Load failure, a tap and a released back key all end in
 * exitApp, which finishes the activity and calls ExitHelper.quitApp.
 */
package com.fenronia.browser.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.ExitHelper;
import com.fenronia.browser.R;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.io.File;
import java.io.FileInputStream;

public class BoatAdsActivity extends Activity implements View.OnClickListener
{
	/**
	 * After a successful loadFromIntent, both bitmaps are non-null and adUrl is non-empty;
	 * updateAdImage and onClick rely on this.
	 */
	private Bitmap portraitBitmap;
	private Bitmap landscapeBitmap;
	private String adUrl;
	private ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// On failure exitApp() is called and onCreate returns without setting the layout.
		if (!loadFromIntent(getIntent())) {
			exitApp();
			return;
		}
		
		// The show event is sent only once all three extras have loaded.
		Analytics.trackEvent(this, "adv3_boat_show_success");
		setContentView(R.layout.boat_interstitial_ad);
		// The listener sits on the container, so a tap anywhere inside it counts as an ad click.
		View contentView = findViewById(R.id.image_container);
		contentView.setOnClickListener(this);
		imageView = (ImageView) contentView.findViewById(R.id.image);
		
		updateAdImage();
	}
	
	/**
	 * Requires, in order, a "key_bitmap" file that decodes, a "key_bitmap_land" file that decodes,
	 * and a non-empty "key_ad_url". The first missing or failing step returns false, and any
	 * fields set before that step stay set.
	 */
	private boolean loadFromIntent(Intent intent) 
	{
		if (null != intent)
		{
			Bundle bundle = intent.getExtras();
			if (null != bundle) 
			{
				String path = bundle.getString("key_bitmap");
				if (!TextUtils.isEmpty(path)) 
				{
					File f = new File(path);
					if (f.exists() && f.isFile()) {
						portraitBitmap = decodeBitmap(f);
						if (null != portraitBitmap) 
						{
							path = bundle.getString("key_bitmap_land");
							if (!TextUtils.isEmpty(path)) 
							{
								f = new File(path);
								if (f.exists() && f.isFile()) 
								{
									landscapeBitmap = decodeBitmap(f);
									if (null != landscapeBitmap) 
									{
										adUrl = bundle.getString("key_ad_url");
										if (!TextUtils.isEmpty(adUrl)) {
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Decodes the whole file with default options. Returns null when the file cannot be opened or
	 * decoded.
	 */
	private Bitmap decodeBitmap(File f) 
	{
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try 
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Errors are caught as well as Exceptions, so an OutOfMemoryError while decoding
			// returns null instead of crashing. The stream is closed afterwards.
			fis = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(fis, null, opt);
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		catch (Error e) {
			e.printStackTrace();
		}
		finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return bitmap;
	}

	private boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Chooses the bitmap from the orientation at the moment of the call, so it gives the right
	 * image both at creation and after a configuration change.
	 */
	private void updateAdImage() 
	{
		if (isLandscape()) {
			imageView.setImageBitmap(landscapeBitmap);
		} else {
			imageView.setImageBitmap(portraitBitmap);
		}
	}
	
	/**
	 * finish() runs before ExitHelper.quitApp, so this activity is already closing when the rest
	 * of the app is told to quit.
	 */
	private void exitApp() 
	{
		Logger.debug("boatinterstitialadactivity", "boat interstitial ad activity, quit app");
		
		finish();
		ExitHelper.quitApp(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		Analytics.trackEvent(this, "adv3_boat_click");
		
		// Asks whether the Play Store package "com.android.vending" can open adUrl; if so, the URL
		// goes to openInMarket instead of a VIEW intent.
		if (AppUtils.canOpenUrlInApp(this, adUrl, "com.android.vending")) 
		{
			// open inside google play app
			AppUtils.openInMarket(this, adUrl);
		}
		else 
		{
			// start browser to show
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(adUrl);
			Logger.debug("boatinterstitialadactivity", "boat interstitial ad activity, onclick uri=" + uri);
			// The explicit package and class send the text/html VIEW intent to this app's
			// BrowserActivity rather than letting the system choose. A failure to start is only
			// printed, and exitApp still runs afterwards.
			intent.setDataAndType(uri, "text/html");
			intent.setPackage(getPackageName());
            intent.setClassName(getPackageName(), BrowserActivity.class.getName());
            try {
            	startActivity(intent);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
		}
		
		// finish boat interstitial ad activity
		exitApp();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		updateAdImage();
	}	
	
	 /**
	  * Back is consumed on key down, and tracking starts only on the first press (repeat count 0),
	  * so holding the key does not restart it. The exit itself waits for onKeyUp; other keys get
	  * the default handling.
	  */
	 @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0)
                    event.startTracking();
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
            break;
        }
        
        return handled;
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_BACK:
            	// Exits only on a tracked, non-canceled release, that is, one whose down event was
            	// seen here. The key is reported handled either way, so the default back action
            	// never runs.
            	if (event.isTracking() && !event.isCanceled()) 
            	{
            		exitApp();
            	}
            	
            	handled = true;
            	
            	break;

            default:
                handled = super.onKeyUp(keyCode, event);
            	break;
        }
        
        return handled;
    }
}
