/*
 * Task result for a latency measurement, with minimum, average and best-3-of-5 average delays in
 * milliseconds. Fields default to 0, and each getter returns null while its value is zero or
 * negative, so an unset figure is told apart from a real one.
 */
package com.ixvoza.netperform.speedtest.result;

public class PingResult extends TaskResult {
    private double minDelayMillis;
    private double averageDelayMillis;
    private double averageDelayBest3of5Millis;

    public Double getMinDelayMillis() {
        return minDelayMillis > 0 ? minDelayMillis : null;
    }

    public Double getAverageDelayMillis() {
        return averageDelayMillis > 0 ? averageDelayMillis : null;
    }

    public Double getAverageDelayBest3of5Millis() {
        return averageDelayBest3of5Millis > 0 ? averageDelayBest3of5Millis : null;
    }

    public void setMinDelayMillis(double minDelayMillis) {
        this.minDelayMillis = minDelayMillis;
    }

    public void setAverageDelayMillis(double averageDelayMillis) {
        this.averageDelayMillis = averageDelayMillis;
    }

    public void setAverageDelayBest3of5Millis(double averageDelayBest3of5Millis) {
        this.averageDelayBest3of5Millis = averageDelayBest3of5Millis;
    }

    @Override
    public String toString() {
        // Each figure is printed, or replaced by N/A, on the same positive test the getters use,
        // e.g. "Min [ms]: 21.0, Avg [ms]: N/A, Best 3 of 5 [ms]: 24.5".
        StringBuilder sb = new StringBuilder("PingResult: ");

        sb.append("Min [ms]: ");
        if (minDelayMillis > 0) {
            sb.append(minDelayMillis);
        } else {
            sb.append("N/A");
        }

        sb.append(", ").append("Avg [ms]: ");
        if (averageDelayMillis > 0) {
            sb.append(averageDelayMillis);
        } else {
            sb.append("N/A");
        }

        sb.append(", ").append("Best 3 of 5 [ms]: ");
        if (averageDelayBest3of5Millis > 0) {
            sb.append(averageDelayBest3of5Millis);
        } else {
            sb.append("N/A");
        }

        return sb.toString();
    }
}
