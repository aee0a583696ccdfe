package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collage item loaded from an image file, decoded once into a thumbnail exactly DST_WIDTH pixels
 * wide whose top-right corner is cut into a folded-corner marker.
 */
public class Photo2 extends PhysicalPhoto2 {

	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT = 2;

	private static final int DST_WIDTH = 384;

	// Source file and stream
	public String fileName = null;
	private InputStream is = null;
	private Bitmap thumb = null;

	private int borderColor = Color.WHITE; // Color of the photo border
	protected int borderSize = PhotoMix.DEFAULT_BORDER_SIZE; // Size of the photo border

	// Keep track of scaling and original image size
	private float scaleRatio = 1.0f;
	private int originalWidth;
	private int originalHeight;

	private boolean blocked = false; // Whether or not this photo can be modified

	/**
	 * The border size comes from the default shared preferences key "imageBorderSize", falling
	 * back to 10 when it is unset.
	 */
	Photo2(Context parent, String fileName, int posX, int posY)
			throws InvalidImageException {
		/*
		 * We need to load some values from preferences, such as image border
		 * size
		 */
		this.fileName = fileName;
		final int savedBorderSize = PreferenceManager.getDefaultSharedPreferences(parent)
				.getInt("imageBorderSize", PhotoMix.DEFAULT_BORDER_SIZE);

		setBorderSize(savedBorderSize);
		setupPhoto(posX, posY);
	}

	/**
	 * Order matters: the original bounds must be known before the thumbnail is scaled, and the
	 * thumbnail width sets the hot-zone size used by setupValues.
	 */
	private void setupPhoto(final int posX, final int posY)
			throws InvalidImageException, OutOfMemoryError {
		fillWidthAndHeight();
		loadImageFromFilename();
		setupValues(posX, posY, getThumb().getWidth());
	}

	private void loadImageFromFilename() throws OutOfMemoryError,
			InvalidImageException {
		// Create an image thumbnail
		createThumbnailFromUri();
		// Decorate thumbnail
		decorateCorner();
		PhotoMix.getBitmapSize(thumb);
	}

	protected Bitmap getThumb() {
		return thumb;
	}

	/**
	 * Opens a new FileInputStream on every call, so each decode pass reads from the start of the
	 * file; returns null when fileName is null or the file is missing.
	 */
	public InputStream getInputStream() {
		if (fileName != null)
			try {
				is = new FileInputStream(fileName);
			} catch (final FileNotFoundException e) {
				is = null;
				e.printStackTrace();
			}

		return is;
	}

