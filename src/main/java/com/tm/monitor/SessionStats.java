package com.tm.monitor;

import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;

/**
 * The usage profile of this app's sessions, read by AppPrefs.getProfileData and written back by
 * AppPrefs.saveTransactionAndProfile.
 */
public class SessionStats {

    private long startTime;
    private int autoSeconds;
    private int resumeCount;
    private int dataRequests;
    private int mediaPlays;
    private long lastTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getAutoSeconds() {
        return autoSeconds;
    }

    public void setAutoSeconds(int autoSeconds) {
        this.autoSeconds = autoSeconds;
    }

    public int getResumeCount() {
        return resumeCount;
    }

    public void setResumeCount(int resumeCount) {
        this.resumeCount = resumeCount;
    }

    public int getDataRequests() {
        return dataRequests;
    }

    public void setDataRequests(int dataRequests) {
        this.dataRequests = dataRequests;
    }

    public int getMediaPlays() {
        return mediaPlays;
    }

    public void setMediaPlays(int mediaPlays) {
        this.mediaPlays = mediaPlays;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Adds the seconds since the last tick to the uptime (lastTime is on the elapsed clock, as
     * AppPrefs.getProfileData sets it).
     */
    public void tick() {
        long now = SystemStats.getElapsedRealtime();
        if (lastTime > 0 && now > lastTime) {
            long seconds = (now - lastTime) / 1000L;
            autoSeconds += (int) seconds;
            lastTime += seconds * 1000L;
        } else {
            lastTime = now;
        }
    }

    public void countDataRequest() {
        dataRequests++;
    }

    public void countResume() {
        resumeCount++;
    }

    /**
     * Wall-clock time of the last daily upload; manual uploads are held back for 15 minutes after it.
     */
    public long getLockMillis() {
        return AppPrefs.getDailyMsgPacked();
    }

    /**
     * The process may be killed after a trim request, so the profile is stored now.
     */
    public void trimMemory() {
        AppPrefs.saveTransactionAndProfile(null, this);
    }
}
