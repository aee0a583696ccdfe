/*
 * Opens the main screen, picks the about entry from its menu and runs the activity that click
 * started. It then checks the text shown in that activity's version view.
 */
package com.landaren.collage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.landaren.collage_base_lib.PhotoMix;
import com.landaren.collage_base_lib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollageAboutDialogTest {

	@Test
	public void aboutShowsTheVersionName() throws Exception {
		PhotoMix a = TestSupport.start(PhotoMix.class);
		shadowOf(a).clickMenuItem(com.landaren.collage_base_lib.R.id.menu_about);
		// The menu click only records an intent. Building the about activity from
		// getNextStartedActivity runs it with that intent's extras.
		CollageAboutDialog about = Robolectric.buildActivity(CollageAboutDialog.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
