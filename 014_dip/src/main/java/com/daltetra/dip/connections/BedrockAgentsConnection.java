/*
 * Defines an LLM connection type for the AWS Bedrock agent-core control plane that holds no
 * secrets of its own. Its credentials come from another connection, named in params.s3Connection
 * and looked up as an EC2Connection. The connection test checks that a region is set, builds a
 * control-plane client from the borrowed credentials and the resolved network settings, and issues
 * two one-item list calls. It reports success only if both calls return.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesRequest;

import java.io.IOException;
import java.sql.SQLException;

public class BedrockAgentsConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> {

    public static final String connectionType = "BedrockAgents";

    /**
     * This connection only reaches a remote service, so writes, managed datasets, managed folders
     * and knowledge banks are all switched off.
     */
    public BedrockAgentsConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
    }

    public static class Params extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        /**
         * Name of the connection whose AWS credentials this one borrows. Region must be non-blank
         * for the connection test to proceed.
         */
        public String s3Connection;
        public String region;
        public boolean trustAnySSLCertificate;
    }

    public Params params = new Params();

    public String getType() {
        return connectionType;
    }

    /**
     * Expands variables in the borrowed connection name and in the region.
     */
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        this.params.s3Connection = vc.expand(this.params.s3Connection);
        this.params.region = vc.expand(this.params.region);
    }

    /**
     * Left empty because no credential is stored on this connection, so there is nothing local to
     * encrypt or decrypt.
     */
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
    }

    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Credentials are resolved from the named connection, read as an EC2Connection, with a
        // fresh resolution context built from the caller's. clazz.cast throws ClassCastException
        // if clazz cannot hold the resulting SerializableAWSCredential.
        EC2Connection ec2Connection = ConnectionsDAO.get().getMandatoryConnectionAs(ctx.authCtx, params.s3Connection, EC2Connection.class);
        return clazz.cast(ec2Connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(ctx), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class));
    }

    public AwsCredentialsProvider getCredentialsProvider(AuthCtx authCtx){
        // The provider wraps this connection together with the caller's auth context.
        return new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, this);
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
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Checked before any client is built, so a blank region fails fast with the connection
        // name in the message.
        if (params.region == null || params.region.isBlank()) {
            throw new IllegalArgumentException("Missing AWS region on Bedrock Agents connection " + name);
        }
        AWSClientBrokerService broker = SpringUtils.getBean(AWSClientBrokerService.class);
        AwsCredentialsProvider credentialsProvider = getCredentialsProvider(authCtx);
        HTTPBasedLLMNetworkSettings networkSettings = getResolvedHTTPNetworkSettings(authCtx);
        // The same queryTimeoutMS value is passed for both timeout arguments of the HTTP client
        // builder.
        int timeout = networkSettings.queryTimeoutMS;
        try(BedrockAgentCoreControlClient core = broker.createBedrockAgentCoreControlClientBuilder(broker.getHttpClientBuilder(getProxySettings(), timeout, timeout, params.trustAnySSLCertificate),
                AWSClientUtils.createRetryStrategy(networkSettings), Region.of(params.region))
                .credentialsProvider(credentialsProvider).build()) {
            // maxResults(1) keeps both probes small. An exception from either call propagates, so
            // the result below is only built when both succeed; try-with-resources closes the
            // client either way.
            core.listHarnesses(ListHarnessesRequest.builder().maxResults(1).build());
            core.listAgentRuntimes(ListAgentRuntimesRequest.builder().maxResults(1).build());
        }
        ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();
        result.connectionOK = true;
        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.bedrockagents");
}
