/*
 * Byte-array helpers. The first is a linear search for a byte from an offset, which returns -1
 * when the byte is absent or the array is null. The second is a lowercase hex encoding with two
 * digits per byte.
 */
package com.tm.util;

public class ByteUtils {

	public static int indexOfByte(byte[] arr, int off, byte search) {
		if (arr != null) {
			for (int i = off; i < arr.length; i++) {
				if (arr[i] == search) {
					return i;
				}
			}
		}
		return -1;
	}

	public static String toHex(byte[] data) {
		StringBuilder buffer = new StringBuilder(2 * data.length);
		for (int n = 0; n < data.length; n++) {
			// pad with leading zero if byte is only one hex digit
			if ((data[n] & 0xFF) < 0x10) {
				buffer.append("0");
			}

			// Masking with 0xFF reads the byte as unsigned, so -1 becomes ff rather than a
			// negative number.
			buffer.append(Long.toString(data[n] & 0xFF, 16));
		}
		return buffer.toString();
	}

}
