/*
 * Writes EXIF tags into a saved image file: the orientation, software, device maker and model, and
 * the current time. The boolean it returns says whether the tags were saved.
 */
package com.landaren.collage;

import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Calendar;

public class CollageExifWriter {
	private static final String DATETIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
	private static final String SOFTWARE_VALUE = "Collage for Android(c)";
	public static final String ORIENTATION_LANDSCAPE = "1";
	public static final String ORIENTATION_PORTRAIT = "5";

	/* Tag constants */
	private static final String DATETIME = ExifInterface.TAG_DATETIME;
	private static final String ORIENTATION_KEY = ExifInterface.TAG_ORIENTATION;
	private static final String SOFTWARE_KEY = ExifInterface.TAG_SOFTWARE;
	private static final String MANUFACTURER = ExifInterface.TAG_MAKE;
	private static final String MODEL = ExifInterface.TAG_MODEL;

	public static boolean setOrientation(String filename, String orientation) {
		boolean success = false;
		// EXIF stores date-times as a colon-separated date and time, which matches this pattern.
		String now = (String) DateFormat.format(DATETIME_FORMAT,
				Calendar.getInstance().getTime());

		// Write EXIF orientation marker
		ExifInterface ei;
		try {
			ei = new ExifInterface(filename);
		} catch (IOException e) {
			// If ExifInterface can't open the file, false is returned and nothing is written.
			return success;
		}

		ei.setAttribute(SOFTWARE_KEY, SOFTWARE_VALUE);
		ei.setAttribute(ORIENTATION_KEY, orientation);
		ei.setAttribute(MANUFACTURER, Build.MANUFACTURER);
		ei.setAttribute(MODEL, Build.MODEL);
		ei.setAttribute(DATETIME, now);
		try {
			// saveAttributes rewrites the file, and success turns true only when it completes.
			ei.saveAttributes();
			success = true;
		} catch (IOException e) {
			// Do nothing
		}
		return success;
	}
}
