package com.landaren.collage_base_lib;

import android.support.multidex.MultiDexApplication;

/**
 * Application object for our app.
 *
 */
public class CollageBaseApplication extends MultiDexApplication {

	/**
	 * This adds nothing beyond MultiDexApplication, which sets up multidex before the app runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
}
