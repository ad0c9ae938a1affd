package com.talravan.measure;

import com.ixvoza.netperform.HostTestBase;
import com.tm.v.query.ResultBuilder;

import org.junit.Test;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ICMP ping's parser on the system ping's own output.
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
}
