/*
 * Defines an S3 connection: its stored settings, and the steps that turn those settings into
 * working S3 access. The nested Params holds the bucket, path, region or endpoint, Hadoop
 * interface and free-form properties. The connection methods read Params and resolve credentials
 * through the inherited getFullyResolvedCredentials_fsLike. With those credentials they emit
 * Hadoop or Spark properties, build S3, STS and Glue SDK clients, and format credential clauses
 * for Redshift, Snowflake and Databricks. The secret key and the custom provider parameters are
 * encrypted on save and decrypted for use. Managed roots are built from chbucket or
 * defaultManagedBucket plus chroot.
 */
package com.daltetra.dip.connections;

import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AWSCredentialsProviders.SerializableAWSCredentialHadoopProvider;
import com.daltetra.dip.connections.AWSCredentialsProviders.SerializableAWSCredentialProvider;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.ChrootUtils;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.signer.AwsS3V4Signer;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.util.AwsHostNameUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkClientException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.servicemetadata.S3ServiceMetadata;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.GlueClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.GlueClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Configuration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every accessor reads the one params instance, so any change to params shows in the next Hadoop
 * config, client or root path built. Nothing is cached between calls; credentials are resolved
 * again on each call that needs them.
 */
@SuppressWarnings("deprecation")
public class EC2Connection extends AbstractCloudStorageConnection implements ConnectionWithEncryptedFields, ConnectionWithAWSAuthCredentials {
	
	private static final Pattern ENDPOINT_PATTERN = Pattern.compile(".*://.*\\.([^.]+)\\.vpce\\.amazonaws\\.com.*");
	/**
	 * Stricter check used only after ENDPOINT_PATTERN matched: the host must begin with
	 * "bucket.vpce-" right after the scheme.
	 */
	private static final Pattern ENDPOINT_PREPENDED_BY_BUCKET_PATTERN = Pattern.compile(".*://bucket\\.vpce-.+\\.vpce\\.amazonaws\\.com.*");
	private static final Logger log = LoggerFactory.getLogger(EC2Connection.class);
	
	/**
	 * Persisted settings of the connection; the fields are public and filled by deserialization
	 * and by expansion. The access key, secret key and credentials mode come from AWSAuthParams.
	 */
	public static class Params extends AWSAuthParams {
		/**
		 * These four names are keys looked up in dkuProperties, not Java settings.
		 */
		private static final String ENABLE_AWSS3V4SIGNER_PARAM = "dku.s3.AWSS3V4Signer.enable";
		private static final String OVERRIDE_CLIENT_REGION_PARAM = "dku.s3.client.region";
		private static final String SET_REGION_ON_VPCE_ENABLE = "dku.s3.client.vpce.region.enable";
		private static final String SET_CHUNKED_ENCODING = "dku.s3.client.chunkedEncoding";
		
		/**
		 * Used as the managed bucket only when chbucket is blank.
		 */
		public String defaultManagedBucket, defaultManagedPath;

		/**
		 * A single field holds either a region or an endpoint. A value containing "://" is a
		 * custom endpoint, any other non-blank value is a region, and null or blank is neither.
		 */
		public String regionOrEndpoint;
		public S3DatasetHandler.HDFSInterface hdfsInterface = S3DatasetHandler.HDFSInterface.S3A;
		public S3DatasetHandler.EncryptionMode encryptionMode = S3DatasetHandler.EncryptionMode.NONE;
		public String encryptionKeyId;
		public String chbucket, chroot;
		
		/**
		 * Defaults to true, and setRegionOrEndpoint rejects a VPC endpoint while it is true, so
		 * VPCE users must turn it off.
		 */
		public boolean switchToRegionFromBucket = true;
		
		/**
		 * Drives forcePathStyle on the SDK client and fs.s3a path.style.access in Hadoop config;
		 * it is required for VPC endpoints.
		 */
		public boolean usePathMode;
		
		public String snowflakeStorageIntegration;
		public String snowflakeExternalStageName;
		public String snowflakeExternalStagePath;
		
		public HDFSConnection.HiveSynchronizationMode metastoreSynchronizationMode = HDFSConnection.HiveSynchronizationMode.NO_SYNC;
	    public String defaultMetastoreDatabase;

		public String associatedAthenaConnection;		
	
