/*
 * Tests exporting the canvas to Collage/Collage_<date>-<time>.jpg. Saving an empty canvas only
 * shows a toast. With items, a progress dialog runs until the saved toast, and the JPEG's size,
 * pixels, EXIF tags and media scan are checked. A second test varies orientation, the
 * low-resolution preference and the free edition. A third checks the save-then-share dialog.
 * MediaStoreProvider is registered under the "media" authority and records "scan_file" calls.
 * newProcess resets the scanner singleton and that record before each test. waitFor polls for a
 * toast, and startWithItems presets colours and stamp flags, adds three items and places them.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.landaren.collagefree.PhotoMixFree;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

	/** The phone's media store: records the files handed to its scanner. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Synchronized because the scan call can arrive off the main thread while the test polls
		 * the list.
		 */
		static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
		public Bundle call(String method, String arg, Bundle extras) {
			// Only "scan_file" calls are recorded, with the scanned path as arg; every call gets
			// an empty Bundle back.
			if ("scan_file".equals(method))
				scanned.add(arg);
			return new Bundle();
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void newProcess() throws Exception {
		// The scanner is a process-wide singleton; each test is a fresh start of the app.
		Field f = PhotoMixMediaScanner.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		MediaStoreProvider.scanned.clear();
		// The provider is registered under "media", the media store's authority, so scan requests
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	static void waitFor(String toast) throws InterruptedException {
		// Polls up to 200 × 50 ms; the final assertEquals reports the last toast seen if the
		// expected one never came.
		for (int i = 0; i < 200 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestSupport.idle();
			Thread.sleep(50);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The exported images, Collage/Collage_<date>.jpg. */
	static File[] jpegs() {
		// The name pattern needs 8 digits, a dash and 6 digits, so folders such as Stamps and Text
		// inside Collage are not listed.
		return new File(Environment.getExternalStorageDirectory(), "Collage").listFiles((d, n) -> n.matches("Collage_\\d{8}-\\d{6}\\.jpg"));
	}

	static boolean near(int color, int expected) {
		// Each of red, green and blue must be within 39 of the expected value, with alpha ignored,
		// which tolerates JPEG loss.
		return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}

	/** A photo, a stamp and a text on the canvas, each moved, turned or scaled as a user would. */
	static PhotoMix startWithItems() throws Exception {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(PhotoMix.BACKGROUND_COLOR_PREFKEY, Color.YELLOW).putInt(PhotoMix.BORDER_COLOR_PREFKEY, Color.MAGENTA);
		// The stamp format and each listed category are preset as set in preferences.
		for (String k : new String[] { "newStampsFormat", "misc", "halloween", "valentine", "easter", "christmas_2012" })
			e.putBoolean("com.landaren.collage.stamps." + k, true);
		e.commit();
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		File dir = Environment.getExternalStorageDirectory();
		// Items are added in order: the gallery photo, a 100×100 blue stamp and a 200×50 green
		// text image, so indices 0 to 2 below follow that order.
		TestSupport.addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(Uri.fromFile(TestSupport.photo("a.jpg"))));
		TestSupport.addItem(pm, pm.getString(R.string.btn_label_stamp),
				new Intent().putExtra("STAMP", TestSupport.writeImage(new File(dir, "Collage/Stamps/misc/hd/s.png"), 100, 100, Color.BLUE).getPath()));
		TestSupport.addItem(pm, pm.getString(R.string.btn_label_text), new Intent().putExtra("com.landaren.texttobitmap.text", "Hi")
				.putExtra("com.landaren.texttobitmap.filename", TestSupport.writeImage(new File(dir, "Collage/Text/t.png"), 200, 50, Color.GREEN).getPath()));
		// Lets the canvas settle before the items are moved.
		TestSupport.settle(pm.lienzo);
		// The photo goes to (100,150), turned 90° at half scale; the stamp and the text go to
		// quarter scale at (250,100) and (250,330).
		place(pm.lienzo.getPhotos().get(0), 100, 150, 90, 0.5f);
		place(pm.lienzo.getPhotos().get(1), 250, 100, 0, 0.25f);
		place(pm.lienzo.getPhotos().get(2), 250, 330, 0, 0.25f);
		return pm;
	}

	static void place(Photo2 p, int x, int y, float rotation, float scale) {
		p.setPosition(x, y);
		p.setRotation(rotation);
		p.setScale(scale);
		// updateAll follows the setters so the item's derived geometry matches the new position,
		// rotation and scale.
		p.updateAll();
	}

	@Test
	public void saveButtonExportsTheCanvasAsAJpeg() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		pm.saveCanvas(pm.findViewById(R.id.btn_save));
		TestSupport.idle();
		assertEquals(pm.getString(R.string.msg_empty_canvas), ShadowToast.getTextOfLatestToast());
		// An empty canvas is not saved: only the toast shows, and no progress dialog.
		assertNull(ShadowDialog.getLatestDialog());
		// the user leaves with the back key and comes back later to the same process
		pm.onBackPressed();
		// Pauses the activity after back, as the system would.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(pm);

		pm = startWithItems();
		pm.saveCanvas(pm.findViewById(R.id.btn_save));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// With three items on the canvas the progress maximum is 3.
		assertEquals(3, progress.getMax());
		waitFor(pm.getString(R.string.msg_image_saved));
		assertFalse(progress.isShowing());

		File[] out = jpegs();
		assertEquals(1, out.length);
		Bitmap b = BitmapFactory.decodeFile(out[0].getPath());
		assertEquals(1080, b.getWidth());
		// 1080 wide in portrait, with the height following the canvas' proportions.
		assertEquals(1397, b.getHeight());
		// canvas point -> expected colour: the yellow background, the photo turned upright and
		// halved inside its magenta border, the blue stamp and the green text
		int[][] expected = { { 5, 5, Color.YELLOW }, { 100, 150, Color.RED }, { 100, 80, Color.RED }, { 180, 150, Color.YELLOW },
				{ 174, 150, Color.MAGENTA }, { 100, 52, Color.MAGENTA }, { 250, 100, Color.BLUE }, { 250, 330, Color.GREEN } };
		for (int[] e : expected)
			assertTrue(e[0] + "," + e[1], near(b.getPixel(e[0] * 1080 / 320, e[1] * 1080 / 320), e[2]));
		ExifInterface exif = new ExifInterface(out[0].getPath());
		// EXIF orientation 1 is the normal, unrotated orientation.
		assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("Collage for Android(c)", exif.getAttribute("Software"));
		// The scan may be reported after the toast, so the list is polled for up to 5 s.
		for (int i = 0; i < 100 && MediaStoreProvider.scanned.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(out[0].getPath(), MediaStoreProvider.scanned.get(0));
	}

	@Test
	public void outputSizeFollowsTheScreenAndTheQuality() throws Exception {
		// portrait HD, landscape HD, portrait with "low resolution", the free edition without HD:
		// 1080 or 1920 wide, halved for low resolution or no HD, with the canvas' proportions
		int[] widths = { 1080, 1920, 540, 540 };
		for (int run = 0; run < 4; run++) {
			// Landscape only in run 1; the qualifiers are set before the activity starts.
			RuntimeEnvironment.setQualifiers(run == 1 ? "land" : "port");
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preference_quality_lowres_key), run == 2).commit();
			PhotoMix pm = run == 3 ? TestSupport.start(PhotoMixFree.class) : TestSupport.start(PhotoMix.class);
			TestSupport.addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(Uri.fromFile(TestSupport.photo("a.jpg"))));
			pm.saveCanvas(pm.findViewById(R.id.btn_save));
			// Clears the previous run's toast so waitFor cannot match it early.
			ShadowToast.reset();
			waitFor(pm.getString(R.string.msg_image_saved));
			File out = jpegs()[0];
			Bitmap b = BitmapFactory.decodeFile(out.getPath());
			// The file is deleted so that jpegs()[0] in the next run is the new export.
			out.delete();
			assertEquals(widths[run], b.getWidth());
			// The height may differ by 1 px from canvas height × width ÷ canvas width because of
			// rounding.
			assertEquals(pm.lienzo.getHeight() * widths[run] / pm.lienzo.getWidth(), b.getHeight(), 1);
		}
	}

	@Test
	public void shareAsksToSaveThenSendsTheJpeg() throws Exception {
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		TestSupport.addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(Uri.fromFile(TestSupport.photo("a.jpg"))));
		pm.shareImage(pm.findViewById(R.id.btn_share));
		assertEquals(pm.getString(R.string.msg_save_before_sharing), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Declining saves nothing and starts nothing.
		TestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(pm).getNextStartedActivity());
		assertEquals(0, jpegs().length);

		pm.shareImage(pm.findViewById(R.id.btn_share));
		// Accepting saves first; the share chooser starts only after the saved toast.
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(pm.getString(R.string.msg_image_saved));
		Intent chooser = shadowOf(pm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The chooser wraps an image/jpeg ACTION_SEND whose stream is the file Uri of the saved
		// JPEG.
		assertEquals(Uri.fromFile(jpegs()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
