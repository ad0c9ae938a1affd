/*
 * Groups by day of year and hour only: the package is fixed to unknown and is never written out.
 */
package com.tm.y.grouping;

import com.tm.json.JsonObject;

public class DayHourKey extends PackageDayHourKey {
    public DayHourKey(long timestamp) {
        super("unknown", timestamp);
    }

    @Override
    public void writeTo(JsonObject jsonObject) {
        jsonObject.put("doy", dayOfYear);
        jsonObject.put("hod", hourOfDay);
    }
}
