/*
 * Marks integration configuration objects and lets them encrypt secret fields; the default
 * encryptFields leaves every field unchanged.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

public interface IntegrationParams {

	default void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService, GeneralSettingsDAO.SecuritySettings securitySettings) {
	}

}
