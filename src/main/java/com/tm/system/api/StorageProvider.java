/*
 * Queries storage statistics for a storage volume uuid and a uid, on API 26.
 */
package com.tm.system.api;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;

import java.util.UUID;

public interface StorageProvider {

    @TargetApi(26)
    StorageStats queryStorageStats(UUID uuid, int uid);
}
