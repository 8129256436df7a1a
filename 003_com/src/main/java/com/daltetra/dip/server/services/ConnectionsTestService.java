/*
 * Checks whether a configured connection to an external system works, and reports the outcome as
 * small result objects with public fields. The systems covered are SQL databases, PostgreSQL with
 * PostGIS, S3, Azure Blob, Google Cloud Storage, Twitter, Kafka, KSQL, SQS, MongoDB, DynamoDB,
 * Cassandra and ElasticSearch. Each test method builds a client from the connection definition and
 * makes one cheap probing call, such as listing topics or queues, verifying credentials, checking
 * a bucket or reading the server version. It then closes the client and turns most failures into
 * error or warning results instead of throwing. The injected services are the only shared state:
 * DAO and transaction access for the SQL test, field decryption for S3, Azure and Twitter, and the
 * license service for the GCS user agent.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.GoogleUserAgentBuilder;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLDriverLoader;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.dynamodb.DynamoDBConnectionWrapper;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchHttpClient;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchUtils;
import com.daltetra.dip.datasets.fs.GCSclient;
import com.daltetra.dip.datasets.mongodb.MongoDBConnectionWrapper;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.streaming.endpoints.kafka.JSONKafkaFormat;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatDeserializer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMappingException;
import com.daltetra.dss.shadelib.com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.daltetra.dss.shadelib.com.amazonaws.services.s3.AmazonS3Client;
import com.daltetra.dss.shadelib.com.amazonaws.services.s3.model.AmazonS3Exception;
import com.daltetra.dss.shadelib.com.amazonaws.services.sqs.AmazonSQS;
import com.daltetra.dss.shadelib.com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sqs.model.ListQueuesResult;
import com.daltetra.dss.shadelib.com.microsoft.azure.storage.StorageException;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/*
 * Provides services for testing connections
 */
@Service
public class ConnectionsTestService {

    /**
     * Read only by the generic SQL test, which lists the datasets already present in the target
     * project.
     */
    @Autowired
    private DatasetsDAO dao;

    /**
     * Passed to decryptFields in the EC2, Azure and Twitter tests, before their credentials are
     * read or a client is built.
     */
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Opens the read transaction that wraps the dataset listing in the generic SQL test.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Used only to build the Google user agent string for the GCS client.
     */
    @Autowired
    private LicenseStatusService licenseStatusService;


    /**
     * Outcome of a JDBC test. ok sets connectionOK to true, while error leaves it false and
     * carries the serialized exception. connectionWarningMsg is filled only by the PostgreSQL
     * test.
     */
    public static class SQLConnectionTestResult {
        public boolean connectionOK;
        public SerializedError connectionError;
        public JsonObject testPayload;
        public String connectionWarningMsg;

        /**
         * testPayload may be null, which is the case when the connection does not ask for table
         * types.
         */
        public static SQLConnectionTestResult ok(JsonObject testPayload) {
            SQLConnectionTestResult result = new SQLConnectionTestResult();
            result.connectionOK = true;
            result.testPayload = testPayload;
            return result;
        }

        public static SQLConnectionTestResult error(Exception e) {
            SQLConnectionTestResult result = new SQLConnectionTestResult();
            result.connectionError = new SerializedError(e, false);
            return result;
        }

        /**
         * Wraps the cause in a CodedException with ERR_SQL_CANNOT_LOAD_DRIVER, so every
         * driver-load failure reaches the client under one code, with the driver class name in the
         * message.
         */
        public static SQLConnectionTestResult errorFailedToLoadDriver(String driverClass, Throwable e) {
            return error(new CodedException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Failed to load JDBC driver (" + driverClass + "): ", e));
        }
    }

    public static class PostgreSQLConnectionTestResult extends SQLConnectionTestResult {
        public String postGISversion;

        /**
         * Copies the four inherited fields from the generic SQL result, so the PostgreSQL test can
         * add PostGIS details on top of that outcome.
         */
        public PostgreSQLConnectionTestResult(SQLConnectionTestResult sqlTestResult) {
            connectionOK = sqlTestResult.connectionOK;
            connectionError = sqlTestResult.connectionError;
            testPayload = sqlTestResult.testPayload;
            connectionWarningMsg = sqlTestResult.connectionWarningMsg;
        }
    }

