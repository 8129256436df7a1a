package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * Settings of an integration channel, each implementation encrypting its own secrets.
 */
public interface IntegrationChannelParams {
	/**
	 * Encrypt any sub-field that needs to be stored encrypted (like passwords). Does not encrypt the whole object
	 */
	void encryptFields(PasswordEncryptionService symetricCryptoService);
}
