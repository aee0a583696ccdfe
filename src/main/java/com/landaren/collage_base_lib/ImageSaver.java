/*
 * Renders a collage into one JPEG file. The constructor fixes the output size from the orientation
 * and the quality preference, and derives one scale from the on-screen canvas width. save() draws
 * into an off-screen bitmap: first the background, then each photo's border and its decoded
 * bitmap, all placed with that scale. It then compresses the bitmap to the output file, sets its
 * EXIF orientation and registers it with the media scanner. Photos are decoded one at a time with
 * a power-of-two sample size and recycled after drawing, so only one source bitmap is held beside
 * the output.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSaver {
	private static final String TAG = "Collage";
	public static final int WIDTH = 1080;
	public static final int HEIGHT = 1920;
	
	private Bitmap bitmap;
	private Canvas canvas;
	private int dstWidth = WIDTH;
	private int dstHeight = HEIGHT;
	/**
	 * Output pixels per canvas pixel, set in the constructor.
	 */
	private float scale = 2f;
	private boolean isLowRes = false;
	private File outputFile;
	private LienzoCanvas lienzo;

	private Context parent;
	
	/**
	 * Output size starts from 1080x1920; orientation "5" keeps portrait, anything else swaps to
	 * landscape.
	 */
	public ImageSaver(Context parent, LienzoCanvas lienzo, String orientation, boolean fullSize, File outputFile) {
		this.parent = parent;
		this.lienzo = lienzo; 
		if (CollageExifWriter.ORIENTATION_PORTRAIT.equals(orientation)) {
			dstWidth  = WIDTH;
			dstHeight = HEIGHT;
		}
		else {
			dstWidth = HEIGHT;
			dstHeight = WIDTH;			
		}
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(parent);
		isLowRes = p.getBoolean(parent.getString(R.string.preference_quality_lowres_key), false);
		// Halving happens once, for a preview (fullSize false) or the low-res preference; e.g.
		// landscape 1920x1080 becomes 960x540.
		if (!fullSize || isLowRes) {
			dstWidth /= 2;
			dstHeight /= 2;			
		}
		
		// Scale comes from width only, so the output height follows the canvas aspect ratio rather
		// than the nominal target; e.g. a 540x900 canvas with target width 1080 gives scale 2 and
		// output 1080x1800.
		scale = dstWidth / (float)lienzo.getWidth();
		
		try {
			dstWidth = (int) (scale * lienzo.getWidth());
			dstHeight = (int) (scale * lienzo.getHeight());
		}
		catch (NullPointerException e) {
			throw new NullPointerException("Could not get canvas size!");
		}
		// A null outputFile gets a new .jpg name from PhotoMix.
		if (outputFile != null)
			this.outputFile = outputFile;
		else
			this.outputFile = PhotoMix.getNewPhotoMixFilename(false, ".jpg");
		
		PhotoMix.Log(TAG, "ImageSaver, outputfile: " + this.outputFile);
	}

	/**
	 * Returns the largest power of two that divides realSize while staying at or above
	 * desiredSize, for BitmapFactory's inSampleSize. E.g. desired 1080, real 4000: 2000 is at
	 * least 1080, giving 2; 1000 is below it, so the result is 2. Returns 1 when realSize is less
	 * than twice desiredSize.
	 */
	public static int getCorrectSampleSize(int desiredSize, int realSize) {
		int temp = realSize; 
		int sampleSize = 1;
		
		while (true) {
			temp /= 2;
			if (temp >= desiredSize) { sampleSize*=2; }
			else break;
		}
		
		return sampleSize;		
	}
	
	private void usedMemory() {
	}
	
	/**
	 * Returns the written file path. Throws OutOfMemoryError if the output bitmap can't be
	 * allocated, or if a photo still fails after one retry at double sample size. updater receives
	 * the zero-based index of each photo actually drawn.
	 */
	public String save(PhotoMix.SaveAndShareImage updater) throws IOException, OutOfMemoryError {
        Paint paint = new Paint();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        // Set up the paint stuff
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        
        // Create an off-screen bitmap
        try {
        	bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        	canvas = new Canvas(bitmap);
        }
        catch (OutOfMemoryError e) {
        	throw new OutOfMemoryError();
        }
        // Prepare by drawing the background to the bitmap canvas
        if (lienzo.hasBackgroundImage()) {
        	// A background image is stretched to fill the whole output rect.
        	canvas.drawBitmap(lienzo.getBackgroundImage().getFullSizedBackground(dstWidth, dstHeight), null, new Rect(0, 0, dstWidth, dstHeight), paint);
        }
        else if (lienzo.getBackgroundColor() != Color.BLACK) {
        	canvas.drawColor(lienzo.getBackgroundColor());        	
        }
        
		Bitmap b = null;        
        // Go through the list and draw the photos over the background
        int i = 0;
		for (Photo2 photo : lienzo.getPhotos()) {

			if ( b != null ) {
				b.recycle();
				System.gc();
			}

			// The rotation pivot and the paste point go from canvas to output coordinates with the
			// same scale.
			int x = (int)(photo.getPosition().x * scale), y = (int)(photo.getPosition().y * scale);
			int paste_x = (int)(photo.getPastePoint().x * scale), paste_y = (int)(photo.getPastePoint().y * scale);
			try {
		        // Obtiene el mapa de bits completo y lo redimensiona de acuerdo al tamaño de la imagen final
				if ( photo instanceof Stamp || photo instanceof TextImage )
				{
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
				else {
					options.inSampleSize = getCorrectSampleSize(dstWidth, photo.getOriginalWidth());
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
				
				try (InputStream in = photo.getInputStream()) {
					b = BitmapFactory.decodeStream(in, null, options);
				}
			}
			catch (OutOfMemoryError e) {
				// Retry once with a coarser sample size
				try {
					// The retry doubles inSampleSize, e.g. from 2 to 4, which halves the decoded
					// width and height.
					options.inSampleSize *= 2;
					try (InputStream in = photo.getInputStream()) {
						b = BitmapFactory.decodeStream(in, null, options);
					}
				}
				catch (OutOfMemoryError ee) {
					throw new OutOfMemoryError();
				}
			}
			
			// imageScale maps original-image pixels to output pixels: thumbnail ratio, then
			// canvas-to-output scale, then the user's scale.
			float imageScale = photo.getScaleRatio() * scale * photo.getScale();
			
			// A photo that decodes to null is skipped and not reported to updater.
			if (b == null) {
				continue;				
			}

			// Transform order: rotate about the photo's position, move to its paste point, then
			// scale. The inner save/restore applies plain imageScale only to the border, whose
			// geometry is in original-image pixels.
			canvas.save();
			canvas.rotate(photo.getRotation(), x, y);
			canvas.translate(paste_x, paste_y);
			canvas.save();
			canvas.scale(imageScale,imageScale);

			if (photo.getBorderSize() > 0) {
				drawBorderFilled(canvas, photo, paint);				
			}
			
			canvas.restore();
			
			// The decoded bitmap is inSampleSize times smaller than the original, so this factor
			// brings it back to original-pixel units before imageScale; e.g. sample 2 with
			// imageScale 0.288 draws at 0.576.
			canvas.scale(options.inSampleSize * imageScale, imageScale * options.inSampleSize);
				
			canvas.drawBitmap(b, 0, 0, paint);
			canvas.restore();

			// Each photo's bitmap is freed before the next decode, so only one is held.
			b.recycle();
			System.gc();			
			usedMemory();
	
			updater.update(i);
			i++;
			b = null;
		}

		try {
			usedMemory();
			FileOutputStream out = new FileOutputStream(outputFile.getPath());
			// Quality 100 JPEG; the stream is closed even when compress throws.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			
        	// Write orientation info to EXIF
			CollageExifWriter.setOrientation(outputFile.getPath(), "1");
	        PhotoMixMediaScanner.getInstance(parent).add(outputFile.getPath());

		}
		catch (IOException e) {
			// The rethrown IOException carries only the message, not the original cause.
			throw new IOException("Error saving final image: " + e.getMessage());
		}
				
		usedMemory();

		return outputFile.getPath();
	}
	
	/**
	 * Fills a rectangle in the canvas border colour reaching border units past the original image
	 * on every side, under the imageScale transform, so the photo drawn on top leaves a frame.
	 * Dividing by scaleRatio turns thumbnail units into original pixels: border 10 with scaleRatio
	 * 0.096 gives about 104, which imageScale maps back to 10 × scale × user scale.
	 */
	private void drawBorderFilled(Canvas render, Photo2 photo, Paint paint) {
		// Make border smooth
		paint.setAntiAlias(true);
		
		float border = photo.getBorderSize() / photo.getScaleRatio();
		
		int right = (int)(photo.getOriginalWidth() + border );
		int bottom = (int)(photo.getOriginalHeight() + border );

		paint.setColor(lienzo.getBorderColor());
		paint.setStyle(Paint.Style.FILL);
		
		float left = (int)(0 - border), top = (int)(0 - border);

		render.drawRect(left, top, right, bottom, paint);
		
		// The same paint is used next for drawBitmap, whose alpha it applies, and setColor took
		// the border colour's alpha, so alpha is reset to opaque.
		paint.setAlpha(255);
	}
	
}
