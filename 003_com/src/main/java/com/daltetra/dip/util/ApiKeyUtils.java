package com.daltetra.dip.util;

import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Generation, hashing and comparison of API key secrets. When hashing is on, secrets are stored as
 * salted hashes (see HashUtils) and a presented secret is compared to the stored hash.
 */
public class ApiKeyUtils {
    private static final String HASH_PREFIX = "sha256:";
    private static final String IN_MEMORY_KEY_ID_PREFIX = "dkuimk-";
    /** In-memory keys live for a day */
    private static final long IN_MEMORY_KEY_LIFETIME_MS = 24 * 3600 * 1000L;

    private static volatile boolean useHashedApiKeys = true;

    public static boolean useHashedApiKeys() {
        return useHashedApiKeys;
    }

    public static void setUseHashedApiKeys(boolean useHashed) {
        useHashedApiKeys = useHashed;
    }

    public static String generateApiKeySecret() {
        return SecretKeyGenerator.generate(32);
    }

    public static String generateInMemoryApiKeyId() {
        return IN_MEMORY_KEY_ID_PREFIX + SecretKeyGenerator.generate(16);
    }

    public static String generateInMemoryApiKeySecret() {
        return generateApiKeySecret();
    }

    /**
     * The value to store for the secret: its hash when hashing is on, else the secret itself.
     */
    public static String hashIfNecessary(String secret) {
        if (useHashedApiKeys && secret != null) {
            return HashUtils.sha256WithSalt(secret);
        }
        return secret;
    }

    /**
     * Whether a presented secret matches a stored one, hashed or not.
     */
    public static boolean compareKeySecret(String presented, String stored) {
        if (presented == null || stored == null) {
            return false;
        }
        if (stored.startsWith(HASH_PREFIX)) {
            return HashUtils.verifySha256(presented, stored);
        }
        return MessageDigest.isEqual(presented.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isInMemoryKeyExpired(LegacyGlobalScopePublicAPIKey key) {
        return System.currentTimeMillis() - key.createdOn > IN_MEMORY_KEY_LIFETIME_MS;
    }

    /**
     * Whether the key may be handed out again: it must have at least half of its life left.
     */
    public static boolean isInMemoryKeyValid(LegacyGlobalScopePublicAPIKey key) {
        return System.currentTimeMillis() - key.createdOn < IN_MEMORY_KEY_LIFETIME_MS / 2;
    }
}
