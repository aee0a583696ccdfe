/*
 * Holds string constants used as event names and as parameter names, grouped as general events,
 * other events and params; the class has no behavior.
 */
package com.landaren.collage;

public class FlurryEvents {

	// General Events
	public static final String FLURRY_EVENT_ADD_IMAGE = "Add Image";
	/**
	 * Each value is the literal text used as the name, so editing a string changes the name
	 * itself, not just the constant.
	 */
	public static final String FLURRY_EVENT_ADD_CAMERA = "Add from Camera";
	public static final String FLURRY_EVENT_ADD_BG_IMAGE = "Background Image";
	public static final String FLURRY_EVENT_EXPORT_IMAGE = "Export Image";
	public static final String FLURRY_EVENT_ADD_TEXT = "Add Text";
	public static final String FLURRY_EVENT_EDIT_TEXT = "Edit text";
	public static final String FLURRY_EVENT_ADD_STAMP = "Add Stamp";
	public static final String FLURRY_EVENT_SAVE_COLLAGE = "Save Collage";
	public static final String FLURRY_EVENT_LOAD_COLLAGE = "Load Collage";
	public static final String FLURRY_EVENT_ADD_MULTIPLE_IMAGES = "Add multiple images";
	public static final String FLURRY_EVENT_LAST_CHANGES = "Show Last Changes";
	public static final String FLURRY_EVENT_TUTORIAL = "Show Tutorial";
	public static final String FLURRY_EVENT_ABOUT = "Show About";
	
	// Other events
	public static final String FLURRY_EVENT_EDIT_AVIARY = "Edit image with Aviary";
	public static final String FLURRY_EVENT_SHARE = "Share Collage";
	
	// Params
	public static final String FLURRY_PARAM_NUM_IMAGES = "Number of images in Collage";
	public static final String FLURRY_PARAM_NUM_STAMPS = "Number of stamps in Collage";
	public static final String FLURRY_PARAM_NUM_TEXT = "Number of text in Collage";
}
