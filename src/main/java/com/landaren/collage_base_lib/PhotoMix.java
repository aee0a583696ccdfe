/*
 * Runs the main collage editing screen. It owns the canvas view and wires the buttons, popup menus
 * and config panel to it. The image, stamp and collage choosers, the camera, the crop screen and
 * the editors are started with startActivityForResult, and onActivityResult sends each returned
 * request code to the canvas. Before most of these screens start, the screen orientation is locked
 * to the current one, and allowRotationDelayed unlocks it 250 ms after the result returns. onStart
 * builds the storage folders, the preference-driven settings, the config popup and the shake
 * detector, so it must run before onResume and onPause use them. Rendering, multi-photo adding and
 * collage restoring run as AsyncTasks with progress dialogs, and collages are saved as JSON files
 * with a scaled JPEG thumbnail beside each one.
 */
package com.landaren.collage_base_lib;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.bugsense.trace.BugSenseHandler;
import com.droid4you.util.cropimage.CropImage;
import com.flurry.android.FlurryAgent;
import com.landaren.collage.CollageAboutDialog;
import com.landaren.multiimagechooser.MultiImageChooserActivity;
import com.landaren.texttobitmap.TextToBitmapActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Besides being the activity, it listens to the border size seek bar in the config popup, which it
 * registers with itself in setupPreferencesValues.
 */
public class PhotoMix extends Activity implements android.widget.SeekBar.OnSeekBarChangeListener {
	/**
	 * Keys of the collage JSON written by collageToJSONString and read back through
	 * decodeJSONFromFilename; renaming one makes collages saved earlier unreadable under the new
	 * key.
	 */
	public static final String JSON_LENGTH = "n_photos";
	public static final String JSON_PHOTOS_ARRAY = "values";
	public static final String JSON_BORDER_COLOR = "border_color";
	public static final String JSON_BACKGROUND = "background";
	public static final String JSON_BACKGROUND_COLOR = "background_color";
	public static final String JSON_IS_STAMP = "is_stamp";
	public static final String JSON_IS_BLOCKED = "is_blocked";
	public static final String JSON_IS_TEXT = "is_text";
	public static final String JSON_ORIENTATION = "target_orientation";
	public static final String JSON_FILENAME = "filename";
	public static final String JSON_ROTATION = "rotation";
	public static final String JSON_SCALE = "scale";
	public static final String JSON_POS_Y = "pos_y";
	public static final String JSON_POS_X = "pos_x";
	public static final String JSON_BORDER_SIZE = "border_size";
	/**
	 * Border width used when no value has been stored under BORDER_SIZE_PREFKEY; the seek bar
	 * starts at this value.
	 */
	public static final int DEFAULT_BORDER_SIZE = 10;
	public static final String TAG = "Collage";
	/**
	 * Publically accessible directory for Collage files, set at startup
	 */
	public static String COLLAGE_DIR = "Collage";

	/**
	 * Names of subfolders created under COLLAGE_DIR by createCollageSubdir, each with a .nomedia
	 * marker.
	 */
	public static final String CAMERA_DIR = "camera";
	public static final String SAVED_DIR = "saved";
	public static final String CACHE_IMAGES_DIR = "cache";
	public static final String TEXT_DIR = "Text";
	/**
	 * ARGB values with full alpha: the border defaults to opaque white and the background to
	 * opaque black.
	 */
	public final static int DEFAULT_BORDER_COLOR = 0xffffffff;
	public final static int DEFAULT_BACKGROUND_COLOR = 0xff000000;
	/**
	 * Shared preference keys for values that this screen reads at start and writes when the user
	 * changes them.
	 */
	public static final String BACKGROUND_COLOR_PREFKEY = "backgroundColor";
	public static final String BORDER_COLOR_PREFKEY = "imageBorderColor";

	public static final String BORDER_SIZE_PREFKEY = "imageBorderSize";
	public static final String HELPERS_PREFKEY = "helpers";
	public static final String TUTORIAL_DONE_PREFKEY = " tutorialDone";
	private static final String MULTITOUCH_ASKED_PREFKEY = "useMultitouchAsked";

	/**
	 * Upper bound used by elegirMultipleImagen when the chooser is limited: the chooser is told
	 * how many more photos fit, this number minus those already on the canvas.
	 */
	protected int MAX_FREE_PHOTOS = 3;

	/**
	 * Shake sensitivity used when the sensitivity preference has never been stored; it is passed
	 * to CollageShaker.setSensitivity.
	 */
	public static final int SENSITIVITY_DEFAULT = 2;
	/**
	 * Intent extra that tells the preferences screen whether the device supports shaking, so it
	 * can use hasAccel.
	 */
	public static final String HAS_ACCEL_EXTRA = "HASACCEL";
	/**
	 * Dialog default text size
	 */
	private static final int DIALOG_TEXT_SIZE = 16;

	/**
	 * Copies of preference values, refreshed by updatePreferencesValues; keepPhotoImage decides
	 * whether camera shots are also copied to the public camera folder.
	 */
	private boolean keepPhotoImage;
	private boolean shakeToRearrange;
	private int shakeToRearrangeSensitivity;
	/**
	 * Popups kept as fields so onConfigurationChanged can dismiss them before the layout rotates;
	 * the add and item popups are rebuilt each time they open.
	 */
	private QuickAction popAddMenu;
	private QuickAction popAltMenu;
	private QuickAction popConfigMenu;

	// /////////////////////////////////////////////////////////////////////
	//
	// Result values for activity startActivityForResult calls
	//
	// /////////////////////////////////////////////////////////////////////

	private final int ALT_MENU_RESULT = 12345;
	/**
	 * These numbers equal the platform's Configuration.ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
	 * and ORIENTATION_SQUARE, so they are compared directly with the orientation field, which
	 * holds Configuration values.
	 */
	public static final int PORTRAIT = 1;
	public static final int LANDSCAPE = 2;
	public static final int SQUARE = 3;
	/**
	 * Prefix of every generated image name, which is followed by getDateTime and an extension.
	 */
	public static final String IMAGE_PREFIX = "Collage_";

	/**
	 * Static so the static name helpers can use it; it is set only by createCollageSavingDirs, and
	 * before that new names get no parent folder.
	 */
	private static File cacheDir;

	/**
	 * Request codes for startActivityForResult; each must be unique because onActivityResult uses
	 * the code alone to pick the handler.
	 */
	private final int IMAGE_CHOOSE_RESULT = 12346;
	private final int IMAGE_CAMERA_RESULT = 12347;
	private final int IMAGE_BACKGROUND_CROP_RESULT = 12348;
	private final int IMAGE_CROP_RESULT = 12349;
	private final int STAMP_CHOOSE_RESULT = 12350;
	private final int IMAGE_MULTIPLE_RESULT = 12351;
	private final int ADD_TEXT_RESULT = 12352;
	private final int EDIT_TEXT_RESULT = 12353;
	private final int LOAD_COLLAGE_RESULT = 12354;
	private final int AVIARY_RESULT = 12355;
	private File cameraDir;
	private File savingDir;

	/**
	 * Path returned by the last ImageSaver.save; shareImage attaches this file.
	 */
	private String savedFilename = "";
	/**
	 * Static handler built on the UI thread in onCreate; it runs the stamp steps for
	 * HANDLER_SHOW_STAMPS and HANDLER_STAMPS_CONTINUE messages and carries the delayed rotation
	 * unlock.
	 */
	public static Handler mHandler;
	private View config_bg_color;
	private View config_border_color;
	private View config_menu;
	/**
	 * Media scanner helper: it is obtained on the first onResume, reconnected on later ones and
	 * disconnected in onPause, and camera copies are registered through it.
	 */
	private PhotoMixMediaScanner pmms;
	private SeekBar borderSizeBar;
	private ProgressDialog savingDialog;

	private TextView borderSizeLabel;

	private CheckBox checkboxHelpers;
	protected LienzoMultitouch lienzo;
	private boolean hasCamera;
	/**
	 * Path of the file the camera app was asked to write; it must survive until
	 * IMAGE_CAMERA_RESULT arrives, when the photo is added and possibly copied.
	 */
	private String TMPFILE_PATH = null;
	private CollageShaker shaker;
	private boolean hasAccel = false;
	private File textDir;

	/**
	 * Holds a Configuration orientation value (1 portrait, 2 landscape) and is refreshed in
	 * onCreate, onPause and onConfigurationChanged; -1 means not read yet.
	 */
	private int orientation = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// MemoryInfo is initialised with this context before any layout is inflated or image
		// loaded.
		super.onCreate(savedInstanceState);
		MemoryInfo.init(this);
		// Records the starting orientation so onConfigurationChanged can tell a real rotation from
		// other configuration changes.
		orientation = getResources().getConfiguration().orientation;

