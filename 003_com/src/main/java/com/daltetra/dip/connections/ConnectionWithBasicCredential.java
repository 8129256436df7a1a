/*
 * Carries who is resolving a credential and with which options into resolution code such as the
 * AWS lookup, where authCtx and secretVisibility shape decryption.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;

/**
 * Interface for connections that may authenticate with a basic (user / password) credential.
 */
public interface ConnectionWithBasicCredential {
	
	public boolean actuallyHasBasicCredential();

	public ICredentialsService.BasicCredential getGlobalCredential();

	public static class CredentialResolutionContext {
		public final AuthCtx authCtx;
		public final String projectKey;
		public CredentialResolutionContext(AuthCtx authCtx, String projectKey) {
			this.authCtx = authCtx;
			this.projectKey = projectKey;
		}
		/**
		 * Copies all four fields, including the two options that the two-argument constructor
		 * leaves at their defaults.
		 */
		public CredentialResolutionContext(CredentialResolutionContext other) {
			this.authCtx = other.authCtx;
			this.projectKey = other.projectKey;
			this.useTokenCache = other.useTokenCache;
			this.secretVisibility = other.secretVisibility;
		}

		public boolean useTokenCache = true;

		/**
		 * Both with methods change this instance and return it, so chaining on a shared context
		 * alters it for every holder; copy it first.
		 */
		public CredentialResolutionContext withUseTokenCache(boolean useTokenCache) {
			this.useTokenCache = useTokenCache;
			return this;
		}

		public DKUSecretAccessCtx.SecretVisibility secretVisibility = DKUSecretAccessCtx.SecretVisibility.HIDDEN;

		public CredentialResolutionContext withSecretVisibility(DKUSecretAccessCtx.SecretVisibility secretVisibility) {
			this.secretVisibility = secretVisibility;
			return this;
		}

	}
}
