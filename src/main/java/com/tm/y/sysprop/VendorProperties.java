/*
 * Reads hidden system properties only on devices whose manufacturer matches, checked once at class
 * load; otherwise returns null.
 */
package com.tm.y.sysprop;

import android.os.Build;
import android.support.annotation.Nullable;

public class VendorProperties {
    private static boolean isSamsung = Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung");

    @Nullable
    public static String get(String propertyKey) {
        return isSamsung ? HiddenSystemProperties.get(propertyKey) : null;
    }
}
