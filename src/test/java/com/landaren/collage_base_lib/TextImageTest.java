/*
 * Robolectric tests for text items on the collage canvas. Each test adds text through the real
 * editor activity, hands the editor's result back to PhotoMix, and then inspects the TextImage at
 * the end of LienzoCanvas's photo list. settle has to run after adding and before moving, tapping
 * or saving, so that canvas animation and a drawn frame are out of the way. One test edits an item
 * in place through double tap and its popup menu. The other saves the collage, loads it back
 * through the gallery screen and compares the text settings key by key through toJSON.
 */
package com.landaren.collage_base_lib;

import static com.landaren.texttobitmap.TextToBitmapActivityTest.done;
import static com.landaren.texttobitmap.TextToBitmapActivityTest.openAddText;
import static com.landaren.texttobitmap.TextToBitmapActivityTest.startEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.landaren.texttobitmap.TextToBitmapActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextImageTest {

	/** Adds a text item through the editor, as the user does from the add menu. */
	private static TextImage addText(PhotoMix pm, LienzoCanvas lienzo, String text) throws Exception {
		// The add menu starts the editor for a result, and this same request intent is later
		// passed to returnResult so PhotoMix handles the answer to its own request.
		IntentForResult started = openAddText(pm);
		ActivityController<TextToBitmapActivity> editor = startEditor(started);
		((EditText) editor.get().findViewById(com.landaren.texttobitmap.R.id.text_input)).setText(text);
		((CheckBox) editor.get().findViewById(com.landaren.texttobitmap.R.id.checkbox_italic)).setChecked(true);
		((SeekBar) editor.get().findViewById(com.landaren.texttobitmap.R.id.seek_shadow_position_x)).setProgress(31);
		// done waits for the editor to finish and runs its pause, stop and destroy, so the result
		// intent is complete before the next line reads it.
		done(editor);
		TestSupport.returnResult(pm, started.intent, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
		// This relies on the new item being appended at the end of the photo list; the cast throws
		// ClassCastException if the newest item is not a TextImage.
		return (TextImage) last(lienzo);
	}

	/**
	 * With an empty list the index is -1 and get throws IndexOutOfBoundsException, so call this
	 * only after an item was added.
	 */
	private static Photo2 last(LienzoCanvas lienzo) {
		return lienzo.getPhotos().get(lienzo.getPhotos().size() - 1);
	}

	/** Lets the canvas animations run out and draws a frame. */
	private static void settle(LienzoCanvas lienzo) throws Exception {
		// This is a real-time sleep, not a looper idle, because the wait is for the canvas
		// animations to run out.
		Thread.sleep(800);
		// Drawing into an offscreen ARGB_8888 bitmap the size of the view runs the canvas's draw
		// path; Bitmap.createBitmap throws if the view still has zero width or height.
		lienzo.draw(new Canvas(Bitmap.createBitmap(lienzo.getWidth(), lienzo.getHeight(), Bitmap.Config.ARGB_8888)));
		TestSupport.idle();
	}

	/**
	 * Sends two down/up pairs at the same point so the canvas sees a double tap on whatever item
	 * lies under (x, y).
	 */
	private static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// Integer division pairs the events: i=0,1 share down time t and i=2,3 share t+100,
			// while event times come out as t, t+50, t+150 and t+200, so each tap lasts 50 ms with
			// 100 ms between them.
			long down = t + (i / 2) * 100;
			MotionEvent e = MotionEvent.obtain(down, t + i * 50 + (i / 2) * 50, actions[i], x, y, 0);
			v.dispatchTouchEvent(e);
			// Each obtained event goes back to MotionEvent's pool once dispatched.
			e.recycle();
		}
		// Work the gesture posted to the main looper runs here, before the caller looks for the
		// popup.
		TestSupport.idle();
	}

	/**
	 * Moves, rotates and scales a text item, reopens it with double tap and the edit entry, and
	 * checks that the editor comes back prefilled and that its result replaces the item in place
	 * with the same geometry.
	 */
	@Test
	public void editTextReplacesTheItemWhereItWas() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		LienzoCanvas lienzo = (LienzoCanvas) pm.findViewById(R.id.lienzo);
		TextImage old = addText(pm, lienzo, "Hello");
		settle(lienzo);
		old.setPosition(150, 160);
		old.setRotation(30);
		old.setScale(0.8f);
		// The tap below targets (150, 160), the position just set, so the item has to be at its
		// new place before the tap.
		old.updateAll();

		doubleTap(lienzo, 150, 160);
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_edit_text));
		// Editing starts the same editor for a result, so the request is read from the shadow just
		// as for an add.
		IntentForResult started = shadowOf(pm).getNextStartedActivityForResult();
		ActivityController<TextToBitmapActivity> editor = startEditor(started);
		EditText input = (EditText) editor.get().findViewById(com.landaren.texttobitmap.R.id.text_input);
		// The editor must reopen with what addText chose: the text, italic on, and shadow-x
		// progress 31.
		assertEquals("Hello", input.getText().toString());
		assertTrue(((CheckBox) editor.get().findViewById(com.landaren.texttobitmap.R.id.checkbox_italic)).isChecked());
		assertEquals(31, ((SeekBar) editor.get().findViewById(com.landaren.texttobitmap.R.id.seek_shadow_position_x)).getProgress());
		input.setText("World");
		done(editor);
		TestSupport.returnResult(pm, started.intent, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
		settle(lienzo);

		// Still one item, so the edited text replaced the old one instead of being added beside
		// it.
		assertEquals(1, lienzo.getPhotos().size());
		TextImage edited = (TextImage) lienzo.getPhotos().get(0);
		assertEquals("World", edited.toJSON().getString(TextToBitmapActivity.INTENT_TEXT));
		// Progress 31 is stored as shadow x 6; TextToBitmapActivityTest pairs 30 with 5 and 20
		// with -5, all an offset of 25.
		assertEquals(6, edited.toJSON().getInt(TextToBitmapActivity.INTENT_SHADOW_X));
		// Position, rotation and scale set before editing must survive the replacement.
		assertEquals(150, edited.getPosition().x);
		assertEquals(160, edited.getPosition().y);
		assertEquals(30f, edited.getRotation(), 0.01f);
		assertEquals(0.8f, edited.getScale(), 0.001f);
	}

	/**
	 * Saves a collage holding one text item, loads the file back and checks that every text
	 * setting survives the round trip.
	 */
	@Test
	public void savedCollageKeepsTheTextSettings() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		LienzoCanvas lienzo = (LienzoCanvas) pm.findViewById(R.id.lienzo);
		// The settings are captured right after adding, before any save, as the reference for the
		// comparison.
		JSONObject saved = addText(pm, lienzo, "Trip").toJSON();
		settle(lienzo);

		shadowOf(pm).clickMenuItem(R.id.menu_save_collage);
		// The save dialog's custom view holds the name field as its first child, and the name
		// typed there becomes the file suffix matched below.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("trip");
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Only files ending in _trip.collage under Collage/saved on external storage count;
		// listFiles returns null if that folder does not exist, and the length check would then
		// throw.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Collage/saved").listFiles((d, n) -> n.endsWith("_trip.collage"));
		assertEquals(1, files.length);

		shadowOf(pm).clickMenuItem(R.id.menu_load_collage);
		IntentForResult gallery = shadowOf(pm).getNextStartedActivityForResult();
		assertEquals(CollageGallerySelector.class.getName(), gallery.intent.getComponent().getClassName());
		// The chosen path goes back under the CollageLoadFilename extra, as the selector's own
		// result would carry it.
		TestSupport.returnResult(pm, gallery.intent, Activity.RESULT_OK, new Intent().putExtra("CollageLoadFilename", files[0].getPath()));
		// Loading is not done when returnResult returns, so this polls up to 100 times at 50 ms
		// (about 5 s) until a second item, the loaded one, sits beside the original.
		for (int i = 0; i < 100 && lienzo.getPhotos().size() < 2; i++) {
			TestSupport.idle();
			Thread.sleep(50);
		}
		JSONObject restored = ((TextImage) last(lienzo)).toJSON();
		// The key is the assertion message, so a failure names the setting that changed.
		for (String key : new String[] { TextToBitmapActivity.INTENT_TEXT, TextToBitmapActivity.INTENT_FONTINDEX,
				TextToBitmapActivity.INTENT_TEXT_COLOR, TextToBitmapActivity.INTENT_BORDER_COLOR,
				TextToBitmapActivity.INTENT_SHADOW_COLOR, TextToBitmapActivity.INTENT_BACKGROUND_COLOR,
				TextToBitmapActivity.INTENT_BORDER_WIDTH, TextToBitmapActivity.INTENT_SHADOW_SIZE,
				TextToBitmapActivity.INTENT_SHADOW_X, TextToBitmapActivity.INTENT_SHADOW_Y,
				TextToBitmapActivity.INTENT_IS_BOLD, TextToBitmapActivity.INTENT_IS_ITALIC })
			assertEquals(key, saved.get(key), restored.get(key));
	}
}
