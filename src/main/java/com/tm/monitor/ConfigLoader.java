/*
 * Turns an encrypted config blob into a validated TmConfiguration. The blob comes from an asset,
 * from a resolver for an environment, or from a download by id. It is Base64-decoded, its 4-byte
 * header read, and it is decrypted according to the crypto version in that header, gunzipped when
 * flagged, and parsed as JSON. parseConfig then checks it for OS, completeness and version. A
 * cached remote copy in the private file ro_core_rem.cfg replaces the embedded config when it
 * loads and parses. Downloads are written to that file only after they decode.
 */
package com.tm.monitor;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.tm.util.CodecUtils;
import com.tm.util.Logger;
import com.tm.util.MessageFileStore;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Loads and decrypts the configuration from the assets, from the cached remote config file and
 * from the config server.
 */
public class ConfigLoader {

	/**
	 * Config id of the embedded config last parsed by loadFromAsset or applyConfig; stays 0 until
	 * one of them succeeds.
	 */
	private static long timestamp = 0;
	
	/**
	 * A failure to read or parse the embedded asset is thrown to the caller; a failure with the
	 * cached remote file is only reported, and the embedded result is returned.
	 */
	public static TmConfiguration loadFromAsset(Context ctx, String assetFileName) throws Exception {
        JSONObject serverConfig = readAsset(ctx, assetFileName);
		TmConfiguration ret = parseConfig(serverConfig);
		Logger.logDebug("RO.Config", "Successfully loaded embedded config.");
		// Set before the remote file is tried, so the timestamp keeps the embedded id even when
		// the remote config replaces ret.
		timestamp = ret.getConfigId();
		try
		{
		    serverConfig = loadRemoteConfig(ctx);
		    if (serverConfig != null)
            {
                ret = parseConfig(serverConfig);
                Logger.logDebug("RO.Config", "Successfully loaded remote config file and updated local config.");
            }
		} catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
		return ret;
	}

    /**
     * Returns null when the resolver yields null or an empty string; otherwise the resolved text,
     * expected to be Base64, goes through the same embedded-then-remote flow as loadFromAsset.
     */
    public static TmConfiguration loadFromEnvironment(Context context,
            NetPerformContext.NetPerformEnvironment environment) throws Exception {
        final PackageConfigResolver resolver = new PackageConfigResolver();
        final String encryptedConfig = resolver.resolveForEnvironment(context, environment);
        if (encryptedConfig != null && encryptedConfig.length() > 0) {
            final JSONObject serverConfig = decodeConfig(encryptedConfig.getBytes());
            return applyConfig(context, serverConfig);
        }
        return null;
    }

    /**
     * Same flow as loadFromAsset for an already decoded embedded config: the remote file wins when
     * it parses, and any remote failure is reported and falls back to the embedded result.
     */
    private static TmConfiguration applyConfig(Context ctx, JSONObject serverConfig) {
        final TmConfiguration ret = parseConfig(serverConfig);
        Logger.logDebug("RO.Config", "Successfully loaded embedded config.");
        timestamp = ret.getConfigId();
        JSONObject remoteCfg = null;
        try
        {
            remoteCfg = loadRemoteConfig(ctx);
            if (remoteCfg != null)
            {
                final TmConfiguration remoteConfig = parseConfig(remoteCfg);
                Logger.logDebug("RO.Config", "Successfully loaded remote config file and updated local config.");
                return remoteConfig;
            }
        } catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return ret;
    }

    @VisibleForTesting
    static TmConfiguration parseConfig(JSONObject serverConfig) throws NetPerformException {
        final int version = readVersion(serverConfig);
        final TmConfiguration returnConfig = new TmConfiguration();
        if (!isValidOs(serverConfig, version)) {
            throw new NetPerformException("Invalid OS for config.");
        }
        if (!returnConfig.loadJson(serverConfig)) {
            throw new NetPerformException("Could not successfully load all keys of embedded config file.");
        }
        if (!isValidVersion(version, returnConfig)) {
            throw new NetPerformException("Invalid config file version for NetPerform SDK");
        }
        return returnConfig;
    }