		// Requests a 32-bit window so the canvas is not shown in a 16-bit format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.main);
		// A HANDLER_STAMPS_CONTINUE message builds a fresh downloader and forces the download
		// dialog, even when all stamps are present.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_STAMPS:
					launchStampChooser();
					break;
				case HANDLER_STAMPS_CONTINUE:
					CollageStampDownloader csd = new CollageStampDownloader(PhotoMix.this);
					checkAndDownloadStamps(csd, true);
					break;
				default:
				}
			}
		};
	}

	/**
	 * Undoes what onResume set up, in reverse: the scanner connection and the shaker, and it
	 * closes the config popup, which was created in onStart.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// disconnect from the service during onStop (or onPause)
		pmms.disconnect();
		disableShaker();
		popConfigMenu.dismiss();
		// Saves the orientation at pause time so that, after resuming, the comparison in
		// onConfigurationChanged starts from the latest value.
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Closes the analytics session opened in onStart, so every start is paired with one end.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	/**
	 * The shaker is started only when onStart found an accelerometer and the shake preference is
	 * on.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// when your activity resumes and it's time to get the service back,
		if (pmms == null)
			pmms = PhotoMixMediaScanner.getInstance(this);
		else
			pmms.connect();
		enableShaker();

	}

	/**
	 * Runs on every start, so the folders, preferences, popup and shaker are rebuilt each time the
	 * activity comes back to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		String bugSenseID = "YOUR_BUGSENSE_API_KEY";
		BugSenseHandler.setup(this, bugSenseID);

		String flurryID;
		if (isFreeVersion(this)) {
			flurryID = "YOUR_FLURRY_FREE_API_KEY";
		} else {
			flurryID = "YOUR_FLURRY_API_KEY";
		}

		// Disable Flurry crash reporting
		FlurryAgent.setCaptureUncaughtExceptions(false);

		// The free and full builds report to different analytics keys, chosen by isFreeVersion
		// from the package name.
		FlurryAgent.onStartSession(this, flurryID);

		// Make sure the app folders exist
		if (storageOk()) { // external storage
			// COLLAGE_DIR becomes the absolute path of the Collage folder on external storage,
			// replacing the relative default, before any subfolder is created.
			String root_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File appDir = new File(root_path, "Collage");
			COLLAGE_DIR = appDir.getAbsolutePath();
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			// Creates the subfolders and cleans the cache; this must precede any use of cacheDir
			// or savingDir.
			createCollageSavingDirs();

		} else {
			// Without mounted storage an error dialog is shown, but onStart carries on; the
			// activity only finishes when OK is pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.error))
					.setMessage(R.string.error_no_sd_card)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PhotoMix.this.finish();
								}
							}).show();
		}

		// Sets lienzo and config_menu; both the cache cleaning on the next start and the popup
		// below need them.
		setupPreferencesValues();

		// The tutorial is marked done right after the offer is shown, so the offer appears once
		// whatever the answer.
		if (!isTutorialDone()) {
			suggestTutorial();
			setTutorialDone();
		}
		presentMultitouchFeature();

		// changelogMessage is used by its simple name without an import, so it lives in this
		// package.
		changelogMessage.show(this, null);
		// The shaker is built after the preferences are read so it gets the stored sensitivity;
		// hasAccel comes from it.
		shaker = new CollageShaker(this);
		shaker.setSensitivity(shakeToRearrangeSensitivity);
		hasAccel = shaker.supportsShaking();

		// Anchored to the config button, and given the inflated config_menu from
		// setupPreferencesValues as content.
		popConfigMenu = new QuickAction(findViewById(R.id.btn_config));
		popConfigMenu.setContentView(config_menu);
	}

	/**
	 * Queues ten copies of the same fixed path through the multi-add task.
	 */
	private void addTestFiles() {
		ArrayList<String> testFiles = new ArrayList<String>();
		for (int t = 0; t < 10; t++) {
			String f = new String("/mnt/sdcard/tmp/IMG_5098.JPG");
			testFiles.add(f);
		}
		addMultipleImages(testFiles);

	}

	/**
	 * Asks once whether to use multitouch: a yes sets the multitouch preference to true, and the
	 * asked flag is stored after either answer.
	 */
	private void presentMultitouchFeature() {
		boolean wasMultitouchPresented = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						MULTITOUCH_ASKED_PREFKEY, false);
		if (!wasMultitouchPresented) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.multitouch_question_title))
					.setMessage(R.string.multitouch_question_message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PreferenceManager
											.getDefaultSharedPreferences(
													PhotoMix.this)
											.edit()
											.putBoolean(
													PhotoMix.this
															.getString(R.string.preference_multitouch_key),
													true).commit();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}

							});
			AlertDialog multiTouchDialog = builder.create();

			multiTouchDialog.show();
			setDialogTextSize(multiTouchDialog);
		}
		// Written when the dialog is shown, not when it is answered, so dismissing the dialog
		// still counts as asked.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(MULTITOUCH_ASKED_PREFKEY, true).commit();
	}

	/**
	 * Reads the stored border size, background colour and helpers flag, inflates the config popup,
	 * and then pushes those values into the canvas and the popup widgets.
	 */
	private void setupPreferencesValues() {
		updatePreferencesValues();
		int currentBorderSize = PreferenceManager.getDefaultSharedPreferences(
				this).getInt(BORDER_SIZE_PREFKEY, DEFAULT_BORDER_SIZE);
		int bg_color = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(BACKGROUND_COLOR_PREFKEY, DEFAULT_BACKGROUND_COLOR);
		boolean helpersEnabled = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean(HELPERS_PREFKEY, false);

		lienzo = (LienzoMultitouch) findViewById(R.id.lienzo);
		// The canvas itself is notified of preference changes made later, for example from the
		// preferences screen.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(lienzo);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it becomes the content of a QuickAction popup, not part
		// of the main layout.
		config_menu = inflater.inflate(R.layout.config_menu, null);
		config_bg_color = config_menu.findViewById(R.id.config_bg_color);
		config_border_color = config_menu.findViewById(R.id.config_border_color);

		borderSizeBar = (SeekBar) config_menu.findViewById(R.id.border_size_bar);
		borderSizeBar.setOnSeekBarChangeListener(this);

		checkboxHelpers = (CheckBox) config_menu.findViewById(R.id.cb_show_helper);
		checkboxHelpers.setChecked(helpersEnabled);

		borderSizeLabel = (TextView) config_menu.findViewById(R.id.borderSizeLabel);
		// The label needs borderSizeLabel, found just above; the seek bar itself is set later,
		// once the canvas colours are in place.
		updateSeekBarTitle(currentBorderSize);

		int border_color = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(BORDER_COLOR_PREFKEY, DEFAULT_BORDER_COLOR);

		lienzo.setBorderColor(border_color);
		lienzo.setHelpersEnabled(helpersEnabled);
		// The default colour is set first and the stored one second, so the canvas ends with the
		// stored colour.
		lienzo.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
		lienzo.setBackgroundColor(bg_color);

		// The swatches copy the canvas colours back, so they show what the canvas holds rather
		// than the raw preference values.
		config_bg_color.setBackgroundColor(lienzo.getBackgroundColor());
		config_border_color.setBackgroundColor(lienzo.getBorderColor());
		// The seek bar calls onProgressChanged when the value changes, which applies the border
		// size to the canvas and updates the label.
		borderSizeBar.setProgress(currentBorderSize);

		lienzo.refresh();

		// hasCamera is also read by showAddImageMenu to decide whether to offer the camera item.
		hasCamera = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
		if (!hasCamera) // Without a camera, the camera option is left out of
						// the add menu
			Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Resource-based keys are shared with the preferences screen; defaults: keep photos on, shake
	 * off, sensitivity SENSITIVITY_DEFAULT.
	 */
	private void updatePreferencesValues() {
		String prefKeyKeep = getResources().getString(R.string.preference_keep_photo_key);
		keepPhotoImage = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(prefKeyKeep, true);

		String prefKeyShake = getResources().getString(
				R.string.preference_shake_to_arrange_key);
		shakeToRearrange = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(prefKeyShake, false);

		String prefShakeSensitivityKey = getResources().getString(R.string.preference_shake_to_arrange_sensitivity_key);
		shakeToRearrangeSensitivity = PreferenceManager
				.getDefaultSharedPreferences(this).getInt(prefShakeSensitivityKey, SENSITIVITY_DEFAULT);

	}

	/**
	 * The null check covers calls before onStart has built the shaker.
	 */
	private void disableShaker() {
		if (shaker != null)
			shaker.stop();
	}

	/**
	 * Both conditions must hold: a device without an accelerometer never starts the shaker, even
	 * when the preference is on.
	 */
	private void enableShaker() {
		if (hasAccel && shakeToRearrange)
			shaker.start();
	}

	private void setTutorialDone() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(TUTORIAL_DONE_PREFKEY, true).commit();
	}

	private void suggestTutorial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.tutorial_title))
		.setMessage(R.string.tutorial_suggestion)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startTutorial();
					}
				}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}

						});
		AlertDialog alert = builder.create();
		alert.show();

		// setDialogTextSize needs the dialog to be showing, so it is shown first.
		setDialogTextSize(alert);
	}
	/**
	 * Shows the dialog if needed and shrinks the message text of long
	 * messages to the default dialog text size
	 */
	public static void setDialogTextSize(AlertDialog alert) {
		// The message view exists only after the dialog is shown, so an unshown dialog is shown
		// first; callers may pass a dialog that was only created. Messages over 40 characters drop
		// to DIALOG_TEXT_SIZE dip, and shorter ones keep the theme size.
		if (!alert.isShowing())
			alert.show();
		TextView text = (TextView) alert.findViewById(android.R.id.message);
		if (text.getText().length() > 40)
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DIALOG_TEXT_SIZE);
	}

	protected void startTutorial() {
		Intent tutorial = new Intent(this, CollageVideoTutorials.class);
		startActivity(tutorial);
	}

	/**
	 * Reads the same key that setTutorialDone writes; false until the first offer.
	 */
	private boolean isTutorialDone() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TUTORIAL_DONE_PREFKEY, false);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only media gives false.
	 */
	private static boolean storageOk() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Builds the item popup for the selected canvas item. Text items get the edit-text entry,
	 * other non-stamp items get the image editor entry, and stamps get neither. The lock entry's
	 * label and icon reflect the lock state at build time, which is why the popup is rebuilt each
	 * time it opens.
	 */
	private void setupQuickAltMenuAction(final QuickAction quickAltMenuAction) {
		ActionItem optionToTop = new ActionItem();
		ActionItem optionToBottom = new ActionItem();
		ActionItem optionDeleteAll = new ActionItem();
		ActionItem optionDeleteImage = new ActionItem();
		ActionItem optionToggleBlock = new ActionItem();
		ActionItem optionEditText = new ActionItem();
		ActionItem optionAviary = new ActionItem();

		Resources res = getResources();

		optionToTop.setTitle(getString(R.string.alt_menu_bring_to_front));
		optionToTop.setIcon(res.getDrawable(R.drawable.alt_menu_to_top));
		optionToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				lienzo.currentToTop();
			}
		});

		optionToBottom.setTitle(getString(R.string.alt_menu_send_to_bottom));
		optionToBottom.setIcon(res.getDrawable(R.drawable.alt_menu_to_bottom));
		optionToBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				lienzo.currentToBottom();
			}
		});

		optionDeleteAll.setTitle(getString(R.string.alt_menu_delete_all));
		optionDeleteAll.setIcon(res.getDrawable(R.drawable.alt_menu_delete_all));
		optionDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				confirmClear();
			}
		});

		optionDeleteImage.setTitle(getString(R.string.alt_menu_delete_image));
		optionDeleteImage.setIcon(res.getDrawable(R.drawable.alt_menu_delete));
		optionDeleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				lienzo.deleteCurrentImage();
			}
		});

		// The label and icon name the opposite of the current state: a locked item offers unlock.
		String blockingString = getString(lienzo.isCurrentLocked() ? R.string.alt_menu_unlock_image
				: R.string.alt_menu_lock_image);
		Drawable icon = res.getDrawable(lienzo.isCurrentLocked() ? R.drawable.alt_menu_unlock
				: R.drawable.alt_menu_lock);

		optionToggleBlock.setTitle(blockingString);
		optionToggleBlock.setIcon(icon);
		optionToggleBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				lienzo.toggleCurrentImageBlock();
			}
		});

		optionEditText.setTitle(getString(R.string.alt_menu_edit_text));
		optionEditText.setIcon(res.getDrawable(R.drawable.alt_menu_edit_text));
		optionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				// The cast only runs for text items, because this entry is added only when the
				// current item is a TextImage.
				TextImage im = (TextImage) lienzo.getLastCurrentPhoto();
				Intent intent = new Intent(PhotoMix.this,
						TextToBitmapActivity.class);
				intent = im.fillIntentWithData(intent);
				intent.putExtra("com.landaren.texttobitmap.editing", true);
				// When fullTextEdition is true, the text editor is told to open in its full
				// version.
				if (fullTextEdition())
					intent.putExtra("com.landaren.texttobitmap.fullversion", true);

				// Orientation is locked so the edited text returns to the same layout;
				// EDIT_TEXT_RESULT unlocks it after the replace.
				allowRotation(false);
				startActivityForResult(intent, EDIT_TEXT_RESULT);
			}
		});

		optionAviary.setTitle(getString(R.string.alt_menu_aviary));
		optionAviary.setIcon(res.getDrawable(R.drawable.alt_menu_edit_text));
		optionAviary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAltMenuAction.dismiss();
				aviaryEdit();
			}
		});

		// The order of addActionItem calls sets the order shown: front, back, the type-specific
		// entry, lock, delete and delete all.
		quickAltMenuAction.addActionItem(optionToTop);
		quickAltMenuAction.addActionItem(optionToBottom);
		if (lienzo.getCurrentPhoto() instanceof TextImage)
			quickAltMenuAction.addActionItem(optionEditText);
		else if (!(lienzo.getCurrentPhoto() instanceof TextImage)
				&& !(lienzo.getCurrentPhoto() instanceof Stamp)) {
			quickAltMenuAction.addActionItem(optionAviary);
		}
		quickAltMenuAction.addActionItem(optionToggleBlock);
		quickAltMenuAction.addActionItem(optionDeleteImage);
		quickAltMenuAction.addActionItem(optionDeleteAll);
	}

	/**
	 * Sends the selected photo to the external image editor, which writes to a new cache file
	 * named by getNewPhotoMixCacheFilename. AVIARY_RESULT then points the photo at that file.
	 */
	protected void aviaryEdit() {
		String originalFilename = lienzo.getLastCurrentPhoto().fileName;
		Uri original = Uri.parse("file://" + originalFilename);

		Intent newIntent = new Intent(this, FeatherActivity.class);
		newIntent.setData(original);
		newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");

		String newFilename;
		// Stamps and text images are saved as PNG, which keeps an alpha channel; photos use JPEG.
		// Quality 100 is asked for either way.
		if (lienzo.getLastCurrentPhoto() instanceof Stamp
				|| lienzo.getLastCurrentPhoto() instanceof TextImage) {
			newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
			newFilename = getNewPhotoMixCacheFilename(".png").getPath();
		} else {
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newFilename = getNewPhotoMixCacheFilename(".jpg").getPath();
		}
		newIntent.putExtra("output", Uri.parse("file://" + newFilename));
		newIntent.putExtra("output-quality", 100);
		// Limits the editor to these tools.
		newIntent.putExtra("tools-list",
				 new String[] {
					"ENHANCE", "BRIGHTNESS", "SATURATION", "CONTRAST",
					"CROP", "ADJUST", "EFFECTS",
					"SHARPNESS",
					"RED_EYE",
					"DRAWING",
					"TEXT",
					"MEME",
					"SHARPEN",
					"WHITEN",
					"BLEMISH"
					});
		newIntent.putExtra("effect-enable-fast-preview", true);

		// Locked until AVIARY_RESULT or a cancel calls allowRotationDelayed.
		allowRotation(false);
		startActivityForResult(newIntent, AVIARY_RESULT);
	}

	/**
	 * The popup is anchored to the menu view and stored in popAltMenu so rotation or
	 * dismissActionMode can close it.
	 */
	public void launchAltMenu3() {

		final QuickAction quickAltMenuAction = new QuickAction(findViewById(R.id.menu));
		popAltMenu = quickAltMenuAction;
		setupQuickAltMenuAction(quickAltMenuAction);
		quickAltMenuAction.show();

	}

	/**
	 * The dialog cannot be cancelled with back; only yes clears the canvas.
	 */
	private void confirmClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getResources().getString(R.string.msg_sure_clear);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								lienzo.clear(true);
							}
						}).setNegativeButton(android.R.string.no, null);
		AlertDialog alert = builder.create();
		setDialogTextSize(alert);
	}

	/**
	 * With crop set, the picked image is routed to the crop step for the background instead of
	 * being added as a photo.
	 */
	private void elegirImagen(boolean crop) {
		allowRotation(false);

		Intent imageChooser = new Intent();
		int resultCode = IMAGE_CHOOSE_RESULT;
		if (crop)
			resultCode = IMAGE_BACKGROUND_CROP_RESULT;
		imageChooser.setType("image/*");
		imageChooser.setAction(Intent.ACTION_GET_CONTENT);
		imageChooser.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(Intent.createChooser(imageChooser, getResources()
				.getString(R.string.imageChooserTitle)), resultCode);
	}

	/**
	 * Locking pins the current orientation; unlocking hands orientation back to the sensor.
	 */
	private void allowRotation(boolean allow) {
		if (allow)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			fixOrientation();
	}

	/**
	 * getRotation turns the Configuration value into the matching ActivityInfo screen orientation.
	 */
	private void fixOrientation() {
		int currentRotation = getRotation();
		setRequestedOrientation(currentRotation);
	}
	/**
	 * Landscape and square both give SCREEN_ORIENTATION_LANDSCAPE; portrait and any other value
	 * give portrait.
	 */
	private int getRotation() {
    	
		int orientation = getResources().getConfiguration().orientation;
		int currentRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				|| orientation == Configuration.ORIENTATION_SQUARE)
			currentRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			currentRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		return currentRotation;
    }

	/**
	 * Crops a picked image into a new file in COLLAGE_DIR, and IMAGE_CROP_RESULT then sets it as
	 * the canvas background.
	 */
	private void launchCropImageIntent(String filename) {
		Intent intent = new Intent(this, CropImage.class);
		File resultFile = getNewPhotoMixFilename(false);
		Uri outputFile = Uri.fromFile(resultFile);

		int outputX;
		int outputY;
		// Output size follows the orientation: portrait (1) asks for 1024x1700 and any other value
		// for 1700x1024.
		if (this.orientation == PORTRAIT) {
			outputX = 1024;
			outputY = 1700;
		} else {
			outputX = 1700;
			outputY = 1024;
		}

		intent.putExtra("image-path", filename);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// The aspect ratio is the canvas width to height, so the crop matches the canvas shape;
		// for example, an 800x1200 canvas gives 2:3.
		intent.putExtra("aspectX", lienzo.getWidth());
		intent.putExtra("aspectY", lienzo.getHeight());
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
		startActivityForResult(intent, IMAGE_CROP_RESULT);
	}

	public void elegirImagen(View v) {
		elegirImagen(false);
	}

	/**
	 * The shot goes to a new dated file in the camera subfolder of COLLAGE_DIR; its path is kept
	 * in TMPFILE_PATH for the result.
	 */
	public void imageFromCamera(View ignored) {
		allowRotation(false);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = getNewPhotoMixFilename(true);
		TMPFILE_PATH = f.getAbsolutePath();
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TMPFILE_PATH)));
		startActivityForResult(i, IMAGE_CAMERA_RESULT);// gets the temporal
														// image
	}

	/**
	 * Only RESULT_OK results are dispatched by request code; any other result only schedules the
	 * rotation unlock.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Image adds report bad files and out-of-memory errors with toasts, and the rest of the
		// case still runs.
		if (resultCode == Activity.RESULT_OK) {
			String fileName = null;
			switch (requestCode) {
			case IMAGE_CHOOSE_RESULT:
				fileName = filenameFromUri(data);
				try {
					lienzo.addPhoto(fileName, 2, true);
				} catch (InvalidImageException | FileNotFoundException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.error_oom),
							Toast.LENGTH_LONG).show();
				}

				allowRotationDelayed();
				FlurryAgent.logEvent("Add Image");
				break;

			// The camera writes to TMPFILE_PATH, which is why no data intent is read here.
			case IMAGE_CAMERA_RESULT:
				try {
					lienzo.addPhoto(TMPFILE_PATH, 2, true);
				} catch (InvalidImageException | FileNotFoundException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.error_oom),
							Toast.LENGTH_LONG).show();
				}
				// When keeping photos, the shot is also copied to the public camera folder and,
				// when the copy succeeded, handed to the media scanner.
				if (keepPhotoImage) {
					String dstFile = saveImageToCameraDir(TMPFILE_PATH);
					if (dstFile != null)
						pmms.add(dstFile);
				}

				allowRotationDelayed();
				FlurryAgent.logEvent("Add from Camera");
				break;

			// The first of two steps: the chosen file goes on to cropping, and rotation stays
			// locked until the crop returns.
			case IMAGE_BACKGROUND_CROP_RESULT:
				fileName = filenameFromUri(data);
				launchCropImageIntent(fileName);
				break;
			case IMAGE_CROP_RESULT:
				// The crop screen returns the output path as a URI string in the intent action,
				// not in the data field.
				Uri u = Uri.parse(data.getAction());
				String f = u.getPath();
				setBackgroundImage(f);
				allowRotationDelayed();
				break;
			case STAMP_CHOOSE_RESULT:
				String stampFilename = data.getExtras().getString("STAMP");
				lienzo.addStamp(stampFilename);
				allowRotationDelayed();
				FlurryAgent.logEvent("Add Stamp");
				break;
			// Adding runs in AddMultipleImagesTask, whose onPostExecute unlocks rotation; the
			// stats record the phone's total image count and the number picked.
			case IMAGE_MULTIPLE_RESULT:
				ArrayList<String> al = data.getExtras().getStringArrayList(
						"MULTIPLEFILENAMES");
				addMultipleImages(al);
				Map<String, String> images_stat = new HashMap<String, String>();
				images_stat.put("Number of images in phone", Integer
						.toString(data.getExtras().getInt("TOTALFILES")));
				images_stat.put("Number of images selected",
						Integer.toString(al.size()));
				FlurryAgent.logEvent("Add multiple images", images_stat);
				break;

			case ADD_TEXT_RESULT:

				addTextFromIntent(data);
				FlurryAgent.logEvent("Add Text");
				break;

			case EDIT_TEXT_RESULT:
				replaceTextImage(data);
				allowRotationDelayed();
				FlurryAgent.logEvent("Edit text");
				break;
			// Rotation is unlocked by the loader task when it finishes.
			case LOAD_COLLAGE_RESULT:
				proceedWithCollageLoading(data);
				break;
			// The edited file's path replaces the bitmap of the last selected photo.
			case AVIARY_RESULT:
				allowRotationDelayed();
				Uri mImageUri = data.getData();
				updateCurrentPhoto(mImageUri.getPath());
				FlurryAgent.logEvent("Edit image with Aviary");
				break;
			}
		} else {
			allowRotationDelayed();
		}
	}

	private void updateCurrentPhoto(String mImageFileName) {
		Photo2 current = lienzo.getLastCurrentPhoto();
		current.updateBitmap(mImageFileName);
	}

	/**
	 * Reads the file once to get the saved orientation and request it, then re-reads it in the
	 * loader task to rebuild the canvas. Each read error shows a toast and stops the load.
	 */
	private void proceedWithCollageLoading(Intent data) {
		String collageLoadFilename = data
				.getStringExtra("CollageLoadFilename");
		JSONObject object;
		try {
			object = decodeJSONFromFilename(collageLoadFilename);
		} catch (FileNotFoundException e1) {
			showErrorToast("Collage file not found!");
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			showErrorToast("Error reading collage file");
			e1.printStackTrace();
			return;
		} catch (JSONException e1) {
			showErrorToast("Error processing Collage file...");
			e1.printStackTrace();
			return;
		}

		/*
		 * restore orientation first, then load the photos
		 */
		try {
			int savedOrientation = object.getInt(JSON_ORIENTATION);
			rotateLienzoIfNeeded(savedOrientation);

		} catch (JSONException e) {
			e.printStackTrace();
			showErrorToast("Error getting orientation from Collage file...");
			return;
		}

		// The filename is passed as the single task parameter, params[0].
		new collageLoaderAsyncTask().execute(new String[] { collageLoadFilename });

	}

	private void showErrorToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * Recreates an edited text item in place: it saves the old item's position, rotation and
	 * scale, deletes it, adds the edited text, and applies those values to the new item.
	 */
	private void replaceTextImage(Intent data) {
		TextImage previousTextImage = (TextImage) lienzo.getLastCurrentPhoto();
		Point pos = previousTextImage.getPosition();
		float rot = previousTextImage.getRotation();
		float scale = previousTextImage.getScale();

		// The old item must be deleted before adding, since addText creates a new item rather than
		// updating one.
		lienzo.deleteCurrentImage();

		TextImage newTextImage = lienzo.addText(data);
		// The entry animation is cancelled so it does not override the restored position, rotation
		// and scale.
		newTextImage.cancelAnimation();
		newTextImage.setPosition(pos.x, pos.y);
		newTextImage.setRotation(rot);
		newTextImage.setScale(scale);
		newTextImage.updateAll();
		lienzo.refresh();

	}

	private void addTextFromIntent(Intent data) {
		lienzo.addText(data);
	}

	/**
	 * The 250 ms delay lets the returned screen settle in the locked orientation before the sensor
	 * may rotate it.
	 */
	private void allowRotationDelayed() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				allowRotation(true);
			}
		}, 250);
	}

	/**
	 * An empty list starts no task, so no progress dialog is shown.
	 */
	private void addMultipleImages(ArrayList<String> al) {
		if (al.size() > 0) {
			new AddMultipleImagesTask(al.size()).execute(al);
		}
	}

	/**
	 * Prefers the file path stored in the media database, and falls back to the URI's own path
	 * when the lookup throws a NullPointerException.
	 */
	private String filenameFromUri(Intent data) {
		String fileName;
		try {
			fileName = getRealPathFromURI(data.getData());
		} catch (NullPointerException e) {
			// Not a media content URI, so its path is used directly
			fileName = data.getData().getPath();
		}
		return fileName;
	}

	/**
	 * Adds photos one by one off the UI thread, with a non-cancelable horizontal progress dialog
	 * whose maximum is the number of files. It stops at the first failure and returns a code that
	 * onPostExecute turns into a toast.
	 */
	class AddMultipleImagesTask extends
			AsyncTask<ArrayList<String>, Integer, Integer> {
		ProgressDialog progressDialog;
		private static final int OK = 0;
		int nImages;
		private static final int ERROR_OOM = 1;
		private static final int ERROR_INVALID_IMAGE = 2;

		public AddMultipleImagesTask(int nImages) {
			this.nImages = nImages;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PhotoMix.this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(nImages);
			progressDialog.setProgress(0);
			progressDialog.setTitle(R.string.dialog_adding_images_title);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(ArrayList<String>... params) {
			// Only params[0] is used; addPhoto is called with false here, unlike the single-image
			// path.
			ArrayList<String> al = params[0];
			for (int t = 0; t < al.size(); t++) {
				try {
					lienzo.addPhoto(al.get(t), 2, false);
				} catch (InvalidImageException | FileNotFoundException e) {
					// Reported from onPostExecute, on the UI thread
					e.printStackTrace();
					// Photos before the failing one stay on the canvas; for example, with 5 files
					// and a bad third, the bar stops at 2/5.
					return ERROR_INVALID_IMAGE;
				} catch (OutOfMemoryError e) {
					return ERROR_OOM;
				}
				// Counts the photos added so far, so after the last photo the bar shows nImages of nImages.
				publishProgress(t + 1);
			}
			return OK;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each update redraws the canvas so photos appear as they are added, and asks for
			// garbage collection between images.
			int progress = values[0];
			progressDialog.setProgress(progress);
			progressDialog.setMessage(String.format("%d/%d", progress, nImages));
			lienzo.refresh();
			System.gc();
		}

		@Override
		protected void onPostExecute(Integer res) {

			progressDialog.dismiss();
			// OK shows no toast; every outcome ends with the rotation unlock.
			switch (res) {
			case ERROR_OOM:
				Toast.makeText(
						PhotoMix.this,
						PhotoMix.this.getResources().getString(R.string.error_oom),
						Toast.LENGTH_LONG).show();
				break;
			case ERROR_INVALID_IMAGE:
				Toast.makeText(PhotoMix.this, R.string.invalid_image_file,
						Toast.LENGTH_LONG).show();
				break;
			}
			allowRotationDelayed();
		}

	}

	/**
	 * One handler serves both swatches, telling them apart by view id. The alpha slider is hidden
	 * for the background and shown for the border.
	 */
	public void chooseColor(final View v) {
		int currentColor;
		if (v.getId() == R.id.config_bg_color)
			currentColor = lienzo.getBackgroundColor();
		else
			currentColor = lienzo.getBorderColor();
		final ColorPickerDialog d = new ColorPickerDialog(this,
				currentColor);
		d.setAlphaSliderVisible(v.getId() != R.id.config_bg_color);

		d.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int color = d.getColor();
				if (v.getId() == R.id.config_bg_color) {
					// With a background image set, the user is asked before the image is replaced
					// by the colour.
					if (lienzo.hasBackgroundImage()) {
						askBgColorImage(color);
					} else
						lienzo.setBackgroundColor(color);
				} else if (v.getId() == R.id.config_border_color)
					lienzo.setBorderColor(color);
				// The swatch takes the new colour even when the background question is still open
				// or later answered no.
				v.setBackgroundColor(color);
			}
		});

		d.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		d.show();
	}

	/**
	 * A yes clears the background image before setting the colour; a no leaves both unchanged.
	 */
	protected void askBgColorImage(final int color) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.msg_bg_color_title))
				.setMessage(R.string.msg_bg_color)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								lienzo.clearBackgroundImage();
								lienzo.setBackgroundColor(color);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog alert = builder.create();
		setDialogTextSize(alert);
	}

	public void toggleConfigMenu(View v) {
		popConfigMenu.showLikeQuickAction();
	}

	public void toggleDebug(View ignored) {
		lienzo.toggleDebug();
	}

	/**
	 * Applies the checkbox state to the canvas and stores it under HELPERS_PREFKEY for the next
	 * start.
	 */
	public void toggleHelper(View ignored) {
		boolean status = checkboxHelpers.isChecked();
		lienzo.setHelpersEnabled(status);
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(HELPERS_PREFKEY, status).commit();
	}

	/**
	 * Pattern yyyyMMdd-HHmmss, in local time with one-second resolution, so two names made within
	 * the same second are equal.
	 */
	public static String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * The export is logged only for a non-empty canvas; saveCanvas(false) then shows the
	 * empty-canvas toast itself.
	 */
	public void saveCanvas(View ignored) {
		if (lienzo.hasPhotos()) {
			FlurryAgent.logEvent("Export Image", getLienzoStatsMap());
		}
		saveCanvas(false);
	}

	/**
	 * Counts stamps, texts and images on the canvas as strings for the analytics events.
	 */
	private Map<String, String> getLienzoStatsMap() {
		Map<String, String> lienzo_stats = new HashMap<String, String>();
		lienzo_stats.put("Number of stamps in Collage",
				String.valueOf(lienzo.getNumberOfStamps()));
		lienzo_stats.put("Number of text in Collage",
				String.valueOf(lienzo.getNumberOfText()));
		lienzo_stats.put("Number of images in Collage",
				String.valueOf(lienzo.getNumberOfImages()));
		return lienzo_stats;
	}

	/**
	 * The shaker is stopped for the duration of the save and restarted by the task when it
	 * finishes or is cancelled.
	 */
	private void saveCanvas(boolean share) {
		if (lienzo.hasPhotos()) {

			disableShaker();
			new SaveAndShareImage().execute(share);

		} else
			Toast.makeText(this, R.string.msg_empty_canvas,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Renders the canvas through ImageSaver in the background; the boolean parameter is passed
	 * through to onPostExecute to decide whether to share. Progress values are photo counts toward
	 * a maximum of the number of photos, and the negative codes carry errors to the UI thread.
	 */
	public class SaveAndShareImage extends AsyncTask<Boolean, Integer, Boolean> {
		
		/**
		 * Negative so they cannot be confused with a progress count, which is zero or more.
		 */
		private final int ERROR_SAVING_CODE_IO = -1;
		private final int ERROR_SAVING_CODE_OOM = -2;

		@Override
		protected void onPreExecute() {
			if (savingDialog != null)
				savingDialog = null;
			savingDialog = new ProgressDialog(PhotoMix.this);
			savingDialog.setMessage(getResources().getString(
					R.string.msg_image_saving));
			savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			savingDialog.setIndeterminate(false);
			// The maximum equals the number of photos, so the progress values sent through update
			// must count photos.
			savingDialog.setMax(lienzo.getNumberPhotos());
			savingDialog.setProgress(0);
			savingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean share = params[0];
			try {
				// ImageSaver gets the EXIF orientation string, the HD flag from saveInHd and this
				// task, so it can report progress through update.
				ImageSaver is = new ImageSaver(PhotoMix.this, lienzo,getExifOrientation(), saveInHd(), null);
				savedFilename = is.save(this);
			} catch (IOException e) {
				publishProgress(ERROR_SAVING_CODE_IO);
				// The error is published first, then cancel(false) makes the framework call
				// onCancelled instead of onPostExecute, so no saved toast or share follows a
				// failure.
				this.cancel(false);
			}catch (OutOfMemoryError e){
				publishProgress(ERROR_SAVING_CODE_OOM);
				this.cancel(false);
			}
			return share;
		}

		@Override
		protected void onProgressUpdate(Integer... v) {
			String message = new String();

			// Error codes close the progress dialog and explain the error; out-of-memory gets a
			// dialog and I/O errors a toast. Any other value is a progress count.
			switch (v[0]) {
			case ERROR_SAVING_CODE_OOM:
				savingDialog.dismiss();
				message = getString(R.string.msg_error_saving_oom);
				showOOMDialog(message);
				break;
			case ERROR_SAVING_CODE_IO:
				savingDialog.dismiss();
				message = getString(R.string.msg_error_saving_io);
				Toast.makeText(PhotoMix.this, message, Toast.LENGTH_LONG).show();
				break;
			default:
				savingDialog.setProgress(v[0]);
			}

		}

		private void showOOMDialog(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMix.this)
			.setTitle(
					getResources().getString(R.string.error))
					.setMessage(message)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			setDialogTextSize(alert);
		}

		/**
		 * Runs only after a save that was not cancelled; the share chooser opens only for
		 * save-and-share.
		 */
		@Override
		protected void onPostExecute(Boolean share) {
			savingDialog.dismiss();
			savingDialog.setProgress(0);
			Toast.makeText(PhotoMix.this,
					getResources().getString(R.string.msg_image_saved),
					Toast.LENGTH_SHORT).show();
			if (share) {
				shareImage();
			}
			enableShaker();
		}

		@Override
		protected void onCancelled() {
			// A failed save cancels the task; the shaker comes back as after a finished one.
			enableShaker();
		}

		/**
		 * Public path into publishProgress for ImageSaver, which runs on the background thread.
		 */
		public void update(int d) {
			publishProgress(d);
		}

	}

	/**
	 * The shaker is stopped while the question is open; the no and cancel paths restart it, and
	 * the yes path leaves it to the save task.
	 */
	public void shareImage(View ignored) {
		disableShaker();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getResources().getString(
				R.string.msg_save_before_sharing);
		builder.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								saveAndShare();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								enableShaker();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						enableShaker();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		setDialogTextSize(alert);
	}

	private void saveAndShare() {
		if (lienzo.hasPhotos()) {
			FlurryAgent.logEvent("Share Collage", getLienzoStatsMap());
		}
		saveCanvas(true);
	}

	/**
	 * Sends the last saved file as a JPEG stream through the share chooser; savedFilename starts
	 * as an empty string, so before any save the check passes.
	 */
	private void shareImage() {
		if (savedFilename != null) {
			String subject = getResources().getString(
					R.string.share_image_subject);
			String text = getResources().getString(R.string.share_image_text);

			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("image/jpeg");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_EMAIL, "");
			i.putExtra(android.content.Intent.EXTRA_TEXT, text);
			i.putExtra(android.content.Intent.EXTRA_STREAM, Uri
					.parse("file://" + savedFilename));
			startActivity(Intent.createChooser(i, getResources().getString(
					R.string.share_image_intent_title)));
		}
	}

	/**
	 * Same as the two-argument version with a .jpg extension.
	 */
	public static File getNewPhotoMixFilename(boolean fromCamera) {
		return getNewPhotoMixFilename(fromCamera, ".jpg");
	}
	/**
	 * Cache-folder counterpart of getNewPhotoMixFilename; the name is IMAGE_PREFIX, the time stamp
	 * and the given extension.
	 */
	public static File getNewPhotoMixCacheFilename(String extension) {

		String filename = IMAGE_PREFIX + getDateTime() +extension;
		File ret;

		ret = new File(cacheDir, filename);
		return ret;
	}
	
	/**
	 * Only the folder depends on fromCamera; the name is built the same way in both cases.
	 */
	public static File getNewPhotoMixFilename(boolean fromCamera,String extension) {

		String filename = IMAGE_PREFIX + getDateTime() + extension;
		File ret;

		// Camera captures go to the camera subfolder; COLLAGE_DIR itself is left unchanged.
		if (fromCamera)
			ret = new File(new File(COLLAGE_DIR, CAMERA_DIR), filename);
		else
			ret = new File(COLLAGE_DIR, filename);
		return ret;
	}

	/**
	 * Looks up the DATA column of the first row for the URI; managedQuery ties the cursor to this
	 * activity's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to
														// return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (ascending by name)
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Called when the activity handles configuration changes itself; only a real orientation
	 * change does work here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The popups are anchored to views in the old layout, so all three are dismissed before
		// rotating.
		if (orientation != newConfig.orientation) {
			int winWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			int winHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
			if (popConfigMenu != null)
				popConfigMenu.dismiss();
			if (popAddMenu != null)
				popAddMenu.dismiss();
			if (popAltMenu != null)
				popAltMenu.dismiss();

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rotateUI(LANDSCAPE);
				lienzo.rotate(LANDSCAPE, winWidth, winHeight);

			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				rotateUI(PORTRAIT);
				lienzo.rotate(PORTRAIT, winWidth, winHeight);

			}
			// Stored after the rotation so the next change is compared against the new value.
			orientation = newConfig.orientation;
		}

	}

	/**
	 * Animates the four bottom buttons from -90 to 0 degrees one after another: portrait walks
	 * them first to last and landscape last to first.
	 */
	private void rotateUI(int mode) {
		final int[] views = { R.id.btn_add, R.id.btn_save, R.id.btn_share,
				R.id.btn_config };

		int seq = 0;
		AnimationSet as = new AnimationSet(false);
		int t;
		int endIdx;
		int startAngle;
		int endAngle;
		int offset; // to decide whether t is increasing or decreasing
		if (mode == PORTRAIT) {
			t = 0;
			endIdx = views.length;
			startAngle = -90;
			endAngle = 0;
			offset = 1;
		} else {
			t = views.length - 1;
			endIdx = -1;
			startAngle = -90;
			endAngle = 0;
			offset = -1;
		}
		while (t != endIdx) {
			View v = findViewById(views[t]);
			// Only INVISIBLE views are skipped, and skipped views do not advance seq, so the
			// delays stay back to back.
			if (v.getVisibility() != View.INVISIBLE) {
				RotateAnimation rotate = new RotateAnimation(startAngle,
						endAngle, Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
				rotate.setDuration(250);
				// Each animation lasts 250 ms and starts 125 ms after the previous one; four
				// visible buttons start at 0, 125, 250 and 375 ms.
				rotate.setStartOffset(seq * 125);
				as.addAnimation(rotate);
				v.setAnimation(rotate);
				seq++;
			}
			t += offset;
		}
		as.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Passed to ImageSaver; subclasses may override it
	 */
	protected boolean saveInHd() {
		return true;
	}

	/**
	 * Returns the current orientation as an ExifInterface orientation value
	 */
	public String getExifOrientation() {
		String ret = "";
		// Compares a Configuration value with this class's LANDSCAPE and PORTRAIT, which share its
		// numbers; landscape maps to the EXIF normal tag and portrait to transpose.
		if (orientation == LANDSCAPE)
			ret = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
		else if (orientation == PORTRAIT) {
			ret = String.valueOf(ExifInterface.ORIENTATION_TRANSPOSE);
		}
		return ret;
	}

	/**
	 * Each known item id starts its action; the method returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.menu_show_tutorial) {
			FlurryAgent.logEvent("Show Tutorial");
			startTutorial();
		} else if (item.getItemId() == R.id.menu_preferences)
			showPreferencesActivity();
		else if (item.getItemId() == R.id.menu_support)
			showSupportSelectionDialog();
		else if (item.getItemId() == R.id.menu_about) {
			FlurryAgent.logEvent("Show About");
			showAbout();
		} else if (item.getItemId() == R.id.menu_background) {
			FlurryAgent.logEvent("Background Image");
			requestImageBackground();
		} else if (item.getItemId() == R.id.menu_save_collage) {
			FlurryAgent.logEvent("Save Collage");
			saveCollage(false);
		} else if (item.getItemId() == R.id.menu_load_collage) {
			FlurryAgent.logEvent("Load Collage");
			loadCollage();
		} else if (item.getItemId() == R.id.menu_changes) {
			FlurryAgent.logEvent("Show Last Changes");
			changelogMessage.showChangelogDialog(this);
		}
		return ret;
	}

	private void showSupportSelectionDialog() {
		sendEmail();
	}

	private void requestImageBackground() {
		elegirImagen(true);
	}

	private void showPreferencesActivity() {
		Intent preferencesIntent = new Intent(this,
				CollagePreferences.class);
		preferencesIntent.putExtra(HAS_ACCEL_EXTRA, hasAccel);
		startActivity(preferencesIntent);
	}

	/**
	 * Copies the camera shot into the public DCIM folder: into DCIM/Camera when it exists,
	 * otherwise into DCIM/100ANDRO, which is created if needed. It returns the new path, or null
	 * after a failed copy with a toast.
	 */
	private String saveImageToCameraDir(String filename) {
		File srcFile = new File(filename);

		String root_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File DCIMDir = new File(root_path, "DCIM");
		if (!DCIMDir.exists()) {
			DCIMDir.mkdirs();
		}

		File CameraDir = new File(DCIMDir, "Camera");
		File dstFile;

		if (CameraDir.exists())
			dstFile = new File(CameraDir, srcFile.getName());
		else {
			File androDir = new File(DCIMDir, "100ANDRO");
			if (!androDir.exists())
				androDir.mkdirs();
			dstFile = new File(androDir, srcFile.getName());
		}

		String ret;
		try {
			copyFile(srcFile, dstFile);
			ret = dstFile.getAbsolutePath();
		} catch (IOException e) {
			Toast.makeText(PhotoMix.this,
					getResources().getString(R.string.error_copy_camera_photo),
					Toast.LENGTH_LONG).show();
			ret = null;
		}
		return ret;

	}

	/**
	 * Creates the destination if missing, then copies the whole source through file channels; both
	 * channels are closed in finally, and a failure is rethrown to the caller.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			// Opening the output stream truncates an existing destination, so the result holds
			// only the source bytes.
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} catch (IOException e) {
			throw e;
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * The subject resource is a format string that receives the app name.
	 */
	public void sendEmail() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String subject = String.format(getString(R.string.email_subject),
				getString(R.string.app_name));

		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "support@collage-app.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		startActivity(Intent.createChooser(emailIntent, getResources()
				.getString(R.string.send_email_title)));
	}

	private void showAbout() {
		startActivity(new Intent(this, CollageAboutDialog.class));
	}

	public void randomRearrange() {
		lienzo.shakeIt();
	}

	/**
	 * Runs for user drags and for setProgress calls alike, so restoring a collage or reading
	 * preferences also reapplies the border to the canvas.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		lienzo.updateBorder(progress);
		updateSeekBarTitle(progress);
	}

	/**
	 * The label resource is a format string that receives the border size number.
	 */
	private void updateSeekBarTitle(int progress) {
		String t = String.format(
				getString(R.string.config_border_size_label), progress);
		borderSizeLabel.setText(t);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Free build detection compares the running package name with this exact string.
	 */
	public static String PACKAGE_FREE = "com.landaren.collagefree";

	public static boolean isFreeVersion(Context c) {
		return c.getPackageName().equals(PACKAGE_FREE);
	}

	public static boolean isFullVersion(Context c) {
		return !isFreeVersion(c);
	}

	/**
	 * Message codes understood by mHandler.
	 */
	public static final int HANDLER_SHOW_STAMPS = 0;
	public static final int HANDLER_STAMPS_CONTINUE = 1;

	/**
	 * On failure the canvas is left as it was and a toast is shown; on success it is redrawn.
	 */
	private void setBackgroundImage(String f) {
		if (!lienzo.setBackgroundImage(f))
			Toast.makeText(this, R.string.error_bg_image, Toast.LENGTH_SHORT)
					.show();
		else
			lienzo.refresh();
	}

	/**
	 * Builds the add popup anchored to the pressed button, storing it in popAddMenu so rotation
	 * can dismiss it. Each item closes the popup before starting its action.
	 */
	public void showAddImageMenu(View v) {
		final QuickAction qa = new QuickAction(v);
		popAddMenu = qa;
		ActionItem addImage = new ActionItem();
		ActionItem addMultipleImage = new ActionItem();
		ActionItem addCamera = new ActionItem();
		ActionItem addStamp = new ActionItem();
		ActionItem addText = new ActionItem();

		addImage.setTitle(getResources().getString(R.string.btn_label_gallery));
		addImage.setIcon(getResources().getDrawable(R.drawable.btn_gallery));
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.dismiss();
				elegirImagen(v);
			}
		});
		addMultipleImage.setTitle(getResources().getString(
				R.string.btn_label_gallery_multiple));
		addMultipleImage.setIcon(getResources().getDrawable(
				R.drawable.btn_gallery_multiple_normal));
		addMultipleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.dismiss();
				elegirMultipleImagen(false);
			}
		});
		if (hasCamera) {
			addCamera.setTitle(getResources()
					.getString(R.string.btn_label_camera));
			addCamera
					.setIcon(getResources().getDrawable(R.drawable.btn_camera));
			addCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qa.dismiss();
					imageFromCamera(v);
				}
			});
		}
		addStamp.setTitle(getResources().getString(R.string.btn_label_stamp));
		addStamp.setIcon(getResources().getDrawable(R.drawable.btn_stamp));
		addStamp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.dismiss();
				tryToMigrateStamps();
			}
		});

		addText.setTitle(getResources().getString(R.string.btn_label_text));
		addText.setIcon(getResources().getDrawable(R.drawable.btn_text_normal));
		addText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.dismiss();
				addText();
			}
		});

		// The camera item exists only on devices with a camera, as checked in
		// setupPreferencesValues.
		qa.addActionItem(addStamp);
		qa.addActionItem(addText);
		if (hasCamera)
			qa.addActionItem(addCamera);
		qa.addActionItem(addImage);
		qa.addActionItem(addMultipleImage);
		qa.show();
	}

	/**
	 * Stamps in the new format go straight to the download check; otherwise the user is asked
	 * whether to clear the stamp folder.
	 */
	protected void tryToMigrateStamps() {
		final CollageStampDownloader csd = new CollageStampDownloader(this);
		if (csd.inNewFormat()) {
			checkAndDownloadStamps(csd, false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMix.this)
					.setTitle(
							getResources().getString(
									R.string.stamps_migrate_title))
					.setMessage(getString(R.string.stamps_migrate_message))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									csd.clearStampsDirectory(true);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			AlertDialog alert = builder.create();
			setDialogTextSize(alert);
		}
	}

	/**
	 * Rotation is not locked here, and ADD_TEXT_RESULT does not unlock it.
	 */
	protected void addText() {
		Intent addTextIntent = new Intent(PhotoMix.this,
				TextToBitmapActivity.class);
		if (fullTextEdition())
			addTextIntent.putExtra("com.landaren.texttobitmap.fullversion", true);
		startActivityForResult(addTextIntent, ADD_TEXT_RESULT);
	}

	/**
	 * Override this method to choose whether the text editor is started in
	 * its full version
	 */
	protected boolean fullTextEdition() {
		return true;
	}

	/**
	 * The limited mode tells the chooser how many more photos fit; with MAX_FREE_PHOTOS 3 and one
	 * photo on the canvas, 2 is passed.
	 */
	protected void elegirMultipleImagen(boolean limited) {
		allowRotation(false);

		Intent multipleChooser = new Intent(this,MultiImageChooserActivity.class);
		if (limited) {
			int imagesLeft = MAX_FREE_PHOTOS - lienzo.getNumberPhotos();
			multipleChooser.putExtra("MAX_IMAGES", imagesLeft);
		}
		startActivityForResult(multipleChooser,IMAGE_MULTIPLE_RESULT);
	}

	/**
	 * The background colour is sent along to the chooser; rotation stays locked until
	 * STAMP_CHOOSE_RESULT.
	 */
	public void launchStampChooser() {
		allowRotation(false);
		Intent stampChooser = new Intent(this, CollageStampChooser.class);
		stampChooser.putExtra("BG_COLOR", lienzo.getBackgroundColor());
		startActivityForResult(stampChooser, STAMP_CHOOSE_RESULT);
	}

	/**
	 * With every stamp present and no force, the chooser opens directly; otherwise a dialog shows
	 * the total download size and starts the download on yes.
	 */
	private void checkAndDownloadStamps(final CollageStampDownloader csd,
			boolean force) {
		// Missing stamps, we ask the user for downloading them
		if (csd.allStampsDownloaded() && !force) { // Launch stamp chooser
			launchStampChooser();
		} else {
			String msg = String.format(getString(R.string.stamps_download_message),
					csd.getTotalDownloadSize());
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMix.this)
					.setTitle(
							getResources().getString(
									R.string.stamps_download_title))
					.setMessage(msg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									csd.downloadStamps();
								}
							}).setNegativeButton(android.R.string.no, null);
			AlertDialog alert = builder.create();
			alert.show();
			setDialogTextSize(alert);
		}

	}

	/**
	 * Creates the Collage folder and its four subfolders, then runs the cache cleaner. The saved
	 * folder is given with the files of photos now on the canvas, and the cache and text folders
	 * are added to it.
	 */
	private void createCollageSavingDirs() {
		String root_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File appDir = new File(root_path, "Collage");
		COLLAGE_DIR = appDir.getAbsolutePath();
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		cameraDir = createCollageSubdir(CAMERA_DIR);
		savingDir = createCollageSubdir(SAVED_DIR);
		cacheDir = createCollageSubdir(CACHE_IMAGES_DIR);
		textDir = createCollageSubdir(TEXT_DIR);
		
		// On the first start lienzo is still null, because setupPreferencesValues runs later, so
		// the list is empty; on later starts it holds the files of the photos shown.
		ArrayList<String> currentUsedFiles = new ArrayList<String>();
		if (lienzo!=null){
			for (Photo2 p:lienzo.getPhotos()){
				currentUsedFiles.add(p.fileName);
				
			}
		}
		
		CollageCacheDirCleaner cleaner = new CollageCacheDirCleaner(savingDir,currentUsedFiles);
		cleaner.addDir(cacheDir);
		cleaner.addDir(textDir);
		cleaner.clean();
	}

	/**
	 * Creates a subdir of the collage dir to put all the files into
	 * @param subDir
	 * @return the full path
	 */
	private File createCollageSubdir(String subDir) {
		File tmpDir = new File(COLLAGE_DIR, subDir);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		/*
		 * We create a .nomedia file so the files in this folder are not
		 * picked up as media
		 */
		File nomedia = new File(tmpDir, ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tmpDir;
	}

	/**
	 * The name is the time stamp, an underscore, the user's name and .collage, placed in the saved
	 * folder.
	 */
	protected File getCollageFile(String name) {
		String d = getDateTime();
		String s = String.format("%s_%s.collage", d, name);
		File ret = new File(savingDir.getAbsolutePath(), s);
		return ret;
	}

	/**
	 * Saves the current Collage to disk to be retrieved later
	 * 
	 * @param saveAndExit
	 *            Finishes the activity after saving (for instance, when saving
	 *            from the Exit dialog)
	 */
	private void saveCollage(final boolean saveAndExit) {
		if (!lienzo.hasPhotos()) {
			Toast.makeText(this, R.string.msg_empty_canvas, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setHint(R.string.save_dlg_text_hint);
		input.setSingleLine();
		builder.setView(input);
		builder.setTitle(R.string.save_dlg_title);

		builder.setPositiveButton(R.string.save_dlg_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed first; an empty name or one with a listed character
						// reopens the dialog, the second with a toast naming the character.
						String name = input.getText().toString().trim();
						if (name.length() > 0) {
							try{
								validateFilename(name);
								File collageFile = getCollageFile(name);
								saveCollageWithFilename(collageFile, saveAndExit);
							}catch (Exception e){
								Toast.makeText(PhotoMix.this, String.format(getString(R.string.error_collage_invalid_character),e.getMessage()), Toast.LENGTH_LONG).show();
								saveCollage(saveAndExit);
							}
						} else
							saveCollage(saveAndExit);
					}
					
					// Throws an exception whose message is the first listed character found in the
					// name.
					private void validateFilename(String name) throws Exception{
						
						final char[] ILLEGAL_CHARACTERS = new char[15];{ILLEGAL_CHARACTERS[0] = '/';ILLEGAL_CHARACTERS[1] = '\n';ILLEGAL_CHARACTERS[2] = '\r';ILLEGAL_CHARACTERS[3] = '\t';ILLEGAL_CHARACTERS[5] = '\f';ILLEGAL_CHARACTERS[6] = '`';ILLEGAL_CHARACTERS[7] = '?';ILLEGAL_CHARACTERS[8] = '*';ILLEGAL_CHARACTERS[9] = '\\';ILLEGAL_CHARACTERS[10] = '<';ILLEGAL_CHARACTERS[11] = '>';ILLEGAL_CHARACTERS[12] = '|';ILLEGAL_CHARACTERS[13] = '\"';ILLEGAL_CHARACTERS[14] = ':';}; 
						
						for (char c : ILLEGAL_CHARACTERS) {
							if (name.indexOf(c)!=-1)
								throw new Exception(String.valueOf(c));
						}
					}
				});
		builder.setNegativeButton(R.string.save_dlg_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The user has not put a name to the collage so, well, don't
				// save it
			}
		});
		builder.show();
	}

	/**
	 * Writes the JSON to the file, then writes the thumbnail and shows the result toast whatever
	 * the outcome; finishing depends only on the flag.
	 */
	private void saveCollageWithFilename(File filename, boolean finishActivity) {
		FileWriter fw;
		String resultMsg = getString(R.string.collage_saved_ok);

		try {
			String json = collageToJSONString();
			fw = new FileWriter(filename);
			try {
				fw.write(json);
			} finally {
				fw.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resultMsg = getString(R.string.collage_save_error_json);
		} catch (IOException e) {
			resultMsg = getString(R.string.collage_save_error_writing_file);
			e.printStackTrace();
		}
		createSavedThumbnail(filename);
		showErrorToast(resultMsg);
		if (finishActivity)
			finish();
	}

	/**
	 * Draws the canvas at 0.7 scale into an RGB_565 bitmap and writes it as a JPEG with quality 85
	 * beside the collage file. For example, an 800x1200 canvas gives 560x840.
	 */
	private void createSavedThumbnail(File filename) {
		String thumbFilename = filename.getAbsolutePath().replace(".collage",
				".jpg");
		final float SCALE = 0.7f;
		Bitmap thumb = Bitmap.createBitmap((int) (lienzo.getWidth() * SCALE),
				(int) (lienzo.getHeight() * SCALE), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(thumb);
		canvas.scale(SCALE, SCALE);
		lienzo.draw(canvas);
		OutputStream ofs = null;
		try {
			ofs = new FileOutputStream(thumbFilename);
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, ofs);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (ofs != null) {
			try {
				ofs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		thumb.recycle();
		System.gc();
	}

	/**
	 * Stores the optional background file name, both colours, the orientation and one JSON object
	 * per photo.
	 */
	private String collageToJSONString() throws JSONException {
		final JSONObject ret = new JSONObject();
		if (lienzo.hasBackgroundImage()) {
			String bgImageName = lienzo.getBackgroundImage().getFileName();
			ret.put(JSON_BACKGROUND, bgImageName);
		}
		ret.put(JSON_BACKGROUND_COLOR, lienzo.getBackgroundColor());
		ret.put(JSON_BORDER_COLOR, lienzo.getBorderColor());
		ret.put(JSON_ORIENTATION, orientation);

		// With org.json accumulate, the first photo is stored as a single object and later ones
		// turn the key into an array, so a one-photo collage has no array.
		for (Photo2 photo : lienzo.getPhotos()) {
			// Adds the photo to the JsonArray
			ret.accumulate(JSON_PHOTOS_ARRAY, photo.toJSON());
		}

		return ret.toString();
	}

	/**
	 * Rotation stays locked until the loader task finishes, or until a non-OK result comes back.
	 */
	private void loadCollage() {
		allowRotation(false);
		Intent intent = new Intent(this, CollageGallerySelector.class);			
		startActivityForResult(intent, LOAD_COLLAGE_RESULT);		
	}

	/**
	 * Reads the whole file into a byte array sized by the file length, with a single read call,
	 * and parses its first JSON value; the cast fails when that value is not an object.
	 */
	public static JSONObject decodeJSONFromFilename(String name)
			throws FileNotFoundException, IOException, JSONException {
		File f = new File(name);
		final InputStream is = new FileInputStream(f);
		final byte[] tmp = new byte[(int) f.length()];
		is.read(tmp);
		is.close();
		String loadedString = new String(tmp);
		JSONObject json = (JSONObject) new JSONTokener(loadedString)
				.nextValue();
		return json;
	}

	/**
	 * The saved value is a Configuration orientation; anything other than landscape requests
	 * portrait, and nothing happens when it already matches.
	 */
	public void rotateLienzoIfNeeded(int desired) {
		if (orientation != desired) {
			if (desired == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * With photos on the canvas, the user picks save then exit, exit without saving, or cancel; an
	 * empty canvas just finishes.
	 */
	@Override
	public void onBackPressed() {
		// Saves your collage before exiting
		if (lienzo.hasPhotos()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.finish_save_title)
					.setMessage(R.string.finish_save_question)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								// Save the collage
								public void onClick(DialogInterface dialog,
										int which) {
									saveCollage(true);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								// No collage saving, all changes will be
								// discarded
								public void onClick(DialogInterface dialog,
										int which) {
									PhotoMix.this.finish();
								}

							})
					.setNeutralButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Cancels the dialog, not action
								}

							});
			AlertDialog alert = builder.create();
			setDialogTextSize(alert);
		} else
			finish();
	}

	/**
	 * Same result as getNewPhotoMixCacheFilename(".jpg").
	 */
	public static File getNewCachedImageFilename() {
		String filename = IMAGE_PREFIX + getDateTime() + ".jpg";
		File ret;
		ret = new File(cacheDir, filename);
		return ret;
	}
	
	/**
	 * Restores a saved collage into the canvas off the UI thread, behind an indeterminate progress
	 * dialog. Exceptions are turned into codes, and onPostExecute shows the matching message and
	 * resyncs the config widgets.
	 */
	class collageLoaderAsyncTask extends AsyncTask<String, String, Integer> {
		private static final int ERROR_LOADING_FILE_INVALID_IMAGE_FORMAT = 4;
		private static final int NO_ERROR = 0;
		private static final int ERROR_LOADING_FILE_JSON_PARSE = 3;
		private static final int ERROR_LOADING_FILE = 2;
		private static final int ERROR_LOADING_FILE_NOT_FOUND = 1;
		private static final int ERROR_LOADING_FILE_OOM=5;
		private ProgressDialog pd = null;

		public void update(String p) {
			this.publishProgress(p);
		}
		@Override
		protected void onPreExecute() {
			// Indeterminate, since the number of photos is only known once the file is parsed.
			pd = ProgressDialog.show(PhotoMix.this, null,
					getString(R.string.collage_load_restoring), true);
		}
		@Override
		protected Integer doInBackground(String... params) {
			int ret = NO_ERROR;
			try {
				loadCollage(params[0]);
			} catch (FileNotFoundException e) {
				ret = ERROR_LOADING_FILE_NOT_FOUND;
				e.printStackTrace();
			} catch (IOException e) {
				ret = ERROR_LOADING_FILE;
				e.printStackTrace();
			} catch (JSONException e) {
				ret = ERROR_LOADING_FILE_JSON_PARSE;
				e.printStackTrace();
			} catch (InvalidImageException e) {
				ret = ERROR_LOADING_FILE_INVALID_IMAGE_FORMAT;
				e.printStackTrace();
			}catch (OutOfMemoryError e){
				ret = ERROR_LOADING_FILE_OOM;
				e.printStackTrace();
			}
			return ret;
		}
		@Override
		protected void onProgressUpdate(String... p) {
			String progress = p[0];
			// The text of each progress update is appended to the fixed label.
			pd.setMessage(String.format("Processing image "+progress));
		}

		/**
		 * Out-of-memory also clears the canvas, since the restore stopped part way. Every outcome
		 * shows a toast, including success.
		 */
		@Override
		protected void onPostExecute(Integer error) {
			pd.dismiss();
			String errorMsg = getString(R.string.collage_load_loaded_ok);
			switch (error) {
			case ERROR_LOADING_FILE_NOT_FOUND:
				errorMsg = getString(R.string.error_collage_file_not_found);
				break;
			case ERROR_LOADING_FILE:
				errorMsg = getString(R.string.error_collage_file_loading);
				break;
			case ERROR_LOADING_FILE_JSON_PARSE:
				errorMsg = getString(R.string.error_collage_file_parsing);
				break;
			case ERROR_LOADING_FILE_INVALID_IMAGE_FORMAT:
				errorMsg = getString(R.string.invalid_image_file);
				break;
			case ERROR_LOADING_FILE_OOM:
				errorMsg = "Out of memory trying to restore Collage, please try again";
				lienzo.clear(true);
				break;
			}
			showErrorToast(errorMsg);

			// Updates the menus
			borderSizeBar.setProgress(lienzo.getBorderSize());
			// The seek bar and swatches are set from the restored canvas; setProgress also fires
			// onProgressChanged.
			config_border_color.setBackgroundColor(lienzo.getBorderColor());
			config_bg_color.setBackgroundColor(lienzo.getBackgroundColor());

			// And finally refreshes lienzo
			lienzo.refresh();
			allowRotationDelayed();

		}

		/**
		 * Parses the file and lets the canvas rebuild itself from the JSON, passing this task so
		 * progress can come back through update.
		 */
		private int loadCollage(String name) throws FileNotFoundException,
				IOException, JSONException, InvalidImageException {
			int ret = -1;
			JSONObject json = decodeJSONFromFilename(name);
			lienzo.restoreFromJSON(json, this);
			return ret;
		}

	}
	/**
	 * Logs at debug level under TAG.
	 */
	public static void Log(String msg) {
		Log(TAG, msg);
	}

	public static void Log(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	/**
	 * The style chosen by the light theme preference: CollageThemeLight when it is on, else
	 * CollageTheme.
	 */
	public static int getThemeFromPreferences(Context context) {
		boolean light = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.preference_light_theme_key), false);
		return light ? R.style.CollageThemeLight : R.style.CollageTheme;
	}

	/**
	 * A new file in the cache folder, named like the other cached images.
	 */
	public static File getZipCacheFilename() {
		return getNewCachedImageFilename();
	}

	/**
	 * Dismisses the item menu popup, if it is showing.
	 */
	public void dismissActionMode() {
		if (popAltMenu != null)
			popAltMenu.dismiss();
	}

	/**
	 * Returns the list unchanged; the method is protected, so subclasses can override it.
	 */
	protected ArrayList<String> trimSharedImagesIfNeeded(ArrayList<String> imageList) {
		return imageList;
	}

	/**
	 * Always true here; protected, so subclasses can override it.
	 */
	protected boolean canAddPhotos() {
		return true;
	}

	/**
	 * Estimates the bitmap's memory in MB: 4 bytes per pixel for ARGB_8888 and 2 for any other
	 * config. For example, 1000x1000 ARGB_8888 gives 4,000,000 / 1024 / 1024, about 3.81.
	 */
	public static float getBitmapSize(Bitmap b) {
		int width = b.getWidth();
		int pixels = b.getHeight()*width;
		float totalSizeInMB = ((b.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 2) * pixels/1024f)/1024f;
		return totalSizeInMB;
	}
}
