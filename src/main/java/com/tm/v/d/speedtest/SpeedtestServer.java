package com.tm.v.d.speedtest;

import android.support.annotation.VisibleForTesting;

import com.tm.netstate.SystemStats;

public class SpeedtestServer {

    @VisibleForTesting
    int groupId;
    @VisibleForTesting
    int serverId;
    @VisibleForTesting
    int serverCount;

    private String label = "";
    private String url = null;
    private String template = null;
    private int id = -1;

    SpeedtestServer() {

    }

    // the id encodes a range as start * 1000 + end
    SpeedtestServer(int id, String urlTemplate, int serverCount, String label) {
        this.id = id;
        template = urlTemplate;
        url = template;
        groupId = id / 1000;
        this.serverId = id % 1000;
        // Counts below 1, including -1 from a failed parse, become 1.
        this.serverCount = Math.max(1, serverCount);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    void resolveUrl() {
        if (url == null) {
            return;
        }

        String resolvedWerid = url;
        if (serverCount > 1) {
            // Picks an index from 1 to serverCount. A remainder of 0 maps to serverCount, e.g.
            // count 3 and timestamp 9 give 3.
            int serverIdx = (int) (SystemStats.getCurrentTimeMillis() % serverCount);
            if (serverIdx == 0) {
                serverIdx = serverCount;
            }

            // Only url changes and template keeps the placeholder. Once replaced, a later call
            // finds nothing to replace.
            resolvedWerid = url.replace("[SERVER_IDX]", String.valueOf(serverIdx));
        }

        url = resolvedWerid.trim();
    }

    /**
     * Only id 0 and the no-arg instance count as unset. pickServer uses them as a fallback.
     */
    boolean isUnset() {
        return groupId == 0 && serverId == 0;
    }

    boolean coversId(int id) {
        // Inclusive range check from groupId to serverId.
        return id >= groupId && serverId >= id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url must not be null.
     */
    void setUrl(String url) {
        this.url = url.trim();
    }

    boolean hasUrl() {
        return url != null && url.trim().length() > 0;
    }

    int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SpeedtestServer))
            return false;

        SpeedtestServer otherServer = (SpeedtestServer) other;

        return serverCount == otherServer.serverCount
                && id == otherServer.id
                && label.equals(otherServer.label)
                && template.equals(otherServer.template);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 2 + serverCount;
        hash = hash * 3 + label.hashCode();
        hash = hash * 5 + template.hashCode();
        hash = hash * 7 + id;
        return hash;
    }
}
