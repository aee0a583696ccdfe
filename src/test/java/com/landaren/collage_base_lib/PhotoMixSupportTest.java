/*
 * Choosing the support menu item must start a chooser titled "Send email" that wraps an
 * ACTION_SEND intent with one fixed recipient and the subject "Collage support".
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoMixSupportTest {

	@Test
	public void supportOpensTheMailChooserToTheSupportAddress() throws Exception {
		PhotoMix a = TestSupport.start(PhotoMix.class);
		shadowOf(a).clickMenuItem(R.id.menu_support);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The mail intent itself travels inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@collage-app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Collage support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
