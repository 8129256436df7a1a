package com.daltetra.dip.connections.aws;

import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.amazonaws.auth.AWSCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.auth.AWSCredentialsProvider;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicAWSCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicSessionCredentials;

import java.io.IOException;

/**
 * Same resolution as ShadedS3ConnectionAWSSessionCredentialsProviderV2, for the clients of the
 * relocated AWS SDK v1: the credentials of the connection are resolved again on every call.
 */
public class S3ConnectionShadedAWSSessionCredentialsProvider implements AWSCredentialsProvider {
    private final AuthCtx authCtx;
    private final DSSConnection connection;

    public S3ConnectionShadedAWSSessionCredentialsProvider(AuthCtx authCtx, DSSConnection connection) {
        this.authCtx = authCtx;
        this.connection = connection;
    }

    @Override
    public AWSCredentials getCredentials() {
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = ts.retrieveOrBeginRead()) {
            ConnectionWithAWSAuthCredentials.SerializableAWSCredential sac = connection
                    .getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                            ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            if (sac.sessionToken == null) {
                return new BasicAWSCredentials(sac.accessKey, sac.secretKey);
            } else {
                return new BasicSessionCredentials(sac.accessKey, sac.secretKey, sac.sessionToken);
            }
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException("Failed to get AWS credentials", e);
        }
    }

    /**
     * Nothing to do: every getCredentials call resolves the credentials again.
     */
    @Override
    public void refresh() {
    }
}
