/*
 * Turns a yyyyMMdd date string into the long date form of the given Context's locale.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CollageUtils {
	public static final String DATEFORMAT = "yyyyMMdd";
	
	public static String dateToLocalDate(Context context, String datetime) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT);
		//parse the input date string
		Date myDate = null;
		try {
			myDate = formatter.parse(datetime);
		} catch (ParseException e) {
			PhotoMix.Log("Could not parse date: " + datetime);
			e.printStackTrace();
		}
		
		// When parsing fails myDate stays null, and the input string is returned unchanged.
		return (myDate != null ? DateFormat.getLongDateFormat(context).format(myDate) : datetime);
	}
}
