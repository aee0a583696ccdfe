/*
 * Checks the tutorials screen opened from the main menu. Its list shows the seven video titles in
 * order, and picking a row starts a view intent whose data the helper pick returns. The first
 * video opens as an http link when nothing handles the vnd.youtube scheme. After a matching
 * activity is registered with the package manager, a video opens through that scheme instead.
 */
package com.landaren.collage_base_lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CollageVideoTutorialsTest {

	private static String pick(CollageVideoTutorials t, int position) {
		ListView list = (ListView) t.findViewById(android.R.id.list);
		// The row view is built by the adapter and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Returns the data string of the intent the click started.
		return shadowOf(t).getNextStartedActivity().getDataString();
	}

	@Test
	public void tutorialsListTheVideosAndOpenThemInYouTubeOrAsLinks() throws Exception {
		PhotoMix a = TestSupport.start(PhotoMix.class);
		shadowOf(a).clickMenuItem(R.id.menu_show_tutorial);
		CollageVideoTutorials t = Robolectric.buildActivity(CollageVideoTutorials.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListAdapter adapter = ((ListView) t.findViewById(android.R.id.list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getItem(i).toString());
		assertEquals(Arrays.asList("Adding images", "Borders and colours", "Image options", "Text",
				"Background image", "Saving and loading", "Editing images"), titles);

		// Without a handler for vnd.youtube, the video is opened through its http link.
		assertEquals("http://youtu.be/O8eBCmORyI0", pick(t, 0));

		// With the YouTube app installed the video opens there.
		ShadowPackageManager pm = shadowOf(t.getPackageManager());
		ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Watch");
		// A fake activity with an ACTION_VIEW, DEFAULT-category filter for the vnd.youtube scheme
		// makes that scheme resolvable.
		pm.addActivityIfNotPresent(youtube);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("vnd.youtube");
		pm.addIntentFilterForActivity(youtube, filter);
		assertEquals("vnd.youtube:Y9DWZOUU41w", pick(t, 6));
	}
}
