/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.language;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String getMD5(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
