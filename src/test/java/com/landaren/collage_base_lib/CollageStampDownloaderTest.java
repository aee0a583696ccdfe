/*
 * Runs the stamp download flow against a local StampServer, started on a free port before each
 * test and stopped after it. The app reads the server address from the system property
 * "collage.stamps.server". The error test changes that property between downloads, and it is
 * cleared after each test. downloadAllStamps answers the migrate and download questions until the
 * stamp chooser is started for a result. The tests then check the folder layout, the chooser, the
 * returned stamp, clearing from preferences, a server error and cancelling. Downloads run as
 * AsyncTasks on other threads, so await polls the main looper.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stampserver.StampServer;

@RunWith(RobolectricTestRunner.class)
public class CollageStampDownloaderTest {
	private StampServer server;
	private PhotoMix pm;
	private File stamps;

	@Before
	public void startServerAndApp() throws Exception {
		// Port 0 lets the server take any free port; its url() then gives the address the app must
		// use.
		server = StampServer.start(0);
		System.setProperty("collage.stamps.server", server.url());
		pm = TestSupport.start(PhotoMix.class);
		// Root of the downloaded stamps: one folder per category, each with thumbs and hd
		// subfolders.
		stamps = new File(Environment.getExternalStorageDirectory(), "Collage/Stamps");
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing the property keeps the next test from inheriting this server's address.
		System.clearProperty("collage.stamps.server");
	}

	@Test
	public void downloadChooseAndAddAStamp() throws Exception {
		downloadAllStamps();
		for (String category : StampServer.CATEGORIES)
			for (String size : new String[] { "thumbs", "hd" })
				assertEquals(category + "/" + size, StampServer.STAMPS_PER_CATEGORY, new File(stamps, category + "/" + size).list().length);

		// A completed download leaves the chooser as the next activity started for a result.
		Intent started = shadowOf(pm).getNextStartedActivityForResult().intent;
		CollageStampChooser chooser = Robolectric.buildActivity(CollageStampChooser.class, started).setup().get();
		// The action bar's navigation list has one entry per item of stamps_array.
		assertEquals(pm.getResources().getStringArray(R.array.stamps_array).length, chooser.getSupportActionBar().getNavigationItemCount());
		GridView grid = (GridView) chooser.findViewById(R.id.gridview);
		await(() -> grid.getAdapter().getCount() == StampServer.STAMPS_PER_CATEGORY);
		// a category without thumbnails shows none, not the last category's
		for (File f : new File(stamps, StampServer.CATEGORIES[1] + "/thumbs").listFiles())
			f.delete();
		// Category 1 now has no thumbnails; selecting it must empty the grid rather than keep
		// category 0's stamps.
		chooser.onNavigationItemSelected(1, 0);
		await(() -> grid.getAdapter().getCount() == 0);
		chooser.onNavigationItemSelected(0, 0);
		await(() -> grid.getAdapter().getCount() == StampServer.STAMPS_PER_CATEGORY);
		// Clicking position 1 finishes the chooser with a result intent that is handed back to the
		// main screen.
		grid.performItemClick(null, 1, 0);
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		TestSupport.returnResult(pm, started, shadowOf(chooser).getResultCode(), result);

		// The new stamp is the only item, so it sits at index 0, borderless, with the hd file from
		// the STAMP extra at HD_SIZE width.
		Photo2 stamp = pm.lienzo.getPhotos().get(0);
		assertTrue(stamp instanceof Stamp);
		assertEquals(0, stamp.getBorderSize());
		assertEquals(result.getStringExtra("STAMP"), stamp.fileName);
		assertTrue(stamp.fileName.startsWith(new File(stamps, "misc/hd/").getCanonicalPath()));
		assertEquals(StampServer.HD_SIZE, stamp.getOriginalWidth());
	}

	@Test
	public void clearingTheStampsInPreferencesAsksForThemAgain() throws Exception {
		downloadAllStamps();
		// Discards the chooser intent from the download so the next check sees only the one
		// started by addStamp.
		shadowOf(pm).getNextStartedActivityForResult();
		addStamp();
		// With stamps present, the add menu starts the chooser directly, without questions.
		assertEquals(CollageStampChooser.class.getName(), shadowOf(pm).getNextStartedActivityForResult().intent.getComponent().getClassName());

		pm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		CollagePreferences prefs = Robolectric.buildActivity(CollagePreferences.class, shadowOf(pm).getNextStartedActivityForResult().intent).setup().get();
		// performClick on the clear-stamps preference brings up the reset confirmation dialog.
		prefs.findPreference(prefs.getString(R.string.preference_stamps_clear_key)).performClick(prefs.getPreferenceScreen());
		TestSupport.idle();
		assertEquals(pm.getString(R.string.stamps_reset_message), message());
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The whole Stamps folder disappears once the deletion finishes in the background.
		await(() -> !stamps.exists());

		addStamp();
		// After the reset the download question is asked again and no chooser is started.
		assertEquals(String.format(pm.getString(R.string.stamps_download_message), 58), message());
		assertNull(shadowOf(pm).getNextStartedActivityForResult());
	}

	@Test
	public void aServerErrorShowsItsCodeAndBackCancelsTheDownload() throws Exception {
		// Background work is held in this executor until runAll, so each download step runs at a
		// point the test chooses.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// An address under the server's "missing/" path makes the download fail.
		System.setProperty("collage.stamps.server", server.url() + "missing/");
		addStamp();
		// Yes to the migrate question, run its background step, then yes to the download question
		// and run the download.
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		background.runAll();
		TestSupport.idle();
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		background.runAll();
		TestSupport.idle();
		assertEquals(pm.getString(R.string.download_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(String.format(pm.getString(R.string.download_error_msg), 1), message());

		System.setProperty("collage.stamps.server", server.url());
		addStamp(); // the migrate question again: only a finished download marks the new format
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		background.runAll();
		TestSupport.idle();
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Back on the progress dialog cancels the download; the cancelled task then runs out on
		// the held executor and a toast reports it.
		ShadowDialog.getLatestDialog().onBackPressed();
		TestSupport.idle();
		background.runAll();
		TestSupport.idle();
		assertEquals(pm.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
		// No activity is started after a cancelled download.
		assertNull(shadowOf(pm).getNextStartedActivity());
	}

	/** Add menu → stamps → yes to the migrate question → yes to the download question, until the chooser starts. */
	private void downloadAllStamps() throws Exception {
		addStamp();
		// Without stamps, the first question asks to migrate to the new format.
		assertEquals(pm.getString(R.string.stamps_migrate_message), message());
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		String question = String.format(pm.getString(R.string.stamps_download_message), 58);
		// The download question appears only after the migrate step's background work, so it is
		// awaited.
		await(() -> question.equals(message()));
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's title tells the user that back cancels.
		assertEquals(pm.getString(R.string.dialog_back_to_cancel), shadowOf(progress).getTitle());
		await(() -> shadowOf(pm).peekNextStartedActivityForResult() != null);
		// The progress dialog is closed once the chooser has been started.
		assertFalse(progress.isShowing());
	}

	private void addStamp() {
		pm.findViewById(R.id.btn_add).performClick();
		// Picks the stamp entry of the popup the add button opened.
		TestSupport.clickPopupItem(pm.getString(R.string.btn_label_stamp));
	}

	private static String message() {
		// String.valueOf turns a missing message into "null", so comparisons fail with a message
		// instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Runs the main looper until the condition holds (at most 10 s): AsyncTasks work on other threads. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; the final assertion fails if the condition
		// still does not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			TestSupport.idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
