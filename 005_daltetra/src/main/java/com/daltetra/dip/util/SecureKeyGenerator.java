/*
 * Builds random strings of the requested length, each character drawn independently from 62 ASCII
 * letters and digits using a shared SecureRandom.
 */
package com.daltetra.dip.util;

import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A secure random string generator producing URL-friendly keys.
 */
public class SecureKeyGenerator {

	private final static String URL_FRIENDLY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	
	static SecureRandom random;
	static {
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}
	}
	
	public static String generate(int charLength) {
		StringWriter writer = new StringWriter();
		// A zero or negative charLength yields an empty string.
		for (int i = 0; i < charLength; i++) {
			int charIdx = random.nextInt(URL_FRIENDLY_CHARS.length());
			writer.append(URL_FRIENDLY_CHARS.charAt(charIdx));
		}
		return writer.toString();
	}
	
}
