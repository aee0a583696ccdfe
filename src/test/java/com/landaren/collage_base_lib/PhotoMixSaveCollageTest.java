/*
 * Tests saving a named collage and the back key's save prompt. answerName fills the name dialog
 * shown last, and setBackground feeds first the gallery result and then the crop result. saved
 * lists Collage/saved by suffix. The canvas comes from ImageSaverTest.startWithItems, whose items
 * are, in order, a photo, a stamp and a text.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoMixSaveCollageTest {

	/** Types {@code name} into the name dialog shown last and presses Save; returns that dialog. */
	static AlertDialog answerName(String name) {
		// The latest dialog must be the name dialog, whose view is an EditText.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	/** Menu "background": picks {@code image} in the gallery, the cropper writes it where asked. Returns the crop. */
	static File setBackground(PhotoMix pm, File image) throws Exception {
		shadowOf(pm).clickMenuItem(R.id.menu_background);
		// The gallery result starts the cropper, whose request carries the output path.
		TestSupport.returnResult(pm, shadowOf(pm).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Intent crop = shadowOf(pm).getNextStartedActivity();
		File out = TestSupport.writeImage(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 320, 414, Color.CYAN);
		// The crop's file URI is passed as the result intent's action string, not as its data.
		TestSupport.returnResult(pm, crop, Activity.RESULT_OK, new Intent(Uri.fromFile(out).toString()));
		return out;
	}

	static File[] saved(String suffix) {
		return new File(Environment.getExternalStorageDirectory(), "Collage/saved").listFiles((d, n) -> n.endsWith(suffix));
	}

	@Test
	public void saveCollageAsksForAGoodNameAndWritesTheCollageAndItsThumbnail() throws Exception {
		PhotoMix pm = ImageSaverTest.startWithItems();
		// Blocks the stamp so the saved JSON carries the blocked flag.
		pm.lienzo.getPhotos().get(1).setBlocked(true);
		File background = setBackground(pm, TestSupport.photo("bg.jpg"));
		shadowOf(pm).clickMenuItem(R.id.menu_save_collage);
		AlertDialog first = answerName("  ");
		AlertDialog again = answerName("a/b");
		assertNotSame(first, again);
		// A name with a slash is refused with a toast naming that character; a colon likewise.
		assertEquals(pm.getString(R.string.error_collage_invalid_character, "/"), ShadowToast.getTextOfLatestToast());
		answerName("a:b");
		assertEquals(pm.getString(R.string.error_collage_invalid_character, ":"), ShadowToast.getTextOfLatestToast());
		// After three refused names nothing has been written yet.
		assertEquals(0, saved(".collage").length);
		answerName("trip");
		assertEquals(pm.getString(R.string.collage_saved_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		File[] collage = saved(".collage");
		assertEquals(1, collage.length);
		// Eight digits, a dash and six digits prefix the typed name.
		assertTrue(collage[0].getName().matches("\\d{8}-\\d{6}_trip\\.collage"));
		// Reads the saved file back and checks the background, colours, orientation and each
		// item's fields.
		JSONObject json = PhotoMix.decodeJSONFromFilename(collage[0].getPath());
		assertEquals(background.getPath(), json.getString(PhotoMix.JSON_BACKGROUND));
		assertEquals(Color.YELLOW, json.getInt(PhotoMix.JSON_BACKGROUND_COLOR));
		assertEquals(Color.MAGENTA, json.getInt(PhotoMix.JSON_BORDER_COLOR));
		assertEquals(1, json.getInt(PhotoMix.JSON_ORIENTATION));
		JSONArray items = json.getJSONArray(PhotoMix.JSON_PHOTOS_ARRAY);
		assertEquals(3, items.length());
		JSONObject photo = items.getJSONObject(0), stamp = items.getJSONObject(1), text = items.getJSONObject(2);
		assertEquals(pm.lienzo.getPhotos().get(0).fileName, photo.getString(PhotoMix.JSON_FILENAME));
		assertEquals(100, photo.getInt(PhotoMix.JSON_POS_X));
		assertEquals(150, photo.getInt(PhotoMix.JSON_POS_Y));
		assertEquals(90, photo.getDouble(PhotoMix.JSON_ROTATION), 0);
		assertEquals(0.5, photo.getDouble(PhotoMix.JSON_SCALE), 0);
		assertEquals(10, photo.getInt(PhotoMix.JSON_BORDER_SIZE));
		assertTrue(stamp.getBoolean(PhotoMix.JSON_IS_STAMP) && stamp.getBoolean(PhotoMix.JSON_IS_BLOCKED));
		assertTrue(text.getBoolean(PhotoMix.JSON_IS_TEXT));
		assertEquals("Hi", text.getString("com.landaren.texttobitmap.text"));
		File thumb = new File(collage[0].getPath().replace(".collage", ".jpg"));
		// 224 / 0.7 gives a canvas 320 px wide here.
		assertEquals(224, BitmapFactory.decodeFile(thumb.getPath()).getWidth()); // 0.7 of the canvas
	}

	@Test
	public void backKeyAsksToSaveAnyItemsBeforeLeaving() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		// With no items, back finishes at once without asking.
		pm.onBackPressed();
		assertTrue(pm.isFinishing());

		for (int button : new int[] { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			pm = TestSupport.start(PhotoMix.class);
			TestSupport.addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(Uri.fromFile(TestSupport.photo("a.jpg"))));
			pm.onBackPressed();
			assertEquals(pm.getString(R.string.finish_save_question), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			TestSupport.clickDialogButton(button);
			// cancel stays, no leaves without saving, yes asks for the name and leaves once saved
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, pm.isFinishing());
		}
		// Naming the collage writes the file and only then lets the screen finish.
		answerName("exit");
		assertEquals(1, saved("_exit.collage").length);
		assertTrue(pm.isFinishing());
	}
}
