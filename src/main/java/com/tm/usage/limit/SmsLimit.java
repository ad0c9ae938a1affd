/*
 * SMS-count limit that adds a message direction, a limit and a consumed offset to UsageLimit and
 * stores them beside the base JSON keys; LimitManager compares counted messages against
 * getRemaining.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLimit extends UsageLimit
{

    public enum SmsDirection {
        SENT,
        RECEIVED,
        SUMOF
    }

    private SmsDirection direction = SmsDirection.SENT;

    private long        limit    = -1;
    private long        offset   = 0;

    public SmsLimit()
    {
        super();
        type = LimitType.SMS;
    }


    @Override
    public boolean isExhausted()
    {
        // A limit of 0 is exhausted, which suppresses both the warning and the reached event; the
        // -1 default is not.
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

    public SmsDirection getDirection()
    {
        return direction;
    }

    @Override
    public void reset()
    {
        offset = 0;
    }

    private final String directionKey = "dir";
    private final String limitKey = "limit";
    private final String offsetKey = "off";

    @Override
    void toJson()
    {
        super.toJson();

        try {
            json.put(directionKey, direction.ordinal());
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

        direction = SmsDirection.values()[data.optInt(directionKey, 0)];
        // A missing limit key loads as 0, so such an entry reads as exhausted, and a missing
        // offset also loads as 0.
        limit = data.optLong(limitKey, 0);
        offset = data.optLong(offsetKey, 0);
    }

}
