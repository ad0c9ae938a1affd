/*
 * Voice-call limit that adds a call direction, a Quantizer rate, a limit and a consumed offset to
 * the shared UsageLimit fields, and extends the base JSON form with them. LimitStore builds it
 * through fromJson and saves it through toJson, while LimitManager reads getRemaining and getRate
 * when it checks call usage.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;
import com.tm.callrecord.stats.Quantizer;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLimit extends UsageLimit
{

    public enum CallDirection {
        MO,
        MT,
        SUMOF
    }

    private CallDirection direction = CallDirection.MO;
    private Quantizer     rate = new Quantizer();
    /**
     * -1 until loaded; fromJson falls back to 0 when the key is absent, and isExhausted treats 0
     * as exhausted.
     */
    private long          limit    = -1;
    private long          offset   = 0;

    public CallLimit()
    {
        super();
        type = LimitType.VOICE;
    }

    @Override
    public boolean isExhausted()
    {
        return limit == 0 ;
    }

    public Quantizer getRate()
    {
        return rate;
    }

    public long getLimit()
    {
        return limit;
    }

    /**
     * Floors at zero, so limit 100 with offset 30 gives 70, while the default limit -1 gives 0.
     */
    public long getRemaining() {

        return Math.max(limit - offset, 0);
    }

    public CallDirection getDirection()
    {
        return direction;
    }

    @Override
    public void reset()
    {
        offset = 0;
    }

    private final String directionKey = "dir";
    private final String tariffKey = "tf";
    private final String tariffCountKey = "tn";
    private final String limitKey = "limit";
    private final String offKey = "off";

    @Override
    void toJson()
    {
        super.toJson();

        try {
            json.put(directionKey, direction.ordinal());
            json.put(limitKey, limit);
            json.put(offKey, offset);
            // Tariff keys are written only for a non-null rate, and fromJson likewise loads them
            // only into an existing rate.
            if(rate != null){
                json.put(tariffKey, rate.getBaseValue());
                json.put(tariffCountKey, rate.getStepValue());
            }
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
    }

    @Override
    void fromJson(JSONObject data)
    {
        super.fromJson(data);
        if (data == null) return;

        direction = CallDirection.values()[data.optInt(directionKey, 0)];
        limit = data.optLong(limitKey, 0);
        offset = data.optLong(offKey, 0);

        if(rate != null) {
            rate.setBaseValue(data.optInt(tariffKey, 0));
            rate.setStepValue(data.optInt(tariffCountKey, 0));
        }
    }
}
