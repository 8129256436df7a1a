/*
 * Does the same credential resolution as the unshaded V2 provider, but implements the relocated
 * AWS SDK v2 interface under the shaded package, so it can be handed to code built on that copy.
 * The auth context and connection are fixed at construction. Each resolveCredentials call opens or
 * joins a read transaction, asks the connection for fully resolved AWS credentials and wraps them
 * as basic or session credentials.
 */
package com.daltetra.dip.connections.aws;

import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

import java.io.IOException;

public class ShadedS3ConnectionAWSSessionCredentialsProviderV2 implements AwsCredentialsProvider {
    private final AuthCtx authCtx;
    private final DSSConnection connection;

    public ShadedS3ConnectionAWSSessionCredentialsProviderV2(AuthCtx authCtx, DSSConnection connection) {
        super();
        this.authCtx = authCtx;
        this.connection = connection;
    }

    @Override
    public AwsCredentials resolveCredentials() {
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = ts.retrieveOrBeginRead()) {
            // Nothing is cached here; each call asks the connection again.
            ConnectionWithAWSAuthCredentials.SerializableAWSCredential sac = connection
                    .getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                            ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            // No session token means basic keys; a token present yields session credentials
            // carrying all three values.
            if (sac.sessionToken == null) {
                return AwsBasicCredentials.create(sac.accessKey, sac.secretKey);
            } else {
                return AwsSessionCredentials.create(sac.accessKey, sac.secretKey, sac.sessionToken);
            }
        } catch (IOException | DKUSecurityException e) {
            // Checked I/O and security failures are wrapped because resolveCredentials declares
            // none.
            throw new RuntimeException("Failed to get AWS credentials", e);
        }
    }
}
