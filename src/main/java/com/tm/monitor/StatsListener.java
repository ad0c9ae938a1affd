package com.tm.monitor;

/**
 * Receives the level and range changes that the core's event dispatcher fans out.
 */
public interface StatsListener {
    void onChanged(int level);

    void onChanged(int start, int end);
}
