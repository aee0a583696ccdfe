/*
 * Holds the settings for a text image, which loads and draws like a stamp, and moves them between
 * Intent extras and JSON under one shared set of keys. initWithData reads the settings from an
 * Intent, fillIntentWithData writes them back, toJSON appends them to the Photo2 record and
 * restoreFromJSON reads them from such a record. The filename field travels only through Intents;
 * in JSON the parent's "filename" entry is the one written.
 */
package com.landaren.collage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class TextImage extends Stamp {
	private String text;
	private String filename;
	private int fontIndex, textColor, textBorderColor, textShadowColor,
			borderWidth, shadowSize, shadowX, shadowY;

	TextImage(Context parent, String fileName, int posX, int posY)
			throws InvalidImageException {
		super(parent, fileName, posX, posY);

	}

	/**
	 * Absent extras fall back to white text, black outline and shadow, outline width 2, shadow
	 * size 10 and shadow offset 27,27; text and filename become null.
	 */
	public void initWithData(Intent data) {
		text = data.getStringExtra("com.landaren.texttobitmap.text");
		filename = data
				.getStringExtra("com.landaren.texttobitmap.filename");
		fontIndex = data.getIntExtra(
				"com.landaren.texttobitmap.fontIndex", 0);
		textColor = data.getIntExtra(
				"com.landaren.texttobitmap.textColor", Color.WHITE);
		textBorderColor = data.getIntExtra(
				"com.landaren.texttobitmap.borderColor", Color.BLACK);
		textShadowColor = data.getIntExtra(
				"com.landaren.texttobitmap.shadowColor", Color.BLACK);
		borderWidth = data.getIntExtra(
				"com.landaren.texttobitmap.borderWidth", 2);
		shadowSize = data.getIntExtra(
				"com.landaren.texttobitmap.shadowSize", 10);
		shadowX = data.getIntExtra(
				"com.landaren.texttobitmap.shadowX", 27);
		shadowY = data.getIntExtra(
				"com.landaren.texttobitmap.shadowY", 27);
	}

	/**
	 * Writes all ten fields under the keys initWithData reads, so passing the result back restores
	 * every field, and returns the same intent for chaining.
	 */
	public Intent fillIntentWithData(Intent intent) {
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

		return intent;
	}

	@Override
	public JSONObject toJSON() {
		// The parent record already holds position, rotation, scale and the flags, with is_text
		// true and is_stamp false for this class.
		JSONObject ret = super.toJSON();
		try {
			ret.put("com.landaren.texttobitmap.text", text)
					.put("com.landaren.texttobitmap.fontIndex",
							fontIndex)
					.put("com.landaren.texttobitmap.textColor",
							textColor)
					.put("com.landaren.texttobitmap.borderColor",
							textBorderColor)
					.put("com.landaren.texttobitmap.shadowColor",
							textShadowColor)
					.put("com.landaren.texttobitmap.borderWidth",
							borderWidth)
					.put("com.landaren.texttobitmap.shadowSize",
							shadowSize)
					.put("com.landaren.texttobitmap.shadowX", shadowX)
					.put("com.landaren.texttobitmap.shadowY", shadowY);

		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	/**
	 * Keys are read in order, and a missing or non-numeric entry throws at that key, so earlier
	 * fields take the new values while later ones keep their old values.
	 */
	public void restoreFromJSON(JSONObject json) {
		try {
			text = json.getString("com.landaren.texttobitmap.text");
			fontIndex = json
					.getInt("com.landaren.texttobitmap.fontIndex");
			textColor = json
					.getInt("com.landaren.texttobitmap.textColor");
			textBorderColor = json
					.getInt("com.landaren.texttobitmap.borderColor");
			textShadowColor = json
					.getInt("com.landaren.texttobitmap.shadowColor");
			borderWidth = json
					.getInt("com.landaren.texttobitmap.borderWidth");
			shadowSize = json
					.getInt("com.landaren.texttobitmap.shadowSize");
			shadowX = json.getInt("com.landaren.texttobitmap.shadowX");
			shadowY = json.getInt("com.landaren.texttobitmap.shadowY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
