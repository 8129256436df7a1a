/*
 * Supplies AWS SDK v2 credentials for a connection, resolving them anew on every
 * resolveCredentials call. One constructor takes an identifier and connection name, and the auth
 * context and connection are then looked up on first use and reused; the other takes an AuthCtx
 * and DSSConnection already in hand. Each call runs inside a read transaction and returns basic or
 * session credentials depending on whether a session token came back.
 */
package com.daltetra.dip.connections.aws;

import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class S3ConnectionAWSSessionCredentialsProviderV2 implements AwsCredentialsProvider {
	
	private final String identifier;
	/**
	 * Null until first use when the identifier constructor is chosen; set together with connection
	 * under the lock.
	 */
	private AuthCtx authCtx;
	private final String connectionName;
	private DSSConnection connection;
	
	public S3ConnectionAWSSessionCredentialsProviderV2(String identifier, String connection) {
		super();
        this.identifier = identifier;
        this.connectionName = connection;
	}

    public S3ConnectionAWSSessionCredentialsProviderV2(AuthCtx authCtx, DSSConnection connection) {
        this.authCtx = authCtx;
        this.identifier = null;
        this.connectionName = null;
        this.connection = connection;
    }
    
	@Override
	public AwsCredentials resolveCredentials() {
	    TransactionService ts = SpringUtils.getBean(TransactionService.class);
		try (Transaction t = ts.retrieveOrBeginRead()) {
		    // Locking on this keeps two concurrent first calls from each building their own
		    // context and connection pair.
		    synchronized (this) {
		        if (connection == null &&  authCtx == null) {
		            assert(identifier != null);
		            assert(connectionName != null);
		            ConnectionsDAO cdao = SpringUtils.getBean(ConnectionsDAO.class);
		            AuthCtxCreationService accs = SpringUtils.getBean(AuthCtxCreationService.class);
		            authCtx = accs.create(identifier);
		            connection = cdao.getConnection(authCtx, connectionName);
		        }
		    }
		    // The connection object is reused, but its credentials are resolved again on every
		    // call.
		    ConnectionWithAWSAuthCredentials.SerializableAWSCredential sac = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            if (sac.sessionToken == null) {
                return AwsBasicCredentials.create(sac.accessKey, sac.secretKey);
            } else {
                return AwsSessionCredentials.create(sac.accessKey, sac.secretKey, sac.sessionToken);
            }
		} catch (IOException | DKUSecurityException e) {
			throw new RuntimeException("Failed to get AWS credentials", e);
		}
	}
}
