/*
 * Reads per-app storage statistics for a storage volume UUID and an app uid from
 * StorageStatsManager, which is only fetched on O and later. Callers get null when the manager is
 * unavailable or when the query throws IOException.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.tm.system.api.StorageProvider;

import java.io.IOException;
import java.util.UUID;

public class StorageStatsHelper implements StorageProvider {

	private Context context;
	private StorageStatsManager storageStatsManager;


	StorageStatsHelper(Context context) {
		this.context = context;
	}

	@Nullable
	@Override
	@TargetApi(26)
	public StorageStats queryStorageStats(UUID uuid, int uid) {
		try {
			StorageStatsManager storageStatsManager = getStorageStatsManager();
			return storageStatsManager == null ? null : storageStatsManager.queryStatsForUid(uuid, uid);
		} catch (IOException ignore) {
			return null;
		}
	}

	@TargetApi(26)
	@Nullable
	private StorageStatsManager getStorageStatsManager() {
		// The SDK test keeps the class-based getSystemService call from running below O; there the
		// field stays null and every query returns null.
		if (storageStatsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
			storageStatsManager = context.getSystemService(StorageStatsManager.class);
		}
		return storageStatsManager;
	}

}
