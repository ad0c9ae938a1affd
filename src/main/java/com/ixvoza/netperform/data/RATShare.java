package com.ixvoza.netperform.data;

/**
 * Stores the percentage share of radio access technologies.<br/>
 * Stores the percentage share of every 2G, 3G, 4G and WiFi together with a timestamp.<br/>
 */
public class RATShare {

    private final long timestamp;

    private final double percentage2G;

    private final double percentage3G;

    private final double percentage4G;

    private final double percentageWifi;

    /**
     * Values are stored as given; nothing checks that they add up to 100.
     */
    RATShare(final long timestamp, final double percentage2G, final double percentage3G, final double percentage4G, final double percentageWifi) {
        this.timestamp = timestamp;
        this.percentage2G = percentage2G;
        this.percentage3G = percentage3G;
        this.percentage4G = percentage4G;
        this.percentageWifi = percentageWifi;
    }

    /**
     * Returns the timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the percentage usage of 2G.
     */
    public double getPercentage2G() {
        return percentage2G;
    }

    /**
     * Returns the percentage usage of 3G.
     */
    public double getPercentage3G() {
        return percentage3G;
    }

    /**
     * Returns the percentage usage of 4G.
     */
    public double getPercentage4G() {
        return percentage4G;
    }

    /**
     * Returns the accumulated percentage usage of all mobile types.
     */
    public double getPercentageMobile() {
        // Sum of the three mobile shares, e.g. 10 + 30 + 50 = 90.
        return percentage2G + percentage3G + percentage4G;
    }

    /**
     * Returns the percentage usage of WiFi.
     */
    public double getPercentageWifi() {
        return percentageWifi;
    }

    /**
     * Return true if the mobile or the WiFi percentage is greater than 0.
     */
    public boolean hasData() {
        // False when every share is zero or negative; the averages skip such days.
        return getPercentageMobile() > 0 || getPercentageWifi() > 0;
    }
}
