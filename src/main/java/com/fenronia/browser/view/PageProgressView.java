/*
 * Animates a load-progress bar by drawing the view's drawable stretched over a fraction of its
 * width. Progress runs on a 0–10000 scale, so 10000 fills the full width. setProgress sets a new
 * target and starts a handler loop that adds one step every 40 ms until the target is reached.
 * onLayout resizes the bounds to match. A value of zero or less ends loading, and the ImageView
 * then draws normally.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PageProgressView extends ImageView {

    private Handler handler;
    private int progress;
    private int targetProgress;

    private int progressStep;

    private Rect progressBounds;
    private boolean loading = false;
    
    public PageProgressView(Context context) {
        super(context);
        init(context);
    }

    public PageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public PageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        progressBounds = new Rect(0, 0, 0, 0);
        progress = 0;
        targetProgress = 0;
        // The handler binds to the looper of the thread that builds the view. Its ticks change
        // progress and the bounds on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 42:
                        // Clamped so the bar never passes the target. For example, going from 0 to
                        // 5000 with a step of 500 takes 10 ticks, or about 400 ms.
                        progress = Math.min(targetProgress, progress + progressStep);
                        progressBounds.right = getWidth() * progress / 10000;
                        invalidate();
                        if (progress < targetProgress) {
                            sendMessageDelayed(handler.obtainMessage(42), 40);
                        }
                    break;

                    default:
                    break;
                }
            }
            
        };
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        progressBounds.left = 0;
        progressBounds.right = (r - l) * progress / 10000;
        progressBounds.top = 0;
        progressBounds.bottom = b - t;
    }

    public void setProgress(int newProgress) {
        if (newProgress > 0) {
            loading = true;
            // Snaps to the previous target first, so any unfinished animation is dropped and the
            // new one starts from where the last one was headed.
            progress = targetProgress;
            targetProgress = newProgress;
            // A tenth of the jump, at least 1, so a jump under 10 still reaches the target.
            progressStep = Math.max(1, (targetProgress - progress) / 10);

            // Clearing pending ticks keeps exactly one animation loop running.
            handler.removeMessages(42);
            handler.sendEmptyMessage(42);
        } else {
            loading = false;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!loading) {
            super.onDraw(canvas);
        } else {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                drawable.setBounds(progressBounds);
                drawable.draw(canvas);
            }
        }
    }

}
