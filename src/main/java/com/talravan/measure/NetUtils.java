package com.talravan.measure;

import com.tm.monitor.TMCoreMediator;
import com.tm.v.query.ResultBuilder;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

public class NetUtils {

    // ------------------------------------------
    // Ping utilities
    // ------------------------------------------

    /**
     * Parses a ping response
     *
     * @param output Ping output (stdout)
     * @param reportedHost The reported IP or host name
     * @param rc The ping return code (exit code)
     * @param errOutput shell stderr output
     *
     * @return ping result
     */
    public static ResultBuilder parsePingResponse(String output, String reportedHost, int rc, String errOutput) {

        ResultBuilder pingResult = new ResultBuilder();
        pingResult.withSampleSize(rc)
                .withStatusMessage(errOutput)
                .withHostName((output == null ? "" : output))
                .withModelName((reportedHost == null ? "" : reportedHost));

        // Empty output overrides the given return code with 506 and replaces the error text.
        if (output == null || output.length() == 0) {
            pingResult.withSampleSize(506).withStatusMessage("Invalid ping response");
            return pingResult;
        }

        // Expects a summary such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms". That gives min
        // 10.1, avg 12.3, max 15.0, mdev 1.2. The first " = " anywhere in the output is used.
        int startPos = output.indexOf("---");
        // "---" at index 0 does not count as found.
        if (startPos > 0) { // skip "--- IP address statistics ---" headers
            startPos = output.indexOf(" = ");
        }

        if (startPos > 0) {
            startPos += 3; //  " = " occupies 3 characters in the output
        }

        int endPos = output.indexOf(" ", startPos);
        if (startPos > 0 && endPos > startPos) {
            try {
                String[] stats = output.substring(startPos, endPos).split("/");
                // Only exactly four fields are taken. Any other count leaves the RTTs unset and
                // adds no error.
                if (stats != null && stats.length == 4) {
                    pingResult.withUploadSpeed(Double.parseDouble(stats[0]))
                            .withAveragePing(Double.parseDouble(stats[1]))
                            .withDownloadSpeed(Double.parseDouble(stats[2]))
                            .withMaxPing(Double.parseDouble(stats[3]));
                }
            } catch (Exception ex) {
                pingResult.withSampleSize(506).withStatusMessage("Can not parse ping values");
            }
        }

        return pingResult;

    }

    /**
     * Retrieves the average ping time from the ping output
     *
     * @param pingResult The ping result
     * @return The PING average
     */
    public static double averagePing(ResultBuilder pingResult) {
        return parseAverageMs(pingResult.getHostName());
    }

    /**
     * Receives a string with the format such as: "time=55 ms", where time is 55.
     * Only when exactly five values are found, the three lowest are averaged.
     *
     * @param ping The ping string to parse
     * @return The PING time, in millis.
     */
    private static double parseAverageMs(String ping) {

        if (ping == null || ping.length() == 0) {
            return 0;
        }

        double avg = 0;
        int idx = 0;
        int sum = 0;
        String valToken = "time=";
        String unitToken = "ms";
        double[] values = new double[5];
        String valStr = null;
        int len = ping.length();

        // A token at index 0 is not accepted.
        int startPos = ping.indexOf(valToken, idx);
        int endPos = ping.indexOf(unitToken, startPos);

        // Each "time=" value runs to the next "ms". Only the first five are stored, and an
        // unparsable one still uses a slot, leaving 0 there.
        while (startPos > 0 && endPos > startPos && endPos < len) {
            idx = startPos + valToken.length();
            if (endPos > idx) {
                valStr = ping.substring(idx, endPos);
                if (sum >= 0 && sum < values.length) {
                    try {
                        values[sum] = Double.parseDouble(valStr.trim());
                    } catch (Exception ex) {
                        // ignore value
                    }
                    sum++;
                }
            }
            startPos = ping.indexOf(valToken, idx);
            endPos = ping.indexOf(unitToken, startPos);
        }

        // Exactly five slots must be used, otherwise the result is 0. For example, 30, 10, 20, 50,
        // 40 sorts to 10..50, giving (10+20+30)/3 = 20, truncated to an int.
        if (sum == values.length) {
            Arrays.sort(values);
            avg = (int) ((values[0] + values[1] + values[2]) / 3);
        }

        return avg;
    }


    // ------------------------------------------
    // HTTP utilities
    // ------------------------------------------

    public static String resolveIp(URL url) {
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            // Returns "" when the lookup fails.
            return address != null ? address.getHostAddress() : "";
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
        return "";
    }

    /**
     * Extract the host name from the URL
     *
     * @param host The host/URL
     * @return The host name only
     */
    public static String extractHost(String host) {
        // Null is returned unchanged.
        if (host == null) {
            return host;
        }

        host = host.trim();

        try {
            // A string without a scheme throws here and is reported. It then falls through to the
            // manual strip below.
            String ret = new URL(host).getHost();
            if (ret != null && ret.length() > 0) {
                return ret.trim();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }


        try {
            String tmpHost = host;

            // Quick and dirty :-/
            if (tmpHost.toLowerCase().startsWith("https://")) {
                tmpHost = tmpHost.substring("https://".length());
            } else if (tmpHost.toLowerCase().startsWith("http://")) {
                tmpHost = tmpHost.substring("http://".length());
            }

            // Cuts at the first "/" after the scheme, leaving host and any port.
            int idx = tmpHost.indexOf("/");
            if (idx > 0) {
                tmpHost = tmpHost.substring(0, idx);
            }

            return tmpHost.trim();
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return host;

    }



    private static String TEST_FILE_PATH = "/testfolder/smallfile.gif";

    public static String withTestFile(String url) {
        if (url != null) {
            // The test path is appended only once. A null URL gives "".
            return (url.contains(TEST_FILE_PATH) ? url : url + TEST_FILE_PATH);
        }
        return "";
    }



}
