package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Salted hashes of secrets, written as "sha256:SALT:HASH" (hex), so that a secret can be checked
 * without being stored.
 */
public class HashUtils {
    private static final String SHA256_PREFIX = "sha256:";
    private static final int SALT_BYTES = 16;

    public static String sha256WithSalt(String secret) {
        byte[] salt = SecretKeyGenerator.getRandomBytes(SALT_BYTES);
        return SHA256_PREFIX + Hex.encodeHexString(salt) + ":" + Hex.encodeHexString(sha256(salt, secret));
    }

    /**
     * Whether the secret is the one hashed by sha256WithSalt. False when either is null or when
     * the hash is not in that form.
     */
    public static boolean verifySha256(String secret, String hash) {
        if (secret == null || hash == null || !hash.startsWith(SHA256_PREFIX)) {
            return false;
        }
        String[] parts = hash.substring(SHA256_PREFIX.length()).split(":");
        if (parts.length != 2) {
            return false;
        }
        try {
            byte[] salt = Hex.decodeHex(parts[0]);
            byte[] expected = Hex.decodeHex(parts[1]);
            return MessageDigest.isEqual(expected, sha256(salt, secret));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] salt, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(secret.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
