/*
 * Times a single HTTP GET over a raw socket, phase by phase, and packs the timings and response
 * facts into a ConnectionDetails. Callers must go in order: connect, sendRequest,
 * readResponseHeaders, parseResponseHeaders, readContent, close, then getResult or buildResult.
 * Each step reads state left by the one before it, such as headerLength and bytesRead in the
 * shared buffer. Every step stamps its start and end through recordPhase, and phaseDuration later
 * sums those stamps in pairs by name. ResponseHeaders holds the status and headers that both the
 * parser and the result builders consult.
 */
package com.talravan.measure;

import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;
import com.tm.util.LineEndings;
import com.tm.v.query.ConnectionDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpTimingProbe {

    URL url;
    byte[] requestBytes;
    /**
     * One 8 KB buffer serves two reads: the header read, which needs the whole header to fit, and
     * the content read, which overwrites it from index 0.
     */
    byte[] buffer;
    private int timeoutMs;
    private Socket socket;
    InputStream input;
    private OutputStream output;
    /**
     * Running total of bytes received, headers included; readContent subtracts bodyStart from it
     * to count body bytes.
     */
    private int bytesRead;
    /**
     * Index where the header terminator starts, which is the length of the status line plus the
     * header lines.
     */
    private int headerLength;
    private int contentLength;
    private int addressCount;
    private int connectedIndex ;
    private byte[] remoteAddress;
    private ResponseHeaders headers;

    /**
     * Parallel arrays of timestamps and phase names; a timed phase appears as two entries with the
     * same name, start first.
     */
    private long[] phaseTimes;
    private String[] phaseNames;
    private int phaseCount;

    private long startTime, endTime;
    private String dateHeader;

    private static final String[] PHASE_NAMES = {"connect", "dns lookup", "tcp handshake",
            "send request", "read response header", "parse response header", "read content",
            "read stream"};

    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    public HttpTimingProbe(URL url) {
        this(url, 30000);
    }

    public HttpTimingProbe(URL url, int timeoutMs) {
        this.url = url;
        this.timeoutMs = timeoutMs;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.US);
            fmt.setTimeZone(GMT_ZONE);
            // If-Modified-Since is set to 48 hours before now (172,800,000 ms, within int range);
            // a server honoring it may answer 304 with no body.
            dateHeader = fmt.format(new Date(SystemStats.getCurrentTimeMillis() - (1000 * 3600 * 48)));
        } catch (Exception ex) {
            // Do not fail in case the date format fails
        }

        requestBytes = buildRequest(url, dateHeader);
        buffer = new byte[8 * 1024];
        headers = new ResponseHeaders();

        // Room for 16 start/end pairs. recordPhase drops stamps beyond that, so phases late in a
        // response that needs many reads may report 0.
        phaseTimes = new long[32]; // magic number, enough for all we do:)
        phaseNames = new String[32]; // magic number, enough for all we do:)

    }

    public void connect() throws IOException {

        // Get the URL target host and port
        String hostName = url.getHost();
        int port = url.getPort();
        // URL.getPort returns -1 when the URL gives no port, so 80 is used.
        if (port <= 0) {
            port = 80;
        }

        long ts1, ts2;

        // Resolve the host name to all possible addresses
        ts1 = SystemStats.getCurrentTimeMillis();
        // startTime is taken before DNS, so the total computed from endTime covers resolution,
        // handshake, transfer and reading.
        startTime = ts1;
        InetAddress[] addresses = InetAddress.getAllByName(hostName);
        ts2 = SystemStats.getCurrentTimeMillis();
        // The connect phase opens here and closes once the streams are obtained, so it spans DNS,
        // the handshake and the socket setup.
        recordPhase("connect", ts1);
        recordPhase("dns lookup", ts1);
        recordPhase("dns lookup", ts2);

        // Try to connect to one of the addresses (first success counts)
        Socket socket = null;
        addressCount = addresses.length;
        // Addresses are tried in resolver order. An IOException on any but the last is swallowed
        // and the next address is tried; the last one's exception is rethrown.
        for (int attempt = 0; attempt < addressCount; attempt++) {
            socket = new Socket();
            InetAddress address = addresses[attempt];
            try {
                ts1 = SystemStats.getCurrentTimeMillis();
                socket.connect(new InetSocketAddress(address, port), timeoutMs);
                ts2 = SystemStats.getCurrentTimeMillis();

                connectedIndex = attempt;
                remoteAddress = address.getAddress();
                break;
            } catch (IOException ex) {
                if (attempt == addressCount - 1) {
                    // last attempt failed; pass on the exception
                    throw ex;
                }
            }
        }

        // The socket can only be null here when the lookup returned no addresses and the loop
        // never ran.
        if (socket == null) {
            throw new IOException("Can't establish connection");
        }

        // We have the socket connected, record the time for this (one) attempt
        recordPhase("tcp handshake", ts1);
        // The pair spans only the successful attempt, because ts1 is reset before each try; time
        // lost on failed addresses shows up only in the connect phase.
        recordPhase("tcp handshake", ts2);

        // Manage the connection...
        this.socket = socket;
        this.socket.setReceiveBufferSize(8 * 1024);
        this.socket.setKeepAlive(false);
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
        ts2 = SystemStats.getCurrentTimeMillis();
        recordPhase("connect", ts2);

    }

    public void sendRequest() throws IOException {
        long ts1, ts2;
        ts1 = SystemStats.getCurrentTimeMillis();
        output.write(requestBytes);
        output.flush();
        ts2 = SystemStats.getCurrentTimeMillis();
        recordPhase("send request", ts1);
        recordPhase("send request", ts2);
    }

    public int readResponseHeaders() throws IOException {

        long ts1, ts2;
        ts1 = SystemStats.getCurrentTimeMillis();

        int offset = 0;
        int len = buffer.length;
        // Reads land at increasing offsets, so the header stays contiguous from index 0. The
        // terminator search rescans from 0 each time, which also finds a terminator split across
        // two reads.
        int read = readStream(input, buffer, offset, len, this);
        int endHeader = -1;
        // The loop stops at end of stream, or when the buffer is full: len then reaches 0 and read
        // returns 0.
        while (read > 0) {
            bytesRead += read;
            endHeader = indexOfSequence(buffer, 0, bytesRead, LineEndings.HEADER_END);
            if (endHeader >= 0) {
                break;
            }
            offset += read;
            len -= read;
            read = readStream(input, buffer, offset, len, this);
        }

        if (endHeader < 0) {
            // Without a full terminator, the first CRLF is taken as the header end, so a response
            // cut off after the status line parses with no headers.
            endHeader = indexOfSequence(buffer, 0, bytesRead, LineEndings.CRLF);
            if (endHeader < 0) {
                throw new IOException("Invalid response headers");
            }
        }

        headerLength = endHeader;

        ts2 = SystemStats.getCurrentTimeMillis();
        recordPhase("read response header", ts1);
        recordPhase("read response header", ts2);

        return endHeader;

    }

    public void parseResponseHeaders() throws Exception {

        long ts1, ts2;
        ts1 = SystemStats.getCurrentTimeMillis();

        /*
         *  Read the HTTP status code
         */
        int offset = 0;
        int endHeader = headerLength;
        int endLine = indexOfSequence(buffer, offset, endHeader, LineEndings.CRLF);
        if (endLine < 0) {
            endLine = endHeader;
        }

        // The status code is the text between the first and second spaces. 'HTTP/1.1 200 OK' gives
        // start 9 and end 12, so '200'. With no second space the length is negative and an
        // exception is thrown.
        int startStatus = indexOfByte(buffer, offset, endLine, (byte) ' ') + 1;
        int endStatus = indexOfByte(buffer, startStatus, endLine, (byte) ' ');

        int status = Integer.parseInt(new String(buffer, startStatus, endStatus - startStatus));
        headers.setStatusCode(status);

        /*
         *  Read the remaining headers
         */
        String name = null, value = null;
        // Header lines begin right after the status line's CRLF.
        int startLine = endLine + LineEndings.CRLF.length;
        while (true) {
            // A header line is taken only if its CRLF ends no later than the terminator's first CRLF.
            endLine = indexOfSequence(buffer, startLine, endHeader + LineEndings.CRLF.length,
                    LineEndings.CRLF);
            if (endLine < 0) {
                break;
            }
            int separator = indexOfByte(buffer, startLine, endLine, (byte) ':');
            if (separator > 0) {
                name = new String(buffer, startLine, separator - startLine);
                // The value is assumed to start two bytes after the colon, after ": ", or is empty
                // when the line ends sooner. Lines without a colon are stored with an empty name.
                int valueStart = Math.min(separator + 2, endLine);
                value = new String(buffer, valueStart, endLine - valueStart);
            } else {
                name = "";
                value = new String(buffer, startLine, endLine - startLine);
            }
            headers.addHeader(name, value);
            startLine = endLine + LineEndings.CRLF.length;
        }

        ts2 = SystemStats.getCurrentTimeMillis();
        recordPhase("parse response header", ts1);
        recordPhase("parse response header", ts2);

    }

    public void readContent() throws IOException {
        long ts1, ts2;
        ts1 = SystemStats.getCurrentTimeMillis();
        // contentLength starts at 0, so this stores the header value. When no Content-Length
        // header exists it stores -1, which skips the loop and reads no body.
        contentLength += headers.getContentLength();
        // Body bytes that arrived with the header count toward the total. With headerLength 100
        // and a 4-byte terminator, bodyStart is 104, and 8192 bytes read so far means 8088 body
        // bytes.
        int bodyStart = headerLength + LineEndings.HEADER_END.length;
        int read = 0;
        while (contentLength >= 0 && bytesRead - bodyStart < contentLength) {
            // Each read overwrites the buffer from index 0; only bytesRead grows, so the body
            // itself is not kept.
            read = readStream(input, buffer, 0, buffer.length, this);
            if (read <= 0) {
                break;
            }
            bytesRead += read;
        }
        ts2 = SystemStats.getCurrentTimeMillis();
        recordPhase("read content", ts1);
        recordPhase("read content", ts2);
    }

    public void close() {
        // endTime is set only here, so building a result before close produces a total from an
        // endTime of 0.
        endTime = SystemStats.getCurrentTimeMillis();
        CodecUtils.closeQuietly(input);
        CodecUtils.closeQuietly(output);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // Ignore on close
            } finally {
                socket = null;
            }
        }
    }

    private void recordPhase(String name, long ts) {
        // Stamps beyond the array capacity are dropped without notice.
        if (phaseCount < 0 || phaseCount >= phaseNames.length) {
            return;
        }
        phaseTimes[phaseCount] = ts;
        phaseNames[phaseCount] = name;
        phaseCount++;
    }

    public ConnectionDetails getResult() {
        return buildResult(0, "");
    }

    public ConnectionDetails buildResult(int err, String errDetails) {
        ConnectionDetails result = new ConnectionDetails();
        errDetails = (errDetails != null ? errDetails : "");
        // buildDebugString runs first as the argument. Its getContentLength call fills the cached
        // field that withLatency then reads directly.
        result.withHostAddress(buildDebugString(err, errDetails))
                .withProtocolVersion((int) (endTime - startTime)) // full
                .withUploadBandwidth(phaseDuration("tcp handshake")) // connect
                .withLatency(headers.contentLength) // content_length
                .withDownloadBandwidth(headers.getStatusCode()) // status code
                .withPacketSize(headerLength) // header_length
                .withMtu(bytesRead) // content_read
                .withTtl(err) // error_code
                .withServerName(errDetails);
        return result;
    }

    private String buildDebugString(int err, String errDetails) {
        StringBuilder builder = new StringBuilder();
        // The output takes the form delay{eight phase durations and the total, joined by
        // '#'}val{status#length#type#headerLength#bytesRead#addressCount#connectedIndex#address},
        // followed by err{code#details} when err is positive.
        builder.append("delay{");
        for (String p : PHASE_NAMES) {
            builder.append(phaseDuration(p));
            builder.append("#");
        }
        builder.append((int) (endTime - startTime));
        builder.append("}");
        builder.append("val{").append(headers.getStatusCode()).append("#")
                .append(headers.getContentLength()).append("#")
                .append(headers.getContentType()).append("#")
                .append(headerLength).append("#").append(bytesRead).append("#")
                .append(addressCount).append("#").append(connectedIndex).append("#");
        if (remoteAddress != null) {
            for (int i = 0, len = remoteAddress.length; i < len; i++) {
                // Each byte is masked to 0-255 and joined with dots, so an IPv4 address prints as
                // four decimal octets; a 16-byte address is printed the same way.
                builder.append(remoteAddress[i] & 0xff);
                if (i < len - 1) {
                    builder.append(".");
                }
            }
        }
        builder.append("}");
        if (err > 0) {
            // Braces are stripped from the details so that they cannot unbalance the
            // brace-delimited fields.
            builder.append("err{").append(err).append("#")
                    .append(errDetails.replace("{", "").replace("}", "")).append("}");
        }

        return builder.toString();
    }

    private int phaseDuration(String phaseName) {
        int phaseDurationInMs = 0;
        int startPhaseIdx = -1;
        // Stamps with this name are paired in order, start then end. For example, read stream
        // stamps 10, 15, 20, 26 give (15-10)+(26-20) = 11. An unpaired trailing stamp is ignored.
        for (int i = 0; i < phaseCount; i++) {
            if (phaseName.equals(phaseNames[i])) {
                if (startPhaseIdx < 0) {
                    startPhaseIdx = i;
                } else {
                    phaseDurationInMs += (int) (phaseTimes[i] - phaseTimes[startPhaseIdx]);
                    startPhaseIdx = -1;
                }
            }
        }
        return phaseDurationInMs;
    }

    private static int readStream(InputStream input, byte[] buffer, int offset, int len,
                                  HttpTimingProbe probe) throws IOException {
        long ts1, ts2;
        ts1 = SystemStats.getCurrentTimeMillis();
        // Every raw read is timed as its own read stream pair, so that phase sums the time spent
        // blocked in read across both header and content reads.
        int read = input.read(buffer, offset, len);
        ts2 = SystemStats.getCurrentTimeMillis();
        probe.recordPhase("read stream", ts1);
        probe.recordPhase("read stream", ts2);
        return read;
    }

    private static int indexOfByte(byte[] buffer, int startPos, int endPos, byte target) {
        if (startPos < 0 || startPos > buffer.length || endPos < 0 || endPos > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = startPos; i < endPos; i++) {
            if (buffer[i] == target) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfSequence(byte[] buffer, int startPos, int endPos, byte[] target) {
        if (startPos < 0 || startPos > buffer.length || endPos < 0 || endPos > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        // maxIdx is the last start where the whole target still fits, so a match must end at or
        // before endPos; the bounds check throws if endPos exceeds the buffer.
        int maxIdx = endPos - target.length;
        int idx = -1;
        for (int i = startPos; i <= maxIdx && idx < 0; i++) {
            idx = i;
            for (int j = 0; j < target.length; j++) {
                if (target[j] != buffer[i + j]) {
                    idx = -1;
                    break;
                }
            }
        }
        return idx;
    }

    private static byte[] buildRequest(URL url, String dateHeader) {
        String host = url.getHost();
        // getPath excludes any query string, so only the path is requested; an empty path becomes
        // '/'.
        String file = url.getPath();
        if (file.isEmpty()) {
            file = "/";
        }
        StringBuilder builder = new StringBuilder();
        // Names and values are joined by a bare colon. Connection: close lets readContent stop at
        // end of stream when there is no length header.
        builder.append("GET ").append(file).append(" HTTP/1.1").append("\r\n");
        builder.append("Accept-Encoding").append(":").append("gzip,deflate")
                .append("\r\n");
        builder.append("Connection").append(":").append("close")
                .append("\r\n");
        builder.append("Accept").append(":").append("*/*")
                .append("\r\n");
        builder.append("Host").append(":").append(host).append("\r\n");
        if (dateHeader != null) {
            builder.append("If-Modified-Since").append(":").append(dateHeader)
                    .append("\r\n");
        }

        // The blank line ends the request headers.
        builder.append("\r\n");

        // getBytes with no argument uses the platform default charset.
        return builder.toString().getBytes();
    }

    public ResponseHeaders getHeaders() {
        return headers;
    }

}
