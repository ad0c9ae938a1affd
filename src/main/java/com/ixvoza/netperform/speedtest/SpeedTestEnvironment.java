/*
 * Holds the network context at one point of a task. SpeedTest.captureEnvironment writes the Wi-Fi
 * state, operator codes, GSM cell identity and radio type, and SpeedTest.fillResult sets the
 * signal strength. Integer.MIN_VALUE means no signal reading: the getter turns it into null and
 * toString shows "N/A", as it does for null string fields.
 */
package com.ixvoza.netperform.speedtest;

/**
 * Stores contextual information about the network at the start and at the end of
 * each task of the {@link SpeedTest}.
 */
public class SpeedTestEnvironment {
    boolean wifi;
    String mcc;
    String mnc;
    String lac;
    String cid;
    String rat;
    private int signalStrength = Integer.MIN_VALUE;

    public boolean isWifi() {
        return wifi;
    }

    public String getMCC() {
        return mcc;
    }

    public String getMNC() {
        return mnc;
    }

    public String getLAC() {
        return lac;
    }

    public String getCID() {
        return cid;
    }

    public String getRAT() {
        return rat;
    }

    void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getSignalStrength() {
        return signalStrength > Integer.MIN_VALUE ? signalStrength : null;
    }

    @Override
    public String toString() {
        // Writes one "label: value" line per field, for example "wifi: true" followed by "CID:
        // N/A" when no GSM cell was recorded.
        StringBuilder sb = new StringBuilder();

        sb.append("wifi: ")
                .append(wifi);
        sb.append("\n")
                .append("CID: ")
                .append(cid != null ? cid : "N/A");
        sb.append("\n")
                .append("LAC: ")
                .append(lac != null ? lac : "N/A");
        sb.append("\n")
                .append("MCC: ")
                .append(mcc != null ? mcc : "N/A");
        sb.append("\n")
                .append("MNC: ")
                .append(mnc != null ? mnc : "N/A");
        sb.append("\n")
                .append("RAT: ")
                .append(rat != null ? rat : "N/A");
        sb.append("\n")
                .append("Signal strength [dBm]: ");
        if (signalStrength > Integer.MIN_VALUE) {
            sb.append(signalStrength);
        } else {
            sb.append("N/A");
        }

        return sb.toString();
    }
}
