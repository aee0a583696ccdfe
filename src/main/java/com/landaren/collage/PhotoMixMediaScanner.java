package com.landaren.collage;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends file paths to the media scanner, holding them in a queue while the connection is still
 * being opened.
 */
public class PhotoMixMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection msc = null;
	private static PhotoMixMediaScanner instance = null;
	private List<String> queue = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The parent must be an Activity, otherwise the cast throws ClassCastException. The
	 * connection binds through its application context, so the singleton holds no Activity.
	 */
	PhotoMixMediaScanner(Object parent) {
		final Context c = ((Activity) parent).getApplicationContext();
		msc = new MediaScannerConnection(c, this);
		msc.connect();
	}

	/**
	 * Only the first caller's parent is used; later parents are ignored.
	 */
	public static PhotoMixMediaScanner getInstance(Object parent) {
		if (instance == null)
			instance = new PhotoMixMediaScanner(parent);
		return instance;
	}

	public void connect() {
		// Reconnect if required
		if (msc != null && !msc.isConnected())
			msc.connect();
	}
	
	public void disconnect() {
		if (msc != null && msc.isConnected())
			msc.disconnect();
	}

	@Override
	public void onMediaScannerConnected() {
		// Add any jobs in queue
		if (queue.size() > 0) {
			// Entries stay queued until onScanCompleted removes them, so a reconnect before that
			// scans them again. A copy is walked, as onScanCompleted runs on the scanner's thread.
			for (final String s : new ArrayList<String>(queue)) {
				msc.scanFile(s, null);
			}
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		queue.remove(path);
	}

	public void add(String path) {
		if (msc.isConnected())
			msc.scanFile(path, null);
		else {
			msc.connect();
			queue.add(path);
		}
	}
}
