/*
 * Activity that lists video tutorial titles and opens the chosen video. onCreate fills the
 * layout's list with titles from string resources. onItemClick uses the tapped position to pick an
 * id from tutorialUrls. startVideo opens that id in an app handling the vnd.youtube scheme or, if
 * none resolves, hands it to launchVideoAsURL as a web link. getListView, getListAdapter and
 * setListAdapter give AppCompatActivity the list helpers it lacks.
 */
package com.landaren.collage_base_lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CollageVideoTutorials extends AppCompatActivity implements AdapterView.OnItemClickListener {
	//constants
	private final String[] tutorialUrls = new String[]{
			"O8eBCmORyI0", "u7PjrpUuv6Y", "5M3al8Zvgwc", 
			"YrniAZDBUts", "T6bUIpZXU6o", "DlWDb3QFoyA",
			"Y9DWZOUU41w"};
	
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(PhotoMix.getThemeFromPreferences(this));
		
		//inflate tutorials view
		setContentView(R.layout.videotutorials);
		
		//create action bar items
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//store the titles of the tutorials
		String[] tutorialTitles = new String[] {
				getString(R.string.video_add), getString(R.string.video_borders),
				getString(R.string.video_image_options), getString(R.string.video_text),
				getString(R.string.video_background), getString(R.string.video_save_load),
				getString(R.string.video_aviary)};
		
		// Titles must keep the same order and count as tutorialUrls, since onItemClick indexes
		// that array by row position; both hold seven entries.
		setListAdapter(new ArrayAdapter<>(this, R.layout.videolistitem, tutorialTitles));
		
		//set the click listener
		getListView().setOnItemClickListener(this);
	}
	
	//Launch any video as a URL
	private void launchVideoAsURL(String videoId) {
		Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/" + videoId));
        urlIntent.putExtra("VIDEO_ID", videoId);
        startActivity(urlIntent);
	}
	
	//Start a video -- if can't launch, launch as a URL
	private void startVideo(String videoId) {
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		
		// Checks for a matching activity first, because startActivity throws
		// ActivityNotFoundException when none exists.
		boolean intentMatches = !this.getPackageManager().queryIntentActivities(videoIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();

		if (intentMatches == false) {
			launchVideoAsURL(videoId);
		}
		else {
			startActivity(videoIntent);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
	        // Up finishes this Activity rather than navigating to a parent.
	        this.finish();
	        
	        //return here
	        return true;
        }
        
        return super.onOptionsItemSelected(item);
	}
	
	protected ListView getListView() {
		if (mListView == null) {
			// Looked up once and cached, so the layout must contain a ListView with id
			// android.R.id.list.
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}
	
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		// Returns the adapter given to setListAdapter even when header or footer views made the
		// ListView wrap it.
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} 
		else {
			return adapter;
		}
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// position is used directly as the index; no header rows are added, so row 0 maps to the
		// first id.
		String videoId = tutorialUrls[position];
		
		PhotoMix.Log("Collage", "Selecci\u00f3n: " + videoId);
		
		//start the video
		startVideo(videoId);
	}
}
