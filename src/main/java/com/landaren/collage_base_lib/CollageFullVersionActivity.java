package com.landaren.collage_base_lib;

import java.util.ArrayList;

/**
 * Full version of PhotoMix.
 * Basically this just enables some stuff that is disabled on the free version.
 * 
 *
 */
public class CollageFullVersionActivity extends PhotoMix {

	/**
	 * The full version turns on HD export, keeps every shared image and never blocks adding
	 * photos.
	 */
	@Override
	protected boolean saveInHd() {
		
		return true;
	}

	@Override
	protected ArrayList<String> trimSharedImagesIfNeeded(ArrayList<String> imageList) {
		// Returns the list as given, with no cap on the number of shared images.
		return imageList;
	}

	@Override
	protected boolean canAddPhotos() {
		
		return true;
	}

	

}