    /**
     * S3 connection outcome. warn keeps connectionOK true and sets connectionWarning, so a warning
     * means the credentials worked but the managed-dataset setup has a problem. error leaves
     * connectionOK false.
     */
    public static class EC2ConnectionTestResult {
        public boolean connectionOK;
        public boolean connectionWarning;
        public String connectionErrorMsg;

        public static EC2ConnectionTestResult ok() {
            EC2ConnectionTestResult result = new EC2ConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static EC2ConnectionTestResult warn(String message) {
            EC2ConnectionTestResult result = new EC2ConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = message;
            return result;
        }

        public static EC2ConnectionTestResult error(String message) {
            EC2ConnectionTestResult result = new EC2ConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = message;
            return result;
        }
    }

    /**
     * Azure outcome. On ok, containerOK mirrors the container existence check. warn forces it to
     * false, and error leaves all three flags false.
     */
    public static class AzureConnectionTestResult {
        public boolean connectionOK;
        public boolean connectionWarning;
        public boolean containerOK;
        public String connectionErrorMsg;

        public static AzureConnectionTestResult ok(boolean containerExists) {
            AzureConnectionTestResult result = new AzureConnectionTestResult();
            result.connectionOK = true;
            result.containerOK = containerExists;
            return result;
        }

        public static AzureConnectionTestResult warn(String message) {
            AzureConnectionTestResult result = new AzureConnectionTestResult();
            result.connectionOK = true;
            result.containerOK = false;
            result.connectionWarning = true;
            result.connectionErrorMsg = message;
            return result;
        }

        public static AzureConnectionTestResult error(String message) {
            AzureConnectionTestResult result = new AzureConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = message;
            return result;
        }
    }

    /**
     * GCS outcome, with the same three states as the S3 result: ok, warn (connection works, bucket
     * problem) and error.
     */
    public static class GCSConnectionTestResult {
        public boolean connectionOK;
        public boolean connectionWarning;
        public String connectionErrorMsg;

        public static GCSConnectionTestResult ok() {
            GCSConnectionTestResult result = new GCSConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = false;
            return result;
        }

        public static GCSConnectionTestResult warn(String message) {
            GCSConnectionTestResult result = new GCSConnectionTestResult();
            result.connectionOK = true;
            result.connectionWarning = true;
            result.connectionErrorMsg = message;
            return result;
        }

        public static GCSConnectionTestResult error(String message) {
            GCSConnectionTestResult result = new GCSConnectionTestResult();
            result.connectionOK = false;
            result.connectionErrorMsg = message;
            return result;
        }
    }


    /**
     * MongoDB outcome. configError leaves both configOK and connectionOK false. connectionError
     * marks the configuration as valid but the connection as failed. ok sets both flags.
     */
    public static class MongoDBConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;
        public boolean connectionOK;
        public String connectionErrorMsg;
        public int sequenceId;

        public static MongoDBConnectionTestResult ok() {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        public static MongoDBConnectionTestResult configError(String message) {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configErrorMsg = message;
            return result;
        }

        public static MongoDBConnectionTestResult connectionError(String message) {
            MongoDBConnectionTestResult result = new MongoDBConnectionTestResult();
            result.configOK = true;
            result.connectionErrorMsg = message;
            return result;
        }
    }

    /**
     * DynamoDB outcome, with the same configuration-versus-connection split as the MongoDB result.
     */
    public static class DynamoDBConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;
        public boolean connectionOK;
        public String connectionErrorMsg;
        public int sequenceId;

        public static DynamoDBConnectionTestResult ok() {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        public static DynamoDBConnectionTestResult configError(String message) {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configErrorMsg = message;
            return result;
        }

        public static DynamoDBConnectionTestResult connectionError(String message) {
            DynamoDBConnectionTestResult result = new DynamoDBConnectionTestResult();
            result.configOK = true;
            result.connectionErrorMsg = message;
            return result;
        }
    }

    /**
     * Cassandra outcome, using the same split. On success it also carries the cluster description
     * string returned by the cluster test.
     */
    public static class CassandraConnectionTestResult {
        public boolean configOK;
        public String configErrorMsg;
        public boolean connectionOK;
        public String connectionErrorMsg;
        public String clusterInfo;

