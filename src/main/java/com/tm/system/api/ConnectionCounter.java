package com.tm.system.api;

/**
 * Sets stream volumes through setStreamVolume and exposes an int via getCount.
 */
public interface ConnectionCounter {

    void setStreamVolume(int streamType, int index, int flags);

    public int getMode();
}
