/*
 * Lists tutorial titles and, when one is tapped, plays the matching video. It prefers an app that
 * handles vnd.youtube: links and falls back to a youtu.be web link when no such app is installed.
 */
package com.landaren.collage;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class CollageVideoTutorials extends ListActivity {

	/**
	 * Video ids are matched to the titles by index, so both arrays must keep the same length and
	 * order.
	 */
	private final String[] tutorialUrls = {
			"HvZ1Etv8TJk", "wYBsd46DRCw", "7VaCzU1dXA4", "TSi2R0GwPuA",
			"bDH04qGUTOI", "cQ9dC9gkSew", "MseTBthsn9k" };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.videotutorials);

		String[] tutorialTitles = {
				getString(R.string.video_add),
				getString(R.string.video_borders),
				getString(R.string.video_image_options),
				getString(R.string.video_text),
				getString(R.string.video_background),
				getString(R.string.video_save_load),
				getString(R.string.video_aviary) };

		setListAdapter(new ArrayAdapter<String>(this, R.layout.videolistitem,
				tutorialTitles));
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// position indexes tutorialUrls directly, so the third title plays the third id.
		String videoId = tutorialUrls[position];
		startVideo(videoId);
	}

	private void launchVideoAsURL(String videoId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/"+videoId));
		intent.putExtra("VIDEO_ID", videoId);
		startActivity(intent);
	}

	private void startVideo(String videoID) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
		// MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit ACTION_VIEW;
		// an empty list means nothing can open the vnd.youtube: link.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() == 0) {
			launchVideoAsURL(videoID);
		} else {
			startActivity(i);
		}
	}
}