        public static CassandraConnectionTestResult ok() {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configOK = true;
            result.connectionOK = true;
            return result;
        }

        public static CassandraConnectionTestResult configError(String message) {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configErrorMsg = message;
            return result;
        }

        public static CassandraConnectionTestResult connectionError(String message) {
            CassandraConnectionTestResult result = new CassandraConnectionTestResult();
            result.configOK = true;
            result.connectionErrorMsg = message;
            return result;
        }
    }


    public static class ElasticSearchConnectionTestResult {

        public boolean connectionOK;
        public String connectionErrorMsg;
        public String version;
        public ElasticSearchDialect dialect;
        public String distributionName;

        /**
         * The dialect is derived from both the distribution and the version string, so the same
         * version number can map to different dialects for different distributions.
         */
        public static ElasticSearchConnectionTestResult ok(String version, ElasticSearchUtils.SearchDistribution distribution) {
            ElasticSearchConnectionTestResult result = new ElasticSearchConnectionTestResult();
            result.connectionOK = true;
            result.version = version;
            result.dialect = distribution.getDialect(version);
            result.distributionName = distribution.displayName;
            return result;
        }

        public static ElasticSearchConnectionTestResult error(String message) {
            ElasticSearchConnectionTestResult result = new ElasticSearchConnectionTestResult();
            result.connectionErrorMsg = message;
            return result;
        }
        
    }

    /**
     * Runs the generic JDBC test in four stages, each of which returns early with an error result:
     * check the configuration, load the driver, open a connection, and optionally list table
     * types. Failures during stages one to three come back as results. An exception from the DAO
     * listing, or from closing the connection, propagates out of the method. The method opens no
     * transaction around the JDBC work, and the PostgreSQL test calls it as its first step.
     */
    public SQLConnectionTestResult testSQL_NOTRANSACTION(String targetProjectKey, AbstractSQLConnection connection, AuthCtx authCtx) throws Exception {

        StringTransmogrifier st = new StringTransmogrifier();
        // The read transaction covers only the DAO listing and is closed before any external
        // connection is opened.
        try (Transaction t = transactionService.beginRead()) {
            // A null or blank project key skips the listing; the PostgreSQL test always passes
            // null.
            if (!StringUtils.isBlank(targetProjectKey)) {
                //add dataset names already used in the target project
                for (SerializedDataset d : dao.listUnsafe(targetProjectKey)) {
                    st.addAlreadyTransmogrified(d.name);
                }
            }
        }

        // Installs a testing resource-usage context only when the current thread has none, so a
        // context already set by the caller is left in place.
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forTesting(authCtx, targetProjectKey, null));


        SQLConnectionProvider.SQLConnectionData cd;
        // The configuration check and the extraction of connection data fail together: any
        // exception here returns an error before any driver is touched.
        try {
            connection.checkConfiguration();
            cd = connection.getConnectionData();
        } catch (Exception e) {
            logger.error("Configuration error", e);
            return SQLConnectionTestResult.error(e);
        }

        // A null driver class skips explicit driver loading, and the test goes straight to opening
        // the connection.
        String driverClass = cd.getDriver(authCtx, null);

        if (driverClass != null) {
            try {
                SQLDriverLoader.loadDriver(driverClass, cd.getJarsDirectory(), cd.getJarsFallThroughPackages());
            } catch (CodedSQLException e) {
                logger.error("Driver error", e);
                return SQLConnectionTestResult.error(e);
            } catch (NoClassDefFoundError | Exception e) {
                logger.error("Driver error", e);
                return SQLConnectionTestResult.errorFailedToLoadDriver(driverClass, e);
            }
        }

        SQLConnectionProvider.SQLConnectionWrapper jdbcConn;
        JsonObject testPayload = null;
        try {
            // NoClassDefFoundError can still surface here when the driver resolves classes lazily,
            // so it is reported as a driver failure rather than a connection failure.
            jdbcConn = SQLConnectionProvider.newConnection(cd, authCtx, null);
        } catch (Exception e) {
            logger.error("Connection error", e);
            return SQLConnectionTestResult.error(e);
        } catch (NoClassDefFoundError e) {
            logger.error("Driver error", e);
            return SQLConnectionTestResult.errorFailedToLoadDriver(driverClass, e);
        }

