package com.tm.system.api;

/**
 * Receives signal and snr readings through update and exposes an int via getCount.
 */
public interface ConnectionCounter {

    void update(int unused, int signal, int snr);

    public int getCount();
}
