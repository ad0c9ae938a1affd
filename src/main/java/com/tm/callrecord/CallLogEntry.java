package com.tm.callrecord;

import com.report.tools.MessageEncoder;
import com.tm.monitor.callrecord.phonenumber.PhoneNumberClassifier;
import com.tm.monitor.callrecord.phonenumber.PhoneNumberInfo;
import com.tm.util.DateUtils;

/**
 * One row of the platform call log. The number itself stays here: the trace gets its hash and
 * its classification.
 */
public class CallLogEntry {

    private final long timestamp;
    private final int duration;
    private final int callType;
    private final String rawNumber;
    private final String countryIso;
    private long endTimestamp = -1L;
    private PhoneNumberInfo numberInfo;

    /**
     * @param timestamp  start of the call (wall clock, ms)
     * @param duration   seconds
     * @param callType   CallLog.Calls TYPE code
     * @param countryIso the country the number is read for (the SIM's)
     */
    CallLogEntry(long timestamp, int duration, int callType, String rawNumber, String countryIso) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.callType = callType;
        this.rawNumber = rawNumber;
        this.countryIso = countryIso;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public int getCallType() {
        return callType;
    }

    /**
     * The hash of the last six digits, as the call tracker hashes the numbers it sees.
     */
    public String getHashedNumber() {
        if (rawNumber == null || rawNumber.length() == 0) {
            return null;
        }
        return Long.toHexString(MessageEncoder.hashToLong(rawNumber.substring(Math.max(0, rawNumber.length() - 6))));
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public PhoneNumberInfo getNumberInfo() {
        return numberInfo;
    }

    public void classify() {
        numberInfo = new PhoneNumberClassifier().classify(rawNumber, countryIso);
    }

    public void appendTo(StringBuilder sb) {
        sb.append("CL{");
        sb.append("ts{").append(DateUtils.formatTimeWithOffset(timestamp)).append("}");
        if (endTimestamp != -1L) {
            sb.append("te{").append(DateUtils.formatTimeWithOffset(endTimestamp)).append("}");
        }
        sb.append("du{").append(duration).append("}");
        sb.append("ty{").append(callType).append("}");
        sb.append("nr{").append(getHashedNumber()).append("}");
        if (numberInfo != null) {
            sb.append("lo{").append(numberInfo.getLocality().getCode()).append("}");
            sb.append("nt{").append(numberInfo.getNumberType().getCode()).append("}");
            sb.append("ac{").append(numberInfo.getLocation()).append("}");
        }
        sb.append("}");
    }
}
