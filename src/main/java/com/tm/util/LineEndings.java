/*
 * Byte constants for CR LF and for the blank line, CR LF twice, that ends a header block.
 */
package com.tm.util;

public class LineEndings {

	static public final byte[] CRLF = { 13, 10 };
	static public final byte[] HEADER_END = { 13, 10, 13, 10 };
}