    @VisibleForTesting
    static boolean isValidVersion(int version, TmConfiguration returnConfig) {
        if (returnConfig == null) return false;
        if (version < 3) return false;
        try {
            final String sdkCompat = returnConfig.getSdkCompat().trim();
            final String versionName = returnConfig.getVersionName().trim();
            return sdkCompat.length() > 0
                    && versionName.startsWith(sdkCompat);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return false;
        }
    }

    @VisibleForTesting
    static boolean isValidOs(JSONObject config, int version) {
        if (config == null || version < 2) return false;
        final String os = config.optString("header.os");
        return os != null
                && os.trim().equalsIgnoreCase("android");
    }

    /**
     * optInt gives 0 for a missing or non-numeric header.version, and both validity checks reject
     * 0.
     */
    private static int readVersion(JSONObject config) {
        if (config != null) {
            return config.optInt("header.version");
        }
        return 0;
    }

	public static long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * The decrypted bytes become a String in the platform's default charset. A null result from
	 * decryptPayload (empty input or failed signature) makes this throw, so callers see an
	 * exception rather than null.
	 */
	public static JSONObject decodeConfig(byte[] serverResponse) throws Exception
	{
		byte[] decode = decryptPayload(serverResponse);
	
		String data = new String(decode);
		return new JSONObject(data);
	}