        try {
            // Listing table types is opt-in through a connection property that defaults to false.
            // Without it, the test only proves that a connection can be opened, and testPayload
            // stays null.
            if (connection.getDkuPropertiesAsParams().getBoolParam("dku.connection.test.listTableTypes", false)) {
                logger.info("Listing table types on connection");
                testPayload = new JsonObject();
                JsonArray arr = new JsonArray();
                // An SQLException while listing is only logged. The array may then be partly
                // filled or empty, and the test still reports success.
                try {
                    ResultSet rs = jdbcConn.getMetaData().getTableTypes();
                    while (rs.next()) {
                        logger.info("Table type: " + rs.getString("TABLE_TYPE")  );
                        arr.add(rs.getString("TABLE_TYPE"));
                    }
                } catch (SQLException e) {
                    logger.warn("Failed to list table types", e);
                }
                testPayload.add("tableTypes", arr);
            }
        } finally {
            jdbcConn.close();
        }

        // Reaching this point means the driver loaded and a connection was opened and closed
        // without error.
        return SQLConnectionTestResult.ok(testPayload);
    }

    /**
     * Runs the generic SQL test with no project key, copies its outcome, and may then add a
     * PostGIS version or a warning. The PostGIS lookup opens its own separate connection.
     */
    public PostgreSQLConnectionTestResult testPostgreSQL(AuthCtx authCtx, PostgreSQLConnection connection) throws Exception {
        PostgreSQLConnectionTestResult result = new PostgreSQLConnectionTestResult(testSQL_NOTRANSACTION(null, connection, authCtx));

        // The check runs only when both hold: the connection property, which defaults to true, and
        // the postGISenabled connection parameter.
        boolean shouldCheckPostGIS = connection.getDkuPropertiesAsParams().getBoolParam("dku.connection.test.postgresql.postgis.check", true);
        if (shouldCheckPostGIS && connection.getParams().postGISenabled) {
            result.postGISversion = retrievePostGISversion(authCtx, connection);
            // A null version only adds a warning message; connectionOK keeps the value from the
            // generic test.
            if(result.postGISversion == null) {
                logger.warnV("Couldn't find installed PostGIS for %s connection" , connection.name);
                result.connectionWarningMsg= "PostGIS extension is not installed";
            }else{
                logger.warnV("PostGIS of version %s is installed for connection %s" , result.postGISversion, connection.name);
            }
        }
        return result;

    }

