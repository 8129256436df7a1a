package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class DynamoDBConnectionWrapper implements Closeable {
    public final DynamoDBConnection connection;
    public final DynamoDbClient client;

    /**
     * The connection is looked up as the given auth context and must be a DynamoDBConnection.
     * Lookup failures propagate from ConnectionsDAO.
     */
    public static DynamoDBConnectionWrapper get(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException, CodedException {
        ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        DynamoDBConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, DynamoDBConnection.class);
        return new DynamoDBConnectionWrapper(authCtx, conn);
    }

    public DynamoDBConnectionWrapper(AuthCtx authCtx, DynamoDBConnection conn) throws IOException, DKUSecurityException, CodedException {
        this.connection = conn;

        // The client is built in the constructor, so configuration and credential errors surface
        // when the wrapper is created, not on first use.
        this.client = buildClient(authCtx, conn);
    }

    @Override
    public void close() throws IOException {
        // Closing the SDK client leaves this wrapper unusable for further calls.
        client.close();
    }

    public void testConnection() {
        // Listing at most one table is a cheap round trip. The result is ignored, and only whether
        // the call throws matters.
        client.listTables( r -> {
                    r.limit(1);
                }
        );
    }

    private DynamoDbClient buildClient(AuthCtx authCtx, DynamoDBConnection conn) throws DKUSecurityException, IOException, CodedException {
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        // The builder comes from the broker service. The methods below add credentials, region and
        // endpoint on top of whatever it already carries.
        DynamoDbClientBuilder dynamoDbClientBuilder = awsClientBrokerService.createDynamoDbClientBuilder();

        switch (conn.params.mode) {
            case WEBSERVICE:
                return buildWebServiceClient(authCtx, conn, conn.params.regionOrEndpoint, dynamoDbClientBuilder);
            case LOCAL:
                return buildLocalClient(authCtx, conn, dynamoDbClientBuilder);
            default:
                // A mode other than WEBSERVICE or LOCAL cannot produce a client and is rejected
                // here.
                throw new IllegalStateException("Unexpected DynamoDB connection mode: " + conn.params.mode);
        }
    }

    private DynamoDbClient buildWebServiceClient(AuthCtx authCtx, DynamoDBConnection conn, String regionOrEndpoint, DynamoDbClientBuilder dynamoDbClientBuilder) throws DKUSecurityException, IOException, CodedException {
        // When default credentials are requested, no provider is set here, and the builder keeps
        // its own credential setup.
        if(!conn.params.useDefaultCredentials) {
            StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(getBasicAWSCredentials(authCtx, conn));
            dynamoDbClientBuilder.credentialsProvider(credentialsProvider);
        }
        // Report an invalid region or endpoint as a connection configuration error
        try {
            AWSClientBrokerService.setRegionOrEndpoint(regionOrEndpoint, dynamoDbClientBuilder);
        } catch (Exception e) {
            // Any failure while applying the value is reported as an invalid-config coded error,
            // with the offending value in the message.
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_DYNAMODB_INVALID_CONFIG, "Error setting up client. Invalid endpoint or region: "+ regionOrEndpoint, e);
        }

        return dynamoDbClientBuilder.build();
    }

    private DynamoDbClient buildLocalClient(AuthCtx authCtx, DynamoDBConnection conn, DynamoDbClientBuilder dynamoDbClientBuilder) throws DKUSecurityException, IOException, CodedException {
        URI endpoint;
        try {
            endpoint = new URI("http://"+ conn.params.hostname +":"+ conn.params.port);
        } catch (URISyntaxException e) {
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_DYNAMODB_INVALID_CONFIG, "Error setting up client. Invalid endpoint: http://"+ conn.params.hostname +":"+ conn.params.port, e);
        }

        if(!conn.params.useDefaultCredentials){
            dynamoDbClientBuilder.credentialsProvider(StaticCredentialsProvider.create(getBasicAWSCredentials(authCtx, conn)));
        }
        // The SDK client needs a region to sign requests, so a fixed one is set. Requests still go
        // to the overridden local endpoint.
        return dynamoDbClientBuilder
                .endpointOverride(endpoint)
                .region(Region.EU_WEST_3)
                .build()
        ;
    }

    /**
     * The resolved credential's user field is used as the access key and its password as the
     * secret key. Both must be non-blank before the static credentials are built.
     */
    private AwsBasicCredentials getBasicAWSCredentials(AuthCtx authCtx, DynamoDBConnection conn) throws DKUSecurityException, IOException {
        ICredentialsService.BasicCredential cred = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
        checkNotBlank(cred.user, "missing access key for connection %s", conn.name);
        checkNotBlank(cred.password, "missing secret key for connection %s", conn.name);
        return AwsBasicCredentials.create(cred.user, cred.password);
    }


    /**
     * For err "missing access key for connection %s" and arg "ddb1", the thrown message names
     * connection ddb1.
     */
    private static void checkNotBlank(String str, String err, String arg) {
        if(StringUtils.isBlank(str)) {
            throw ErrorContext.iaef(err, arg);
        }
    }

    /**
     * This uses the same logger category as DynamoDBDatasetHandler.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.dynamodb");
}
