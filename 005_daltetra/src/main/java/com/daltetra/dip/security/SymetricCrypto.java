/*
 * Encrypts and decrypts configuration strings with one AES key and tags each ciphertext with a
 * format prefix. encrypt always produces the X3 format (AES-GCM). decryptIfEncrypted chooses the
 * format by prefix: X3; X2, which is CTR with HMAC-SHA256 over IV and ciphertext; or X1, which is
 * ECB followed by a byte XOR with a fixed table. Anything without a prefix is returned as is. When
 * the key material passed to the constructor is null, every method returns its input unchanged.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SymetricCrypto {

    private static final byte[] X1_OBFUSCATION = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final String X1_ALGORITHM = "AES/ECB/PKCS5Padding";
    public static final String X1_PREFIX = "e:AES:X1:";

    public static final String X2_PREFIX = "e:AES:X2:";
    public static final String X2_ALGORITHM = "AES/CTR/NoPadding";
    public static final String X2_MAC = "HmacSHA256";

    public static final String X3_PREFIX = "e:AES:X3:";
    public static final String X3_ALGORITHM = "AES/GCM/NoPadding";
    public static final int X3_NONCE_LENGTH_BYTES = 12;
    public static final int X3_TAG_LENGTH_BITS = 128;

    /**
     * Both keys are built from the same material and are null together.
     */
    private final Key key;
    private final Key hmacKey;

    /**
     * SecretKeySpec does not check the length; Cipher.init rejects material that is not a valid
     * AES key length (16, 24 or 32 bytes), so a bad key shows up on first use rather than here.
     */
    public SymetricCrypto(byte[] keyMaterial) {
        if (keyMaterial != null) {
            logger.debug("Initializing config crypto");
            key = new SecretKeySpec(keyMaterial, "AES");
            hmacKey = new SecretKeySpec(keyMaterial, "HmacSHA256");
        } else {
            logger.debug("Not initializing config crypto (no key)");
            key = hmacKey = null;
        }
    }

    /**
     * A null message with a key set throws NullPointerException inside the try, which is rethrown
     * as "Encryption failed".
     */
    public String encrypt(String message) {
    	if (key == null) return message;

        // We now use X3 encryption which is AES-GCM with 12-byte IV (prepended) and 16-byte auth tag.
        // The payload is iv||ciphertext||tag.
        // The whole payload is base64-encoded and prefixed with "e:AES:X3:".
        // X1 and X2 are not supported anymore for encryption but are supported for decryption for backward-compatibility.
        try {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            // A fresh random nonce per call means the same input encrypts differently each time;
            // GCM requires that a nonce never repeat under one key.
            byte[] nonce = SecretKeyGenerator.getRandomBytes(X3_NONCE_LENGTH_BYTES);
            Cipher c = Cipher.getInstance(X3_ALGORITHM);
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(X3_TAG_LENGTH_BITS, nonce));
            // The output is the ciphertext followed by the 16-byte tag. For example, a 5-byte
            // message gives 21 bytes, plus the 12-byte nonce makes 33 bytes, which Base64 encodes
            // as 44 characters.
            byte[] encrypted = c.doFinal(messageBytes);
            // Prepend nonce
            byte[] os = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, os, 0, nonce.length);
            System.arraycopy(encrypted, 0, os, nonce.length, encrypted.length);
            String realMessage = Base64.encodeBase64String(os);
            return X3_PREFIX + realMessage;
        } catch(Exception e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /* Encrypt password if it does not look like an already encrypted one */
    public String encryptIfNotEncrypted(String password) {
    	if (key == null) return password;
    	
        if (password == null) {
            return null;
        }

        // Only the prefix is checked; a value that starts with a prefix but is malformed is kept
        // unencrypted and fails only when decrypted.
        if (password.startsWith(X1_PREFIX) || password.startsWith(X2_PREFIX) || password.startsWith(X3_PREFIX)) {
            return password;
        }
        return encrypt(password);
    }

    public String decryptIfEncrypted(String message) {
    	if (key == null) return message;
    	
        try {
            // The length condition sends a bare prefix to the final else, so it is returned
            // unchanged.
            if (message != null && message.startsWith(X3_PREFIX) && message.length() > X3_PREFIX.length()) {
                String realMessage = message.substring(X3_PREFIX.length());
                byte[] messageBytes = Base64.decodeBase64(realMessage);
                // The minimum payload is 28 bytes (12 nonce plus 16 tag); anything shorter is
                // rejected before the cipher runs.
                if (messageBytes.length < X3_NONCE_LENGTH_BYTES + (X3_TAG_LENGTH_BITS/8)) {
                    throw new SecurityException("Invalid encrypted payload");
                }
                byte[] nonce = Arrays.copyOfRange(messageBytes, 0, X3_NONCE_LENGTH_BYTES);
                byte[] encrypted = Arrays.copyOfRange(messageBytes, X3_NONCE_LENGTH_BYTES, messageBytes.length);
                Cipher c = Cipher.getInstance(X3_ALGORITHM);
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(X3_TAG_LENGTH_BITS, nonce));
                // doFinal checks the GCM tag and throws AEADBadTagException for a wrong key or
                // altered data; the catch below converts that exception.
                byte[] decrypted = c.doFinal(encrypted);
                return new String(decrypted, StandardCharsets.UTF_8);
            } else if (message != null && message.startsWith(X2_PREFIX) && message.length() > X2_PREFIX.length()) {
                String realMessage = message.substring(X2_PREFIX.length());
                byte[] messageBytes = Base64.decodeBase64(realMessage);
                // Expected layout: a 16-byte IV, then the ciphertext, then a 32-byte HMAC-SHA256.
                byte[] iv = Arrays.copyOfRange(messageBytes, 0, 16);
                byte[] es = Arrays.copyOfRange(messageBytes, 16, messageBytes.length - 32);
                byte[] hmac = Arrays.copyOfRange(messageBytes, messageBytes.length - 32, messageBytes.length);

                // The HMAC over IV followed by ciphertext is compared with MessageDigest.isEqual
                // before any decryption takes place.
                Mac m = Mac.getInstance(X2_MAC);
                m.init(hmacKey);
                m.update(iv);
                byte[] expectedHmac = m.doFinal(es);
                if (!MessageDigest.isEqual(hmac, expectedHmac)) {
                    throw new SecurityException("Invalid HMAC");
                }

                Cipher c = Cipher.getInstance(X2_ALGORITHM);
                c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] decrypted = c.doFinal(es);
                return new String(decrypted, StandardCharsets.UTF_8);            
            } else if (message != null && message.startsWith(X1_PREFIX) && message.length() > X1_PREFIX.length()) {
                String realMessage = message.substring(X1_PREFIX.length());
                Cipher c = Cipher.getInstance(X1_ALGORITHM);
                // ECB takes no IV, so the whole Base64 payload is ciphertext.
                c.init(Cipher.DECRYPT_MODE, key);
                byte[] decrypted = c.doFinal(Base64.decodeBase64(realMessage));
                // The XOR table repeats every table-length bytes, because x1BlockXor indexes it
                // with i modulo its length.
                byte[] unobfuscated = x1BlockXor(decrypted, X1_OBFUSCATION);
                return new String(unobfuscated, StandardCharsets.UTF_8);
            } else {
                return message;
            }
        } catch (Exception e) {
            // Bad Base64, a bad tag, a bad HMAC or a wrong key all become this coded exception,
            // and only the cause's message is kept.
            throw new CodedRuntimeException(SecurityCodes.ERR_SECURITY_DECRYPTION_FAILED, e.getMessage());
        }
    }
    
    /**
     * The parameter key shadows the AES key field; only the passed table is used here.
     */
    private byte[] x1BlockXor(byte[] msg, byte[] key) {
        byte[] out = new byte[msg.length];
        for (int i = 0; i < msg.length; i++) {
            out[i] = (byte) (msg[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.config.crypto");
}
