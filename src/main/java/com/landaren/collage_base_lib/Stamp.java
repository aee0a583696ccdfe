/*
 * A Photo2 that behaves the same except that it reports a border size of zero; the four-argument
 * constructor passes false for animation, and both constructors throw whatever Photo2's
 * constructor throws.
 */
package com.landaren.collage_base_lib;

import android.content.Context;

import java.io.FileNotFoundException;

/** Variant of @link{Photo2} that has no border.
 */
public class Stamp extends Photo2 {

	Stamp(Context context, String filename, int paste_x, int paste_y) throws InvalidImageException,
			FileNotFoundException {
		this(context, filename, paste_x, paste_y, false);
	}
	Stamp(Context context, String filename, int paste_x, int paste_y, boolean doAnimation) throws InvalidImageException,
		FileNotFoundException {
		super(context, filename, paste_x, paste_y, doAnimation);
	}
	/**
	 * @return the border width
	 */
	@Override
	public int getBorderSize() {
		return 0;
	}
}
