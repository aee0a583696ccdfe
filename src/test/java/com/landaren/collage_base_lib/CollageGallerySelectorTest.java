/*
 * Robolectric checks of the screen that lists saved collages. They cover loading one back into
 * PhotoMix with its items, flags, colours and background, a file name without a dash, and deleting
 * with confirmation. The helpers open the selector from PhotoMix's menu, wait for its progress
 * dialog to close, and hand its result back to PhotoMix.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollageGallerySelectorTest {

	/** Opens the selector PhotoMix started from its menu and waits for its list. */
	static CollageGallerySelector openSelector(PhotoMix pm) throws InterruptedException {
		shadowOf(pm).clickMenuItem(R.id.menu_load_collage);
		// The menu click only records the intent. Building the selector from it gives it the
		// extras PhotoMix sent.
		CollageGallerySelector sel = Robolectric.buildActivity(CollageGallerySelector.class, shadowOf(pm).getNextStartedActivity()).setup().get();
		waitForList();
		return sel;
	}

	/** Waits until the "looking for collages" dialog is gone. */
	static void waitForList() throws InterruptedException {
		// Polls at most 100 times with 20 ms sleeps, about two seconds in all. The assert below
		// fails if the dialog is still showing.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			TestSupport.idle();
			Thread.sleep(20);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Hands the selector's answer back to PhotoMix and waits for the collage to be restored. */
	static void returnTo(PhotoMix pm, CollageGallerySelector sel) throws InterruptedException {
		// The selector must have finished, so its result code and intent are final.
		assertTrue(sel.isFinishing());
		TestSupport.returnResult(pm, new Intent(pm, CollageGallerySelector.class), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		ImageSaverTest.waitFor(pm.getString(R.string.collage_load_loaded_ok));
	}

	/** Saves the canvas as "trip" from the menu, and a copy of it as a collage of 1 January 2020; returns trip's file. */
	static File saveTripAndAnOlderCopy(PhotoMix pm) throws Exception {
		shadowOf(pm).clickMenuItem(R.id.menu_save_collage);
		PhotoMixSaveCollageTest.answerName("trip");
		File collage = PhotoMixSaveCollageTest.saved(".collage")[0];
		// Copies both the .collage and its .jpg under the prefix in the literal and the name old.
		// This gives the selector two entries.
		for (String ext : new String[] { ".collage", ".jpg" })
			Files.copy(new File(collage.getPath().replace(".collage", ext)).toPath(), new File(collage.getParent(), "20200101-120000_old" + ext).toPath());
		return collage;
	}

	@SuppressWarnings("unchecked")
	static <E extends Throwable> InputStream sneakyThrow(Throwable e) throws E {
		throw (E) e;
	}

	@Test
	public void loadListsTheSavedCollagesAndRestoresTheChosenOne() throws Exception {
		PhotoMix pm = ImageSaverTest.startWithItems();
		File background = PhotoMixSaveCollageTest.setBackground(pm, TestSupport.photo("bg.jpg"));
		// Border 20 on the first item and the block flag on the second are checked after the
		// reload.
		pm.lienzo.getPhotos().get(0).setBorderSize(20);
		pm.lienzo.getPhotos().get(1).setBlocked(true);
		File collage = saveTripAndAnOlderCopy(pm);

		// the next start of the app, with the default colours
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove(PhotoMix.BACKGROUND_COLOR_PREFKEY)
				.remove(PhotoMix.BORDER_COLOR_PREFKEY).commit();
		pm = TestSupport.start(PhotoMix.class);
		CollageGallerySelector sel = openSelector(pm);
		Gallery gallery = sel.findViewById(R.id.collage_loader_gallery);
		// Two entries: trip and its copy named old.
		assertEquals(2, gallery.getCount());
		TestSupport.idle();
		assertEquals("trip", text(sel, R.id.collage_loader_title));
		// trip was saved just now, so its date line shows today in the long date format.
		assertEquals(android.text.format.DateFormat.getLongDateFormat(sel).format(new java.util.Date()), text(sel, R.id.collage_loader_date));
		gallery.setSelection(1);
		TestSupport.idle();
		assertEquals("old", text(sel, R.id.collage_loader_title));
		assertEquals("January 1, 2020", text(sel, R.id.collage_loader_date));
		gallery.setSelection(0);
		TestSupport.idle();
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		// The result names trip's .collage file, which returnTo hands to PhotoMix.
		assertEquals(collage.getPath(), shadowOf(sel).getResultIntent().getStringExtra(CollageGallerySelector.COLLAGE_LOAD_FILENAME));
		returnTo(pm, sel);
		TestSupport.settle(pm.lienzo);

		LienzoCanvas l = pm.lienzo;
		assertEquals(3, l.getPhotos().size());
		Photo2 photo = l.getPhotos().get(0), stamp = l.getPhotos().get(1), text = l.getPhotos().get(2);
		assertEquals(Photo2.class, photo.getClass());
		assertEquals(Stamp.class, stamp.getClass());
		assertEquals("Hi", ((TextImage) text).fillIntentWithData(new Intent()).getStringExtra("com.landaren.texttobitmap.text"));
		assertEquals(new android.graphics.Point(100, 150), photo.getPosition());
		assertEquals(90, photo.getRotation(), 0);
		assertEquals(0.5, photo.getScale(), 0);
		assertEquals(20, photo.getBorderSize());
		// Only the stamp was blocked before saving, so the photo must load unblocked.
		assertFalse(photo.isBlocked());
		assertTrue(stamp.isBlocked());
		assertEquals(new android.graphics.Point(250, 330), text.getPosition());
		assertEquals(0.25, text.getScale(), 0);
		assertEquals(Color.YELLOW, l.getBackgroundColor());
		assertEquals(Color.MAGENTA, l.getBorderColor());
		assertEquals(background.getPath(), l.getBackgroundImage().getFileName());

		// a photo file gone: its message, and the rest loads; this time with the Load button
		new File(photo.fileName).delete();
		pm = TestSupport.start(PhotoMix.class);
		// Android answers a plain path with "No content provider"; Robolectric would hand a stand-in stream
		shadowOf(pm.getContentResolver()).registerInputStreamSupplier(Uri.parse(photo.fileName),
				() -> CollageGallerySelectorTest.<RuntimeException>sneakyThrow(new FileNotFoundException("No content provider: " + photo.fileName)));
		sel = openSelector(pm);
		// Clears earlier toasts, so the check below sees only toasts from this load.
		ShadowToast.reset();
		// This time the action bar's Done button loads, with no click on a gallery item.
		sel.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		returnTo(pm, sel);
		assertTrue(ShadowToast.showedToast(pm.getString(R.string.error_collage_file_not_found)));
		// Two of the three items remain, because only the missing photo is dropped.
		assertEquals(2, pm.lienzo.getPhotos().size());
	}

	@Test
	public void aSavedNameWithoutADashShowsWholeAsTheDate() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		// The name holiday has no dash, so the whole name is shown in the date line.
		Files.copy(TestSupport.photo("a.jpg").toPath(), new File(Environment.getExternalStorageDirectory(), "Collage/saved/holiday.jpg").toPath());
		CollageGallerySelector sel = openSelector(pm);
		TestSupport.idle();
		assertEquals("holiday", text(sel, R.id.collage_loader_date));
	}

	@Test
	public void deleteAsksThenRemovesBothFilesAndAnEmptyListDisablesLoadAndDelete() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		TestSupport.addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(Uri.fromFile(TestSupport.photo("a.jpg"))));
		File collage = saveTripAndAnOlderCopy(pm);

		CollageGallerySelector sel = openSelector(pm);
		View bar = sel.getSupportActionBar().getCustomView(), load = bar.findViewById(R.id.actionbar_done), delete = bar.findViewById(R.id.actionbar_discard);
		Gallery gallery = sel.findViewById(R.id.collage_loader_gallery);
		delete.performClick();
		// Saying no to the delete prompt keeps both saved collages, so both .jpg files remain.
		TestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, PhotoMixSaveCollageTest.saved(".jpg").length);
		delete.performClick();
		// Saying yes removes the shown collage's .collage and .jpg and reloads the list.
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForList();
		assertEquals(1, gallery.getCount());
		assertFalse(collage.exists() || new File(collage.getPath().replace(".collage", ".jpg")).exists());
		// With one entry left, Load and Delete stay enabled.
		assertTrue(load.isEnabled() && delete.isEnabled());
		delete.performClick();
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForList();
		assertEquals(0, gallery.getCount());
		assertEquals(0, PhotoMixSaveCollageTest.saved(".collage").length + PhotoMixSaveCollageTest.saved(".jpg").length);
		// Once the list is empty, Load, Delete and the Load label are all disabled.
		assertFalse(load.isEnabled() || delete.isEnabled());
		assertFalse(((TextView) bar.findViewById(R.id.actionbar_done_textview)).isEnabled());
	}
}
