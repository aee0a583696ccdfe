package com.landaren.collage_base_lib;

import android.content.Context;

import java.io.FileNotFoundException;

/** Variant of @link{Photo2} that has no border.
 */
public class Stamp extends Photo2 {

	Stamp(Context context, String fullName, int displayId, int targetDensity) throws InvalidImageException,
			FileNotFoundException {
		this(context, fullName, displayId, targetDensity, false);
	}
	Stamp(Context context, String fullName, int displayId, int targetDensity, boolean temp) throws InvalidImageException,
		FileNotFoundException {
		super(context, fullName, displayId, targetDensity, temp);
	}
	/**
	 * @return the border width
	 */
	@Override
	public int getBorderSize() {
		// Always zero, which is what removes the border from the Photo2 layout.
		return 0;
	}
}
