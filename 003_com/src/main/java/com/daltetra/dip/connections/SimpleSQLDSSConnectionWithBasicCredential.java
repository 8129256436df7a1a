/*
 * Gives SQL connections a basic credential and adds its user and password to the JDBC connection
 * data. getConnectionData_NT first resolves the credentials, then builds generic SQL connection
 * data from the driver, JDBC URL and jars directory, lets fillConnectionData add settings, and
 * finally appends the credential properties. The credential resolution path mirrors the non-SQL
 * variant: a decrypted BasicCredential from ConnectionCredentialUtils.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;

import java.io.IOException;
import java.sql.SQLException;

public abstract class SimpleSQLDSSConnectionWithBasicCredential extends AbstractSQLConnection implements ConnectionWithBasicCredential {

	@Override
	public boolean actuallyHasBasicCredential() {
		return true;
	}

	@Override
	protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		assert(clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
		if (actuallyHasBasicCredential()) {
			final var creds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
			return clazz.cast(creds);
		}
		return null;
	}

	@Override
	public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
		// Credentials are resolved before the connection data is built, so a failing resolution
		// throws before any data object exists.
		final var creds = getFullyResolvedCredentials_sqlLike(new CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
		final SQLConnectionProvider.SQLConnectionData cd = new SQLConnectionProvider.GenericSQLConnectionData
				(getType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());

		fillConnectionData(cd);
		// A null user or a null password is skipped on its own, so a credential with only a
		// password still adds that property; the password property is added with the third
		// argument true, the user with false.
		if (actuallyHasBasicCredential() && creds != null) {
			if (creds.user != null) cd.withProperty(new CustomDatabaseProperty("user", creds.user, false));
			if (creds.password != null) cd.withProperty(new CustomDatabaseProperty("password", creds.password, true));
		}
		return cd;
	}
}
