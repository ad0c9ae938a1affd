/*
 * Names the ways throughput may be computed, each tied to a stable integer so it can be stored
 * with toInteger and read back with fromInteger.
 */
package com.ixvoza.netperform.speedtest;

public enum ThroughputCalculationMethod {
    AVERAGE(0), SKIP_BEST10_WORST40(1), SKIP_BEST10_WORST30(2);

    private final int value;

    ThroughputCalculationMethod(int _value) {
        this.value = _value;
    }

    public int toInteger() {
        return value;
    }

    /**
     * 0 and 2 match their constants; any other value, including 1, yields SKIP_BEST10_WORST40.
     */
    public static ThroughputCalculationMethod fromInteger(int value) {
        switch (value) {
            case 0:
                return AVERAGE;
            case 2:
                return SKIP_BEST10_WORST30;
            default:
                return SKIP_BEST10_WORST40;
        }
    }
}
