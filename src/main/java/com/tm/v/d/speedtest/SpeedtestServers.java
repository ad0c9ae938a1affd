package com.tm.v.d.speedtest;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.speedtest.AppSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a server table per role (main, downlink, uplink, ping, website) and picks one server from
 * each using the current operator code.
 */
@SuppressLint("UseSparseArrays")
public class SpeedtestServers {

    private final AppSettings settings;

    @VisibleForTesting
    Map<Integer, SpeedtestServer> mainServers = new LinkedHashMap<>();
    private SpeedtestServer mainServer = new SpeedtestServer();

    @VisibleForTesting
    Map<Integer, SpeedtestServer> downlinkServers = new LinkedHashMap<>();
    private SpeedtestServer downlinkServer = new SpeedtestServer();

    @VisibleForTesting
    Map<Integer, SpeedtestServer> uplinkServers = new LinkedHashMap<>();
    private SpeedtestServer uplinkServer = new SpeedtestServer();

    @VisibleForTesting
    Map<Integer, SpeedtestServer> pingServers = new LinkedHashMap<>();
    private SpeedtestServer pingServer = new SpeedtestServer();

    @VisibleForTesting
    Map<Integer, SpeedtestServer> websiteServers = new LinkedHashMap<>();
    private SpeedtestServer websiteServer = new SpeedtestServer();

    private boolean loaded;

    public SpeedtestServers(AppSettings settings) {
        this.settings = settings;
        loadDefaults();
    }

    private void loadDefaults() {
        mainServers = SpeedtestServerParser.parseServers(settings.getSpeedtestServerUrls());

        // The role tables share the same instances as mainServers, so each role picks main's
        // object and ends up with main's resolved url.
        downlinkServers.putAll(mainServers);
        uplinkServers.putAll(mainServers);
        pingServers.putAll(mainServers);
        websiteServers.putAll(mainServers);

        // Forces a selection on the first getter call.
        loaded = false;
    }

    public void loadFromBundle(@NonNull Bundle bundle) {
        // The next getter call reselects using the new tables. A missing bundle array gives an
        // empty table, so that role falls back to mainServer.
        loaded = false;

        mainServers = SpeedtestServerParser.parseServers(bundle.getStringArray("speedtest_server_url"));
        downlinkServers = SpeedtestServerParser.parseServersWithCopies(bundle.getStringArray("speedtest_server_url_downlink"), mainServers);
        uplinkServers = SpeedtestServerParser.parseServersWithCopies(bundle.getStringArray("speedtest_server_url_uplink"), mainServers);
        pingServers = SpeedtestServerParser.parseServersWithCopies(bundle.getStringArray("speedtest_server_url_ping"), mainServers);
        websiteServers = SpeedtestServerParser.parseServersWithCopies(bundle.getStringArray("speedtest_server_url_website"), mainServers);
    }

    public void selectServers() {
        try {
            int currentId = getCurrentIndex();
            List<SpeedtestServer> singleServers = new ArrayList<>();

            mainServer = pickServer(currentId, mainServers, new SpeedtestServer());

            downlinkServer = pickServer(currentId, downlinkServers, mainServer);
            // A role that picked main is not resolved on its own. It gets main's url once main is
            // resolved below, so all such roles use the same server index.
            if (downlinkServer.equals(mainServer)) {
                singleServers.add(downlinkServer);
            } else {
                setServerUrl(downlinkServer, "");
            }

            uplinkServer = pickServer(currentId, uplinkServers, mainServer);
            if (uplinkServer.equals(mainServer)) {
                singleServers.add(uplinkServer);
            } else {
                setServerUrl(uplinkServer, "");
            }

            pingServer = pickServer(currentId, pingServers, mainServer);
            if (pingServer.equals(mainServer)) {
                singleServers.add(pingServer);
            } else {
                // A separate ping server with no url falls back to the default ping URL. The other
                // roles fall back to an empty string.
                setServerUrl(pingServer, settings != null ? settings.getDefaultPingUrl() : "");
            }

            websiteServer = pickServer(currentId, websiteServers, mainServer);
            if (websiteServer.equals(mainServer)) {
                singleServers.add(websiteServer);
            } else {
                setServerUrl(websiteServer, "");
            }

            // Must run before the copy loop so that roles sharing main receive the resolved url.
            setServerUrl(mainServer, "");

            if (!singleServers.isEmpty()) {
                for (SpeedtestServer singleServer : singleServers) {
                    singleServer.setUrl(mainServer.getUrl());
                }
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        // Set even after an exception, so getters do not retry until loadFromBundle.
        loaded = true;
    }

    @Nullable
    public SpeedtestServer getMainServer() {
        // Selects lazily on first access after construction or loadFromBundle.
        if (!loaded) {
            selectServers();
        }
        return mainServer;
    }

    @Nullable
    public SpeedtestServer getDownlinkServer() {
        if (!loaded) {
            selectServers();
        }
        return downlinkServer;
    }

    @Nullable
    public SpeedtestServer getUplinkServer() {
        if (!loaded) {
            selectServers();
        }
        return uplinkServer;
    }

    @Nullable
    public SpeedtestServer getPingServer() {
        if (!loaded) {
            selectServers();
        }
        return pingServer;
    }

    @Nullable
    public SpeedtestServer getWebsiteServer() {
        if (!loaded) {
            selectServers();
        }
        return websiteServer;
    }

    private int getCurrentIndex() {
        int id = 0;
        try {
            // The network operator code is tried first. A value of 0 or below falls back to the
            // SIM operator code.
            id = NetworkHelper.getNetworkOperator().getMcc();
            if (id <= 0) {
                id = NetworkHelper.getSimOperator().getMcc();
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }

        // Negative codes become 0, which an unset server with id 0 covers.
        return id > -1 ? id : 0;
    }

    private void setServerUrl(@NonNull SpeedtestServer serverToResolve, @NonNull String defaultValue) {
        // A server with a url gets its [SERVER_IDX] placeholder resolved. An empty one gets
        // defaultValue.
        if (serverToResolve.hasUrl()) {
            serverToResolve.resolveUrl();
        } else {
            serverToResolve.setUrl(defaultValue);
        }
    }

    // prefers the server whose range covers the id, else the first unset one, else the default
    @NonNull
    private SpeedtestServer pickServer(int currentId, Map<Integer, SpeedtestServer> servers, SpeedtestServer defaultServer) {
        try {
            if (servers == null || servers.isEmpty()) {
                return defaultServer;
            }

            SpeedtestServer server = null;
            for (Map.Entry<Integer, SpeedtestServer> entry : servers.entrySet()) {
                SpeedtestServer candidate = entry.getValue();
                // The first unset entry in insertion order is kept as a fallback, but a later
                // covering entry still replaces it.
                if (candidate.isUnset() && server == null) {
                    server = candidate;
                }

                if (candidate.coversId(currentId)) {
                    server = candidate;
                    break;
                }
            }

            // If neither is found, defaultServer is returned, as it is for a null or empty table
            // or an exception.
            return server != null ? server : defaultServer;
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
            return defaultServer;
        }
    }

    public boolean hasServerUrl(SpeedtestServer server) {
        return server.hasUrl();
    }
}