		/**
		 * Writes the inherited key fields directly, with no encryption or expansion step.
		 */
		public void setCredentialsForTests(String accessKey, String secretKey) {
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}
		
	    /**
	     * Free-form name/value list. The flag helpers below read it, and addExtraHadoopConf
	     * forwards it into the Hadoop config.
	     */
	    public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();
	    
	    public FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule namingRule = new FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule();

		/**
		 * chbucket, when not blank, takes precedence over the configured default bucket.
		 */
		public String getDefaultManagedBucket() {
			return StringUtils.isNotBlank(chbucket) ? chbucket : defaultManagedBucket;
		}

		/**
		 * The third argument, false, is passed through unchanged to ChrootUtils together with
		 * chroot.
		 */
		public String getDefaultManagedPath() {
			return ChrootUtils.getChrootedPath(chroot, defaultManagedPath, false);
		}
		
		/**
		 * True only if some entry has exactly this name and a value Boolean.parseBoolean accepts.
		 * That parse ignores case, so "TRUE" counts, while "yes" or a missing entry gives false.
		 */
		public boolean useAwsS3V4Signer() {
			return dkuProperties.stream().anyMatch(p -> StringUtils.equals(p.name, ENABLE_AWSS3V4SIGNER_PARAM) && Boolean.parseBoolean(p.value));
		}
		
		/**
		 * Tri-state lookup: returns the first entry whose name matches and whose value is exactly
		 * "true" or "false", case-sensitive. It returns null when none qualifies, so "TRUE" is
		 * skipped and callers can tell "unset" from "false".
		 */
		public Boolean setsBooleanDkuProperty(String propName) {
			return dkuProperties.stream()
					.filter(p -> StringUtils.equals(p.name, propName) && (StringUtils.equals(p.value, "true") || StringUtils.equals(p.value, "false")))
					.findFirst()
					.map(p -> Boolean.parseBoolean(p.value))
					.orElseGet(() -> null);
		}
		
		public Boolean setsChunkedEncoding() {
			return setsBooleanDkuProperty(SET_CHUNKED_ENCODING);
		}
		
		/**
		 * Null when the property is absent, which leaves the region chosen by setRegionOrEndpoint
		 * untouched.
		 */
		public String overrideClientRegionParam() {
			return CustomDatabaseProperty.toParams(dkuProperties).getParam(OVERRIDE_CLIENT_REGION_PARAM, null);
		}
		
		/**
		 * Defaults to true when the property is absent or not given.
		 */
		public boolean isRegionOnVpceEnabled() {
			return CustomDatabaseProperty.toParams(dkuProperties).getBoolParam(SET_REGION_ON_VPCE_ENABLE, true);
		}
		
		public boolean hasCustomEndpoint() {
			return isCustomEndpoint(regionOrEndpoint);
		}
		
		public boolean hasRegion() {
			return isRegion(regionOrEndpoint);
		}
		
		public static boolean isRegion(String candidateRegion) {
			return StringUtils.isNotBlank(candidateRegion) && !candidateRegion.contains("://");
		}
		
		public static boolean isCustomEndpoint(String candidateEndpoint) {
			return StringUtils.isNotBlank(candidateEndpoint) && candidateEndpoint.contains("://");
		}
	}
	
	public EC2Connection.Params params = new EC2Connection.Params();
	/**
	 * Type code returned by getType.
	 */
	public static final String connectionType = "EC2";
	
	@Override
	public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
		if (params.credentialsMode == AWSCredentialMode.KEYPAIR) {
			params.accessKey = vc.expand(params.accessKey);
			params.secretKey = vc.expand(params.secretKey);
		}
		
