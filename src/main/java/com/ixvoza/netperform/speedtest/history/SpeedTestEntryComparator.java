/*
 * Orders history entries for display by one chosen key: date, network type, download, upload or
 * ping. compare passes the enum's integer to compareByOrder, which loads a long for each side and
 * returns them in descending order. As a result the newest entry comes first, WIFI sorts before
 * MOBILE, and the highest throughput leads.
 */
package com.ixvoza.netperform.speedtest.history;

import java.util.Comparator;

public class SpeedTestEntryComparator implements Comparator<SpeedTestEntry> {

    public enum SortOrder {
        ORDER_BY_DATE(0), ORDER_BY_NETWORK(1), ORDER_BY_DOWNLOAD(2), ORDER_BY_UPLOAD(3), ORDER_BY_PING(4);

        int value = 0;

        SortOrder(int val) {
            this.value = val;
        }

        public int toInteger() {
            return value;
        }

        /**
         * Unknown integers fall back to ORDER_BY_DATE.
         */
        public static SortOrder fromInteger(int _value) {
            switch (_value) {
                case 0:
                    return ORDER_BY_DATE;
                case 1:
                    return ORDER_BY_NETWORK;
                case 2:
                    return ORDER_BY_DOWNLOAD;
                case 3:
                    return ORDER_BY_UPLOAD;
                case 4:
                    return ORDER_BY_PING;
                default:
                    return ORDER_BY_DATE;
            }
        }
    }

    private final SortOrder sortOrder;

    public SpeedTestEntryComparator(SortOrder _sortOrder) {
        sortOrder = _sortOrder;
    }

    @Override
    public int compare(SpeedTestEntry lhs, SpeedTestEntry rhs) {
        return compareByOrder(lhs, rhs, sortOrder.toInteger());
    }

    /**
     * If the order matches no branch, both keys stay 0 and every pair compares equal.
     */
    private int compareByOrder(SpeedTestEntry lhsEntry, SpeedTestEntry rhsEntry, int _byorder) {
        long lhs = 0;
        long rhs = 0;

        if (SortOrder.ORDER_BY_NETWORK.toInteger() == _byorder) {
            lhs = lhsEntry.getNetworkType().getValue();
            rhs = rhsEntry.getNetworkType().getValue();
        } else if (SortOrder.ORDER_BY_DATE.toInteger() == _byorder) {
            lhs = lhsEntry.getTime();
            rhs = rhsEntry.getTime();
        } else if (SortOrder.ORDER_BY_DOWNLOAD.toInteger() == _byorder) {
            lhs = lhsEntry.getDownlinkThroughput();
            rhs = rhsEntry.getDownlinkThroughput();
        } else if (SortOrder.ORDER_BY_UPLOAD.toInteger() == _byorder) {
            lhs = lhsEntry.getUplinkThroughput();
            rhs = rhsEntry.getUplinkThroughput();
        } else if (SortOrder.ORDER_BY_PING.toInteger() == _byorder) {
            // swapped on purpose: lower ping sorts first
            rhs = (long) lhsEntry.getPingMin();
            // Casting drops the fraction, so pings of 12.2 and 12.9 both become 12 and compare
            // equal.
            lhs = (long) rhsEntry.getPingMin();
        }

        // The greater key returns -1, giving descending order; e.g. times 200 and 100 yield -1, so
        // 200 is placed first.
        if (lhs > rhs) {
            return -1;
        } else if (lhs == rhs) {
            return 0;
        }
        return 1;
    }
}