    /**
     * The first 4 decoded bytes form a big-endian int header: the low 16 bits are the crypto
     * version, and the high 16 bits are flags, bit 0 meaning gzip. For example, the header
     * 0x00010003 means version 3, compressed. The remaining bytes are the payload handled by the
     * matching branch below.
     */
    private static byte[] decryptPayload(byte[] encryptedData) throws Exception {
	    int compressed = 0;
	    int cryptoVersion = -1;
        byte[] encryptedConfig = null;
	    if (encryptedData != null && encryptedData.length > 0)
        {
            byte[] encryptedConfigWithHeader = Base64.decode(encryptedData, Base64.NO_WRAP);
            final int ENCRYPTED_HEADER_SIZE = 4;

            // Precondition: the decoded blob holds at least 4 bytes, otherwise the header copy
            // throws.
            int len = encryptedConfigWithHeader.length- ENCRYPTED_HEADER_SIZE;

            byte[] tmp = new byte[ENCRYPTED_HEADER_SIZE];
            System.arraycopy(encryptedConfigWithHeader,0,tmp,0, ENCRYPTED_HEADER_SIZE);
            final int version = readInt(tmp,0);
            if(version >=0)
            {
                cryptoVersion = version & 0xffff;
                if(cryptoVersion >= 1 && cryptoVersion <= 3)
                {
                    // Flags are read only for crypto versions 1 to 3, so a version 0 payload is
                    // never gunzipped.
                    compressed = (version & 0xffff0000) >> 16;
                }
            }
            encryptedConfig = new byte[len];
            System.arraycopy(encryptedConfigWithHeader,ENCRYPTED_HEADER_SIZE,encryptedConfig,0,
                             len);
        }

	    if(encryptedConfig != null && encryptedConfig.length > 0)
        {
            // Versions 0 and 1 are unmasked in place with a CRC-table XOR keyed by a fixed
            // constant.
            if(cryptoVersion >= 0 && cryptoVersion <= 1)
            {
                CodecUtils.xorCrcTable(encryptedConfig, 0, encryptedConfig.length,
                                       -8526607216885045059L);
            }
            else if(cryptoVersion == 2)
            {
                // Version 2 layout: a 256-byte RSA-wrapped AES key, a 16-byte IV, then the AES-CBC
                // ciphertext. The key is unwrapped with the embedded public key.
                int asymKeyLength = 256;
                byte[] simKeyBytes = new byte[asymKeyLength]; // RSA encrypted AES key is 256 bytes long
                System.arraycopy(encryptedConfig,0,simKeyBytes,0,simKeyBytes.length);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.UNWRAP_MODE, getPublicKey());
                Key simKey = cipher.unwrap(simKeyBytes, "AES", Cipher.SECRET_KEY);

                byte[] compressed1 = new byte[encryptedConfig.length - simKeyBytes.length];
                // Decrypts only when more than 16 bytes follow the wrapped key, that is, when
                // something follows the IV.
                if(compressed1.length > 16)
                {
                    try
                    {
                        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                        byte[] iv = new byte[16];
                        System.arraycopy(encryptedConfig, simKeyBytes.length, iv, 0, 16);
                        cipherAES.init(Cipher.DECRYPT_MODE, simKey, new IvParameterSpec(iv));
                        encryptedConfig = cipherAES.doFinal(encryptedConfig, simKeyBytes.length + 16,
                                                            encryptedConfig.length - simKeyBytes
                                                                    .length - 16);
                    } catch (Exception ex)
                    {
                        Logger.reportException("RO.Config", ex);
                    }

                }
            }
            else if(cryptoVersion == 3)
            {
                // Version 3 layout: a 256-byte signature, a 32-byte masked AES key, a 16-byte IV,
                // then the ciphertext. For a 400-byte payload, encSize is 400-256-32-16 = 96 and
                // signedPayloadSize is 32+96+16 = 144, which covers everything after the
                // signature.
                int dimKeyLength = 32;
                int ivLength = 16;

                int signatureLen = 256;
                boolean verified = false;
                int encSize = encryptedConfig.length - signatureLen - dimKeyLength - ivLength;
                int signedPayloadSize = dimKeyLength + encSize + ivLength;

                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(getPublicKey());
                sig.update(encryptedConfig, signatureLen, signedPayloadSize);

                // The signature covers key, IV and ciphertext; a payload that fails verification
                // yields null before any decryption.
                verified = sig.verify(encryptedConfig,0,signatureLen);
                if(!verified)
                    return null;

                byte[] simKeyBytes = new byte[dimKeyLength]; // AES key is 32 bytes long
                System.arraycopy(encryptedConfig,signatureLen,simKeyBytes,0,simKeyBytes.length);

                // The stored AES key is masked with the same CRC-table XOR as versions 0 and 1 and
                // is unmasked here before use.
                CodecUtils.xorCrcTable(simKeyBytes, 0, simKeyBytes.length,
                        -8526607216885045059L);

                SecretKeySpec simKey = new SecretKeySpec(simKeyBytes, "AES");

                if(encSize > 0)
                {
                    try
                    {
                        // The IV starts after the signature and the key: 256 + 32 = 288.
                        int IV_START = 32+256;
                        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                        byte[] iv = new byte[16];
                        System.arraycopy(encryptedConfig, IV_START, iv, 0, iv.length);
                        cipherAES.init(Cipher.DECRYPT_MODE, simKey, new IvParameterSpec(iv));
                        encryptedConfig = cipherAES.doFinal(encryptedConfig, IV_START + iv.length,
                                                            encSize);
                    } catch (Exception ex)
                    {
                        // A decryption failure is logged and the whole payload yields null.
                        Logger.reportException("RO.Config", ex);
                        return null;
                    }
                }
            }

            // Gunzip runs after decryption, on the plaintext.
            if((compressed & 1)!=0)
                encryptedConfig = CodecUtils.gzipUncompress(encryptedConfig);
            return encryptedConfig;
        }
        return null;
    }

    /**
     * Builds an RSA public key from an embedded Base64 modulus and exponent. BigInteger(1, ...)
     * forces a positive value, so a leading high bit is not read as a sign. On failure it logs and
     * returns null.
     */
    private static PublicKey getPublicKey()
    {
        PublicKey publicKey = null;
        try
        {
            String base64modulus = "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
            String base64public = "AQAB";

            byte[] modulusBytes = Base64.decode(base64modulus,Base64.NO_WRAP);
            byte[] publicBytes = Base64.decode(base64public, Base64.NO_WRAP);

            BigInteger modulus = new BigInteger(1,modulusBytes);
            BigInteger publicExponent = new BigInteger(1,publicBytes);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            publicKey = fact.generatePublic(rsaPublicKeySpec);

        }catch (Exception ex)
        {
            Logger.reportException("RO.Config", ex);
            publicKey = null;
        }
        return publicKey;
    }

    /**
     * Combines bytes big-endian, masking each with 0xFF so negative bytes don't sign-extend. For
     * example, bytes 00 01 00 03 give 0x00010003 = 65539.
     */
    private static int readInt(byte[] b,int start)
    {
        int value= 0;
	    for(int i=0;i<4 && ((i+start)< b.length);i++)
	    {
		    value <<= 8;
		    value |= (b[i]&0xFF);
	    }
	    return value;
    }

    /**
     * Throws IOException when the stream read returns null, so a missing or unreadable asset
     * aborts loading.
     */
    private static JSONObject readAsset(Context ctx, String assetFileName) throws Exception {
        final byte[] serverResponse = MessageFileStore.readStream(ctx.getAssets().open(assetFileName));
        if (serverResponse == null) {
            throw new IOException();
        }
        return decodeConfig(serverResponse);
    }

	/**
	 * Returns null when the cached file is absent or fails to decode; errors are reported, not
	 * thrown.
	 */
	private static JSONObject loadRemoteConfig(Context ctx)
    {
        JSONObject serverResponse = null;
        try
        {
            byte[] remoteCfg = MessageFileStore.readFileFromContext(ctx, "ro_core_rem.cfg");
            if(remoteCfg!=null)
                serverResponse = decodeConfig(remoteCfg);
        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return serverResponse;
	}

	/**
	 * Downloads the config with the given id and merges its keys into conf. The JSON is returned
	 * even when loadJson reports that not all keys loaded, and null is returned on any failure.
	 */
	protected static JSONObject loadRemote(Context ctx, long id, TmConfiguration conf) {
        JSONObject serverResponse = null;
		try {
		    serverResponse = fetchRemoteConfig(ctx,id);
		    if(serverResponse!=null && serverResponse.length()>0)
            {
                if(conf.loadJson(serverResponse))
                {
                    Logger.logDebug("RO.Config", "Successfully loaded remote config file and updated local config.");
                }
                else
                {
                    Logger.logErrorMessage("RO.Config", "Could not successfully load all keys of remote config file.");
                }
            }
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
		return serverResponse;
	}

    /**
     * The raw downloaded bytes, not the decoded JSON, are cached, and only after they decode, so
     * loadRemoteConfig later decodes them the same way. An empty or missing download is reported
     * as an error and yields null.
     */
    private static JSONObject fetchRemoteConfig(Context ctx, long id)
    {
        JSONObject serverResponse = null;
        try
        {
            byte[] serverData=null;
            byte[] cosa = downloadConfig(id);
            if(cosa!=null&& cosa.length>0)
            {
                serverData = cosa;
                serverResponse = decodeConfig(serverData);
                if(serverResponse!=null)
                {
                    MessageFileStore.writeFileWithMode(ctx, serverData,
                                                       "ro_core_rem.cfg",
                                                       Context.MODE_PRIVATE);
                }
            }
            else
            {
                TMCoreMediator
                    .reportError(new Exception("Invalid config length."));
            }
        }
        catch(Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return serverResponse;
    }

	/**
	 * Returns null before any config is loaded; otherwise the URL has the form
	 * <cfgUrl>/mobile_clients/tasks/android/42.task for id 42.
	 */
	static byte[] downloadTask(long configId)
	{
		TmConfiguration config = TMCoreMediator.getConfig();
		if(config==null)
			return null;
		String url = config.getCfgUrl() + "/mobile_clients/tasks/" + "android/" + configId + ".task";
		return CodecUtils.loadBytes(url);
	}

	/**
	 * Same pattern as downloadTask, under /configs/ with a .cfg suffix.
	 */
	private static byte[] downloadConfig(long configId)
	{
	    TmConfiguration config = TMCoreMediator.getConfig();
        if(config==null)
            return null;
		String url = config.getCfgUrl() + "/mobile_clients/configs/" + "android/" + configId +".cfg";
		return CodecUtils.loadBytes(url);
	}
}
