package com.oblezo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class OSUtils {

	/**
	 * Folder for cache files.
	 * 
	 * @param allowInternal
	 *            the app's internal cache folder may be used
	 * @param preferExternal
	 *            the external cache folder is taken first when the storage is mounted
	 * @param create
	 *            the folder is created when it does not exist yet
	 * @return the folder, or null when none is allowed
	 */
	public static File getCacheDir(Context context, boolean allowInternal, boolean preferExternal, boolean create) {
		File dir = null;
		// The external folder is used only while storage is mounted. If getExternalCacheDir
		// returns null, the internal folder is tried next.
		if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = context.getExternalCacheDir();
		// With external storage not taken and allowInternal false, null is returned.
		if (dir == null && allowInternal)
			dir = context.getCacheDir();
		if (dir != null && create && !dir.exists())
			dir.mkdirs();
		return dir;
	}

	private OSUtils() {
	}
}
