package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes every file in the registered directories that no saved collage references, comparing
 * full path strings exactly.
 */
public class CollageCacheDirCleaner {
	private File collageSavedDir = null;
	ArrayList<File> dirsToCheck = new ArrayList<File>();
	ArrayList<String> usedFiles = new ArrayList<String>();
	private static final String TAG = "Collage";
	
	public CollageCacheDirCleaner(File savedDir, ArrayList<String> usedFiles) {
		collageSavedDir = savedDir;
		if (usedFiles.size() > 0) {
			this.usedFiles.addAll(usedFiles);
		}
	}
	
	public void addDir(File dir) {
		dirsToCheck.add(dir);
	}
	public void clean() {
		// Paths referenced by saved collages are added to the cleaner's copy of the caller's list
		// right before scanning, so files in use by either are kept.
		usedFiles.addAll(collectUsedFiles());
		
		ArrayList<String> unusedFiles = new ArrayList<String>();
		for (File dir : dirsToCheck) {
			String files[] = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File arg0, String fn) {
					return !fn.endsWith(".nomedia"); // Never delete those!
				}
			});
			// File.list returns null for a missing or unreadable directory, which is skipped.
			if (files == null)
				continue;
			for (String filename : files) {
				String fullFilename = new File(dir, filename).toString();
				if (!usedFiles.contains(fullFilename)) {
					unusedFiles.add(fullFilename);
				}
			}
			
		}
		
		remove(unusedFiles);
	}

	private void remove(ArrayList<String> fileList) {
		for (String f : fileList) {
			File tmpFile = new File(f);
			tmpFile.delete();
		}
	}

	private ArrayList<String> collectUsedFiles() {
		ArrayList<String> ret = new ArrayList<String> ();
		String collageFiles[] = collageSavedDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File arg0, String fn) {
				return fn.endsWith(".collage");
			}
		});
		// list() returns null while no collage was ever saved.
		if (collageFiles == null)
			return ret;
		for (String f : collageFiles) {
			try {
				String jsonFile = new File(collageSavedDir, f).toString();
				JSONObject json = PhotoMix.decodeJSONFromFilename(jsonFile);
				JSONArray images;
				try {
					// A collage may store "values" as an array or as a single object; the single
					// object is wrapped so both are read the same way.
					images = json.getJSONArray("values");
				} catch (JSONException e) {
					images = new JSONArray();
					images.put(json.getJSONObject("values"));
				}
				for (int i = 0; i < images.length(); i++) {
					String filename = images.getJSONObject(i).getString("filename");
					ret.add(filename);
				}
			} catch (FileNotFoundException e) {
				// A collage that can't be read may use any file, so nothing is erased.
				dirsToCheck.clear();
				e.printStackTrace();
			} catch (IOException e) {
				dirsToCheck.clear();
				e.printStackTrace();
			} catch (JSONException e) {
				dirsToCheck.clear();
				e.printStackTrace();
			}
		}
		
		return ret;
	}
}
