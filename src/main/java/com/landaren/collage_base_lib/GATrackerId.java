/*
 * Holds tracker id strings as public constants for other classes to read.
 */
package com.landaren.collage_base_lib;

public class GATrackerId {
	//TRACKING CODE
	public static final String GA_COLLAGE_FULL = "UA-XXXXXXXX-1";
	public static final String GA_COLLAGE_FREE_GOOGLE = "UA-XXXXXXXX-3";
	public static final String GA_COLLAGE_FREE_AMAZON = "UA-XXXXXXXX-4";
}
