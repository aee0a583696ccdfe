/*
 * Checks PhotoMix's first start with nothing pre-answered: a Multitouch dialog and a Tutorials
 * dialog appear. Yes on Multitouch stores multitouch=true, yes on Tutorials opens
 * CollageVideoTutorials, and a second start shows neither.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoMixFirstRunTest {

	/**
	 * Scans every dialog shown so far for an AlertDialog with this exact title; null when none
	 * matches.
	 */
	private static AlertDialog shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void firstRunAsksForTheTutorialAndMultitouchOnce() throws Exception {
		// Storage is mounted by hand, since TestSupport.start would also pre-answer the questions.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		PhotoMix a = Robolectric.buildActivity(PhotoMix.class).setup().get();
		TestSupport.idle();

		assertFalse(prefs.contains("multitouch"));
		shown("Multitouch").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(prefs.getBoolean("multitouch", false));
		shown("Tutorials").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(CollageVideoTutorials.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Clears the shown-dialog list so only the second start's dialogs are searched; the
		// preferences written by the first run remain.
		ShadowDialog.reset();
		Robolectric.buildActivity(PhotoMix.class).setup();
		TestSupport.idle();
		assertNull(shown("Multitouch"));
		assertNull(shown("Tutorials"));
	}
}
