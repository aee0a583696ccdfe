/*
 * Stamps an image file's EXIF data with a given orientation, a software name, the device maker and
 * model, and the current local time. It then writes the tags back, returning false if the file
 * can't be opened or saved.
 */
package com.landaren.collage_base_lib;

import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Calendar;

public class CollageExifWriter {

	
	/**
	 * Both orientation values are written verbatim as the tag value.
	 */
	public static final String ORIENTATION_LANDSCAPE = "1";
	
	public static final String ORIENTATION_PORTRAIT = "5";
	private static final String SOFTWARE_KEY = "Software";
	private static final String SOFTWARE_VALUE = "Collage for Android(c)";
	private static final String ORIENTATION_KEY = "Orientation";
	private static final String DATETIME = "DateTime";
	private static final String MANUFACTURER = "Make";
	private static final String MODEL = "Model";
	/**
	 * Colons separate the date fields as well as the time fields, and HH gives a 24-hour clock.
	 */
	private static final String DATETIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
	
	
	
	public static boolean setOrientation(String filename, String orientation) {
		
		//Get datetime
		String datetime = (String)DateFormat.format(DATETIME_FORMAT, Calendar.getInstance().getTime());
		
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filename);
		} catch (IOException e) {
			return false;
		}
		
		exif.setAttribute(SOFTWARE_KEY, SOFTWARE_VALUE);
		exif.setAttribute(ORIENTATION_KEY, orientation);
		exif.setAttribute(MANUFACTURER, Build.MANUFACTURER);
		exif.setAttribute(MODEL, Build.MODEL);
		exif.setAttribute(DATETIME, datetime);
		
		
		// setAttribute only changes tags in memory; nothing reaches the file until saveAttributes
		// succeeds.
		try {
			exif.saveAttributes();
		} catch (IOException e) {
			return false;
		}
		
		return true;
		
	}
	
	
}
