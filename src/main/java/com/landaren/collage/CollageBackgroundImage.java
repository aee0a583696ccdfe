/*
 * Holds one background picture, decoded from a file path at reduced size and decoded again when it
 * is missing. It can turn that picture a quarter turn to follow a new screen orientation. The
 * constructor decodes the file and records whether the picture is wider than tall. Then rotate
 * replaces the bitmap and stores the requested orientation. getFullSizedBackground decodes the
 * same file again at a resolution picked for a target width, apart from the held copy.
 */
package com.landaren.collage;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class CollageBackgroundImage {
	private Bitmap bgImage = null;
	private String filename = null;
	private int lastOrientation;
	private static final String TAG = "Collage";

	public CollageBackgroundImage(String filename) {
		this.filename = filename;
		loadBg();
		// decodeFile gives null for an unreadable file, and lastOrientation then keeps its
		// default.
		if (this.bgImage != null) {
			this.lastOrientation = getBgOrientation();
		}
	}
	
	private void loadBg() {
		int SCALE = 4;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 4 keeps one pixel in four along each side, so a 2000x1500 file decodes
		// to 500x375; RGB_565 uses two bytes per pixel and has no alpha.
		opts.inSampleSize = SCALE;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		bgImage = BitmapFactory.decodeFile(filename, opts);
	}

	public Bitmap getBgImage() {
		if (bgImage == null) {
			loadBg();
		}
		return bgImage;
	}
	
	public void recycle() {
		if (bgImage != null) {
			bgImage.recycle();
		}
	}
	
	private int getBgOrientation() {
		int w = bgImage.getWidth();
		int h = bgImage.getHeight();		
		return (w>h)?Configuration.ORIENTATION_LANDSCAPE:Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean rotate(int orientation) {
		// The turn is -90 degrees when the stored orientation is portrait and 90 otherwise, so the
		// direction comes from the previous state, not from the argument.
		int rotation = (lastOrientation == Configuration.ORIENTATION_PORTRAIT)?-90:90;
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		// Create rotated bg image and replace the previous one
		Bitmap newBg = Bitmap.createBitmap(
			this.bgImage,
			0,
			0,
			this.bgImage.getWidth(),
			this.bgImage.getHeight(),
			matrix,
			false);
		bgImage.recycle();
		bgImage = null;
		bgImage = newBg;
		lastOrientation = orientation;
		return true;
	}

	public String getFileName() {
		return filename;
	}

	public Bitmap getFullSizedBackground(int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		// Gather the size, to decide sample size
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the dimensions are read into opts and no pixels are
		// allocated.
		BitmapFactory.decodeFile(filename, opts);
		int originalWidth = opts.outWidth;
		opts.inSampleSize = ImageSaver.getCorrectSampleSize(w, originalWidth);
		
		/* Config opts and create final bitmap */
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inDither = true;
		// Returns null if the file can't be decoded.
		Bitmap ret = BitmapFactory.decodeFile(filename, opts);
		
		System.gc();

		return ret;
	}
}
