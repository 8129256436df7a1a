/*
 * Maps connection type names to DSSConnection subclasses and uses that registry as a Gson adapter,
 * so a connection JSON object becomes the concrete class named by its "type" field. registerType
 * upper-cases each key and deserialize upper-cases the incoming type, so matching ignores case.
 * For SQL connection classes, an older SQL-comment naming-rule setting is rewritten in place
 * before Gson binds the object. An unknown type or a failed bind yields null rather than an
 * exception, so readers of stored connections must drop null entries; only a missing or blank type
 * throws.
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

public enum DkuConnectionDeserializer implements JSON.Adapter<DSSConnection>  {
    INSTANCE;

    /**
     * Because keys are upper-cased, "Iceberg" and "iceberg" land on the same entry; registering an
     * existing key replaces the earlier class, since HashMap.put overwrites.
     */
    public static void registerType(String type, Class<? extends DSSConnection> connectionClass) {
        connectionsMap.put(type.toUpperCase(), connectionClass);
    }

    /**
     * Returns a fresh copy, so callers cannot change the registry through it; the order follows
     * HashMap iteration, not registration order.
     */
    public static List<Class<? extends DSSConnection>> listAll() {
        return new ArrayList<>(connectionsMap.values());
    }

    /**
     * This declaration must stay above the static block: static initializers run in textual order,
     * and if the map were initialized later the registerType calls below would find it null.
     */
    private static Map<String, Class<? extends DSSConnection>> connectionsMap = new HashMap<>();
    static {
        // The mixed casing of these keys, such as "hiveserver2", has no effect on lookup; what
        // ends up in a deserialized connection's type field is the class's own getType value.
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
        registerType("Athena", AthenaConnection.class);
        registerType("SQS", SQSConnection.class);

        registerType("SageMaker", SageMakerConnection.class);
        registerType("AzureML", AzureMLConnection.class);
        registerType("VertexAIModelDeployment", VertexAIModelDeploymentConnection.class);
        registerType("DatabricksModelDeployment", DatabricksModelDeploymentConnection.class);

        registerType("OpenAI", OpenAIConnection.class);
        registerType("AzureOpenAI", AzureOpenAIConnection.class);
        registerType("AzureAIFoundry", AzureAIFoundryConnection.class);
        registerType("AzureAIFoundryDAM", AzureAIFoundryDAMConnection.class);
        registerType("VertexAILLM", VertexAILLMConnection.class);
        registerType("Cohere", CohereConnection.class);
        registerType("MistralAI", MistralAIConnection.class);
        registerType("HuggingFaceLocal", HuggingFaceLocalConnection.class);
        registerType("Anthropic", AnthropicConnection.class);
        registerType("Bedrock", BedrockConnection.class);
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
    }

    @Override
    public DSSConnection deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
        // object, so arrays or primitives fail before the type check.
        final JsonObject jsonObj = jsonElement.getAsJsonObject();
        // Rejects an absent key, an explicit JSON null and a blank string alike; the JsonNull test
        // has to come before getAsString, which would throw on JsonNull.
        if (!jsonObj.has("type") || jsonObj.get("type") instanceof JsonNull || StringUtils.isBlank(jsonObj.get("type").getAsString())) {
            throw ErrorContext.iae("Cannot deserialize connection: 'type' is required");
        }
        // Example: {"type":"dynamodb"} becomes "DYNAMODB", which matches the key stored for
        // "DynamoDB".
        String type = jsonObj.get("type").getAsString().toUpperCase();
        final Class<? extends DSSConnection> connectionClass = connectionsMap.get(type);
        if (connectionClass == null) {
            logger.error("Connection type not found: " + type);
            logger.error("Existing types: " + connectionsMap.keySet());
            logger.error("Received object: " + JSON.prettyLog(jsonObj));
            // Returning null instead of throwing leaves the other entries of a file readable;
            // FilesBasedConnectionsDAO.readFile drops such null values.
            return null;
        }
        // The migration edits jsonObj in place, so it has to run before Gson reads the object;
        // classes outside AbstractSQLConnection are left untouched.
        if (AbstractSQLConnection.class.isAssignableFrom(connectionClass)) {
            migrateCommentSynchronizationParameters(jsonObj, type);
        }
        try {
            DSSConnection connection = jsonDeserializationContext.deserialize(jsonObj, connectionClass);
            // Continuing the example, the JSON's "dynamodb" is replaced by
            // DynamoDBConnection.getType(), which is "DynamoDB", so the stored casing does not
            // carry over into the object.
            connection.type = connection.getType(); // the type comes from the class, not from the json
            return connection;
        } catch (Exception e) {
            logger.error("FAILED TO DESERIALIZE CONNECTION: " + JSON.prettyLog(jsonObj), e);
            return null;
        }
    }

    @Override
    public JsonElement serialize(DSSConnection connection, Type typeOfSrc, JsonSerializationContext context) {
        // Gson's context.serialize(Object) works from the runtime class, so subclass fields such
        // as params are written along with the inherited ones.
        return context.serialize(connection);
    }

    static DKULogger logger = DKULogger.getLogger("dku.connections.deserializer");

    /**
     * Migrating the old "writeDescriptionsAsSQLComment" naming rule param to the new format
     * that has one parameter for dataset and one for columns.
     */
    private static void migrateCommentSynchronizationParameters(JsonObject jsonObj, String connectionType) {
        // If "params" or its "namingRule" is absent, there is nothing to migrate and the method
        // returns without changes.
        var params = jsonObj.getAsJsonObject("params");
        var namingRule = params != null ? params.getAsJsonObject("namingRule") : null;
        // A naming rule that already has writeDatasetDescriptionAsSQLComment counts as migrated
        // and is skipped, so a second pass over the same object changes nothing.
        if (namingRule != null && namingRule.get("writeDatasetDescriptionAsSQLComment") == null) {
            var oldWriteDescriptionsParam = namingRule.get("writeDescriptionsAsSQLComment");
            final AbstractSQLConnection.SqlCommentSynchronizationStatus status;
            // connectionType arrives upper-cased from deserialize, which is why the set below is
            // written in capitals.
            if (oldWriteDescriptionsParam == null) {
                // if writeDescriptionsAsSQLComment parameter is not defined, it enables the parameters if the RDBMS is known to support it
                boolean supportsWriteSQLCommentInCreateTableStatement = Set.of("SNOWFLAKE", "BIGQUERY", "DATABRICKS", "MYSQL").contains(connectionType);
                // These two booleans go onto params itself, one level above namingRule, while the
                // naming rule receives INHERIT; example: a type outside the four-name set with no
                // old flag gets false for both params values and INHERIT for both naming-rule
                // values.
                params.addProperty("writeDatasetDescriptionAsSQLComment", supportsWriteSQLCommentInCreateTableStatement);
                params.addProperty("writeColumnDescriptionsAsSQLComment", supportsWriteSQLCommentInCreateTableStatement);
                status = AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT;
            } else {
                // A stored true yields ENABLED and false yields DISABLED for both dataset and
                // columns, and params is not touched on this path.
                boolean writeSQLComments = oldWriteDescriptionsParam.getAsBoolean();
                // if the value is explicitly false or true, we need to enable or disable the sync accordingly
                status = writeSQLComments ? AbstractSQLConnection.SqlCommentSynchronizationStatus.ENABLED : AbstractSQLConnection.SqlCommentSynchronizationStatus.DISABLED;
            }
            // the naming rule gets the resulting status for both dataset and columns
            namingRule.addProperty("writeDatasetDescriptionAsSQLComment", status.toString());
            namingRule.addProperty("writeColumnDescriptionsAsSQLComment", status.toString());
        }
    }
}