		params.regionOrEndpoint = vc.expand(params.regionOrEndpoint);
		params.chbucket = vc.expand(params.chbucket);
		params.chroot = vc.expand(params.chroot);		
	}
	
    @Override
    public String getType() {
        return connectionType;
    }

	/**
	 * Returns the live params object, not a copy, so changes through it change this connection.
	 */
	public IAWSAuthParams getIAWSAuthNonResolvedParams() {
		return params;
	}

    /** Decrypts the fields with no user context, as for a copy handed to a job. */
    public void decryptFields(PasswordEncryptionService cryptoService) {
        // Casting null selects the overload that takes a CredentialResolutionContext.
        decryptFields((CredentialResolutionContext) null, cryptoService);
    }

    /** Puts the secrets of this (copied) connection in plain form for the given resolution context. */
    public void fullyResolve(CredentialResolutionContext resolutionContext) throws DKUSecurityException, IOException {
        decryptFields(resolutionContext, getPasswordEncryptionService());
    }

    /**
     * Wraps the auth context with a null project key; getS3CredentialsForRedshift instead passes
     * the dataset's project key.
     */
    public SerializableAWSCredential getResolvedCredential(AuthCtx authCtx) throws IOException, DKUSecurityException {
        return getResolvedCredential(new CredentialResolutionContext(authCtx, null));
    }

	public ProxySettings getProxySettingsFromConnection() {
		return getProxySettings();
	}
	
	public DSSConnection.CredentialsMode getCredentialsMode() {
		return credentialsMode;
	}

	@Override
	public boolean isFSLike() {
		return true;
	}
	
	public boolean isFS() {
		return true;
	}


	@Override
	public String getMainManagedDatasetType() {
		return "S3";
	}


	public boolean mustResolveOnDSSHost() {
		return mustResolveAWSAuthOnDSSHost();
	}
	
	/**
	 * Only SerializableAWSCredential can be requested; the assert checks this only when assertions
	 * are enabled, and clazz.cast fails for any incompatible type.
	 */
	@Override
	protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableAWSCredential.class);
        SerializableAWSCredential creds = this.getResolvedCredential(ctx);
        return clazz.cast(creds);
    }
	
	/**
	 * Per-bucket keys need both the global application flag and the connection's own property;
	 * both default to true. With bucket "data" the prefix is "fs.s3a.bucket.data."; with a null
	 * bucket or either flag false it is "fs.s3a.".
	 */
	public String getS3APropertyPrefix(String bucketName) {
		final String PARAM_BUCKET_SETTINGS_DEFAULT = "dku.s3.perBucketHadoopPropertiesEnabled";
		String s3aPropertyPrefix = "fs.s3a.";
		final boolean perBucket = ApplicationConfigurator.getParams().getBoolParam(PARAM_BUCKET_SETTINGS_DEFAULT, true) &&
				getDkuPropertiesAsParams().getBoolParam("dku.perBucketHadoopPropertiesEnabled", true);
		if (perBucket && StringUtils.isNotBlank(bucketName)) {
			s3aPropertyPrefix += "bucket." + bucketName + ".";
		}
		return s3aPropertyPrefix;
	}

	public List<CustomDatabaseProperty> getHadoopConfigForS3Access(AuthCtx authCtx, String bucket) throws IOException, DKUSecurityException {	
		return getHadoopConfigForS3Access(new CredentialResolutionContext(authCtx, null), bucket);
	}
	
	public List<CustomDatabaseProperty> getHadoopConfigForS3Access(CredentialResolutionContext ctx, String bucket) throws IOException, DKUSecurityException {
		// A null context is replaced by an empty one so the resolution below always has an object
		// to copy.
		ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
		
		List<CustomDatabaseProperty> ret = Lists.newArrayList();

		// The property set depends on the Hadoop interface. The S3A variants use the (possibly
		// per-bucket) prefix, and EMRFS uses fixed fs.s3.* names.
		switch (params.hdfsInterface) {
		case S3A:
		case S3A_DATABRICKS:
			String s3aPropertyPrefix = getS3APropertyPrefix(bucket);
			// When environment credentials could be used, no key, token or provider properties are
			// emitted at all; only path style and the shared extras follow.
			if (!couldRunWithEnvironmentCredentials(params)) {
				SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableAWSCredential.class);
				ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "access.key", cred.accessKey, false));
				// The third constructor argument is true for sensitive values: the secret key,
				// session token and fetchInfo.
				ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "secret.key", cred.secretKey, true));
				// A session token means the credentials are temporary. The branches below choose
				// the provider class that refreshes or reuses them.
				if (cred.sessionToken != null) {
					ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "session.token", cred.sessionToken, true));
					ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "session.expirationTime", Long.toString(cred.expirationTime), false));

					// The UNKNOWN process type selects the standalone-Spark or plain
					// temporary-credentials provider.
					if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.UNKNOWN){
						// it's pyspark or yarn
						String dkuSparkHome = System.getenv("DKU_SPARK_HOME");
						// The remote-fetch provider is used only when the credentials expire
						// (expirationTime > 0), DKU_SPARK_HOME is set, and that folder lies inside
						// the install folder.
						if (cred.expirationTime > 0 && StringUtils.isNotBlank(dkuSparkHome) && DKUFileUtils.isWithin(ApplicationConfigurator.getInstallFolderF(), new File(dkuSparkHome))){
							// standalone Spark inside the install folder: fetch fresh credentials remotely
							logger.info("In a standalone spark -> use slim provider");
							CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this); // called for its side effect
							ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "dku.connectionName", name, false));
							ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "dku.projectKey", "__DKU_ANY_PROJECT__", false));
							ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "aws.credentials.provider", "com.daltetra.dip.spark.aws.RemoteFetchCredentialsProvider", false));
						}else{
							logger.info("Not in a standalone spark -> use aws-sdk provider (expiry=" + cred.expirationTime + ")");
							ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "aws.credentials.provider", "org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider", false));
						}
					} else if (cred.expirationTime > 0 && CredentialsRemoteFetchInfo.canFindAuthCtx()) {
						// It's DSS's local or a process with an authentication context
						MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(this);
						CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchInfo(rmiTo);
						ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "dku.connectionName", name, false));
						ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "dku.projectKey", "__DKU_ANY_PROJECT__", false));
						ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "dku.fetchInfo", JSON.json(fetchInfo), true)); // obfuscate as it contains stuff we may want to obfuscate in logs
						ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "aws.credentials.provider", SerializableAWSCredentialHadoopProvider.class.getName(), false));
					} else {
						// we do have expiry info but we're in an environement (as yarn) that does not have the backend to fetch a new token
						// In this case, we won't be able to fetch the info, so we're using a provider for auth time credentials
						ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "aws.credentials.provider", "org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider", false));
					}
				}

				// Databricks additionally gets unprefixed fs.s3n keys, never per-bucket and
				// without a session token.
				if (params.hdfsInterface == S3DatasetHandler.HDFSInterface.S3A_DATABRICKS) {
					ret.add(new CustomDatabaseProperty("fs.s3n.awsAccessKeyId", cred.accessKey, false));
					ret.add(new CustomDatabaseProperty("fs.s3n.awsSecretAccessKey", cred.secretKey, true));
				}
			}
			// Path style is emitted whatever the credentials mode, including environment
			// credentials.
			if (params.usePathMode) {
				ret.add(new CustomDatabaseProperty(s3aPropertyPrefix + "path.style.access", "true", false));
			}
			break;
		case EMRFS:
			// Unlike the S3A branch, this tests the credentials mode directly for ENVIRONMENT
			// rather than couldRunWithEnvironmentCredentials.
			if (params.credentialsMode != AWSCredentialMode.ENVIRONMENT) {
				SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(ctx), SerializableAWSCredential.class);
				ret.add(new CustomDatabaseProperty("fs.s3.awsAccessKeyId", cred.accessKey, false));
				ret.add(new CustomDatabaseProperty("fs.s3.awsSecretAccessKey", cred.secretKey, true));
				if (cred.sessionToken != null) {
					ret.add(new CustomDatabaseProperty("fs.s3.awsSessionToken", cred.sessionToken, true));
				}
			}
			break;
		case NONE:
			assert(false);
		}
		
		// These two calls run for every interface, after the interface-specific entries, so extra
		// Hadoop properties come last in the list.
		addDisableCacheIfNeeded(ret, params.dkuProperties);

		addExtraHadoopConf(ret, params.dkuProperties);

		return ret;
	}
	
	public List<CustomDatabaseProperty> getSparkConfigForS3Access(AuthCtx authCtx) throws IOException, DKUSecurityException {
		// Passing a null bucket keeps the keys on the global "fs.s3a." prefix. Each name is then
		// rewritten in place, for example "fs.s3a.access.key" becomes
		// "spark.hadoop.fs.s3a.access.key".
		List<CustomDatabaseProperty> ret = getHadoopConfigForS3Access(authCtx, null);
		for (CustomDatabaseProperty cdp : ret) {
			cdp.name = "spark.hadoop." + cdp.name;
		}
		return ret;
	}

	/**
	 * A non-static inner class, because it resolves through the enclosing connection. The
	 * credentials are resolved once, in the constructor, and kept as a snapshot.
	 */
	public class S3FastPathCredentials {
		private final Params ec2Params;
		private final String accessKey, secretKey;
		private String sessionToken;
		
		public S3FastPathCredentials(AuthCtx authCtx, Params params) throws IOException, DKUSecurityException {
			this.ec2Params = params;
			// Resolves with no project key.
			SerializableAWSCredential resolvedCredential = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(authCtx, null), SerializableAWSCredential.class);
			this.accessKey = resolvedCredential.accessKey;
			this.secretKey = resolvedCredential.secretKey;
			this.sessionToken = resolvedCredential.sessionToken;
		}

		public Params getEC2Params() {
			return ec2Params;
		}
		
		public String getAccessKey() {
			return accessKey;
		}
		
		public String getSecretKey() {
			return secretKey;
		}
		
		public String getSessionToken() {
			return sessionToken;
		}

		/**
		 * With keys A and S and token T this yields "aws_key_id='A' aws_secret_key='S'
		 * aws_token='T'"; a blank token leaves the aws_token part off.
		 */
		public String getCredentialStringForSnowflake() {
			String credentialString = String.format("aws_key_id='%s' aws_secret_key='%s'", accessKey, secretKey);
			if (StringUtils.isNotBlank(sessionToken)) {
				credentialString += String.format(" aws_token='%s'", sessionToken);
			}
			return credentialString;
		}

		/**
		 * Same values as the Snowflake form, but comma-separated, for example "AWS_ACCESS_KEY='A',
		 * AWS_SECRET_KEY='S', AWS_SESSION_TOKEN='T'".
		 */
		public String getCredentialStringForDatabricks() {
			String credentialString = String.format("AWS_ACCESS_KEY='%s', AWS_SECRET_KEY='%s'", accessKey, secretKey);
			if (StringUtils.isNotBlank(sessionToken)) {
				credentialString += String.format(", AWS_SESSION_TOKEN='%s'", sessionToken);
			}
			return credentialString;
		}
	}

	public String getS3CredentialsForRedshift(Dataset dataset, AuthCtx authCtx, PasswordEncryptionService symetricCryptoService) throws IOException, DKUSecurityException {
		// The Redshift connection is the dataset's own SQL connection, looked up by name. It must
		// exist and be a RedshiftConnection.
		String outputConnectionName = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getConnection();
		RedshiftConnection redshiftConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, outputConnectionName, RedshiftConnection.class);
		
		String s3Credentials;
		// Precedence: the Redshift IAM role wins. Without one, environment credentials cannot be
		// passed along and cause an error; otherwise explicit keys are used, with a token when
		// present.
		if (!StringUtils.isBlank(redshiftConnection.params.iamRole)) {
			s3Credentials = String.format("IAM_ROLE '%s'", redshiftConnection.params.iamRole);
		} else if (couldRunWithEnvironmentCredentials(params)) {
			throw ErrorContext.iae("No IAM role and S3 connection is using default credentials");
		} else {
			// Resolution here carries the dataset's project key.
			SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(authCtx, dataset.getProjectKey()), SerializableAWSCredential.class);
			if (StringUtils.isBlank(cred.accessKey) || StringUtils.isBlank(cred.secretKey)) {
				throw ErrorContext.iae("No EC2 access credentials for output connection");
			}
			if (StringUtils.isNotBlank(cred.sessionToken)) {
				s3Credentials = String.format("CREDENTIALS 'aws_access_key_id=%s;aws_secret_access_key=%s;token=%s'", cred.accessKey, cred.secretKey, cred.sessionToken);
			} else {
				s3Credentials = String.format("CREDENTIALS 'aws_access_key_id=%s;aws_secret_access_key=%s'", cred.accessKey, cred.secretKey);
			}
		}
		return s3Credentials;
	}
	
	public S3FastPathCredentials getS3CredentialsForFastPath(AuthCtx authCtx) throws IOException, DKUSecurityException {				
		return new S3FastPathCredentials(authCtx, params);
	}
	
	/**
	 * Later region calls override earlier ones on the builder. The final precedence is the
	 * override property, then a plain region, then a VPCE or host-derived region, and finally
	 * us-east-1 for a custom endpoint.
	 */
	public void setRegionOrEndpoint(S3ClientBuilder client) throws CodedException {
		final String regionOrEndpoint = params.regionOrEndpoint;
		
		if (params.hasCustomEndpoint()) {
			logger.debug("Setup region for custom endpoint to default");
			// Gives a custom endpoint a region even when none can be derived from its URL below.
			client.region(Region.US_EAST_1);
			
			try {
				// URI.create throws on malformed text, which is reported with the connection's
				// invalid-config code.
				client.endpointOverride(URI.create(regionOrEndpoint));
			} catch (Exception e) {
				throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: error setting endpoint: " + regionOrEndpoint, e);
			}

			Matcher endpointMatcher = ENDPOINT_PATTERN.matcher(regionOrEndpoint);
			// A VPC endpoint has three requirements: the "bucket.vpce-" host form, path style on,
			// and bucket-region switching off.
			if (endpointMatcher.matches()) {
				// An Endpoint for a VPCE
				//	VPC Endpoints are : http://bucket.vpce-xxxx.s3.<region>.vpce.amazonaws.com
				String region = endpointMatcher.group(1);
				
				Matcher endpointWithBucketMatcher = ENDPOINT_PREPENDED_BY_BUCKET_PATTERN.matcher(regionOrEndpoint);
				
				if (!endpointWithBucketMatcher.matches()) {
					throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: aws endpoints must start with \"http[s]://bucket.vpce-\" : " + regionOrEndpoint);
				}
				
				if (!params.usePathMode) {
					throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: please enable \"Use path style\" in order to use an AWS vpc endpoint: " + regionOrEndpoint);
				}
				
				if (params.switchToRegionFromBucket) {
					throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: please disable \"Switch to bucket region\" in order to use an AWS vpc endpoint: " + regionOrEndpoint);
				}
				
				
				// The region captured from the VPCE host is applied only while the VPCE-region
				// property is enabled, which is the default.
				if (StringUtils.isNotBlank(region)) {
					if (params.isRegionOnVpceEnabled()) {
						logger.info("Setting region for VPCE to '" + region + "' for " + getName());
						client.region(Region.of(region));
					} else {
						logger.info("Not setting region for VPCE on " + getName());
					}
				}
				
			} else {
				// Other endpoints: derive the signing region from the host name when possible
				 extractAwsS3EndpointRegion(regionOrEndpoint).ifPresent(r -> {
					 	logger.info("Setting region from AWS S3 endpoint to '" + r + "' for " + getName());
						client.region(Region.of(r));
					 });
			}
		}
		
		// A plain region such as "eu-west-1" is applied as is; it cannot coexist with the
		// custom-endpoint branch above.
		if (params.hasRegion()) {
			Region region = Region.of(regionOrEndpoint);
			client.region(region);
		}
		
		// Applied last, so this property beats every region set earlier.
		String regionOverride = params.overrideClientRegionParam();
		if (StringUtils.isNotBlank(regionOverride)) {
			logger.info("Forcing region to '" + regionOverride + "' for " + getName());
			client.region(Region.of(regionOverride));
		}
	}

	static Optional<String> extractAwsS3EndpointRegion(String endpoint) {
		// parseSigningRegion gives an Optional Region, which is mapped to its id string; it is
		// empty when no region is found.
		return AwsHostNameUtils.parseSigningRegion(endpoint, null).map(Region::id);
	}
	
	/**
	 * Retries once with us-east-1 only when the SDK reports that no provider could supply a
	 * region. Credentials are resolved again for the retry, and any other SDK error is rethrown.
	 */
	public StsClient getStsClient(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
		AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
		try {
			return awsClientBrokerService.createStsClient(getSerializableAwsCredentialsFromConnection(authCtx), params.regionOrEndpoint);
		} catch (SdkClientException sdkClientException) {
			// Setup region US_EAST_1 by default
			if (sdkClientException.getMessage().contains("Unable to load region from any of the providers in the chain")) {
				return awsClientBrokerService.createStsClient(getSerializableAwsCredentialsFromConnection(authCtx), Region.US_EAST_1.id());
			} else {
				throw sdkClientException;
			}
		}
	}
	
	/**
	 * Both keys must be non-blank, otherwise an invalid-config error is raised. The provider keeps
	 * the auth context and this connection alongside the resolved credential.
	 */
	private SerializableAWSCredentialProvider getSerializableAwsCredentialsFromConnection(AuthCtx authCtx) 
				throws CodedException, IOException, DKUSecurityException {
			SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(authCtx, null), SerializableAWSCredential.class);
			if (StringUtils.isBlank(cred.accessKey)) {
				throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: missing accessKey parameter");
			}
			if (StringUtils.isBlank(cred.secretKey)) {
				throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG,
					"Invalid S3 account configuration: missing secretKey parameter");
			}
		return	new SerializableAWSCredentialProvider(authCtx, cred, this);
	}

	
	private S3ClientBuilder getS3ClientBuilder(AuthCtx authCtx) throws CodedException, IOException, DKUSecurityException {
		ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
		// The connection's proxy settings are not applied inside a Spark driver.
		if (!ApplicationConfigurator.isInSparkDriver()){
			ProxyUtils.applyProxySettings(getProxySettings(), httpClientBuilder);
		}
		
		AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
		// Telemetry is applied for a plain region or a null value, not for custom endpoints. An
		// empty string also turns it off, because hasRegion rejects blanks.
		boolean useTelemetry = params.regionOrEndpoint == null || params.hasRegion();

		ClientOverrideConfiguration.Builder clientOverrideConfiguration = ClientOverrideConfiguration.builder();
		if (useTelemetry) {
			awsClientBrokerService.applyTelemetry(clientOverrideConfiguration);
		}
		if (params.useAwsS3V4Signer()) {
			clientOverrideConfiguration.putAdvancedOption(SdkAdvancedClientOption.SIGNER, AwsS3V4Signer.create());
		}
		S3ClientBuilder s3ClientBuilder = awsClientBrokerService.S3ClientBuilder(clientOverrideConfiguration);
		s3ClientBuilder = s3ClientBuilder.httpClientBuilder(httpClientBuilder);
		// With environment credentials no provider is set, so the client builder gets no provider
		// from this connection.
		if (!couldRunWithEnvironmentCredentials(params)) {
			s3ClientBuilder = s3ClientBuilder.credentialsProvider(getSerializableAwsCredentialsFromConnection(authCtx));
		}
		if (params.usePathMode) {
			s3ClientBuilder.forcePathStyle(true);
		}
		// Null means the property is absent or invalid; a service configuration is then not set at
		// all.
		Boolean setChunkedEncoding = params.setsChunkedEncoding();
		if (setChunkedEncoding != null) {
			S3Configuration.Builder s3ConfigurationBuilder = S3Configuration.builder();

			if (setChunkedEncoding != null) {
				s3ConfigurationBuilder.chunkedEncodingEnabled(setChunkedEncoding);
			}

			s3ClientBuilder.serviceConfiguration(s3ConfigurationBuilder.build());
		}
		
		// Cross-region access is always turned on, for every client this builder produces.
		s3ClientBuilder.crossRegionAccessEnabled(true);
		
		// Any failure while setting the region or endpoint, including a CodedException thrown
		// there, is rewrapped with the same invalid-config code and the raw regionOrEndpoint.
		try { 			
			setRegionOrEndpoint(s3ClientBuilder);
		} catch (Exception e) {
			throw new CodedException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: error setting endpoint: " + params.regionOrEndpoint, e);
		}
		return s3ClientBuilder;
	}

	/**
	 * If building fails because no region could be found, it rebuilds with us-east-1 through the
	 * overload below; other SDK errors propagate.
	 */
	public S3Client getS3Client(AuthCtx authCtx) throws CodedException, IOException, DKUSecurityException {
		try {
			return getS3ClientBuilder(authCtx).build();
		} catch (SdkClientException sdkClientException) {
			// Setup region US_EAST_1 by default
			if (sdkClientException.getMessage().contains("Unable to load region from any of the providers in the chain")) {
				return getS3Client(authCtx, Region.US_EAST_1);
			} else {
				throw sdkClientException;
			}
		}
	}
	
	public S3Client getS3Client(AuthCtx authCtx, Region region) throws CodedException, IOException, DKUSecurityException {
		// Setting the region after the builder is assembled overrides whatever setRegionOrEndpoint
		// chose.
		S3ClientBuilder builder = getS3ClientBuilder(authCtx).region(region);
		return builder.build();
	}
		
	/**
	 * Builds a Glue client with its own proxy and region handling. Unlike S3, it has no telemetry,
	 * signer or path-style options.
	 */
	public GlueClient getGlueClient(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
		GlueClientBuilder builder = GlueClient.builder();
		
		if (!ApplicationConfigurator.isInSparkDriver())
			ProxyUtils.addHttpClientBuilderAndApplyProxySettings(getProxySettings(), builder);

		final String region = params.regionOrEndpoint;
		AWSClientBrokerService.setRegionOrEndpoint(region, builder);

		// The keys are resolved here only to check that they are non-blank (as CodedIOException).
		// The provider itself receives the auth context and this connection, not the resolved
		// credential.
		if (!couldRunWithEnvironmentCredentials(params)) {
			SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(authCtx, null), SerializableAWSCredential.class);
			if (StringUtils.isBlank(cred.accessKey)) {
				throw new CodedIOException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: missing accessKey parameter");
			}
			if (StringUtils.isBlank(cred.secretKey)) {
				throw new CodedIOException(ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid S3 account configuration: missing secretKey parameter");
			}
			builder.credentialsProvider(new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, this));
		}
		
		return builder.build();
	}
	
	// the custom endpoint as is, or the endpoint path for a region; null otherwise
	public String getEndpoint() {
		final String regionOrEndpoint = params.regionOrEndpoint;
		if (params.hasCustomEndpoint()) {
			return regionOrEndpoint;
		} else if (params.hasRegion()) {
			Region region = Region.of(regionOrEndpoint);
			// For a plain region this returns the path component of the URI that the SDK's S3
			// metadata gives for the region.
			return new S3ServiceMetadata().endpointFor(region).getPath();
		}
		return null;
	}

	@Override
	protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
		// The secret key is encrypted only when the security settings ask for it. The access key
		// is never encrypted, while the custom provider parameters are always passed to
		// encryptList.
		if (securitySettings.secureSecretKeys) {
			params.secretKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Secret key").build(), params.secretKey);
		}
		CustomDatabaseProperty.encryptList(authCtx, this, params.customAWSCredentialsProviderParams, cryptoService);

	}

	@Override
	protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		// Decryption is not gated on secureSecretKeys, unlike encryptLocalFields. It reads
		// ctx.secretVisibility and ctx.authCtx from the context.
		params.secretKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Secret key").build(), params.secretKey);
		CustomDatabaseProperty.decryptList(this, ctx, params.customAWSCredentialsProviderParams, cryptoService);
	}

	@Override
	public List<String> getProviderTypes() {
		return Lists.newArrayList("S3");
	}
	
	public boolean allowManagedFolders() {
		return this.allowManagedFolders;
	}

	@Override
	public String getHDFSScheme() {
		// Both S3A variants share the "s3a" scheme; EMRFS uses "s3", and NONE has none.
		switch(params.hdfsInterface){
		case S3A:
		case S3A_DATABRICKS:
			return "s3a";
		case EMRFS:
			return "s3";
		case NONE:
			return null;
		}
		return null;
	}

	@Override
	public List<CustomDatabaseProperty> getDkuPropertiesInternal() {
		return params.dkuProperties;
	}

	public com.daltetra.dip.utils.Params getDkuPropertiesAsParams() {
		return CustomDatabaseProperty.toParams(params.dkuProperties);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean allowManagedDatasets() {
		return this.allowManagedDatasets;
	}

	@Override
	public String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey) {
		String bucket;
		if (StringUtils.isNotBlank(params.chbucket)) {
			bucket = params.chbucket;
		} else {
			bucket = params.defaultManagedBucket;
		}
		switch(params.hdfsInterface){
		case S3A:
		case S3A_DATABRICKS:
			return "s3a://" + bucket + PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
		case EMRFS:
			return "s3://" + bucket + PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
		case NONE:
			return null;
		}
		// All four enum cases return above, so this is reached only by a value outside those
		// cases.
		throw new Error("unreachable");
	}
	
	@Override
	public String getPredictionLogsRoot() {
		String bucket;
		if (StringUtils.isNotBlank(params.chbucket)) {
			bucket = params.chbucket;
		} else {
			bucket = StringUtils.defaultIfBlank(params.defaultManagedBucket, "");
		}
		if (StringUtils.isBlank(bucket)) {
			return "s3://" + PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
		} else {
			return "s3://" + PathUtils.makeNotLeadingNoTrailing(bucket) + PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
		}

	}
	/**
	 * Every log call in this class goes through this logger. Being static, it is initialized
	 * before any instance method runs, whatever its position in the file.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.aws.ec2");
	@Override
	public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
		return connectionsTestService.testEC2(authCtx, this);
	}
}
