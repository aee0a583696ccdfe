/*
 * Starts the full edition and checks three things: its in-app purchase menu item is hidden, five
 * gallery photos all reach the canvas, and the export width is 1080.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollageFullVersionActivityTest {

	@Test
	public void fullEditionTakesAnyNumberOfPhotosAndExportsInHd() throws Exception {
		CollageFullVersionActivity a = TestSupport.start(CollageFullVersionActivity.class);
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_iab).isVisible());
		for (int i = 0; i < 5; i++)
			TestSupport.addFromGallery(a, TestSupport.photo("p" + i + ".jpg"));
		assertEquals(5, ((LienzoCanvas) a.findViewById(R.id.lienzo)).getPhotos().size());
		assertEquals(1080, TestSupport.exportWidth(a));
	}
}
