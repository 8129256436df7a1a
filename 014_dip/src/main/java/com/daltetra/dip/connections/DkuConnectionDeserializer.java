/*
 * Turns a connection JSON object into the DSSConnection subclass registered for its "type" string,
 * and serializes connections by handing them straight to the Gson context. The static registry is
 * filled by the static initializer, which creates the logger last. Both registerType and
 * deserialize upper-case the type, so lookup ignores case. Before binding an SQL connection,
 * deserialize rewrites its comment-synchronization settings in the JSON in place. A missing or
 * blank type throws, while an unknown type or a failure while binding is logged and yields null.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Converts a JSON Object representing connection params into an implementation of {@link DSSConnection}, chosen
 * from its "type" field.
 */
public enum DkuConnectionDeserializer implements JSON.Adapter<DSSConnection> {
    /**
     * The single enum constant is the one adapter object, while the registry and logger it uses
     * are static.
     */
    INSTANCE;

    /**
     * Keys are upper-cased type names. A second registration under the same key replaces the
     * earlier class.
     */
    private static Map<String, Class<? extends DSSConnection>> connectionsMap = new HashMap<>();
    /**
     * Assigned at the end of the static initializer, after every registerType call.
     */
    static DKULogger logger;

    static public void registerType(String type, Class<? extends DSSConnection> connectionClass) {
        // Upper-casing makes "MySQL" and "MYSQL" the same key. A null type fails here with a
        // NullPointerException.
        connectionsMap.put(type.toUpperCase(), connectionClass);
    }

    public static List<Class<? extends DSSConnection>> listAll() {
        // Returns a new list, so callers cannot change the registry through it. Its order follows
        // HashMap iteration, not registration order.
        return new ArrayList<>(connectionsMap.values());
    }

    @Override
    public DSSConnection deserialize(JsonElement jsonElement, Type scriptType,
                                    JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Throws IllegalStateException if the element is not a JSON object, before any type check.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        // Rejects a type that is absent, JSON null, or a blank string such as "  ", each with an
        // IllegalArgumentException from ErrorContext.
        if (!jsonObj.has("type") || jsonObj.get("type") instanceof JsonNull || StringUtils.isBlank(jsonObj.get("type").getAsString())) {
            throw ErrorContext.iae("Cannot deserialize connection: 'type' is required");
        }
        // For example, "postgresql" becomes "POSTGRESQL" and matches the key registered as
        // "PostgreSQL".
        String type = jsonObj.get("type").getAsString().toUpperCase();

        Class<? extends DSSConnection> connectionClass = connectionsMap.get(type);
        if (connectionClass == null) {
            // An unknown type does not throw. The keys and the object are logged, and the caller
            // receives null.
            logger.error("Connection type not found: " + type);
            logger.error("Existing types: " + connectionsMap.keySet());
            logger.error("Received object: " + JSON.prettyLog(jsonObj));
            return null;
        }

        // The migration mutates jsonObj, so it must run before the context binds the object below.
        if (AbstractSQLConnection.class.isAssignableFrom(connectionClass)) {
            migrateCommentSynchronizationParameters(jsonObj, type);
        }

        try {
            // Binds the JSON to the concrete registered class rather than the declared
            // DSSConnection type.
            DSSConnection connection = jsonDeserializationContext.deserialize(jsonObj, connectionClass);
            // Overwrites the type field with the class's own getType() value, replacing whatever
            // casing the JSON carried.
            connection.type = connection.getType();
            return connection;
        } catch (Exception e) {
            // Any exception from binding is logged with the whole object and turned into a null
            // result.
            logger.error("FAILED TO DESERIALIZE CONNECTION: " + JSON.prettyLog(jsonObj), e);
            return null;
        }
    }

    @Override
    public JsonElement serialize(DSSConnection connection, Type type, JsonSerializationContext context) {
        // Hands the whole connection to the context, with no special handling of the type field.
        return context.serialize(connection);
    }

