/*
 * Extends the base test snapshot with tags, a mode, a level and a second start and end time,
 * appending them in that order to both of the base class's delimited forms.
 */
package com.tm.autotest;

import com.tm.util.DateUtils;

class CallDataConfig extends TestSnapshot {

    /**
     * Each tag becomes its own field, so the default single empty tag still adds one empty field.
     */
    String[] tags = new String[] {""};
    int mode = -1;
    int level = -1;
    long startTime2 = -1;
    long endTime2 = -1;

    CallDataConfig(AutoTask cellMonitor) {
        super(cellMonitor);
    }

    @Override
    void captureState(AutoTask cellMonitor) {
        super.captureState(cellMonitor);
    }

    @Override
    String toPipeString() {
        StringBuilder sb = pipeBuilder();
        for(String tag : tags) {
            sb.append("|").append(tag);
        }
        sb.append("|").append(mode);
        sb.append("|").append(level);
        // The pipe form formats the times with their offset, while the semicolon form below writes
        // the raw long values.
        sb.append("|").append(DateUtils.formatTimeWithOffset(startTime2));
        sb.append("|").append(DateUtils.formatTimeWithOffset(endTime2));
        return sb.toString();
    }

    @Override
    String toSemicolonString() {
        StringBuilder sb = semicolonBuilder();
        for(String tag : tags) {
            sb.append(";").append(tag);
        }
        sb.append(";").append(mode);
        sb.append(";").append(level);
        sb.append(";").append(startTime2);
        sb.append(";").append(endTime2);
        return sb.toString();
    }
}
