/*
 * Lets the user type a line of text and style it with a font, bold and italic, text, border,
 * shadow and background colors, and border width, shadow size and shadow offsets, with a live
 * preview drawn into a bitmap as wide as the window. Both the preview and the saved image are
 * drawn by drawTextOnCanvas, which first copies the current view values into fields. The views are
 * therefore the source of truth while editing, and the fields are what gets saved to preferences
 * on pause and returned to the caller. Start values come from the launching Intent when it asks
 * for editing, and from preferences otherwise. Saving draws a 1024x768 image on the UI thread,
 * then crops it to the drawn content and writes a PNG on a background thread, and the path and
 * settings become the activity result.
 */
package com.landaren.texttobitmap;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TextToBitmapActivity extends AppCompatActivity implements OnSeekBarChangeListener, TextWatcher, OnCheckedChangeListener {

	private static final String TAG = "TextToBitmapActivity";
	/**
	 * Message code sent by onWindowFocusChanged. The handler built in onCreate answers it by
	 * attaching the seek-bar listeners and drawing the first preview.
	 */
	protected final int HANDLER_UPDATE_PREVIEW = 12345;

	/*Preferences*/
	public static final int COLOR_BORDER_DEFAULT = Color.BLACK;
	public static final int COLOR_TEXT_DEFAULT = Color.WHITE;
	public static final int COLOR_SHADOW_DEFAULT = Color.BLACK;
	public static final int COLOR_BACKGROUND_DEFAULT = Color.TRANSPARENT;	
	public static final boolean IS_BOLD_DEFAULT = false;
	public static final boolean IS_ITALIC_DEFAULT = false;
	public static final int BORDER_WIDTH_DEFAULT = 2;
	public static final int SHADOW_SIZE_DEFAULT = 10;
	public static final int SHADOW_HORIZONTAL_DEFAULT = 2;
	public static final int SHADOW_VERTICAL_DEFAULT = 2;
	public static final int TEXT_FONT_DEFAULT = 0;	


	/**
	 * The INTENT_ keys name the extras read by loadEditingValues when INTENT_EDITING is true and
	 * also the extras of the result built in returnIntentWithFilename. A caller can therefore pass
	 * a result straight back in to edit the same text again.
	 */
	public static final String INTENT_FILENAME = "com.landaren.texttobitmap.filename";
	public static final String INTENT_TEXT = "com.landaren.texttobitmap.text";
	public static final String INTENT_EDITING = "com.landaren.texttobitmap.editing";
	public static final String INTENT_FONTINDEX = "com.landaren.texttobitmap.fontIndex";
	public static final String INTENT_TEXT_COLOR = "com.landaren.texttobitmap.textColor";
	public static final String INTENT_BORDER_COLOR = "com.landaren.texttobitmap.borderColor";
	public static final String INTENT_SHADOW_COLOR = "com.landaren.texttobitmap.shadowColor";
	public static final String INTENT_BACKGROUND_COLOR = "com.landaren.texttobitmap.backgroundColor";
	public static final String INTENT_USE_BG_COLOR = "com.landaren.texttobitmap.useBackgroundColor";  //Not used
	public static final String INTENT_BORDER_WIDTH = "com.landaren.texttobitmap.borderWidth";
	public static final String INTENT_SHADOW_SIZE = "com.landaren.texttobitmap.shadowSize";
	public static final String INTENT_SHADOW_X = "com.landaren.texttobitmap.shadowX";
	public static final String INTENT_SHADOW_Y = "com.landaren.texttobitmap.shadowY";
	public static final String INTENT_IS_BOLD = "com.landaren.texttobitmap.bold";
	public static final String INTENT_IS_ITALIC = "com.landaren.texttobitmap.italic";
	public static final String INTENT_FULL_VERSION = "com.landaren.texttobitmap.fullversion";
	
	/**
	 * When true, getNewFilename writes under the app's private files directory instead of external
	 * storage.
	 */
	public static final String INTENT_PRIVATE_FILENAME = "com.landaren.texttobitmap.private"; // Use private filesystem


	private SharedPreferences mPreferences;

	ColorButton btnColorText;
	ColorButton btnColorShadow;
	ColorButton btnColorBorder;
	ColorButton btnColorBg;

	EditText editText = null;
	ImageView imagePreview = null;
	/**
	 * Shared across every draw. setupPaint sets its fixed properties once, and each draw sets
	 * size, typeface, style, color and shadow again. mPath is refilled with the text outline
	 * whenever a border is drawn.
	 */
	Paint mPaint = new Paint();
	Path mPath = new Path(); 
	private boolean fullVersion;

	TextView widthLabel;
	TextView shadowLabel;
	TextView horizontalLabel;
	TextView verticalLabel;

	SeekBar seekBorderWidth;
	SeekBar seekShadowSize;
	SeekBar seekShadowX;
	SeekBar seekShadowY;
	private boolean isBold;
	private boolean isItalic;
	private boolean isPrivateFilename;

	/**
	 * Stays null until the first updatePreview creates it. MyOnItemSelectedListener checks it so a
	 * spinner selection made during setup draws nothing.
	 */
	Bitmap preview_bitmap = null;
	Canvas previewCanvas = new Canvas();
	/**
	 * Loaded and sized in setupPreviewBitmap. drawTextOnCanvas draws it only when showPattern is
	 * true, which only updatePreview passes, so the saved image never contains it.
	 */
	private BitmapDrawable bgPattern;
	
	/* Preference keys */
	private static final String TEXT_FONT_KEY = "TEXT_FONT";
	private static final String IS_BOLD_KEY = "IS_BOLD";
	private static final String IS_ITALIC_KEY = "IS_ITALIC";
	private static final String COLOR_BORDER_KEY = "COLOR_BORDER";
	private static final String COLOR_TEXT_KEY = "COLOR_TEXT";
	private static final String COLOR_SHADOW_KEY = "COLOR_SHADOW";
	private static final String COLOR_BACKGROUND_KEY = "COLOR_BACKGROUND";
	private static final String BORDER_WIDTH_KEY = "BORDER__WIDTH";
	private static final String SHADOW_SIZE_KEY = "SHADOW_SIZE";
	private static final String SHADOW_HORIZONTAL_KEY = "SHADOW_X";
	private static final String SHADOW_VERTICAL_KEY = "SHADOW_Y";
	

	private ProgressDialog progressDialog;

	private Handler mHandler;

	private int textColor;
	private int textBorderColor;
	private int textShadowColor;
	private int textBackgroundColor;
	private int borderWidth;
	private int shadowSize;

	/**
	 * These hold seek-bar positions (offset by SHADOW_OFFSET) after loading, but signed offsets
	 * once updateValues has run, e.g. position 27 becomes 2. saveValuesToPreferences adds the
	 * offset back, while the Intent result carries the signed value, which loadEditingValues
	 * offsets again.
	 */
	private int shadowX;
	private int shadowY;
	Spinner spinnerFonts;

	private int selectedFontIndex;

	private static final int SHADOW_OFFSET = 25; // Make the shadow X and Y
	// variables semi-centered
	private String theText = new String();
	private ArrayList<Typeface> fontsList = new ArrayList<Typeface>();

	private final int[] bgColors = { Color.TRANSPARENT, Color.BLACK, Color.WHITE };
	private int bgColorIndex = 0;
	/**
	 * Filled in setupViews from the display size. setupPreviewBitmap sizes the preview from them.
	 */
	private int winWidth = 0;
	private int winHeight = 0;
	

	/**
	 * Formats the current time as yyyyMMdd-HHmmss in the default locale and time zone.
	 * getNewFilename uses it as the PNG name, so the name only changes from one second to the
	 * next.
	 */
	public static String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the theme stored in the Intent
		Intent intent = this.getIntent();
		// The theme must be applied before setContentView so the inflated layout uses it.
		int selectedTheme = intent.getIntExtra("THEME", R.style.CollageTheme);
		setTheme(selectedTheme);
		
		setContentView(R.layout.text_to_bitmap_main);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		editText = (EditText) findViewById(R.id.text_input);
		imagePreview = (ImageView) findViewById(R.id.image_preview);
		
		// One listener serves all four color buttons. Each ColorButton keeps its own chosen color,
		// which updateValues reads back on every draw.
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				chooseColor(v);
			}
	    };
	    
		btnColorText = (ColorButton) findViewById(R.id.btn_color_text);
		btnColorShadow = (ColorButton) findViewById(R.id.btn_color_shadow);
		btnColorBorder = (ColorButton) findViewById(R.id.btn_color_border);
		btnColorBg = (ColorButton) findViewById(R.id.btn_color_background);
		btnColorText.setOnClickListener(listener);
		btnColorShadow.setOnClickListener(listener);
		btnColorBorder.setOnClickListener(listener);
		btnColorBg.setOnClickListener(listener);
		
		cbBold = (CheckBox) findViewById(R.id.checkbox_bold);
		cbItalic = (CheckBox) findViewById(R.id.checkbox_italic);
		
		widthLabel = (TextView) findViewById(R.id.label_border_width);
		shadowLabel = (TextView) findViewById(R.id.label_shadow_width);
		horizontalLabel = (TextView) findViewById(R.id.label_shadow_position_x);
		verticalLabel = (TextView) findViewById(R.id.label_shadow_position_y);

		seekBorderWidth = (SeekBar) findViewById(R.id.seek_border_width);
		seekShadowSize = (SeekBar) findViewById(R.id.seek_shadow_size);
		seekShadowX = (SeekBar) findViewById(R.id.seek_shadow_position_x);
		seekShadowY = (SeekBar) findViewById(R.id.seek_shadow_position_y);

		fullVersion = intent.getBooleanExtra(INTENT_FULL_VERSION, false);
		/* Set the dropdown view based on version and theme */
		int dropDownLayout = android.R.layout.simple_dropdown_item_1line;
		// On devices older than Honeycomb with either of these two themes, the drop-down rows use
		// the light item layout; everywhere else they use the platform one-line layout.
		if ((selectedTheme == R.style.CollageTheme || selectedTheme == R.style.CollageThemeLight) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				dropDownLayout = R.layout.simple_spinner_item_light;			
		}
        // The free build lists the fonts_array_free entries and the full build lists fonts_array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, fullVersion ? R.array.fonts_array : R.array.fonts_array_free, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(dropDownLayout);
        
		spinnerFonts = (Spinner) findViewById(R.id.select_font);        
        spinnerFonts.setAdapter(adapter);
        MyOnItemSelectedListener itemSelectedListener = new MyOnItemSelectedListener();
        spinnerFonts.setOnItemSelectedListener(itemSelectedListener);

        // Alignment, anti-aliasing and subpixel text set here hold for every draw. The red color
        // is replaced by textColor before anything is drawn.
        setupPaint();
		
		/* Load intent data */
		isPrivateFilename = intent.getBooleanExtra(INTENT_PRIVATE_FILENAME, false);
		boolean integrateWithOtherApps = intent.getBooleanExtra(INTENT_EDITING, false);
				
		// In editing mode the style comes from the caller's extras, whose shadow values are signed
		// and get SHADOW_OFFSET added. Otherwise it comes from preferences, which already store
		// seek-bar positions.
		if (integrateWithOtherApps) {
			loadEditingValues(intent);
		} else {
			setupDefaultValues();
		}
		
		// Init fonts list
		initFonts();
		
		// Make sure we have a valid font index
		if (selectedFontIndex >= fontsList.size()) {
			selectedFontIndex = 0;
			Toast.makeText(this, R.string.font_invalid_index , Toast.LENGTH_LONG).show();
		}
					
		
		// setupViews pushes the loaded fields into the views. The seek-bar, checkbox and text
		// listeners are not attached yet, so these calls trigger no redraw.
		setupViews();
		// At this point the shadow fields still hold seek positions, so the next two lines rewrite
		// those two labels with the offset removed, e.g. position 27 shows as 2.
		updateSeekBarsValues();
		
		horizontalLabel.setText(String.format(getString(R.string.label_shadow_position_x), shadowX - SHADOW_OFFSET));
		verticalLabel.setText(String.format(getString(R.string.label_shadow_position_y), shadowY - SHADOW_OFFSET));		

		
		
		// Init fonts
		initFonts();
		
		// Attaching the seek-bar listeners only when the delayed message arrives means the
		// setProgress calls in setupViews cannot start a draw. The first preview is drawn only
		// after the window has focus.
		mHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_UPDATE_PREVIEW) {
					seekBorderWidth.setOnSeekBarChangeListener(TextToBitmapActivity.this);
					seekShadowSize.setOnSeekBarChangeListener(TextToBitmapActivity.this);
					seekShadowX.setOnSeekBarChangeListener(TextToBitmapActivity.this);
					seekShadowY.setOnSeekBarChangeListener(TextToBitmapActivity.this);
					updatePreview();
				}
			}
		};
		
		setupHeader();
		
		// Created once and reused by saveAsyncTask. onDestroy dismisses it so a dialog still
		// showing is not leaked with the window.
		progressDialog = new ProgressDialog(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();

	}
	
	
	/**
	 * Replaces the action-bar title with a Done/Discard view. Done starts disabled, and
	 * drawTextOnCanvas enables or disables it on every draw depending on whether the trimmed text
	 * is empty. Discard returns RESULT_CANCELED.
	 */
	private void setupHeader() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_custom_view_done_discard, null);
        
		view.findViewById(R.id.actionbar_done).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		
		view.findViewById(R.id.actionbar_discard).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
	    		finishIntent();			
			}
		});
		
		view.findViewById(R.id.actionbar_done_textview).setEnabled(false);
		view.findViewById(R.id.actionbar_done).setEnabled(false);
		
		// Show the custom action bar view and hide the normal Home icon and title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
  	          ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
  	          | ActionBar.DISPLAY_SHOW_TITLE);
  	    actionBar.setCustomView(view,
  	          new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each focus gain attaches the checkbox and text listeners and schedules the preview
		// message 250 ms later. This includes returning from the color picker dialog. The text
		// watcher is removed on focus loss because addTextChangedListener adds to a list and would
		// otherwise register twice. The set...Listener calls simply replace the previous listener.
		if (hasFocus) {
			cbBold.setOnCheckedChangeListener(this);
            cbItalic.setOnCheckedChangeListener(this);	
            editText.addTextChangedListener(this);
            mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_PREVIEW, 250); // Attach the seek bar listeners and draw the preview after a short delay
		}
		else {
			if (editText != null) editText.removeTextChangedListener(this);
		}
	}


	/**
	 * Shadow extras are signed offsets; adding SHADOW_OFFSET turns them into seek-bar positions,
	 * e.g. an extra of -5 becomes position 20. Missing extras fall back to the defaults.
	 */
	private void loadEditingValues(Intent intent) {				
		theText = intent.getStringExtra(INTENT_TEXT);	//Text to edit
		selectedFontIndex = intent.getIntExtra(INTENT_FONTINDEX, TEXT_FONT_DEFAULT);
		textColor = intent.getIntExtra(INTENT_TEXT_COLOR, COLOR_TEXT_DEFAULT);
		textBorderColor = intent.getIntExtra(INTENT_BORDER_COLOR, COLOR_BORDER_DEFAULT);
		textShadowColor = intent.getIntExtra(INTENT_SHADOW_COLOR, COLOR_SHADOW_DEFAULT);
		textBackgroundColor = intent.getIntExtra(INTENT_BACKGROUND_COLOR, COLOR_BACKGROUND_DEFAULT);
		borderWidth = intent.getIntExtra(INTENT_BORDER_WIDTH, BORDER_WIDTH_DEFAULT);
		shadowSize = intent.getIntExtra(INTENT_SHADOW_SIZE, SHADOW_SIZE_DEFAULT);
		shadowX = intent.getIntExtra(INTENT_SHADOW_X, SHADOW_HORIZONTAL_DEFAULT) + SHADOW_OFFSET;
		shadowY = intent.getIntExtra(INTENT_SHADOW_Y, SHADOW_VERTICAL_DEFAULT) + SHADOW_OFFSET;
		isBold = intent.getBooleanExtra(INTENT_IS_BOLD, IS_BOLD_DEFAULT);
		isItalic = intent.getBooleanExtra(INTENT_IS_ITALIC, IS_ITALIC_DEFAULT);
		
	}

	
	/**
	 * Persisting on every pause lets the next non-editing launch start from the last style used.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveValuesToPreferences();
	}

	/**
	 * commit() writes synchronously. The shadow values get SHADOW_OFFSET added so the stored
	 * numbers are seek positions, which is what setupDefaultValues expects to read.
	 */
	private void saveValuesToPreferences() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(COLOR_TEXT_KEY, textColor);
		editor.putInt(COLOR_BORDER_KEY, textBorderColor);
		editor.putInt(COLOR_SHADOW_KEY, textShadowColor);
		editor.putInt(COLOR_BACKGROUND_KEY, textBackgroundColor);
		editor.putInt(BORDER_WIDTH_KEY, borderWidth);
		editor.putInt(SHADOW_SIZE_KEY, shadowSize);
		editor.putInt(SHADOW_HORIZONTAL_KEY, shadowX + SHADOW_OFFSET);
		editor.putInt(SHADOW_VERTICAL_KEY, shadowY + SHADOW_OFFSET);
		editor.putInt(TEXT_FONT_KEY, selectedFontIndex);
		editor.putBoolean(IS_BOLD_KEY, isBold);
		editor.putBoolean(IS_ITALIC_KEY, isItalic);		
		editor.commit();
	}

	/**
	 * The shadow defaults include SHADOW_OFFSET, so a first launch starts the X and Y seek bars at
	 * 27, which the labels show as 2.
	 */
	private void setupDefaultValues() {
		theText = new String();
		textColor = mPreferences.getInt(COLOR_TEXT_KEY, COLOR_TEXT_DEFAULT);
		textBorderColor = mPreferences.getInt(COLOR_BORDER_KEY, COLOR_BORDER_DEFAULT);
		textShadowColor = mPreferences.getInt(COLOR_SHADOW_KEY, COLOR_SHADOW_DEFAULT);
		textBackgroundColor = mPreferences.getInt(COLOR_BACKGROUND_KEY, COLOR_BACKGROUND_DEFAULT);
		borderWidth = mPreferences.getInt(BORDER_WIDTH_KEY, BORDER_WIDTH_DEFAULT);
		shadowSize = mPreferences.getInt(SHADOW_SIZE_KEY, SHADOW_SIZE_DEFAULT);
		shadowX = mPreferences.getInt(SHADOW_HORIZONTAL_KEY, SHADOW_HORIZONTAL_DEFAULT + SHADOW_OFFSET);
		shadowY = mPreferences.getInt(SHADOW_VERTICAL_KEY, SHADOW_VERTICAL_DEFAULT + SHADOW_OFFSET);
		selectedFontIndex = mPreferences.getInt(TEXT_FONT_KEY, TEXT_FONT_DEFAULT);
		isBold = mPreferences.getBoolean(IS_BOLD_KEY, IS_BOLD_DEFAULT);
		isItalic = mPreferences.getBoolean(IS_ITALIC_KEY, IS_ITALIC_DEFAULT);
	}
	
	CheckBox cbBold;
	CheckBox cbItalic;

	/*
	 * This method sets the views from the loaded values and reads the window size
	 * used for the preview image.
	 */
	@SuppressLint("NewApi")
	private void setupViews() {
		btnColorText.setColor(textColor);
		btnColorBorder.setColor(textBorderColor);
		btnColorShadow.setColor(textShadowColor);
		btnColorBg.setColor(textBackgroundColor);

		seekBorderWidth.setProgress(borderWidth);
		
		seekShadowSize.setProgress(shadowSize);

		seekShadowX.setProgress(shadowX);
		seekShadowY.setProgress(shadowY);
		
		// This selection reaches MyOnItemSelectedListener, which draws no preview until the first
		// one exists.
		spinnerFonts.setSelection(selectedFontIndex);
		
		cbBold.setChecked(isBold);
		cbItalic.setChecked(isItalic);
		
		if (theText.length() > 0) {
			editText.setText(theText);
		}
		
		// Display.getSize exists only from API 13. Older devices use the width and height getters
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    getWindow().getWindowManager().getDefaultDisplay().getSize(size);
                    winWidth = size.x;
                    winHeight = size.y;
                } else {
            	winWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
				winHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
		
	}
	
	private void setupPaint() {
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);
		mPaint.setSubpixelText(true);		
	}
	
	/**
	 * Called at the start of every draw, so afterwards the fields mirror the views. The shadow
	 * lines convert seek positions to signed offsets, e.g. progress 20 minus 25 gives -5.
	 */
	private void updateValues() {
		textColor = btnColorText.getColor();
		textBorderColor = btnColorBorder.getColor();
		textShadowColor = btnColorShadow.getColor();
		textBackgroundColor = btnColorBg.getColor();
		borderWidth = seekBorderWidth.getProgress();
		shadowSize = seekShadowSize.getProgress();
		shadowX = seekShadowX.getProgress() - SHADOW_OFFSET;
		shadowY = seekShadowY.getProgress() - SHADOW_OFFSET;
		isBold = cbBold.isChecked();
		isItalic = cbItalic.isChecked();
	}
	

	/**
	 * Typeface.BOLD is 1 and ITALIC is 2, so both checked gives 3, the value of BOLD_ITALIC.
	 */
	private int getTextFlags() {
		int flags = 0;
		if (isBold) flags |= Typeface.BOLD;
		if (isItalic) flags |= Typeface.ITALIC;
		return flags;
	}
	
	
	
	/**
     * This method draws the text on the given bitmap based on the values selected by the user.
     * @param canvas canvas to draw with
     * @param image bitmap to draw on
     * @param backgroundColor unused
     * @param scale multiplier for the shadow and border sizes
     * @param showPattern whether to draw the tiled background pattern first
     */
    private void drawTextOnCanvas(Canvas canvas, Bitmap image, int backgroundColor, float scale, boolean showPattern) {
    	
    	// Must run first: the background, sizes, offsets and colors below all read the fields it
    	// refreshes.
    	updateValues();
    	int textFlags = getTextFlags();
    	canvas.setBitmap(image);
    	// CLEAR wipes every pixel including alpha, so a transparent background does not keep the
    	// previous text. The pattern is then drawn, and the background color is painted over it,
    	// so a translucent color lets the pattern show through.
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	// Clear the entire canvas
    	if (showPattern) bgPattern.draw(canvas);   	    	
		canvas.drawColor(textBackgroundColor);
		theText = editText.getText().toString().trim();
		// Empty or whitespace-only text leaves just the background and disables Done.
		if (theText.length() == 0) {
			getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done_textview).setEnabled(false);
			getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setEnabled(false);
			return;
		}
		else {
			getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done_textview).setEnabled(true);
			getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setEnabled(true);
		}
		
		// The size starts high and setFontSizeForText only shrinks it, so the text ends up as
		// large as fits.
		mPaint.setTextSize(512); // Start with a high font size
		
		mPaint.setTypeface(Typeface.create(fontsList.get(selectedFontIndex), textFlags));
		// When the family has no real bold face, the created typeface reports not bold and fake
		// bold synthesizes it. Resetting in the other branch keeps fake bold from carrying over
		// into a later draw.
		if (isBold && !mPaint.getTypeface().isBold()) {
			mPaint.setFakeBoldText(true);
		}
		else {
			mPaint.setFakeBoldText(false);
		}

		// Room is reduced by the shadow offset and by twice the blur. For example, a 1080x576
		// preview with shadowX 2, shadowY 2 and shadowSize 10 gives 1080-2-20=1058 by
		// 576-2-20=554.
		int maxWidth = image.getWidth() - Math.abs(shadowX) - (shadowSize * 2);
		int maxHeight = image.getHeight() - Math.abs(shadowY) - (shadowSize * 2);
		setFontSizeForText(theText, maxWidth, maxHeight);

		
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();		
		// With centered alignment x is the horizontal middle of the text. Shifting it by -shadowX,
		// and the baseline by -shadowY, moves the text against its shadow so the pair stays near
		// the center.
		int x = (image.getWidth() / 2) - shadowX;
		int y = (image.getHeight() / 2) + fm.bottom - shadowY;
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(textColor);
		// At size 0 no shadow layer is set here. The clearShadowLayer after the fill is what keeps
		// a shadow from a previous draw off this one.
		if (shadowSize > 0) {
			mPaint.setShadowLayer(shadowSize * scale, shadowX * scale, shadowY * scale, textShadowColor);

		}
		canvas.drawText(theText, x, y, mPaint);
		
		/* Next, draw border around text */
		mPaint.clearShadowLayer();  // Turn off any previously set shadow

		if (borderWidth > 0) {
			// The outline is taken from the same text at the same x and y, so the stroke sits on
			// the glyph edges. Half its width falls inside the fill, and round joins avoid spikes
			// at sharp corners.
			mPaint.getTextPath(theText, 0, theText.length(), x, y, mPath);
			mPaint.setColor(textBorderColor);
			mPaint.setStrokeWidth(borderWidth * scale);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			canvas.drawPath(mPath, mPaint);
		}
    }
    
    private void updatePreview() {
    
    	// The bitmap is created lazily on the first draw, after setupViews has read the window
    	// size.
    	if (preview_bitmap == null) setupPreviewBitmap();
    	drawTextOnCanvas(previewCanvas, preview_bitmap, bgColors[bgColorIndex], 1.0f, true);
    	imagePreview.setImageBitmap(preview_bitmap);    
    	
    }	

    
    /**
     * 
     * Change the text size until it fits within the given boundaries
     * 
     * @param text
     * @param desiredWidth
     * @param desiredHeight
     */
    private void setFontSizeForText(String text, int desiredWidth, int desiredHeight) {
        // Shrinks one unit at a time from the current size: first until ascent plus descent fits
        // the height, then from that size until the measured width is within 95% of the limit. For
        // a limit of 1058 the text must measure at most 1005.1. Starting from 512, this can take
        // hundreds of setTextSize calls.
        float desiredTextSize = mPaint.getTextSize();

        while((-mPaint.ascent() + mPaint.descent()) > desiredHeight) {
            desiredTextSize -= 1;
            mPaint.setTextSize(desiredTextSize);
        }

        while (mPaint.measureText(text) > desiredWidth * 0.95f) {
            desiredTextSize -= 1;
            mPaint.setTextSize(desiredTextSize); 
        }
    }
    
    private void setupPreviewBitmap() { 
    	// Full window width by 30% of its height, e.g. a 1080x1920 window gives a 1080x576
    	// preview.
    	preview_bitmap = Bitmap.createBitmap(winWidth, (int)(winHeight * .3f), Bitmap.Config.ARGB_8888);	
		bgPattern = (BitmapDrawable)getResources().getDrawable(R.drawable.tiled_background);
    	if (bgPattern != null) {
    		bgPattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    		bgPattern.setBounds(0, 0, preview_bitmap.getWidth(), preview_bitmap.getHeight());
    	}
    	
    }
    
	public void chooseColor(final View view) {
		int color = ((ColorButton)view).getColor();	

		// The dialog starts at the button's current color and shows an alpha slider, so the chosen
		// color may be translucent. Ok stores the color in the button and redraws; Cancel changes
		// nothing.
		final ColorPickerDialog dialog = new ColorPickerDialog(this, color);
		dialog.setAlphaSliderVisible(true);

		dialog.setButton("Ok", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialogInterface, int which) {
				int color = dialog.getColor();
				((ColorButton)view).setColor(color);
				updatePreview();
		    }
		});
		dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialogInterface, int which) {
		    }
		});
		dialog.show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// updatePreview runs first because its updateValues call refreshes the fields that
		// updateSeekBarsValues then prints.
		updatePreview();
		updateSeekBarsValues();
	}

	
	/**
	 * Prints the fields as they stand. After a draw the shadow labels show signed offsets rather
	 * than seek positions.
	 */
	private void updateSeekBarsValues() {
		widthLabel.setText(String.format(getString(R.string.label_border_width), borderWidth));
		shadowLabel.setText(String.format(getString(R.string.label_shadow_width), shadowSize));
		horizontalLabel.setText(String.format(getString(R.string.label_shadow_position_x), shadowX));
		verticalLabel.setText(String.format(getString(R.string.label_shadow_position_y), shadowY));		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	
	/**
	 * Empty text returns without saving; Done is disabled in that state anyway. Otherwise
	 * rendering and writing continue in saveAsyncTask.
	 */
	private void saveAndFinish() {
		
		String newFilename = editText.getText().toString().trim();
		if (newFilename.length() == 0) {
			return;
		}			
		saveAsyncTask task = new saveAsyncTask();
		task.execute((Void[]) null);		
	}
	
	/**
	 * Carries the saved path and the style fields. The shadow values are signed offsets, which
	 * loadEditingValues turns back into positions.
	 */
	private void returnIntentWithFilename(String newFilename) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_FILENAME, newFilename); // Final composited image path
		intent.putExtra(INTENT_TEXT, theText); // Entered text
		intent.putExtra(INTENT_FONTINDEX, selectedFontIndex);
		intent.putExtra(INTENT_TEXT_COLOR, textColor);
		intent.putExtra(INTENT_BORDER_COLOR, textBorderColor);
		intent.putExtra(INTENT_SHADOW_COLOR, textShadowColor);
		intent.putExtra(INTENT_BACKGROUND_COLOR, textBackgroundColor);
		intent.putExtra(INTENT_BORDER_WIDTH, borderWidth);
		intent.putExtra(INTENT_SHADOW_SIZE, shadowSize);
		intent.putExtra(INTENT_SHADOW_X, shadowX);
		intent.putExtra(INTENT_SHADOW_Y, shadowY);
		intent.putExtra(INTENT_IS_BOLD, isBold);
		intent.putExtra(INTENT_IS_ITALIC, isItalic);
		setResult(RESULT_OK, intent); 
		finish();
	}


	/**
	 * onPreExecute draws on the UI thread, doInBackground crops and writes the file, and
	 * onPostExecute returns the path as the result, or RESULT_CANCELED when doInBackground
	 * returned null.
	 */
	class saveAsyncTask extends AsyncTask<Void, Integer, String> {
	 
		private static final int STATUS_CREATING_BITMAP = 0;
		private static final int STATUS_DRAWING_TEXT = 1;
		private static final int STATUS_CROPPING_IMAGE = 2;
		private static final int STATUS_SAVING_FINAL = 3;
		private static final int STATUS_DONE = 4;
		/**
		 * Indexed by the STATUS_ constants, so the order must match them.
		 */
		int[] statusMessages = {
			R.string.status_creating_bitmap,
			R.string.status_drawing_text,
			R.string.status_cropping_image,
			R.string.status_saving_final,
			R.string.status_done
		};   // Must match the values above
	 
	    private float previewToFinalScale = 1.0f;
	    private Bitmap image;
	    
		@Override
	    protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.saving_text_image));
			progressDialog.show();
			// Border and shadow are scaled by the ratio of the final width to the preview width.
			// For example, a 1080 px preview gives 1024/1080, about 0.948, so a 10 px shadow blur
			// becomes about 9.5 px. The final canvas is always 1024x768 whatever the preview's
			// shape.
			previewToFinalScale = 1024.0f / preview_bitmap.getWidth();
	        int width = 1024, height = 768;
	        publishProgress(STATUS_CREATING_BITMAP);
	        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image); // Create Canvas with our new image
			publishProgress(STATUS_DRAWING_TEXT);
	    	// drawTextOnCanvas reads views and toggles the action bar buttons, so it runs here on
	    	// the UI thread.
	    	drawTextOnCanvas(canvas, image, 0, previewToFinalScale, false);
	    }
	 
	    @Override
	    protected String doInBackground(Void... arg) {
	 
	    	OutputStream outputStream = null;
	    	File filePath = getNewFilename();
	    	try {
	    	    // If the file cannot be opened, returning null makes onPostExecute finish with
	    	    // RESULT_CANCELED.
	    	    outputStream = new FileOutputStream(filePath);
	    	} catch (FileNotFoundException e) {
	    	    e.printStackTrace();
	    	    return null;
	    	} 
	    	
	    	publishProgress(STATUS_CROPPING_IMAGE);

	    	// Crops to the content bounds, e.g. text covering x 100..900 and y 300..500 gives a
	    	// 801x201 image at (100,300).
	    	Rect trimmedRect = calculateCropRect(image);
	    	int x = trimmedRect.left, y = trimmedRect.top, trimmedWidth = trimmedRect.width(), trimmedHeight = trimmedRect.height();
	    	publishProgress(STATUS_SAVING_FINAL);
	    	try {
	    		// Bitmap.createBitmap throws IllegalArgumentException for a rectangle outside the
	    		// source or with zero size; the catch below closes the stream, logs the values and
	    		// cancels.
	    		Bitmap trimmedImage = Bitmap.createBitmap(image, x, y, trimmedWidth, trimmedHeight, null, false);	    	

	    		if (trimmedImage != null) {
	    			// PNG is lossless, so the quality value 100 has no effect on it.
	    			trimmedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
	    		}	    		
	    	} catch (IllegalArgumentException e) {
	    		try {
	    			outputStream.close();
	    		} catch (IOException e1) {
	    			e1.printStackTrace();
	    		} 
				String theText = editText.getText().toString();
	    		Log.d(TAG, "Error saving text image - Values: " + String.format(" - x: %d,  y: %d, width: %d, height: %d, text: '%s'", x, y, trimmedWidth, trimmedHeight, theText));
	    		return null;
	    	}

	    	try {
	    		outputStream.close();
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
	    	publishProgress(STATUS_DONE);
	    	return filePath.getAbsolutePath();
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	// values[0] is one of the STATUS_ constants, used to pick the matching message.
	    	int currentStatus = values[0];
			String statusMsg = getString(statusMessages[currentStatus]);
			progressDialog.setMessage(statusMsg);
	    	
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	if (result != null) {
	    		returnIntentWithFilename(result);
	    	}
	    	else {
	    		setResult(RESULT_CANCELED);
	    		finish();
	    	}

        }
	 
	}
	
	/**
	 * Creates a crop rect around the area of the passed bitmap whose pixels
	 * differ from the color of the top-left pixel.
	 * 
	 * @param bitmap
	 * @return
	 */
	private Rect calculateCropRect(Bitmap bitmap) {
		// Set basic window variables
		int width = bitmap.getWidth();
		// Pixel (0,0) is taken as the background color. If no pixel differs, every search keeps
		// its default, so a 1024x768 image yields Rect(0,0,1024,768).
		int height = bitmap.getHeight();

		int maxX = width - 1;
		int maxY = height - 1;

		// Get the color of the first Pixel
		int backColor = bitmap.getPixel(0, 0);

		// Search for topmost pixel with a different color
		int top = 0;
		// Scans rows from the top, stopping at the first row holding a differing pixel.
		OUTER_FOR: for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitmap.getPixel(x, y) != backColor) {
					top = y;
					break OUTER_FOR; // break both FOR loops
				}
			}// inner for
		}// outer for

		// Search for leftmost pixel with a different color
		int left = 0;
		// Columns are scanned only from the found top row downward, since nothing above it
		// differs.
		OUTER_FOR2: for (int x = 0; x < width; x++) {
			for (int y = top; y < height; y++) {
				if (bitmap.getPixel(x, y) != backColor) {
					left = x;
					break OUTER_FOR2; // break both FOR loops
				}
			}// inner for
		}// outer for

		// Search for right-most pixel with a different color
		int right = maxX;
		// Scans from the right edge toward left, stopping before reaching it; with no hit right
		// stays at maxX.
		OUTER_FOR3: for (int x = maxX; x > left; x--) {
			for (int y = top; y < height; y++) {
				if (bitmap.getPixel(x, y) != backColor) {
					right = x;
					break OUTER_FOR3; // break both FOR loops
				}
			}// inner for
		}// outer for

		// Search for bottommost pixel with a different color
		int bottom = maxY;
		// Scans rows up from the bottom edge, stopping before top, and checks only columns from
		// left up to, not including, right.
		OUTER_FOR4: for (int y = maxY; y > top; y--) {
			for (int x = left; x < right; x++) {
				if (bitmap.getPixel(x, y) != backColor) {
					bottom = y;
					break OUTER_FOR4; // break both FOR loops
				}
			}// inner for
		}// outer for

		// right and bottom are the last differing pixels; Rect's right and bottom are exclusive.
		return new Rect(left, top, right + 1, bottom + 1);
	}
	
	/**
	 * Returns a newly generated filename for the text bitmap
	 * 
	 * @return
	 */
	private File getNewFilename() {
		String filename = TextToBitmapActivity.getDateTime() + ".png";
		String path = null;
		// Private mode uses the app's internal files directory. Otherwise a Collage folder on
		// external storage is created with its parents when missing.
		if (isPrivateFilename) {
			path = getFilesDir().getAbsolutePath();
		}
		else {
			String extSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File newSdPath = new File(extSdPath, "Collage");
			path = newSdPath.getAbsolutePath();
			if (!newSdPath.exists()) {
				newSdPath.mkdirs();
			}
		}
		// Both modes put the image in a Text subfolder, created if absent.
		final File textDir = new File(path, "Text/");
        if (!textDir.exists()) textDir.mkdir();
        
		// A .nomedia file keeps the media scanner from indexing this folder. createNewFile leaves
		// an existing file alone, and a failure here is only printed.
		File nomedia = new File(textDir,".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
 		}		

		return new File(textDir, filename);
	}
	
	private void finishIntent() {
		setResult(RESULT_CANCELED);
    	finish();			
	}

	/**
	 * The three built-in typefaces take indexes 0 to 2. The asset fonts follow from index 3 only
	 * in the full version.
	 */
	private void initFonts() {
		fontsList.add(Typeface.SANS_SERIF);
		fontsList .add(Typeface.SERIF);
		fontsList .add(Typeface.MONOSPACE);
		if (fullVersion) {
			loadPaidFonts();
		}
	}
	
    /**
     * Each name is loaded from the assets fonts/ folder in this order, so the order fixes their
     * indexes 3 to 16 in fontsList.
     */
    private void loadPaidFonts() {
        String fontNames[] = {"BethHand.ttf","Crimson.otf","Fineliner.ttf","GranaPadano.ttf","intuitive.ttf",
        			"konstytucyja_091.ttf","La-chata-normal.ttf",
        			"MedievalSharp.ttf","PressStart2P.ttf","RoundStyleBasic.ttf","SquareAntiqua.ttf",
        			"TudorRose.otf","Roboto-Regular.ttf","Roboto-Thin.ttf",
        			};
		for (String fontName : fontNames) {
           String name = String.format("fonts/%s", fontName);
           Typeface newFont = Typeface.createFromAsset(getAssets(), name);
           fontsList.add(newFont);
        }

    }
    
    public class MyOnItemSelectedListener implements OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
        	
        	// In the free version any position above 2 falls back to index 0, the first built-in
        	// typeface.
        	if (!fullVersion && pos > 2) {
        		selectedFontIndex = 0;	
        	}
        	else {
        		selectedFontIndex = pos;
        	}
        	// Before the first preview is drawn there is nothing to redraw; it uses this font.
        	if (preview_bitmap != null) updatePreview();
        }

        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
        
    }


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// updatePreview reads the current text from editText itself, so the callback arguments are
		// not needed.
		updatePreview();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Redraws with the new bold or italic state, which updateValues reads from the checkboxes.
		updatePreview();
	}	
}
