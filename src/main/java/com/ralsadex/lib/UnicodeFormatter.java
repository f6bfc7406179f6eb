package com.ralsadex.lib;

/** Formato hexadecimal de bytes. */
public class UnicodeFormatter {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Dos dígitos hexadecimales. */
	public static String byteToHex(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
	}
}
