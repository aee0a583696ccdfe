/*
 * Defines event strings: five categories (the CAT_ constants), and for most events an ACTION and
 * LABEL pair sharing a name stem. Every value is a compile-time constant inlined into the classes
 * that read it. Changing a value changes the string those callers use, while renaming a constant
 * changes no value.
 */
package com.landaren.collage_base_lib;

public class CollageEvents {

	//CATEGORIES
	
	public static final String CAT_UI = "User Interface";
	/**
	 * Category values are readable phrases with spaces, unlike the lowercase ids used by most
	 * actions.
	 */
	public static final String CAT_EXCEPTION = "Exceptions";
	public static final String CAT_IAB = "In App Billing";
	public static final String CAT_SHARING = "Sharing";
	
	public static final String CAT_STATS = "Statistics";
	
	
	//User Interface
	
	//Menu actions
	
	public static final String UI_PRINT_ACTION = "print_collage";
	/**
	 * Each UI_ event is a pair: the ACTION holds an id such as save_collage and the LABEL the
	 * matching phrase such as Save Collage. Add or remove both members together.
	 */
	public static final String UI_PRINT_LABEL = "Print Collage";
	public static final String UI_SAVE_COLLAGE_ACTION = "save_collage";
	public static final String UI_SAVE_COLLAGE_LABEL = "Save Collage";
	public static final String UI_SHARE_ACTION = "share";
	public static final String UI_SHARE_LABEL = "Share Collage";
	public static final String UI_ADD_IMAGE_ACTION = "add_image";
	public static final String UI_ADD_IMAGE_LABEL = "Add Image";
	public static final String UI_ADD_MULTIPLE_IMAGES_ACTION = "add_multiple";
	public static final String UI_ADD_MULTIPLE_IMAGES_LABEL = "Add multiple images";
	public static final String UI_LOAD_COLLAGE_ACTION = "load_collage";
	public static final String UI_LOAD_COLLAGE_LABEL = "Load Collage";
	public static final String UI_NEW_COLLAGE_ACTION = "new_collage";
	public static final String UI_NEW_COLLAGE_LABEL = "Create new Collage";
	public static final String UI_ADD_BG_IMAGE_ACTION = "background";
	public static final String UI_ADD_BG_IMAGE_LABEL = "Background Image";
	public static final String UI_ADD_STAMP_ACTION = "add_stamp";
	public static final String UI_ADD_STAMP_LABEL = "Add Stamp";
	public static final String UI_ADD_TEXT_ACTION = "add_text";
	public static final String UI_ADD_TEXT_LABEL = "Add Text";
	public static final String UI_ABOUT_ACTION = "about";
	public static final String UI_ABOUT_LABEL = "Show About";
	public static final String UI_EXPORT_IMAGE_ACTION = "export_image";
	public static final String UI_EXPORT_IMAGE_LABEL = "Export Image";
	public static final String UI_LAST_CHANGES_ACTION = "show_changelog";
	public static final String UI_LAST_CHANGES_LABEL = "Show Last Changes";
	public static final String UI_PREFERENCES_ACTION = "show_preferences";
	public static final String UI_PREFERENCES_LABEL = "Show preferences screen";
	public static final String UI_ADD_CAMERA_ACTION = "add_camera";
	public static final String UI_ADD_CAMERA_LABEL = "Add from Camera";
	public static final String UI_EDIT_AVIARY_ACTION = "edit_aviary";
	public static final String UI_EDIT_AVIARY_LABEL = "Edit image with Aviary";
	public static final String UI_TUTORIAL_ACTION = "tutorial";
	public static final String UI_TUTORIAL_LABEL = "Show Tutorial";
	public static final String UI_SUPPORT_ACTION = "support";
	public static final String UI_SUPPORT_LABEL = "Select the support option";
	/**
	 * This is the only UI_ action id that starts with ui_, so matching on that prefix finds it
	 * alone and misses the other UI_ events.
	 */
	public static final String UI_RATED_ACTION = "ui_rated";
	public static final String UI_RATED_LABEL = "User clicked on 'rate' button";
	public static final String UI_EDIT_TEXT_ACTION = "edit_text";
	public static final String UI_EDIT_TEXT_LABEL = "Edit text";
	
	
	
	
	
	
	
	
	//Commercial
	public static final String IAB_REMOVE_ADS_ACTION = "iab_remove_ads";
	/**
	 * The IAB_ pairs keep the id-then-phrase order of the UI_ pairs, and every IAB_ action id
	 * starts with iab_.
	 */
	public static final String IAB_REMOVE_ADS_LABEL = "Removed ads";
	/**
	 * The TENTATIVE pair is recorded for the button press, apart from IAB_FULL_VERSION, whose
	 * label says the purchase went through, so the two counts can differ.
	 */
	public static final String IAB_FULL_VERSION_TENTATIVE_ACTION = "iab_full_pressed";
	public static final String IAB_FULL_VERSION_TENTATIVE_LABEL = "Pressed full version button";
	public static final String IAB_FULL_VERSION_ACTION = "iab_full_purchased";
	public static final String IAB_FULL_VERSION_LABEL = "Purchased full version from IAB";
	public static final String IAB_SPECIAL_VERSION_HALLOWEEN_ACTION = "iab_special_halloweeb_purchased";
	public static final String IAB_SPECIAL_VERSION_HALLOWEEN_LABEL = "Purchased special full version - Halloween";
	public static final String IAB_SCREEN_SHOWN_ACTION = "iab_screen_shown";
	public static final String IAB_SCREEN_SHOWN_LABEL = "IAB activity shown";
	public static final String IAB_IMAGE_EDITOR_ACTION = "iab_aviary";
	public static final String IAB_IMAGE_EDITOR_LABEL = "Aviary image editor";
	public static final String IAB_UNLOCK_IMAGES_LIMIT_ACTION = "iab_image_limit";
	public static final String IAB_UNLOCK_IMAGES_LIMIT_LABEL = "Removed images limit";
	public static final String IAB_UNLOCK_EDITOR_FONTS_ACTION = "iab_fonts";
	public static final String IAB_UNLOCK_EDITOR_FONTS_LABEL = "Text editor fonts";
	public static final String IAB_FULL_RESOLUTION_ACTION = "iab_resolution";
	public static final String IAB_FULL_RESOLUTION_LABEL = "Full resolution export";
	
	
	/**
	 * In this pair and the three EVENT_ pairs below, the ACTION holds the readable phrase and the
	 * LABEL the lowercase id. That is the reverse of the UI_ and IAB_ pairs.
	 */
	public static final String STAT_PROMO_COLOR_ACTION = "Background color for promotion clicked";
	public static final String STAT_PROMO_COLOR_LABEL = "bg_color_on_promo_click";
	
	
	//Number of sessions before the first purchase
	public static final String EVENT_FIRST_PURCHASE_AFTER_SESSIONS_ACTION = "Number of sessions before first IAB purchase";
	public static final String EVENT_FIRST_PURCHASE_AFTER_SESSIONS_LABEL = "first_iab_after_sessions";
	
