package com.landaren.collage_base_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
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

/** Adding items from the add menu: gallery, several images, camera. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMixAddTest {

	/** The phone's MediaStore: one row (_id, _data) per image. */
	public static class FakeMediaStore extends ContentProvider {
		static final List<String> paths = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (int i = paths.size(); i >= 1; i--)
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == i)
					c.addRow(new Object[] { i, paths.get(i - 1) });
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/jpeg"; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static PhotoMix startWithMedia(String... names) throws Exception {
		FakeMediaStore.paths.clear();
		for (String n : names)
			FakeMediaStore.paths.add(TestSupport.photo(n).getPath());
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		return TestSupport.start(PhotoMix.class);
	}

	@Test
	public void galleryPhotoFliesInFromTheCornerAndAnUndecodableFileAddsNothing() throws Exception {
		PhotoMix pm = startWithMedia("a.jpg");
		LienzoMultitouch lienzo = pm.lienzo;

		TestSupport.addFromGallery(pm, Uri.fromFile(TestSupport.photo("b.jpg")));
		Photo2 p = lienzo.getPhotos().get(0);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg").getPath(), p.fileName);
		assertEquals(-10, p.getPosition().x);
		assertEquals(-10, p.getPosition().y);
		assertTrue(p.needAutoUpdate());
		android.graphics.Bitmap shown = TestSupport.settle(lienzo);
		assertFalse(p.needAutoUpdate());
		assertEquals(lienzo.getWidth() / 2, p.getPosition().x);
		assertEquals(lienzo.getHeight() / 2, p.getPosition().y);
		TestSupport.assertColor(Color.RED, shown.getPixel(lienzo.getWidth() / 2, lienzo.getHeight() / 2));

		// a gallery that answers with a content URI of the MediaStore
		TestSupport.addFromGallery(pm, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		assertEquals(2, lienzo.getNumberPhotos());
		assertEquals(FakeMediaStore.paths.get(0), lienzo.getPhotos().get(1).fileName);

		File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
		try (FileWriter w = new FileWriter(broken)) {
			w.write("not an image");
		}
		TestSupport.addFromGallery(pm, Uri.fromFile(broken));
		assertEquals(2, lienzo.getNumberPhotos());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().toLowerCase().contains("invalid image"));
	}

	@Test
	public void severalTickedImagesAllLandWithTheProgressCounting() throws Exception {
		PhotoMix pm = startWithMedia("one.jpg", "two.jpg", "three.jpg");
		pm.findViewById(R.id.btn_add).performClick();
		TestSupport.clickPopupItem(pm.getString(R.string.btn_label_gallery_multiple));
		ShadowActivity.IntentForResult req = shadowOf(pm).getNextStartedActivityForResult();
		assertFalse(req.intent.hasExtra(MultiImageChooserActivity.MAX_IMAGES));

		MultiImageChooserActivity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, req.intent)
				.setup().get();
		List<CheckBox> boxes = boxes(chooser);
		assertEquals(3, boxes.size());
		assertEquals("three.jpg", boxes.get(0).getText().toString());
		boxes.get(0).performClick();
		boxes.get(2).performClick();
		boxes.get(1).performClick();
		boxes.get(1).performClick(); // ticked, then unticked
		done(chooser);
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(3, result.getIntExtra(MultiImageChooserActivity.TOTALFILES, 0));
		shadowOf(pm).receiveResult(req.intent, Activity.RESULT_OK, result);

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			TestSupport.idle();
		}
		assertFalse(progress.isShowing());
		assertEquals(2, pm.lienzo.getNumberPhotos());
		List<String> files = new ArrayList<String>();
		for (Photo2 p : pm.lienzo.getPhotos())
			files.add(p.fileName);
		assertEquals(List.of(FakeMediaStore.paths.get(2), FakeMediaStore.paths.get(0)), files);
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());

		// with a limit (the free edition's), a tick past it is refused
		Intent limited = new Intent(pm, MultiImageChooserActivity.class).putExtra(MultiImageChooserActivity.MAX_IMAGES, 1);
		chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, limited).setup().get();
		boxes = boxes(chooser);
		boxes.get(0).performClick();
		boxes.get(1).performClick();
		assertFalse(boxes.get(1).isChecked());
		done(chooser);
		assertEquals(List.of(FakeMediaStore.paths.get(2)),
				shadowOf(chooser).getResultIntent().getStringArrayListExtra(MultiImageChooserActivity.MULTIPLEFILENAMES));
	}

	private static List<CheckBox> boxes(Activity a) {
		List<CheckBox> found = new ArrayList<CheckBox>();
		collect(a.getWindow().getDecorView(), CheckBox.class, found);
		return found;
	}

	private static void done(Activity a) {
		List<android.widget.Button> buttons = new ArrayList<android.widget.Button>();
		collect(a.getWindow().getDecorView(), android.widget.Button.class, buttons);
		for (android.widget.Button b : buttons)
			if (!(b instanceof CheckBox))
				b.performClick();
	}

	@SuppressWarnings("unchecked")
	static <T> void collect(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), cls, out);
	}

	@Test
	public void twoCameraShotsLandInCollageCameraAndAreKeptInDcimThenExportGoesToCollage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		PhotoMix pm = TestSupport.start(PhotoMix.class);
		File collage = new File(Environment.getExternalStorageDirectory(), "Collage");
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

		File first = capture(pm);
		assertEquals(new File(collage, "camera"), first.getParentFile());
		assertTrue(new File(dcim, "100ANDRO/" + first.getName()).isFile());

		Thread.sleep(1000); // names carry the second
		new File(dcim, "Camera").mkdirs();
		File second = capture(pm);
		assertEquals(new File(collage, "camera"), second.getParentFile());
		assertNotEquals(first, second);
		assertTrue(first.isFile() && second.isFile());
		assertTrue(new File(dcim, "Camera/" + second.getName()).isFile());
		assertEquals(2, pm.lienzo.getNumberPhotos());
		assertEquals(second.getPath(), pm.lienzo.getPhotos().get(1).fileName);

		TestSupport.settle(pm.lienzo);
		pm.findViewById(R.id.btn_save).performClick();
		String saved = pm.getString(R.string.msg_image_saved);
		for (int i = 0; i < 200 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			TestSupport.idle();
		}
		assertEquals(saved, ShadowToast.getTextOfLatestToast());
		File[] exported = collage.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, exported.length);
	}

	private static File capture(PhotoMix pm) throws Exception {
		pm.findViewById(R.id.btn_add).performClick();
		TestSupport.clickPopupItem(pm.getString(R.string.btn_label_camera));
		ShadowActivity.IntentForResult req = shadowOf(pm).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		File shot = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		TestSupport.writeImage(shot, 640, 480, Color.BLUE);
		shadowOf(pm).receiveResult(req.intent, Activity.RESULT_OK, null);
		TestSupport.idle();
		return shot;
	}
}
