/*
 * Spring service that passes the three PasswordEncryptionService calls to a
 * PasswordEncryptionProvider chosen at runtime. The Spring-built instance reads the provider class
 * and its settings from the application parameters, creates the provider by reflection, autowires
 * it and initialises it. withExplicitProvider instead takes a ready provider and initialises it
 * with null settings, without autowiring. Provider failures surface as IllegalArgumentException
 * carrying the cause.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;

import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {

    private PasswordEncryptionProvider provider;

    private RegularPasswordEncryptionService() throws Exception {
        reinit();
    }

    private RegularPasswordEncryptionService(PasswordEncryptionProvider provider) throws Exception {
        this.provider = provider;
        // This path does no autowiring, so a provider that needs injected fields must already have
        // them, e.g. ConfigFileSymetricKeyBasedPasswordEncryptionProvider built with its
        // two-argument constructor.
        this.provider.init(null);
    }

    public static RegularPasswordEncryptionService withExplicitProvider(PasswordEncryptionProvider provider) throws Exception {
        return new RegularPasswordEncryptionService(provider);
    }

    public void reinit() throws Exception {
        String providerClazz = DKUApp.getParams().getParam("dku.passwordEncryption.provider.class",
                "com.daltetra.dip.security.ConfigFileSymetricKeyBasedPasswordEncryptionProvider");
        String providerConfig = DKUApp.getParams().getParam("dku.passwordEncryption.provider.settings");

        // Class.forName plus newInstance needs an accessible no-argument constructor on the named
        // class. A class that is not a PasswordEncryptionProvider fails here with
        // ClassCastException. Each call replaces the provider, so later calls use the new one.
        provider = (PasswordEncryptionProvider) Class.forName(providerClazz).newInstance();
        SpringUtils.getInstance().autowire(provider);
        provider.init(providerConfig);
    }


    @Override
    public String encrypt(String password) {
        // Wrapping turns the provider's exceptions into an unchecked one, so the interface methods
        // need no throws clause.
        try {
            return provider.encrypt(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String encryptIfNotEncrypted(String password) {
        try {
            return provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String decryptIfEncrypted(String password) {
        try {
            return provider.decryptIfEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decrypt password", e);
        }
    }
}
