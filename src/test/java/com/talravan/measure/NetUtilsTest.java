package com.talravan.measure;

import com.ixvoza.netperform.HostTestBase;
import com.tm.v.query.ConnectionDetails;
import com.tm.v.query.ResultBuilder;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ICMP ping's parser on the system ping's own output, and the HTTP ping's timed fetch.
 */
public class NetUtilsTest extends HostTestBase {

    @Test
    public void pingOutputGivesItsFigures() throws Exception {
        Process ping = new ProcessBuilder("ping", "-c", "5", "-i", "0.2", "127.0.0.1").start();
        String output;
        try (InputStream in = ping.getInputStream()) {
            output = new String(in.readAllBytes());
        }
        assertEquals(output, 0, ping.waitFor());

        ResultBuilder result = NetUtils.parsePingResponse(output, "127.0.0.1", 0, "");
        Matcher rtt = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+) ms").matcher(output);
        assertTrue(output, rtt.find());
        assertEquals(Double.parseDouble(rtt.group(1)), result.getUploadSpeed(), 0);
        assertEquals(Double.parseDouble(rtt.group(2)), result.getAveragePing(), 0);
        assertEquals(Double.parseDouble(rtt.group(3)), result.getDownloadSpeed(), 0);
        assertEquals(Double.parseDouble(rtt.group(4)), result.getMaxPing(), 0);
        assertEquals(0, result.getSampleSize());
        assertEquals("127.0.0.1", result.getModelName());
        assertTrue(NetUtils.averagePing(result) >= 0);

        ResultBuilder empty = NetUtils.parsePingResponse("", "127.0.0.1", 0, "");
        assertEquals(506, empty.getSampleSize());
        assertEquals("Invalid ping response", empty.getStatusMessage());
    }

    @Test
    public void theHttpProbeFetchesTheRootAndReadsTheWholeBody() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            FutureTask<String> server = new FutureTask<>(() -> {
                try (Socket client = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String requestLine = in.readLine();
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nX-E:\r\nContent-Length: 20000\r\n\r\n".getBytes());
                    out.write(new byte[20000]);
                    out.flush();
                    return requestLine;
                }
            });
            new Thread(server).start();

            // The call order of the speed test's HTTP ping (ConnectionLoopTask).
            HttpTimingProbe probe = new HttpTimingProbe(new URL("http://127.0.0.1:" + listener.getLocalPort()), 2000);
            probe.connect();
            probe.sendRequest();
            probe.readResponseHeaders();
            probe.parseResponseHeaders();
            probe.readContent();
            probe.close();
            ConnectionDetails result = probe.getResult();

            assertEquals("GET / HTTP/1.1", server.get(5, TimeUnit.SECONDS));
            assertEquals(200, result.getDownloadBandwidth());
            assertEquals(20000, result.getLatency());
            // Bytes read: the headers, their blank line and the whole body.
            assertEquals(result.getPacketSize() + 4 + 20000, result.getMtu());
        }
    }
}
