/*
 * Tests whether a configured external connection works, one method per connection kind, and
 * reports the outcome as a result object instead of throwing. Most tests follow the same path:
 * check required parameters, build the connection's own client, make one cheap remote call, and
 * map each kind of failure to a typed result. The result classes share the base flag and error
 * fields; some add a warning flag, a config-vs-connection split or facts learned during the test
 * (driver version, topics, queues, cluster info). The generic entry point, test, hands the service
 * to the connection, which calls back into the matching method here, then strips the answer to the
 * base fields. PostgreSQL and every LLM provider reuse shared helpers (testSQL_NOTRANSACTION,
 * testLLMConnection), so changing a helper changes several connection kinds at once.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.analysis.ml.vectorstore.AzureAISearchRestClient;
import com.daltetra.dip.analysis.ml.vectorstore.MilvusRestClient;
import com.daltetra.dip.analysis.ml.vectorstore.PineconeRestClient;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.AzureAISearchConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithDatabricksCredentials;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksAgentsConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.GoogleUserAgentBuilder;
import com.daltetra.dip.connections.HuggingFaceInferenceAPIConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.connections.MilvusConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.MosaicMLConnection;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.OpenAPIConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLDriverLoader;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.connections.ServiceNowConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.dynamodb.DynamoDBConnectionWrapper;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchHttpClient;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchUtils;
import com.daltetra.dip.datasets.fs.AzureBlobModel;
import com.daltetra.dip.datasets.fs.GCSclient;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.datasets.mongodb.MongoDBConnectionWrapper;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.mira.infras.azure.AzureResourceManagementClient;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient;
import com.daltetra.dip.mira.infras.salesforce.SalesforceData360Client;
import com.daltetra.dip.mira.infras.salesforce.SalesforceHttpClient;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.streaming.endpoints.kafka.JSONKafkaFormat;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatDeserializer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.dss.shadelib.org.apache.iceberg.exceptions.NoSuchNamespaceException;
import com.daltetra.dss.shadelib.org.apache.iceberg.hadoop.HadoopCatalog;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsServiceException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.error.platform.NotFound;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.catalog.VolumeInfo;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.catalog.VolumesAPI;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Spring-managed singleton holding no per-call state; every test method builds and closes its own
 * clients, so concurrent tests on different connections do not share resources through this
 * object.
 */
@Service
public class ConnectionsTestService {

    /**
     * Used only by testSQL_NOTRANSACTION to list the datasets of a project inside a read
     * transaction.
     */
    @Autowired
    private DatasetsDAO dao;

    /**
     * Passed to decryptFields before tests that read secret parameters, so the checks and clients
     * below see decrypted values rather than stored ciphertext.
     */
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Supplies the read transaction that testSQL_NOTRANSACTION needs while listing project
     * datasets through the DAO.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Feeds GoogleUserAgentBuilder when testGCS creates its storage client.
     */
    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Lets testLLMConnection confirm that the Python code environment set for PII detection exists
     * before any model is called.
     */
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Base outcome of a test: connectionOK is the verdict, connectionErrorMsg the readable text
     * and connectionError the structured error. Some subclasses also put warning or success notes
     * in connectionErrorMsg while connectionOK stays true.
     */
    public static class ConnectionTestResult {
        public boolean connectionOK;
        public String connectionErrorMsg;
        public SerializedError connectionError;

        /**
         * Builds a fresh base-class copy with only the three shared fields, so subclass extras
         * such as topics, driver version or warning flags are dropped from what the generic test
         * entry point returns.
         */
        public ConnectionTestResult restrict() {
            ConnectionTestResult ctr = new ConnectionTestResult();
            ctr.connectionOK = this.connectionOK;
            ctr.connectionErrorMsg = this.connectionErrorMsg;
            ctr.connectionError = this.connectionError;
            return ctr;
        }
    }

    /**
     * Result for JDBC connections, adding an optional payload of probe data, a warning text and
     * the driver version reported by the opened connection.
     */
    public static class SQLConnectionTestResult extends ConnectionTestResult {
        public JsonObject testPayload;

        /**
         * Left null by the generic SQL test; testPostgreSQL fills it when a PostgreSQL extension
         * is missing.
         */
        public String connectionWarningMsg;

        /**
         * Filled only on success, from the wrapper's getVersion once the test connection has been
         * used.
         */
        public com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper.DriverVersion version;

        /**
         * Success factory; testPayload stays null unless the listTableTypes property asked for the
         * table-type probe.
         */
        public static SQLConnectionTestResult ok(JsonObject testPayload, com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper.DriverVersion version) {
            SQLConnectionTestResult result = new SQLConnectionTestResult();
            result.connectionOK = true;
            result.testPayload = testPayload;
            result.version = version;
            return result;
        }

        /**
         * Failure factory that keeps both the structured error and a message that joins the
         * messages of the whole cause chain.
         */
        public static SQLConnectionTestResult error(Exception e) {
            SQLConnectionTestResult result = new SQLConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            result.connectionOK = false;
            return result;
        }

        /**
         * Wraps a driver-loading failure in a coded exception, so a driver named
         * org.example.Driver yields a message starting "Failed to load JDBC driver
         * (org.example.Driver): " with the original throwable as cause.
         */
        public static SQLConnectionTestResult errorFailedToLoadDriver(String driver, Throwable e) {
            return error(new CodedException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Failed to load JDBC driver (" + driver + "): ", e));
        }
    }

    /**
     * PostgreSQL result carrying the installed versions of the PostGIS and pgvector extensions,
     * each null when not found or not checked.
     */
    public static class PostgreSQLConnectionTestResult extends SQLConnectionTestResult{
        public String postGISversion;
        public String pgvectorVersion;

        /**
         * Copies all six fields of the generic SQL result so testPostgreSQL can start from the
         * shared JDBC test and then add extension facts and warnings.
         */
        public PostgreSQLConnectionTestResult(SQLConnectionTestResult sqlTestResult) {
            connectionOK = sqlTestResult.connectionOK;
            connectionError = sqlTestResult.connectionError;
            connectionErrorMsg = sqlTestResult.connectionErrorMsg;
            testPayload = sqlTestResult.testPayload;
            connectionWarningMsg = sqlTestResult.connectionWarningMsg;
            version = sqlTestResult.version;
        }
    }

