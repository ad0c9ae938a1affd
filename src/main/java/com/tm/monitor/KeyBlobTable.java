package com.tm.monitor;

import java.util.LinkedHashMap;

/**
 * The per-package configuration table: encoded package name to its production and
 * pre-production configuration. The maker's entries are not part of this source tree, so the
 * table is empty: production start-up refuses every package and pre-production falls back to the
 * built-in configuration.
 */
class KeyBlobTable {

    LinkedHashMap<String, SecretBlob> buildEntryMap() {
        return new LinkedHashMap<>();
    }

    static final class SecretBlob {
        private final String firstPart;
        private final String secondPart;

        SecretBlob(String firstPart, String secondPart) {
            this.firstPart = firstPart;
            this.secondPart = secondPart;
        }

        String getFirstPart() {
            return firstPart;
        }

        String getSecondPart() {
            return secondPart;
        }
    }
}
