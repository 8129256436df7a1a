package com.daltetra.dip.integrations;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * Settings of an integration channel, each implementation encrypting its own secrets.
 */
public interface IntegrationChannelParams {
	/**
	 * Encrypt any sub-field that needs to be stored encrypted (like passwords). Does not encrypt the whole object.
	 * Channels without secrets keep the default, which does nothing.
	 */
	default void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
		// nothing to encrypt by default
	}
}
