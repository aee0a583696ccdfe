package com.landaren.collage_base_lib;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Media scanner service used to associate meta-data with
 * the files written onto the system.
 */
public class PhotoMixMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	/**
	 * Lazily created singleton; the application context of the first caller is the one kept, later
	 * contexts are ignored.
	 */
	private static PhotoMixMediaScanner instance = null;
	private MediaScannerConnection msc = null;
	private List<String> queue = Collections.synchronizedList(new ArrayList<String>());
	PhotoMixMediaScanner(Object context) {
		// The context must be an Activity or this cast throws ClassCastException. The connection
		// binds through the application context, so the singleton holds no Activity.
		Activity activity = (Activity)context;
		 msc = new MediaScannerConnection(activity.getApplicationContext(), this);
		 msc.connect();
	}
	public static PhotoMixMediaScanner getInstance(Object context) {
		if(instance == null) {
			instance = new PhotoMixMediaScanner(context);
		}
		return instance;
		
	}
	public void connect() {
		if(msc != null) {
			if(!msc.isConnected()) {
				msc.connect();
			}
		}
	}
	public void disconnect() {
		if(msc != null) {
			if(msc.isConnected()) {
				msc.disconnect();
			}
		}
	}
	@Override
	public void onMediaScannerConnected() {
		// Files queued while disconnected are scanned here once the connection comes up. A copy is
		// walked, as onScanCompleted removes paths from the queue on the scanner's thread.
		if(queue.size() > 0) {
			for(String s : new ArrayList<String>(queue)) {
				msc.scanFile(s, null);
			}
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Removes one matching entry, so a path queued twice needs two completed scans to leave
		// the queue.
		queue.remove(path);
	}
	public void add(String filename) {
		// While connected the file is scanned at once and never queued.
		if(msc.isConnected()) {
			msc.scanFile(filename, null);
		} else {
			// Queued first: a connection made at once calls onMediaScannerConnected before
			// connect() returns.
			queue.add(filename);
			msc.connect();
		}
	}
}
