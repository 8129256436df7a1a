/*
 * Spring service that forwards every operation to a PasswordEncryptionProvider. The provider class
 * name comes from app params, is instantiated by reflection, autowired, then initialized with a
 * settings string. The context parameters are accepted but never read here. Every String method
 * wraps provider exceptions in IllegalArgumentException. Each SecretString overload unwraps its
 * secret field, calls the String version and rewraps the result with buildOrNull.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.SecretString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {

    private PasswordEncryptionProvider provider;

    /**
     * Loads the provider from app params through reinit; any failure propagates out of the
     * constructor as a checked exception.
     */
    private RegularPasswordEncryptionService() throws Exception {
        reinit();
    }

    /**
     * An explicitly supplied provider gets init(null) and, unlike the reinit path, is not
     * autowired.
     */
    private RegularPasswordEncryptionService(PasswordEncryptionProvider provider) throws Exception {
        this.provider = provider;
        this.provider.init(null);
    }

    public static RegularPasswordEncryptionService withExplicitProvider(PasswordEncryptionProvider provider) throws Exception {
        return new RegularPasswordEncryptionService(provider);
    }

    /**
     * Replaces the current provider. If the class param is missing, the config-file symmetric key
     * provider name is the default. A class that does not implement PasswordEncryptionProvider
     * fails with ClassCastException. Autowiring runs before init, so injected dependencies are
     * already set when init reads providerConfig.
     */
    public void reinit() throws Exception {
        String providerClazz = DKUApp.getParams().getParam("dku.passwordEncryption.provider.class", "com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider");
        String providerConfig = DKUApp.getParams().getParam("dku.passwordEncryption.provider.settings");
        this.provider = (PasswordEncryptionProvider)Class.forName(providerClazz).newInstance();
        SpringUtils.getInstance().autowire(this.provider);
        this.provider.init(providerConfig);
    }

    @Override
    public String encrypt(DKUSecretAccessCtx dkuSecretAccessCtx, String password) {
        try{
            // Unlike encryptIfNotEncryptedOrEmpty, null or empty input is passed straight to the
            // provider.
            return this.provider.encrypt(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password) {
        // Null and "" both return null, so an empty password never reaches the provider.
        if(StringUtils.isEmpty(password))
            return null;
        
        try {
            return this.provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String ensureEncryptedWithConfigKey(String password){
        if(StringUtils.isEmpty(password))
            return null;

        try{
            return this.provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }

    }

    @Override
    public String ensureDecryptedWithConfigKey(String password){
      // There is no empty check here, so null or "" go directly to the provider's
      // decryptIfEncrypted.
      try{
          return this.provider.decryptIfEncrypted(password);
      } catch (Exception e) {
        throw new IllegalArgumentException("Failed to decrypt password", e);
      }
    }

    @Override
    public String decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, String password) {
        try{
            return this.provider.decryptIfEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decrypt password", e);
        }
    }

    @Override
    public SecretString encrypt(DKUSecretAccessCtx secretAccessCtx, SecretString secretString) {
        // The null check comes first because reading secretString.secret on null would throw
        // NullPointerException.
        if(secretString == null) {
            return null;
        }
        return SecretString.buildOrNull(this.encrypt(secretAccessCtx, secretString.secret));
    }

    @Override
    public SecretString encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, SecretString secretString){
        // Via the String overload, an empty secret yields null from encryptIfNotEncryptedOrEmpty
        // before buildOrNull is applied.
        if(secretString == null) {
            return null;
        }
        return SecretString.buildOrNull(this.encryptIfNotEncryptedOrEmpty(secretAccessCtx, secretString.secret));
    }

    @Override
    public SecretString decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, SecretString secretString) {
        if(secretString == null) {
            return null;
        }
        return SecretString.buildOrNull(this.decryptIfEncrypted(secretAccessCtx, secretString.secret));
    }
}
