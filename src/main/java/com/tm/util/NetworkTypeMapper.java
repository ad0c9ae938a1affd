/*
 * Chooses one connection out of a list of candidates. A static table, filled once when the class
 * loads and only read afterwards through getRank, gives each radio type a rank from -1 to 13, with
 * higher meaning preferred. selectBestCell first returns any entry whose transport code is 1 and
 * compares ranks only when there is none.
 */
package com.tm.util;

import android.support.annotation.Nullable;

import com.talravan.measure.ConnectionInfo;
import com.tm.network.NetworkTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkTypeMapper
{
    private static final Map<NetworkTypes.RadioType, Integer> rankByNetworkType = new HashMap<NetworkTypes.RadioType, Integer>(20);

    static
    {
        /* map network type onto a rank (preference) */
        rankByNetworkType.put(NetworkTypes.RadioType.UNKNOWN, -1);
        //lists from low connectivity to high connectivity
        rankByNetworkType.put(NetworkTypes.RadioType.GSM, 0);
        rankByNetworkType.put(NetworkTypes.RadioType.GPRS, 1);
        //2G
        rankByNetworkType.put(NetworkTypes.RadioType.IDEN, 2);
        // Equal ranks, as here and in the 3G and HSPA groups, make those types tie, so list order
        // decides between them.
        rankByNetworkType.put(NetworkTypes.RadioType.EDGE, 2);
        //3G
        rankByNetworkType.put(NetworkTypes.RadioType.TD_SCDMA, 3);
        rankByNetworkType.put(NetworkTypes.RadioType.UMTS, 3);
        rankByNetworkType.put(NetworkTypes.RadioType.CDMA, 3);
        //3G++
        rankByNetworkType.put(NetworkTypes.RadioType.RTT, 4);
        rankByNetworkType.put(NetworkTypes.RadioType.EVDO_0, 5);
        rankByNetworkType.put(NetworkTypes.RadioType.EVDO_A, 6);
        rankByNetworkType.put(NetworkTypes.RadioType.EVDO_B, 7);
        rankByNetworkType.put(NetworkTypes.RadioType.HSPA, 8);
        rankByNetworkType.put(NetworkTypes.RadioType.HSDPA, 8);
        rankByNetworkType.put(NetworkTypes.RadioType.HSUPA, 8);
        // EHRPD ranks 10, above HSPAP at 9, so EHRPD wins when both are present.
        rankByNetworkType.put(NetworkTypes.RadioType.EHRPD, 10);
        rankByNetworkType.put(NetworkTypes.RadioType.HSPAP, 9);
        //4G
        rankByNetworkType.put(NetworkTypes.RadioType.LTE, 11);
        rankByNetworkType.put(NetworkTypes.RadioType.IWLAN, 12);
        rankByNetworkType.put(NetworkTypes.RadioType.LTE_CA, 13);
    }

    @Nullable
    public static ConnectionInfo selectBestCell(List<ConnectionInfo> connectionInfos)
    {
        // an entry with transport 1 is preferred over any ranking
        for (ConnectionInfo ci : connectionInfos) {
            // The first such entry in list order is returned, even if a later entry ranks higher.
            if (ci.getTransport() == 1) {
                return ci;
            }
        }

        /* check network types against each other with rankByNetworkType */
        int maxPriorityRating = -1;
        // Because the maximum starts at -1, entries ranked -1 (UNKNOWN or any type missing from
        // the table) are never chosen. An empty list, or a list of only such entries, yields null.
        ConnectionInfo bestCell = null;
        for (ConnectionInfo ci : connectionInfos) {
            int ratNumber = ci.getNetworkType();
            NetworkTypes.RadioType rat = NetworkTypes.RadioType.fromCode(ratNumber);
            int rat_priority = NetworkTypeMapper.getRank(rat);
            // The strict comparison keeps the earliest entry on a tie. For UMTS(3), HSPA(8),
            // HSDPA(8), the HSPA entry is returned.
            if (rat_priority > maxPriorityRating) {
                maxPriorityRating = rat_priority;
                bestCell = ci;
            }
        }

        return bestCell;
    }

    private static int getRank(NetworkTypes.RadioType type)
    {
        // Types absent from the table rank -1, including null, which HashMap accepts as a key.
        if (rankByNetworkType.containsKey(type))
            return rankByNetworkType.get(type);

        return -1;
    }
}
