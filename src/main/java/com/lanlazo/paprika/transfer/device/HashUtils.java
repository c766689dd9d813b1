/*
 * Computes a lowercase hex MD5 digest of a string's default-charset bytes, or returns null if MD5
 * is unavailable.
 */
package com.lanlazo.paprika.transfer.device;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils extends RequestParam {
	public static String md5(String str) {
		try {
			byte[] b = str.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b, 0, b.length);
			// Signum 1 keeps the number positive, but leading zero digits are dropped, so the
			// result can be shorter than 32 characters.
			return new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