	private static void closeStream(final InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Populate image width and height (before rescaling)
	 * 
	 * @throws InvalidImageException
	 */
	private void fillWidthAndHeight() throws InvalidImageException {
		// Decoding with inJustDecodeBounds reads only the header, so the size is known without
		// allocating pixels.
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		final InputStream in = getInputStream();
		BitmapFactory.decodeStream(in, null, opts);
		closeStream(in);
		originalWidth = opts.outWidth;
		originalHeight = opts.outHeight;
		// -1 means the header could not be parsed as an image; 0 is treated as an unreadable file.
		if (originalWidth == -1 || originalHeight == -1)
			throw new InvalidImageException("Invalid image file format");
		else if (originalWidth == 0 || originalHeight == 0)
			throw new InvalidImageException(
					"Could not open the image file. Please try again later.");
	}

	private void createThumbnailFromUri() throws OutOfMemoryError,
			InvalidImageException {

		// Both ratios are taken from the original size, e.g. a 1536x1024 image gives scaleRatio
		// 0.25, ratio 1.5 and a 384x256 thumbnail.
		scaleRatio = (float) DST_WIDTH / (float) originalWidth;
		final float ratio = (float) originalWidth / (float) originalHeight;

		final int dstWidth = DST_WIDTH;
		final int dstHeight = (int) (dstWidth / ratio);

		// Now scale the image down to the correct size

		Bitmap tmpBitmap;

		try {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Subsampling at decode time keeps the intermediate bitmap small before the exact
			// rescale below.
			opts.inSampleSize = ImageSaver.getCorrectSampleSize(dstWidth,
					originalWidth);

			// Stamps and text keep the default config so their alpha survives
			if (!(this instanceof Stamp) && !(this instanceof TextImage))
				opts.inPreferredConfig = Bitmap.Config.RGB_565;

			final InputStream in = getInputStream();
			tmpBitmap = BitmapFactory
					.decodeStream(in, null, opts);
			closeStream(in);
		} catch (final OutOfMemoryError e) {
			// A bare OutOfMemoryError is rethrown, so the message and stack of the original are
			// dropped.
			throw new OutOfMemoryError();
		} catch (final NullPointerException e) {
			// A decoding failure that throws a NullPointerException surfaces here as an invalid
			// image instead of a crash.
			throw new InvalidImageException(
					"There was an error decoding this image. Please contact the developer.");
		}

		if (tmpBitmap == null) {
			throw new InvalidImageException(
					"There was an error decoding this image. Please contact the developer.");
		}

		// The scaled copy is exact, so the thumbnail width is always DST_WIDTH whatever
		// inSampleSize produced.
		thumb = Bitmap.createScaledBitmap(tmpBitmap, dstWidth, dstHeight, true);

		tmpBitmap.recycle();
		System.gc();

		// These sizes feed the hit-testing and rotation geometry in PhysicalPhoto2.
		width = thumb.getWidth();
		height = thumb.getHeight();
	}

	/**
	 * Draws onto an ARGB_8888 copy so the cleared corner can hold transparency, then marks the
	 * top-right HOT_ZONE_SIZE square with a filled triangle and an open black outline.
	 */
	private void decorateCorner() {
		// Build the corner which we'll overlay
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;

		Bitmap newBitmap = Bitmap.createBitmap(thumb.getWidth(),
				thumb.getHeight(), conf);

		Path path = new Path();
		Paint paint = new Paint();

		// Corner shape size
		// Here we simulate segmenting the image, and dealing with a corner

		final int left = thumb.getWidth() - HOT_ZONE_SIZE;
		final int right = left + HOT_ZONE_SIZE;
		final int top = 0;
		final int bottom = HOT_ZONE_SIZE;

		// Draw bitmap
		Canvas c = new Canvas(newBitmap);
		c.drawBitmap(thumb, 0, 0, null);

		// Mask a chunk of the image
		c.clipRect(left, top, right, bottom, Region.Op.REPLACE);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw the corner (a triangle in the lower-left half of the
		// segment)
		path.reset();
		path.moveTo(left, top);
		path.lineTo(left, bottom);
		path.lineTo(right, bottom);
		path.close();

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		c.drawPath(path, paint);

		// The outline path is left open so the hypotenuse has no black stroke.
		path.reset();
		path.moveTo(left, top);
		path.lineTo(left, bottom);
		path.lineTo(right, bottom);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.5f);

		c.drawPath(path, paint);

		// Recycle thumb and copy newBitmap to thumb with lower bit depth
		thumb.recycle();
		thumb = null;

		// Plain photos drop to RGB_565; stamps and text keep ARGB_8888 so their transparency is
		// kept.
		if (!(this instanceof Stamp) && !(this instanceof TextImage))
			// 16 bit for speed & memory
			this.thumb = newBitmap.copy(Bitmap.Config.RGB_565, false);

		// thumb is null here for stamps and text, which then keep newBitmap itself; otherwise the
		// 32-bit copy is freed.
		if (thumb == null)
			thumb = newBitmap;
		else {
			newBitmap.recycle();
			System.gc();
		}
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderSize(int size) {
		borderSize = size;
	}

	public int getBorderSize() {
		return borderSize;
	}

	public float getScaleRatio() {
		return scaleRatio;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	@Override
	public String toString() {
		return String.format(
				"Pos: %dx%d\nScale: %f\nRotation: %f", getPosition().x,
				getPosition().y, getScale(), getRotation());
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(final boolean blockedValue) {
		blocked = blockedValue;
	}

	/**
	 * Returns null if any put fails; is_stamp is true only for a Stamp that is not a TextImage, so
	 * the two flags never are both set.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();

		final boolean isText = this instanceof TextImage;
		boolean isStamp = false;

		if (this instanceof Stamp && !isText)
			isStamp = true;

		try {
			ret.put("filename", fileName).put("pos_x", getPosition().x)
					.put("pos_y", getPosition().y)
					.put("rotation", getRotation()).put("scale", getScale())
					.put("border_size", getBorderSize())
					.put("border_color", getBorderColor())
					.put("is_stamp", isStamp).put("is_text", isText)
					.put("is_blocked", isBlocked());

		} catch (final JSONException e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	/**
	 * If reloading fails the error is only logged and position and rotation stay as they were.
	 */
	public void updateBitmap(final String imageFile) {
		// Store rotation value so we can replicate it after bitmap update
		final float oldRotation = getRotation();

		// Update bitmap file and rebuild bitmap
		fileName = imageFile;
		try {
			setupPhoto(getPosition().x, getPosition().y);
		} catch (final OutOfMemoryError e) {
			e.printStackTrace();
		} catch (final InvalidImageException e) {
			e.printStackTrace();
		}

		// Reset rotation to original value
		setRotation(oldRotation);
		updateRotationPoint();
	}

}
