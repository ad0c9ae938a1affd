/*
 * Groups records by package name plus the day of year and hour of day taken from a timestamp; all
 * three drive equals and the cached hash, and writeTo emits the package Base64-encoded. Subclasses
 * read dayOfYear and hourOfDay directly.
 */
package com.tm.y.grouping;

import android.util.Base64;

import com.tm.json.JsonObject;
import com.tm.monitor.TMCoreMediator;
import com.tm.util.DateUtils;

import java.io.UnsupportedEncodingException;

public class PackageDayHourKey implements GroupKey {
    private final String packageName;
    final int dayOfYear;
    final int hourOfDay;
    private final int hash;

    public PackageDayHourKey(String packageName, long timestamp) {
        // A null name becomes unknown, so packageName is never null after construction.
        this.packageName = packageName != null ? packageName : "unknown";
        this.dayOfYear = DateUtils.getDayOfYear(timestamp);
        this.hourOfDay = DateUtils.getHourOfDay(timestamp);

        this.hash = computeHash();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check keeps a DayHourKey from equaling a PackageDayHourKey even when all
        // fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PackageDayHourKey that = (PackageDayHourKey) o;

        if (dayOfYear != that.dayOfYear) {
            return false;
        }
        if (hourOfDay != that.hourOfDay) {
            return false;
        }
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public void writeTo(JsonObject jsonObject) {
        String encodedPackageName = "";
        try {
            encodedPackageName = Base64.encodeToString(packageName.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // On an encoding error the error is reported and an empty package string is still
            // written.
            TMCoreMediator.reportError(e);
        }
        jsonObject.put("package", encodedPackageName);
        jsonObject.put("doy", dayOfYear);
        jsonObject.put("hod", hourOfDay);
    }

    private int computeHash() {
        int result = packageName != null ? packageName.hashCode() : 0;
        // Example: package hash h, day 5, hour 3 gives 31*(31*h+5)+3.
        result = 31 * result + dayOfYear;
        result = 31 * result + hourOfDay;
        return result;
    }
}
