package com.fennenex.tools;

import java.security.MessageDigest;

public class FileUtils {
	/**
	 * The MD5 of the text's UTF-8 bytes in 32 lower-case hex digits, or "" if the digest fails.
	 */
	public static String md5(String cad) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(cad.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : hash) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