	/**
	 * Home-button and back-button exits use separate pairs so the two ways of leaving stay
	 * distinct.
	 */
	public static final String EVENT_HOME_TO_EXIT_ACTION = "Exit app with home button";
	public static final String EVENT_HOME_TO_EXIT_LABEL = "home_button_exit";
	
	public static final String EVENT_BACK_TO_EXIT_ACTION = "Exit app with back button";
	public static final String EVENT_BACK_TO_EXIT_LABEL = "back_button_exit";
	
	/**
	 * This pair returns to the id-in-ACTION order. The label describes a number, which this class
	 * does not hold.
	 */
	public static final String PARAM_NUM_IMAGES_ACTION = "num_images";
	public static final String PARAM_NUM_IMAGES_LABEL = "Number of images on exported collage";
	
	
	
	public static final String EXCEPTION_ADD_CAMERA_ACTION = "exception_add_camera";
	/**
	 * The label ends with a colon and a space so detail text can be appended: adding "no camera"
	 * gives "Exception adding image from camera: no camera".
	 */
	public static final String EXCEPTION_ADD_CAMERA_LABEL = "Exception adding image from camera: ";
	public static final String EXCEPTION_NULL_TMPFILE_ACTION = "null_tmp_file";
	public static final String EXCEPTION_NULL_TMPFILE_LABEL = "Tmp file is null";

	
	
	
	
}
