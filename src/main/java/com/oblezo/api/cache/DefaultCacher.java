/*
 * Caches a response body as a file under the app cache directory, and falls back to a bundled
 * asset at the same relative path when no cached file exists. Callers read through getInputStream.
 * They write a new copy by calling startCaching, then write for each piece, then finishCaching,
 * and all three calls share the writer field. A failed write, a failed close or a false success
 * flag deletes the file, so later reads fall back to the asset.
 */
package com.oblezo.api.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.oblezo.utils.OSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class DefaultCacher implements RequestCacher {

	private final String mRelativePath;
	private final AssetManager mAssetManager;
	private final File mCachedFile;
	private BufferedWriter mBufferedWriter;

	private boolean isOnlySaveMode;

	public DefaultCacher(Context ctx, String relativePath) {
		mRelativePath = relativePath;
		mAssetManager = ctx.getAssets();
		File parentDirectory = OSUtils.getCacheDir(ctx, true, false, true);
		// One relative path names both the cache file and the asset, so the asset is the default
		// content for this entry.
		mCachedFile = new File(parentDirectory, mRelativePath);
		Log.v(getClass().getSimpleName(),"cacher: " + mCachedFile.toURI());
	}
	
	public void setOnlySaveMode(boolean isOnlySaveMode) {
		this.isOnlySaveMode = isOnlySaveMode;
	}
	
	@Override
	public boolean isOnlySaveMode() {
		
		return isOnlySaveMode;
	}

	@Override
	public InputStream getInputStream() {
		// A cached copy wins over the asset. If opening it fails anyway, control falls through to
		// the asset.
		if (mCachedFile.exists()) {
			try {
				return new FileInputStream(mCachedFile);
			} catch (FileNotFoundException e) {
				Log.v(getClass().getSimpleName(),"cacher: " + e.getMessage());
			}
		}

		InputStream defaultResponseStream = null;
		try {
			defaultResponseStream = mAssetManager.open(mRelativePath);
		} catch (IOException e) {
			Log.v(getClass().getSimpleName(),"cacher: " + e.getMessage());
		}		
		// Null when neither the cached file nor the asset could be opened.
		return defaultResponseStream;
	}

	@Override
	public void startCaching() {
		if (mCachedFile.exists())
			mCachedFile.delete();

		try {
			// If opening fails, the exception is dropped; on first use the writer stays null, so
			// write then does nothing.
			mBufferedWriter = new BufferedWriter(new FileWriter(mCachedFile));
			Log.v(getClass().getSimpleName(),"cacher: startCaching");
		} catch (IOException e1) {
		}
	}

	@Override
	public void write(String line) {
		if (mBufferedWriter != null) {
			try {
				// Text is written exactly as given, with no separator added between calls.
				mBufferedWriter.write(line);
				Log.v(getClass().getSimpleName(),"cacher: write " + line);
			} catch (IOException e) {
				// A failed write drops the entry, so a cut-off file is never served later.
				finishCaching(false);
				// Clearing the writer turns further write calls into no-ops.
				mBufferedWriter = null;
			}
		}
	}

	@Override
	public void finishCaching(boolean success) {
		Log.v(getClass().getSimpleName(),"cacher: finishCaching " + success);
		if (mBufferedWriter != null) {
			try {
				mBufferedWriter.close();
			} catch (IOException e) {
				// A failed close may have lost buffered data, so the entry is treated as failed
				// and deleted below.
				success = false;
			}
		}

		if (!success && mCachedFile.exists())
			mCachedFile.delete();
	}

}
