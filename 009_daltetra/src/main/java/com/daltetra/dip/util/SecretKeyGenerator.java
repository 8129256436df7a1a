/*
 * Produces random secrets from one shared SecureRandom. It can return raw bytes, a 64-character
 * hex string made by hashing 64 random bytes with SHA-256, or letter-and-digit strings of a chosen
 * length.
 */
package com.daltetra.dip.util;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecretKeyGenerator {
    static SecureRandom random = new SecureRandom();

    public static byte[] getRandomBytes(int size) {
        final byte[] rndBytes = new byte[size];
        random.nextBytes(rndBytes);
        return rndBytes;

    }

    public static String getRandomSHA256() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Error("The imposible happened", e);
        }
        md.update(getRandomBytes(64));
        byte byteData[] = md.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits and substring drops the leading 1, so every
            // byte gives exactly two. For example, 0x0a becomes 10a, then 0a.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private static final String URL_FRIENDLY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    public static String generateSmall() {
        return generate(7);
    }
    
    public static String generate() {
        return generate(64);
    }

    public static String generate(int charLength) {
        StringWriter writer = new StringWriter();
        for (int i = 0; i < charLength; ++i) {
            // Each character is drawn uniformly from 62 letters and digits. generate() gives 64
            // characters and generateSmall gives 7.
            final int charIdx = random.nextInt(URL_FRIENDLY_CHARS.length());
            writer.append(URL_FRIENDLY_CHARS.charAt(charIdx));
        }
        return writer.toString();
    }
}
