/*
 * Supplies AWS SDK v1 credentials for a named connection, resolving them again on every
 * getCredentials call with nothing cached between calls. Each call opens or joins a read
 * transaction, builds an auth context from the stored identifier, looks the connection up by name
 * and asks it for fully resolved AWS credentials. The nested classes are the holders handed back
 * to the SDK; the session variant is used only when a session token comes back.
 */
package com.daltetra.dip.connections.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

@Deprecated
public class S3ConnectionAWSSessionCredentialsProvider implements AWSCredentialsProvider {
	
	/**
	 * Turned into a fresh AuthCtx on every getCredentials call.
	 */
	private final String authCtxIdentifier;
	private final String connectionName;
	
	public S3ConnectionAWSSessionCredentialsProvider(String authCtxIdentifier, String connectionName) {
		super();
		this.authCtxIdentifier = authCtxIdentifier;
		this.connectionName = connectionName;
	}

	/**
	 * Empty because getCredentials keeps no state and already fetches current values each time.
	 */
	@Override
	public void refresh() {
	}

	public static class BasicDKUAWSCredentials implements AWSCredentials {
		private final String accessKey;
		private final String secretKey;
		
		public BasicDKUAWSCredentials(String accessKey, String secretKey) {
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}

		@Override
		public String getAWSAccessKeyId() {
			return accessKey;
		}

		@Override
		public String getAWSSecretKey() {
			return secretKey;
		}
	}

	public static class BasicDKUAWSSessionCredentials extends BasicDKUAWSCredentials implements AWSSessionCredentials {
		private final String sessionToken;

		public BasicDKUAWSSessionCredentials(String accessKey, String secretKey, String sessionToken) {
			super(accessKey, secretKey);
			this.sessionToken = sessionToken;
		}

		@Override
		public String getSessionToken() {
			return sessionToken;
		}
	}
	
	@Override
	public AWSCredentials getCredentials() {
		// Beans are looked up per call through SpringUtils, and try-with-resources closes the
		// transaction whichever branch returns.
		TransactionService ts = SpringUtils.getBean(TransactionService.class);
		try (Transaction t = ts.retrieveOrBeginRead()) {
			ConnectionsDAO cdao = SpringUtils.getBean(ConnectionsDAO.class);
			AuthCtxCreationService accs = SpringUtils.getBean(AuthCtxCreationService.class);
			AuthCtx authCtx = accs.create(authCtxIdentifier);
			// The named connection must be an EC2Connection; any other type makes this cast throw
			// ClassCastException.
			EC2Connection conn = (EC2Connection) cdao.getConnection(authCtx, connectionName);
			ConnectionWithAWSAuthCredentials.SerializableAWSCredential sac = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
			// A null token means plain keys, so basic credentials are returned; otherwise all
			// three values go into session credentials.
			if (sac.sessionToken == null) {
				return new BasicDKUAWSCredentials(sac.accessKey, sac.secretKey);
			} else {
				return new BasicDKUAWSSessionCredentials(sac.accessKey, sac.secretKey, sac.sessionToken);
			}
		} catch (IOException | DKUSecurityException e) {
			// The SDK method declares no checked exceptions, so I/O and security failures are
			// rethrown unchecked with the cause kept.
			throw new RuntimeException("Failed to get AWS credentials", e);
		}
	}
}
