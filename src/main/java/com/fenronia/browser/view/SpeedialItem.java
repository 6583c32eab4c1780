/*
 * Holds one speed dial cell: the thumbnail, title and container views found after inflation, plus
 * the title, URL, position, item id and add-item flag that belong to that cell. Setters that touch
 * views work only after onFinishInflate has bound them, and before that they throw
 * NullPointerException.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.R;

public class SpeedialItem extends LinearLayout {
    private ImageView thumbnail;

    private TextView titleView;

    /**
     * Set through setIsAddItem and false by default.
     */
    private boolean addItem;

    private String title;
    private String url;
    private int position;

    /**
     * Stays -1 until setItemId is called.
     */
    private long itemId = -1;
    private View container;

    public SpeedialItem(Context context) {
        super(context);
    }

    public SpeedialItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        titleView = (TextView) findViewById(R.id.title);
        container = findViewById(R.id.container);
    }

    /**
     * Stores the text so getTitle returns it, and also shows it in the title view.
     */
    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setThumbnailBitmap(Bitmap bmp) {
        thumbnail.setImageBitmap(bmp);
    }
    
    public void setThumbnailRes(int resId) {
        thumbnail.setImageResource(resId);
    }
    
    public void setThumbnailDrawable(Drawable drawable) {
        thumbnail.setImageDrawable(drawable);
    }
    
    /**
     * The background goes on the container around the thumbnail, not on the thumbnail image
     * itself.
     */
    public void setThumbnailBackground(int resId) {
        container.setBackgroundResource(resId);
    }
    
    public void setThumbnailBackground(Drawable drawable) {
        container.setBackgroundDrawable(drawable);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAddItem() {
        return addItem;
    }

    public void setIsAddItem(boolean value) {
        this.addItem = value;
    }

    public void setHighlighted(boolean value) {
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    /**
     * Returns the value last passed to setPosition, or 0 if it was never set.
     */
    public int getPostion() {
        return position;
    }
    
    public void setItemId(long id) {
        itemId = id;
    }
    
    public long getItemId() {
        return itemId;
    }
}