    /**
     * Runs only when params.namingRule exists and lacks writeDatasetDescriptionAsSQLComment, so a
     * second pass over migrated JSON changes nothing. If params is missing, nothing happens. With
     * no old writeDescriptionsAsSQLComment, params gets two booleans and namingRule gets INHERIT.
     * For example, "SNOWFLAKE" gets true/true and "ORACLE" gets false/false. An old value of true
     * or false becomes ENABLED or DISABLED in namingRule, and params is left untouched.
     */
    private static void migrateCommentSynchronizationParameters(JsonObject jsonObj, String connectionType) {
        JsonObject params = jsonObj.getAsJsonObject("params");
        JsonObject namingRule = params != null ? params.getAsJsonObject("namingRule") : null;
        if (namingRule != null && namingRule.get("writeDatasetDescriptionAsSQLComment") == null) {
            JsonElement oldWriteDescriptionsParam = namingRule.get("writeDescriptionsAsSQLComment");
            final AbstractSQLConnection.SqlCommentSynchronizationStatus status;
            if (oldWriteDescriptionsParam == null) {
                    // connectionType has already been upper-cased by deserialize, so the set
                    // entries are written in upper case to match.
                    boolean supportsWriteSQLCommentInCreateTableStatement = Set.of("SNOWFLAKE", "BIGQUERY", "DATABRICKS", "MYSQL").contains(connectionType);
                    params.addProperty("writeDatasetDescriptionAsSQLComment", supportsWriteSQLCommentInCreateTableStatement);
                    params.addProperty("writeColumnDescriptionsAsSQLComment", supportsWriteSQLCommentInCreateTableStatement);
                    status = AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT;
            } else {
                // getAsBoolean reads the old flag. A value that cannot be read as a boolean throws
                // here, outside the try block in deserialize.
                status = oldWriteDescriptionsParam.getAsBoolean() ? AbstractSQLConnection.SqlCommentSynchronizationStatus.ENABLED : AbstractSQLConnection.SqlCommentSynchronizationStatus.DISABLED;
            }
            // Both namingRule keys get the same status string, so dataset and column settings
            // start out identical.
            namingRule.addProperty("writeDatasetDescriptionAsSQLComment", status.toString());
            namingRule.addProperty("writeColumnDescriptionsAsSQLComment", status.toString());
        }
    }

