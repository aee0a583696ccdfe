/*
 * Renders a collage at export resolution and writes it as a JPEG. The constructor picks a target
 * size from the orientation, the HD request and the low-resolution preference, and derives one
 * scale factor from the on-screen canvas width. save draws the background and then each photo,
 * stamp and text item in list order onto a fresh RGB_565 bitmap, decoding each source again at a
 * reduced sample size. It then writes the file, sets its EXIF orientation and adds it to the media
 * scanner, calling the updater after each drawn item.
 */
package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;
import com.landaren.collage_base_lib.LienzoCanvas;
import com.landaren.collage_base_lib.Photo2;
import com.landaren.collage_base_lib.Stamp;
import com.landaren.collage_base_lib.TextImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSaver {
	private static final String TAG = "LUKAS";
	public static final int WIDTH = 1024;
	public static final int HEIGHT = 1700;
	private int dstWidth = WIDTH;
	private int dstHeight = HEIGHT;
	/**
	 * Multiplier from canvas coordinates to output pixels.
	 */
	private float scale = 2f;
	private boolean isLowRes = false;	
	private LienzoCanvas lienzo;
	private Context parent;
	private Bitmap bitmap;
	private Canvas canvas;
	private File outputFile;

	
	public ImageSaver(Context parent, LienzoCanvas lienzo, String orientation, boolean saveInHd) {
		this.parent = parent;
		this.lienzo = lienzo;
		
		
		// Portrait keeps 1024 wide by 1700 high; any other value swaps them.
		if (CollageExifWriter.ORIENTATION_PORTRAIT.equals(orientation)) {
			dstWidth = WIDTH;
			dstHeight = HEIGHT;
		} else {
			dstWidth = HEIGHT;
			dstHeight = WIDTH;
		}
		
		// Check preference
		isLowRes = PreferenceManager.getDefaultSharedPreferences(parent)
									.getBoolean(parent.getString(R.string.preference_quality_lowres_key), false);
		// Halved when HD is not requested or low resolution is preferred, e.g. portrait becomes
		// 512 wide.
		if (!saveInHd || isLowRes) {
			dstWidth /= 2;
			dstHeight /= 2;
		}
		
		// Only the width fixes the scale, and the height follows the canvas aspect: a 512 by 850
		// canvas with a 1024 target gives scale 2.0 and an output of 1024 by 1700.
		scale = (float) dstWidth / lienzo.getWidth();
		
		try {
			dstWidth = (int) (lienzo.getWidth() * scale);
			dstHeight = (int) (lienzo.getHeight() * scale);
		} catch (NullPointerException e) {
			throw (new NullPointerException("Could not get canvas size!"));
		}
		// The output filename is chosen at construction, so one instance writes one file.
		outputFile = PhotoMix.getNewPhotoMixFilename(false, ".jpg");
	}
	
	public String save(PhotoMix.SaveAndShareImage updater) throws IOException, OutOfMemoryError {
		int progressImages = 0;
		Paint paint = new Paint();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		try {
			Log.d(TAG, "Creating final Collage bitmap");
			System.gc();
			// RGB_565 uses half the memory of ARGB_8888, and the output has no alpha.
			bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.RGB_565);
			Log.d(TAG, "Final image size: " + PhotoMix.getBitmapSize(bitmap));
			usedMemory();
			Log.d(TAG, "Asociating Canvas");
			usedMemory();
			canvas = new Canvas(bitmap);
		} catch (OutOfMemoryError e) {
			// No memory, I may not recover from this...
			throw(new OutOfMemoryError());
		}

		if (lienzo.hasBackgroundImage()) {
			canvas.drawBitmap(lienzo.getBackgroundImage().getFullSizedBackground(dstWidth, dstHeight), null, new Rect(0, 0, dstWidth, dstHeight), paint);
		} else { // BG color
			// Black is not drawn, leaving the new bitmap's zeroed pixels, which show as black in
			// RGB_565.
			if (lienzo.getBackgroundColor() != Color.BLACK) {
				Log.d(TAG, "Filling with BG color...");
				canvas.drawColor(lienzo.getBackgroundColor());
				Log.d(TAG, "DONE");
			}
		}

		Bitmap orig = null;
		for (Photo2 photo : lienzo.getPhotos()) {
			if (orig != null) {
				orig.recycle();
				System.gc();
			}
			int posX = (int) (photo.getPosition().x * scale);
			int posY = (int) (photo.getPosition().y * scale);
			int pasteX = (int) (photo.getPastePoint().x * scale);
			int pasteY = (int) (photo.getPastePoint().y * scale);

			try {
				// Stamps and text are decoded full size with alpha; photos are subsampled toward
				// the output width and decoded without alpha.
				if ((photo instanceof Stamp) || (photo instanceof TextImage)) { // Stamp / Text dont scale
					opts.inSampleSize = 1;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				} else {
					opts.inSampleSize = getCorrectSampleSize(dstWidth, photo.getOriginalWidth());
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
				}
				Log.d(TAG, "inSampleSize for " + photo.getOriginalWidth() + " -> " + dstWidth + " = " + opts.inSampleSize);
				Log.d(TAG, "Decoding original image...");
				try (InputStream in = photo.getInputStream()) {
					orig = BitmapFactory.decodeStream(in, null, opts);
				}
				Log.d(TAG, "DONE");
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "Sin memoria, aumentando el inSampleSize");
				try {
					// One retry at twice the sample size; a second OutOfMemoryError aborts the
					// save.
					opts.inSampleSize *= 2;
					try (InputStream in = photo.getInputStream()) {
						orig = BitmapFactory.decodeStream(in, null, opts);
					}
				} catch (OutOfMemoryError e2) {
					Log.d(TAG, "De nuevo sin memoria, no hay nada que hacer :/");
					throw(new OutOfMemoryError());
				}
			}

			// Combines the item's scale ratio and user scale with the output scale, in units of
			// the decoded original's pixels.
			float imageScale = photo.getScaleRatio() * scale * photo.getScale();
			if (orig != null) {
				canvas.save();
				// Rotates around the scaled position, then moves drawing to the scaled paste
				// point.
				canvas.rotate(photo.getRotation(), posX, posY);
				canvas.translate(pasteX, pasteY);

				// The inner save keeps the border in original-pixel units, apart from the bitmap's
				// extra subsample scaling.
				canvas.save();
				canvas.scale(imageScale, imageScale);

				if (photo.getBorderSize() > 0) {
					drawBorderFilled(canvas, photo, paint);
				}
				canvas.restore();

				// Subsample images while painting them
				canvas.scale(opts.inSampleSize * imageScale, opts.inSampleSize * imageScale);
				canvas.drawBitmap(orig, 0, 0, paint);
				canvas.restore();
				orig.recycle();
				orig = null;
				System.gc();
				// Progress counts only items whose decode returned a bitmap.
				updater.update(progressImages);
				progressImages++;
				usedMemory();
			}
		}

		// Save final image
		try {
			Log.d(TAG, "Saving final Collage");
			usedMemory();
			FileOutputStream fos = new FileOutputStream(outputFile.getPath());
			try {
				// Quality 100; the EXIF orientation is then set to 1 because rotation is already
				// drawn into the pixels.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			CollageExifWriter.setOrientation(outputFile.getPath(), "1");
			// Make sure the created image is inserted in the Media Store
			PhotoMixMediaScanner.getInstance(parent).add(outputFile.getPath());
		} catch (IOException e) {
			// Rethrown with a prefix, keeping only the cause's message.
			throw(new IOException("Error saving final image: " + e.getMessage()));
		}
		Log.d(TAG, "Finished saving Collage");
		usedMemory();

		return outputFile.getPath();
	}

	private void usedMemory() {
		Log.d(TAG, "Already allocated memory: " + Debug.getNativeHeapAllocatedSize() / 1024000 + "MB");
	}

	private void drawBorderFilled(Canvas c, Photo2 p, Paint paint) {
		
		paint.setAntiAlias(true);
		// Dividing the border size by the scale ratio gives it in original-image pixels, matching
		// the canvas scale already applied. The filled rectangle extends that far past every edge,
		// and the photo is drawn over it.
		float border = p.getBorderSize() / p.getScaleRatio();
		int left = (int) (0 - border);
		int top = (int) (0 - border);
		int right = (int) (p.getOriginalWidth() + border);
		int bottom = (int) (p.getOriginalHeight() + border);
		paint.setColor(lienzo.getBorderColor());
		paint.setStyle(Paint.Style.FILL);
		c.drawRect(left, top, right, bottom, paint);
		// The paint keeps the border color afterwards; only its alpha is reset.
		paint.setAlpha(255);
	}
	
	/**
	 * Returns the largest power of two that keeps the width at or above reqSize: 3000 to 1024
	 * gives 2 (1500 still fits, 750 would not). An original already narrower than twice reqSize
	 * gives 1.
	 */
	public static int getCorrectSampleSize(int reqSize, int origSize) {
		Log.d(TAG, String.format("Calculating sample size: %d -> %d", origSize, reqSize));
		int width_tmp = origSize;
		int scale = 1;
		while (width_tmp / 2 >= reqSize) {
			width_tmp /= 2;
			scale *= 2;
		}
		return scale;
	}
	
}
