/*
 * Data-volume limit that adds a traffic direction, a connection type, a byte limit and an offset
 * to UsageLimit, and stores them beside the base JSON keys; LimitManager compares measured bytes
 * against getRemaining.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLimit extends UsageLimit
{

    public enum DataDirection {
        RX,
        TX,
        SUMOF
    }

    public enum DataConnection {
        MOBILE,
        WIFI
    }

    private DataDirection direction = DataDirection.SUMOF;
    private DataConnection connection = DataConnection.MOBILE;

    private long        limit    = -1;
    private long        offset   = 0;

    public DataLimit()
    {
        super();
        type = LimitType.DATA;
    }

    @Override
    public boolean isExhausted()
    {
        // Only an explicit 0 counts as exhausted; the default -1 does not, and with -1
        // getRemaining returns 0.
        return limit == 0 ;
    }

    public long getRemaining()
    {
        return Math.max(limit - offset, 0);
    }

    public long getLimit()
    {
        return limit;
    }

    public DataDirection getDirection()
    {
        return direction;
    }

    public DataConnection getConnection()
    {
        return connection;
    }

    @Override
    public void reset()
    {
        offset = 0;
    }

    private final String directionKey = "dir";
    private final String connectionKey = "con";
    /**
     * Uses "lim" where the call and SMS limits use "limit"; saved data loads only while these key
     * strings stay as they are.
     */
    private final String limitKey = "lim";
    private final String offsetKey = "off";

    @Override
    void toJson()
    {
        super.toJson();

        try {
            json.put(directionKey, direction.ordinal());
            json.put(connectionKey, connection.ordinal());
            json.put(limitKey, limit);
            json.put(offsetKey, offset);
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
    }

    @Override
    void fromJson(JSONObject data)
    {
        super.fromJson(data);
        if (data == null) return;

        direction = DataDirection.values()[data.optInt(directionKey, 0)];
        connection = DataConnection.values()[data.optInt(connectionKey, 0)];
        // Unlike the call and SMS limits, a missing limit key restores the -1 default rather than
        // 0. An ordinal outside an enum's range throws ArrayIndexOutOfBoundsException here.
        limit = data.optLong(limitKey, -1);
        offset = data.optLong(offsetKey, 0);
    }
}
