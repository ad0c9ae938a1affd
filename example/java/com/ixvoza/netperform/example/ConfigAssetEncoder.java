package com.ixvoza.netperform.example;

import com.tm.util.CodecUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Build step: encodes each configuration (*.json) of the given folders into an asset (*.cfg) in
 * the format ConfigLoader reads: a 4-byte header with crypto version 0, the payload XORed by the
 * SDK's own CodecUtils.xorCrcTable with the loader's key, all in Base64.
 * Arguments: the asset folder, then the configuration folders.
 */
public class ConfigAssetEncoder {

    static final long CONFIG_KEY = -8526607216885045059L;

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.mkdirs();
        for (int i = 1; i < args.length; i++) {
            File[] sources = new File(args[i]).listFiles((dir, name) -> name.endsWith(".json"));
            for (File source : sources == null ? new File[0] : sources) {
                String name = source.getName().replace(".json", ".cfg");
                Files.write(new File(out, name).toPath(), encode(Files.readAllBytes(source.toPath())));
            }
        }
    }

    public static byte[] encode(byte[] json) {
        byte[] data = new byte[4 + json.length];
        CodecUtils.xorCrcTable(json, 0, json.length, CONFIG_KEY);
        System.arraycopy(json, 0, data, 4, json.length);
        return Base64.getEncoder().encode(data);
    }
}
