package com.elvanex.taxi2.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the app's settings, the default shared preferences.
 */
public final class BackupHelper extends BackupAgentHelper {

	/** Tells the backup manager that the settings have changed. */
	public static void backup(Context context) {
		new BackupManager(context).dataChanged();
	}

	@Override
	public void onCreate() {
		// The file name is the one PreferenceManager.getDefaultSharedPreferences uses, so the
		// settings Taxi2App reads are what gets backed up.
		addHelper("prefs", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
	}
}
