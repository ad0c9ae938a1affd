/*
 * Groups the enums the autotest code shares: task kinds, task outcome states and skip reasons,
 * each constant carrying an integer code.
 */
package com.tm.autotest;

public class AutoTestTypes {

    public enum TaskType {
        UNDEFINED(0),
        AUTOSPEEDTEST(1),
        CALLEVENT(2),
        DATA_TRANSMISSION_TASK(3);

        private final int value;

        TaskType(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * Maps codes 0 to 3 to their constants; every other value, e.g. 7 or −1, falls back to
         * UNDEFINED.
         */
        public static TaskType fromValue(int type) {
            switch(type) {
                case 0:
                    return UNDEFINED;
                case 1:
                    return AUTOSPEEDTEST;
                case 2:
                    return CALLEVENT;
                case 3:
                    return DATA_TRANSMISSION_TASK;
                default:
                    return UNDEFINED;
            }
        }
    }

    public enum TaskStatus {
        INIT(0),

        SUCCESS(1),

        /**
         * Set by the controller when a queued task fires while another task is still running.
         */
        BLOCKED(2),

        EXTERNAL_TIMEOUT(3),

        RUN_CONDITION_FAILED(4),

        INNER_EXCEPTION(5),

        UNDEFINED(6);

        private final int value;

        TaskStatus(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    public enum SkipReason {
        PASSED(0),

        FAILED_REASON_BATTERY_LEVEL(1),

        FAILED_REASON_PLUGGED_STATE(2),

        FAILED_REASON_RADIO_OFF(3),

        FAILED_PERMISSION_REQUIRED(4),

        FAILED_DATA_TRANS_NETWORK_TYPE(5),

        FAILED_DATA_TRANS_DELAY(6),

        UNDEFINED(7);

        /**
         * The code has no getter in this enum, unlike the other two.
         */
        private final int value;

        SkipReason(int value) {
            this.value = value;
        }
    }
}