    /**
     * Builds, in the connection's SQL dialect, a query that selects extversion from pg_extension
     * where extname equals postgis, and runs it on a fresh connection. It returns the first column
     * of the first row, or null when there is no row or an SQLException occurs. Other exceptions
     * propagate.
     */
    private String retrievePostGISversion(AuthCtx authCtx, PostgreSQLConnection connection) {
        String postgisVersionQuery = SimpleSelectQueryBuilder.select()
                .columns(new SchemaColumn[]{new SchemaColumn("extversion", Type.STRING)})
                .from(new SQLUtils.SQLTable(null, null, "pg_extension"))
                .where(new ExpressionBuilder.ExpressionBuilderFactory().col("extname").eq("postgis"))
                .toSQL(connection.getDialect());

        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connection.getConnectionData(), authCtx, null)) {
            ResultSet rs = conn.createStatement().executeQuery(postgisVersionQuery);
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        } catch (SQLException e) {
            logger.warnV("Failed to check if PostGIS extension is installed", e);
        }
        return null;
    }

    /**
     * Returns whether an S3 bucket exists. When the s3.provider property is pithos, existence is
     * probed with getBucketLocation. Otherwise the SDK's doesBucketExist answers directly.
     */
    static boolean checkS3Bucket(AmazonS3Client client, String bucket) {
        if(ApplicationConfigurator.getProperty("s3.provider", "").equals("pithos")) {
            logger.info("Using Pithos S3 implementation");
            try{
                client.getBucketLocation(bucket);
            }catch(AmazonS3Exception e) {
                // Only a 404 status with the NoSuchBucket error code counts as a missing bucket.
                // Any other S3 error, such as 403, is rethrown, so the caller reports it as a
                // failed test.
                if(e.getStatusCode()==404L && "NoSuchBucket".equals(e.getErrorCode())) {
                    return false;
                }
                throw e;
            }
            return true;
        }

        return client.doesBucketExist(bucket);
    }

    /**
     * Tests S3 credentials, then optionally the default managed bucket. A missing bucket name or a
     * missing bucket gives a warning, while any exception gives an error carrying its message.
     */
    public EC2ConnectionTestResult testEC2(AuthCtx authCtx, EC2Connection connection) {

        try {
            connection.decryptFields(symetricCryptoService);
            AmazonS3Client client = connection.getS3Client(authCtx);
            // The boolean result is discarded; this call matters only if it throws, which sends
            // the test to the error branch.
            client.doesBucketExist("__dku_test_bucket");

            // Bucket checks happen only when managed datasets are allowed. Otherwise, a successful
            // probe alone yields ok.
            if (connection.allowManagedDatasets) {
                final String defaultManagedBucket = connection.params.getDefaultManagedBucket();

                if (StringUtils.isBlank(defaultManagedBucket)) {
                    logger.warn("missing default managed dataset parameter");
                    return EC2ConnectionTestResult.warn("Warning: missing default bucket for managed datasets");
                }

                // checkS3Bucket can also throw, for example on a 403 under the pithos provider;
                // that lands in the catch below as an error.
                if (!checkS3Bucket(client, defaultManagedBucket)) {
                    logger.warn("bucket does not exist: " + defaultManagedBucket);
                    return EC2ConnectionTestResult.warn("Warning: bucket does not exist: " + defaultManagedBucket);
                }
            }

        } catch (Exception e) {
            logger.error("EC2 connection test failed", e);
            return EC2ConnectionTestResult.error(e.getMessage());
        }

        return EC2ConnectionTestResult.ok();
    }

    /**
     * Tests Azure Blob access by building a client and asking whether a container exists. The
     * container name always comes from the default managed container parameter.
     */
    public AzureConnectionTestResult testAzure(AuthCtx authCtx, AzureConnection connection)  {
        try {
            connection.decryptFields(symetricCryptoService);
            final ProxySettings proxySettings = connection.getProxySettings();
            AzureConnection.CloudBlobClientAndOperationContext client = connection.getAzureBlobClient(authCtx, proxySettings);

            AzureConnection.CloudBlobContainerAndOperationContext ctn = client.getContainerReference(connection.params.getDefaultManagedContainer());

            // When managed datasets are allowed, a blank container name returns a warning before
            // exists() is ever called.
            if (connection.allowManagedDatasets) {

                if(StringUtils.isBlank(connection.params.getDefaultManagedContainer())) {
                    logger.warn("missing default managed dataset parameter");
                    return AzureConnectionTestResult.warn("Warning: missing default container for managed datasets");
                }

                ctn = client.getContainerReference(connection.params.getDefaultManagedContainer());
            }

            // A missing container still yields connectionOK true, with containerOK false.
            return AzureConnectionTestResult.ok(ctn.exists());
        } catch(StorageException se) {
            logger.error("Connection to Azure failed: ", se);
            return AzureConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(se));
        } catch(Exception e) {
            logger.error("Azure blob connection failed: ", e);
            return AzureConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Tests GCS by building a client and, when managed datasets are allowed, fetching the default
     * bucket. Without managed datasets, creating the client is the whole test.
     */
    public GCSConnectionTestResult testGCS(GCSConnection cnx, AuthCtx authCtx) {

        GCSclient client;
        try {
            client = cnx.getClient(authCtx, GoogleUserAgentBuilder.build(licenseStatusService));
        } catch(RuntimeException e) {
            logger.error("GoogleCloudStorage test failed", e);
            return GCSConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }

        if (cnx.allowManagedDatasets) {
            String bucket = cnx.params.getDefaultManagedBucket();
            try {
                client.getBucket(bucket);
            } catch (FileNotFoundException e) {
                logger.error("GoogleCloudStorage test failed", e);
                return GCSConnectionTestResult.warn("specified bucket does not exist");
            } catch (IOException e) {
                logger.error("GoogleCloudStorage test failed", e);
                return GCSConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
            }
        }

        return GCSConnectionTestResult.ok();
    }

    /**
     * Twitter outcome. The defaults are ok false and message "Unknown error", and ok() leaves the
     * message at that default, so callers must read ok first.
     */
    public static class TwitterTestResult {
        public boolean ok = false;
        public String message = "Unknown error";

        public static TwitterTestResult ok() {
            TwitterTestResult result = new TwitterTestResult();
            result.ok = true;
            return result;
        }

        public static TwitterTestResult error(String message) {
            TwitterTestResult result = new TwitterTestResult();
            result.message = message;
            return result;
        }
    }

    /**
     * Kafka outcome. ok copies the given topics into the result's own list.
     */
    public static class KafkaTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public List<String> topics = new ArrayList<>();

        public static KafkaTestResult ok(List<String> topics) {
            KafkaTestResult result = new KafkaTestResult();
            result.ok = true;
            result.topics.addAll(topics);
            return result;
        }

        public static KafkaTestResult error(String message) {
            KafkaTestResult result = new KafkaTestResult();
            result.message = message;
            return result;
        }
    }

    /**
     * KSQL outcome. On success, info holds the JSON returned by the server's /info endpoint.
     */
    public static class KsqlTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public JsonObject info;

        public static KsqlTestResult ok(JsonObject info) {
            KsqlTestResult result = new KsqlTestResult();
            result.ok = true;
            result.info = info;
            return result;
        }

        public static KsqlTestResult error(String message) {
            KsqlTestResult result = new KsqlTestResult();
            result.message = message;
            return result;
        }
    }

    /**
     * SQS outcome, holding queue names taken from the last path segment of each queue URL.
     */
    public static class SQSTestResult {
        public boolean ok = false;
        public String message = "Unknown error";
        public List<String> queues = new ArrayList<>();

        public static SQSTestResult ok(List<String> queues) {
            SQSTestResult result = new SQSTestResult();
            result.ok = true;
            result.queues.addAll(queues);
            return result;
        }

        public static SQSTestResult error(String errorMessage) {
            SQSTestResult result = new SQSTestResult();
            result.message = errorMessage;
            return result;
        }
    }


    /**
     * Verifies Twitter OAuth credentials through twitter4j, optionally through the connection's
     * HTTP proxy. Every failure is returned as an error result.
     */
    public TwitterTestResult testTwitter(TwitterConnection connection)  {

            try {
                connection.decryptFields(symetricCryptoService);
                String consumerKey = connection.params.api_key;
                String consumerSecret = connection.params.api_secret;
                String token = connection.params.token_key;
                String secret = connection.params.token_secret;
                ConfigurationBuilder confbuilder = new ConfigurationBuilder();
                confbuilder.setOAuthAccessToken(token)
                        .setOAuthAccessTokenSecret(secret)
                        .setOAuthConsumerKey(consumerKey)
                        .setOAuthConsumerSecret(consumerSecret);

                ProxySettings proxySettings = connection.getProxySettings();
                // The proxy host and port are set only when a proxy is configured; the proxy user
                // and password are set only when authentication is also configured.
                if(proxySettings.hasProxy()){
                    confbuilder.setHttpProxyHost(proxySettings.host);
                    confbuilder.setHttpProxyPort(proxySettings.port);
                    if(proxySettings.hasAuthentication()){
                        confbuilder.setHttpProxyUser(proxySettings.username);
                        confbuilder.setHttpProxyPassword(proxySettings.password);
                    }
                }

                Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
                // This is the only network call; returning normally means the keys and tokens were
                // accepted.
                twitter.verifyCredentials();
                return TwitterTestResult.ok();
            } catch (TwitterException e) {
                logger.info("Verifying credentials failed with error code : " + e.getErrorCode());
                return TwitterTestResult.error(e.getErrorMessage());
            } catch (Exception e) {
                logger.info("Twitter connection error : " + e.getMessage(), e);
                return TwitterTestResult.error(e.getMessage());
            }

    }

    /**
     * Lists Kafka topics with an AdminClient built from the connection's basic properties plus
     * JSON key and value deserializers. The topic list comes back sorted, or as an error with the
     * message and its causes.
     */
    public KafkaTestResult testKafka(KafkaConnection connection) {
        try {
            KafkaFormatDeserializer deserializer = new JSONKafkaFormat.JSONKafkaFormatDeserializer(new JSONKafkaFormat.JSONKafkaFormatParams());
            KafkaFormatDeserializer keyDeserializer  = new JSONKafkaFormat.JSONKafkaFormatDeserializer(new JSONKafkaFormat.JSONKafkaFormatParams());
            Properties props = connection.buildBasicProperties();
            props.put("key.deserializer", keyDeserializer.getKafkaDeserializer());
            props.put("value.deserializer", deserializer.getKafkaDeserializer());
            // A unique group id per test is built from the group.id.prefix property, which
            // defaults to dss_test-, plus the current time in milliseconds. For example, prefix
            // dss_test- and time 12345 give dss_test-12345.
            props.put("group.id", props.getProperty("group.id.prefix", "dss_test-") + System.currentTimeMillis());
            props.put("enable.auto.commit", "true");

            try (AdminClient client = AdminClient.create(props)) {
                ListTopicsOptions listingOptions = new ListTopicsOptions()
                        .timeoutMs(10_000);
                List<String> topics = new ArrayList<>(client.listTopics(listingOptions).names().get());
                // Topics are sorted alphabetically so the list is shown in a stable order.
                Collections.sort(topics);

                return KafkaTestResult.ok(topics);
            }
        } catch (Exception e) {
            logger.info("Kafka connection error : " + e.getMessage(), e);
            return KafkaTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public KsqlTestResult testKsql(KafkaConnection connection)  {
        // A blank server URL returns an error at once, without building a REST client.
        if (StringUtils.isBlank(connection.params.ksqlConnectionParams.serverUrl)) {
            return KsqlTestResult.error("No KSQL url specified");
        }

        try (KsqlRESTClient client = new KsqlRESTClient(connection.getKSqlParameters())) {
            // A single GET on /info, parsed as JSON, is the whole test. The client is closed by
            // try-with-resources.
            return KsqlTestResult.ok(client.get("/info", JsonObject.class));
        } catch (Exception e) {
            logger.info("Ksql connection error : " + e.getMessage(), e);
            return KsqlTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }

    }

    public ConnectionsTestService.SQSTestResult testSQS(AuthCtx authCtx, SQSConnection connection) {
        try {
            // Lists SQS queues with a client from the connection. Any exception, including one
            // while the client is being built, becomes an error result.
            AmazonSQS client = connection.getSQSClient(authCtx);
            try{
                ListQueuesResult res = client.listQueues(new ListQueuesRequest());
                List<String> queues = new ArrayList<>();
                for(String url : res.getQueueUrls()) {
                    // Keeps the text after the last slash: a/b/orders gives orders. A URL with no
                    // slash has lastIndexOf -1, so the substring starts at 0 and the whole URL is
                    // kept.
                    queues.add(url.substring(url.lastIndexOf('/')+1));
                }
                return ConnectionsTestService.SQSTestResult.ok(queues);
            } finally {
                // The client is shut down even when listing fails; the outer catch still converts
                // the failure.
                client.shutdown();
            }
        } catch (Exception e) {
            logger.info("SQS connection error : " + e.getMessage(), e);
            return ConnectionsTestService.SQSTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Runs the wrapper's test and maps exceptions to results. Invalid arguments are configuration
     * errors, while unknown hosts, command errors, other Mongo errors and anything else are
     * connection errors. Exceptions thrown when the wrapper is closed go through the same
     * handlers.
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
     * Tests DynamoDB the same way as MongoDB. IllegalArgumentException is a configuration error;
     * every other failure is a connection error, with a prefix chosen by exception type.
     */
    public DynamoDBConnectionTestResult testDynamoDB(AuthCtx authCtx, DynamoDBConnection connection)  {
        logger.info("Testing DynamoDB connection\n" + connection);
        try (DynamoDBConnectionWrapper dbConn = new DynamoDBConnectionWrapper(authCtx, connection)) {
            dbConn.testConnection();
        } catch (IllegalArgumentException e) {
            logger.warn("DynamoDB connection configuration error: " + e);
            return DynamoDBConnectionTestResult.configError(e.getMessage());
        } catch (UnknownHostException e) {
            logger.warn("DynamoDB invalid host error: " + e);
            return DynamoDBConnectionTestResult.connectionError("Invalid host: " + e.getMessage());
        } catch (DynamoDBMappingException e) {
            logger.warn("DynamoDB command error: " + e);
            return DynamoDBConnectionTestResult.connectionError("Error sending command to server: " + e.getMessage());
        } catch (AmazonDynamoDBException e) {
            logger.warn("DynamoDB connection error: " + e);
            return DynamoDBConnectionTestResult.connectionError("Could not connect to server: " + e.getMessage());
        } catch (Exception e) {
            logger.warn("DynamoDB connection unexpected error: ", e);
            return DynamoDBConnectionTestResult.connectionError(e.getMessage());
        }
        return DynamoDBConnectionTestResult.ok();
    }

    /**
     * Acquires a Cassandra cluster connection, runs its test to get cluster info, and releases the
     * connection. IllegalArgumentException is reported as a configuration error; any other
     * exception is a connection error.
     */
    public CassandraConnectionTestResult testCassandra(AuthCtx authCtx, CassandraConnection connection)  {
        logger.info("Testing Cassandra connection\n" + connection);

        // This object only holds clusterInfo until success is known; the returned result is built
        // separately.
        CassandraConnectionTestResult result = new CassandraConnectionTestResult();
        try {
            CassandraUtil.ClusterConnection dbConn = CassandraUtil.acquireConnection(authCtx, connection);
            try {
                result.clusterInfo = dbConn.test();
            } finally {
                // Release runs in finally, so an acquired connection is returned even when the
                // test throws. If acquisition itself fails, there is nothing to release.
                CassandraUtil.releaseConnection(dbConn);
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Cassandra connection configuration error: " + e.getMessage());
            return CassandraConnectionTestResult.configError(e.getMessage());
        } catch (Exception e) {
            logger.warn("Cassandra connection error: ", e);
            return CassandraConnectionTestResult.connectionError(e.getMessage());
        }
        // A fresh ok result is created, and the collected cluster info is copied into it.
        CassandraConnectionTestResult okResult = CassandraConnectionTestResult.ok();
        okResult.clusterInfo = result.clusterInfo;
        return okResult;
    }

    /**
     * Sends one GET to the server address and reads the version object from the JSON reply, which
     * gives both the version number and the search distribution. The method declares Exception
     * because consuming the response entity in finally can throw.
     */
    public ElasticSearchConnectionTestResult testElasticSearch(AuthCtx authCtx, ElasticSearchConnection connection) throws Exception {
        String host = connection.params.host;
        // A null host or a port of 0 (the int default when unset) is rejected before any HTTP call
        // is made.
        if (host == null) {
            return ElasticSearchConnectionTestResult.error("Missing host parameter");
        }

        int port = connection.params.port;
        if (port == 0) {
            return ElasticSearchConnectionTestResult.error("Missing port parameter");
        }

        HttpResponse resp = null;
        try (ElasticSearchHttpClient client = connection.getHttpClient(authCtx, null)) {
            HttpGet get = new HttpGet(connection.getServerAddress());

            resp = client.execute(get);
            // A non-200 status is turned into an IOException, so it takes the same error path as
            // network failures. For example, 401 gives "Server didn't answer 200 but 401: ..." in
            // the result.
            if (resp.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Server didn't answer 200 but " + resp.getStatusLine().getStatusCode() + ": " +resp.getStatusLine().getReasonPhrase());
            }
            JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));

            // A reply without a version object or number makes the JSON access throw, which the
            // catch reports as an error.
            JSONObject versionObj = jresp.getJSONObject("version");
            ElasticSearchUtils.SearchDistribution distribution = ElasticSearchUtils.SearchDistribution.getDistribution(versionObj);
            return ElasticSearchConnectionTestResult.ok(versionObj.getString("number"), distribution);

        } catch (Exception e) { // on any exception, consider the connection failing
            logger.debug("The Elastic search connection under test is failing", e);
            return ElasticSearchConnectionTestResult.error(e.getMessage());
        } finally {
            // resp stays null when execute never returned; otherwise the entity is consumed, on
            // success or failure.
            if (resp != null) {
                EntityUtils.consume(resp.getEntity());
            }

        }
    }

    /**
     * A single static logger, under the dku.datasets.sql category, is shared by every test method,
     * including the non-SQL ones.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.sql");

}
