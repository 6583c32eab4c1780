/*
 * Wraps one saved gesture with its numeric id, action id, type, score, two text fields and
 * last-used time, and turns its stroke into an icon. renderBitmap draws the stroke over the item
 * background, scaled and centred to fit. createIcon wraps that bitmap in a drawable and caches it
 * until clearIcon drops it. The Context is kept only to reach resources.
 */
package com.fenronia.browser.gesture;

import android.content.Context;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fenronia.browser.R;

/**
 * 利用这个类，承载手势的绘制、操作
 */

public class BoatGesture {
	
	private Context context;

	private int type;
	
	private int actionId;
	
	private int id;

	private float score;
	
	private String label;

	private String url;
	
	private Gesture gesture;
	
	/**
	 * Built on the first createIcon call. Later calls return it unchanged, whatever inset and
	 * color they pass, until clearIcon clears it.
	 */
	private Drawable cachedDrawable;
	private long lastUsed;

	public BoatGesture(Context context, Gesture gesture, int id, int actionId,
			String label, float score, int type, String url) {
		this.context = context;
		this.id = id;
		this.gesture = gesture;
		this.actionId = actionId;
		this.label = label;
		this.score = score;
		this.type = type;
		this.url= url;
	}
	
	public int getId() {
		return id;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}
	
	/**
	 * 获得标签
	 * @return 返回标签的文字.
	 */
	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	/** 获得分值 */
	public float getScore() {
		return score;
	}
	
	public void setScore(float score) {
		this.score = score;
	}
	
	/** 获得 action Id */
	public int getActionId() {
		return actionId;
	}

	public Gesture getGesture() {
		return gesture;
	}

	public void setGesture(Gesture gesture) {
		this.gesture = gesture;
	}

	public Drawable createIcon(int inset, int color) {
		if (cachedDrawable == null) {
			cachedDrawable = new BitmapDrawable(
					context.getResources(),
					renderBitmap(inset, color));
		}
		return cachedDrawable;
	}
	
	public void clearIcon() {
		cachedDrawable = null;
	}

	public Bitmap renderBitmap(int inset, int color) {
		Resources resources = context.getResources();
		Drawable background = resources.getDrawable(R.drawable.bg_gesture_item);

		int w = background.getIntrinsicWidth();
		int h = background.getIntrinsicHeight();

		background.setBounds(0, 0, w, h);

		Bitmap bitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		background.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		Path path = gesture.toPath();
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		// Uniform scale that fits the path inside the inset box, where the smaller of the two axis
		// ratios wins. Example: a 100x100 background, inset 10 and 200x100 bounds give min(80/200,
		// 80/100) = 0.4.
		float scale = (w - inset * 2) / bounds.width();
		float scaleY = (h - inset * 2) / bounds.height();
		if (scale > scaleY)
			scale = scaleY;

		// Divided by the scale because the canvas is scaled below, so the drawn line comes out at
		// one third of the dimension in pixels.
		float width = resources
				.getDimension(R.dimen.gesture_stroke_width)
				/ (3.0f * scale);
		paint.setStrokeWidth(width);

		// Moves the path's top-left corner to the origin, then adds half the spare room, measured
		// in path units, to centre it. In the example above, dx = -left and dy = -top + (80 - 40)
		// / 0.8 = -top + 50, which becomes 20 pixels after scaling.
		float dx = -bounds.left + (w - inset * 2 - bounds.width() * scale)
				/ (2.0f * scale);
		float dy = -bounds.top + (h - inset * 2 - bounds.height() * scale)
				/ (2.0f * scale);
		path.offset(dx, dy);

		// Translating before scaling keeps the inset in pixels while the path coordinates are
		// multiplied by scale.
		canvas.translate(inset, inset);
		canvas.scale(scale, scale);

		canvas.drawPath(path, paint);

		return bitmap;
	}
}
