/*
 * Keeps static version info for a component; until updateComponentInfo runs, the empty version and
 * -1 code mark it as unset.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.NonNull;

import com.tm.util.Preconditions;
import com.ixvoza.netperform.NetPerformException;

public class NetPerformComponent {

    @NonNull
    private static String version = "";
    private static int versionCode = -1;

    public static void updateComponentInfo(@NonNull final String version, final int versionCode) throws NetPerformException {
        // Assigned only through checkNotNull, which keeps version non-null for the isEmpty call in
        // hasInfo.
        NetPerformComponent.version = Preconditions.checkNotNull(version, "version");
        NetPerformComponent.versionCode = versionCode;
    }

    public static String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static boolean hasInfo() {
        // Either field is enough, e.g. version "" with code 5 still returns true.
        return !version.isEmpty() || versionCode != -1;
    }
}
