/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 under a fresh random salt and checks plaintexts against
 * stored records of three kinds. encryptPassword always writes
 * pbkdf2_sha256:iterations:hexSalt:hexHash, so each record carries its own count and salt and
 * still verifies after the configured count changes. verifyPassword splits a record on colons,
 * picks SHA256 PBKDF2, SHA1 PBKDF2 or salted MD5 from the first field, and recomputes the hash
 * from the stored parameters.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.utils.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password hashing and verification utilities.
 */
public class PasswordUtils {

	private final static String PBKDF2_SHA256_PREFIX = "pbkdf2_sha256";
	private final static String PBKDF2_LEGACY_PREFIX = "pbkdf2";
	private final static String PBKDF2_SHA256_ALGORITHM = "PBKDF2WithHmacSHA256";
	private final static String PBKDF2_LEGACY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private final static String PBKDF2_SHA256_ITERATIONS_PARAM = "dku.security.password.pbkdf2.sha256.iterations";
	/**
	 * Used when the property is unset; getPbkdf2Sha256Iterations lifts any configured value below
	 * MIN_PBKDF2_SHA256_ITERATIONS up to that floor.
	 */
	private final static int DEFAULT_PBKDF2_SHA256_ITERATIONS = 600000;
	private final static int MIN_PBKDF2_SHA256_ITERATIONS = 10000;
	private final static int PASSWORD_SALT_BYTES = 16;
	/**
	 * 64 bytes is 512 bits, written as 128 hex characters; the 16-byte salt becomes 32 hex
	 * characters.
	 */
	private final static int PASSWORD_DERIVED_KEY_BYTES = 64;
	
	/**
	 * Shared by every generateSalt call; the static block falls back to the platform default
	 * SecureRandom when SHA1PRNG is not available.
	 */
	static SecureRandom sr;
	static {
		try {
			sr = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e) {
			sr = new SecureRandom();
		}
	}
	
	private static byte[] generateSalt(int size) {
		byte[] salt = new byte[size];
		sr.nextBytes(salt);
		return salt;
	}
	
	private static int getPbkdf2Sha256Iterations() {
		int configuredIterations = DKUApp.getProperty(PBKDF2_SHA256_ITERATIONS_PARAM, DEFAULT_PBKDF2_SHA256_ITERATIONS);
		// Example: a configured 5000 gives max(5000, 10000) = 10000, while 800000 is kept.
		return Math.max(configuredIterations, MIN_PBKDF2_SHA256_ITERATIONS);
	}
	
	/**
	 * A new salt per call means hashing one password twice yields two different records that both
	 * verify; any failure, including a null password, is rethrown as an Error.
	 */
	public static String encryptPassword(String unencryptedPassword) {
		try {
			byte[] bsalt = generateSalt(PASSWORD_SALT_BYTES);
			char[] chars = unencryptedPassword.toCharArray();
			int iterations = getPbkdf2Sha256Iterations();
			PBEKeySpec spec = new PBEKeySpec(chars, bsalt, iterations, PASSWORD_DERIVED_KEY_BYTES * 8); // bits
			SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_SHA256_ALGORITHM);
			byte[] hash = skf.generateSecret(spec).getEncoded();
			return PBKDF2_SHA256_PREFIX + ":" + iterations + ":" + Hex.encodeHexString(bsalt) + ":" + Hex.encodeHexString(hash);
		}
		catch (Exception e) {
			throw new Error("Can't encrypt password", e);
		}
	}

	/**
	 * The derived key length follows the stored hash, so a 32-byte stored hash (64 hex characters)
	 * is recomputed at 256 bits before the byte comparison.
	 */
	private static boolean verifyPbkdf2Password(String unencryptedPassword, String[] parts, String algorithm)
			throws CodedException, DecoderException, NoSuchAlgorithmException, InvalidKeySpecException {
		if (parts.length != 4) {
			throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
		}
		int iterations = Integer.parseInt(parts[1]);
		byte[] storedSalt = Hex.decodeHex(parts[2].toCharArray());
		byte[] storedHash = Hex.decodeHex(parts[3].toCharArray());
		PBEKeySpec spec = new PBEKeySpec(unencryptedPassword.toCharArray(), storedSalt, iterations, storedHash.length * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
		byte[] computedHash = skf.generateSecret(spec).getEncoded();
		return Arrays.equals(computedHash, storedHash);
	}

	public static boolean verifyPassword(String unencryptedPassword, String encryptedPassword) throws CodedException {
        try {
        	if (StringUtils.nullIfBlank(encryptedPassword) == null) {
        		return false;
        	}
            // String.split drops trailing empty fields, so "md5:salt:" gives two parts and fails
            // the three-part check below.
            String[] parts = encryptedPassword.split(":");
            if (parts.length < 2) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
            }
            String algorithm = parts[0];
            if (algorithm.equalsIgnoreCase(PBKDF2_SHA256_PREFIX)) {
            	return verifyPbkdf2Password(unencryptedPassword, parts, PBKDF2_SHA256_ALGORITHM);
            }
            if (algorithm.equalsIgnoreCase(PBKDF2_LEGACY_PREFIX)) {
            	return verifyPbkdf2Password(unencryptedPassword, parts, PBKDF2_LEGACY_ALGORITHM);
            }
            if (!algorithm.equalsIgnoreCase("md5")) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid password algorithm");
            }
            // else algorithm = md5
            if (parts.length != 3) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
            }
            String storedSalt = parts[1];
            String storedHash = parts[2];
            String computedHash = org.apache.commons.codec.digest.DigestUtils.md5Hex(storedSalt + unencryptedPassword);
            return computedHash.equals(storedHash);
        }
        catch (DecoderException e) {
        	return false;
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        	throw new Error("Can't verify password", e);
        }
    }
    
}
