package com.fennenex.tools;

/**
 * Standard Base64, handed to android.util.Base64: encode writes no line breaks and decode turns
 * bad input into a Base64DecoderException.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
	
	public static byte[] decode(byte[] source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
