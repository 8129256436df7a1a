/*
 * Wraps a pluggable PasswordEncryptionProvider so callers can encrypt, re-encrypt or decrypt
 * stored credentials, while values that the optional secrets manager recognises as secret
 * references bypass the provider. The provider is either loaded by class name from the app
 * parameters in reinit, then Spring-autowired and initialised with the settings string, or passed
 * in through withExplicitProvider and initialised with null settings. Methods that take an access
 * context first ask isDkuSecretReference: references are validated on encryption or read on
 * decryption, and any other value goes to the provider. Failures are logged with only a
 * description of the input and rethrown as IllegalArgumentException.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.secretmanager.DKUSecretsManagerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {

    /**
     * Stays null when no secrets manager bean exists; isDkuSecretReference checks for that, so
     * every value is then handled as a regular one.
     */
    @Autowired(required = false)
    private DKUSecretsManagerService secretsManagerService;
    private PasswordEncryptionProvider provider;

    /**
     * Construction fails with the provider's exception if the configured class cannot be loaded,
     * cast or initialised.
     */
    private RegularPasswordEncryptionService() throws Exception {
        reinit();
    }

    /**
     * Skips class loading and autowiring; the given provider's init receives null settings.
     */
    private RegularPasswordEncryptionService(PasswordEncryptionProvider provider) throws Exception {
        this.provider = provider;
        this.provider.init(null);
    }

    public static RegularPasswordEncryptionService withExplicitProvider(PasswordEncryptionProvider provider)
            throws Exception {
        return new RegularPasswordEncryptionService(provider);
    }

    /**
     * The class named in the parameter needs a no-arg constructor and must implement
     * PasswordEncryptionProvider, or the cast below throws ClassCastException. Autowiring comes
     * before init so that injected dependencies are already present when init runs.
     */
    public void reinit() throws Exception {
        String providerClazz = DKUApp.getParams().getParam("dku.passwordEncryption.provider.class",
                "com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider");

        String providerConfig = DKUApp.getParams().getParam("dku.passwordEncryption.provider.settings");

        logger.infoV("Initializing password encryption provider %s", providerClazz);
        this.provider = (PasswordEncryptionProvider) Class.forName(providerClazz).getDeclaredConstructor().newInstance();
        // Allow autowiring of Spring dependencies in the class instantiated above
        SpringUtils.getInstance().autowire(provider);
        provider.init(providerConfig);
    }

    /**
     * <p>
     * Get the actual (Encrypted) value. In cases where the provided password is a DKU secret, the context is
     * validated and the reference itself is returned.
     * </p>
     *
     * @param dkuSecretAccessCtx
     *            the secret access context, required when the password is a DKU secret reference
     * @param password
     *            the provided value, which can be a clear text, the decrypted value or a DKU secret ID
     * @return the secret reference itself, or the encrypted value
     * @throws IllegalArgumentException
     *             if the secret reference cannot be validated or encryption fails
     */
    @Override
    public String encrypt(DKUSecretAccessCtx dkuSecretAccessCtx, String password) {
        // One try covers both branches, so a failed reference validation and a failed provider
        // call surface as the same IllegalArgumentException.
        try {
            // DKU Secret Id
            if (isDkuSecretReference(password)) {
                logger.infoV("Encrypt called with secret reference %s",
                        sanitizeSecretRef(password));
                // Resolve Secret-Id but actually return the original provided value
                secretsManagerService.validateSecretReference(password, requireAccessCtx(dkuSecretAccessCtx));
                // The reference itself is what gets stored; its content is only fetched later by
                // decryptIfEncrypted.
                return password;
            }

            logger.info("Encrypt called with regular value");
            // regular deal
            return provider.encrypt(password);

        } catch (Exception e) {
            // describeInput repeats the reference check, so the log shows either "secret-ref:"
            // plus the id or just "regular-value", never the input text.
            logger.warnV(e, "Encrypt failed for %s", describeInput(password));
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password) {
        // StringUtils.isEmpty is true for both null and "", so either one yields null rather than
        // an encrypted empty string.
        if (StringUtils.isEmpty(password)) {
            return null;
        }
        try {
            if (isDkuSecretReference(password)) {
                logger.infoV("Encrypt-if-needed called with secret reference %s",
                        sanitizeSecretRef(password));
                secretsManagerService.validateSecretReference(password, requireAccessCtx(secretAccessCtx));
                return password;
            }
            logger.info("Encrypt-if-needed called with regular value");
            // The provider decides whether the value already looks encrypted and is kept as is.
            return provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            logger.warnV(e, "Encrypt-if-needed failed for %s", describeInput(password));
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    /**
     * There is no secret-reference check here, so a reference string is passed to the provider as
     * if it were a plain value.
     */
    @Override
    public String ensureEncryptedWithConfigKey(String password) {
        if (StringUtils.isEmpty(password)) {
            return null;
        }
        try {
            logger.info("Ensuring value is encrypted with config key");
            return provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            logger.warnV(e, "Ensure-encrypted-with-config-key failed");
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    /**
     * Unlike ensureEncryptedWithConfigKey, null or empty input is not short-circuited; it goes
     * straight to the provider.
     */
    @Override
    public String ensureDecryptedWithConfigKey(String password) {
        try {
            logger.info("Ensuring value is decrypted with config key");
            return provider.decryptIfEncrypted(password);
        } catch (Exception e) {
            logger.warnV(e, "Ensure-decrypted-with-config-key failed for %s", describeInput(password));
            throw new IllegalArgumentException("Failed to decrypt password", e);
        }
    }

    @Override
    public String decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, String password) {
        // The reference check sits outside both try blocks so that the two paths rethrow with
        // distinct messages.
        if (isDkuSecretReference(password)) {
            try {
                logger.infoV("Decrypt called with secret reference %s", sanitizeSecretRef(password));
                // returns secret content
                return secretsManagerService.readSecret(requireAccessCtx(secretAccessCtx), password);
            } catch (Exception e) {
                logger.warnV(e, "Secret access failed for %s", describeInput(password));
                throw new IllegalArgumentException("Failed to access secret", e);
            }
        }

        try {
            // Logged at trace level, unlike the info-level logs in the other methods.
            logger.traceV("Decrypt called with regular value");
            return provider.decryptIfEncrypted(password);
        } catch (Exception e) {
            logger.warnV(e, "Decrypt failed for %s", describeInput(password));
            throw new IllegalArgumentException("Failed to decrypt password", e);
        }
    }

    private boolean isDkuSecretReference(String value) {
        return secretsManagerService != null && secretsManagerService.isDkuSecret(value);
    }

    /**
     * Removes the "dku-secret:" prefix for logging; for example "dku-secret:abc" gives "abc", a
     * blank value gives "<empty>", and a value without the prefix is returned unchanged.
     */
    private String sanitizeSecretRef(String value) {
        if (StringUtils.isBlank(value)) {
            return "<empty>";
        }
        return value.startsWith("dku-secret:")
                ? value.substring("dku-secret:".length())
                : value;
    }

    private String describeInput(String value) {
        return isDkuSecretReference(value) ? "secret-ref:" + sanitizeSecretRef(value) : "regular-value";
    }

    /**
     * Called inside the callers' try blocks, so its exception reaches the caller wrapped in a
     * second IllegalArgumentException.
     */
    private DKUSecretAccessCtx requireAccessCtx(DKUSecretAccessCtx secretAccessCtx) {
        if (secretAccessCtx == null) {
            throw new IllegalArgumentException("A secret access context is required");
        }
        return secretAccessCtx;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.password-encryption");
}
