/*
 * Drives the preferences screen end to end under Robolectric. A main PhotoMix screen gets a
 * gallery photo and a camera shot, then the preferences screen is opened from its menu and each
 * switch is tapped. The test then checks the stored booleans and their effect on the live canvas,
 * camera copies, shake handling, export width and theme. openPreferences needs a started
 * controller, because it pauses and stops the main screen before building the preferences activity
 * from the recorded intent. The main screen is later restarted and resumed. The shake helpers use
 * the fake accelerometer registered on the shared sensor manager field.
 */
package com.landaren.collage_base_lib;

import static com.landaren.collage_base_lib.TestSupport.clickPopupItem;
import static com.landaren.collage_base_lib.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CollagePreferencesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Sensor manager whose shadow receives the fake accelerometer and the synthetic readings sent
	 * by shake().
	 */
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	/** Menu → preferences: the main screen stops and the preferences screen starts as asked. */
	private static CollagePreferences openPreferences(ActivityController<PhotoMix> main) {
		// Clicking the item only records the started intent; the preferences activity has to be
		// built from it by hand below.
		shadowOf(main.get()).clickMenuItem(R.id.menu_preferences);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The main screen is paused and stopped here, so the later restart and resume in the test
		// follow a real stop.
		main.pause().stop();
		CollagePreferences p = Robolectric.buildActivity(CollagePreferences.class, intent).setup().get();
		// Lets pending main-thread work run before the screen is handed back, so the preference
		// list exists when rows are tapped.
		idle();
		return p;
	}

	/** Taps the preference's row in the list. */
	private static void tap(CollagePreferences p, String key) {
		ListView list = p.getListView();
		// Rows are matched against preferences by identity. A key with no row clicks nothing, and
		// the loop goes on after a match.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p.findPreference(key))
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		idle();
	}

	/** Add → Camera; the camera app writes its shot where asked. Returns whether the gallery got a copy. */
	private static boolean cameraShotKept(PhotoMix a) throws Exception {
		a.showAddImageMenu(a.findViewById(R.id.btn_add));
		clickPopupItem("Camera");
		// The camera intent's EXTRA_OUTPUT Uri gives the path where a 300×200 image is written as
		// the camera's output before the OK result is returned.
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		File taken = TestSupport.writeImage(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
				300, 200, 0xff00ff00);
		TestSupport.returnResult(a, shot, Activity.RESULT_OK, new Intent());
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// The gallery copy may use either the DCIM/Camera or the DCIM/100ANDRO folder, with the
		// shot's file name.
		File[] copies = { new File(dcim, "Camera/" + taken.getName()), new File(dcim, "100ANDRO/" + taken.getName()) };
		boolean kept = copies[0].exists() || copies[1].exists();
		// Both copies are deleted so a later call cannot see a leftover file and report a copy
		// that was not made.
		copies[0].delete();
		copies[1].delete();
		return kept;
	}

	/** Shakes the phone: a hard jolt, then still. */
	private void shake() throws Exception {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A strong reading on all three axes followed by a resting one with gravity on z, sent in
		// that order to every registered listener.
		for (float[] values : new float[][] { { 30, 30, 30 }, { 0, 0, 9.8f } })
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
	}

	private static boolean light(Activity a) {
		TypedValue v = new TypedValue();
		// True only when the theme defines isLightTheme and its value is nonzero; a missing
		// attribute counts as dark.
		return a.getTheme().resolveAttribute(R.attr.isLightTheme, v, true) && v.data != 0;
	}

	private static Bitmap render(LienzoCanvas lienzo) {
		// Draws the canvas into a bitmap of the view's current size so two frames can be compared
		// with sameAs.
		Bitmap b = Bitmap.createBitmap(lienzo.getWidth(), lienzo.getHeight(), Bitmap.Config.ARGB_8888);
		lienzo.draw(new Canvas(b));
		return b;
	}

	@Test
	public void preferencesAreRememberedAndTakeEffect() throws Exception {
		// The accelerometer is registered before the app starts; with it, the shake switch is
		// enabled (checked below), unlike in the second test.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Declares a camera so the Camera entry of the add menu can be used.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<PhotoMix> main = TestSupport.startController(PhotoMix.class);
		PhotoMix a = main.get();
		LienzoMultitouch lienzo = (LienzoMultitouch) a.findViewById(R.id.lienzo);
		TestSupport.addFromGallery(a, TestSupport.photo("p.jpg"));
		// With the default settings the camera shot is copied to the gallery.
		assertTrue(cameraShotKept(a));
		// Position of item 1 before a shake; with shake-to-arrange still off, the shake must leave
		// it where it was.
		Point before = new Point(lienzo.getPhotos().get(1).getPosition());
		shake();
		idle();
		assertEquals(before, lienzo.getPhotos().get(1).getPosition());
		// Locking item 0 makes the frame include the lock mark, so the render after turning
		// showLock off must differ.
		lienzo.getPhotos().get(0).setBlocked(true);
		Bitmap withLock = render(lienzo);
		// A file in the stamps folder gives the clear-stamps action something to remove.
		File stamps = new File(Environment.getExternalStorageDirectory(), "Collage/Stamps/misc/s.png");
		stamps.getParentFile().mkdirs();
		assertTrue(stamps.createNewFile());

		CollagePreferences p = openPreferences(main);
		assertFalse(light(p));
		assertTrue(p.findPreference("shakeToArrange").isEnabled());
		// Each tap toggles one switch: the first four start on and end off, the last three start
		// off and end on, as the two loops below check.
		for (String key : new String[] { "multitouch", "tapToTop", "showLock", "keepPhoto", "shakeToArrange",
				"qualityLowRes", "lightTheme" })
			tap(p, key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String key : new String[] { "multitouch", "tapToTop", "showLock", "keepPhoto" })
			assertFalse(key, prefs.getBoolean(key, true));
		for (String key : new String[] { "shakeToArrange", "qualityLowRes", "lightTheme" })
			assertTrue(key, prefs.getBoolean(key, false));
		// The canvas follows at once.
		assertFalse(lienzo.isMultitouchEnabled());
		assertFalse(lienzo.tapToTop);
		assertFalse(render(lienzo).sameAs(withLock));
		// Clear stamps asks first, then empties the stamps folder.
		tap(p, "stampsClear");
		// The clear-stamps action asks first; the folder is emptied only after the positive
		// button, and asynchronously, hence the wait.
		TestSupport.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> !stamps.exists());
		assertFalse(stamps.exists());
		// A preferences screen built after the change comes up light, while p was created dark.
		assertTrue(light(Robolectric.buildActivity(CollagePreferences.class).setup().get()));
		p.finish();
		// The main screen comes back through restart and resume, as after leaving the preferences
		// screen.
		main.restart().resume();
		idle();

		// Keep photo off: a camera shot goes on the canvas but is not copied to the gallery.
		assertFalse(cameraShotKept(a));
		// Three items: the gallery photo and two camera shots, the second one placed even though
		// it is not copied.
		assertEquals(3, lienzo.getPhotos().size());
		// Shake to rearrange: a shake moves the photos.
		shake();
		// The rearrangement may land after the event is handled, so the position is polled before
		// the check.
		TestSupport.waitFor(() -> !before.equals(lienzo.getPhotos().get(1).getPosition()));
		assertFalse(before.equals(lienzo.getPhotos().get(1).getPosition()));
		// Low resolution export: half the size.
		assertEquals(540, TestSupport.exportWidth(a));
		// Light theme on the screens that follow it.
		shadowOf(a).clickMenuItem(R.id.menu_show_tutorial);
		// The tutorials screen, started from the main menu, also comes up light.
		assertTrue(light(Robolectric.buildActivity(CollageVideoTutorials.class, shadowOf(a).getNextStartedActivity())
				.setup().get()));
	}

	@Test
	public void shakeIsDisabledWithoutAnAccelerometer() throws Exception {
		ActivityController<PhotoMix> main = TestSupport.startController(PhotoMix.class);
		CollagePreferences p = openPreferences(main);
		assertFalse(p.findPreference("shakeToArrange").isEnabled());
		tap(p, "shakeToArrange");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shakeToArrange", false));
	}
}
