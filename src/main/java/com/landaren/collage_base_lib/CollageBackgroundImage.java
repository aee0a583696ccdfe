package com.landaren.collage_base_lib;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Class to encapsulate the background of the collage.
 * The images will be loaded on demand to save memory when we
 * don't need them.
 *
 */
public class CollageBackgroundImage {

	private static final String TAG = "Collage";
	private String filename = null;
	private Bitmap bgImage = null;
	private int lastOrientation;

	public CollageBackgroundImage(String name) {
		filename = name;
		loadBg();
		if(bgImage!=null) {
			lastOrientation = getBgOrientation();
		}
	}

	private void loadBg() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		
		// Decoding at a quarter of the width and height in RGB_565 uses about one thirty-second of
		// the memory of a full ARGB_8888 decode. A 4000x3000 file becomes a 1000x750 bitmap.
		opt.inSampleSize = 4;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		
		// decodeFile returns null when the file is missing or cannot be decoded, so bgImage can
		// stay null.
		bgImage = BitmapFactory.decodeFile(filename,opt);
	}

	/**
	 * Return the background image.
	 * We load the file on demand.
	 */
	public Bitmap getBgImage() {
		// Decoding again here brings the image back on demand after it has been dropped. It keeps
		// returning null if the file still cannot be decoded.
		if(bgImage==null) {
			loadBg();
		}
		
		return bgImage;
	}

	public void recycle() {
		// The field is cleared after recycling, so a later getBgImage() decodes the file again.
		if(bgImage!=null) {
			bgImage.recycle();
			bgImage = null;
		}
	}

	private int getBgOrientation() {
		if(bgImage.getWidth() > bgImage.getHeight()) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		return Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * The turn direction depends only on the previous orientation: -90 when leaving portrait, +90
	 * otherwise. bgImage must be non-null here.
	 */
	public boolean rotate(int newOrientation) {
		int degrees = 90;
		if(lastOrientation==Configuration.ORIENTATION_PORTRAIT) {
			degrees = -90;
		}
		
		Matrix mat = new Matrix();
		mat.setRotate(degrees);
		
		

		
		Bitmap newBgImage = Bitmap.createBitmap(bgImage, 0,0,bgImage.getWidth(),bgImage.getHeight(),mat,false);
		// The old bitmap is recycled only after the rotated copy exists, so a failed createBitmap
		// leaves the current image untouched.
		bgImage.recycle();
		bgImage = null;
		bgImage = newBgImage;
		lastOrientation = newOrientation;
		return true;
	}
	
	public String getFileName() {
		return filename;
	}

	/**
	 * Decodes the background in full colour, sampled down to fit the given width.
	 */
	public Bitmap getFullSizedBackground(int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		// The first pass reads only the dimensions. outWidth is needed to pick the sample size
		// before the real decode.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opt);
		opt.inSampleSize = ImageSaver.getCorrectSampleSize(width, opt.outWidth);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = true;

		Bitmap bg = BitmapFactory.decodeFile(filename, opt);
		// The full-colour decode can be large, so a collection is requested straight away.
		System.gc();
		return bg;
	}

}
