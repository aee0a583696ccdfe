package com.landaren.collage_base_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part. Robolectric starts the launcher activity named by
 * -Dstart.activity (CollageFullVersionActivity by default) through the real manifest, and its window is saved
 * as target/<activity>.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", CollageFullVersionActivity.class.getName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		ShadowLooper.idleMainLooper();
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File out = new File("target", cls.getSimpleName() + ".png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Started " + name + ", window saved as " + out.getAbsolutePath());
	}
}
