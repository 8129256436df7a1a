/*
 * Turns a connection's stored AWS settings into a concrete access key, secret key and optional
 * session token. Implementers supply the raw settings through getIAWSAuthNonResolvedParams, and
 * getResolvedCredential switches on their mode: a reflectively loaded provider class, a stored key
 * pair decrypted or taken from the user's own credential, the default environment chain, or an STS
 * assume-role call. The result is a SerializableAWSCredential that converts to SDK v1, shaded v2
 * or unshaded v2 credential objects. Implementers must also extend DSSConnection, since resolution
 * casts this to one.
 */
package com.daltetra.dip.connections;

import com.amazonaws.auth.AWSCredentials;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.aws.S3ConnectionAWSSessionCredentialsProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.identity.spi.AwsSessionCredentialsIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public interface ConnectionWithAWSAuthCredentials extends ConnectionWithEncryptedFields {
	
	/**
	 * Mutable holder of a resolved credential; each conversion builds session credentials when
	 * sessionToken is non-null and basic ones when it is null, and expirationTime stays 0 unless
	 * withExpirationTime is called.
	 */
	public static class SerializableAWSCredential {
		public String accessKey;
		public String secretKey;
		public String sessionToken;
		
		public long expirationTime;
		
		public SerializableAWSCredential() {
		}
		
		public SerializableAWSCredential(String accessKey, String secretKey, String sessionToken) {
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.sessionToken = sessionToken;
		}
		
		/**
		 * Sets the field on this same instance and returns it, so it can be chained onto a
		 * constructor.
		 */
		public SerializableAWSCredential withExpirationTime(long expirationTime) {
			this.expirationTime = expirationTime;
			return this;
		}
		
		public AWSCredentials toAWSCredentialsUnshadedSDK1() {
			if (sessionToken == null)  {
				return new S3ConnectionAWSSessionCredentialsProvider.BasicDKUAWSCredentials(accessKey, secretKey);
			} else {
				return new S3ConnectionAWSSessionCredentialsProvider.BasicDKUAWSSessionCredentials(accessKey, secretKey, sessionToken);
			}
		}
		
		public AwsCredentials toAWSCredentials() {
			if (sessionToken == null)  {
				return AwsBasicCredentials.create(accessKey, secretKey);
			} else {
				return AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
			}
		}
		
		/**
		 * Same basic-or-session choice as toAWSCredentials, but returning the unshaded SDK types
		 * instead of the shaded ones.
		 */
		public software.amazon.awssdk.auth.credentials.AwsCredentials toUnshadedAWSCredentials() {
			if (sessionToken == null)  {
				return software.amazon.awssdk.auth.credentials.AwsBasicCredentials.create(accessKey, secretKey);
			} else {
				return software.amazon.awssdk.auth.credentials.AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
			}
		}
	}
	
	/**
	 * getResolvedCredential creates a fresh instance per resolution through its no-argument
	 * constructor, then calls setConnection, setParams and finally get, so get can rely on both
	 * being set.
	 */
	public interface AWSConnectionCredentialsProvider {
		void setConnection(ConnectionWithAWSAuthCredentials connection);
		void setParams(List<AbstractSQLConnection.CustomDatabaseProperty> params);
		SerializableAWSCredential get(AuthCtx authCtx);
	}
	
	/**
	 * KEYPAIR is the only mode that mustResolveAWSAuthOnDSSHost reports as not needing resolution
	 * on the DSS host.
	 */
	enum AWSCredentialMode {
		KEYPAIR,
		ENVIRONMENT,
		STS_ASSUME_ROLE,
		CUSTOM_PROVIDER
	}
	
	public interface IAWSAuthParams {
		
		public AWSCredentialMode getCredentialsMode();

		public String getAccessKey();
		public String getSecretKey();
		// Only with STS_ASSUME_ROLE credential mode
		public String getStsRoleToAssume();
		public String getStsEndpoint();
		public String getStsAssumeDurationSeconds();
		public String getStsAssumeExternalId();

		public String getCustomAWSCredentialsProviderClass();
		public List<AbstractSQLConnection.CustomDatabaseProperty> getCustomAWSCredentialsProviderParams();
	}
	
	public static class AWSAuthParams extends DSSConnection.DkuConnectionParams implements IAWSAuthParams {
		public AWSCredentialMode credentialsMode = AWSCredentialMode.KEYPAIR;
		public String accessKey;
		public String secretKey;
		public String stsRoleToAssume;
		public String stsEndpoint;
		public String stsAssumeDurationSeconds;
		public String stsAssumeExternalId;
		
		public String customAWSCredentialsProviderClass;
		public List<AbstractSQLConnection.CustomDatabaseProperty> customAWSCredentialsProviderParams = new ArrayList<>();
		
		@Override
		public AWSCredentialMode getCredentialsMode() {
			return credentialsMode;
		}
		
		@Override
		public String getAccessKey() {
			return accessKey;
		}
		
		@Override
		public String getSecretKey() {
			return secretKey;
		}

		@Override
		public String getStsRoleToAssume() {
			return stsRoleToAssume;
		}

		@Override
		public String getStsEndpoint() {
			return stsEndpoint;
		}

		@Override
		public String getStsAssumeDurationSeconds() {
			return stsAssumeDurationSeconds;
		}
		
		@Override
		public String getStsAssumeExternalId() {
			return stsAssumeExternalId;
		}

		@Override
		public String getCustomAWSCredentialsProviderClass() {
			return customAWSCredentialsProviderClass;
		}

		@Override
		public List<AbstractSQLConnection.CustomDatabaseProperty> getCustomAWSCredentialsProviderParams() {
			return customAWSCredentialsProviderParams;
		}
	}
	
	@NonNull 
	public IAWSAuthParams getIAWSAuthNonResolvedParams();
	
	public ProxySettings getProxySettingsFromConnection();

	public DSSConnection.CredentialsMode getCredentialsMode();
	
	/**
	 * Every mode except KEYPAIR gives true; a mode outside the four listed ends in an Error.
	 */
	default public boolean mustResolveAWSAuthOnDSSHost() {
		IAWSAuthParams params = getIAWSAuthNonResolvedParams();

		switch (params.getCredentialsMode()) {
		case CUSTOM_PROVIDER:
			return true;
		case KEYPAIR:
			return false;
		case ENVIRONMENT:
			return true;
		case STS_ASSUME_ROLE:
			return true;
		default:
			throw new Error("Unsupported credentials mode:" + params.getCredentialsMode());
		}
	}
	
	default public SerializableAWSCredential getResolvedCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
		// The connection's type and name label the decryption contexts and drive the per-user
		// credential lookup below.
		DSSConnection connection = (DSSConnection) this;
		IAWSAuthParams params = getIAWSAuthNonResolvedParams();
		
		switch (params.getCredentialsMode()) {
		case CUSTOM_PROVIDER:
			// A blank class name is refused before the try, so it surfaces as DKUSecurityException
			// rather than wrapped.
			if (StringUtils.isBlank(params.getCustomAWSCredentialsProviderClass())) {
				throw new DKUSecurityException("AWS credentials provider class not given");
			}
			// Any Throwable from loading, constructing or calling the provider, including its own
			// exceptions, is rethrown as a RuntimeException with the cause attached.
			try {
				Class<?> clazz = Class.forName(params.getCustomAWSCredentialsProviderClass());
				com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials.AWSConnectionCredentialsProvider resolver = (com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials.AWSConnectionCredentialsProvider) clazz.getDeclaredConstructor().newInstance();
				resolver.setConnection(this);
				resolver.setParams(params.getCustomAWSCredentialsProviderParams());
				return resolver.get(ctx.authCtx);
			} catch (Throwable t) {
				throw new RuntimeException("Failed to resolve connection settings", t);
			}
		case KEYPAIR:
			SerializableAWSCredential ret = new SerializableAWSCredential();
			// The connection-level mode picks the key pair's source: GLOBAL decrypts the stored
			// keys, each context tagged with its field name, and PER_USER maps the calling user's
			// stored user and password to access and secret key; any other mode returns null keys.
			switch (getCredentialsMode()) {
			case GLOBAL:
				PasswordEncryptionService symetricCryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
				ret.accessKey =  symetricCryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(connection.type, connection.name).field("Access key").build(), params.getAccessKey());
				ret.secretKey =  symetricCryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(connection.type, connection.name).field("Secret key").build(), params.getSecretKey());
				break;
			case PER_USER:
				ICredentialsService.BasicCredential bcc = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(connection, ctx);
				ret.accessKey = bcc.user;
				ret.secretKey = bcc.password;
				break;
			default:
				break;
			}
			return ret;
		case ENVIRONMENT:
			// Within this case the mode is already ENVIRONMENT, so in effect the process type
			// decides; the chain's session token is kept only when it yields session credentials.
			if (couldRunWithEnvironmentCredentials(params)) {
				DefaultCredentialsProvider credentialsProviderChain = DefaultCredentialsProvider.create();
				AwsCredentials awsCredentials = credentialsProviderChain.resolveCredentials();
				if (awsCredentials instanceof AwsSessionCredentialsIdentity) {
					return new SerializableAWSCredential(awsCredentials.accessKeyId(), awsCredentials.secretAccessKey(), ((AwsSessionCredentialsIdentity)awsCredentials).sessionToken());
				} else {
					return new SerializableAWSCredential(awsCredentials.accessKeyId(), awsCredentials.secretAccessKey(), null);
				}
			} else {
				throw new IOException("Resolving credentials from environment is not supported");
			}
		case STS_ASSUME_ROLE:
			// Variables resolved for this connection and user go to the assume-role helper with
			// the role, external id, duration string and endpoint.
			VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndUser(connection, ctx.authCtx);
			return AWSCredentialsHelper.getCredentialForAssumeRole(ctx.authCtx, connection.name,
					params.getStsRoleToAssume(), 
					params.getStsAssumeExternalId(),
					params.getStsAssumeDurationSeconds(), 
					params.getStsEndpoint(),
					vc);
		default:
			throw new Error("Unsupported credentials mode:" + params.getCredentialsMode());
		}
	}
	
	default public boolean actuallyHasAWSAuthCredentials() {
		return true;
	}

	DKULogger logger = DKULogger.getLogger("dku.aws");
	
	/**
	 * Only BACKEND, FEK, JEK, CAK, APIMAIN and EVENTSERVER processes may read credentials from the
	 * environment, and only in ENVIRONMENT mode; every other process type gets false.
	 */
	default boolean couldRunWithEnvironmentCredentials(IAWSAuthParams params) {
		switch (ApplicationConfigurator.getProcessType()) {
		case BACKEND:
		case FEK:
		case JEK:
		case CAK:
		case APIMAIN:
		case EVENTSERVER:
			return params.getCredentialsMode() == AWSCredentialMode.ENVIRONMENT;
		default:
			return false;
		}
	}
}
