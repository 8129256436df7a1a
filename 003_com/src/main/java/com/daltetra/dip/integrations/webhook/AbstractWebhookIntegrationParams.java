/*
 * Shared base for webhook integration settings: it holds the persisted proxy flag, which defaults
 * to true, and encrypts no fields.
 */
package com.daltetra.dip.integrations.webhook;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.security.PasswordEncryptionService;

class AbstractWebhookIntegrationParams implements IntegrationParams {
	// <Persistent>
	public boolean useProxy = true;
	// </Persistent>

	@Override
	public void encryptFields(PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {}

}