    static {
        // The names are upper-cased on registration, so mixed spellings such as "iceberg" or
        // "hiveserver2" are looked up as "ICEBERG" and "HIVESERVER2".
        registerType("Azure", AzureConnection.class);
        registerType("Cassandra", CassandraConnection.class);
        registerType("EC2", EC2Connection.class);
        registerType("ElasticSearch", ElasticSearchConnection.class);
        registerType("DynamoDB", DynamoDBConnection.class);

        registerType("Filesystem", FsConnection.class);
        registerType("FTP", FTPConnection.class);
        registerType("HDFS", HDFSConnection.class);
        registerType("MongoDB", MongoDBConnection.class);
        registerType("SSH", SSHConnection.class);
        registerType("Twitter", TwitterConnection.class);
        registerType("GCS", GCSConnection.class);
        registerType("MicrosoftCopilotStudio", MicrosoftCopilotStudioConnection.class);
        registerType("Salesforce", SalesforceConnection.class);
        registerType("SharePointOnline", SharePointOnlineConnection.class);
        registerType("iceberg", IcebergConnection.class);
        
        registerType("Greenplum", GreenplumConnection.class);
        registerType("Databricks", DatabricksConnection.class);
        registerType("DatabricksLakebase", DatabricksLakebaseConnection.class);
        registerType("DatabricksVolume", DatabricksVolumeConnection.class);
        registerType("H2", H2Connection.class);
        registerType("hiveserver2", HiveConnection.class);
        registerType("impala", ImpalaConnection.class);
        registerType("JDBC", JdbcConnection.class);
        registerType("MySQL", MySQLConnection.class);
        registerType("ClickHouse", ClickHouseConnection.class);
        registerType("Oracle", OracleConnection.class);
        registerType("PostgreSQL", PostgreSQLConnection.class);
        registerType("AlloyDB", AlloyDBConnection.class);
        registerType("Redshift", RedshiftConnection.class);
        registerType("SQLServer", SQLServerConnection.class);
        registerType("FabricWarehouse", FabricWarehouseConnection.class);
        registerType("Synapse", SynapseConnection.class);
        registerType("Teradata", TeradataConnection.class);
        registerType("Vertica", VerticaConnection.class);
        registerType("Netezza", NetezzaConnection.class);
        registerType("BigQuery", BigQueryConnection.class);
        registerType("SAPHANA", SAPHANAConnection.class);
        registerType("Trino", TrinoConnection.class);
        registerType("Denodo", DenodoConnection.class);
        registerType("TreasureData", TreasureDataConnection.class);
        registerType("KDBPlus", KDBPlusConnection.class);
        registerType("Kafka", KafkaConnection.class);
        registerType("Snowflake", SnowflakeConnection.class);
        registerType("SnowflakeAgents", SnowflakeAgentsConnection.class);
        registerType("Athena", AthenaConnection.class);      

        // Stream Iot connections
        registerType("SQS", SQSConnection.class);
        
        // Registration continues into the same map. Type names containing hyphens, such as
        // "NVIDIA-NIM", are stored as written apart from upper-casing.
        registerType("SageMaker", SageMakerConnection.class);
        registerType("AzureML", AzureMLConnection.class);
        registerType("VertexAIModelDeployment", VertexAIModelDeploymentConnection.class);
        registerType("DatabricksModelDeployment", DatabricksModelDeploymentConnection.class);
        registerType("DatabricksAgents", DatabricksAgentsConnection.class);
        registerType("OpenAI", OpenAIConnection.class);
        registerType("AzureOpenAI", AzureOpenAIConnection.class);
        registerType("AzureAIFoundry", AzureAIFoundryConnection.class);
        registerType("MicrosoftFoundryAgents", MicrosoftFoundryAgentsConnection.class);
        registerType("ServiceNow", ServiceNowConnection.class);
        registerType("VertexAILLM", VertexAILLMConnection.class);
        registerType("Cohere", CohereConnection.class);
        registerType("MistralAI", MistralAIConnection.class);
        registerType("HuggingFaceLocal", HuggingFaceLocalConnection.class);
        registerType("Anthropic", AnthropicConnection.class);
        registerType("Bedrock", BedrockConnection.class);
        registerType("BedrockAgents", BedrockAgentsConnection.class);
        registerType("DatabricksLLM", DatabricksLLMConnection.class);
        registerType("SnowflakeCortex", SnowflakeCortexLLMConnection.class);
        registerType("StabilityAI", StabilityAIConnection.class);
        registerType("CustomLLM", CustomLLMConnection.class);
        registerType("Pinecone", PineconeConnection.class);
        registerType("MilvusRemote", MilvusConnection.class);
        registerType("AzureAISearch", AzureAISearchConnection.class);
        registerType("NVIDIA-NIM", NvidiaNimConnection.class);
        registerType("N8N", N8NConnection.class);
        registerType("RemoteMCP", RemoteMCPConnection.class);
        registerType("RemoteDSSNode", RemoteDSSNodeConnection.class);
        registerType("OpenAPI", OpenAPIConnection.class);
        registerType("SageMaker-GenericLLM", SageMakerGenericLLMConnection.class);
        registerType("AzureLLM", AzureLLMConnection.class);
        
        // The logger is set only after every registration call has finished.
        logger = DKULogger.getLogger("dku.connections.deserializer");
    }
    
}
