/*
 * Checks that the first creation of CollageTrackedActivity stores LAST_PROMO_DAY as today plus 15
 * days in yyyyMMdd form, that a later creation keeps an already stored day, and that back finishes
 * the screen.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollageTrackedActivityTest {

	@Test
	public void firstCreateSetsThePromoDayAndBackFinishes() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Calendar in15 = Calendar.getInstance();
		// The expected day is computed before the activity exists, then formatted the same way as
		// the stored string.
		in15.add(Calendar.DATE, 15);
		CollageTrackedActivity a = Robolectric.buildActivity(CollageTrackedActivity.class).setup().get();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(in15.getTime()), prefs.getString("LAST_PROMO_DAY", null));

		// commit writes synchronously, so the next creation sees the stored day.
		prefs.edit().putString("LAST_PROMO_DAY", "20200101").commit();
		Robolectric.buildActivity(CollageTrackedActivity.class).setup();
		// An existing value is left untouched by a second creation.
		assertEquals("20200101", prefs.getString("LAST_PROMO_DAY", null));

		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
