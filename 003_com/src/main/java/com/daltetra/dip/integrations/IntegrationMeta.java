/*
 * Describes one integration type: its type key, its configuration class, how to build an event
 * handler for a hook, and how to prepare a hook before it is saved. IntegrationHooksRegistry
 * stores implementations by the key from getType.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.io.IOException;

public interface IntegrationMeta {

	public static class PermissionCheckContext {
		public boolean checkCanUseIntegrationChannel;

		public PermissionCheckContext(boolean checkCanUseIntegrationChannel) {
			this.checkCanUseIntegrationChannel = checkCanUseIntegrationChannel;
		}
	}

	public String getType();
	public Class<? extends IntegrationParams> configurationClass();

	public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook hook, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException;
	public void prepareForSave(AuthCtx continuousActivityAuthId, IntegrationHook item, PasswordEncryptionService passwordEncryptionService,
			GeneralSettingsDAO.SecuritySettings securitySettings);
}
