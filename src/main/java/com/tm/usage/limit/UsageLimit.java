/*
 * Base for the three limit kinds, holding the shared scope, billing period, start day, day count,
 * id, warning percentage and the latched warning and reached flags. getEndTime derives the
 * period's last millisecond from the start and the period, and LimitManager uses it both to pick
 * usage and to decide when to roll over. Subclasses call toJson and fromJson here before adding
 * their own keys.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.DateUtils;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageLimit implements Cloneable
{

    public enum LimitType {
        DATA,
        VOICE,
        SMS
    }

    public enum Scope {
        TOTAL,
        NON_ROAMING,
        ROAMING,
        HOME,
        WORK
    }

    public enum Period {
        NUMBER_OF_DAYS,
        MONTH,
        WEEK,
        DISABLED
    }
    LimitType       type;
    private Scope scope = Scope.NON_ROAMING;
    private Period period = Period.MONTH;
    private long    startTime;
    private int     numDays;
    private long id      = 0;
    private int warnPercent = -1;
    /**
     * Latched by LimitManager so each threshold fires once per crossing, and persisted so that the
     * latch survives a reload.
     */
    boolean warnReached = false;
    boolean limitReached = false;


    public long     getStartTime()
    {
        return startTime;
    }

    public void     setStartTime(long value)
    {
        this.startTime = DateUtils.startOfDay(value);
    }

    public long     getEndTime()
    {
        long endTime;

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(startTime);

        // March 1 plus one month is April 1, minus a day is March 31, then set to 23:59:59.999.
        if (period == Period.MONTH) {
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_YEAR, -1);
        } else if (period == Period.WEEK) {
            c.add(Calendar.DAY_OF_YEAR, 6);
        } else {
            // Covers NUMBER_OF_DAYS and DISABLED: numDays 3 from the 10th ends on the 12th, and
            // numDays 0, the fromJson default, ends the day before the start.
            c.add(Calendar.DAY_OF_YEAR, numDays -1);
        }

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        endTime = c.getTimeInMillis();

        return endTime;
    }

    public long     getId()
    {
        return id;
    }

    public Scope    getScope()
    {
        return scope;
    }

    public int      getWarnPercent()
    {
        return warnPercent;
    }

    public Period   getPeriod() {
        return period;
    }

    public abstract boolean isExhausted();

    public abstract void reset();

    JSONObject json;

    void toJson()
    {
        json = new JSONObject();

        try {
            json.put("type", type.ordinal());
            json.put("loc", scope.ordinal());
            json.put("bs", period.ordinal());
            json.put("startts", startTime);
            json.put("numday", numDays);
            json.put("id", id);
            json.put("warnperc", warnPercent);
            json.put("warnreached", warnReached? 1:0);
            json.put("limitreached", limitReached? 1: 0);
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
    }

    void fromJson(JSONObject data)
    {
        if (data == null) return;

        // Enums are stored by ordinal, so reordering their constants changes what saved data
        // means. A missing warnperc reads as 0, which disables warnings, unlike the -1 constructor
        // default.
        type = LimitType.values()[data.optInt("type", 0)];
        scope = Scope.values()[data.optInt("loc", 0)];
        period = Period.values()[data.optInt("bs", 0)];
        startTime = data.optLong("startts", 0);
        numDays = data.optInt("numday");
        id = data.optLong("id", 0);
        warnPercent = data.optInt("warnperc");
        warnReached = data.optInt("warnreached", 0) == 1;
        limitReached = data.optInt("limitreached", 0) == 1;
    }

    public UsageLimit()
    {
        super();
        // A random id, replaced by the stored id whenever fromJson runs.
        id = new Random().nextLong();
    }

    @Override
    public  Object      clone() throws CloneNotSupportedException
    {
        // Object.clone copies fields shallowly, so a clone shares the json object and any subclass
        // references.
        return super.clone();
    }
}
