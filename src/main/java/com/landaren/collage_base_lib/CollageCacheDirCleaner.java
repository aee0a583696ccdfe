package com.landaren.collage_base_lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will prune one or more cache directories to save some space.
 * The deletion works by collecting the filenames referenced by the saved collage files, plus
 * the list of files passed to the constructor. Any file not found in
 * that list is simply deleted.
 *
 */
public class CollageCacheDirCleaner {

	private static final String TAG = "Collage";
	ArrayList<File> dirsToCheck = new ArrayList<File>();
	ArrayList<String> usedFiles = new ArrayList<String>();
	private File collageSavedDir;

	/**
	 * The given paths are always kept, as is every file named by a saved .collage. Paths are
	 * compared as full strings made from dir plus filename.
	 */
	public CollageCacheDirCleaner(File collageSavedDir, ArrayList<String> fileList) {

		this.collageSavedDir = collageSavedDir;
		if(fileList.size()>0) {
			usedFiles.addAll(fileList);
		}

	}

	/**
	 * Add a directory that will be pruned if any files are considered not used.
	 * @param dir
	 */
	public void addDir(File dir) {
		if(dir!=null) {
			dirsToCheck.add(dir);
		}
	}

	/**
	 * Deletes every file in the added directories that is not in use.
	 */
	public void clean() {
		// This only logs and keeps going. With no dirs, the loop below finds nothing to erase.
		if(dirsToCheck.size()<=0) {
			PhotoMix.Log(TAG, "No dirs to clean. Returning");
		}

		PhotoMix.Log(TAG, "Current used files: " + usedFiles.toString());
		//Let's add the files referenced by the saved collages
		usedFiles.addAll(collectUsedFiles());
		PhotoMix.Log(TAG, "Current used files after addAll: " + usedFiles.toString());

		ArrayList<String> toErase = new ArrayList<String>();

		for(File f:dirsToCheck) {
			PhotoMix.Log(TAG, "Erasing unused images from " + f.toString());
			if(f == null) {
				continue;
			}

			if(f==null||f.isDirectory()) {

				PhotoMix.Log(TAG, "Erasing unused images from " + f.toString());

				String[] files = f.list(new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						if(filename==null) {
							return false;
						}

						// The .nomedia marker is never a candidate for deletion. Without it, the
						// media scanner would start indexing the cache.
						return !filename.endsWith(".nomedia");
					}
				});

				if(files==null) {
					continue;
				}

				for(String file:files) {
					String fullFileName = new File(f,file).toString();
					// A file survives only if its exact full path is listed. A relative or
					// otherwise different path for the same file still gets it deleted.
					if(!usedFiles.contains(fullFileName)) {

						toErase.add(fullFileName);
					}
				}

			}
		}

		// Deleting happens only after every directory has been scanned, so the listing is never
		// changed while it is being walked.
		remove(toErase);

	}

	private void remove(ArrayList<String> toErase) {
		for(String fileName:toErase) {
			File f = new File(fileName);
			PhotoMix.Log(TAG, "Really erasing... " + f.toString());
			f.delete();
		}

	}

	private ArrayList<String> collectUsedFiles() {
		ArrayList<String> referencedFiles = new ArrayList<String>();
		// This assumes collageSavedDir is non-null. list() returns null if it is not a readable
		// directory, and that case is handled below.
		String[] collageFiles = collageSavedDir.list(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				return filename.endsWith(".collage");
			}
		});

		if(collageFiles != null) {
			for(String collageFileName:collageFiles) {
				JSONObject config;
				try {
					config = PhotoMix.decodeJSONFromFilename(new File(collageSavedDir, collageFileName).toString());

					JSONArray files;
					try {
						// "values" is an array when a collage has several images and a single
						// object when it has one. Both are turned into an array.
						files = config.getJSONArray("values");
					} catch (JSONException e) {
						//Only one image
						files = new JSONArray();
						files.put(config.getJSONObject("values"));
					}

					for(int i=0;i<files.length();i++) {
						referencedFiles.add(files.getJSONObject(i).getString("filename"));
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
		}

		return referencedFiles;
	}

}
