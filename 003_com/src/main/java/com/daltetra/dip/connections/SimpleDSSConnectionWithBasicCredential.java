/*
 * Marks a plain connection as always carrying a basic credential and returns that credential
 * decrypted through ConnectionCredentialUtils when asked for fully resolved credentials.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.model.ICredentialsService;

import java.io.IOException;
import java.sql.SQLException;

public abstract class SimpleDSSConnectionWithBasicCredential extends DSSConnection implements ConnectionWithBasicCredential {

	@Override
	public boolean actuallyHasBasicCredential() {
		return true;
	}

	@Override
	protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		// The assert only runs with assertions enabled; it checks that clazz is BasicCredential or
		// a supertype, so the cast below succeeds.
		assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
		if (actuallyHasBasicCredential()) {
			final var creds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
			return clazz.cast(creds);
		}
		// Reached only if a subclass overrides actuallyHasBasicCredential to return false.
		return null;
	}
}
