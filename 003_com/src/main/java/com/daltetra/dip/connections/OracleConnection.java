/*
 * Describes an Oracle database connection: it holds its settings, builds the JDBC URL and SQL
 * dialect, encrypts and decrypts the stored password, and produces the data used to open JDBC
 * sessions. getConnectionData_NT resolves credentials, picks a plain or Kerberos-backed connection
 * data object, fills it, then adds user, password and proxy properties. The single
 * kerberosLoginEnabled flag drives several methods: whether a basic credential exists, whether
 * extra properties may be needed, and whether Spark integration is refused.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.krb.Krb5KeytabLoginContextCache;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;

public class OracleConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, KerberizableConnection {
	public static final String connectionType = "Oracle";

	public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
		/**
		 * Default listener port, used in the built URL unless a full URL is supplied instead.
		 */
		public int port = 1521;
		public boolean kerberosLoginEnabled;
		public String dssPrincipal;
		public String dssKeytabPath;
		public String proxyUserName;
		/**
		 * Passed straight to the dialect as its identifier length limit.
		 */
		public int maxIdentifierSize = 30;
	}

	public OracleConnection.Params params = new OracleConnection.Params();

	public OracleConnection.Params getParams() { return params; }

	public String getType() { return "Oracle"; }

	public OracleSQLDialect getDialect() {
		// Stays null when the property is absent, so the dialect receives no value rather than a
		// forced true or false.
		Boolean sqlDateAsDateonly = null;
		if (getDkuPropertiesAsParams().hasParam("sqlDate.as.dssDateonly")) {
			sqlDateAsDateonly = getDkuPropertiesAsParams().getBoolParam("sqlDate.as.dssDateonly", true);
		}
		return new OracleSQLDialect(params.maxIdentifierSize, sqlDateAsDateonly);
	}

	@Override
	String getDriver() {
		return "oracle.jdbc.OracleDriver";
	}

	@Override
	String getJdbcUrl() {
		// With useURL the stored URL is used verbatim and a blank one fails; otherwise host db1,
		// port 1521, db ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
		if (params.useURL) {
			if (StringUtils.isBlank(params.url)) throw ErrorContext.iae("Oracle connection JDBC URL is not set");
			else return params.url;
		} else return "jdbc:oracle:thin:@" + params.host + ":" + params.port + ":" + params.db;
	}

	@Override
	String getDisplayableJdbcUrl() {
		// The display URL replaces the real one only in URL mode and only when non-blank, so the
		// built URL is shown by default.
		return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
	}

	@Override
	public ICredentialsService.BasicCredential getGlobalCredential() {
		return new ICredentialsService.BasicCredential(params.user, params.password);
	}

	protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
		// Encryption is skipped for values already encrypted or empty; the secret context names
		// this connection's type, name and the Password field.
		params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
		encryptCustomFields(this, authCtx, cryptoService);
	}

	protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
		decryptCustomFields(this, ctx, cryptoService);
	}

	@Override
	protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		return super.getFullyResolvedCredentials_internal(ctx, clazz);
	}

	@Override
	public boolean actuallyHasBasicCredential() {
		// if kerberos is used, there is no user/password
		return !params.kerberosLoginEnabled;
	}

	@Override
	public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
		// Credentials are resolved even under Kerberos, but they are applied below only when a
		// basic credential applies.
		final ICredentialsService.BasicCredential creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
		SQLConnectionProvider.GenericSQLConnectionData cd;
		if (params.kerberosLoginEnabled) {
			// This variant overrides getDoAs to return the Subject from the cached keytab login
			// for the configured principal and keytab path, so sessions can run under that
			// identity.
			cd = new SQLConnectionProvider.GenericSQLConnectionData(ConnectionUtils.SQLConnectionType.ORACLE, getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory()) {
				@Override
				public Subject getDoAs() throws Exception {
					return Krb5KeytabLoginContextCache.get(OracleConnection.this.params.dssPrincipal, OracleConnection.this.params.dssKeytabPath).getSubject();
				}
			};
		} else {
			cd = new SQLConnectionProvider.GenericSQLConnectionData(ConnectionUtils.SQLConnectionType.ORACLE, getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
		}

		fillConnectionData(cd);

		// With Kerberos on, actuallyHasBasicCredential is false and neither user nor password is
		// sent; null fields are each omitted individually.
		if (this.actuallyHasBasicCredential() && creds != null) {
			if (creds.user != null) cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
			if (creds.password != null) cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
		}

		// A blank proxy name adds no proxy property.
		if (StringUtils.isNotBlank(params.proxyUserName)) {
			cd.withProperty("oracle.jdbc.proxyClientName", params.proxyUserName);
		}
		return cd;
	}

	/**
	 * True only with Kerberos on and no custom property whose name or value contains "kerberos",
	 * compared case-insensitively; without Kerberos it is always false.
	 */
	public boolean mayNeedAdditionalProperties() {
		if (params.kerberosLoginEnabled) {
			boolean someKerberosProperty = false;
			for(AbstractSQLConnection.CustomDatabaseProperty prop : params.properties) {
				if( prop.name != null && prop.name.toLowerCase().contains("kerberos"))
					someKerberosProperty = true;
				if( prop.value != null && prop.value.toLowerCase().contains("kerberos"))
					someKerberosProperty = true;
			}
			return !someKerberosProperty;
		} else {
			return false;
		}
	}

	@Override
	public boolean isKerberosLoginEnabled() {
		return params.kerberosLoginEnabled;
	}

	@Override
	public List<String> getKnownDriverJars() {
		return super.getKnownDriverJarsFromJarsDirectory();
	}

	@Override
	public InfoMessage.InfoMessages canHaveSparkIntegration() {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
		// A fatal message is added only under Kerberos; otherwise the returned list is empty.
		if (params.kerberosLoginEnabled) {
			ret.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Kerberos login isn't compatible with direct access from Spark");
		}
		return ret;
	}
}
