/*
 * Drives PhotoMix's add menu from its three sources (a single gallery pick, the multi-image
 * chooser and the camera) and checks what lands on the canvas held in lienzo. startWithMedia fills
 * the static FakeMediaStore.paths and registers the provider before the activity starts, so
 * content URIs from the activity and the chooser resolve to real image files. TestSupport hands
 * each result back with a pause, stop, restart and resume around it, then runs the background
 * loading. TestSupport also lets the fly-in animations play out before pixels or positions are
 * checked.
 */
package com.landaren.collage_base_lib;

import static com.landaren.collage_base_lib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;

import com.landaren.multiimagechooser.MultiImageChooserActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding photos from the add menu: gallery, several images, camera. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMixAddTest {

	/** The phone's MediaStore: image i (from 1) is paths[i-1]. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates sees what the test wrote; index i-1
		 * holds the file path of row _ID i.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and sort order are ignored: every query answers the _ID and
			// DATA columns.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			// Walks ids downward, so rows come newest first; the collection URI matches every row
			// and an item URI only its own id. With paths one, two, three, the collection gives
			// ids 3, 2, 1, which is why the chooser lists three.jpg first. The || short-circuits,
			// so parseId never runs on the collection URI.
			for (int i = paths.size(); i >= 1; i--)
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == i)
					c.addRow(new Object[] { i, paths.get(i - 1) });
			return c;
		}

		/**
		 * Returning true reports the provider as loaded; the other overrides are inert stubs,
		 * since the tests only query.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Each name becomes a 400x300 red JPEG under DCIM, whose path is stored in order, so name k
	 * gets id k.
	 */
	private static PhotoMix startWithMedia(String... names) throws Exception {
		// Cleared first because the static list outlives a single test.
		FakeMediaStore.paths.clear();
		for (String n : names)
			FakeMediaStore.paths.add(photo(n).getPath());
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		return start(PhotoMix.class);
	}

	@Test
	public void aGalleryPhotoFliesInFromTheCornerAndAnUndecodableFileAddsNothing() throws Exception {
		PhotoMix pm = startWithMedia("a.jpg");
		LienzoMultitouch lienzo = pm.lienzo;
		File b = photo("b.jpg");
		addFromGallery(pm, Uri.fromFile(b));
		Photo2 p = lienzo.getPhotos().get(0);
		assertEquals(b.getPath(), p.fileName);
		// A new photo starts at (-10, -10), just off the top-left corner, and is flagged to move
		// on its own.
		assertEquals(-10, p.getPosition().x);
		assertEquals(-10, p.getPosition().y);
		assertTrue(p.needAutoUpdate());
		// settle waits 800 ms of real time, idles the looper and draws, so the photo has reached
		// the centre; the red comes from photo(), within the tolerance of 12 per channel.
		assertColor(Color.RED, settle(lienzo).getPixel(lienzo.getWidth() / 2, lienzo.getHeight() / 2));
		assertEquals(lienzo.getWidth() / 2, p.getPosition().x);
		assertEquals(lienzo.getHeight() / 2, p.getPosition().y);

		// Item URI with id 1 goes through FakeMediaStore and resolves to the a.jpg path.
		addFromGallery(pm, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		assertEquals(FakeMediaStore.paths.get(0), lienzo.getPhotos().get(1).fileName);

		// Text in a .jpg file fails to decode, which must leave the photo count at 2 and show the
		// invalid-image toast.
		File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
		try (FileWriter w = new FileWriter(broken)) {
			w.write("not an image");
		}
		// with a camera, the screen's return brings no "no camera" notice after the error
		shadowOf(pm.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		addFromGallery(pm, Uri.fromFile(broken));
		assertEquals(2, lienzo.getNumberPhotos());
		assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("invalid image"));
	}

	/**
	 * Ticks the given boxes in order, where a repeated index unticks again: ticks 0, 2, 1, 1 leave
	 * boxes 0 and 2 ticked. It then presses every button that is not a CheckBox (CheckBox is
	 * itself a Button) and requires RESULT_OK.
	 */
	private static MultiImageChooserActivity chooser(Intent intent, int... ticks) {
		MultiImageChooserActivity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, intent).setup().get();
		List<CheckBox> boxes = collect(chooser.getWindow().getDecorView(), CheckBox.class);
		// The three media items set up by the caller give three boxes.
		assertEquals(3, boxes.size());
		assertEquals("three.jpg", boxes.get(0).getText().toString()); // newest first
		for (int i : ticks)
			boxes.get(i).performClick();
		for (Button b : collect(chooser.getWindow().getDecorView(), Button.class))
			if (!(b instanceof CheckBox))
				b.performClick(); // done
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		return chooser;
	}

	@Test
	public void severalTickedImagesAllLandWithTheProgressCounting() throws Exception {
		PhotoMix pm = startWithMedia("one.jpg", "two.jpg", "three.jpg");
		// Opens the add menu and picks the multi-image row, which starts the chooser for a result.
		pm.findViewById(R.id.btn_add).performClick();
		clickPopupItem(pm.getString(R.string.btn_label_gallery_multiple));
		ShadowActivity.IntentForResult req = shadowOf(pm).getNextStartedActivityForResult();
		Intent result = shadowOf(chooser(req.intent, 0, 2, 1, 1)).getResultIntent(); // 1 ticked, then unticked
		// TOTALFILES is 3 even though only two boxes end ticked.
		assertEquals(3, result.getIntExtra(MultiImageChooserActivity.TOTALFILES, 0));
		TestSupport.returnResult(pm, req.intent, Activity.RESULT_OK, result);

		// Polls up to 100 times 50 ms (about 5 s) until the loading dialog closes.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(progress.isShowing());
		// Max and progress both 2: the count follows the ticked files.
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
		List<String> files = new ArrayList<String>();
		for (Photo2 p : pm.lienzo.getPhotos())
			files.add(p.fileName);
		// Box order, newest first: box 0 is three.jpg (paths[2]) and box 2 is one.jpg (paths[0]).
		assertEquals(List.of(FakeMediaStore.paths.get(2), FakeMediaStore.paths.get(0)), files);
		// each photo's file is closed once read: 20 more would leave 60 open
		int open = new File("/proc/self/fd").list().length;
		// /proc/self/fd lists this process's open descriptors on Linux; the margin of 10 tolerates
		// descriptors opened elsewhere.
		for (int i = 0; i < 20; i++)
			pm.lienzo.addPhoto(files.get(0), 2, true);
		assertTrue(new File("/proc/self/fd").list().length - open < 10);

		// with a limit (the free edition's), a tick past it is refused
		Intent limited = new Intent(pm, MultiImageChooserActivity.class).putExtra(MultiImageChooserActivity.MAX_IMAGES, 1);
		// MAX_IMAGES 1: box 0 is kept and the tick on box 1 is refused, so only three.jpg comes
		// back.
		assertEquals(List.of(FakeMediaStore.paths.get(2)), shadowOf(chooser(limited, 0, 1)).getResultIntent()
				.getStringArrayListExtra(MultiImageChooserActivity.MULTIPLEFILENAMES));
	}

	/** Add menu → Camera; the camera writes its shot where it was asked to. */
	private static File capture(PhotoMix pm) throws Exception {
		// The test plays the camera: it writes a 640x480 blue JPEG at the EXTRA_OUTPUT path and
		// returns RESULT_OK with no data intent. The shot can then reach the screen only through
		// the path the activity chose.
		pm.findViewById(R.id.btn_add).performClick();
		clickPopupItem(pm.getString(R.string.btn_label_camera));
		ShadowActivity.IntentForResult req = shadowOf(pm).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		File shot = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeImage(shot, 640, 480, Color.BLUE);
		TestSupport.returnResult(pm, req.intent, Activity.RESULT_OK, null);
		return shot;
	}

	@Test
	public void twoCameraShotsLandInCollageCameraAndAreKeptInDcimThenExportGoesToCollage() throws Exception {
		// Set on the application's package manager before PhotoMix starts, so the camera row is
		// offered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		PhotoMix pm = start(PhotoMix.class);
		File collage = new File(Environment.getExternalStorageDirectory(), "Collage");
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

		File first = capture(pm);
		// With no DCIM/Camera folder, the kept copy goes to DCIM/100ANDRO; once that folder
		// exists, the second copy goes there.
		assertEquals(new File(collage, "camera"), first.getParentFile());
		assertTrue(new File(dcim, "100ANDRO/" + first.getName()).isFile());
		Thread.sleep(1000); // names carry the second
		new File(dcim, "Camera").mkdirs();
		File second = capture(pm);
		assertEquals(new File(collage, "camera"), second.getParentFile());
		assertTrue(new File(dcim, "Camera/" + second.getName()).isFile());
		// The second shot gets a new name and leaves the first file in place.
		assertTrue(!first.equals(second) && first.isFile());
		assertEquals(List.of(first.getPath(), second.getPath()),
				List.of(pm.lienzo.getPhotos().get(0).fileName, pm.lienzo.getPhotos().get(1).fileName));

		// Animations end first, so the export draws the photos where they settled.
		settle(pm.lienzo);
		pm.findViewById(R.id.btn_save).performClick();
		String saved = pm.getString(R.string.msg_image_saved);
		// Polls up to 200 times 50 ms (10 s) for the saved toast.
		for (int i = 0; i < 200 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			idle();
		}
		// listFiles is not recursive and the camera folder's name lacks .jpg, so only the exported
		// collage is counted here.
		assertEquals(1, collage.listFiles((d, n) -> n.endsWith(".jpg")).length);
	}
}
