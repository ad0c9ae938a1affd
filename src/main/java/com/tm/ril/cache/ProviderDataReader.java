/*
 * Holds the identifiers for a provider package and its content URI, and reads an encrypted payload
 * from that provider. readDecryptedValue takes the first row and, only when its status column is
 * "success", Base64-decodes the value column and AES-decrypts it with a key built from two
 * constant halves, returning UTF-8 text or null. describeRilInfo separately formats the same
 * package's name, version name and version code for reporting.
 */
package com.tm.ril.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.usage.apps.AppInfoCollector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ProviderDataReader {

    /**
     * Concatenated with keyTail into the AES key; their combined byte length must be a valid AES
     * key size or decryption returns null.
     */
    private static final String keyHead = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
    private static final String keyTail = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
    
    static final String infoKey = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
    
    static final String contentUri = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));

    static String readDecryptedValue(Context context) throws Exception {
        String decrypted = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().
                    query(Uri.parse(contentUri), null, null, null, null);
            // Only the first row is read; an empty cursor or any status other than "success"
            // yields null.
            if (cursor != null && cursor.moveToNext()) {
                String status = cursor.getString(cursor.getColumnIndex("status"));
                if ("success".equals(status)) {
                    final String encryptedData = cursor.getString(cursor.getColumnIndex("value"));
                    final byte[] decodedEncryptedData = Base64.decode(encryptedData, Base64.DEFAULT);
                    // A decryption failure gives null data, which leaves the result null rather
                    // than throwing.
                    final byte[] data = decryptAes(decodedEncryptedData, keyHead + keyTail);
                    if (data != null) {
                        decrypted = new String(data, "UTF-8");
                    }
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or decoding throws;
            // those exceptions still reach the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        return decrypted;
    }

    private static byte[] decryptAes(byte[] data, String stringKey) {
        try {
            // A bare "AES" uses the provider's default mode and padding, so the payload must be
            // produced with the same defaults.
            Cipher cipher = Cipher.getInstance("AES");
            // getBytes uses the platform default charset to turn the key text into bytes.
            SecretKeySpec key = new SecretKeySpec(stringKey.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }

        return null;
    }

    /**
     * Returns "name#versionName#versionCode", leaving a part empty when it is null, e.g.
     * "pkg#2.1#5300"; a null context or any failure gives "".
     */
    public static String describeRilInfo(Context context) {
        if(context == null) {
            return "";
        }

        AppInfoCollector.PackageDetails details = null;
        try {
            final PackageProvider battery = ServiceRegistry.getPackages();
            try {
                details = battery.getPackageInfo(infoKey);
            } catch (Exception e) {
                // A failed lookup is treated as no package and is not reported.
                return "";
            }

            if (details != null) {
                StringBuilder info = new StringBuilder();

                if (details.packageName != null) {
                    info.append(details.packageName);
                }
                info.append("#");

                if (details.versionName != null) {
                    info.append(details.versionName);
                }
                info.append("#").append(details.versionCode);

                return info.toString();
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return "";
    }
}
