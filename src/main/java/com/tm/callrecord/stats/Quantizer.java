/*
 * Rounds values up to a grid that starts at a base and rises in fixed steps; HistogramLoader
 * applies it to some CDR values.
 */
package com.tm.callrecord.stats;

public class Quantizer {

    private int baseValue = 1;
    private int stepValue = 1;

    public int getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(int baseValue) {
        this.baseValue = baseValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    /**
     * Base and step are treated as at least 1. Non-positive values give 0 and values up to base
     * give base: base 10 with step 5 turns 17 into 20 and keeps 20.
     */
    public long roundUp(long value) {
        if (value <= 0) {
            return 0;
        }
        int base = Math.max(baseValue, 1);
        int increment = Math.max(stepValue, 1);
        if (value <= base) {
            return base;
        }

        long remainder = (value - base) % increment;
        if (remainder <= 0) return value;
        else {
            return value + (increment - remainder);
        }
    }
}
