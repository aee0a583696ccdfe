/*
 * Holds public string constants, grouped by name prefix, that are read elsewhere as app keys. The
 * class has no state or methods, and each value is a compile-time constant that Java inlines into
 * the classes reading it, so changing a value means rebuilding those classes.
 */
package com.landaren.collage_base_lib;

public class AnaliticsConsts {

	
	public static final String FLURRY_COLLAGE_GOOGLE = "FLURRY_COLLAGE_GOOGLE_KEY_PLACEHOLDER";
	public static final String FLURRY_COLLAGE_FREE_GOOGLE = "FLURRY_COLLAGE_FREE_GOOGLE_KEY_PLACEHOLDER";
	
	
	/**
	 * Seven keys share the CRITTERCISM_ prefix, one per suffix; nothing in this class picks
	 * between them.
	 */
	public static final String CRITTERCISM_FULL = "CRITTERCISM_FULL_APP_ID_PLACEHOLDER";
	public static final String CRITTERCISM_FREE_GOOGLE = "CRITTERCISM_FREE_GOOGLE_APP_ID_PLACEHOLDER"; 
	public static final String CRITTERCISM_FREE_AMAZON = "CRITTERCISM_FREE_AMAZON_APP_ID_PLACEHOLDER"; 
	public static final String CRITTERCISM_FREE_PLAYBOOK = "CRITTERCISM_FREE_PLAYBOOK_APP_ID_PLACEHOLDER"; 
	public static final String CRITTERCISM_FULL_PLAYBOOK = "CRITTERCISM_FULL_PLAYBOOK_APP_ID_PLACEHOLDER"; 
	public static final String CRITTERCISM_FULL_AMAZON_KINDLE = "CRITTERCISM_FULL_AMAZON_KINDLE_APP_ID_PLACEHOLDER"; 
	public static final String CRITTERCISM_AMAZON_CONLEY = "CRITTERCISM_AMAZON_CONLEY_APP_ID_PLACEHOLDER";
	

}
