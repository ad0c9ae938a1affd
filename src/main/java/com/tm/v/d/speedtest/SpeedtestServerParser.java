package com.tm.v.d.speedtest;

import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;

import java.util.LinkedHashMap;
import java.util.Map;

class SpeedtestServerParser {

    /**
     * Each entry is "id;urlTemplate;serverCount;label".
     */
    static LinkedHashMap<Integer, SpeedtestServer> parseServers(String[] serverStringArray) {
        return parseServersWithCopies(serverStringArray, new LinkedHashMap<Integer, SpeedtestServer>());
    }

    static LinkedHashMap<Integer, SpeedtestServer> parseServersWithCopies(String[] serverStringArray,
                                                                          Map<Integer, SpeedtestServer> mainServers) {
        LinkedHashMap<Integer, SpeedtestServer> servers = new LinkedHashMap<>();
        if (serverStringArray != null && serverStringArray.length > 0) {
            for (String serverString : serverStringArray) {
                SpeedtestServer server = parseServer(serverString);
                // Malformed entries come back with id -1 and are dropped. With duplicate ids the
                // last entry wins, but it keeps the first one's position.
                if (server.getId() >= 0) {
                    server = applyCopy(server, mainServers);
                    servers.put(server.getId(), server);
                }
            }
        }

        return servers;
    }

    @NonNull
    private static SpeedtestServer parseServer(String serverString) {
        // Limit -1 keeps trailing empty fields, so "5;u;2;" still has four fields and an empty
        // label.
        String[] s = serverString.split(";", -1);

        if (s.length > 3) {
            SpeedtestServer server;
            try {
                // A non-numeric id gives -1, which the caller drops. A non-numeric count gives -1,
                // which the constructor clamps to 1.
                int urlId = parseInt(s[0]);
                String url = s[1];
                int idRange = parseInt(s[2]);
                String label = s[3];
                server = new SpeedtestServer(urlId, url, idRange, label);
                return server;
            } catch (Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }

        return new SpeedtestServer();
    }

    private static int parseInt(String parse) {
        int result = -1;
        try {
            if (parse != null && parse.length() > 0) {
                result = Integer.parseInt(parse);
            }
        } catch (Exception ex) {
            result = -1;
        }

        return result;
    }

    private static SpeedtestServer applyCopy(@NonNull SpeedtestServer server, @NonNull Map<Integer, SpeedtestServer> mainServers) {
        // A url of exactly "copy" takes the still unresolved url of the main server with the same
        // id. Without a match, "copy" stays.
        if (server.getUrl().equals("copy") && mainServers.containsKey(server.getId())) {
            server.setUrl(mainServers.get(server.getId()).getUrl());
        }
        return server;
    }
}
