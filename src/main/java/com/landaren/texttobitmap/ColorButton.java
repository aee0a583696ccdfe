package com.landaren.texttobitmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

@SuppressLint("NewApi")
public class ColorButton extends Button {

	private final Paint mPaint = new Paint();
	private final RectF mRect = new RectF(); // Rectangle instance
	private final int ROUND_SIZE = 5;
    private final int BORDER_WIDTH = 4;
    private final int BORDER_COLOR = Color.GRAY;
	private final Path clipPath = new Path(); //round corners	
	Bitmap bgBitmap = null; // Our background image or offscreen bitmap we draw into
	Canvas bgCanvas = null; // The canvas we will use to draw into our offscreen Bitmap
	private BitmapDrawable bgPattern;
	private static final String TAG = "TextToBitmap";
	private int color;

	public ColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		color = Color.BLUE;
	}

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = Color.BLUE;
	}

	public ColorButton(Context context) {
		super(context);
		color = Color.BLUE;
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Insets the rectangle by ROUND_SIZE on every side, e.g. a 100x40 view gives a rect from
		// (5,5) to (95,35).
		mRect.set(ROUND_SIZE, ROUND_SIZE, w - ROUND_SIZE, h - ROUND_SIZE); // Set our Rectangle dimensions
		mPaint.setStrokeWidth(1); // Set the stroke width
		mPaint.setAntiAlias(true); // Make sure our drawing is smooth and anti-aliased
		bgBitmap = null; // The offscreen bitmap is made again at the new size
		
		bgPattern = (BitmapDrawable)getResources().getDrawable(R.drawable.tiled_background);

		if (bgPattern != null) {
			// Called on every size change; the path is reset so it holds only the current shape.
			clipPath.reset();
			clipPath.addRoundRect(mRect, ROUND_SIZE, ROUND_SIZE, Path.Direction.CW);
			bgPattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// Set our clipping region and its bounding size
			// Because we are offseting the drawing of the tiles by the padding size we need to take that into account here
			bgPattern.setBounds(ROUND_SIZE, ROUND_SIZE, w - ROUND_SIZE, h - ROUND_SIZE);
		}

		// Removes the default button background so only the drawing in onDraw shows behind the
		// text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Old versions of Android need to use this call
			setBackgroundDrawable(null);
		} else {
			// Newer versions of android need to use this call
			setBackground(null);
		}
	}

	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			Log.d(TAG, "Null canvas, return");
			return;
		}

		mPaint.setStyle(Paint.Style.FILL);
		drawNewStyle(canvas);
	}
	
	private void drawNewStyle(Canvas canvas)
	{
		if (bgPattern != null) // Only do any of this stuff if we have bitmap tiles to work with
		{
			// The offscreen bitmap is sized from the first canvas after a size change and reused
			// on every later draw.
			if (bgBitmap == null) // If we haven't created our offscreen Bitmap
			{
				// Create an offscreen bitmap the size of the canvas
				bgBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444);
				bgCanvas = new Canvas(bgBitmap);

				// reset transparent background
				bgCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			
			if (bgCanvas != null)
			{
				// REPLACE discards any earlier clip on bgCanvas, so the tiles land only inside the
				// rounded path.
				bgCanvas.clipPath(clipPath, Region.Op.REPLACE);
				bgPattern.draw(bgCanvas);
			}
			
			// background fill
		    mPaint.setColor(color);
			// Runs outside the bgCanvas null check, so this and the border drawing depend on the
			// offscreen bitmap having been created above; the round rect is filled with the button
			// color over the tiles just drawn.
			bgCanvas.drawRoundRect(mRect, ROUND_SIZE, ROUND_SIZE, mPaint);
			
			// border
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		    // The fill style set in onDraw is switched to stroke here; onDraw sets fill again
		    // before each draw.
		    mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(BORDER_COLOR);
			mPaint.setStrokeWidth(BORDER_WIDTH);
		    bgCanvas.drawRoundRect(mRect, ROUND_SIZE, ROUND_SIZE, mPaint);
			// Now we draw our bitmap
			canvas.drawBitmap(bgBitmap, 0, 0, null); // Draws our offscreen bitmap onto the canvas
		}
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		// postInvalidate can be called from threads other than the UI thread.
		postInvalidate(); // Redrawing
	}
}
