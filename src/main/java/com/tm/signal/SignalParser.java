package com.tm.signal;

/**
 * Pulls an RSSI value in dBm out of the text form of a signal strength. It splits the text on
 * spaces, commas and semicolons and finds a run of four numbers that fit the RSSI, ECIO, SNR and
 * BER ranges. The position of that run is cached across calls, so later strings with the same
 * layout are read without a new search. 99 is returned whenever no value is found.
 */
class SignalParser {
    /**
     * Shared by all callers; -1 means no position is cached.
     */
    private static int lastIndex = -1;

    static int parseSignal(String signalString) {
        if (signalString != null && !signalString.isEmpty()) {
            String[] parts = signalString.replace(',', ' ').replace(';', ' ').split(" ");

            int signal;

            // The cached position is used only if its value is a valid RSSI; otherwise the whole
            // string is searched again and the cache is replaced, possibly by -1, which makes
            // parseAt return 99.
            if (lastIndex >= 0) {
                signal = parseAt(parts, lastIndex);
                if (isValidRssi(signal))
                    return signal;
            }

            lastIndex = findIndex(parts);
            return parseAt(parts, lastIndex);

        } else {
            return 99;
        }

    }

    private static int parseAt(String[] parts, int index) {
        if (parts != null && index >= 0 && index < parts.length) {
            try {
                return Integer.parseInt(parts[index]);
            } catch (Exception ex) {
                return 99;
            }
        } else {
            return 99;
        }
    }

    /**
     * Finds the first index of four consecutive values that read as RSSI, ECIO, SNR and BER.
     */
    static int findIndex(String[] parts) {
        if (parts == null)
            return -1;

        final int offset = 3, eofOffset = 3;

        // Starts at token 3 and stops while i + 3 is still a valid index, so with 10 tokens i runs
        // from 3 to 6. A token that is not a number only moves the search to the next start.
        for (int i = offset; i < parts.length-eofOffset; i++) {
            try {
                if (isValidRssi(Integer.parseInt(parts[i])) && isValidEcio(Integer.parseInt(parts[i + 1]))
                        && isValidSnr(Integer.parseInt(parts[i + 2])) && isValidBer(Integer.parseInt(parts[i + 3]))) {
                    return i;
                }
            } catch (Exception ignore) {
            }
        }
        return -1;
    }


    private static boolean isValidBer(int val) {
        final int min = 0;
        final int max = 15;
        return (min <= val && val <= max) || val == -1 || val == Integer.MAX_VALUE;
    }

    private static boolean isValidSnr(int val) {
        final int min = -200;
        final int max = 300;
        return (min <= val && val <= max) || val == -1 || val == Integer.MAX_VALUE;
    }

    private static boolean isValidEcio(int val) {
        final int min = -20;
        final int max = -3;
        return (min <= val && val <= max) || val == Integer.MAX_VALUE;
    }

    private static boolean isValidRssi(int val) {
        final int min = -140;
        final int max = -40;
        return min <= val && val <= max;
    }

}