    /**
     * Result for AWS-style tests; a warning still counts as a working connection, and its text
     * travels in connectionErrorMsg.
     */
    public static class EC2LikeConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static EC2LikeConnectionTestResult ok() {
            EC2LikeConnectionTestResult result = new EC2LikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        /**
         * Warning factory: connectionOK is true, so callers must read connectionWarning to tell a
         * warning from a clean pass.
         */
        public static EC2LikeConnectionTestResult warn(String msg) {
            EC2LikeConnectionTestResult result = new EC2LikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        /**
         * String-only failure: no structured error is attached, only the message.
         */
        public static EC2LikeConnectionTestResult error(String msg) {
            EC2LikeConnectionTestResult result = new EC2LikeConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        /**
         * Failure from an exception, attaching both the structured error and the message joined
         * with its causes.
         */
        public static EC2LikeConnectionTestResult error(Exception e) {
            EC2LikeConnectionTestResult result = new EC2LikeConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for the Databricks volume test; it has no exception factory, so failures reach it as
     * plain messages.
     */
    public static class DatabricksLikeConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static DatabricksLikeConnectionTestResult ok() {
            DatabricksLikeConnectionTestResult result = new DatabricksLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        /**
         * Warning factory used when the connection works but the managed-dataset volume is missing
         * or unset.
         */
        public static DatabricksLikeConnectionTestResult warn(String msg) {
            DatabricksLikeConnectionTestResult result = new DatabricksLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DatabricksLikeConnectionTestResult error(String msg) {
            DatabricksLikeConnectionTestResult result = new DatabricksLikeConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }
    }

    /**
     * Result for Azure tests; containerOK reports separately whether the tested blob container
     * exists, so a reachable account with a missing container is connectionOK true and containerOK
     * false.
     */
    public static class AzureLikeConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;
        public boolean containerOK;

        /**
         * Success factory whose argument becomes containerOK; testAzureML_NT passes false because
         * it checks no container.
         */
        public static AzureLikeConnectionTestResult ok(boolean exists) {
            AzureLikeConnectionTestResult result = new AzureLikeConnectionTestResult();
            result.connectionOK = true;
            result.containerOK = exists;
            return result;
        }

        /**
         * Warning factory: connection usable, container not confirmed, so containerOK is forced to
         * false.
         */
        public static AzureLikeConnectionTestResult warn(String msg) {
            AzureLikeConnectionTestResult result = new AzureLikeConnectionTestResult();
            result.connectionOK = true;
            result.containerOK = false;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static AzureLikeConnectionTestResult error(String msg) {
            AzureLikeConnectionTestResult result = new AzureLikeConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static AzureLikeConnectionTestResult error(Exception e) {
            AzureLikeConnectionTestResult result = new AzureLikeConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for Google-based tests (GCS and Vertex AI model deployment); a missing managed bucket
     * is reported as a warning, not a failure.
     */
    public static class GCSLikeConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static GCSLikeConnectionTestResult ok() {
            GCSLikeConnectionTestResult result = new GCSLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static GCSLikeConnectionTestResult warn(String msg) {
            GCSLikeConnectionTestResult result = new GCSLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static GCSLikeConnectionTestResult error(String msg) {
            GCSLikeConnectionTestResult result = new GCSLikeConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static GCSLikeConnectionTestResult error(Exception e) {
            GCSLikeConnectionTestResult result = new GCSLikeConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for SharePoint Online; missing parameters are failures from error(String) and client
     * failures come through error(Exception).
     */
    public static class SharePointOnlineLikeConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static SharePointOnlineLikeConnectionTestResult ok() {
            SharePointOnlineLikeConnectionTestResult result = new SharePointOnlineLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static SharePointOnlineLikeConnectionTestResult warn(String msg) {
            SharePointOnlineLikeConnectionTestResult result = new SharePointOnlineLikeConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static SharePointOnlineLikeConnectionTestResult error(String msg) {
            SharePointOnlineLikeConnectionTestResult result = new SharePointOnlineLikeConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static SharePointOnlineLikeConnectionTestResult error(Exception e) {
            SharePointOnlineLikeConnectionTestResult result = new SharePointOnlineLikeConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for the Databricks model deployment test, following the same ok, warn and error shape
     * as the other warning-capable results.
     */
    public static class DatabricksModelDeploymentConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static DatabricksModelDeploymentConnectionTestResult ok() {
            DatabricksModelDeploymentConnectionTestResult result = new DatabricksModelDeploymentConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static DatabricksModelDeploymentConnectionTestResult warn(String msg) {
            DatabricksModelDeploymentConnectionTestResult result = new DatabricksModelDeploymentConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DatabricksModelDeploymentConnectionTestResult error(String msg) {
            DatabricksModelDeploymentConnectionTestResult result = new DatabricksModelDeploymentConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DatabricksModelDeploymentConnectionTestResult error(Exception e) {
            DatabricksModelDeploymentConnectionTestResult result = new DatabricksModelDeploymentConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for the Databricks agents test, same shape as the model deployment result.
     */
    public static class DatabricksAgentsConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static DatabricksAgentsConnectionTestResult ok() {
            DatabricksAgentsConnectionTestResult result = new DatabricksAgentsConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static DatabricksAgentsConnectionTestResult warn(String msg) {
            DatabricksAgentsConnectionTestResult result = new DatabricksAgentsConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DatabricksAgentsConnectionTestResult error(String msg) {
            DatabricksAgentsConnectionTestResult result = new DatabricksAgentsConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DatabricksAgentsConnectionTestResult error(Exception e) {
            DatabricksAgentsConnectionTestResult result = new DatabricksAgentsConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for MongoDB that separates a bad configuration (configOK false) from a server that
     * cannot be reached or refuses a command (configOK true, connectionOK false).
     */
    public static class MongoDBConnectionTestResult extends ConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;

        public int sequenceId;

        public static MongoDBConnectionTestResult ok() {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        /**
         * Configuration failure: both flags false and the text goes in configErrorMsg, not
         * connectionErrorMsg.
         */
        public static MongoDBConnectionTestResult configError(String msg) {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configErrorMsg = msg;
            result.connectionOK = false;
            result.configOK = false;
            return result;
        }

        /**
         * Connection failure with a valid configuration: configOK true, connectionOK false, text
         * in connectionErrorMsg.
         */
        public static MongoDBConnectionTestResult connectionError(String msg) {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static MongoDBConnectionTestResult connectionError(Exception e) {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.configOK = false;
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for DynamoDB, using the same configuration-versus-connection split as the MongoDB
     * result.
     */
    public static class DynamoDBConnectionTestResult extends ConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;

        public int sequenceId;

        public static DynamoDBConnectionTestResult ok() {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        public static DynamoDBConnectionTestResult configError(String msg) {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configErrorMsg = msg;
            result.connectionOK = false;
            result.configOK = false;
            return result;
        }

        public static DynamoDBConnectionTestResult connectionError(String msg) {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static DynamoDBConnectionTestResult connectionError(Exception e) {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.configOK = false;
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for Iceberg; catalogInfo holds a short summary of the catalog on success. Error
     * factories leave connectionOK at its default of false.
     */
    public static class IcebergConnectionTestResult extends ConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;
        public String catalogInfo;

        /**
         * Success factory; catalogInfo is, for example, "Found 3 top-level namespaces", "Catalog
         * is empty" or an empty string.
         */
        public static IcebergConnectionTestResult ok(String catalogInfo) {
            IcebergConnectionTestResult result = new IcebergConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            result.catalogInfo = catalogInfo;
            return result;
        }

        /**
         * Configuration failure: configOK stays at its default false and only configErrorMsg is
         * set.
         */
        public static IcebergConnectionTestResult configError(String msg) {
            IcebergConnectionTestResult result = new IcebergConnectionTestResult();
            result.configErrorMsg = msg;
            return result;
        }

        /**
         * Connection failure after the configuration was accepted, so configOK is set to true.
         */
        public static IcebergConnectionTestResult connectionError(String msg) {
            IcebergConnectionTestResult result = new IcebergConnectionTestResult();
            result.configOK = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static IcebergConnectionTestResult connectionError(Exception e) {
            IcebergConnectionTestResult result = new IcebergConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.configOK = true;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for Cassandra, with clusterInfo holding the text returned by the cluster probe.
     */
    public static class CassandraConnectionTestResult extends ConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;
        public String clusterInfo;

        public static CassandraConnectionTestResult ok() {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        public static CassandraConnectionTestResult configError(String msg) {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configErrorMsg = msg;
            result.connectionOK = false;
            result.configOK = false;
            return result;
        }

        public static CassandraConnectionTestResult connectionError(String msg) {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configOK = true;
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static CassandraConnectionTestResult connectionError(Exception e) {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.configOK = false;
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for Elasticsearch-like servers, recording the reported version, the search dialect
     * derived from it and the distribution's display name.
     */
    public static class ElasticSearchConnectionTestResult extends ConnectionTestResult {
        public String version;
        public ElasticSearchDialect dialect;
        public String distributionName;

        /**
         * The dialect is computed from the distribution and the version string, so both must be
         * known before this factory is called; testElasticSearch always passes a non-null
         * distribution.
         */
        public static ElasticSearchConnectionTestResult ok(String version, ElasticSearchUtils.SearchDistribution distribution) {
            ElasticSearchConnectionTestResult result = new ElasticSearchConnectionTestResult();
            result.connectionOK = true;
            result.version = version;
            result.dialect = distribution.getDialect(version);
            result.distributionName = distribution.displayName;
            return result;
        }

        public static ElasticSearchConnectionTestResult error(String msg) {
            ElasticSearchConnectionTestResult result = new ElasticSearchConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static ElasticSearchConnectionTestResult error(Exception e) {
            ElasticSearchConnectionTestResult result = new ElasticSearchConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for a remote MCP server: only success or a failure from an exception.
     */
    public static class RemoteMCPConnectionTestResult extends ConnectionTestResult {
        public static RemoteMCPConnectionTestResult ok() {
            RemoteMCPConnectionTestResult result = new RemoteMCPConnectionTestResult();
            result.connectionOK = true;
            return result;
        }

        public static RemoteMCPConnectionTestResult error(Exception e) {
            RemoteMCPConnectionTestResult result = new RemoteMCPConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Result for OpenAPI connections; warn marks the case where the auth type offers nothing that
     * can be checked.
     */
    public static class OpenAPIConnectionTestResult extends ConnectionTestResult {
        public boolean connectionWarning;

        public static OpenAPIConnectionTestResult ok() {
            OpenAPIConnectionTestResult result = new OpenAPIConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static OpenAPIConnectionTestResult warn(String msg) {
            OpenAPIConnectionTestResult result = new OpenAPIConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = msg;
            return result;
        }

        public static OpenAPIConnectionTestResult error(Exception e) {
            OpenAPIConnectionTestResult result = new OpenAPIConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            result.connectionOK = false;
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            return result;
        }
    }

    /**
     * Generic JDBC test run outside any transaction, apart from a short read one. Steps in order:
     * validate the configuration and build connection data, load the driver, open a connection,
     * validate it, optionally list table types, close. Each step returns its own error result, so
     * the first failing step is what the user sees.
     */
    public SQLConnectionTestResult testSQL_NOTRANSACTION(String projectKey, final AbstractSQLConnection connection, final AuthCtx authCtx) throws Exception {
        // Declare all the current datasets of the project to the transmogrifier
        final StringTransmogrifier st = new StringTransmogrifier();

        // The read transaction is closed before any remote work begins, so a slow database does
        // not hold it open; a blank projectKey skips the listing.
        try (Transaction t = transactionService.beginRead()) {
            if (!StringUtils.isBlank(projectKey)) {
                for (SerializedDataset d : dao.listUnsafe(projectKey)) {
                    st.addAlreadyTransmogrified(d.name);
                }
            }
        }

        // Sets a resource-usage context for this thread only when none is set, so a context set by
        // the caller is kept.
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, projectKey, null));

        final SQLConnectionProvider.SQLConnectionData cd;
        // checkConfiguration runs first so invalid settings fail here with a configuration error,
        // before any driver or network work.
        try {
            connection.checkConfiguration();
            cd = connection.getConnectionData_NT(authCtx, null);
        } catch (Exception e) {
            logger.error("Configuration error", e);
            return SQLConnectionTestResult.error(e);
        }

        // A null driver name skips explicit loading, and connection opening then depends on
        // whatever driver is already available.
        String driver = cd.getDriver(authCtx, null);
        if (driver != null) {
            try {
                SQLDriverLoader.loadDriver(driver, cd.getJarsDirectory(), cd.getJarsFallThroughPackages(), cd.getJarsNonFallThroughPackages());
            } catch (CodedSQLException e) {
                logger.error("Driver error", e);
                return SQLConnectionTestResult.error(e);
            } catch (NoClassDefFoundError | Exception e) {
                logger.error("Driver error", e);
                return SQLConnectionTestResult.errorFailedToLoadDriver(driver, e);
            }
        }

        SQLConnectionProvider.SQLConnectionWrapper jdbcConn;
        JsonObject testPayload = null;
        try {
            // Opening can also fail with NoClassDefFoundError when driver classes resolve lazily,
            // so that case is again reported as a driver-load failure.
            jdbcConn = SQLConnectionProvider.newConnection(cd, authCtx, null);
        } catch (Exception e) {
            logger.error("Connection error", e);
            return SQLConnectionTestResult.error(e);
        } catch (NoClassDefFoundError e) {
            logger.error("Driver error", e);
            return SQLConnectionTestResult.errorFailedToLoadDriver(driver, e);
        }

        try {
            // validateAfterOpen lets the connection type apply its own checks on a live
            // connection; its failure is reported as a test query error and the connection is
            // still closed.
            connection.validateAfterOpen(jdbcConn);
            // The table-type probe is off unless the connection's properties set
            // dku.connection.test.listTableTypes to true.
            if (connection.getDkuPropertiesAsParams().getBoolParam("dku.connection.test.listTableTypes", false)) {
                logger.info("Listing table types on connection");
                testPayload = new JsonObject();
                JsonArray arr = new JsonArray();
                // A failure while listing table types is only logged; the payload then carries an
                // empty or partial tableTypes array and the test still succeeds.
                try {
                    ResultSet rs = jdbcConn.getMetaData().getTableTypes();
                    while (rs.next()) {
                        logger.info("Table type: " + rs.getString("TABLE_TYPE"));
                        arr.add(rs.getString("TABLE_TYPE"));
                    }
                } catch (SQLException e) {
                    logger.warn("Failed to list table types", e);
                }
                testPayload.add("tableTypes", arr);
            }
        } catch (Exception e) {
            logger.error("Connection test query error", e);
            return SQLConnectionTestResult.error(e);
        } finally {
            jdbcConn.close();
        }

        return SQLConnectionTestResult.ok(testPayload, jdbcConn.getVersion());
    }

    /**
     * Runs the shared JDBC test with no project, then adds PostgreSQL extension checks. A missing
     * extension becomes a warning message rather than a failure.
     */
    public PostgreSQLConnectionTestResult testPostgreSQL(final AuthCtx authCtx, final PostgreSQLConnection connection) throws Exception {
        PostgreSQLConnectionTestResult result = new PostgreSQLConnectionTestResult(testSQL_NOTRANSACTION(null, connection, authCtx));

        // The PostGIS check runs only when the property
        // dku.connection.test.postgresql.postgis.check is not false (default true) and the
        // connection enables PostGIS.
        boolean shouldCheckPostGIS = connection.getDkuPropertiesAsParams().getBoolParam("dku.connection.test.postgresql.postgis.check", true);

        if (shouldCheckPostGIS && ((PostgreSQLConnection.Params) connection.getParams()).postGISenabled) {
            result.postGISversion = retrievePostGISversion(authCtx, connection);
            if (result.postGISversion == null) {
                logger.warnV("Couldn't find installed PostGIS for %s connection", connection.name);
                result.connectionWarningMsg = "PostGIS extension is not installed";
            } else {
                logger.warnV("PostGIS of version %s is installed for connection %s", result.postGISversion, connection.name);
            }
        }

        // With knowledge banks allowed, pgvector must be available. Warnings are joined, so both
        // missing gives "PostGIS extension is not installed and pgvector extension is not
        // installed (required for managing knowledge banks)".
        if (connection.allowKnowledgeBanks) {
            if (checkPgvectorExtensionAvailable(authCtx, connection)) {
                result.pgvectorVersion = retrievePgvectorVersion(authCtx, connection);
                logger.warnV("pgvector of version %s is installed for connection %s", result.pgvectorVersion, connection.name);
            } else {
                logger.warnV("Couldn't create pgvector extension for %s connection", connection.name);
                String msg = "pgvector extension is not installed (required for managing knowledge banks)";
                if (StringUtils.isNotEmpty(result.connectionWarningMsg)) {
                    result.connectionWarningMsg += " and " + msg;
                } else {
                    result.connectionWarningMsg = msg;
                }
            }
        }

        return result;
    }

    /**
     * Asks the connection to create the pgvector extension, so this check can change the database.
     * Only SQLException means unavailable; any other exception propagates to the caller.
     */
    private boolean checkPgvectorExtensionAvailable(AuthCtx authCtx, PostgreSQLConnection connection) throws Exception {
        try {
            connection.createPgvectorExtension(authCtx, null);
            return true;
        } catch (SQLException e) {
            logger.warnV(e, "Failed to create pgvector extension if needed");
            return false;
        }

    }

    /**
     * Looks up PostGIS under its extension name "postgis".
     */
    private String retrievePostGISversion(AuthCtx authCtx, PostgreSQLConnection connection) throws Exception {
        return retrieveExtensionVersion(authCtx, connection, "postgis", "PostGIS");
    }

    /**
     * Looks up pgvector under its extension name "vector", which differs from the readable name
     * used in logs.
     */
    private String retrievePgvectorVersion(AuthCtx authCtx, PostgreSQLConnection connection) throws Exception {
        return retrieveExtensionVersion(authCtx, connection, "vector", "pgvector");
    }

    /**
     * Builds a dialect-specific query for extversion from pg_extension where extname equals the
     * given name, runs it on a new connection and returns the first column of the first row, or
     * null when no row matches.
     */
    private String retrieveExtensionVersion(AuthCtx authCtx, PostgreSQLConnection connection, String extension, String extensionPrettyName) throws Exception {
        String postgisVersionQuery = SimpleSelectQueryBuilder.select()
                .columns(new SchemaColumn[] { new SchemaColumn("extversion", Type.STRING) })
                .from(new SQLUtils.SQLTable(null, null, "pg_extension"))
                .where(new ExpressionBuilder.ExpressionBuilderFactory().col("extname").eq(extension))
                .toSQL(connection.getDialect());

        // Each call opens and closes its own connection, so testPostgreSQL may open up to three
        // connections beyond the generic test's.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connection.getConnectionData_NT(authCtx, null), authCtx, null)) {

            ResultSet rs = conn.createStatement().executeQuery(postgisVersionQuery);
            if (rs.next()) {
                return rs.getString(1);
            }

            return null;
        } catch (SQLException e) {
            logger.warnV(e, "Failed to check if %s extension is installed", extensionPrettyName);
            return null;
        }
    }

    /**
     * Probes a bucket with a HEAD request and answers whether it exists, even when it is not
     * readable. A blank name returns false without any call; errors not listed below are rethrown.
     */
    public static boolean checkS3BucketExists(S3Client client, String bucketName) {
        try {
            if (StringUtils.isBlank(bucketName)) {
                logger.error("The bucket name must not be null or an empty string.");
                return false;
            }

            client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
            logger.infoV("The specified bucket exists: %s", bucketName);
            return true;
        } catch (AwsServiceException ase) {
            logger.info("AWS Service exception raised during the checkS3Bucket: " + bucketName, ase);
            // HTTP 301 (bucket in another region) or an AccessDenied code both prove the bucket
            // exists, so they return true.
            if (ase.statusCode() == 301 || "AccessDenied".equals(ase.awsErrorDetails().errorCode())) {
                logger.infoV("The specified bucket exists but is not accessible: %s", bucketName);
                return true;
            } else if (ase.statusCode() == 404) {
                logger.infoV("The specified bucket does not exist: %s", bucketName);
                return false;
            } else if (ase.statusCode() == 400 && "InvalidBucketName".equals(ase.awsErrorDetails().errorCode())) {
                logger.infoV("The specified bucket is not a valid name: %s", bucketName);
                return false;
            } else {
                throw ase;
            }
        }
    }

    /**
     * Stricter than checkS3BucketExists: the bucket must be reachable and readable. Any service
     * error becomes a failure result carrying the S3 invalid-config code.
     */
    public EC2LikeConnectionTestResult testS3BucketAccess(S3Client client, String bucketName) {
        String errorMessage = "";
        try {
            if (StringUtils.isBlank(bucketName)) {
                errorMessage = "The bucket name must not be null or an empty string.";
                logger.error(errorMessage);
                return EC2LikeConnectionTestResult.error(errorMessage);
            }

            client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
            return EC2LikeConnectionTestResult.ok();
        } catch (AwsServiceException ase) {
            // The checks below are not exclusive; a later match replaces the earlier message, so a
            // 301 that also has the AccessDenied code is reported as an access problem.
            if (ase.statusCode() == 301) {
                errorMessage = "Bucket does not exist in the specified region/endpoint: " + bucketName;
                logger.warn(errorMessage, ase);
            }
            if ("AccessDenied".equals(ase.awsErrorDetails().errorCode()) || ase.statusCode() == 401 || ase.statusCode() == 403) {
                errorMessage = "You do not have access to bucket: " + bucketName;
                logger.warn(errorMessage, ase);
            }
            if (ase.statusCode() == 404) {
                errorMessage = "Bucket does not exist: " + bucketName;
                logger.warn(errorMessage, ase);
            }

            // A message set by one of the cases above is used as the text; otherwise the coded
            // exception carries only the service exception.
            if (!StringUtils.isBlank(errorMessage)) {
                return EC2LikeConnectionTestResult.error(new CodedException(ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG, errorMessage, ase));
            }

            // generic error on remote system
            logger.warn("Could not access bucket: " + bucketName, ase);
            return EC2LikeConnectionTestResult.error(new CodedException(ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG, ase));
        }
    }

    /**
     * Verifies AWS credentials with an STS caller-identity call. Static so callers without an
     * instance of this service can use it.
     */
    public static EC2LikeConnectionTestResult testAwsCredentials(AuthCtx authCtx, EC2Connection connection) throws IOException, DKUSecurityException {
        if (connection.params.regionOrEndpoint != null && connection.params.regionOrEndpoint.contains("://")) {
            // region is actually an endpoint, potentially non-aws, so stop now.
            logger.warn("Credentials are not checked with STS when using a custom endpoint");
            return EC2LikeConnectionTestResult.ok();
        }

        // The STS client is closed by try-with-resources; a rejected identity call or a coded
        // error from building the client both become an invalid-credentials failure.
        try (StsClient stsClient = connection.getStsClient(authCtx)) {
            stsClient.getCallerIdentity();
            return EC2LikeConnectionTestResult.ok();
        } catch (AwsServiceException | CodedException e) {
            logger.error("Invalid credentials provided", e);
            return EC2LikeConnectionTestResult.error(new CodedException(ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG, "Invalid credentials provided", e));
        }
    }

    /**
     * Checks credentials first and then, only when managed datasets are allowed, the default
     * managed bucket. Any other exception becomes a coded failure.
     */
    public EC2LikeConnectionTestResult testEC2(AuthCtx authCtx, EC2Connection connection) {
        try {

            final EC2LikeConnectionTestResult testAwsCredentialsResult = testAwsCredentials(authCtx, connection);

            if (!testAwsCredentialsResult.connectionOK) {
                return testAwsCredentialsResult;
            }

            final S3Client client = connection.getS3Client(authCtx);

            // Without managed datasets no bucket is required, so valid credentials alone give a
            // clean pass.
            if (connection.allowManagedDatasets) {
                final String bucket = connection.params.getDefaultManagedBucket();
                // A blank default bucket is only a warning: the connection works, but managed
                // datasets would have nowhere to go.
                if (StringUtils.isBlank(bucket)) {
                    logger.warn("missing default managed dataset parameter");
                    return EC2LikeConnectionTestResult.warn("Warning: missing default bucket for managed datasets");
                }
                return testS3BucketAccess(client, bucket);
            } else {
                return EC2LikeConnectionTestResult.ok();
            }

        } catch (Exception e) {
            logger.error("EC2 connection test failed", e);
            return EC2LikeConnectionTestResult.error(new CodedException(ConnectionCodes.ERR_CONNECTION_S3_INVALID_CONFIG, e));
        }
    }

    /**
     * Reads the volume by its three-part name, for example catalog "main", schema "default" and
     * volume "v" give "main.default.v". Every exception is logged and counted as "does not exist".
     */
    static boolean checkDatabricksVolume(VolumesAPI client, String catalog, String schema, String volume) {
        String volumeFullName = String.format("%s.%s.%s", catalog, schema, volume);
        try {
            VolumeInfo volumeInfo = client.read(volumeFullName);
            return volumeInfo != null;
        } catch (Exception e) {
            logger.warn("Unable to get info for databricks volume " + volumeFullName, e);
            return false;
        }
    }

    /**
     * Tests a Databricks volume connection in two steps: a call that proves the workspace answers,
     * then, for managed datasets, a check that the default volume exists. Missing or absent
     * volumes are warnings.
     */
    public DatabricksLikeConnectionTestResult testDatabricksVolume(AuthCtx authCtx, DatabricksVolumeConnection connection) {
        try {
            VolumesAPI client = new VolumesAPI(connection.getApiClient(authCtx));
            try {
                // Reads a volume name that is expected not to exist; a NotFound reply shows the
                // workspace answered the authenticated call, while any other error goes to the
                // outer catch and fails the test.
                client.read("main.default.notarealvolume");
            } catch (NotFound nf) {
                logger.info("Databricks replied");
            }

            if (connection.allowManagedDatasets) {
                final String volume = connection.params.getDefaultManagedVolume();
                if (StringUtils.isBlank(volume)) {
                    logger.warn("missing default managed dataset parameter");
                    return DatabricksLikeConnectionTestResult.warn("Warning: missing default volume for managed datasets");
                }
                // The volume is looked up under the connection's catalog and schema together with
                // the default managed volume name.
                if (!checkDatabricksVolume(client, connection.params.catalog, connection.params.schema, volume)) {
                    logger.warn("volume does not exist: " + volume);
                    return DatabricksLikeConnectionTestResult.warn("Warning: volume does not exist: " + volume);
                }
            }

            return DatabricksLikeConnectionTestResult.ok();
        } catch (Exception e) {
            logger.error("Databricks volume connection test failed", e);
            // Only the exception message is kept, because the Databricks-like result has no
            // exception factory.
            return DatabricksLikeConnectionTestResult.error(e.getMessage());
        }
    }

    /**
     * Validates the region, then logs in and lists endpoints once to prove the credentials and the
     * SageMaker API work. The listing result is thrown away.
     */
    public EC2LikeConnectionTestResult testSageMaker_NT(AuthCtx authCtx, SageMakerConnection connection) {
        try {
            // An empty region fails at once; a region where SageMakerUtils reports no SageMaker
            // support fails before any login attempt.
            if (StringUtils.isEmpty(connection.params.regionOrEndpoint)) {
                logger.error("Missing region parameter");
                return EC2LikeConnectionTestResult.error("Missing region parameter");
            } else {
                if (!SageMakerUtils.isSageMakerSupported(connection.params.regionOrEndpoint)) {
                    logger.errorV("SageMaker not supported in region %s", connection.params.regionOrEndpoint);
                    return EC2LikeConnectionTestResult.error("SageMaker not supported in region " + connection.params.regionOrEndpoint);
                }
            }

            // Connect and socket timeouts come from the deployer's infrastructure settings rather
            // than fixed values.
            final SageMakerClient sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, connection, connection.params.regionOrEndpoint, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            // The dummy name only makes the listing call happen; success of the call, not its
            // content, is what the test needs.
            SageMakerUtils.retrieveEndpointList_NT(sageMakerClient, "--dku-dummy--", false);

            return EC2LikeConnectionTestResult.ok();
        } catch (Exception e) {
            logger.error("SageMaker connection test failed", e);
            return EC2LikeConnectionTestResult.error(e);
        }
    }

    /**
     * Builds a blob client with the connection's proxy settings and reports whether the default
     * managed container exists. A missing container is not a failure: connectionOK is true with
     * containerOK false.
     */
    public AzureLikeConnectionTestResult testAzure(AuthCtx authCtx, AzureConnection connection) {
        try {
            ProxySettings ps = connection.getProxySettings();
            AzureBlobModel.BlobServiceAccountHolder client = connection.getAzureBlobClient(authCtx, ps);

            // The reference is taken for the default managed container whether or not managed
            // datasets are allowed, so containerOK always reflects that container.
            AzureBlobModel.BlobContainerHolder ctn = client.getContainerReference(connection.params.getDefaultManagedContainer());

            if (connection.allowManagedDatasets) {
                // With managed datasets allowed, a blank default container turns the test into a
                // warning before exists() is ever called.
                if (StringUtils.isBlank(connection.params.getDefaultManagedContainer())) {
                    logger.warn("missing default managed dataset parameter");
                    return AzureLikeConnectionTestResult.warn("Warning: missing default container for managed datasets");
                }
                ctn = client.getContainerReference(connection.params.getDefaultManagedContainer());
            }
            return AzureLikeConnectionTestResult.ok(ctn.exists());
        } catch (Exception e) {
            logger.error("Azure blob connection failed: ", e);
            return AzureLikeConnectionTestResult.error(e);
        }
    }

    /**
     * Checks the app registration parameters unless authentication comes from the environment,
     * then asks AzureMLUtils for credentials. Getting them without an exception is the whole test.
     */
    public AzureLikeConnectionTestResult testAzureML_NT(AuthCtx authCtx, AzureMLConnection connection) {
        try {
            // ENVIRONMENT auth takes its identity from the runtime, so tenant, app id and secret
            // are not required.
            if (connection.params.authType != AzureConnection.AuthType.ENVIRONMENT) {
                if (StringUtils.isEmpty(connection.params.tenantId))
                    return AzureLikeConnectionTestResult.error("Missing Tenant id parameter");
                if (StringUtils.isEmpty(connection.params.appId))
                    return AzureLikeConnectionTestResult.error("Missing App id parameter");
                if (StringUtils.isEmpty(connection.params.appSecret))
                    return AzureLikeConnectionTestResult.error("Missing App secret parameter");
            }

            AzureMLUtils.getAzureMLCredentials_NT(authCtx, connection);

            // No container is involved, so containerOK is reported false.
            return AzureLikeConnectionTestResult.ok(false);
        } catch (Exception e) {
            logger.error("Azure ML connection failed: ", e);
            return AzureLikeConnectionTestResult.error(e);
        }
    }

    /**
     * Creates a storage client and, for managed datasets, fetches the default bucket. A missing
     * bucket is a warning; other I/O errors are failures.
     */
    public GCSLikeConnectionTestResult testGCS(GCSConnection cnx, AuthCtx authCtx) {
        GCSclient gcsClient;
        try {
            // Only the listed exception types are caught here; any other checked exception would
            // fail to compile, and other Errors propagate.
            gcsClient = cnx.getClient(authCtx, GoogleUserAgentBuilder.build(licenseStatusService));
        } catch (RuntimeException | DKUSecurityException | IOException e) {
            logger.error("GoogleCloudStorage test failed", e);
            return GCSLikeConnectionTestResult.error(e);
        }

        // Without managed datasets the test stops at client creation, with no remote call.
        if (cnx.allowManagedDatasets) {
            String bucket = cnx.params.getDefaultManagedBucket();
            try {
                gcsClient.getBucket(bucket);
            } catch (FileNotFoundException e) {
                logger.error("GoogleCloudStorage test failed", e);
                return GCSLikeConnectionTestResult.warn("specified bucket does not exist");
            } catch (IOException e) {
                logger.error("GoogleCloudStorage test failed", e);
                return GCSLikeConnectionTestResult.error(e);
            }
        }
        return GCSLikeConnectionTestResult.ok();
    }

    /**
     * Decrypts secrets, checks required parameters in a fixed order so the first missing one is
     * reported, then pings the sites endpoint through a client that is closed afterwards.
     */
    public SharePointOnlineLikeConnectionTestResult testSharePointOnline(SharePointOnlineConnection connection, AuthCtx authCtx) {
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            if (StringUtils.isEmpty(connection.params.tenantId))
                return SharePointOnlineLikeConnectionTestResult.error("Missing Tenant id parameter");
            if (StringUtils.isEmpty(connection.params.appId))
                return SharePointOnlineLikeConnectionTestResult.error("Missing App id parameter");
            // The app secret is required only when the auth type's string form is "OAUTH2_APP";
            // other auth types may leave it empty.
            if (StringUtils.equals(String.valueOf(connection.params.authType), "OAUTH2_APP") && StringUtils.isEmpty(connection.params.appSecret))
                return SharePointOnlineLikeConnectionTestResult.error("Missing App secret parameter");
            if (StringUtils.isEmpty(connection.params.authorizationEndpoint))
                return SharePointOnlineLikeConnectionTestResult.error("Missing authorization endpoint parameter");
            if (StringUtils.isEmpty(connection.params.tokenEndpoint))
                return SharePointOnlineLikeConnectionTestResult.error("Missing token endpoint parameter");
            // Managed folders or managed datasets need a default site, drive and path; without
            // either feature these may be empty.
            if (connection.allowManagedFolders || connection.allowManagedDatasets) {
                if (StringUtils.isEmpty(connection.params.defaultManagedSite))
                    return SharePointOnlineLikeConnectionTestResult.error("Missing default managed site parameter");
                if (StringUtils.isEmpty(connection.params.defaultManagedDrive))
                    return SharePointOnlineLikeConnectionTestResult.error("Missing default managed drive parameter");
                if (StringUtils.isEmpty(connection.params.defaultManagedPath))
                    return SharePointOnlineLikeConnectionTestResult.error("Missing default managed path parameter");
            }
            ProxySettings proxy = connection.getProxySettings();
            try (SharePointOnlineConnection.SharePointOnlineClient client = connection.getSharePointOnlineClient(authCtx, proxy)) {
                client.pingSitesEndpoint();
            }
            logger.info("SharePoint Online sites test ok");
            return SharePointOnlineLikeConnectionTestResult.ok();
        } catch (Exception e) {
            logger.error("SharePoint Online connection failed: ", e);
            return SharePointOnlineLikeConnectionTestResult.error(e);
        }
    }

    /**
     * Same parameter checks as SharePoint plus a Dataverse URL, then a ping through a Dataverse
     * client. A missing parameter throws IllegalArgumentException, so it reaches the same catch
     * and result fields as remote errors.
     */
    public ConnectionTestResult testMicrosoftCopilotStudio(MicrosoftCopilotStudioConnection connection, AuthCtx authCtx) {
        ConnectionTestResult connectionTestResult = new ConnectionTestResult();
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            if (StringUtils.isEmpty(connection.params.tenantId))
                throw new IllegalArgumentException("Missing Tenant id parameter");
            if (StringUtils.isEmpty(connection.params.appId))
                throw new IllegalArgumentException("Missing App id parameter");
            if (StringUtils.equals(String.valueOf(connection.params.authType), "OAUTH2_APP") && StringUtils.isEmpty(connection.params.appSecret))
                throw new IllegalArgumentException("Missing App secret parameter");
            if (StringUtils.isEmpty(connection.params.authorizationEndpoint))
                throw new IllegalArgumentException("Missing authorization endpoint parameter");
            if (StringUtils.isEmpty(connection.params.tokenEndpoint))
                throw new IllegalArgumentException("Missing token endpoint parameter");
            if (StringUtils.isEmpty(connection.params.dataverseUrl))
                throw new IllegalArgumentException("Missing Dataverse URL parameter");
            try (DataverseClient client = connection.getClient(authCtx, 10000, 10000)) {
                client.ping();
            }
            // On success connectionErrorMsg carries the text "Connection OK", so that field does
            // not mean an error here.
            connectionTestResult.connectionOK = true;
            connectionTestResult.connectionErrorMsg = "Connection OK";
        } catch (Exception e) {
            logger.error("MicrosoftCopilotStudio connection failed: ", e);
            connectionTestResult.connectionOK = false;
            connectionTestResult.connectionError = new SerializedError(e, false);
            connectionTestResult.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return connectionTestResult;
    }

    /**
     * Checks the org URL, client id and, unless credentials are per user, the client secret;
     * resolves credentials, then pings the services data API and the Data 360 API. Any failure,
     * including a missing parameter, ends in the catch.
     */
    public ConnectionTestResult testSalesforce(SalesforceConnection connection, final AuthCtx authCtx) {
        ConnectionTestResult connectionTestResult = new ConnectionTestResult();

        try {
            if (StringUtils.isBlank(connection.params.orgUrl)) {
                throw new IllegalArgumentException("Missing Salesforce org URL parameter");
            }
            if (StringUtils.isBlank(connection.params.clientId)) {
                throw new IllegalArgumentException("Missing Salesforce client ID parameter");
            }
            // With PER_USER credentials each user supplies the secret, so the connection may lack
            // one.
            if (connection.credentialsMode != DSSConnection.CredentialsMode.PER_USER && StringUtils.isBlank(connection.params.clientSecret)) {
                throw new IllegalArgumentException("Missing Salesforce client secret parameter");
            }

            final ConnectionWithBasicCredential.CredentialResolutionContext cctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
            // Credentials are resolved once for the calling user and shared by both clients below.
            final SalesforceConnection.SerializableSalesforceCredentials creds = connection.getFullyResolvedCredentials(cctx, SalesforceConnection.SerializableSalesforceCredentials.class);

            // Ping Salesforce services data API
            final int defaultTimeout = 10000;
            try (SalesforceHttpClient client = connection.getClient(creds, defaultTimeout, defaultTimeout)) {
                client.pingServicesData();
            }

            // Ping Salesforce Data 360 API
            try (SalesforceData360Client data360Client = connection.getData360Client(creds, defaultTimeout, defaultTimeout)) {
                // Only the data space named "default" is checked: it must come back with a
                // non-blank id and ACTIVE status, or the test fails with an I/O error.
                final String dataSpaceName = "default";
                final SalesforceData360Client.DataSpaceResponse dataSpace = data360Client.getDataSpace(dataSpaceName);
                if (dataSpace == null || StringUtils.isBlank(dataSpace.id)) {
                    throw ErrorContext.ioe("Malformed Salesforce Data 360 data space response: missing id");
                }
                if (dataSpace.status != SalesforceData360Client.DataSpaceStatus.ACTIVE) {
                    throw ErrorContext.ioef("Salesforce Data 360 '%s' data space is not active", dataSpaceName);
                }
            }

            connectionTestResult.connectionOK = true;
            connectionTestResult.connectionErrorMsg = "Connection OK";
        } catch (Exception e) {
            logger.error("Salesforce connection failed: ", e);
            connectionTestResult.connectionOK = false;
            connectionTestResult.connectionError = new SerializedError(e, false);
            connectionTestResult.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }

        return connectionTestResult;
    }

    /**
     * Checks the auth-type-specific fields, then builds Google credentials scoped to
     * cloud-platform and refreshes them, which forces a real token request. A token failure
     * becomes an error result carrying the library's message.
     */
    public GCSLikeConnectionTestResult testVertexAIModelDeployment(VertexAIModelDeploymentConnection connection, AuthCtx authCtx) {
        try {
            // KEYPAIR needs private key content and OAUTH needs client id and secret; other auth
            // types skip these checks and go straight to the token request.
            if (connection.params.authType == ConnectionWithGoogleAuthCredentials.AuthType.KEYPAIR) {
                if (StringUtils.isEmpty(connection.params.appSecretContent))
                    return GCSLikeConnectionTestResult.error("Private key field can not be empty");
            } else if (connection.params.authType == ConnectionWithGoogleAuthCredentials.AuthType.OAUTH) {
                if (StringUtils.isEmpty(connection.params.oauth2ClientId))
                    return GCSLikeConnectionTestResult.error("Client id field can not be empty");
                if (StringUtils.isEmpty(connection.params.oauth2ClientSecret))
                    return GCSLikeConnectionTestResult.error("Client secret field can not be empty");
            }

            try {
                final ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
                final ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
                GoogleCredentials credentials = creds.toGoogleCredentials(ctx, connection);
                credentials = credentials.createScoped(new String[] { "https://www.googleapis.com/auth/cloud-platform" });
                // refresh() is the only remote call; a token obtained here shows the credentials
                // work, though no Vertex AI endpoint is called.
                credentials.refresh();
            } catch (Exception e) {
                // Token failures return a plain-message error without a structured error; failures
                // outside this block reach the outer catch, which keeps the exception.
                return GCSLikeConnectionTestResult.error("Error when using credentials to get a token: " + e.getLocalizedMessage());
            }

            return GCSLikeConnectionTestResult.ok();
        } catch (Exception e) {
            logger.info("Vertex AI connection error: " + e.getMessage(), e);
            return GCSLikeConnectionTestResult.error(e);
        }
    }

    /**
     * Validates the host with a DNS lookup and the auth fields, then lists serving endpoints with
     * a client closed afterwards. Each failing step returns its own message.
     */
    public DatabricksModelDeploymentConnectionTestResult testDatabricksModelDeployment(@NonNull DatabricksModelDeploymentConnection connection, final AuthCtx authCtx) {
        try {

            if (StringUtils.isBlank(connection.params.host))
                return DatabricksModelDeploymentConnectionTestResult.error("Host can not be empty");
            try {
                // An unknown host fails here with a clear message instead of as a later connection
                // error from the HTTP client.
                InetAddress.getByName(connection.params.host);
            } catch (UnknownHostException e) {
                return DatabricksModelDeploymentConnectionTestResult.error("Host can not be resolved");
            }

            // Personal access token and OAUTH2_APP auth each need their own fields; other auth
            // types skip to the remote call.
            if (connection.params.authType == ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN) {
                if (StringUtils.isEmpty(connection.params.personalAccessToken))
                    return DatabricksModelDeploymentConnectionTestResult.error("Personal access token can not be empty");
            } else if (connection.params.authType == ConnectionWithDatabricksCredentials.AuthType.OAUTH2_APP) {
                if (StringUtils.isEmpty(connection.params.oauth2ClientId))
                    return DatabricksModelDeploymentConnectionTestResult.error("Client id field can not be empty");
                if (StringUtils.isEmpty(connection.params.oauth2ClientSecret))
                    return DatabricksModelDeploymentConnectionTestResult.error("Client secret field can not be empty");
            }

            try (DatabricksHTTPClient client = connection.getClient(authCtx, 10000, 10000)) {
                client.listServingEndpoints();
            } catch (Exception e) {
                String error = "Error when listing serving endpoints using this connection: " + e.getLocalizedMessage();
                // Only the direct cause's message is added; for deeper chains compare
                // testDatabricksAgents, which joins the whole cause chain.
                if (null != e.getCause())
                    error += ". Cause: " + e.getCause().getLocalizedMessage();
                return DatabricksModelDeploymentConnectionTestResult.error(error);
            }

            return DatabricksModelDeploymentConnectionTestResult.ok();
        } catch (Exception e) {
            logger.info("Databricks Model Deployment connection error: " + e.getMessage(), e);
            return DatabricksModelDeploymentConnectionTestResult.error(e);
        }
    }

    /**
     * Same flow as testDatabricksModelDeployment: host DNS check, auth fields, listing serving
     * endpoints. Listing errors are reported with the full cause chain.
     */
    public DatabricksAgentsConnectionTestResult testDatabricksAgents(@NonNull DatabricksAgentsConnection connection, final AuthCtx authCtx) {
        try {

            if (StringUtils.isBlank(connection.params.host))
                return DatabricksAgentsConnectionTestResult.error("Host can not be empty");
            try {
                InetAddress.getByName(connection.params.host);
            } catch (UnknownHostException e) {
                return DatabricksAgentsConnectionTestResult.error("Host can not be resolved");
            }

            if (connection.params.authType == ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN) {
                if (StringUtils.isEmpty(connection.params.personalAccessToken))
                    return DatabricksAgentsConnectionTestResult.error("Personal access token can not be empty");
            } else if (connection.params.authType == ConnectionWithDatabricksCredentials.AuthType.OAUTH2_APP) {
                if (StringUtils.isEmpty(connection.params.oauth2ClientId))
                    return DatabricksAgentsConnectionTestResult.error("Client id field can not be empty");
                if (StringUtils.isEmpty(connection.params.oauth2ClientSecret))
                    return DatabricksAgentsConnectionTestResult.error("Client secret field can not be empty");
            }

            try (DatabricksHTTPClient client = connection.getClient(authCtx, 10000, 10000)) {
                client.listServingEndpoints();
            } catch (Exception e) {
                String error = "Error when listing serving endpoints using this connection: " + ExceptionUtils.getMessageWithCauses(e);
                return DatabricksAgentsConnectionTestResult.error(error);
            }

            return DatabricksAgentsConnectionTestResult.ok();
        } catch (Exception e) {
            logger.info("Databricks Agents connection error", e);
            return DatabricksAgentsConnectionTestResult.error(e);
        }
    }

    /**
     * LLM result carrying connectionOk alongside the inherited connectionOK; every factory sets
     * both, so readers of either name see the same verdict. message starts as "Unknown error".
     */
    public static class LLMConnectionTestResult extends ConnectionTestResult{
        public boolean connectionOk = false;
        public String message = "Unknown error";

        /**
         * Success sets both flags; message keeps its "Unknown error" default, so readers must
         * check a flag first.
         */
        public static LLMConnectionTestResult ok() {
            LLMConnectionTestResult ctr = new LLMConnectionTestResult();
            ctr.connectionOk = true;
            ctr.connectionOK = true;
            return ctr;
        }

        /**
         * Failure without an exception: an empty structured error is created so its title can
         * carry the message.
         */
        public static LLMConnectionTestResult error(String message) {
            LLMConnectionTestResult ctr = new LLMConnectionTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.connectionOk = false;
            ctr.connectionOK = false;
            ctr.connectionError = new SerializedError();
            ctr.connectionError.title = message;
            return ctr;
        }

        /**
         * The title is the top-level exception message, while message and connectionErrorMsg get
         * the text with causes.
         */
        public static LLMConnectionTestResult error(Exception e) {
            LLMConnectionTestResult ctr = new LLMConnectionTestResult();
            ctr.message = ExceptionUtils.getMessageWithCauses(e);
            ctr.connectionErrorMsg = ctr.message;
            ctr.connectionOk = false;
            ctr.connectionOK = false;
            ctr.connectionError = new SerializedError(e, false);
            ctr.connectionError.title = e.getMessage();
            return ctr;
        }

        /**
         * Lets the caller give a readable summary (for example "No models selected" or a model
         * name) as title and message while keeping the exception as detail.
         */
        public static LLMConnectionTestResult error(String message, Exception e) {
            LLMConnectionTestResult ctr = new LLMConnectionTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.connectionOk = false;
            ctr.connectionOK = false;
            ctr.connectionError = new SerializedError(e, false);
            ctr.connectionError.title = message;
            return ctr;
        }
    }

    /**
     * Twitter result with its own ok flag and message, both kept in step with the inherited fields
     * by every factory.
     */
    public static class TwitterTestResult extends ConnectionTestResult {
        public boolean ok = false;
        public String message = "Unknown error";

        public static TwitterTestResult ok() {
            TwitterTestResult ctr = new TwitterTestResult();
            ctr.ok = true;
            ctr.connectionOK = true;
            return ctr;
        }

        public static TwitterTestResult error(String message) {
            TwitterTestResult ctr = new TwitterTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }

        public static TwitterTestResult error(Exception e) {
            TwitterTestResult ctr = new TwitterTestResult();
            ctr.connectionError = new SerializedError(e, false);
            ctr.message = ExceptionUtils.getMessageWithCauses(e);
            ctr.connectionErrorMsg = ctr.message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }
    }

    /**
     * Result returned by the Pinecone, Milvus and Azure AI Search tests; the REST clients'
     * testAuth methods return this type directly.
     */
    public static class VectorStoreConnectionTestResult extends ConnectionTestResult {
        public boolean ok = false;
        public String message = "Unknown error";

        public static VectorStoreConnectionTestResult ok() {
            VectorStoreConnectionTestResult ctr = new VectorStoreConnectionTestResult();
            ctr.ok = true;
            ctr.connectionOK = true;
            return ctr;
        }

        public static VectorStoreConnectionTestResult error(String message) {
            VectorStoreConnectionTestResult ctr = new VectorStoreConnectionTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }

        public static VectorStoreConnectionTestResult error(Exception e) {
            VectorStoreConnectionTestResult ctr = new VectorStoreConnectionTestResult();
            ctr.connectionError = new SerializedError(e, false);
            ctr.message = ExceptionUtils.getMessageWithCauses(e);
            ctr.connectionErrorMsg = ctr.message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }
    }

    /**
     * Kafka result; on success topics holds the topic names found on the cluster.
     */
    public static class KafkaTestResult extends ConnectionTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public List<String> topics = new ArrayList<String>();

        /**
         * Copies the given names into this result's own list rather than keeping the caller's
         * list.
         */
        public static KafkaTestResult ok(List<String> topics) {
            KafkaTestResult ctr = new KafkaTestResult();
            ctr.ok = true;
            ctr.connectionOK = true;
            ctr.topics.addAll(topics);
            return ctr;
        }

        public static KafkaTestResult error(String message) {
            KafkaTestResult ctr = new KafkaTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }

        public static KafkaTestResult error(Exception e) {
            KafkaTestResult ctr = new KafkaTestResult();
            ctr.connectionError = new SerializedError(e, false);
            ctr.message = ExceptionUtils.getMessageWithCauses(e);
            ctr.connectionErrorMsg = ctr.message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }
    }

    /**
     * ksqlDB result; on success info holds the JSON body returned by the server's info endpoint.
     */
    public static class KsqlTestResult extends ConnectionTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public JsonObject info;

        public static KsqlTestResult ok(JsonObject info) {
            KsqlTestResult ctr = new KsqlTestResult();
            ctr.ok = true;
            ctr.connectionOK = true;
            ctr.info = info;
            return ctr;
        }

        public static KsqlTestResult error(String message) {
            KsqlTestResult ctr = new KsqlTestResult();
            ctr.message = message;
            ctr.connectionErrorMsg = message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }

        public static KsqlTestResult error(Exception e) {
            KsqlTestResult ctr = new KsqlTestResult();
            ctr.connectionError = new SerializedError(e, false);
            ctr.message = ExceptionUtils.getMessageWithCauses(e);
            ctr.connectionErrorMsg = ctr.message;
            ctr.ok = false;
            ctr.connectionOK = false;
            return ctr;
        }
    }

    /**
     * SQS result; on success queues holds queue names taken from the listed queue URLs.
     */
    public static class SQSTestResult extends ConnectionTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public List<String> queues = new ArrayList<String>();

        public static SQSTestResult ok(List<String> queues) {
            SQSTestResult result = new SQSTestResult();
            result.ok = true;
            result.connectionOK = true;
            result.queues.addAll(queues);
            return result;
        }

        public static SQSTestResult error(String error) {
            SQSTestResult result = new SQSTestResult();
            result.message = error;
            result.connectionErrorMsg = error;
            result.ok = false;
            result.connectionOK = false;
            return result;
        }

        public static SQSTestResult error(Exception e) {
            SQSTestResult result = new SQSTestResult();
            result.connectionError = new SerializedError(e, false);
            result.message = ExceptionUtils.getMessageWithCauses(e);
            result.connectionErrorMsg = result.message;
            result.ok = false;
            result.connectionOK = false;
            return result;
        }
    }

    /**
     * Tests one model by sending one tiny request of the kind the model supports. Any exception,
     * from client creation or the request, propagates to testLLMConnection.
     */
    private void testLLMStructuredRef(AuthCtx authCtx, EnrichedLLMStructuredRef identifier, AbstractLLMConnection<?,?,?> connection) throws Exception {
        LLMClient client;
        // CUSTOM models need a client for custom connections, which requires casting the
        // connection to CustomLLMConnection; other types get a remote LLM client.
        if (identifier.type == LLMStructuredRef.LLMType.CUSTOM) {
            client = LLMClientFactory.getCustomLLMClient_NoCheck(authCtx, null, identifier, (CustomLLMConnection) connection, true);
        } else {
            client = LLMClientFactory.getRemoteLLM_NoCheck(authCtx, null, identifier, connection);
        }

        // The client is created before this check, so a model whose request test is skipped still
        // fails on a client creation error.
        if (connection.ignoreConnectionTest(identifier)) {
            return;
        }

        LLMModelHandle.Model model = connection.getLLMModel(authCtx, identifier).getModel();
        // Purposes are tried in order: embedding first, then completion, then reranking. A model
        // that supports none of them is covered only by client creation.
        if (model.canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
            LLMClient.EmbeddingQuery embeddingQuery = new LLMClient.EmbeddingQuery();
            embeddingQuery.text = "test";
            client.embedBatch(Collections.singletonList(embeddingQuery), new LLMClient.EmbeddingSettings());
        } else if (model.canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION)) {
            LLMClient.SingleCompletionQuery completionQuery = new LLMClient.SingleCompletionQuery();
            completionQuery.messages.add(new LLMClient.ChatMessage("user", "test"));
            client.completeBatch(Collections.singletonList(completionQuery), new LLMClient.CompletionSettings());
        } else if (model.canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.RERANKING)) {
            LLMClient.RerankingQuery rerankingQuery = new LLMClient.RerankingQuery();
            LLMClient.RerankingQueryPart queryPart = new LLMClient.RerankingQueryPart();
            queryPart.text = "test";
            queryPart.type = LLMClient.RankingPartType.TEXT;
            rerankingQuery.queryParts = List.of(queryPart);
            LLMClient.RerankingDocumentPart documentPart = new LLMClient.RerankingDocumentPart();
            documentPart.text = "test";
            documentPart.type = LLMClient.RankingPartType.TEXT;
            // Reranking is sent one query part and two identical one-part documents, all with the
            // text "test".
            rerankingQuery.documents = List.of(new LLMClient.RerankingDocument(List.of(documentPart)), new LLMClient.RerankingDocument(List.of(documentPart)));
            client.rerankBatch(List.of(rerankingQuery), new LLMClient.RerankingSettings());
        }
    }

    /**
     * Shared body for every LLM connection test. Order: the PII code environment check, model
     * settings validity, a non-empty model list, then a live call per model, stopping at the first
     * failure.
     */
    private LLMConnectionTestResult testLLMConnection(AuthCtx authCtx, AbstractLLMConnection<?,?,?> connection) {
        AbstractLLMConnection.AbstractLLMConnectionParams llmParams = connection.getLLMConnectionParams();
        // Only an enabled guardrail of type PIIDetector triggers the code environment check; null
        // settings or a null guardrail list skip it.
        if (llmParams.guardrailsPipelineSettings != null && llmParams.guardrailsPipelineSettings.guardrails != null && llmParams.guardrailsPipelineSettings.guardrails.stream().anyMatch(g -> g.enabled && "PIIDetector".equals(g.type))) {
            String piiCodeEnv = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getPresidioBasedPIIDetectionCodeEnv();
            try {
                codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, piiCodeEnv);
            } catch (IOException e) {
                return LLMConnectionTestResult.error("The specified code environment for PII detection does not exist.", e);
            }
        }

        // Looks at every model the connection lists and reports the first invalid one, using
        // "[Unknown reason]" when the model gives no reason.
        LLMModelHandle.Model invalidCustomModel = (LLMModelHandle.Model) connection.listAllModels(authCtx).stream().filter(m -> !m.isValid()).findFirst().orElse(null);
        if (invalidCustomModel != null) {
            return LLMConnectionTestResult.error("One of the models has invalid settings: " + invalidCustomModel.getInvalidityReason().orElse("[Unknown reason]"));
        }
        // The live tests run on the refs the connection reports as available, which may differ
        // from the list validated above.
        List<EnrichedLLMStructuredRef> selectedModels = connection.listAvailableLLMStructuredRefs(authCtx, null);
        if (selectedModels.isEmpty()) {
            return LLMConnectionTestResult.error("No models selected");
        } else {
            // Models are tested one by one; the first failure returns an error naming that model,
            // so later models are not tested.
            for (EnrichedLLMStructuredRef identifier : selectedModels) {
                try {
                    testLLMStructuredRef(authCtx, identifier, connection);
                } catch (Exception e) {
                    String message = String.format("Error connecting to model %s", identifier.friendlyNameShort);
                    logger.info(String.format("%s connection - %s: %s", connection.getType(), message, e.getMessage()), e);
                    return LLMConnectionTestResult.error(message, e);
                }
            }
        }
        return LLMConnectionTestResult.ok();
    }

    /**
     * Delegates to the shared LLM test, like the other one-line provider methods below.
     */
    public LLMConnectionTestResult testOpenAI(OpenAIConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testAzureOpenAI(AzureOpenAIConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testAzureAIFoundry(AzureAIFoundryConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    /**
     * The ServiceNow bean does the actual test; a thrown exception is the only failure signal, and
     * connectionOK then stays at its default false.
     */
    public ConnectionTestResult testServiceNow(ServiceNowConnection connection,  final AuthCtx authCtx) {
        ConnectionTestResult connectionTestResult = new ConnectionTestResult();

        try {
            // The bean is fetched from the Spring context on each call instead of being injected
            // as a field.
            ServiceNowIncidentService serviceNowService = SpringUtils.getBean(ServiceNowIncidentService.class);
            serviceNowService.testConnection(connection, authCtx);
            connectionTestResult.connectionOK = true;
        } catch (Exception e) {
            connectionTestResult.connectionError = new SerializedError(e, false);
            connectionTestResult.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }

        return connectionTestResult;
    }

    /**
     * Decrypts the fields, checks tenant and app id, then lists Azure subscriptions. The test
     * passes only if at least one subscription is visible.
     */
    public ConnectionTestResult testAzureAIFoundryDAM(AzureAIFoundryDAMConnection connection, final AuthCtx authCtx) {
        ConnectionTestResult connectionTestResult = new ConnectionTestResult();
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            if (StringUtils.isEmpty(connection.params.tenantId))
                throw new IllegalArgumentException("Missing Tenant id parameter");
            if (StringUtils.isEmpty(connection.params.appId))
                throw new IllegalArgumentException("Missing App id parameter");

            List<AzureResourceManagementClient.Subscription> subscriptions;
            try (AzureResourceManagementClient client = new AzureResourceManagementClient(connection, authCtx)) {
                subscriptions = client.listSubscriptions();
            }
            // An empty list means the credentials work but the app registration reaches no
            // subscription, which is reported as a failure without an exception.
            if (subscriptions == null || subscriptions.isEmpty()) {
                connectionTestResult.connectionOK = false;
                connectionTestResult.connectionErrorMsg = "The application registry cannot interact with any subscription.";
                return connectionTestResult;
            }
            connectionTestResult.connectionOK = true;
            // On success the message holds the count, for example "2 accessible subscription(s)
            // found".
            connectionTestResult.connectionErrorMsg = String.format("%d accessible subscription(s) found", subscriptions.size());
        } catch (Exception e) {
            logger.errorV(e, "AzureAIFoundryDAM connection failed");
            connectionTestResult.connectionOK = false;
            connectionTestResult.connectionError = new SerializedError(e, false);
            connectionTestResult.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return connectionTestResult;
    }

    /**
     * Same subscription-listing test as testAzureAIFoundryDAM, for the agents connection.
     */
    public ConnectionTestResult testMicrosoftFoundryAgents(MicrosoftFoundryAgentsConnection connection,  final AuthCtx authCtx) {
        ConnectionTestResult connectionTestResult = new ConnectionTestResult();
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            if (StringUtils.isEmpty(connection.params.tenantId))
                throw new IllegalArgumentException("Missing Tenant id parameter");
            if (StringUtils.isEmpty(connection.params.appId))
                throw new IllegalArgumentException("Missing App id parameter");

            // connect
            List<AzureResourceManagementClient.Subscription> subscriptions;
            try (AzureResourceManagementClient client = new AzureResourceManagementClient(connection, authCtx)) {
                subscriptions = client.listSubscriptions();
            }
            if (subscriptions == null || subscriptions.isEmpty()) {
                connectionTestResult.connectionOK = false;
                connectionTestResult.connectionErrorMsg = "The application registry cannot interact with any subscription.";
                return connectionTestResult;
            }
            connectionTestResult.connectionOK = true;
            connectionTestResult.connectionErrorMsg = String.format("%d accessible subscription(s) found", subscriptions.size());
        } catch (Exception e) {
            logger.errorV(e, "MicrosoftFoundryAgents connection failed");
            connectionTestResult.connectionOK = false;
            connectionTestResult.connectionError = new SerializedError(e, false);
            connectionTestResult.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return connectionTestResult;
    }

    public LLMConnectionTestResult testCohere(CohereConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testHuggingFace(final AuthCtx authCtx, HuggingFaceInferenceAPIConnection connection) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testMosaic(MosaicMLConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testMistralAI(MistralAIConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testAnthropic(AnthropicConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testNvidiaNim(NvidiaNimConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    /**
     * When fine-tuning is set up, first checks the fine-tuning bucket, then runs the shared LLM
     * test.
     */
    public LLMConnectionTestResult testBedrock(BedrockConnection connection, final AuthCtx authCtx) {
        // Check fine-tuning setup if enabled
        if (connection.params.isFineTuningSetup()) {
            try {
                S3Client s3Client = connection.getS3Client(authCtx);
                boolean bucketExists = checkS3BucketExists(s3Client, connection.params.fineTuningSettings.bucketName);
                // A missing bucket is only logged, since it is created later when needed; only
                // exceptions, including errors checkS3BucketExists rethrows, fail the test.
                if (!bucketExists) {
                    logger.info("Fine-tuning bucket doesn't exist, it will be created when needed.");
                }
            } catch (Exception e) {
                return LLMConnectionTestResult.error("Error checking S3 connection for finetuning setup", e);
            }
        }

        return testLLMConnection(authCtx, connection);
    }

    /**
     * Validates the region locally, and for fully custom handling the request template and
     * JSONPath expressions, before any model call through the shared LLM test.
     */
    public LLMConnectionTestResult testSageMakerGenericLLM(SageMakerGenericLLMConnection connection, final AuthCtx authCtx) {
        if (StringUtils.isBlank(connection.params.region)) {
            logger.error("Missing region parameter");
            return LLMConnectionTestResult.error("Missing region parameter");
        } else {
            if (!SageMakerUtils.isSageMakerSupported(connection.params.region)) {
                logger.errorV("SageMaker not supported in region %s", connection.params.region);
                return LLMConnectionTestResult.error("SageMaker not supported in region " + connection.params.region);
            }
        }

        if (GenericLLMHandling.FULLY_CUSTOM == connection.params.sageMakerModel.handling) {
            try {
                // The custom query must parse as a JSON object: "{}" passes, while "[1]" or bad
                // syntax fails because getAsJsonObject rejects non-objects.
                JsonParser.parseString(connection.params.customQuery).getAsJsonObject();
            } catch (Exception e) {
                return LLMConnectionTestResult.error("Invalid JSON: " + connection.params.customQuery, e);
            }
            try {
                // The response path is always compiled; the two token-count paths below are
                // compiled only when set.
                JsonPath.compile(connection.params.responseJsonPath);
            } catch (Exception e) {
                return LLMConnectionTestResult.error("Invalid JsonPath for Response: " + connection.params.responseJsonPath, e);
            }

            if (StringUtils.isNotBlank(connection.params.promptTokensJsonPath)) {
                try {
                    JsonPath.compile(connection.params.promptTokensJsonPath);
                } catch (Exception e) {
                    return LLMConnectionTestResult.error("Invalid JsonPath for Prompt Tokens: " + connection.params.promptTokensJsonPath, e);
                }
            }

            if (StringUtils.isNotBlank(connection.params.completionTokensJsonPath)) {
                try {
                    JsonPath.compile(connection.params.completionTokensJsonPath);
                } catch (Exception e) {
                    return LLMConnectionTestResult.error("Invalid JsonPath for Completion Tokens: " + connection.params.completionTokensJsonPath, e);
                }
            }
        }

        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testAzureLLM(AzureLLMConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testVertexAILLM(VertexAILLMConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testDatabricksLLM(DatabricksLLMConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testSnowflakeCortexLLM(SnowflakeCortexLLMConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    public LLMConnectionTestResult testCustomLLM(CustomLLMConnection connection, final AuthCtx authCtx) {
        return testLLMConnection(authCtx, connection);
    }

    /**
     * Decrypts the fields, then lets the Pinecone REST client's testAuth produce the result; the
     * client is closed afterwards.
     */
    public VectorStoreConnectionTestResult testPinecone(AuthCtx authCtx, PineconeConnection connection) {
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            try (PineconeRestClient client = new PineconeRestClient(connection.params.apiKey, connection.params.version, connection.params.env, connection.getProxySettings(), connection.params.trustAnySSLCertificate)) {
                return client.testAuth();
            }
        } catch (Exception e) {
            logger.info("Pinecone connection error: " + e.getMessage(), e);
            return VectorStoreConnectionTestResult.error(e);
        }
    }

    /**
     * Same flow as testPinecone, with the Milvus client built from the whole connection.
     */
    public VectorStoreConnectionTestResult testMilvus(AuthCtx authCtx, MilvusConnection connection) {
        try {
            connection.decryptFields(authCtx, symetricCryptoService);
            try (MilvusRestClient client = new MilvusRestClient(connection)) {
                return client.testAuth();
            }
        } catch (Exception e) {
            logger.info("Milvus connection error: " + e.getMessage(), e);
            return VectorStoreConnectionTestResult.error(e);
        }
    }

    /**
     * No decrypt step here; the Azure AI Search client gets the auth context and builds its own
     * access.
     */
    public VectorStoreConnectionTestResult testAzureAISearch(AzureAISearchConnection connection, AuthCtx authCtx) {
        try {
            try (AzureAISearchRestClient client = new AzureAISearchRestClient(connection, authCtx)) {
                return client.testAuth();
            }
        } catch (Exception e) {
            logger.info("Azure AI Search connection error: " + e.getMessage(), e);
            return VectorStoreConnectionTestResult.error(e);
        }
    }

    /**
     * Resolves the four OAuth values, sets up proxy settings, then calls verifyCredentials, which
     * contacts the Twitter API with those tokens.
     */
    public TwitterTestResult testTwitter(TwitterConnection connection) {
        try {
            // Credentials are resolved with an empty auth context, so no user-specific credentials
            // are involved.
            final ConnectionWithBasicCredential.CredentialResolutionContext cctx = new ConnectionWithBasicCredential.CredentialResolutionContext(DSSAuthCtx.newNone(), null);
            final TwitterConnection.SerializableTwitterCredentials creds = connection.getFullyResolvedCredentials(cctx, TwitterConnection.SerializableTwitterCredentials.class);

            String consumerKey = creds.api_key;
            String consumerSecret = creds.api_secret;
            String token = creds.token_key;
            String secret = creds.token_secret;

            ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            confbuilder.setOAuthAccessToken(token).setOAuthAccessTokenSecret(secret).setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret);

            ProxySettings proxySettings = connection.getProxySettings();
            // Proxy user and password are set only when the proxy itself is configured and has
            // authentication.
            if (proxySettings.hasProxy()) {
                confbuilder.setHttpProxyHost(proxySettings.host);
                confbuilder.setHttpProxyPort(proxySettings.port);
                if (proxySettings.hasAuthentication()) {
                    confbuilder.setHttpProxyUser(proxySettings.username);
                    confbuilder.setHttpProxyPassword(proxySettings.password);
                }
            }

            Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
            twitter.verifyCredentials();

            return TwitterTestResult.ok();
        } catch (TwitterException te) {
            logger.info("Verifying credentials failed with error code : " + te.getErrorCode());
            return TwitterTestResult.error(te);
        } catch (Exception e) {
            logger.info("Twitter connection error: " + e.getMessage(), e);
            return TwitterTestResult.error(e);
        }
    }

    /**
     * Builds client properties from the connection, adds consumer settings, then lists topic names
     * through an admin client that is closed afterwards, and returns them sorted.
     */
    public KafkaTestResult testKafka(AuthCtx authCtx, KafkaConnection connection) {
        try {
            // Keys and values get separate JSON deserializer instances, which are used only to
            // fill the deserializer properties.
            KafkaFormatDeserializer deserializer = new JSONKafkaFormat.JSONKafkaFormatDeserializer(new JSONKafkaFormat.JSONKafkaFormatParams());
            KafkaFormatDeserializer keyDeserializer = new JSONKafkaFormat.JSONKafkaFormatDeserializer(new JSONKafkaFormat.JSONKafkaFormatParams());

            Properties props = connection.buildBasicProperties(authCtx, null);

            /* Set consumer parameters */
            props.put("key.deserializer", keyDeserializer.getKafkaDeserializer());
            props.put("value.deserializer", deserializer.getKafkaDeserializer());
            // Each test uses a unique group id: the configured group.id.prefix, or "dss_test-",
            // followed by the current time in milliseconds; a time of 12345 ms gives
            // "dss_test-12345".
            props.put("group.id", props.getProperty("group.id.prefix", "dss_test-") + System.currentTimeMillis());
            props.put("enable.auto.commit", "true");

            List<String> topics;
            try (AdminClient client = AdminClient.create(props)) {
                // Listing waits at most 10 seconds; get() blocks until then and throws if the
                // cluster does not answer.
                ListTopicsOptions listingOptions = new ListTopicsOptions().timeoutMs(10_000);
                topics = new ArrayList<>(client.listTopics(listingOptions).names().get());
            }

            // Topics are sorted so the list is shown in a stable alphabetical order.
            Collections.sort(topics);
            return KafkaTestResult.ok(topics);

        } catch (Exception e) {
            logger.info("Kafka connection error: " + e.getMessage(), e);
            return KafkaTestResult.error(e);
        }
    }

    /**
     * Fails at once when no KSQL server URL is set; otherwise a GET on /info must return a JSON
     * object.
     */
    public KsqlTestResult testKsql(KafkaConnection connection) {
        if (StringUtils.isBlank(connection.params.ksqlConnectionParams.serverUrl)) {
            return KsqlTestResult.error("No KSQL url specified");
        }

        try {
            try (KsqlRESTClient client = new KsqlRESTClient(connection.getKSqlParameters())) {

                final JsonObject info = client.get("/info", JsonObject.class);
                return KsqlTestResult.ok(info);
            }
        } catch (Exception e) {
            logger.info("Ksql connection error: " + e.getMessage(), e);
            return KsqlTestResult.error(e);
        }
    }

    /**
     * Lists queues with a client closed afterwards; any exception fails the test, while an empty
     * list is still a pass.
     */
    public SQSTestResult testSQS(AuthCtx authCtx, SQSConnection connection) {
        try {

            try (SqsClient client = connection.getSQSClient(authCtx)) {
                ListQueuesResponse res = client.listQueues();

                List<String> queues = new ArrayList<String>();
                // The response may have no queue URL list at all, which yields an empty list.
                if (res.hasQueueUrls()) {
                    for (String url : res.queueUrls()) {
                        // Keeps only the last path segment of each URL, so ".../123/orders" gives
                        // "orders".
                        queues.add(url.substring(url.lastIndexOf('/') + 1));
                    }
                }
                return SQSTestResult.ok(queues);
            }

        } catch (Exception e) {
            logger.info("SQS connection error: " + e.getMessage(), e);
            return SQSTestResult.error(e);
        }
    }

    /**
     * Runs the wrapper's test and maps exceptions, most specific first, to configuration or
     * connection failures. The wrapper is closed on every path.
     */
    public MongoDBConnectionTestResult testMongoDB(AuthCtx authCtx, MongoDBConnection connection) {
        logger.info("Testing MongoDB connection\n" + connection);
        try (MongoDBConnectionWrapper dbConn = new MongoDBConnectionWrapper(authCtx, connection)) {

            dbConn.test();

        } catch (IllegalArgumentException e) {
            logger.warn("MongoDB connection configuration error: " + e.getMessage(), e);
            return MongoDBConnectionTestResult.configError(e.getMessage());
        } catch (UnknownHostException e) {
            logger.warn("MongoDB invalid host error: " + e.getMessage());
            return MongoDBConnectionTestResult.connectionError("Invalid host: " + e.getMessage());
        } catch (MongoCommandException e) {
            logger.warn("MongoDB command error: " + e.getMessage());
            return MongoDBConnectionTestResult.connectionError("Error sending command to server: " + e.getErrorMessage());
        } catch (MongoException e) {
            logger.warn("MongoDB connection error: " + e.getMessage(), e);
            return MongoDBConnectionTestResult.connectionError("Could not connect to server: " + e.getMessage());
        } catch (Exception e) {
            logger.warn("MongoDB connection unexpected error: ", e);
            return MongoDBConnectionTestResult.connectionError(e.getMessage());
        }

        return MongoDBConnectionTestResult.ok();
    }

    /**
     * Same structure as testMongoDB: invalid settings, unknown host, DynamoDB service errors, then
     * any other exception.
     */
    public DynamoDBConnectionTestResult testDynamoDB(AuthCtx authCtx, DynamoDBConnection connection) {
        logger.info("Testing DynamoDB connection\n" + connection);
        try (DynamoDBConnectionWrapper dbConn = new DynamoDBConnectionWrapper(authCtx, connection)) {

            dbConn.testConnection();

        } catch (IllegalArgumentException e) {
            logger.warn("DynamoDB connection configuration error: " + e);
            return DynamoDBConnectionTestResult.configError(e.getMessage());
        } catch (UnknownHostException e) {
            logger.warn("DynamoDB invalid host error: " + e);
            return DynamoDBConnectionTestResult.connectionError("Invalid host: " + e.getMessage());
        } catch (DynamoDbException e) {
            logger.warn("DynamoDB connection error: " + e);
            return DynamoDBConnectionTestResult.connectionError("Could not connect to server: " + e.getMessage());
        } catch (Exception e) {
            logger.warn("DynamoDB connection unexpected error: ", e);
            return DynamoDBConnectionTestResult.connectionError(e);
        }

        return DynamoDBConnectionTestResult.ok();
    }

    /**
     * Runs the catalog test as the Hadoop user from IcebergUtils.getUgi, then opens the catalog
     * and counts its top-level namespaces when it supports them. Errors are split into
     * configuration and connection failures inside the action.
     */
    public IcebergConnectionTestResult testIceberg(AuthCtx authCtx, IcebergConnection connection) throws Exception {

        // The work is wrapped in a privileged action so it runs under the identity given to doAs
        // below.
        PrivilegedExceptionAction<IcebergConnectionTestResult> icebergConnectionTestResultAction = () -> {
            logger.info("Testing Iceberg connection\n" + connection);
            Catalog icebergCatalog = null;
            try {
                // The project placeholder "__DKU_ANY_PROJECT__" is used for both the catalog and
                // the user lookup, since this test has no project.
                icebergCatalog = connection.getIcebergCatalog(authCtx, "__DKU_ANY_PROJECT__");
                if (icebergCatalog instanceof SupportsNamespaces) {
                    int count = 0;
                    // Namespaces are only counted; the loop variable is not otherwise used.
                    for (Namespace ns: ((SupportsNamespaces) icebergCatalog).listNamespaces()) {
                        count++;
                    }
                    return IcebergConnectionTestResult.ok("Found " + count + " top-level namespaces");
                } else {
                    return IcebergConnectionTestResult.ok("");
                }
            } catch (NoSuchNamespaceException e) {
                // A HadoopCatalog whose root namespace is missing throws with exactly the message
                // "Namespace does not exist: "; that case is reported as an empty catalog, not an
                // error.
                if (icebergCatalog instanceof HadoopCatalog && "Namespace does not exist: ".equals(e.getMessage())) {
                    // root namespace does not always exist with HadoopCatalog
                    return IcebergConnectionTestResult.ok("Catalog is empty");
                }
                logger.warn("Iceberg connection configuration error: " + e.getMessage());
                return IcebergConnectionTestResult.configError(e.getMessage());
            } catch (IllegalArgumentException e) {
                logger.warn("Iceberg connection configuration error: " + e.getMessage());
                return IcebergConnectionTestResult.configError(e.getMessage());
            } catch (Exception e) {
                logger.warn("Iceberg connection error: ", e);
                return IcebergConnectionTestResult.connectionError(e);
            } finally {
                // Closes the catalog when it implements Closeable, whatever the outcome; an I/O
                // error from close escapes the action.
                if (icebergCatalog != null && icebergCatalog instanceof Closeable) {
                    ((Closeable) icebergCatalog).close();
                }
            }
        };

        IcebergUtils icebergUtils = new IcebergUtils();
        // doAs returns the action's result, while exceptions thrown by the action, such as a
        // failing close, propagate to the caller.
        return icebergUtils.getUgi(connection, authCtx, "__DKU_ANY_PROJECT__").doAs(icebergConnectionTestResultAction);
    }

    /**
     * Acquires a pooled cluster connection, runs its test and always releases it. The returned
     * cluster info is copied into a fresh success result.
     */
    public CassandraConnectionTestResult testCassandra(AuthCtx authCtx, CassandraConnection connection) {
        logger.info("Testing Cassandra connection\n" + connection);

        CassandraConnectionTestResult result = new CassandraConnectionTestResult();
        try {

            CassandraUtil.ClusterConnection dbConn = CassandraUtil.acquireConnection(authCtx, connection);
            try {
                result.clusterInfo = dbConn.test();
            } finally {
                CassandraUtil.releaseConnection(dbConn);
            }

        } catch (IllegalArgumentException e) {
            logger.warn("Cassandra connection configuration error: " + e.getMessage());
            return CassandraConnectionTestResult.configError(e.getMessage());
        } catch (Exception e) {
            logger.warn("Cassandra connection error: ", e);
            return CassandraConnectionTestResult.connectionError(e);
        }

        // ok() builds a new object, so the cluster info collected above must be copied into it.
        CassandraConnectionTestResult okResult = CassandraConnectionTestResult.ok();
        okResult.clusterInfo = result.clusterInfo;
        return okResult;
    }

    /**
     * Checks host and port, sends a GET to the connection's test URL, requires HTTP 200 and,
     * unless the server is AWS OpenSearch Serverless, reads the distribution and version from the
     * JSON body.
     */
    public ElasticSearchConnectionTestResult testElasticSearch(AuthCtx authCtx, ElasticSearchConnection connection) throws Exception {
        String host = connection.params.host;
        // Only a null host is rejected here; a port of 0 is treated as missing.
        if (host == null) {
            return ElasticSearchConnectionTestResult.error("Missing host parameter");
        }

        int port = connection.params.port;
        if (port == 0) {
            return ElasticSearchConnectionTestResult.error("Missing port parameter");
        }

        try {
            try (ElasticSearchHttpClient client = connection.getHttpClient(authCtx, null)) {
                HttpResponse resp = client.execute(new HttpGet(connection.getTestURL()));
                // Any status other than 200 becomes an I/O error carrying the status code and
                // reason phrase.
                if (resp.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Server didn't answer 200 but " + resp.getStatusLine().getStatusCode() + ": " + resp.getStatusLine().getReasonPhrase());
                }

                String versionNumber = null;
                ElasticSearchUtils.SearchDistribution distribution = null;

                // Serverless answers are not parsed: OpenSearch is assumed and the version is
                // reported as "unknown (AWS Serverless)".
                if (connection.isAWSOpenSearchServerless()) {
                    distribution = ElasticSearchUtils.SearchDistribution.OPEN_SEARCH;
                    versionNumber = "unknown (AWS Serverless)";
                } else {
                    // The body must be JSON with a version.number field; a missing field throws
                    // and ends as an error result.
                    JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                    distribution = ElasticSearchUtils.SearchDistribution.getDistribution(jresp);
                    versionNumber = jresp.getJSONObject("version").getString("number");
                }

                return ElasticSearchConnectionTestResult.ok(versionNumber, distribution);
            }
        } catch (Exception e) {
            logger.debug("The Elastic search connection under test is failing", e);
            return ElasticSearchConnectionTestResult.error(e);
        }
    }

    /**
     * Builds an MCP client, runs its test and closes it; any exception is a failure.
     */
    public RemoteMCPConnectionTestResult testRemoteMCP(AuthCtx authCtx, RemoteMCPConnection connection) {
        try {
            try (RemoteMCPConnection.RemoteMCPClient client = connection.getMCPClient(authCtx, null)) {
                client.test();
                return RemoteMCPConnectionTestResult.ok();
            }

        } catch (Exception e) {
            logger.debug("Remote MCP server connection test failed", e);
            return RemoteMCPConnectionTestResult.error(e);
        }
    }

    /**
     * Only OAuth2 connections can be tested: success means an OAuth2 credential could be resolved.
     * Other auth types get a warning with connectionOK true.
     */
    public OpenAPIConnectionTestResult testOpenAPI(AuthCtx authCtx, OpenAPIConnection connection) {
        if (connection.params.authType == OpenAPIConnection.AuthType.OAUTH2) {
            try {
                connection.getResolvedOAuth2Credential(authCtx);
            } catch (Exception e) {
                logger.debug("OpenAPI OAuth token resolution failed", e);
                return OpenAPIConnectionTestResult.error(e);
            }

            return OpenAPIConnectionTestResult.ok();
        } else {
            return OpenAPIConnectionTestResult.warn("Cannot test connection");
        }
    }

    /**
     * Generic entry point: the connection picks its own test method on this service, and
     * restrict() returns only the base fields, whatever subclass the specific test produced.
     */
    public ConnectionTestResult test(final AuthCtx authCtx, final DSSConnection dssConnection) throws Exception {
        return dssConnection.testConnection(authCtx, this).restrict();
    }

    /**
     * One logger for the whole service, under the "dku.datasets.sql" category, including for tests
     * that have nothing to do with SQL.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
