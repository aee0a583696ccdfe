package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollageFullVersionActivityTest {

	@Test
	public void fullEditionTakesAnyNumberOfPhotosAndExportsInHd() throws Exception {
		CollageFullVersionActivity a = TestSupport.start(CollageFullVersionActivity.class);
		for (int i = 0; i < 5; i++)
			TestSupport.addFromGallery(a, TestSupport.photo("p" + i + ".jpg"));
		assertEquals(5, ((LienzoCanvas) a.findViewById(R.id.lienzo)).getPhotos().size());
		assertEquals(1080, TestSupport.exportWidth(a));
	}
}
