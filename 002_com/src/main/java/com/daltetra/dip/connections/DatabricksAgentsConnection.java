/*
 * Defines a read-only connection that calls Databricks Agents endpoints. The nested Params holds
 * the host, port, path, SSL flag and authentication settings, and builds the base URL from them.
 * The connection encrypts and decrypts its personal access token and OAuth2 client secret in place
 * on params. getAuthToken checks access, resolves credentials and returns either the personal
 * token or the OAuth2 access token. The client factories combine the base URL, the proxy settings
 * and that token, which is either fetched up front or supplied lazily, into HTTP or MLflow tracing
 * clients.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.mira.mlflow.tracing.MLflowTracesClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksAgentsConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> 
			implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields {
	
	/**
	 * Serialized connection settings; every IDatabricksParams accessor below returns its field
	 * unchanged.
	 */
	public static class Params extends AbstractOnlineLLMConnectionParams implements IDatabricksParams {
		public @Nullable String        host;
	    /**
	     * Defaults of port 443 with ssl true give an https URL on the standard port when nothing
	     * else is configured.
	     */
	    public int                     port = 443;
	    public String                  httpPath;
	    public boolean                 ssl = true;

	    /**
	     * getClient and getMLFlowTracesClient branch on this value, and getAuthToken switches on
	     * the resolved copy of it.
	     */
	    public AuthType authType = AuthType.PERSONAL_ACCESS_TOKEN;

	    public String personalAccessToken;
	    public String oauth2ClientId;
	    public String oauth2ClientSecret;
	    public String oauth2Scope;
	    public String azureTenantId;
	    public String oauth2AuthorizationEndpoint;
	    public String oauth2tokenEndpoint;
	    public boolean refreshTokenRotation;

	    public String getHostBaseURL() {
	        if (host == null)
	            throw ErrorContext.ice("The value of host is not defined in the Databricks Agents connection settings");
	        String stripped_host = host.replace("https://", "").replace("http://", "");
	        if (stripped_host.endsWith("/"))
	            stripped_host = StringUtils.chop(stripped_host);
	        return (ssl ? "https" : "http") + "://" + stripped_host + ":" + port + (StringUtils.isNotEmpty(httpPath) ? "/" + httpPath : "");
	    }

		@Override
		public AuthType getAuthType() {
			return authType;
		}

		@Override
		public String getOAuth2ClientId() {
			return oauth2ClientId;
		}

		@Override
		public String getOAuth2ClientSecret() {
			return oauth2ClientSecret;
		}

		@Override
		public String getOAuth2AuthorizationEndpoint() {
			return oauth2AuthorizationEndpoint;
		}

		@Override
		public String getOAuth2TokenEndpoint() {
			return oauth2tokenEndpoint;
		}

		@Override
		public String getOAuth2AzureTenantId() {
			return azureTenantId;
		}

		@Override
		public String getOAuth2Scope() {
			return oauth2Scope;
		}

		@Override
		public boolean getRefreshTokenRotation() {
			return refreshTokenRotation;
		}
	}

	/**
	 * Writes, managed datasets and managed folders are all turned off for this connection type.
	 */
	public DatabricksAgentsConnection() {
		this.allowWrite = false;
		this.allowManagedDatasets = false;
		this.allowManagedFolders = false;
	}

	/**
	 * Public and mutated in place by the expand, encrypt and decrypt methods, so its secret fields
	 * may hold either ciphertext or plaintext depending on which ran last.
	 */
	public Params params = new Params();

	public static final String DATABRICKS_AGENTS_CONNECTION_TYPE = "DatabricksAgents";

	@Override
	public String getType() {
		return DATABRICKS_AGENTS_CONNECTION_TYPE;
	}
	
	@Override
	public IDatabricksParams getNonResolvedParams() {
		return params;
	}
	
	@Override
	public boolean mustResolveOnBackend() {
		// Refresh-token rotation forces backend resolution, on top of any case in which the parent
		// class already requires it.
		return hasRefreshTokenRotation() || super.mustResolveOnBackend();
	}
	@Override
	public ProxySettings getProxySettingsFromConnection() {
		return getProxySettings();
	}

	@Override
	public com.daltetra.dip.utils.Params getDkuPropertiesAsParams() {
		return AbstractSQLConnection.CustomDatabaseProperty.toParams(params.dkuProperties);
	}
	
	@Override
	public boolean useOfflineConsentForOauth2() {
		return true;
	}
	
	@Override
	public String getDefaultAuthScope() {
		// Returned verbatim as the default OAuth2 scope; its trailing offline_access goes with the
		// offline consent enabled just above.
		return "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default offline_access";
	}
	
    @Override
	protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		// The assert runs only when assertions are enabled; otherwise an incompatible clazz fails
		// at clazz.cast with a ClassCastException.
		assert clazz.isAssignableFrom(SerializableDatabricksCredentials.class);
		SerializableDatabricksCredentials creds = getResolvedDatabricksCredentials(ctx);
		return clazz.cast(creds);
	}

	@Override
	public ICredentialsService.BasicCredential getGlobalCredential() {
		// Exposes the personal access token as the password of a basic credential with an empty
		// user name.
		return new ICredentialsService.BasicCredential("", params.personalAccessToken);
	}
	
	@Override
	public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
		// Only the personal access token goes through variable expansion; host, path and OAuth2
		// fields are used exactly as stored.
		params.personalAccessToken = vc.expand(params.personalAccessToken);
	}

	@Override
	public Params getLLMConnectionParams() {
		return params;
	}

	@Override
	protected DKULogger getLogger() {
		return logger;
	}

	@Override
	protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		// Both secrets are decrypted in place so that later credential resolution reads plaintext;
		// values that are not encrypted pass through unchanged.
		params.personalAccessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
				.authCtx(ctx.authCtx).connection(type, name).field("Personal access token")
				.build(), params.personalAccessToken);
		params.oauth2ClientSecret  = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
				.authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret")
				.build(), params.oauth2ClientSecret);
	}

	@Override
	protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
		// Values that are already encrypted or empty are left as they are, so calling this more
		// than once does not double-encrypt.
		params.personalAccessToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
				.authCtx(authCtx).connection(type, name).field("Personal access token")
				.build(), params.personalAccessToken);
		params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
				.authCtx(authCtx).connection(type, name).field("OAuth2 client secret")
				.build(), params.oauth2ClientSecret);
	}

    /**
     * The access check runs before any credential resolution. Checked failures during resolution
     * are rethrown as UnauthorizedException with the same code as a denied access, so callers only
     * need to handle one exception type.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }
    	try {
			SerializableDatabricksCredentials creds = getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableDatabricksCredentials.class);

	        return switch (creds.authType) {
	            case PERSONAL_ACCESS_TOKEN -> creds.personalToken;
	            case OAUTH2_APP -> creds.oauth2AccessToken;
	            default -> throw new Error("Unreachable");
	        };
    	} catch (DKUSecurityException | IOException | SQLException e) {
    		throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
    	}
    }

	public DatabricksHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
		// With a personal token, the token is resolved once, here, so access and credential errors
		// surface when the client is built. With OAuth2, the client gets a supplier that calls
		// getAuthToken whenever it needs a token, which picks up refreshed access tokens.
		if (params.authType == ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN) {
			// personal access tokens do not need revalidation
	        return new DatabricksHTTPClient(params.getHostBaseURL(), getProxySettings(), this.getAuthToken(authCtx), connectTimeout, socketTimeout);
		} else {
			return new DatabricksHTTPClient(params.getHostBaseURL(), getProxySettings(), ()-> this.getAuthToken(authCtx), connectTimeout, socketTimeout);
		}
    }
	
	public MLflowTracesClient getMLFlowTracesClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
		if (params.authType == ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN) {
			// personal access tokens do not need revalidation
			return new MLflowTracesClient(params.getHostBaseURL(), getProxySettings(), this.getAuthToken(authCtx), connectTimeout, socketTimeout);
		} else {
			return new MLflowTracesClient(params.getHostBaseURL(), getProxySettings(), ()-> this.getAuthToken(authCtx), connectTimeout, socketTimeout);
		}
	}
    
	/**
	 * Unlike the three-timeout overloads, these always pass a supplier, so even a personal token
	 * is resolved lazily, on each use.
	 */
	public DatabricksHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout) throws UnauthorizedException {
		return new DatabricksHTTPClient(params.getHostBaseURL(), getProxySettings(), ()-> this.getAuthToken(authCtx), connectTimeout, socketTimeout, connectionRequestTimeout);
	}
	
	public MLflowTracesClient getMLFlowTracesClient(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout) throws UnauthorizedException {
		return new MLflowTracesClient(params.getHostBaseURL(), getProxySettings(), ()-> this.getAuthToken(authCtx), connectTimeout, socketTimeout, connectionRequestTimeout);
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.databricksagents");


    /**
     * Testing is delegated entirely to the shared test service.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testDatabricksAgents(this, authCtx);
	}
}
