package com.tm.util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * The codecs under the configuration and report formats.
 */
public class CodecUtilsTest {

    @Test
    public void gzipRoundTrip() {
        byte[] text = "payload payload payload".getBytes(StandardCharsets.UTF_8);
        byte[] packed = CodecUtils.gzipCompress(text);

        assertFalse(java.util.Arrays.equals(text, packed));
        assertArrayEquals(text, CodecUtils.gzipUncompress(packed));
    }

    @Test
    public void xorKeystreamIsItsOwnInverseAndDependsOnTheKey() {
        byte[] data = "{\"header.os\":\"android\"}".getBytes(StandardCharsets.UTF_8);
        byte[] copy = data.clone();

        CodecUtils.xorCrcTable(copy, 0, copy.length, 42L);
        byte[] other = data.clone();
        CodecUtils.xorCrcTable(other, 0, other.length, 43L);
        assertNotEquals(new String(copy, StandardCharsets.ISO_8859_1), new String(other, StandardCharsets.ISO_8859_1));

        CodecUtils.xorCrcTable(copy, 0, copy.length, 42L);
        assertArrayEquals(data, copy);
    }

    @Test
    public void checksumsAreStable() {
        assertNotEquals(CodecUtils.crc64("00ff10"), CodecUtils.crc64("00ff11"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                new String(CodecUtils.sha1("abc".getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII));
    }
}
