/*
 * Maps numeric ids to display names and descriptions. Each method first treats values above 10000
 * as ordinary, then checks a fixed set of special ids, and falls back to UidNames for the rest.
 */
package com.tm.util;

public class TrafficTypes
{
    public static int[] getTypeIds()
    {
        // A new array is built on each call, holding only three of the special ids that the other
        // methods recognize.
        return new int[]{
                1013,
                1019,
                -5};
    }

    public static boolean isKnownType(final int uid)
    {
        // Exactly 10000 is not caught here and goes on to the id checks and the UidNames lookup.
        if (uid > 10000) {
            return false;
        }

        if (uid == 1013) {
            return true;
        }

        if (uid == 1019) {
            return true;
        }

        if (uid == -4) {
            return true;
        }

        if (uid == -5) {
            return true;
        }

        if (uid == 1) {
            return true;
        }

        if (uid == 5) {
            return true;
        }

        if (uid == 7) {
            return true;
        }

        if (uid == 10) {
            return true;
        }

        if (uid == 11) {
            return true;
        }

        if (uid == 6) {
            return true;
        }

        return UidNames.getKnownUids().get(uid) != null;
    }

    public static String getTypeName(final String name, final int data)
    {
        // For example, 10050 returns the caller's name unchanged, while 1013 returns the fixed
        // name whatever name is passed.
        if (data > 10000)
            return name;

        if (data == 1013)
            return "system.android.media";

        if (data == 1019)
            return "system.android.drm";

        if (data == -4)
            return "uninstalled";

        if (data == -5)
            return "Tethering Traffic";

        if (data == 1)
            return "Total Traffic";

        if (data == 5)
            return "Tethering WiFi";

        if (data == 7)
            return "Tethering USB";

        if (data == 10)
            return "Tethering Bluetooth";

        if (data == 11)
            return "Tethering";

        if (data == 6)
            return "System Traffic";

        return UidNames.getName(data);
    }

    public static String getTypeDescription(final int data)
    {
        if (data > 10000)
            return null;

        if (data == 1013)
            return "Android Media Server";

        if (data == 1019)
            return "DRM server";

        if (data == -4)
            return "uninstalled";

        if (data == -5)
            return "Tethering Traffic";

        // Ids 1, 5, 6, 7, 10 and 11, which getTypeName names directly, are looked up in UidNames
        // here.
        return UidNames.getName(data);
    }
}
