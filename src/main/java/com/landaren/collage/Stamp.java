package com.landaren.collage;

import android.content.Context;

public class Stamp extends Photo2 {

	Stamp(Context parent, String fileName, int posX, int posY)
			throws InvalidImageException {
		super(parent, fileName, posX, posY);
	}

	/**
	 * Stamps report no border, whatever the preference holds.
	 */
	@Override
	public int getBorderSize() {
		return 0;
	}
}
