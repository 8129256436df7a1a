/*
 * Models an Iceberg catalog connection: its stored settings, how its secrets are encrypted and
 * resolved for each catalog and auth type, and how those settings become the key/value properties
 * that open an Iceberg catalog in this process or configure one in Spark. Resolved credentials
 * from getFullyResolvedCredentials_internal feed getIcebergCatalogInitProperties, which adds the
 * catalog handler's properties and then storage credentials borrowed from linked S3, GCS or Azure
 * connections. getIcebergCatalogHadoopConfiguration gathers the matching Hadoop settings.
 * getIcebergCatalog, getSparkConfForCatalog and getResolvedParams each consume both lists, and all
 * three keep the first occurrence of a duplicate catalog property name, so insertion order decides
 * precedence. OAuth2 tokens come from an OAuth2Client built from the params, either refreshed per
 * user or fetched with the client-credentials grant.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials.SerializableAWSCredential;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider.FetchAsAuthCtx;
import com.daltetra.dip.connections.iceberg.IcebergCatalogHandler;
import com.daltetra.dip.connections.iceberg.IcebergCatalogHandlers;
import com.daltetra.dip.connections.iceberg.IcebergDSSAuthManager;
import com.daltetra.dip.connections.iceberg.TrustAllCertsTLSConfigurer;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.AzureBlobModel;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.ICredentialsService.BasicCredential;
import com.daltetra.dip.security.model.ICredentialsService.OAuth2Credential;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class IcebergConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithBasicCredential, ConnectionWithPerUserOAuth2Credentials {
	private final static DKULogger logger = DKULogger.getLogger("dip.iceberg");

	public static final String connectionType = "iceberg";

	@Override
	public String getType() {
		return connectionType;
	}


	/**
	 * Carries the resolved auth material for one catalog and auth type.
	 * getFullyResolvedCredentials_internal fills it, and getIcebergCatalogInitProperties hands it
	 * to the catalog handler. Only the fields of the active auth type are set; the rest stay null.
	 */
	public static class SerializableIcebergCredentials implements ICredentialsService.BasicCredentialConvertible {
		public IcebergCatalogType catalogType;
		public AuthType authType;

		public String oauth2AppId;
		public String oauth2AppSecret;
		public String oauth2AuthorizationEndpoint;
		public String oauth2TokenEndpoint;
		public String oauth2Scope;
		public String oauth2RefreshToken;
		public String oauth2AccessToken;

		public String user;
		public String password;
		public String personalAccessToken;
		public String privateKeyB64;
		public String privateKeyPassword;
		public String signingName;
		public String signingRegion;

		/**
		 * Maps only user and password. A personal access token or OAuth2 token is not carried into
		 * the basic credential.
		 */
		public BasicCredential toBasicCredential() {
			return new BasicCredential(user, password);
		}
	}


	/**
	 * The flag marks catalog types whose auth settings are used. For GLUE, HADOOP and HIVE it is
	 * false, so credential resolution fills no auth fields and the actuallyHas… and
	 * mustResolveOnDSSHost checks all return false.
	 */
	public enum IcebergCatalogType {
		REST(true),
		GLUE(false),
		SNOWFLAKE(true),
		JDBC(true),
		HADOOP(false),
		HIVE(false),
		NESSIE(true);

		private final boolean usesCreds;

		IcebergCatalogType(boolean usesCreds) {
			this.usesCreds = usesCreds;
		}
	}


	public enum AuthType {
		PASSWORD,
		PERSONAL_ACCESS_TOKEN,
		OAUTH2_APP,
		KEY_PAIR,
		SIG_V4
	}

	public enum OverwriteBehavior {
		DROP_AND_RECREATE,
		NEW_SNAPSHOT_IF_COMPATIBLE,
		NEW_SNAPSHOT_ALWAYS
	}


	public static class Params extends DkuConnectionParams {
		/**
		 * Entries in properties go straight into the catalog's init properties, ahead of anything
		 * generated. Entries in dkuProperties are internal switches read by isCaseInsensitive,
		 * makeSparkCatalogName and getDkuPropertiesAsParams.
		 */
		public List<CustomDatabaseProperty> properties = new ArrayList<>();
		public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();

		public IcebergCatalogType icebergCatalogType = IcebergCatalogType.REST;
		/**
		 * Free-form catalog settings. isRestOnGlue reads its "uri" member.
		 */
		public JsonObject icebergCatalogParams = new JsonObject();

		// auth and credentials
		public AuthType authType = AuthType.PASSWORD;
		public String user;
		public String password;
		public String personalAccessToken;
		public String appId;
		public String appSecret;
		public String authorizationEndpoint;
		public String tokenEndpoint;
		public String scope;
		public boolean refreshTokenRotation;
		public String privateKey;  // pem format
		public String privateKeyFile; // path to pem file, used instead of privateKey when set
		public String privateKeyPassword;
		public String signingName;
		public String signingRegion;

		public String s3Connection;
		public String gcsConnection;
		public String azureConnection;
		public String azureContainer;
		/**
		 * Gates the extra S3 endpoint, region, SSE and GCS PSC root-URL properties in
		 * getIcebergCatalogInitProperties. Credentials for linked storage connections are added
		 * whether or not it is set.
		 */
		public boolean cloudStorageProperties = true;

		/**
		 * When blank, getIcebergCatalog and makeSparkCatalogName fall back to the connection name.
		 */
		public String catalogName;
		public String defaultNamespace;
		public boolean autoCreateNamespace;
		public String tableNameDatasetNamePrefix;
		public String tableNameDatasetNameSuffix;
		public String locationDatasetNamePrefix;
		public String locationDatasetNameSuffix;
		public String defaultNamespaceInManagedDatasetCreation;
		public boolean canOverrideDefaultNamespaceInManagedDatasetCreation;
		public boolean canOverrideDefaultLocationInManagedDataset;

		public String associatedTrinoConnection;
		public String associatedTrinoCatalog;
		public boolean isAthena;

		public boolean purgeOnDrop = true;
		public OverwriteBehavior overwriteBehavior = OverwriteBehavior.DROP_AND_RECREATE;
	}

	public Params params = new Params();

	public Params getParams() { return params; }

	@Override
	public boolean isFSLike() {
		return false;
	}

	@Override
	public boolean isFS() {
		return false;
	}

	@Override
	public boolean isProperSQL() {
		return false;
	}

	public boolean isRestOnGlue() {
		var p = this.getParams().icebergCatalogParams.getAsJsonPrimitive("uri");
		if (p == null) return false;
		var uri = p.getAsString();
		return getParams().icebergCatalogType == IcebergCatalogType.REST
				&& uri.startsWith("https://glue")
				&& (uri.contains("amazonaws.com") || uri.contains("api.aws"));
	}

	@Override
	public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
		// nothing
	}

	@Override
	public void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
		// Each secret gets an access context naming this connection's type and name plus a field
		// label. decryptLocalFields uses the same labels, so the two methods stay paired field by
		// field.
		getParams().password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), getParams().password);
		getParams().personalAccessToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("personal access token").build(), getParams().personalAccessToken);
		getParams().privateKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Private key").build(), getParams().privateKey);
		getParams().privateKeyPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Private key password").build(), getParams().privateKeyPassword);
	}

	@Override
	public void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		getParams().password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), getParams().password);
		// The personal access token, like the other fields, follows
		// ctx.secretVisibility.
		getParams().personalAccessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("personal access token").build(), getParams().personalAccessToken);
		getParams().privateKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Private key").build(), getParams().privateKey);
		getParams().privateKeyPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Private key password").build(), getParams().privateKeyPassword);
	}

	@Override
	protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		// Callers must ask for SerializableIcebergCredentials or a supertype of it; clazz.cast
		// below would fail for anything else.
		assert clazz.isAssignableFrom(SerializableIcebergCredentials.class);
		SerializableIcebergCredentials creds = new SerializableIcebergCredentials();
		creds.catalogType = getParams().icebergCatalogType;
		creds.authType = getParams().authType;

		// When the catalog type does not use credentials, only catalogType and authType are
		// returned, whatever authType says.
		if (creds.catalogType.usesCreds) {
			switch (creds.authType) {
				case PASSWORD:
					BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
					creds.user = basicCreds.user;
					creds.password = basicCreds.password;
					break;
				// The token is read from the password slot of the basic credential. This matches
				// getGlobalCredential, which stores the token there under a placeholder user.
				case PERSONAL_ACCESS_TOKEN:
					BasicCredential userPasswordCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx.authCtx);
					creds.user = userPasswordCreds.user;
					creds.personalAccessToken = userPasswordCreds.password;
					break;
				case OAUTH2_APP:
					creds.oauth2AppId = getParams().appId;
					creds.oauth2AppSecret = getParams().appSecret;
					creds.oauth2Scope = getParams().scope;
					// Endpoints are guessed by the catalog handler only when both are blank. If
					// just one is set, both are taken as stored, so the other may be empty.
					if (StringUtils.isEmpty(getParams().authorizationEndpoint) && StringUtils.isEmpty(getParams().tokenEndpoint)) {
						IcebergCatalogHandler catalogHandler = IcebergCatalogHandlers.getCatalogHandler(this);
						creds.oauth2AuthorizationEndpoint = catalogHandler.guessOauth2Endpoint(false);
						creds.oauth2TokenEndpoint = catalogHandler.guessOauth2Endpoint(true);
					} else {
						creds.oauth2AuthorizationEndpoint = getParams().authorizationEndpoint;
						creds.oauth2TokenEndpoint = getParams().tokenEndpoint;
					}

					// Contacts the OAuth2 token endpoint on every resolution. The refresh token is
					// exposed only in PER_USER mode; otherwise only the access token from the
					// client-credentials grant is kept.
					OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getProxySettings());
					if (this.credentialsMode == CredentialsMode.PER_USER) {
						creds.oauth2RefreshToken = tokens.getRefreshToken();
					}
					creds.oauth2AccessToken = tokens.getAccessToken();
					break;
				case KEY_PAIR:
					creds.user = getParams().user;
					creds.privateKeyPassword = getParams().privateKeyPassword;
					// A key file path takes precedence over the inline PEM. The file's raw bytes,
					// or the inline text encoded with the platform default charset, are
					// Base64-encoded, so the consumer receives the whole PEM document rather than
					// a decoded key.
					if (StringUtils.isNotEmpty(getParams().privateKeyFile)) {
						File keyFile = new File(getParams().privateKeyFile);
						if (keyFile.exists() && keyFile.canRead()) {
							creds.privateKeyB64 = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(keyFile));
						} else {
							throw new FileNotFoundException("Cannot read private key file");
						}
					} else {
						creds.privateKeyB64 = Base64.getEncoder().encodeToString(getParams().privateKey.getBytes());
					}
					break;
				case SIG_V4:
					creds.signingName = getParams().signingName;
					creds.signingRegion = getParams().signingRegion;
					break;
				default:
					break;
			}
		}

		return clazz.cast(creds);
	}


	/**
	 * True only for a credential-using catalog in PER_USER mode with OAUTH2_APP auth, the same
	 * case in which getFullyResolvedCredentials_internal exposes a refresh token.
	 */
	@Override
	public boolean actuallyHasPerUserOAuth2Credential() {
		return getParams().icebergCatalogType.usesCreds
				&& this.credentialsMode == CredentialsMode.PER_USER
				&& getParams().authType == AuthType.OAUTH2_APP;
	}

	@Override
	public boolean hasRefreshTokenRotation() {
		return getParams().refreshTokenRotation;
	}

	/**
	 * The private key file is read from the local filesystem in
	 * getFullyResolvedCredentials_internal, so resolution has to happen where that path exists.
	 */
	@Override
	public boolean mustResolveOnDSSHost() {
		return getParams().icebergCatalogType.usesCreds
				&& getParams().authType == AuthType.KEY_PAIR
				&& StringUtils.isNotEmpty(getParams().privateKeyFile);
	}

	@Override
	public boolean mustResolveOnBackend() {
		// Turning on refresh-token rotation forces backend resolution, whatever the parent class
		// decides.
		return hasRefreshTokenRotation() || super.mustResolveOnBackend();
	}

	@Override
	public boolean actuallyHasBasicCredential() {
		return getParams().icebergCatalogType.usesCreds
				&& (getParams().authType == AuthType.PASSWORD || getParams().authType == AuthType.PERSONAL_ACCESS_TOKEN);
	}

	public BasicCredential getGlobalCredential() {
		// With a personal access token, the user is the placeholder "n/a" and the token travels as
		// the password. Every other auth type returns the stored user and password.
		if (getParams().authType == AuthType.PERSONAL_ACCESS_TOKEN) {
			return new BasicCredential("n/a", getParams().personalAccessToken);
		} else {
			return new BasicCredential(getParams().user, getParams().password);
		}
	}

	@Override
	public List<CustomDatabaseProperty> getDkuPropertiesInternal() {
		return getParams().dkuProperties;
	}

	@Override
	public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
		// Scope, app id, secret and explicit endpoints are expanded with the variables for this
		// connection and user. Endpoints guessed by the catalog handler are used as returned,
		// without expansion.
		VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
		VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

		String scope = vc.expand(getParams().scope);
		String appId = vc.expand(getParams().appId);
		String appSecret = vc.expand(getParams().appSecret);
		String authorizationEndpoint;
		String tokenEndpoint;
		if (StringUtils.isEmpty(getParams().authorizationEndpoint) && StringUtils.isEmpty(getParams().tokenEndpoint)) {
			IcebergCatalogHandler catalogHandler = IcebergCatalogHandlers.getCatalogHandler(this);
			authorizationEndpoint = catalogHandler.guessOauth2Endpoint(false);
			tokenEndpoint = catalogHandler.guessOauth2Endpoint(true);
		} else {
			authorizationEndpoint = vc.expand(getParams().authorizationEndpoint);
			tokenEndpoint = vc.expand(getParams().tokenEndpoint);
		}

		logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
		logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);

		com.daltetra.dip.utils.Params params = this.getDkuPropertiesAsParams();
		// Token caching is on unless the dku property "dku.connection.oauth.enableCache" is set to
		// false.
		boolean useCache = params.getBoolParam("dku.connection.oauth.enableCache", true);

		return new OAuth2Client.Builder()
				.authorizationEndpoint(authorizationEndpoint)
				.tokenEndpoint(tokenEndpoint)
				.clientId(appId)
				.clientSecret(appSecret)
				.scope(scope)
				.usePkce(true)
				.proxy(proxySettings)
				.useAccessTokenCache(useCache)
				.build();
	}

	@Override
	public OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
		return new OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
	}

	@Override
	public OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
		return new OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
	}

	public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
		// Uses a resolution context with no project key.
		return getAccessToken(new CredentialResolutionContext(authCtx, null), proxySettings);
	}

	public OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {
		PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
		// Decrypts the stored fields before the OAuth2 client is built from them.
		decryptFields(ctx, cryptoService);

		com.daltetra.dip.utils.Params params = this.getDkuPropertiesAsParams();
		boolean useCache = params.getBoolParam("dku.connection.oauth.enableCache", true);

		logger.info("Exchanging user's refresh token for an access token");

		try {
			OAuth2Client oAuth2Client = this.buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);

			// PER_USER exchanges the user's stored refresh token and may update it. All other
			// modes use the client-credentials grant, with the same cache switch as
			// buildDefaultOAuth2Client.
			if (this.credentialsMode == CredentialsMode.PER_USER) {
				return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
			}
			return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
		} catch (DKUSecurityException e) {
			throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
		} catch (URISyntaxException | ParseException | IOException e) {
			throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
		}
	}

	public boolean isCaseInsensitive() {
		// An explicit "identifiers.caseInsensitive" dku property wins at its first occurrence.
		// Boolean.parseBoolean makes any value other than "true" (in any case) mean false. Without
		// it, GLUE is case-insensitive, REST is case-insensitive only when isRestOnGlue holds, and
		// every other type is case-sensitive.
		for (var prop : getDkuPropertiesInternal()) {
			if ("identifiers.caseInsensitive".equals(prop.name)) return Boolean.parseBoolean(prop.value);
		}

		if (getParams().icebergCatalogType == IcebergCatalogType.GLUE) {
			return true;
		}

		if (getParams().icebergCatalogType == IcebergCatalogType.REST) {
			return isRestOnGlue();
		}

		return false;
	}

	public Catalog getIcebergCatalog(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
		IcebergCatalogHandler catalogHandler = IcebergCatalogHandlers.getCatalogHandler(this);
		// The handler validates the configuration before any credentials are resolved or tokens
		// requested.
		catalogHandler.checkConfiguration();

		CredentialResolutionContext ctx = new CredentialResolutionContext(authCtx, projectKey);
		List<CustomDatabaseProperty> properties = getIcebergCatalogInitProperties(ctx);
		List<CustomDatabaseProperty> hadoopConf = getIcebergCatalogHadoopConfiguration(ctx);

		String catalogName = StringUtils.defaultIfBlank(getParams().catalogName, this.name);

		Catalog catalog = catalogHandler.newCatalog();


		// Both Hadoop's Configurable and the shaded Iceberg Configurable are handled. In either
		// case the conf is set before initialize, so the catalog sees the Hadoop settings while
		// initializing. A repeated Hadoop key takes its last value here, because conf.set
		// overwrites.
		if (catalog instanceof org.apache.hadoop.conf.Configurable hadoopConfigurable) {
			logger.info("Catalog is hadoop Configurable, setting hadoop conf");
			org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
			for (CustomDatabaseProperty prop : hadoopConf) {
				conf.set(prop.name, prop.value);
			}
			hadoopConfigurable.setConf(conf);
		} else if (catalog instanceof com.daltetra.dss.shadelib.org.apache.iceberg.hadoop.Configurable icebergConfigurable) {
			logger.info("Catalog is iceberg Configurable, setting hadoop conf");
			org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
			for (CustomDatabaseProperty prop : hadoopConf) {
				conf.set(prop.name, prop.value);
			}
			icebergConfigurable.setConf(conf);
		}

		// Catalog properties go through toMap with a merge that keeps the first value.
		// User-defined properties, which come first, therefore override generated ones of the same
		// name, and null values become empty strings.
		catalog.initialize(catalogName, properties.stream().collect(Collectors.toMap(p -> p.name, p -> StringUtils.defaultString(p.value), (first, second) -> first)));

		return catalog;
	}

	private List<CustomDatabaseProperty> getIcebergCatalogHadoopConfiguration(CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
		// A null context is replaced by an empty one, so ctx.authCtx can be read safely below. The
		// same guard appears in the other resolvers.
		ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
		List<CustomDatabaseProperty> conf = new ArrayList<>();

		IcebergCatalogHandler catalogHandler = IcebergCatalogHandlers.getCatalogHandler(this);

		// The handler's own Hadoop properties come first. Storage-connection settings are appended
		// only when the handler asks for credential properties.
		conf.addAll(catalogHandler.getHadoopProperties());

		if (catalogHandler.addCredentialsHadoopProperties()) {
			if (StringUtils.isNotBlank(getParams().s3Connection)) {
				String s3ConnectionName = getParams().s3Connection;
				// The linked connection is looked up with the caller's auth context, so access to
				// it is checked for that user.
				EC2Connection s3Connection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, s3ConnectionName, EC2Connection.class);

				conf.addAll(s3Connection.getHadoopConfigForS3Access(new CredentialResolutionContext(ctx), null));
			}

			if (StringUtils.isNotBlank(getParams().gcsConnection)) {
				String gcsConnectionName = getParams().gcsConnection;
				GCSConnection gcsConnection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, gcsConnectionName, GCSConnection.class);

				conf.addAll(gcsConnection.getHadoopConfigForGCSAccess(ctx.authCtx));
			}

			if (StringUtils.isNotBlank(getParams().azureConnection)) {
				String azureConnectionName = getParams().azureConnection;
				AzureConnection azureConnection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, azureConnectionName, AzureConnection.class);

				conf.addAll(azureConnection.getHadoopConfigForAzureAccess(new CredentialResolutionContext(ctx)));
			}
		}

		return conf;
	}

	private List<CustomDatabaseProperty> getIcebergCatalogInitProperties(CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
		ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
		List<CustomDatabaseProperty> properties = new ArrayList<>();

		// User-defined properties are added first, then the handler's properties built from the
		// resolved credentials. Under first-wins merging, a user entry overrides a generated one
		// of the same name.
		properties.addAll(getParams().properties);

		SerializableIcebergCredentials creds = this.getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableIcebergCredentials.class);

		IcebergCatalogHandler catalogHandler = IcebergCatalogHandlers.getCatalogHandler(this);

		properties.addAll(catalogHandler.getCatalogProperties(creds));

		// cloud storage credentials
		if (StringUtils.isNotBlank(getParams().s3Connection)) {
			// When the process type is UNKNOWN, the Spark-side provider class name is written
			// directly. Otherwise the in-process Hadoop provider class is used, and
			// getSparkConfForCatalog later translates it into that same Spark-side name.
			if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.UNKNOWN) {
				properties.add(new CustomDatabaseProperty("client.credentials-provider", "com.daltetra.dip.spark.aws.RemoteFetchCredentialsProvider", false));
			} else {
				properties.add(new CustomDatabaseProperty("client.credentials-provider", AWSCredentialsProviders.SerializableAWSCredentialHadoopProvider.class.getName(), false));
			}

			String s3ConnectionName = getParams().s3Connection;
			EC2Connection s3Connection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, s3ConnectionName, EC2Connection.class);
			SerializableAWSCredential s3Creds = s3Connection.getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableAWSCredential.class);
			properties.add(new CustomDatabaseProperty("client.credentials-provider.access.key", s3Creds.accessKey, false));
			properties.add(new CustomDatabaseProperty("client.credentials-provider.secret.key", s3Creds.secretKey, true));
			// The session expiration time is written only alongside a session token. Long-lived
			// keys carry no expiry.
			if (StringUtils.isNotBlank(s3Creds.sessionToken)) {
				properties.add(new CustomDatabaseProperty("client.credentials-provider.session.token", s3Creds.sessionToken, true));
				properties.add(new CustomDatabaseProperty("client.credentials-provider.session.expirationTime", Long.toString(s3Creds.expirationTime), false));
			}

			properties.add(new CustomDatabaseProperty("client.credentials-provider.dku.connectionName", s3ConnectionName, false));
			// A blank project key is written as "__DKU_ANY_PROJECT__" so the provider always has a
			// project to fetch for.
			properties.add(new CustomDatabaseProperty("client.credentials-provider.dku.projectKey", StringUtils.defaultIfBlank(ctx.projectKey, "__DKU_ANY_PROJECT__"), false));
			MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this);
			CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchInfo(rmiTo);
			properties.add(new CustomDatabaseProperty("client.credentials-provider.dku.fetchInfo", JSON.json(fetchInfo), false));

			if (StringUtils.isNotBlank(s3Connection.params.regionOrEndpoint) && !s3Connection.params.regionOrEndpoint.contains("://")) {
				properties.add(new CustomDatabaseProperty("client.region", s3Connection.params.regionOrEndpoint, false));
			}

			if (getParams().cloudStorageProperties) {
				if (s3Connection.params.usePathMode) {
					properties.add(new CustomDatabaseProperty("s3.path-style-access", "true", false));
				}

				if (StringUtils.isNotBlank(s3Connection.params.regionOrEndpoint)) {
					if (s3Connection.params.regionOrEndpoint.contains("://")) {
						properties.add(new CustomDatabaseProperty("s3.endpoint", s3Connection.params.regionOrEndpoint, false));
					} else if (s3Connection.params.regionOrEndpoint.matches("^\\w+-\\w+-\\w+$")) {
						properties.add(new CustomDatabaseProperty("client.region", s3Connection.params.regionOrEndpoint, false));
					}
				}

				properties.add(new CustomDatabaseProperty("s3.use-arn-region-enabled", "true", false));
				properties.add(new CustomDatabaseProperty("s3.cross-region-access-enabled", "true", false));

				if (s3Connection.params.encryptionMode == S3DatasetHandler.EncryptionMode.SSE_S3) {
					properties.add(new CustomDatabaseProperty("s3.sse.type", "s3", false));
				}
				// The KMS encryption type is set only when HadoopFlavorUtils.isAtLeast(2, 9)
				// holds, and the key id only when one is configured. SSE_S3 needs no key.
				if (s3Connection.params.encryptionMode == S3DatasetHandler.EncryptionMode.SSE_KMS && HadoopFlavorUtils.isAtLeast(2, 9)) {
					properties.add(new CustomDatabaseProperty("s3.sse.type", "kms", false));
					if (StringUtils.isNotBlank(s3Connection.params.encryptionKeyId)) {
						properties.add(new CustomDatabaseProperty("s3.sse.key", s3Connection.params.encryptionKeyId, false));
					}
				}
			}
		}

		if (StringUtils.isNotBlank(getParams().gcsConnection)) {
			String gcsConnectionName = getParams().gcsConnection;
			GCSConnection gcsConnection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, gcsConnectionName, GCSConnection.class);
			properties.add(new CustomDatabaseProperty("gcs.project-id", gcsConnection.params.projectId, false));

			SerializableGoogleAuthCredentials gcsCreds = gcsConnection.getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableGoogleAuthCredentials.class);
			GoogleCredentials gcpCreds = gcsCreds.toGoogleCredentials(new CredentialResolutionContext(ctx), gcsConnection);

			AccessToken accessToken = gcpCreds.getAccessToken();
			// A credential that has no cached token is scoped to storage read/write and refreshed.
			// If the refresh still yields null, the token and refresh-endpoint properties are
			// skipped entirely.
			if (accessToken == null) {
				gcpCreds = gcpCreds.createScoped("https://www.googleapis.com/auth/devstorage.read_write");
				accessToken = gcpCreds.refreshAccessToken();
			}

			if (accessToken != null) {
				properties.add(new CustomDatabaseProperty("gcs.oauth2.token", accessToken.getTokenValue(), false));
				properties.add(new CustomDatabaseProperty("gcs.oauth2.token-expires-at", Long.toString(accessToken.getExpirationTime().getTime()), false));

				// The remote provider and fetch info are built while the fetchAs scope for the
				// caller's auth context is open. Try-with-resources closes that scope on exit,
				// including on exceptions.
				try (FetchAsAuthCtx fetchAs = CredentialsRemoteFetchConfigurationProvider.fetchAs(ctx.authCtx)) {
					MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this);
					properties.add(new CustomDatabaseProperty("gcs.oauth2.refresh-credentials-enabled", "true", false));

					CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchInfo(rmiTo);
					String endpoint = fetchInfo.apiURL + "/connections/refresh-access-token-for-iceberg?name=" + gcsConnectionName + "&projectKey=" + ctx.projectKey + "&onBehalf=" + this.name;
					if (StringUtils.isNotBlank(fetchInfo.executionId)) endpoint += "&executionId=" + fetchInfo.executionId;

					properties.add(new CustomDatabaseProperty("gcs.oauth2.refresh-credentials-endpoint", endpoint, false));
					properties.add(new CustomDatabaseProperty("gcs.oauth2.refresh-credentials-fetch-info", JSON.json(fetchInfo), true));

					// Inserted at index 0 so that, under first-wins merging, this auth manager
					// overrides any rest.auth.type the user set in properties.
					properties.add(0, new CustomDatabaseProperty("rest.auth.type", IcebergDSSAuthManager.class.getName(), false));
				}
			}

			if (getParams().cloudStorageProperties && StringUtils.isNotBlank(gcsConnection.params.pscEndpointId)) {
				properties.add(new CustomDatabaseProperty("fs.gs.storage.root.url", String.format("https://storage-%s.p.googleapis.com/", gcsConnection.params.pscEndpointId), false));
			}
		}

		if (StringUtils.isNotBlank(getParams().azureConnection)) {
			String azureConnectionName = getParams().azureConnection;
			AzureConnection azureConnection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(ctx.authCtx, azureConnectionName, AzureConnection.class);
			SerializableAzureAuthCredentials azureCreds = azureConnection.getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableAzureAuthCredentials.class);

			// KEY auth passes the account key directly. OAUTH2_APP mints a container SAS from a
			// user delegation key that expires when the access token does. Any other auth type
			// falls back to the connection's static SAS token, if one is set.
			if (azureCreds.authType == ConnectionWithAzureAuthCredentials.AuthType.KEY) {
				properties.add(new CustomDatabaseProperty("adls.auth.shared-key.account.name", azureConnection.params.storageAccount, false));
				properties.add(new CustomDatabaseProperty("adls.auth.shared-key.account.key", azureCreds.key, true));
			} else if (azureCreds.authType == ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP) {
				// A SAS token needs a container, so without one no ADLS credential properties are
				// added for OAuth2.
				if (StringUtils.isBlank(getParams().azureContainer)) {
					logger.warn("No container specified, can't generate a SAS token. Reverting to default authentication");
				} else {
					AzureBlobModel.BlobServiceAccountHolder blobClient = azureConnection.getAzureBlobClient(new CredentialResolutionContext(ctx), true);

					AzureBlobModel.BlobContainerHolder containerClient = blobClient.getContainerReference(getParams().azureContainer);
					String sasToken = containerClient.generateSAS(blobClient.generateDelegationKey(azureCreds.oauth2AccessTokenExpiresOn));

					// The SAS token and its expiry are written once per suffix, keyed by the bare
					// account name, the dfs host and the blob host.
					for (String suffix: new String[] {"", ".dfs.core.windows.net", ".blob.core.windows.net"}) {
						properties.add(new CustomDatabaseProperty("adls.sas-token." + azureConnection.params.storageAccount + suffix, sasToken, true));
						properties.add(new CustomDatabaseProperty("adls.sas-token-expires-at-ms." + azureConnection.params.storageAccount + suffix, Long.toString(azureCreds.oauth2AccessTokenExpiresOn), false));
					}

					try (FetchAsAuthCtx fetchAs = CredentialsRemoteFetchConfigurationProvider.fetchAs(ctx.authCtx)) {
						MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this);
						properties.add(new CustomDatabaseProperty("adls.refresh-credentials-enabled", "true", false));

						CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchInfo(rmiTo);
						String endpoint = fetchInfo.apiURL + "/connections/refresh-access-token-for-iceberg?name=" + azureConnectionName + "&projectKey=" + ctx.projectKey + "&onBehalf=" + this.name;
						if (StringUtils.isNotBlank(fetchInfo.executionId)) endpoint += "&executionId=" + fetchInfo.executionId;

						properties.add(new CustomDatabaseProperty("adls.refresh-credentials-endpoint", endpoint, false));
						properties.add(new CustomDatabaseProperty("adls.refresh-credentials-fetch-info", JSON.json(fetchInfo), true));

						properties.add(0, new CustomDatabaseProperty("rest.auth.type", IcebergDSSAuthManager.class.getName(), false));
					}
				}
			} else {
				if (StringUtils.isNotBlank(azureConnection.params.sasToken)) {
					for (String suffix: new String[] {"", ".dfs.core.windows.net", ".blob.core.windows.net"}) {
						properties.add(new CustomDatabaseProperty("adls.sas-token." + azureConnection.params.storageAccount + suffix, azureConnection.params.sasToken, true));
					}
				}
			}
		}

		// Defaults of 30 s to connect and 60 s for socket reads are added only when no entry with
		// that name exists, so a user setting is kept.
		if (!properties.stream().anyMatch(p -> "rest.client.connection-timeout-ms".equals(p.name))) {
			properties.add(new CustomDatabaseProperty("rest.client.connection-timeout-ms", "30000", false));
		}
		if (!properties.stream().anyMatch(p -> "rest.client.socket-timeout-ms".equals(p.name))) {
			properties.add(new CustomDatabaseProperty("rest.client.socket-timeout-ms", "60000", false));
		}

		return properties;
	}


	public List<CustomDatabaseProperty> getSparkConfForCatalog(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
		List<CustomDatabaseProperty> ret = new ArrayList<>();
		CredentialResolutionContext ctx = new CredentialResolutionContext(authCtx, projectKey);

		// The catalog is registered under "spark.sql.catalog.<name>". For example, the name "lake"
		// gives "spark.sql.catalog.lake" as the catalog class and "spark.sql.catalog.lake.uri" for
		// a "uri" property. Hadoop settings become "spark.hadoop.<key>".
		String catalogName = makeSparkCatalogName();
		String prefix = "spark.sql.catalog." + catalogName;
		ret.add(new CustomDatabaseProperty(prefix, "org.apache.iceberg.spark.SparkCatalog", false));

		List<CustomDatabaseProperty> properties = getIcebergCatalogInitProperties(ctx);
		List<CustomDatabaseProperty> hadoopConf = getIcebergCatalogHadoopConfiguration(ctx);

		ret.addAll(IcebergCatalogHandlers.getCatalogHandler(this).getSparkProperties(prefix));

		for (CustomDatabaseProperty prop : properties) {
			ret.add(new CustomDatabaseProperty(prefix + "." + prop.name, prop.value, prop.secret));
		}
		for (CustomDatabaseProperty prop : hadoopConf) {
			ret.add(new CustomDatabaseProperty("spark.hadoop." + prop.name, prop.value, prop.secret));
		}

		// Case-sensitive caching defaults to true only when the init properties do not set it.
		if (!properties.stream().anyMatch(p -> "cache.case-sensitive".equals(p.name))) {
			ret.add(new CustomDatabaseProperty(prefix + ".cache.case-sensitive", "true", false));
		}

		// map DSS-side classes to their Spark-side counterparts
		Map<String, String> translations = new HashMap<>();
		translations.put(IcebergDSSAuthManager.class.getName(), "com.daltetra.dip.security.UnshadedIcebergDSSAuthManager");
		translations.put(AWSCredentialsProviders.SerializableAWSCredentialHadoopProvider.class.getName(), "com.daltetra.dip.spark.aws.RemoteFetchCredentialsProvider");
		translations.put(TrustAllCertsTLSConfigurer.class.getName(), "com.daltetra.dip.spark.iceberg.UnshadedTrustAllCertsTLSConfigurer");

		// Only values that exactly equal a key are replaced. For example, a rest.auth.type value
		// naming IcebergDSSAuthManager becomes the Spark-side auth manager class name.
		for (var p : ret) {
			if (translations.containsKey(p.value)) {
				p.value = translations.get(p.value);
			}
		}

		// Strips the relocation prefix from class-name values, so
		// "com.daltetra.dss.shadelib.org.apache.iceberg.X" becomes "org.apache.iceberg.X". The
		// character class also matches variants such as "shadelibgcp". This runs after the
		// explicit translations, which match on the full DSS-side name.
		Pattern shadelibPrefixPattern = Pattern.compile("^com\\.dataiku\\.dss\\.shadelib[a-zA-Z0-9]*\\.(.*)$");
		for (var p : ret) {
			if (p.value == null) continue;
			Matcher matcher = shadelibPrefixPattern.matcher(p.value);
			if (matcher.matches()) {
				p.value = matcher.group(1);
			}
		}

		// deduplicate by name, keeping the first occurrence and preserving ordering
		Set<String> keys = new HashSet<>();
		List<CustomDatabaseProperty> unicized = new ArrayList<>();

		// Entries added earlier win: the catalog class, then the handler's Spark properties, then
		// init properties, then Hadoop settings. A handler Spark property therefore overrides a
		// user property of the same full name.
		for (var p : ret) {
			if (!keys.contains(p.name)) {
				unicized.add(p);
				keys.add(p.name);
			}
		}

		return unicized;
	}

	public String makeSparkCatalogName() {
		// An explicit "spark.catalog.name" dku property is used as is, taken from its first
		// occurrence.
		for (CustomDatabaseProperty prop : this.getParams().dkuProperties) {
			if ("spark.catalog.name".equals(prop.name)) {
				return prop.value;
			}
		}

		String baseName = StringUtils.defaultIfBlank(this.getParams().catalogName, this.name);
		// Characters outside letters, digits and underscore become "_". When that changes the
		// name, a hash suffix from 0 to 9999 is appended. For example, "sales" stays "sales",
		// while "my-cat" becomes "my_cat" plus digits, which usually keeps it apart from "my.cat",
		// although the two could collide.
		String catalogName = baseName.replaceAll("[^a-zA-Z0-9_]", "_");
		if (!catalogName.equals(baseName)) {
			catalogName = catalogName + Math.abs(baseName.hashCode() % 10000);
		}

		return catalogName;
	}

	public com.daltetra.dip.utils.Params getDkuPropertiesAsParams() {
		return CustomDatabaseProperty.toParams(getParams().dkuProperties);
	}

	public JsonObject makeLoadCredentialsResponse(AuthCtx authCtx, String projectKey, Object rawCreds, DSSConnection conn) throws IOException, DKUSecurityException {
		return makeLoadCredentialsResponse(new CredentialResolutionContext(authCtx, projectKey), rawCreds, conn);
	}

	/**
	 * Builds {"storage-credentials": [{"config": {...}, "prefix": ...}]} with a single credential
	 * entry for a GCS or Azure connection, from credentials already resolved by the caller. Any
	 * other connection type throws NotImplementedException.
	 */
	public JsonObject makeLoadCredentialsResponse(CredentialResolutionContext ctx, Object rawCreds, DSSConnection conn) throws IOException, DKUSecurityException {
		ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
		JsonObject icebergCred = new JsonObject();
		JsonObject icebergCredConfig = new JsonObject();
		icebergCred.add("config", icebergCredConfig);

		// no non-cloud storages
		if (conn instanceof ConnectionWithGoogleAuthCredentials) {
			SerializableGoogleAuthCredentials gcsCreds = (SerializableGoogleAuthCredentials) rawCreds;
			GoogleCredentials gcpCreds = gcsCreds.toGoogleCredentials(ctx, conn);

			// The token is fetched the same way as in getIcebergCatalogInitProperties: scoped to
			// storage read/write and refreshed when the credential has no cached token.
			AccessToken accessToken = gcpCreds.getAccessToken();
			if (accessToken == null) {
				gcpCreds = gcpCreds.createScoped("https://www.googleapis.com/auth/devstorage.read_write");
				accessToken = gcpCreds.refreshAccessToken();
			}

			icebergCredConfig.addProperty("gcs.oauth2.token", accessToken.getTokenValue());
			icebergCredConfig.addProperty("gcs.oauth2.token-expires-at", Long.toString(accessToken.getExpirationTime().getTime()));
			icebergCred.addProperty("prefix", "gs://whatever");
		} else if (conn instanceof ConnectionWithAzureAuthCredentials) {
			AzureConnection azureConnection = (AzureConnection) conn;
			SerializableAzureAuthCredentials azureCreds = (SerializableAzureAuthCredentials) rawCreds;

			AzureBlobModel.BlobServiceAccountHolder blobClient = azureConnection.getAzureBlobClient(new CredentialResolutionContext(ctx), true);
			// The SAS token is scoped to this Iceberg connection's azureContainer and expires with
			// the access token, and it is written under the same three key suffixes as in
			// getIcebergCatalogInitProperties.
			AzureBlobModel.BlobContainerHolder containerClient = blobClient.getContainerReference(getParams().azureContainer);
			String sasToken = containerClient.generateSAS(blobClient.generateDelegationKey(azureCreds.oauth2AccessTokenExpiresOn));

			for (String suffix: new String[] {"", ".dfs.core.windows.net", ".blob.core.windows.net"}) {
				icebergCredConfig.addProperty("adls.sas-token." + azureConnection.params.storageAccount + suffix, sasToken);
				icebergCredConfig.addProperty("adls.sas-token-expires-at-ms." + azureConnection.params.storageAccount + suffix, Long.toString(azureCreds.oauth2AccessTokenExpiresOn));
			}

			icebergCred.addProperty("prefix", "abfss://container@" + azureConnection.params.storageAccount + ".dfs.core.windows.net/");
		} else {
			throw new NotImplementedException("No generic token refresh for connection of type " + conn.getClass().getCanonicalName());
		}

		JsonArray icebergCreds = new JsonArray();
		icebergCreds.add(icebergCred);

		JsonObject icebergResp = new JsonObject();
		icebergResp.add("storage-credentials", icebergCreds);

		return icebergResp;
	}


	public List<String> getKnownDriverJars() {
		return IcebergCatalogHandlers.getCatalogHandler(this).getAdditionalSparkDriverJars();
	}

	@Override
	public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
		return connectionsTestService.testIceberg(null, this);
	}

	/**
	 * Returns the merged init and Hadoop properties as a JSON array under "catalogProperties".
	 * Case-sensitive caching defaults to true, and duplicate names keep their first value.
	 */
	public JsonObject getResolvedParams(CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
		ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;

		var ret = new ArrayList<CustomDatabaseProperty>();
		ret.addAll(getIcebergCatalogInitProperties(ctx));
		ret.addAll(getIcebergCatalogHadoopConfiguration(ctx));

		if (!ret.stream().anyMatch(p -> "cache.case-sensitive".equals(p.name))) {
			ret.add(new CustomDatabaseProperty("cache.case-sensitive", "true", false));
		}

		var translations = new HashSet<String>();
		translations.add(IcebergDSSAuthManager.class.getName());
		translations.add(AWSCredentialsProviders.SerializableAWSCredentialHadoopProvider.class.getName());

		// drop properties pointing at DSS-internal provider classes
		var cleaned = ret.stream().filter(p -> !translations.contains(p.value)).toList();

		Set<String> keys = new HashSet<>();
		List<CustomDatabaseProperty> unicized = new ArrayList<>();

		for (var p : cleaned) {
			if (!keys.contains(p.name)) {
				unicized.add(p);
				keys.add(p.name);
			}
		}

		var resolved = new JsonObject();
		resolved.add("catalogProperties", JSON.toJsonArray(unicized));

		return resolved;
	}
}
