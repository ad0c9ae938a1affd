/*
 * Collects encoding helpers: gzip compression and decompression of byte arrays, JSON array
 * conversion, SHA-1 hex digests, hex and byte conversion, and a CRC-64 checksum. It also XOR-masks
 * bytes with a keystream made by stepping a 64-bit register through the same CRC polynomial. The
 * static initializer precomputes, for each possible top byte of that register, the register after
 * eight shifts and the eight bits shifted out, so xorCrcTable can advance a byte at a time.
 * Failures are mostly swallowed or reported to TMCoreMediator and turned into null, empty or
 * default results instead of being thrown.
 */
package com.tm.util;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.report.tools.ServerClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container for various utility methods.
 */
public final class CodecUtils {

    public static byte[] gzipCompress(byte[] content) {
        if (content == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream(content.length);
        GZIPOutputStream gos = null;
        byte[] compressed = null;

        try {
            gos = new GZIPOutputStream(os);
            gos.write(content);
            gos.finish();
        } catch (Exception e) {
            // ignored
        } finally {
            // Converting in finally means an exception during writing still returns whatever
            // reached os rather than null; only a null input yields null.
            if (os != null) {
                compressed = os.toByteArray();
            }

            closeQuietly(os);
            closeQuietly(gos);
        }
        return compressed;
    }

    public static byte[] gzipUncompress(byte[] content) {
        if (content == null) {
            return null;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        // The starting capacity assumes about tenfold expansion, and the stream grows beyond it
        // when needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(content.length * 10);

        BufferedInputStream buffer = null;
        GZIPInputStream gis = null;

        try {
            int bufferSize = 10000;
            buffer = new BufferedInputStream(bis);
            gis = new GZIPInputStream(buffer);
            int i;
            byte[] data = new byte[bufferSize];
            // read returns -1 at end of stream, which ends the loop.
            while ((i = gis.read(data)) > 0) {
                os.write(data, 0, i);
            }
            return os.toByteArray();
        } catch (Exception e) {
            // Corrupt or non-gzip input is logged and gives null.
            Logger.reportExceptionDetailed("RO.Tools", e, "gzip_uncompress");
            return null;
        } finally {
            closeQuietly(bis);
            closeQuietly(os);
            closeQuietly(buffer);
            closeQuietly(gis);
        }
    }

    public static String[] getStringArray(JSONObject src, String param, String[] def) {
        try {
            // A null object or missing key returns def, and a value that cannot be read as an
            // array is reported and also returns def.
            if (src == null || !src.has(param)) {
                return def;
            }
            JSONArray params = src.getJSONArray(param);
            int size = params.length();
            String[] result = new String[size];
            for (int n = 0; n < size; n++) {
                result[n] = params.getString(n);
            }
            return result;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return def;
    }

    public static JSONArray toJsonArray(Object[] data) {
        JSONArray result = new JSONArray();
        try {
            if (data != null) {
                // The empty array is replaced only for non-null input, so null data gives [].
                result = new JSONArray(Arrays.asList(data));
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return result;
    }

    /**
     * Computes the SHA-1 digest of the input
     *
     * @return the digest as lowercase hex characters, empty on failure
     */
    public static byte[] sha1(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input);

            // The 20-byte digest is returned as its hex text in ASCII bytes, so the result is 40
            // bytes long, not the raw digest.
            byte[] hex = ByteUtils.toHex(digest.digest()).getBytes();
            return hex;

        } catch (Exception e) {
            return new byte[]{};
        }
    }

    /**
     * Helper. Writes the long value as hex or as time with offset
     *
     * @return formatted value
     */
    public static String formatLong(long i, boolean soffset) {
        return soffset ? DateUtils.formatTimeWithOffset(i) : Long.toHexString(i);
    }

    /**
     * Writes len as 4, 8 or 16 hex digits (nothing if len is 0; negative
     * values are written as Long.MAX_VALUE).
     *
     * @return (shift << 2) combined with the width code 0-3 of the written value
     */
    public static byte writeHexLength(Formatter w, long len, byte shift) {
        if (len < 0) {
            len = Long.MAX_VALUE;
        }

        // shift sits above the two-bit width code. For example, shift 1 and len 0x12345 write
        // 00012345 and return 4 | 2 = 6.
        byte lengthFlag = (byte) (shift << 2);

        if (len > 0) {
            if (len <= 0xffffL) {
                lengthFlag |= 1;
                w.format("%04x", len);
            } else if (len <= 0xffffffffL) {
                lengthFlag |= 2;
                w.format("%08x", len);
            } else {
                lengthFlag |= 3;
                w.format("%016x", len);
            }
        }

        return lengthFlag;
    }

    /*
     * CRC64 polynomial, masks and lookup tables
     */
    private static long crcPoly = 0x42f0e1eba9ea3693L;
    private static long crcTopBit = 0x8000000000000000L;
    private static long crcInit = 0xffffffffffffffffL;
    private static long[] crcTable = new long[256];
    private static byte[] crcBitTable = new byte[256];

    static {
        // Each entry simulates eight shifts of a register whose only set bits are the index in the
        // top byte. crcTable keeps the resulting register, and crcBitTable keeps the eight
        // outgoing top bits with the first one highest.
        for (int n = 0; n < 256; n++) {
            long crc = ((long) n) << 56;
            byte mask = 0;
            for (int bit = 0; bit < 8; bit++) {
                mask <<= 1;
                if ((crc & crcTopBit) != 0) {
                    mask |= 1;
                    crc = (crc << 1) ^ crcPoly;
                } else {
                    crc = (crc << 1);
                }
            }
            crcTable[n] = crc;
            crcBitTable[n] = mask;
        }
    }

    public static byte[] loadBytes(String address) {
        return loadBytesLimited(address, -1);
    }

    public static byte[] loadBytesLimited(String address, int limitKB) {
        try {
            return ServerClient.get(address, "", limitKB);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            // Any failure is reported and yields an empty array rather than null.
            return new byte[]{};
        }
    }

    /**
     * Calculate a crc64 checksum out of a hex string
     *
     * @return crc64 checksum
     */
    public static long crc64(String hex) {
        // hex must have an even number of digits; otherwise hexToBytes reads past the end and
        // throws StringIndexOutOfBoundsException.
        return crc64(hexToBytes(hex));
    }

    /**
     * Calculate a crc64 checksum out of a byte array
     *
     * @return crc64 checksum
     */
    private static long crc64(byte[] b) {
        // Bitwise, most-significant-bit-first CRC that starts from all ones and has no final XOR.
        // Each step shifts the register and XORs in the polynomial when the outgoing top bit
        // differs from the next data bit. Empty input returns the initial value.
        long crc = crcInit;

        // Iterating as int sign-extends each byte, and the cast back restores its original 8 bits.
        for (int bi : b) {
            byte data = (byte) bi;
            for (int bit = 0; bit < 8; bit++) {
                boolean c63 = (crc & crcTopBit) != 0;
                boolean bv = (data & 0x80) != 0;
                data <<= 1;
                crc <<= 1;
                if (c63 ^ bv) {
                    crc ^= crcPoly;
                }
            }
        }
        return crc;
    }

    /***
     * Calculate a crc64 checksum out of a string
     * 0 = hex string
     * 1 = UTF-8
     * otherwise = platform default charset
     *
     * @return crc64 checksum as hex string
     **/
    public static String hashString(String name, int codec) {
        byte[] b = null;

        switch (codec) {
            case 0: {
                b = hexToBytes(name);
                break;
            }
            case 1: {
                try {
                    b = name.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a required charset on the Java platform, so this fallback is not
                    // reached in practice.
                    b = name.getBytes();
                }
                break;
            }

            default:
                b = name.getBytes();
                break;
        }

        return crc64Hex(b);
    }

    private static String crc64Hex(byte[] clear) {
        long l = crc64(clear);
        // Zero-padded to 16 lowercase hex digits so every result has the same width.
        return String.format("%016x", l);
    }

    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte, high digit first; "a5" gives (10 << 4) + 5
            // = 165, stored as byte -91.
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Decodes hex, masks the bytes with the keystream from key and re-encodes as uppercase hex.
     * Because XOR is its own inverse, applying it twice with the same key restores the original
     * digits, apart from letter case.
     */
    public static String xorHexString(String hexStr, long key) {
        byte[] b = hexToBytes(hexStr);
        xorBitStream(b, 0, b.length, key);
        return bytesToHex(b);
    }

    /**
     * Builds one mask byte per data byte by shifting key eight times through the polynomial and
     * collecting each outgoing top bit. key is a local copy, so the caller's value is unchanged.
     */
    static void xorBitStream(byte[] b, int off, int len, long key) {
        int end = off + len;
        for (int i = off; i < end; i++) {
            byte mask = 0;
            for (int bit = 0; bit < 8; bit++) {
                if ((key & crcTopBit) != 0) {
                    mask <<= 1;
                    mask |= 1;
                    key = (key << 1) ^ crcPoly;
                } else {
                    mask <<= 1;
                    key = key << 1;
                }
            }
            b[i] ^= mask;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String hexArray = "0123456789ABCDEF";

        final StringBuilder buffer = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Output is uppercase, unlike ByteUtils.toHex. Masking with 0xF0 after sign extension
            // keeps only the high nibble of negative bytes.
            buffer.append(hexArray.charAt((b & 0xF0) >> 4)).append(hexArray.charAt(b & 0x0F));
        }
        return buffer.toString();
    }

    public static void xorCrcBytes(byte[] b, long key) {
        // Null or empty arrays are left untouched.
        if (b != null && b.length > 0) {
            xorCrcTable(b, 0, b.length, key);
        }
    }

    /**
     * Performs a xor on the region specified by
     * off and len with the specified key
     */
    public static void xorCrcTable(byte[] b, int off, int len, long key) {
        // end is clamped to the array length, so an overlong len stops at the last byte. Each step
        // uses the register's top byte to look up eight shifts at once, which gives the same masks
        // as xorBitStream for the same key.
        int end = Math.min(b.length, off + len);
        for (int i = off; i < end; i++) {
            int mix = (int) (key >> 56) & 0xff;
            key = (key << 8) ^ crcTable[mix];
            b[i] ^= crcBitTable[mix];
        }
    }

    /**
     * Encodes a pair of coordinates in one long
     */
    public static long packCoordinates(double lat, double lng) {
        // Degrees are scaled to millionths and truncated toward zero; 52.5200001 becomes 52520000.
        int ilat = (int) (lat * 1000000);
        int ilng = (int) (lng * 1000000);
        return packInts(ilat, ilng);
    }

    // ilat * 10^6 and ilng * 10^6
    public static long packInts(int ilat, int ilng) {
        // Latitude fills the low 32 bits, masked so its sign does not spill into the high half,
        // and longitude fills the high 32 bits. For example, ilat -1 and ilng 1 give
        // 0x00000001FFFFFFFF.
        return (0xffffffffL & ilat) | (long) ilng << 32;
    }

    /**
     * Computes SHA-1 hash and positions the checksum at offset 0 - 15 and
     * computed base64 at 16 - n
     */
    public static byte[] encodeWithChecksum(String encode) {
        // Base64 without line breaks, taken from the string's bytes in the platform default
        // charset.
        byte[] encodedBytes = Base64.encode(encode.getBytes(), Base64.NO_WRAP);

        byte[] checksum;
        byte[] out = null;
        try {
            // A constant is appended before hashing, and the first 16 of the 40 hex bytes returned
            // by sha1 become the prefix.
            checksum = sha1((new String(encodedBytes) + "SALT_PLACEHOLDER").getBytes());

            out = new byte[16 + encodedBytes.length];

            System.arraycopy(checksum, 0, out, 0, 16);
            System.arraycopy(encodedBytes, 0, out, 16, encodedBytes.length);
            return out;
        } catch (Exception e) {
            return out;
        }
    }

    public static String prefixWithProcessId(String name) {
        return TMCoreMediator.getAppChannel() + "_" + name;
    }

    public static void closeQuietly(@Nullable Closeable closeable) {

        if (closeable == null) {
            return;
        }

        try {
            // An IOException from close is ignored, while other exceptions propagate.
            closeable.close();

        } catch (IOException ignored) {
        }
        closeable = null;
    }

    public static String unescapeJson(String json) {
        // Undoes one level of JSON embedded as a string: escaped quotes become plain quotes and
        // quotes around objects are dropped. For example, {"a":"{\"b\":1}"} becomes {"a":{"b":1}}.
        return json.replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
    }
}
