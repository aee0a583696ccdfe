/*
 * Color button that draws its label centered in black or white, whichever contrasts with the color
 * set on it. setColor computes a luminance from the new color and stores the chosen text color in
 * borderColor. onSizeChanged fixes the center point and paint metrics, and onDraw paints the label
 * using both.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.landaren.texttobitmap.ColorButton;

public class ColorButtonText extends ColorButton {
	Paint mPaint = new Paint(); 
	Path mPath = new Path();
	int x, y;
	String theText = new String();
	int borderColor = Color.WHITE;
	Paint.FontMetricsInt fm;
	
	public ColorButtonText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public ColorButtonText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorButtonText(Context context) {
		super(context);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // get the center of the View
        x = w / 2;
        y = h / 2;
                
        //setup paint
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(0.8f);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);  
        
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        
        mPaint.setSubpixelText(true);
        
        mPaint.setTextSize(getTextSize());
        fm = mPaint.getFontMetricsInt();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		theText = (String) this.getText();
		
		mPaint.setAlpha(0xFF);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(borderColor);

		// With center alignment x is the horizontal middle; adding fm.bottom places the baseline
		// below the vertical middle.
		canvas.drawText(theText, x, y + fm.bottom, mPaint);
		// Gives the base view's text the same color as the label drawn here.
		setTextColor(borderColor);
	}
	
	@Override
	public void setColor(int newColor) {
		super.setColor(newColor);
		
		//determine 'brightness'
		//R*0.2126 + G*0.7151 + B*0.0721
		double red = ((newColor >> 16) & 0xFF) / 255.0f;
		red = Math.pow(red, 2.2f);
		
		double green = ((newColor >> 8) & 0xFF) / 255.0f;
		green = Math.pow(green, 2.2f);

		
		double blue = (newColor & 0xFF) / 255.0f;
		blue = Math.pow(blue, 2.2f);

		
	    float lum = (float) (0.2126f * red 
	                + 0.7151f * green 
	                + 0.0721f * blue);
		
	    // Below the 0.18 cutoff the color counts as dark and gets white text.
	    if (lum < 0.18) {
	    	borderColor = Color.WHITE;
	    }
	    else {
	    	borderColor = Color.BLACK;
	    }
	    
	    //force redraw
	    this.invalidate();
	}
}
