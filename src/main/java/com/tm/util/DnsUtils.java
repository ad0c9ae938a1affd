/*
 * Finds the DNS servers of the first connected network and writes them into a report buffer as a
 * "dnsIP{...}" field. getDnsServers returns an empty list below API 21, when no connected network
 * has link properties, or when any lookup throws; the error is reported to TMCoreMediator.
 * appendDnsServers passes that list to appendAddresses, which writes nothing at all for an empty
 * list.
 */
package com.tm.util;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.report.tools.ReportTools;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.NetworkProvider;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Miscellaneous DNS utils
 */
public class DnsUtils {

    /**
     * Retrieves device DNS server addresses
     *
     * @return server addresses of the first connected network or empty list
     */
    public static List<InetAddress> getDnsServers() {
        // Network and LinkProperties are API 21 classes, so older devices get an empty list.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return Collections.emptyList();
        }

        try {
            NetworkProvider cm = ServiceRegistry.getConnectivity();
            // The order from getAllNetworks2 decides the result: a connected network with null
            // link properties is skipped, and the next one is tried.
            for (Network network : cm.getAllNetworks2()) {
                NetworkInfo info = cm.getNetworkInfoFor(network);
                if (info != null && info.isConnected()) {
                    LinkProperties properties = cm.getLinkProperties2(network);
                    if (properties != null) {
                        return properties.getDnsServers();
                    }
                }
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
        return Collections.emptyList();
    }

    public static void appendDnsServers(StringBuilder builder) {
        appendAddresses(builder, getDnsServers());
    }

    public static void appendAddresses(StringBuilder builder, Collection<InetAddress> addresses) {
        // A null or empty collection leaves the builder untouched, so no bare "dnsIP{}" is
        // written.
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        StringBuilder buffer = new StringBuilder(addresses.size() * 16); // estimated 16 characters per address
        Iterator<InetAddress> iterator = addresses.iterator();
        // The first address is written without a separator and every later one gets a leading '#'.
        // For example, escaped addresses A and B give "dnsIP{A#B}".
        if (iterator.hasNext()) {
            buffer.append(ReportTools.escapeDelimiters(iterator.next().getHostAddress()));
            while (iterator.hasNext()) {
                buffer.append('#');
                buffer.append(ReportTools.escapeDelimiters(iterator.next().getHostAddress()));
            }
        }
        builder.append("dnsIP{").append(buffer.toString()).append("}");
    }
}
