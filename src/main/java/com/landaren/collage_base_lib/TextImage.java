/*
 * Keeps the settings used to render a text bitmap alongside the image, so the text can be opened
 * for editing again. The settings arrive as Intent extras in initWithData, go back out through
 * fillIntentWithData, and are saved and read as JSON by toJSON and restoreFromJSON. Intent and
 * JSON use the same key strings. The filename travels only through Intents; neither JSON method
 * writes or reads it.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialization of stamp class that handles special text image meta-data.
 */
public class TextImage extends Stamp {
	/* attributes used to render the text bitmap */ 
	private String text; 
	private String filename; 
	private int fontIndex; 
	private int textColor; 
	private int textBorderColor; 
	private int textShadowColor; 
	private int borderWidth; 
	private int shadowSize; 
	private int shadowX; 
	private int shadowY; 
	private int bgColor; 
	private boolean isBold; 
	private boolean isItalic; 

	TextImage(Context context, String filename, int paste_x, int paste_y, boolean doAnimation) throws InvalidImageException,
		FileNotFoundException {
		super(context, filename, paste_x, paste_y, doAnimation);
	}
	TextImage(Context context, String filename, int paste_x, int paste_y) throws InvalidImageException,
			FileNotFoundException {
		this(context,filename,paste_x, paste_y,false);
	}
	/** Stores the parameters used to create the bitmap this image references,
	 * so that the text image can be edited again if required.
	 * @param intent
	 */
	public void initWithData(Intent intent) {
		// getStringExtra yields null when the extra is absent, so text and filename become null,
		// while each numeric and boolean field falls back to the default given beside it.
		text = intent.getStringExtra("com.landaren.texttobitmap.text"); 
		filename = intent.getStringExtra("com.landaren.texttobitmap.filename"); 
		fontIndex = intent.getIntExtra("com.landaren.texttobitmap.fontIndex", 0); 
		textColor = intent.getIntExtra("com.landaren.texttobitmap.textColor", Color.WHITE); 
		textBorderColor = intent.getIntExtra("com.landaren.texttobitmap.borderColor", Color.BLACK); 
		textShadowColor = intent.getIntExtra("com.landaren.texttobitmap.shadowColor", Color.BLACK); 
		borderWidth = intent.getIntExtra("com.landaren.texttobitmap.borderWidth", 2); 
		shadowSize = intent.getIntExtra("com.landaren.texttobitmap.shadowSize", 10); 
		shadowX = intent.getIntExtra("com.landaren.texttobitmap.shadowX", 2); 
		shadowY = intent.getIntExtra("com.landaren.texttobitmap.shadowY", 2); 
		bgColor = intent.getIntExtra("com.landaren.texttobitmap.backgroundColor", Color.TRANSPARENT); 
		isBold = intent.getBooleanExtra("com.landaren.texttobitmap.bold", false); 
		isItalic = intent.getBooleanExtra("com.landaren.texttobitmap.italic", false); 
	}
	/**
	 * Puts the stored text parameters into the intent for re-editing.
	 * @param intent
	 * @return the same intent
	 */
	public Intent fillIntentWithData(Intent intent) {
		// Writes the same thirteen keys that initWithData reads, so passing the returned intent
		// back into initWithData restores every field.
		intent.putExtra("com.landaren.texttobitmap.filename", filename);
		intent.putExtra("com.landaren.texttobitmap.text", text);
		intent.putExtra("com.landaren.texttobitmap.fontIndex", fontIndex);
		intent.putExtra("com.landaren.texttobitmap.textColor", textColor);
		intent.putExtra("com.landaren.texttobitmap.borderColor", textBorderColor);
		intent.putExtra("com.landaren.texttobitmap.shadowColor", textShadowColor);
		intent.putExtra("com.landaren.texttobitmap.borderWidth", borderWidth);
		intent.putExtra("com.landaren.texttobitmap.shadowSize", shadowSize);
		intent.putExtra("com.landaren.texttobitmap.shadowX", shadowX);
		intent.putExtra("com.landaren.texttobitmap.shadowY", shadowY);
		intent.putExtra("com.landaren.texttobitmap.backgroundColor", bgColor);
		intent.putExtra("com.landaren.texttobitmap.bold", isBold); 
		intent.putExtra("com.landaren.texttobitmap.italic", isItalic);
		return intent;
	}
	public void restoreFromJSON(JSONObject json) {
		try {
			// These nine keys are required. The first missing or mistyped one throws to the outer
			// catch, which only prints the stack trace, so fields read before it keep their new
			// values and the rest keep their old ones.
			text = json.getString("com.landaren.texttobitmap.text");
			fontIndex = json.getInt("com.landaren.texttobitmap.fontIndex");
			textColor = json.getInt("com.landaren.texttobitmap.textColor");
			textBorderColor = json.getInt("com.landaren.texttobitmap.borderColor");
			textShadowColor = json.getInt("com.landaren.texttobitmap.shadowColor");
			borderWidth = json.getInt("com.landaren.texttobitmap.borderWidth");
			shadowSize = json.getInt("com.landaren.texttobitmap.shadowSize");
			shadowX = json.getInt("com.landaren.texttobitmap.shadowX");
			shadowY = json.getInt("com.landaren.texttobitmap.shadowY");
			try {
				// These three keys are optional as a group. If any one is missing or mistyped, all
				// three are reset, so JSON holding backgroundColor but no bold key ends up
				// transparent, not bold and not italic.
				bgColor = json.getInt("com.landaren.texttobitmap.backgroundColor");
				isBold = json.getBoolean("com.landaren.texttobitmap.bold");
				isItalic = json.getBoolean("com.landaren.texttobitmap.italic");
			} catch(JSONException e) {
				bgColor = Color.TRANSPARENT;
				isBold = false;
				isItalic = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		try {
			// A null text removes the key instead of storing it, and restoreFromJSON on such an
			// object then fails at its first read and changes no field.
			json.put("com.landaren.texttobitmap.text", text)
				.put("com.landaren.texttobitmap.fontIndex", fontIndex)
				.put("com.landaren.texttobitmap.textColor", textColor)
				.put("com.landaren.texttobitmap.borderColor", textBorderColor)
				.put("com.landaren.texttobitmap.shadowColor", textShadowColor)
				.put("com.landaren.texttobitmap.borderWidth", borderWidth)
				.put("com.landaren.texttobitmap.shadowSize", shadowSize)
				.put("com.landaren.texttobitmap.shadowX", shadowX)
				.put("com.landaren.texttobitmap.shadowY", shadowY)
				.put("com.landaren.texttobitmap.backgroundColor", bgColor)
				.put("com.landaren.texttobitmap.bold", isBold)
				.put("com.landaren.texttobitmap.italic", isItalic);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null instead of the partly filled object from Photo2, so callers get either
			// every key or nothing.
			json = null;
		} 
		return json;
	}
}
