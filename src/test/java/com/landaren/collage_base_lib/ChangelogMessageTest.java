/*
 * Checks that the changes dialog appears by itself on a first start, not on a second start, and
 * again when picked from the menu. Each time, its body must begin with the same text.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangelogMessageTest {

	/** The last changes dialog shown last: its text, then OK. */
	private static String readAndClose() {
		// Checks the title line, reads the body, then presses OK and checks the dialog has closed.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Collage - 1.0", ((TextView) d.findViewById(R.id.changelog_version)).getText().toString());
		String text = ((TextView) d.findViewById(R.id.changelog_text)).getText().toString();
		d.findViewById(R.id.changelog_btn_ok).performClick();
		TestSupport.idle();
		assertFalse(d.isShowing());
		return text;
	}

	@Test
	public void lastChangesShowOncePerVersionAndFromTheMenu() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both flags are set to true first, so the dialog checked below is the changes one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(PhotoMix.TUTORIAL_DONE_PREFKEY, true).putBoolean("useMultitouchAsked", true).commit();
		Robolectric.buildActivity(PhotoMix.class).setup();
		TestSupport.idle();
		assertTrue(readAndClose().startsWith("First version"));

		// Clears the record of dialogs, so a null latest dialog after the second start proves none
		// opened then.
		ShadowDialog.reset();
		PhotoMix again = Robolectric.buildActivity(PhotoMix.class).setup().get();
		TestSupport.idle();
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(again).clickMenuItem(R.id.menu_changes);
		assertTrue(readAndClose().startsWith("First version"));
	}
}
