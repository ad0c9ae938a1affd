package com.report.tools;

import android.net.wifi.WifiInfo;
import android.util.Base64;

import com.tm.device.NetworkOperatorInfo;
import com.tm.monitor.ConfigLoader;
import com.tm.monitor.TmConfiguration;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.TransactionStats;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.CodecUtils;
import com.tm.util.Logger;
import com.tm.y.sysprop.HiddenSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageEncoder {

    protected static int buildHeaderFlags() {
        int headerFlags = 0x00E00C00;

        if (TMCoreMediator.getConfig().isTmPlus()) {
            headerFlags += 32768;
        }

        int appVersion = TMCoreMediator.getAppBuildNumber();
        if (appVersion < 0 || appVersion > 4096) {
            appVersion = 4096;
        }

        headerFlags += appVersion;

        // Save the scheme id
        AppPrefs.setSchemeId(headerFlags);
        return headerFlags;
    }

    /**
     * Builds the message from the payload and sets the flags for the header.
     *
     * @return String message
     */
    static String buildPayload(
            final String payload,
            final boolean compress,
            final boolean isEncrypt,
            final boolean isMeasurementBuilt,
            final TransactionStats transactionCountHolder,
            final int headerLen,
            final ServerMessage.MessageType msgType) {

        Formatter headerLenFormatter = null;
        final TmConfiguration config = TMCoreMediator.getConfig();
        try {
            // Get the necessary data from the tmCore.
            // Version
            String version = "00E6";

            // Header flags
            boolean isMeasurement = isMeasurementBuilt;
            if (transactionCountHolder == null) {
                isMeasurement = false;
            }
            int headerFlags = buildHeaderFlags();

            headerLenFormatter = new Formatter();
            headerLenFormatter.format("%08X", headerFlags);
            version += headerLenFormatter.toString();

            // compression
            if (compress) {
                version += "1";
            } else {
                version += "0";
            }

            // encryption
            if (isEncrypt) {
                version += "2";
            } else if (isEncrypt) {
                version += "1";
            } else {
                version += "0";
            }

            version += "A3";


            // Prepare message parts.
            final StringBuilder messageHeaderContent = new StringBuilder();
            final StringBuilder messageTlvHeaderContent = new StringBuilder();


            messageTlvHeaderContent.append(appendField("10", String.format("%02X", msgType.getCode())));
            messageTlvHeaderContent.append(appendField("11", "00000000"));
            messageTlvHeaderContent.append(appendField("12", hexMiddle(headerLen)));

            if (isMeasurement) {
                messageTlvHeaderContent.append(appendField("13", hexTail(headerLen)));
                messageTlvHeaderContent.append(appendField("14", String.format("%04X", transactionCountHolder.successCount)));
                messageTlvHeaderContent.append(appendField("15", String.format("%04X", transactionCountHolder.failedCount)));
                messageTlvHeaderContent.append(appendField("16", String.format("%04X", transactionCountHolder.droppedCount)));
            }
            messageTlvHeaderContent.append(appendField("17", AppPrefs.getRandomId2()));
            messageTlvHeaderContent.append(appendField("18", AppPrefs.getRandomId3()));
            messageTlvHeaderContent.append(buildDeviceFields());
            messageTlvHeaderContent.append(appendField("1B", String.format("%016X", config.getConfigId())));

            //filling out all the remaining TLVs...
            try {
                messageTlvHeaderContent.append(appendField("1C", encodeTruncated(TMCoreMediator.getAppChannel())));
            } catch (Exception e) {
            }

            try {
                messageTlvHeaderContent.append(appendField("1D", encodeTruncated(TMCoreMediator.getAppName())));
            } catch (Exception e) {
            }

            try {
                messageTlvHeaderContent.append(appendField("1E", encodeTruncated(String.valueOf(TMCoreMediator.getAppVersionCode()))));
            } catch (Exception e) {
            }

            try {
                messageTlvHeaderContent.append(appendField("1F", encodeTruncated(TMCoreMediator.getAppVersionName())));
            } catch (Exception e) {
            }

            try {
                final String flavor = encodeTruncated(config.getAppName());
                if (flavor != null && flavor.length() > 0) {
                    messageTlvHeaderContent.append(appendField("20", flavor));
                }
            } catch (Exception e) {
            }

            try {
                final int vc = TMCoreMediator.getConfig().getDefaultVersionCode();
                messageTlvHeaderContent.append(appendField("21", String.format("%08X", vc)));
            } catch (Exception e) {
            }

            try {
                messageTlvHeaderContent.append(appendField("22", String.format("%016X", ConfigLoader.getTimestamp())));
            } catch (Exception e) {
            }

            try {
                messageTlvHeaderContent.append(appendField("25", String.format("%02X", (config.isProduction() ? 1 : 0))));
            } catch (Exception e) {
            }


            final String messageTLVheaderContent = messageTlvHeaderContent.toString();

            final String tlvLength = formatLength(messageTLVheaderContent);
            messageHeaderContent.append(tlvLength);

            CodecUtils.closeQuietly(headerLenFormatter);

            messageHeaderContent.append(messageTLVheaderContent);

            final String version_size_header = version + messageHeaderContent.toString();

            final String payload_hash = CodecUtils.hashString(version_size_header, 0).toUpperCase();

            final String hex_payload = messageTLVheaderContent;
            final long crc = CodecUtils.crc64(version_size_header);
            final String encryptedPayload = CodecUtils.xorHexString(hex_payload, crc);

            final String messageEnc = version + tlvLength + encryptedPayload;

            final StringBuilder sb = new StringBuilder();
            sb.append("payload=");
            sb.append(messageEnc).append("").append(payload_hash);


            byte[] rawMessage = payload.getBytes("utf-8");

            // Compression, if requested
            if (compress) {
                rawMessage = CodecUtils.gzipCompress(rawMessage);
            }

            // Encryption, if requested
            if (isEncrypt) {
                rawMessage = encrypt(rawMessage, true);
            }

            sb.append(toBase64(rawMessage));
            return sb.toString();

        } catch (Exception ex) {
            return "payload=00E00B0000" + ReportTools.buildHeader(false, new Date()) + "b{exception{" + ex.toString() + "}}";
        } finally {
            CodecUtils.closeQuietly(headerLenFormatter);
        }
    }

    private static String formatLength(final String messageTLVheaderContent) {
        return String.format("%04X", (messageTLVheaderContent.length() + "".length()) / 2);
    }

    private static String appendField(final String headerterminator, final String hex_value) {
        final String len = String.format("%02X", hex_value.length() / 2);
        return headerterminator + "" + len + "" + hex_value;

    }

    private static String encodeTruncated(final String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        String name = s.trim();
        if (name.length() > 100) {
            name = name.substring(0, 100);
        }
        return CodecUtils.bytesToHex(name.getBytes());
    }


    public static String getDeviceId() {

        if (!TMCoreMediator.getConfig().isKeyY1()) {
            return String.format("%016x", 0L);
        }
        boolean imeiIdOk = false, macFromWifiOk = false, serialNumberOk = false;
        String imeiId = "";
        String macId = "";
        String serialNumber = "";

        final String deviceId = AppPrefs.getDeviceId();
        if (deviceId.length() != 0) {
            return CodecUtils.hashString(deviceId, 1);
        }


        if (TMCoreMediator.getPermissionChecker().canReadPhoneState()) {
            try {
                imeiId = ServiceRegistry.getTelephony().getSubscriberId();
                imeiId = normalizeId(imeiId);
                if (imeiId.length() >= 14) {
                    imeiId = imeiId.substring(0, 14);
                    imeiIdOk = true;
                }
            } catch (Exception ignored) {
                TMCoreMediator.reportError(ignored);
            }
        }

        try {
            final WifiInfo wi = ServiceRegistry.getWifi().getConnectionInfo();
            macId = (wi != null ? wi.getMacAddress() : "");
            macId = normalizeId(macId);
            if (macId.length() >= 12) {
                macFromWifiOk = true;
            }
        } catch (Exception ignored) {
            TMCoreMediator.reportError(ignored);
        }

        try {
            serialNumber = HiddenSystemProperties.get("ro.serialno");
            serialNumber = normalizeId(serialNumber);
            if (serialNumber.length() >= 8) {
                serialNumberOk = true;
            }
        } catch (Exception ignored) {
            TMCoreMediator.reportError(ignored);
        }

        if (imeiIdOk) {
            final String id = "imei" + imeiId;
            AppPrefs.setDeviceId(id);
            return CodecUtils.hashString(id, 1);
        } else if (macFromWifiOk) {
            final String id = "mac" + macId;
            AppPrefs.setDeviceId(id);
            return CodecUtils.hashString(id, 1);
        } else if (serialNumberOk) {
            final String id = "serial" + serialNumber;
            AppPrefs.setDeviceId(id);
            return CodecUtils.hashString(id, 1);
        } else {
            final Random r = new SecureRandom();
            final byte[] data = new byte[8];
            r.nextBytes(data);
            AppPrefs.setDeviceId(CodecUtils.bytesToHex(data));
            return CodecUtils.hashString(CodecUtils.bytesToHex(data), 1);
        }
    }

    private static String normalizeId(String id) {
        final String[] chars = {":", " ", ".", "_", "-"};
        for (final String aChar : chars) {
            try {
                id = id.replace(aChar, "");
            } catch (Exception e) {
            }
        }
        id = id.trim().toLowerCase();
        return id;
    }


    private static String hexMiddle(final int value) {
        final String hexHeaderLen = String.format("%08X", value);
        return hexHeaderLen.substring(2, 6);
    }

    private static String hexTail(final int value) {
        final String hexHeaderLen = String.format("%08X", value);

        return hexHeaderLen.substring(6, hexHeaderLen.length());
    }

    private static String buildDeviceFields() {
        String hrNetworkOperator = "00000000";
        String hrSimOperator = "00000000";

        try {
            TelephonyProvider subscription = ServiceRegistry.getTelephony();
            final String networkOperatorRes = subscription.getNetworkOperator2();
            if (networkOperatorRes != null) {
                hrNetworkOperator = hexFromSplit(networkOperatorRes);
            }

            final NetworkOperatorInfo simOperatorInfo = NetworkHelper.getSimOperator();
            if (simOperatorInfo != null) {
                hrSimOperator = hexFromSplit(simOperatorInfo.getOperator());
            } else {
                hrSimOperator = hexFromSplit(subscription.getSimOperator());
            }

        } catch (Exception e) {
            Logger.reportException("RO.MessageEncoder", e);
            return appendField("19", "00000000") + "" + appendField("1A", "00000000");
        }

        return appendField("19", hrNetworkOperator) + "" + appendField("1A", hrSimOperator);
    }

    private static String hexFromSplit(final String codePoint) {
        final String f = "00000000";
        try {
            final int h = Integer.parseInt(codePoint.substring(0, 3));
            final int l = Integer.parseInt(codePoint.substring(3));
            return String.format("%04X%04X", h, l);
        } catch (final Exception e) {
            Logger.reportException("RO.MessageEncoder", e);
            return f;
        }
    }


    static String encodeMessage(String source) {
        try {
            byte[] bytes = source.getBytes("utf-8");
            bytes = CodecUtils.gzipCompress(bytes);
            bytes = encrypt(bytes, false);
            return "_11" + toBase64(bytes);
        } catch (Exception e) {
            Logger.reportException("RO.MessageEncoder", e);
            return source;
        }
    }

    static String decodeMessage(String source) {
        try {
            if (source.startsWith("_11")) {
                final String msgEnc = source.substring(3);
                byte[] bytes = fromBase64(msgEnc);
                bytes = decrypt(bytes);
                bytes = CodecUtils.gzipUncompress(bytes);
                return new String(bytes, "utf-8");
            } else {
                byte[] bytes = fromBase64(source);
                bytes = CodecUtils.gzipUncompress(bytes);
                return new String(bytes, "utf-8");
            }
        } catch (Exception e) {
            Logger.reportException("RO.MessageEncoder", e);
            return source;
        }
    }

    protected static String toBase64(final byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    protected static byte[] fromBase64(final String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    public static byte[] encrypt(final byte[] dataToEncrypt, final boolean isRSA) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException,
            InvalidKeySpecException {
        byte[] seckeybts = null;
        byte[] seckeybts_enc = null;
        if (!isRSA) {
            seckeybts = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
        } else {
            seckeybts = new byte[32];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(seckeybts);
            final byte[] moduls = Base64.decode(
                    "yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==", Base64.NO_WRAP);
            final byte[] exp = Base64.decode("AQAB", Base64.NO_WRAP);
            final BigInteger modulusBI = new BigInteger(1, moduls);
            final BigInteger exponentBI = new BigInteger(1, exp);
            final RSAPublicKeySpec keySpecifier = new RSAPublicKeySpec(modulusBI, exponentBI);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = keyFactory.generatePublic(keySpecifier);
            final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            seckeybts_enc = rsaCipher.doFinal(seckeybts);
        }

        final SecretKeySpec secretKey = new SecretKeySpec(seckeybts, "AES");
        final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        final byte[] encryptedData = aesCipher.doFinal(dataToEncrypt);
        final byte[] iVEncoded = aesCipher.getIV();

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (seckeybts_enc != null) {
            bytes.write(seckeybts_enc);
        }
        bytes.write(iVEncoded);
        bytes.write(encryptedData);
        final byte[] result = bytes.toByteArray();
        CodecUtils.closeQuietly(bytes);
        return result;
    }

    public static byte[] decrypt(final byte[] dataToDecrypt) {
        final byte[] seckeybts = Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP);
        final SecretKeySpec secretKey = new SecretKeySpec(seckeybts, "AES");
        if (dataToDecrypt == null || dataToDecrypt.length <= 16) {
            return null;
        }
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            final byte[] iv = new byte[16];
            System.arraycopy(dataToDecrypt, 0, iv, 0, 16);
            final IvParameterSpec iVParams = new IvParameterSpec(iv);
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, iVParams);
            return aesCipher.doFinal(dataToDecrypt, 16, dataToDecrypt.length - 16);
        } catch (final Exception ex) {
            Logger.reportException("RO.MessageEncoder", ex);
            return null;
        }
    }

    public static long hashToLong(final String text) {
        try {
            if (text == null || text.length() == 0) {
                return 0;
            }
            // placeholder salt
            final byte salt[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            final byte raw[] = text.getBytes("utf-8");
            final byte data[] = new byte[raw.length + salt.length];
            System.arraycopy(raw, 0, data, 0, raw.length);
            System.arraycopy(salt, 0, data, raw.length, salt.length);

            final MessageDigest m = MessageDigest.getInstance("SHA-256");
            m.update(data);
            final byte[] digestBytes = m.digest();
            long result = 0;
            for (int i = 0; i < 7; i++) {
                final long x = digestBytes[i] & 0xff;
                result = result | (x << (i * 8));
            }

            return result;
        } catch (final Exception ex) {
            Logger.reportException("RO.MessageEncoder", ex);
            return 0;
        }
    }
}
