/*
 * Turns a byte count into a short readable string. It picks B, KB, MB or GB in steps of 1024,
 * choosing the largest unit that keeps the magnitude below 1024, then formats the scaled value
 * with US symbols so the decimal separator is always a dot.
 */
package com.tm.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ByteFormatter {

    public enum FormatStyle {
        INTEGER, DECIMAL
    }

    /**
     * Up to two fraction digits, used for DECIMAL style, e.g. 1.12 KB.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#####.##",
                    new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat integerFormat = new DecimalFormat("###",
                    new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat shortFormat = new DecimalFormat("##.#",
                    new DecimalFormatSymbols(Locale.US));

    public enum ByteUnit {
        B, KB, MB, GB
    };

    /**
     * Formats the number of bytes as string with optimal units
     *
     * @param format
     *            INTEGER / DECIMAL format, e.g. 1000 B or 1.12 KB
     * @return formatted byte count
     */
    public static String formatBytes(double byteCount, FormatStyle format) {

        ByteUnit optimalByteUnit;
        double value;
        // The unit is chosen from the absolute value, so a negative count gets the same unit as
        // its positive counterpart, and the sign stays in value.
        double absByteCount = Math.abs(byteCount);
        if (absByteCount < 1024) {
            value = byteCount;
            optimalByteUnit = ByteUnit.B;
        } else if (absByteCount < 1024 * 1024) {
            value = byteCount / 1024;
            optimalByteUnit = ByteUnit.KB;
        } else if (absByteCount < 1024 * 1024 * 1024) {
            value = byteCount / (1024 * 1024);
            optimalByteUnit = ByteUnit.MB;
        } else {
            // Everything from 1024^3 bytes upward stays in GB, so 5 * 1024^4 bytes prints as 5120
            // GB.
            value = byteCount / (1024 * 1024 * 1024);
            optimalByteUnit = ByteUnit.GB;
        }

        String sValue;
        if (format == FormatStyle.DECIMAL) {
            sValue = decimalFormat.format(value);
        } else if (optimalByteUnit != ByteUnit.B && value < 10) {
            sValue = shortFormat.format(value);
        } else {
            sValue = integerFormat.format(value);
        }

        return sValue + " " + optimalByteUnit.name();
    }

}
