/*
 * Robolectric checks of app start-up. One checks the folders made under Collage and the cleaning
 * of its cache. The other starts every activity the manifest declares.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.landaren.collagefree.billing.CollagePurchaseActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * External storage is marked mounted before each check, so start-up sees a usable Collage
	 * folder.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startMakesTheFoldersAndCleansTheUnusedCache() throws Exception {
		File collage = new File(Environment.getExternalStorageDirectory(), "Collage");
		File cache = new File(collage, "cache");
		File saved = new File(collage, "saved");
		cache.mkdirs();
		saved.mkdirs();
		File unused = new File(cache, "unused.jpg");
		File kept = new File(cache, "kept.jpg");
		// Both files must be newly made; a file left over would make this fail.
		assertTrue(unused.createNewFile() && kept.createNewFile());
		// A saved collage whose values name kept.jpg by path. After start-up, kept.jpg must stay
		// and unused.jpg, which no collage names, must be gone.
		try (FileWriter w = new FileWriter(new File(saved, "20240101-120000_trip.collage"))) {
			w.write("{\"values\":[{\"filename\":\"" + kept.getPath() + "\"}]}");
		}

		Robolectric.buildActivity(PhotoMix.class).setup();

		for (String dir : new String[] { "camera", "saved", "cache", "Text" })
			assertTrue(dir, new File(new File(collage, dir), ".nomedia").isFile());
		assertFalse(unused.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void everyDeclaredActivityStarts() throws Exception {
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
						PackageManager.GET_ACTIVITIES).activities;
		// This count pins the manifest, so adding or removing an activity means changing 17.
		assertEquals(17, activities.length);
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			// Every activity gets the same intent with an empty owned-items list, whether it reads
			// that extra or not.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
					.putStringArrayListExtra(CollagePurchaseActivity.INTENT_OWNED_ITEMS, new ArrayList<String>());
			Robolectric.buildActivity(cls, intent).setup();
		}
	}
}
