/*
 * Kinds of grouping a KeyProvider reports, each carrying a fixed integer code returned by
 * getValue.
 */
package com.tm.y.grouping;

public enum GroupType {
    PACKAGE_DAY_HOUR(1), DAY_HOUR(2), CELL_NETWORK_TYPE(3);
    private final int value;

    GroupType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
