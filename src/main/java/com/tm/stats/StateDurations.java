/*
 * Seconds spent in each service state for one day, as filled by QosTracker: fs for in service, ls
 * for emergency only, ns for out of service, plus power off. The fields are package-private, so
 * QosTracker writes them directly.
 */
package com.tm.stats;

public class StateDurations {

    int fsSeconds;

    int lsSeconds;

    int nsSeconds;

    int powerOffSeconds;

    public void setFsSeconds(int fsSeconds) {
        this.fsSeconds = fsSeconds;
    }

    public void setLsSeconds(int lsSeconds) {
        this.lsSeconds = lsSeconds;
    }

    public void setNsSeconds(int nsSeconds) {
        this.nsSeconds = nsSeconds;
    }

    public void setPowerOffSeconds(int powerOffSeconds) {
        this.powerOffSeconds = powerOffSeconds;
    }

    public int getFsSeconds() {
        return fsSeconds;
    }

    public int getLsSeconds() {
        return lsSeconds;
    }

    public int getNsSeconds() {
        return nsSeconds;
    }

    public int getPowerOffSeconds() {
        return powerOffSeconds;
    }

    /**
     * Example output: FS=3600s; LS=0s; NS=400s; PowerOff=0s.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("FS=").append(fsSeconds).append("s; ")
                .append("LS=").append(lsSeconds).append("s; ")
                .append("NS=").append(nsSeconds).append("s; ")
                .append("PowerOff=").append(powerOffSeconds).append("s");
        return result.toString();
    }
}
