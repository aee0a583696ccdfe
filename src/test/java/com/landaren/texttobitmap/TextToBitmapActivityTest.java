/*
 * Robolectric tests and shared helpers for the text editor activity, which turns typed text into a
 * PNG for the collage. openAddText, startEditor, done and close take one editor through what
 * Android would do: request from the add menu, create with window focus, click Done and wait for
 * the background save, then tear down. Other test classes call them in that order. pickColor and
 * preview drive and read the editor's widgets. The tests compare preview bitmaps to prove redraws,
 * check every setting in the result intent, and check how PhotoMix turns that result into a text
 * item.
 */
package com.landaren.texttobitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.landaren.collage_base_lib.PhotoMix;
import com.landaren.collage_base_lib.TestSupport;
import com.landaren.collage_base_lib.TextImage;
import com.landaren.collagefree.PhotoMixFree;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TextToBitmapActivityTest {

	/** Add menu → text on the main screen; returns the editor PhotoMix started. */
	public static IntentForResult openAddText(PhotoMix pm) {
		// The Text row is found by its string resource, so the label shown in the menu must match
		// it.
		pm.showAddImageMenu(pm.findViewById(com.landaren.collage_base_lib.R.id.btn_add));
		TestSupport.clickPopupItem(pm.getString(com.landaren.collage_base_lib.R.string.btn_label_text));
		// The request is removed from the shadow's queue, so a second call without a new click
		// returns null.
		return shadowOf(pm).getNextStartedActivityForResult();
	}

	/** Starts the editor as Android would (its window gains focus); its listeners attach 250 ms after focus. */
	public static ActivityController<TextToBitmapActivity> startEditor(IntentForResult started) {
		// Fails at once if the menu started some other screen.
		assertEquals(TextToBitmapActivity.class.getName(), started.intent.getComponent().getClassName());
		// setup brings the activity to resumed and visible, and windowFocusChanged(true) then
		// mimics the window gaining focus, which starts the 250 ms delay.
		ActivityController<TextToBitmapActivity> editor = Robolectric.buildActivity(TextToBitmapActivity.class,
				started.intent).setup().windowFocusChanged(true);
		// Running 300 ms of main-looper time covers that delay, so changes the tests make
		// afterwards reach the listeners.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return editor;
	}

	/** Android's part once the editor finished: pause, stop, destroy. */
	public static void close(ActivityController<TextToBitmapActivity> editor) {
		// Only a finished editor may be torn down, so a Done or Discard that did not finish the
		// activity fails here.
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
	}

	static View actionBarButton(AppCompatActivity editor, int id) {
		// Done and Discard sit in the support action bar's custom view, so they are looked up
		// there.
		return editor.getSupportActionBar().getCustomView().findViewById(id);
	}

	/** Clicks Done and waits for the background save to finish the editor. */
	public static void done(ActivityController<TextToBitmapActivity> editor) throws Exception {
		actionBarButton(editor.get(), R.id.actionbar_done).performClick();
		// Real-time polling runs up to 400 times at 50 ms (about 20 s); if the save never finishes
		// the editor, close below fails on its isFinishing check.
		for (int i = 0; i < 400 && !editor.get().isFinishing(); i++) {
			TestSupport.idle();
			Thread.sleep(50);
		}
		close(editor);
	}

	/** Picks a colour with the colour button's picker and presses Ok. */
	static void pickColor(TextToBitmapActivity editor, int buttonId, int color) {
		editor.findViewById(buttonId).performClick();
		// The picker is taken to be the latest dialog shown, so no other dialog may open between
		// the click and this line.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ArrayList<SeekBar> sliders = new ArrayList<SeekBar>();
		// Sliders are gathered depth-first, in layout order, from the whole dialog window.
		collect((ViewGroup) dialog.getWindow().getDecorView(), sliders);
		// The first four sliders get red, green, blue and alpha in that order, so 0x80FFFF00
		// becomes 255, 255, 0 and 128; fewer than four sliders throws IndexOutOfBoundsException.
		int[] argb = { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
		for (int i = 0; i < 4; i++)
			sliders.get(i).setProgress(argb[i]);
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Recurses into nested groups so sliders at any depth are found; other views are skipped.
	 */
	private static void collect(ViewGroup group, ArrayList<SeekBar> out) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof SeekBar)
				out.add((SeekBar) v);
			else if (v instanceof ViewGroup)
				collect((ViewGroup) v, out);
		}
	}

	private static Bitmap preview(TextToBitmapActivity editor) {
		// The copy detaches the snapshot from the drawable's bitmap, so later redraws cannot
		// change it; the cast throws if the preview holds any other drawable.
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image_preview)).getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Sets every look option in PhotoMix's editor, checks each preview redraw and each result
	 * extra, then checks the new canvas item and that the next editor reopens with these settings.
	 */
	@Test
	public void addTextMakesATextItemWithTheChosenLook() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		IntentForResult started = openAddText(pm);
		ActivityController<TextToBitmapActivity> controller = startEditor(started);
		TextToBitmapActivity editor = controller.get();
		// PhotoMix's editor offers 17 fonts, against 3 in the free edition below.
		assertEquals(17, ((Spinner) editor.findViewById(R.id.select_font)).getAdapter().getCount());
		View doneButton = actionBarButton(editor, R.id.actionbar_done);
		// Done starts disabled while the text field is empty.
		assertFalse(doneButton.isEnabled());
		Bitmap blank = preview(editor);

		((EditText) editor.findViewById(R.id.text_input)).setText("Hello");
		// Lets work posted by the text change run before the button and preview are read.
		TestSupport.idle();
		assertTrue(doneButton.isEnabled());
		Bitmap plain = preview(editor);
		assertFalse(blank.sameAs(plain));
		((Spinner) editor.findViewById(R.id.select_font)).setSelection(5);
		TestSupport.idle();
		// plain is reassigned inside the assertion to the preview with the new font, which becomes
		// the baseline for the later comparison.
		assertFalse("a new font alone redraws the preview", plain.sameAs(plain = preview(editor)));

		pickColor(editor, R.id.btn_color_text, 0xFF00FF00);
		pickColor(editor, R.id.btn_color_border, 0xFF0000FF);
		pickColor(editor, R.id.btn_color_shadow, 0xFFFF0000);
		// The background keeps an alpha of 0x80, and the result must return it unchanged.
		pickColor(editor, R.id.btn_color_background, 0x80FFFF00);
		((SeekBar) editor.findViewById(R.id.seek_border_width)).setProgress(5);
		((SeekBar) editor.findViewById(R.id.seek_shadow_size)).setProgress(7);
		((SeekBar) editor.findViewById(R.id.seek_shadow_position_x)).setProgress(30);
		((SeekBar) editor.findViewById(R.id.seek_shadow_position_y)).setProgress(20);
		((CheckBox) editor.findViewById(R.id.checkbox_bold)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.checkbox_italic)).setChecked(true);
		((Spinner) editor.findViewById(R.id.select_font)).setSelection(4);
		// Font 4 is chosen last, replacing the 5 picked above, so the result must report 4.
		TestSupport.idle();
		assertFalse(plain.sameAs(preview(editor)));

		done(controller);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		File png = new File(result.getStringExtra(TextToBitmapActivity.INTENT_FILENAME));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Collage/Text"), png.getParentFile());
		Bitmap image = BitmapFactory.decodeFile(png.getPath());
		// The saved image must stay under 1024 by 768.
		assertTrue(image.getWidth() < 1024 && image.getHeight() < 768);
		assertEquals("Hello", result.getStringExtra(TextToBitmapActivity.INTENT_TEXT));
		assertEquals(4, result.getIntExtra(TextToBitmapActivity.INTENT_FONTINDEX, -1));
		assertEquals(0xFF00FF00, result.getIntExtra(TextToBitmapActivity.INTENT_TEXT_COLOR, 0));
		assertEquals(0xFF0000FF, result.getIntExtra(TextToBitmapActivity.INTENT_BORDER_COLOR, 0));
		assertEquals(0xFFFF0000, result.getIntExtra(TextToBitmapActivity.INTENT_SHADOW_COLOR, 0));
		assertEquals(0x80FFFF00, result.getIntExtra(TextToBitmapActivity.INTENT_BACKGROUND_COLOR, 0));
		assertEquals(5, result.getIntExtra(TextToBitmapActivity.INTENT_BORDER_WIDTH, 0));
		assertEquals(7, result.getIntExtra(TextToBitmapActivity.INTENT_SHADOW_SIZE, 0));
		// Slider progress 30 and 20 come back as shadow offsets 5 and -5, a shift of 25 that
		// TextImageTest's pairing of 31 with 6 also fits.
		assertEquals(5, result.getIntExtra(TextToBitmapActivity.INTENT_SHADOW_X, 0));
		assertEquals(-5, result.getIntExtra(TextToBitmapActivity.INTENT_SHADOW_Y, 0));
		assertTrue(result.getBooleanExtra(TextToBitmapActivity.INTENT_IS_BOLD, false));
		assertTrue(result.getBooleanExtra(TextToBitmapActivity.INTENT_IS_ITALIC, false));

		// Returning the result to PhotoMix must create exactly one text item that points at the
		// saved PNG and hands the text back through fillIntentWithData.
		TestSupport.returnResult(pm, started.intent, Activity.RESULT_OK, result);
		com.landaren.collage_base_lib.LienzoCanvas lienzo = (com.landaren.collage_base_lib.LienzoCanvas) pm.findViewById(com.landaren.collage_base_lib.R.id.lienzo);
		assertEquals(1, lienzo.getPhotos().size());
		TextImage item = (TextImage) lienzo.getPhotos().get(0);
		assertEquals(png.getPath(), item.fileName);
		assertEquals("Hello", item.fillIntentWithData(new Intent()).getStringExtra(TextToBitmapActivity.INTENT_TEXT));

		// The next text starts from the settings used last.
		TextToBitmapActivity again = startEditor(openAddText(pm)).get();
		assertEquals(0xFF00FF00, ((ColorButton) again.findViewById(R.id.btn_color_text)).getColor());
		assertEquals(0x80FFFF00, ((ColorButton) again.findViewById(R.id.btn_color_background)).getColor());
		assertEquals(5, ((SeekBar) again.findViewById(R.id.seek_border_width)).getProgress());
		assertEquals(30, ((SeekBar) again.findViewById(R.id.seek_shadow_position_x)).getProgress());
		assertEquals(20, ((SeekBar) again.findViewById(R.id.seek_shadow_position_y)).getProgress());
		assertEquals(4, ((Spinner) again.findViewById(R.id.select_font)).getSelectedItemPosition());
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox_bold)).isChecked());
	}

	/**
	 * The free edition's request has no full-version flag and shows three fonts, blank text keeps
	 * Done off, and discarding adds nothing to the canvas.
	 */
	@Test
	public void freeEditionHasTheBuiltInFontsAndDiscardAddsNothing() throws Exception {
		PhotoMixFree pm = TestSupport.start(PhotoMixFree.class);
		IntentForResult started = openAddText(pm);
		assertFalse(started.intent.hasExtra(TextToBitmapActivity.INTENT_FULL_VERSION));
		ActivityController<TextToBitmapActivity> controller = startEditor(started);
		TextToBitmapActivity editor = controller.get();
		assertEquals(3, ((Spinner) editor.findViewById(R.id.select_font)).getAdapter().getCount());

		// Blank text keeps Done disabled.
		((EditText) editor.findViewById(R.id.text_input)).setText("   ");
		// Text of only spaces counts as blank, so Done stays disabled once the change is
		// processed.
		TestSupport.idle();
		assertFalse(actionBarButton(editor, R.id.actionbar_done).isEnabled());

		actionBarButton(editor, R.id.actionbar_discard).performClick();
		// Discard must finish the editor by itself; close checks that before tearing it down.
		close(controller);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertNull(shadowOf(editor).getResultIntent());
		// A canceled result with no data must leave the canvas empty.
		TestSupport.returnResult(pm, started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, ((com.landaren.collage_base_lib.LienzoCanvas) pm.findViewById(com.landaren.collage_base_lib.R.id.lienzo)).getPhotos().size());
	}
}
