/*
 * Holds an instant and an average long value as public fields, both starting at 0, and prints both
 * in toString.
 */
package com.talravan.measure;

public class ValueContainer {

    public long instantVal = 0L;
    public long avgVal = 0L;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("STValueContainer{");
        sb.append("instantVal=").append(instantVal);
        sb.append(", avgVal=").append(avgVal);
        sb.append('}');
        return sb.toString();
    }
}
