/*
 * Lets the user draw a gesture and save it, either as a new gesture for an action or as a new
 * shape for a stored one. onCreate picks create or edit mode and loads the gesture's data before
 * the view is built. initContent sets up the overlay, label and both bars. GestureEndListener
 * keeps a finished stroke in currentGesture only if it passes the length, size and straight-line
 * checks. The save button checks it again, and recognizeGesture compares it with the library. A
 * conflict opens a dialog or toast; otherwise saveGesture writes it to the content provider and
 * the library and closes the screen.
 */
package com.fenronia.browser.gesture;

import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureUtils;
import android.gesture.OrientedBoundingBox;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenronia.browser.BaseBarActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The class of the activity for creating gestures
 */
public class CreateGestureActivity extends BaseBarActivity implements
        OnClickListener {
    /**
     * One Toast reused by showToast, so repeated messages replace its text instead of queuing new
     * toasts.
     */
    private Toast toast;
    /**
     * Id of the stored gesture being edited, or the id to save a new one under; the library entry
     * is named String.valueOf of it.
     */
    private int gestureId;
    private int actionId; 
    private int actionType;
    private int titleColor;
    
    private TextView labelView;
    private String gestureUrl;
    private String gestureLabel;
    private BoatGesture boatGesture;
    /**
     * True only when a stored gesture was found for gestureId; decides between create and edit
     * paths throughout.
     */
    private boolean editMode = false;
    /**
     * Replaced in initContent by the themed gesture colour; used for the stroke and for the
     * conflict dialog's thumbnail.
     */
    private int strokeColor = Color.YELLOW;
    
    private View bottomBar2;
    private Button leftButton2;
    private Button rightButton2;
    private Button helpButton;
    /**
     * Last stroke accepted by GestureEndListener; null when nothing is drawn, after clearing, or
     * when a stroke was rejected.
     */
    private Gesture currentGesture;
    /**
     * Padding passed to BoatGesture.createIcon when drawing the conflicting gesture's thumbnail.
     */
    private int thumbnailInset;
    private BoatGestureOverlayView gestureOverlay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A missing extra gives id 0; if GestureManager has no gesture for the id, the action, URL
    	// and label come from the intent instead.
    	gestureId = getIntent().getIntExtra("gesture_id", 0);
    	boatGesture = GestureManager.getById(gestureId);
    	Logger.e("gestures","CreateGestureActivity mGestureId = " + gestureId + " mBoatGesture = " + boatGesture);
    	if (boatGesture != null) {
    		actionId = boatGesture.getActionId();
    		gestureUrl = boatGesture.getUrl();
    		gestureLabel = boatGesture.getLabel();
    		actionType = boatGesture.getType();
    	} else {
    		actionId = getIntent().getIntExtra("action_id", 0);
    		gestureUrl = getIntent().getStringExtra("gesture_url");
    		gestureLabel = getIntent().getStringExtra("gesture_label");
    		// In create mode the type is derived from the action id, the same derivation
    		// recognizeGesture applies to predicted ids.
    		actionType = GestureManager.normalizeType(actionId);
    	}
    	// initContent reads editMode, boatGesture and gestureLabel, so these fields are filled
    	// before super.onCreate.
    	editMode = boatGesture != null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initContent() {
        super.initContent();
        
        strokeColor = getResources().getColor(R.color.cl_browser_gesture);
        
        thumbnailInset = getResources().getDimensionPixelSize(R.dimen.gesture_thumbnail_inset);

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.create_gesture, null);
        // The inflated layout fills the base activity's content frame, and the overlay and label
        // are looked up inside it.
        content.addView(viewGroup, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        initBottomBar();
        
        gestureOverlay = (BoatGestureOverlayView) viewGroup.findViewById(R.id.gestures_overlay);
		// With the flag false, BoatGestureOverlayView.dispatchTouchEvent hands touches to the
		// overlay and draws a dot on ACTION_DOWN; with the default true it returns false and
		// nothing is drawn.
		gestureOverlay.setIsBackgroundView(false);
        gestureOverlay.setGestureStrokeWidth(getResources().getDimension(R.dimen.gesture_stroke_width));
        labelView = (TextView) viewGroup.findViewById(R.id.gesture_label);
        // GestureEndListener decides whether each finished stroke becomes currentGesture.
        gestureOverlay.addOnGestureListener(new GestureEndListener());
        // onGestureEnded rejects strokes whose length is at or below this value, and onClick
        // rejects gestures shorter than it.
        gestureOverlay.setGestureStrokeLengthThreshold(GestureManager.scaledThreshold);
        gestureOverlay.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Resets the stroke colour at the start of each touch. Returning false lets the
				// overlay's own onTouchEvent run, which is where viewTouched is set.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					gestureOverlay.setGestureColor(strokeColor);
				}
				return false;
			}
		});

        // In create mode the label shows the label passed in; in edit mode it shows the stored
        // gesture's URL.
        if (!editMode) {
            titleView.setText(R.string.gesture_create);
            labelView.setText(gestureLabel);
        } else {
            titleView.setText(R.string.gesture_edit);
            labelView.setText(boatGesture.getUrl());
            // setGesture centers the path using the overlay's width and height, so it is posted to
            // run after the view has a size.
            gestureOverlay.post(new Runnable () {

                @Override
                public void run() {
                    gestureOverlay.setGesture(boatGesture.getGesture());
                }
            });
        }
        labelView.setTextColor(ThemeManager.getInstance().getCurrentTheme().getColor(R.color.cl_base_content_list_item_title));
        labelView.bringToFront();
        int padding = getResources()
				.getDimensionPixelOffset(R.dimen.top_bar_inner_padding);
		topBar.setPadding(padding, 0, padding, 0);
        // A disabled, invisible button at index 0 takes space at the start of the top bar; the
        // help button is appended at the end.
        Button leftButton1 = new Button(this);
        leftButton1.setText(R.string.cancel);
        leftButton1.setVisibility(View.INVISIBLE);
        leftButton1.setEnabled(false);
        leftButton1.setBackgroundDrawable(ThemeManager.getInstance().getDrawable2(R.drawable.bt_base_toolbar));
        leftButton1.setTextColor(ThemeManager.getInstance().getColor2(R.color.cl_bookmark_toolbar_button_text));
        helpButton = new Button(this);
        helpButton.setText(R.string.help);
        helpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				openHelp();
			}
		});
        helpButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable2(R.drawable.bt_base_toolbar));
        helpButton.setTextColor(ThemeManager.getInstance().getColor2(R.color.cl_bookmark_toolbar_button_text));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((ViewGroup)topBar).addView(leftButton1, 0, params);
        ((ViewGroup)topBar).addView(helpButton, params);
    }
    
    private void openHelp(){
    	Intent intent = new Intent(this, GestureHelpActivity.class);
		startActivity(intent);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawing is restored 300 ms after the change, so setGesture centers it by the
		// overlay's new size. In edit mode with no touch yet, the stored gesture is shown again;
		// otherwise the last accepted stroke, if any.
		gestureOverlay.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (editMode && !gestureOverlay.isViewTouched()) {
					gestureOverlay.setGesture(boatGesture.getGesture());
				} else if (currentGesture != null){
					gestureOverlay.setGesture(currentGesture);
				}
			}
		}, 300);
	}
	
	
	@Override
	public void applyTheme(Theme theme) {
		super.applyTheme(theme);
		titleColor = theme.getColor(R.color.cl_base_content_list_item_title);
		// labelView and helpButton stay null until initContent creates them, so a theme applied
		// earlier skips them.
		if (labelView != null) {
			labelView.setTextColor(titleColor);
		}
        // updateBottomBarTheme does nothing until initBottomBar has inflated the custom bar.
        updateBottomBarTheme(theme);
        if (helpButton != null) {
            helpButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_base_toolbar));
            helpButton.setTextColor(theme.getColor(R.color.cl_bookmark_toolbar_button_text));
        }
	}

	/**
     * To initialize the bottom bar view 
     */
	private void initBottomBar() {
        // The base bottom bar is emptied and refilled with a clear button on the left and a save
        // button on the right, both handled by onClick.
        bottomBar2 = (ViewGroup)LayoutInflater.from(CreateGestureActivity.this).inflate(R.layout.bottom_buttons, null);
        leftButton2 = (Button)bottomBar2.findViewById(R.id.bottom_bar_left_btn);
        leftButton2.setOnClickListener(this);
        leftButton2.setText(R.string.clear);
        rightButton2 = (Button)bottomBar2.findViewById(R.id.bottom_bar_right_btn);
        rightButton2.setOnClickListener(this);
        rightButton2.setText(R.string.save_title);
        updateBottomBarTheme(ThemeManager.getInstance().getCurrentTheme());
        LinearLayout bottomBarLayout = (LinearLayout) bottomBar;
        bottomBarLayout.removeAllViews();
        bottomBarLayout.addView(bottomBar2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
	
	private void updateBottomBarTheme(Theme theme) {
		if (bottomBar2 != null) {
			Drawable bkDrawable;
			// Landscape uses a different tiled background. The bar's height is then set to the
			// background's intrinsic height.
			if (isLandscape()) {
				bkDrawable = ThemeManager.enableTiling(theme
						.getDrawable(R.drawable.bg_bookmark_toolbar_land));
			} else {
				bkDrawable = ThemeManager.enableTiling(theme
						.getDrawable(R.drawable.bg_bookmark_toolbar));
			}
			bottomBar2.setBackgroundDrawable(bkDrawable);
			bottomBar2.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, bkDrawable.getIntrinsicHeight()));
			leftButton2.setBackgroundDrawable(theme
					.getDrawable(R.drawable.bt_bookmark_toolbar));
			int color = theme.getColor(R.color.cl_bookmark_toolbar_button_text);
			leftButton2.setTextColor(color);
			rightButton2.setBackgroundDrawable(theme
					.getDrawable(R.drawable.bt_bookmark_toolbar));
			rightButton2.setTextColor(color);
        }
    }

    private void recognizeGesture(boolean needCheckInvalid) {
        // Every prediction from the whole library is checked in order, and the first one that hits
        // a conflict rule stops the save.
        GestureLibrary library = GestureManager.loadLibrary(this);
        ArrayList<Prediction> predictions = library.recognize(currentGesture);
        for (int i = 0; i < predictions.size(); i++) {
        	// Entries saved by saveGesture are named String.valueOf(gestureId), which parseInt
        	// turns back into the id used by GestureManager.
        	int gId = Integer.parseInt(predictions.get(i).name);
        	float score = (float) predictions.get(i).score;
        	BoatGesture bGesture = GestureManager.getById(gId);
        	//Get the action type corresponding to the gesture ID
        	int result = GestureManager.normalizeType(gId);
        	Logger.e("gestures", "recognizeGesture type = " + result + " gid = " + gId + " score = " + score);
        	// The derived type selects the rule: -2000 and -1000 have their own score limits; any
        	// other type is treated as a possible duplicate.
        	switch(result){
        		// The tips dialog's "go on" calls recognizeGesture(false) again, which skips this
        		// check on the second pass but still applies the others.
        		case -2000:
	            	if (needCheckInvalid && (score > GestureManager.maxScoreGap)) {
	                    //indicate is in danger of being scored and prompt danger
	            		showTipsDialog();
	                    return;
	                }
	            	break;
        	    // A match above defaultDelta stops the save with a toast, with no option to
        	    // continue.
        	    case -1000:
        	    	if (score > GestureManager.defaultDelta) {
                        showToast(R.string.gesture_black, Toast.LENGTH_LONG);
                        return;
                    }
        	    	break;
        	    default:
        	    	// In edit mode, a match with the same action id as the one being edited is not
        	    	// a conflict. For example, redrawing a gesture close to its old shape still
        	    	// saves.
        	    	if ((score >= GestureManager.defaultDelta)
                            && !(editMode && (bGesture.getActionId() == actionId))) {
                        //Treat it as gesture scoring overwriting, popup overriding dialog
                        showOverrideDialog(bGesture);
                        return;
                    }
        	    	break;
        	}
        }
        // Reached only when no prediction triggered a dialog or toast.
        saveGesture();
    }

    private void saveGesture() {
        GestureLibrary library = GestureManager.loadLibrary(CreateGestureActivity.this);
        // Create mode adds a provider row and a GestureManager entry with defaultScore. Edit mode
        // updates the existing BoatGesture in place and writes its reset score.
        if (!editMode) {
            BookmarkContract.addGesture(getContentResolver(), gestureId,
                    actionId, gestureUrl, actionType, GestureManager.defaultScore);
            GestureManager.addGesture(CreateGestureActivity.this, currentGesture, gestureId,
                    actionId, gestureUrl, actionType, GestureManager.defaultScore);
        } else {
        	// GestureLibrary keeps a list of gestures per name, so the old shape is removed first
        	// to leave only the new one under this id.
        	library.removeEntry(String.valueOf(gestureId));
            boatGesture.clearIcon();
            boatGesture.setGesture(currentGesture);
            boatGesture.setScore(GestureManager.defaultScore);
            BookmarkContract.updateGestureThreshold(getContentResolver(), boatGesture.getId(), boatGesture.getScore());
        }
        // Both modes store the gesture under the id's string and persist the library before the
        // screen closes.
        library.addGesture(String.valueOf(gestureId), currentGesture);
        library.save();
        CreateGestureActivity.this.finish();
    }

    public int getThumbnailInset() {
        return thumbnailInset;
    }

    private void showTipsDialog() {
        //indicate is in danger of being scored and prompt danger
        DialogParams params = new DialogParams();
        final PopupDialog dialog = new PopupDialog(CreateGestureActivity.this, params);
        params.leftListener = new OnClickListener() {
            public void onClick(View v) {
                // Runs recognition again without the first-type check, so a save that passes the
                // other rules goes ahead.
                recognizeGesture(false);
                dialog.dismiss();
            }
        };
        params.leftEnabled = true;
        params.leftText = getString(R.string.go_on);
        params.rightEnabled = true;
        params.rightText = getString(R.string.redraw);
        params.rightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the drawing; the user can draw again and press save once more.
                gestureOverlay.clear(false);
                dialog.dismiss();
            }
        };
        params.title = getString(R.string.gesture_tips);
        params.icon = getResources().getDrawable(R.drawable.popup_dialog_question);
        params.message = getString(R.string.gesture_danger);
        dialog.show();
    }

    private void showOverrideDialog(final BoatGesture gesture) {
        //Treat it as gesture scoring overwriting, popup overriding dialog
        DialogParams params = new DialogParams();
        final PopupDialog dialog = new PopupDialog(CreateGestureActivity.this, params);
        params.leftListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conflicting gesture is removed from the provider and from GestureManager,
                // then the new one is saved through the normal path.
                dialog.dismiss();
                //Delete the previous record, replace it with a new gesture
                BookmarkContract.deleteGesture(CreateGestureActivity.this.getContentResolver(),
                        gesture.getId());
                GestureManager.removeGesture(gesture);
                saveGesture();
            }
        };
        params.leftEnabled = true;
        // The left button replaces the existing gesture and the right button clears the overlay
        // for a redraw.
        params.leftText = getText(R.string.override);
        params.rightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureOverlay.clear(false);
                dialog.dismiss();
            }
        };
        params.rightEnabled = true;
        params.rightText = getText(R.string.redraw);
        params.icon = getResources().getDrawable(R.drawable.popup_dialog_question);
        LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(this).
                inflate(R.layout.gesture_prompt, null);
        TextView item = (TextView)viewGroup.findViewById(R.id.gesture_item);
        item.setTextColor(getResources().getColor(R.color.white));
        TextView tips = (TextView) viewGroup.findViewById(R.id.gesture_tips);
        tips.setText(getText(R.string.gesture_similar));
        tips.setTextColor(getResources().getColor(R.color.white));
        params.customView = viewGroup;
        params.title = getText(R.string.gesture_tips);
        // Parameters are set again after the custom view and title are filled in, before the item
        // text and thumbnail are set.
        dialog.setParams(params);
        item.setText(gesture.getUrl());
        item.setCompoundDrawablesWithIntrinsicBounds(
        		gesture.createIcon(getThumbnailInset(), strokeColor), null, null, null);
        dialog.show();
    }

    /**
     * Shows a toast with the given text, reusing the previous toast if any.
     * @param resId The string resource to show.
     * @param duration The toast duration.
     */
    public void showToast(int resId, int duration) {
        // The first call creates the toast with the application context; later calls only change
        // its text and show it again.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), resId, duration);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    @Override
    public void onClick(View v) {
        // The clear button empties the drawing and marks the overlay as touched, so in edit mode
        // saving with nothing drawn warns instead of closing, and a rotation does not bring the
        // stored gesture back.
        if (v == leftButton2) {
            gestureOverlay.clear(false);
            currentGesture = null;
            gestureOverlay.setViewTouched(true);
            return;
        } else if (v == rightButton2) {
            if (currentGesture == null) {
                // In edit mode with the overlay never touched, save just closes and the stored
                // gesture stays unchanged. In every other case, an empty drawing is invalid.
                if (!editMode || gestureOverlay.isViewTouched()) {
                    showToast(R.string.gesture_invalid, Toast.LENGTH_LONG); 
                } else {
                    CreateGestureActivity.this.finish();
                }
                return;
            }
            // Re-checks length and size at save time before looking for conflicts.
            if (currentGesture.getLength() < GestureManager.scaledThreshold) {
                gestureOverlay.clear(false);
                showToast(R.string.gesture_invalid, Toast.LENGTH_LONG);
                return;
            }
            if (GestureManager.isValidSize(this, currentGesture.getBoundingBox())) {
               recognizeGesture(true);
           }else{
        	   gestureOverlay.clear(false);
               showToast(R.string.gesture_invalid, Toast.LENGTH_LONG);
           }
        }
    }

    /**
     * Acts only when a stroke ends. A stroke that is too short, the wrong size or too close to a
     * straight line is cleared, and currentGesture is set to null.
     */
    private class GestureEndListener implements GestureOverlayView.OnGestureListener {
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        }

        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        }

        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // The overlay's threshold is GestureManager.scaledThreshold, set in initContent.
            currentGesture = overlay.getGesture();
        	//no enough length
            if (currentGesture.getLength() <= overlay.getGestureStrokeLengthThreshold() ||
           		 //Illegal gesture
           		 !GestureManager.isValidSize(CreateGestureActivity.this, currentGesture.getBoundingBox())) {
                currentGesture = null;
                overlay.clear(false);
                return;
            }
            // The box is computed from the current stroke only, not from every stroke in the
            // gesture.
            OrientedBoundingBox box =
                    computeBoundingBox(overlay.getCurrentStroke());
            // If no box can be computed, the stroke is kept without the straight-line test.
            if (box == null) return;
            // Folds the orientation into 0 to 90 degrees; for example, 150 becomes 30 and -120
            // becomes 60.
            float angle = Math.abs(box.orientation);
            if (angle > 90) {
                angle = 180 - angle;
            }
            // The stroke is kept if it is square enough, or if its angle fits the overlay's
            // orientation. For vertical orientation the angle must be below the threshold; for
            // horizontal it must be above it.
            if ((box.squareness > overlay.getGestureStrokeSquarenessTreshold()) || (
                    (overlay.getOrientation() == GestureOverlayView.ORIENTATION_VERTICAL) ?
                    angle < overlay.getGestureStrokeAngleThreshold() :
                    angle > overlay.getGestureStrokeAngleThreshold())) {
                return;
            }
            // Strokes that are thin and lined up with the overlay's orientation are discarded.
            currentGesture = null;
            overlay.clear(false);
        }

        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }
    }
    
    /**
     * Computes the oriented bounding box of the gesture.
     *
     * @param stroke The gesture to analyze
     *
     * @return the oriented bounding box of the specified gesture
     */
    public static OrientedBoundingBox computeBoundingBox(final ArrayList<GesturePoint> stroke) {
        OrientedBoundingBox box = null;
        // Uses the public GestureUtils where AppUtils says it exists; otherwise calls
        // GestureUtilities' method of the same name by reflection.
        if (AppUtils.hasGestureUtils()) {
        	box = GestureUtils.computeOrientedBoundingBox(stroke);
        } else {
            try {
                Class<?> gestureUtilClass = Class.forName("android.gesture.GestureUtilities");
                try {
                    if (gestureUtilClass != null) {
                        Method desclaredMethod = gestureUtilClass.getDeclaredMethod(
                                "computeOrientedBoundingBox", new Class[] {ArrayList.class});
                        desclaredMethod.setAccessible(true);
                        if (desclaredMethod != null) {
                            try {
                                // The method is static, so the receiver argument is ignored. Any
                                // reflection failure is printed and leaves box null.
                                box = (OrientedBoundingBox) desclaredMethod.invoke(
                                        gestureUtilClass, stroke);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Null whenever the box could not be computed; the caller then keeps the stroke.
        return box;
    }

}
