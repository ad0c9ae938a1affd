package com.tm.monitor;

/**
 * One counter of the call and SMS statistics: a value per time, type and direction (1 = MT,
 * 0 = MO; for SMS errors the error code).
 */
public class CdrRecord {

    public long timestamp;
    public int type;
    public int direction;
    public int value;

    public CdrRecord(int type, int direction) {
        this.type = type;
        this.direction = direction;
    }

    public CdrRecord(long timestamp, int type, int direction, int value) {
        this(type, direction);
        this.timestamp = timestamp;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
