/*
 * Defines three power-management states that share one layout: UNKNOWN 0, INACTIVE 1 and ACTIVE 2.
 * getValue supplies the int written into battery log records, and fromValue maps an int back to a
 * constant.
 */
package com.tm.monitor.battery;

public class BatteryStates {

    public enum DozeState {

        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        DozeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 and 2 have constants of their own; 0, negatives and any other number such as 5
         * all map to UNKNOWN.
         */
        public static DozeState fromValue(int value) {
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }


    }

    public enum PowerSaveState {
        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        PowerSaveState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same mapping as DozeState.fromValue: 1 is INACTIVE, 2 is ACTIVE and anything else is
         * UNKNOWN.
         */
        public static PowerSaveState fromValue(int value){
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * BatteryTracker sets ACTIVE when the package is not whitelisted and INACTIVE when it is.
     */
    public enum OptimizationState {
        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        OptimizationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static OptimizationState fromValue(int value){
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }
}
