/*
 * Keeps a Kafka streaming endpoint in step with a KSQL stream or table, using the KsqlRESTClient
 * to check eligibility, compare schemas, create objects, and drop objects along with their
 * queries. checkSynchronizability first rejects key and value formats it cannot map.
 * checkCompatibilityWithExisting then describes the KSQL object named by the endpoint id and
 * compares its type, topic, value format and fields. checkCompatibilityWithExplained compares the
 * endpoint against a field list the caller supplies. Both build the expected fields through
 * getSchemaWithRowkey, which puts one key column, marked with field type "key", ahead of the value
 * columns. Every generated statement passes names through quoteIdentifier and values through
 * quoteLiteral, and the only state is the client given to the constructor.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlField;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlFieldSchema;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlFieldType;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlObjectType;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlStatementException;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementRequest;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponse;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponseDescribe;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponseQuery;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponseStream;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponseTable;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.StatementResponses;
import com.daltetra.dip.server.recipes.RecipeSchemaService.ComputableSchemaAutoupdateResult;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatsFactory;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams.KsqlSyncType;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams.KsqlWindowType;
import com.daltetra.dip.streaming.endpoints.kafka.SingleValueKafkaFormat;
import com.daltetra.dip.streaming.endpoints.kafka.SingleValueKafkaFormat.KeyType;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KsqlSynchronizer {
    /**
     * Every KSQL request goes through this client, and its flags useOldStyleDescribe and
     * usesOldStyleRowkeys choose the statement syntax.
     */
    private final KsqlRESTClient client;

    public KsqlSynchronizer(KsqlRESTClient client) {
        this.client = client;
    }

    private String buildDescribeStatement(String name) {
        return buildDescribeStatement(client, name);
    }

    private static String buildDescribeStatement(KsqlRESTClient client, String name) {
        // Only the word order changes. For the name orders, the old style gives describe extended
        // `orders`; and the other style gives describe `orders` extended;.
        if (client.useOldStyleDescribe()) {
            // describe extended <name>
            return String.format("describe extended %s;", quoteIdentifier(name));
        } else {
            // describe <name> extended
            return String.format("describe %s extended;", quoteIdentifier(name));
        }
    }

    private static String quoteIdentifier(String name) {
        // Doubles any embedded backtick so the name cannot end the quoting early, e.g. a`b becomes
        // `a``b`. String.valueOf turns a null name into `null`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Doubles embedded single quotes, e.g. O'Hara becomes 'O''Hara'. A null value becomes
        // 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    // tells if a stream is eligible for synchronization
    public CompatibilityAndReason checkSynchronizability(StreamingEndpoint se) throws Exception {
        // Returns null when the endpoint is eligible. Otherwise it returns NOT_SYNCHRONIZABLE with
        // a reason, so callers treat any non-null result as a stop.
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
        // The match is exact and case-sensitive, so JSON or a null formatType fails, and the
        // reason then shows the value as given.
        if (!"json".equals(params.formatType) && !"avro".equals(params.formatType)) {
            return new CompatibilityAndReason(Compatibility.NOT_SYNCHRONIZABLE)
                    .withReason(String.format("Can only synchronize endpoints using the JSON or Avro format, but is %s",
                            params.formatType));
        }
        if (!"single".equals(params.keyFormatType)) {
            return new CompatibilityAndReason(Compatibility.NOT_SYNCHRONIZABLE)
                    .withReason(String.format(
                            "Can only synchronize endpoints with keys using the single-value format, but is %s",
                            params.keyFormatType));
        }
        // Both serializers derive their columns from the same endpoint schema. The key column
        // names are then used to exempt value columns from the reserved-name check.
        List<SchemaColumn> keyColumns = KafkaFormatsFactory.getSerializer(params.keyFormatType, params.keyFormatParams)
                .getSchemaColumns(se.schema);
        List<SchemaColumn> valueColumns = KafkaFormatsFactory.getSerializer(params.formatType, params.formatParams)
                .getSchemaColumns(se.schema);

        // check that there is no other field called ROWKEY or ROWTIME
        Set<String> keyColumnNames = Sets.newHashSet();
        for (SchemaColumn column : keyColumns) {
            keyColumnNames.add(column.getName());
        }
        for (SchemaColumn sc : valueColumns) {
            // A value column that is also a key column is skipped, so a key column named ROWKEY
            // passes. Any other value column named exactly ROWKEY or ROWTIME is rejected, because
            // KSQL uses these names for its own key and timestamp columns.
            if (keyColumnNames.contains(sc.getName())) {
                continue;
            }
            if ("ROWKEY".equals(sc.getName())) {
                return new CompatibilityAndReason(Compatibility.NOT_SYNCHRONIZABLE)
                        .withReason(String.format("Cannot have a value column named ROWKEY"));
            }
            if ("ROWTIME".equals(sc.getName())) {
                return new CompatibilityAndReason(Compatibility.NOT_SYNCHRONIZABLE)
                        .withReason(String.format("Cannot have a value column named ROWTIME"));
            }
        }
        // Null means eligible. No request to KSQL has been made at this point.
        return null;
    }

    // check if stream is ready for use in appropriate mode
    public CompatibilityAndReason checkCompatibilityWithExisting(StreamingEndpoint se) throws Exception {
        // Ineligible endpoints return here, before any request reaches KSQL.
        CompatibilityAndReason synchronizability = checkSynchronizability(se);
        if (synchronizability != null) {
            return synchronizability;
        }
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);

        StatementResponseDescribe description;
        // check if it exists
        try {
            StatementRequest request = new StatementRequest();
            // The endpoint id is used directly as the KSQL object name, so the two must match for
            // the object to be found.
            request.ksql = buildDescribeStatement(se.id);
            // describe extended <se.id>
            StatementResponses responses = client.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
            // Any response count other than exactly one is reported as DOES_NOT_EXIST.
            if (responses.size() != 1) {
                return new CompatibilityAndReason(Compatibility.DOES_NOT_EXIST).withReason("Stream not registered in Ksql");
            }
            StatementResponse response = responses.get(0);
            description = response.sourceDescription;
        } catch (KsqlStatementException e) {
            // A statement error, such as an unknown name, becomes DOES_NOT_EXIST carrying the
            // server's message. This relies on the error data holding a "message" entry.
            return new CompatibilityAndReason(Compatibility.DOES_NOT_EXIST).withReason(e.data.get("message").getAsString());
        }
        // The type checks apply only when syncAs is STREAM or TABLE, and each requires the
        // described object to be of that same kind.
        if (params.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.STREAM
                && description.type != KsqlObjectType.STREAM) {
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_TYPE)
                    .withReason("Name `" + se.id + "` is not a stream in Ksql (" + description.type + ")");
        }
        if (params.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.TABLE
                && description.type != KsqlObjectType.TABLE) {
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_TYPE)
                    .withReason("Name `" + se.id + "` is not a table in Ksql (" + description.type + ")");
        }

        // Topic names are compared exactly and case-sensitively, and the described topic must be
        // non-null.
        if (!description.topic.equals(params.topic)) {
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_TOPIC)
                    .withReason(String.format("Stream `%s` is attached to a differnt topic: %s instead of %s", se.id,
                            description.topic, params.topic));
        }
        // Compared ignoring case, so a reported JSON matches the endpoint's json.
        if (!StringUtils.equalsIgnoreCase(description.valueFormat, ksqlFormatName(params.formatType))) {
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_FORMAT)
                    .withReason("Value formats don't match : " + description.valueFormat + " in ksql, "
                            + params.formatType + " in endpoint");
        }

        // Expected fields come from the endpoint schema, with the key column first and marked
        // "key".
        List<KsqlField> currentSchema = getSchemaWithRowkey(se.schema, params);
        logger.info("stream fields=" + JSON.pretty(description.fields));

        // The endpoint's timestamp column is passed as ignorable. checkCompatibility copies it to
        // whichever side lacks it, so it never counts as missing or extra.
        Set<String> ignoreFields = Sets.newHashSet();
        if (StringUtils.isNotBlank(params.timestampColumn)) {
            ignoreFields.add(params.timestampColumn);
        }
        // checkCompatibility may append fields to description.fields here.
        return checkCompatibility(currentSchema, description.fields, ignoreFields);
    }

    private String ksqlFormatName(String formatType) {
        // Only json or avro reach this from the compatibility checks, because the eligibility
        // check runs first. An unknown format returns null, which never equals a non-null reported
        // format, so it yields INCOMPATIBLE_FORMAT.
        switch (formatType) {
        case "avro":
            return "avro";
        case "json":
            return "json";
        case "single":
            return "kafka";
        default:
            return null;
        }
    }

    public CompatibilityAndReason checkCompatibilityWithExplained(StreamingEndpoint se,
            List<KsqlField> actualSchema) throws Exception {
        CompatibilityAndReason synchronizability = checkSynchronizability(se);
        if (synchronizability != null) {
            return synchronizability;
        }
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);

        List<KsqlField> currentSchema = getSchemaWithRowkey(se.schema, params);

        // copy input so we don't affect the caller downstream
        actualSchema = JSON.parse(JSON.json(actualSchema), new TypeToken<List<KsqlField>>() {
        });

        // The list logged and compared is the copy. The appends made by checkCompatibility land on
        // the copy, not on the caller's list.
        logger.info("stream fields=" + JSON.pretty(actualSchema));
        Set<String> ignoreFields = Sets.newHashSet();
        if (StringUtils.isNotBlank(params.timestampColumn)) {
            ignoreFields.add(params.timestampColumn);
        }
        return checkCompatibility(currentSchema, actualSchema, ignoreFields);
    }

    private static Pair<List<SchemaColumn>, List<SchemaColumn>> getKeyValueColumns(Schema inputSchema,
            KafkaStreamingEndpointParams params) {
        Schema currentSchema = JSON.deepCopy(inputSchema);

        List<SchemaColumn> keyColumns = KafkaFormatsFactory.getSerializer(params.keyFormatType, params.keyFormatParams)
                .getSchemaColumns(currentSchema);
        List<SchemaColumn> valueColumns = KafkaFormatsFactory.getSerializer(params.formatType, params.formatParams)
                .getSchemaColumns(currentSchema);
        Set<String> keyColumnNames = Sets.newHashSet();
        for (SchemaColumn sc : keyColumns) {
            keyColumnNames.add(sc.getName());
        }
        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<SchemaColumn> it = valueColumns.iterator();
        logger.info("Remove " + Joiner.on(", ").join(keyColumnNames) + " from value columns");
        while (it.hasNext()) {
            SchemaColumn sc = it.next();
            if (keyColumnNames.contains(sc.getName())) {
                it.remove();
            }
        }
        return new Pair(keyColumns, valueColumns);
    }

    private List<KsqlField> getSchemaWithRowkey(Schema inputSchema, KafkaStreamingEndpointParams params)
            throws Exception {
        Pair<List<SchemaColumn>, List<SchemaColumn>> columns = getKeyValueColumns(inputSchema, params);

        List<SchemaColumn> valueColumns = columns.second;

        List<SchemaColumn> keyColumns = Lists.newArrayList();
        SingleValueKafkaFormat.SingleValueKafkaFormatParams keyFormatParams = JSON.parse(params.keyFormatParams, SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);

        String rowKeyName = StringUtils.defaultIfBlank(keyFormatParams.columnName, "ROWKEY");
        if (params.ksqlParams.keyType == null) {
            keyColumns.add(new SchemaColumn(rowKeyName, keyFormatParams.columnType.dssType()));
        } else {
            keyColumns.add(new SchemaColumn(rowKeyName, params.ksqlParams.keyType.dssType()));
        }
        // The key goes first, so generated create statements list the key before the value
        // columns.
        Schema currentSchema = new Schema();
        currentSchema.columns.addAll(keyColumns);
        currentSchema.columns.addAll(valueColumns);
        logger.info("fixedUpSchemaForRowkey=" + JSON.pretty(currentSchema));

        KsqlSchemaHandler schemaHandler = new KsqlSchemaHandler();
        List<KsqlField> fields = schemaHandler.toKsql(currentSchema);
        // Only the first field named like the key is marked "key". That mark is how
        // checkCompatibility, buildCreateStatement and fillUpdateResult find the key.
        for (KsqlField field : fields) {
            if (field.name.equals(rowKeyName)) {
                field.type = "key";
                break;
            }
        }
        return fields;
    }

    public CompatibilityAndReason checkCompatibility(List<KsqlField> expectedSchema, List<KsqlField> actualSchema,
            Set<String> ignoreFields) throws Exception {
        Map<String, KsqlField> expectedFields = Maps.newHashMap();
        Map<String, KsqlField> actualFields = Maps.newHashMap();
        KsqlField expectedRowKey = null;
        KsqlField actualRowKey = null;
        for (KsqlField field : expectedSchema) {
            expectedFields.put(field.name, field);
            if ("key".equalsIgnoreCase(field.type)) {
                expectedRowKey = field;
            }
        }
        for (KsqlField field : actualSchema) {
            actualFields.put(field.name, field);
            if ("key".equalsIgnoreCase(field.type)) {
                actualRowKey = field;
            }
        }
        logger.info("Rowkey expected=" + JSON.json(expectedRowKey) + " actual=" + JSON.json(actualRowKey));
        // When only one side has a key, a copy is added to the other side, so a missing key alone
        // is not a difference. Example: expected key ROWKEY and no actual key means ROWKEY is
        // copied into the actual side. Keys present on both sides with different names still
        // appear as missing and extra.
        if (actualRowKey != null && expectedRowKey == null) {
            KsqlField keyField = JSON.deepCopy(actualRowKey);
            expectedFields.put(keyField.name, keyField);
            expectedSchema.add(keyField);
        } else if (actualRowKey == null && expectedRowKey != null) {
            KsqlField keyField = JSON.deepCopy(expectedRowKey);
            actualFields.put(keyField.name, keyField);
            actualSchema.add(keyField);
        }

        // ROWTIME gets the same treatment, so one side listing it and the other omitting it does
        // not fail the check.
        if (actualFields.containsKey("ROWTIME") && !expectedFields.containsKey("ROWTIME")) {
            KsqlField keyField = JSON.deepCopy(actualFields.get("ROWTIME"));
            expectedFields.put(keyField.name, keyField);
            expectedSchema.add(keyField);
        } else if (!actualFields.containsKey("ROWTIME") && expectedFields.containsKey("ROWTIME")) {
            KsqlField keyField = JSON.deepCopy(expectedFields.get("ROWTIME"));
            actualFields.put(keyField.name, keyField);
            actualSchema.add(keyField);
        }

        // compensate for column that is thrown in by the DSS datasets
        for (String ignore : ignoreFields) {

            // A name absent from both sides is left alone. A name present on both sides is
            // compared normally below.
            if (actualFields.containsKey(ignore) && !expectedFields.containsKey(ignore)) {
                KsqlField keyField = JSON.deepCopy(actualFields.get(ignore));
                expectedFields.put(keyField.name, keyField);
                expectedSchema.add(keyField);
            } else if (!actualFields.containsKey(ignore) && expectedFields.containsKey(ignore)) {
                KsqlField keyField = JSON.deepCopy(expectedFields.get(ignore));
                actualFields.put(keyField.name, keyField);
                actualSchema.add(keyField);
            }
        }

        // Any names still unmatched after the mirroring are real differences. Sorting them gives a
        // stable message, e.g. missing {b, a} with nothing extra gives: in dss but not in
        // ksql=`a`, `b`, in ksql but not in dss=.
        Set<String> missing = Sets.difference(expectedFields.keySet(), actualFields.keySet());
        Set<String> extra = Sets.difference(actualFields.keySet(), expectedFields.keySet());
        if (missing.size() > 0 || extra.size() > 0) {
            Set<String> missingOrdered = Sets.newTreeSet(missing);
            Set<String> extraOrdered = Sets.newTreeSet(extra);

            String missingList = Joiner.on("`, `").join(missingOrdered);
            String extraList = Joiner.on("`, `").join(extraOrdered);
            missingList = missingList.isEmpty() ? "" : "`" + missingList + "`";
            extraList = extraList.isEmpty() ? "" : "`" + extraList + "`";
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_SCHEMA).withReason(String.format(
                    "Field names don't match: in dss but not in ksql=%s, in ksql but not in dss=%s", missingList,
                    extraList));
        }
        List<String> fieldDifferences = Lists.newArrayList();
        // Every expected name now has an actual partner, because the name sets are equal at this
        // point.
        for (Map.Entry<String, KsqlField> expected : expectedFields.entrySet()) {
            KsqlField expectedField = expected.getValue();
            KsqlField actualField = actualFields.get(expected.getKey());

            // special case, double/decimal mismatch is acceptable
            if (expectedField.schema.type == KsqlFieldType.DOUBLE
                    && actualField.schema.type == KsqlFieldType.DECIMAL) {
                continue;
            }

            // A top-level type mismatch is reported with both types. When the top-level types
            // match, nested element and struct types are checked by recCheckType.
            if (expectedField.schema.type != actualField.schema.type) {
                fieldDifferences.add(String.format("`%s` -> %s instead of %s", expectedField.name,
                        actualField.schema.type, expectedField.schema.type));
            } else if (!recCheckType(expectedField, actualField)) {
                fieldDifferences.add(String.format("`%s` -> differences in subtypes", expectedField.name));
            }
        }
        // Differences are collected first, so the reason lists every mismatched field, not only
        // the first one found.
        if (!fieldDifferences.isEmpty()) {
            return new CompatibilityAndReason(Compatibility.INCOMPATIBLE_SCHEMA)
                    .withReason(String.format("Field types don't match: %s", Joiner.on(", ").join(fieldDifferences)));
        }
        return new CompatibilityAndReason(Compatibility.COMPATIBLE);
    }

    private boolean recCheckType(KsqlField expectedField, KsqlField actualField) {
        // special case, double/decimal mismatch is acceptable
        if (expectedField.schema.type == KsqlFieldType.DOUBLE && actualField.schema.type == KsqlFieldType.DECIMAL) {
            return true;
        }
        if (expectedField.schema.type != actualField.schema.type) {
            return false;
        }
        if (expectedField.schema.type == KsqlFieldType.ARRAY || expectedField.schema.type == KsqlFieldType.MAP) {
            KsqlField expectedSubField = new KsqlField();
            expectedSubField.schema = expectedField.schema.memberSchema;
            KsqlField actualSubField = new KsqlField();
            actualSubField.schema = actualField.schema.memberSchema;
            return recCheckType(expectedSubField, actualSubField);
        }
        if (expectedField.schema.type == KsqlFieldType.STRUCT) {
            // A struct with a field list on only one side fails. Two null lists pass.
            if (expectedField.schema.fields == null && actualField.schema.fields != null) {
                return false;
            } else if (expectedField.schema.fields != null && actualField.schema.fields == null) {
                return false;
            } else if (expectedField.schema.fields != null) {

                // Struct field names are not compared, only the count and each position's type. So
                // STRUCT<a DOUBLE> matches STRUCT<b DOUBLE>.
                if (expectedField.schema.fields.size() != actualField.schema.fields.size()) {
                    return false;
                }
                for (int i = 0; i < expectedField.schema.fields.size(); i++) {
                    // struct fields are compared by position
                    if (!recCheckType(expectedField.schema.fields.get(i), actualField.schema.fields.get(i))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public void dropTableOrStream(StreamingEndpoint se, boolean silent, boolean terminateQueries)
            throws IOException {
        // Queries are terminated before the drop when requested. With silent, failures in
        // termination go through the silent paths of listQueries and the client.
        if (terminateQueries) {
            terminateQueries(se, silent);
        }
        // The kind is looked up with show streams and then show tables. If neither lists the name,
        // the method returns without sending a drop.
        KsqlObjectType objectType = getTypeIfExists(se);
        if (objectType == null) {
            // stream or table does not exist
            return;
        }
        // Example: a stream orders with silent set gives drop stream IF EXISTS `orders`;.
        client.runFullySingleStatement(
                String.format("drop %s %s%s;", objectType.name().toLowerCase(), silent ? "IF EXISTS " : "", quoteIdentifier(se.id)),
                silent, "drop " + objectType.name().toLowerCase());
    }

    public List<String> terminateQueries(StreamingEndpoint se, boolean silent) throws IOException {
        // Only ids for which terminateQuery returns true are collected, so the result may be
        // shorter than the list of queries.
        List<String> terminated = Lists.newArrayList();
        for (String queryId : listQueries(se, silent)) {
            if (terminateQuery(queryId, silent)) {
                terminated.add(queryId);
            }
        }
        return terminated;
    }

    public List<String> listQueries(StreamingEndpoint se, boolean silent) throws IOException {
        // Returns read query ids followed by write query ids. An id listed in both appears twice.
        StatementResponseDescribe description;
        try {
            StatementRequest request = new StatementRequest();
            request.ksql = buildDescribeStatement(se.id);
            // describe extended <se.id>
            StatementResponses responses = client.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
            if (responses.size() != 1) {
                throw new IOException("Too many responses despite single-statement query");
            }
            StatementResponse response = responses.get(0);
            description = response.sourceDescription;
        } catch (KsqlStatementException e) {
            String errorMessage = "Unable to describe stream, command failed : "
                    + e.data.get("message").getAsString();
            // When silent, a describe error is logged and an empty list is returned, so nothing
            // gets terminated.
            if (silent) {
                logger.warn(errorMessage); //TODO should this be a throw
                return Lists.newArrayList();
            }
            throw new IOException(errorMessage);
        }
        List<String> queries = Lists.newArrayList();
        for (StatementResponseQuery query : description.readQueries) {
            queries.add(query.id);
        }
        for (StatementResponseQuery query : description.writeQueries) {
            queries.add(query.id);
        }
        return queries;
    }

    // static variant, usable with a bare client
    public static List<String> listQueries(KsqlRESTClient client, String name, boolean silent) throws IOException {
        StatementResponseDescribe description;
        try {
            StatementRequest request = new StatementRequest();
            // Builds the describe statement from the given client, so this variant needs no
            // synchronizer instance. Otherwise it behaves like the instance method.
            request.ksql = buildDescribeStatement(client, name);
            // describe extended <name>
            StatementResponses responses = client.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
            if (responses.size() != 1) {
                throw new IOException("Too many responses despite single-statement query");
            }
            StatementResponse response = responses.get(0);
            description = response.sourceDescription;
        } catch (KsqlStatementException e) {
            String errorMessage = "Unable to describe stream, command failed : "
                    + e.data.get("message").getAsString();
            if (silent) {
                logger.warn(errorMessage); //TODO should this be a throw
                return Lists.newArrayList();
            }
            throw new IOException(errorMessage);
        }
        List<String> queries = Lists.newArrayList();
        for (StatementResponseQuery query : description.readQueries) {
            queries.add(query.id);
        }
        for (StatementResponseQuery query : description.writeQueries) {
            queries.add(query.id);
        }
        return queries;
    }

    public boolean terminateQuery(String queryId, boolean silent) throws IOException {
        // terminate <queryId>
        return client.runFullySingleStatement(String.format("terminate %s;", quoteIdentifier(queryId)), silent, "terminate query");
    }

    public KsqlObjectType getTypeIfExists(StreamingEndpoint se) throws IOException {
        // Streams are checked first, so at most two show requests are made. A name listed as both
        // a stream and a table is reported as a stream.
        if (streamExists(se)) {
            return KsqlObjectType.STREAM;
        }
        if (tableExists(se)) {
            return KsqlObjectType.TABLE;
        }
        return null;
    }

    // TODO extended version (with description.sourceDescription.topic and id) if we wish to proceed with full type checking etc.
    private boolean streamExists(StreamingEndpoint se) throws IOException {
        // Lists every stream and matches its name exactly and case-sensitively against the
        // endpoint id.
        StatementRequest request = new StatementRequest();
        // show streams;
        request.ksql = String.format("show streams;");
        StatementResponses responses = client.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
        if (responses.size() != 1) {
            throw new IOException("Unable to drop stream, no response from ksql");
        }
        StatementResponse response = responses.get(0);
        for (StatementResponseStream stream : response.streams) {
            if (stream.name.equals(se.id)) {
                return true;
            }
        }
        return false;
    }

    // TODO extended version (with description.sourceDescription.topic and id) if we wish to proceed with full type checking etc.
    private boolean tableExists(StreamingEndpoint se) throws IOException {
        // Same as streamExists but over show tables. An exact, case-sensitive name match is
        // required.
        StatementRequest request = new StatementRequest();
        // show tables;
        request.ksql = String.format("show tables;");
        StatementResponses responses = client.post("/ksql", JSON.toJsonObject(request), StatementResponses.class);
        if (responses.size() != 1) {
            throw new IOException("Unable to drop stream, no response from ksql");
        }
        StatementResponse response = responses.get(0);
        for (StatementResponseTable table : response.tables) {
            if (table.name.equals(se.id)) {
                return true;
            }
        }
        return false;
    }

    public void createTableOrStream(StreamingEndpoint se) throws Exception {
        // buildCreateStatement leaves off the terminating semicolon, so it is added here. Errors
        // are not silenced.
        client.runFullySingleStatement(buildCreateStatement(se) + ";", false, "create stream");
    }

    public String buildCreateStatement(StreamingEndpoint se) throws IOException, Exception {
        // The properties are built first, so unsupported formats or an empty schema throw
        // IOException before any schema work. Example: a stream orders with key ROWKEY and a
        // DOUBLE column amount gives create stream `orders` (`ROWKEY` <key type> KEY, `amount`
        // DOUBLE) with (...).
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);

        String properties = buildStreamOrTableProperties(se, false);

        List<String> schemaString = Lists.newArrayList();
        List<KsqlField> currentSchema = getSchemaWithRowkey(se.schema, params);
        for (KsqlField field : currentSchema) {
            String repr = repr(field);
            if ("key".equalsIgnoreCase(field.type)) {
                // Tables get PRIMARY KEY unless the client uses old-style rowkeys. Streams, and
                // tables on old-style clients, get KEY.
                if (params.ksqlParams.syncAs == KsqlSyncType.TABLE && !client.usesOldStyleRowkeys()) {
                    repr += " PRIMARY KEY";
                } else {
                    repr += " KEY";
                }
            } else if (field.name.equals("ROWTIME") || field.name.equals(params.timestampColumn)) {
                continue;
            }
            schemaString.add(repr);
        }
        return String.format("create %s %s (%s) with (%s)",
                params.ksqlParams.syncAs.name().toLowerCase(),
                quoteIdentifier(se.id),
                Joiner.on(", ").join(schemaString),
                properties);
    }

    public String buildStreamOrTableProperties(StreamingEndpoint se, boolean forCtas) throws IOException, Exception {
        // User properties go in first, so the endpoint-derived entries overwrite keys of exactly
        // the same spelling, e.g. a user kafka_topic. The output follows HashMap iteration order,
        // not insertion order.
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);

        Map<String, String> propertiesMap = Maps.newHashMap();
        for (SimpleKeyValue kv : params.ksqlParams.properties) {
            // The prefix test ignores case, so WINDOW_SIZE is skipped for a CTAS as well.
            if (forCtas && kv.key.toLowerCase().startsWith("window_")) {
                logger.info("Skipping " + kv.key + " in context of a CTAS");
            } else {
                propertiesMap.put(kv.key, kv.value);
            }
        }
        // definitions coming from the endpoint
        propertiesMap.put("kafka_topic", params.topic);

        if (!"single".equals(params.keyFormatType)) {
            throw new IOException("Can only synchronize kafka endpoints with keys using the single-value format");
        }
        if (!"json".equals(params.formatType) && !"avro".equals(params.formatType)) {
            throw new IOException("Can only synchronize kafka endpoints that use the json or Avro format");
        }
        if (se.schema == null || se.schema.columns.isEmpty()) {
            throw new IOException("Can only synchronize kafka endpoints with a non-empty schema");
        }
        // Example: avro becomes value_format='AVRO'.
        propertiesMap.put("value_format", params.formatType.toUpperCase());
        if (StringUtils.isNotBlank(params.ksqlParams.timestamp)) {
            propertiesMap.put("timestamp", params.ksqlParams.timestamp);
            // timestamp_format is added only when the named column exists in the schema, has type
            // STRING, and a format is given.
            SchemaColumn timestampColumn = se.schema.getColumn(params.ksqlParams.timestamp);
            if (timestampColumn != null &&
                    timestampColumn.getType() == Type.STRING &&
                    StringUtils.isNotBlank(params.ksqlParams.timestampFormat)) {
                propertiesMap.put("timestamp_format",
                        params.ksqlParams.timestampFormat);
            }
        }

        SingleValueKafkaFormat.SingleValueKafkaFormatParams keyFormatParams = JSON.parse(params.keyFormatParams, SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);

        // if columnName is specified, but it is not ROWKEY, we specify it explicitly
        // otherwise it is automatically ROWKEY
        if (StringUtils.isNotBlank(keyFormatParams.columnName) && client.usesOldStyleRowkeys() && params.ksqlParams.syncAs == KsqlSyncType.STREAM && !"ROWKEY".equals(keyFormatParams.columnName)) {
            // Example: with key column id on an old-style stream, this adds key='id'.
            propertiesMap.put("key", keyFormatParams.columnName);
        }

        // definitions coming from sync settings
        if (!forCtas && params.ksqlParams.windowType != KsqlWindowType.NONE) {
            // The window type is written as its enum name and is left out for a CTAS and for NONE.
            propertiesMap.put("window_type", params.ksqlParams.windowType.name());
        }
        List<String> streamProperties = Lists.newArrayList();
        for (Map.Entry<String, String> kv : propertiesMap.entrySet()) {
            // Keys are written bare and values are quoted, e.g. kafka_topic='orders'.
            streamProperties.add(String.format("%s=%s", kv.getKey(), quoteLiteral(kv.getValue())));
        }
        return Joiner.on(", ").join(streamProperties);
    }

    private static String repr(KsqlField field) {
        // Renders a column definition as the quoted name followed by its type.
        return String.format("%s %s", quoteIdentifier(field.name), repr(field.schema));
    }

    private static String repr(KsqlFieldSchema field) {
        // Type words are the enum constant names, and map keys are always written as STRING.
        // Example: STRUCT<`a` DOUBLE, `b` ARRAY<DOUBLE>>.
        if (field.type == KsqlFieldType.ARRAY) {
            return String.format("%s<%s>", field.type.name(), repr(field.memberSchema));
        } else if (field.type == KsqlFieldType.MAP) {
            return String.format("%s<STRING, %s>", field.type.name(), repr(field.memberSchema));
        } else if (field.type == KsqlFieldType.STRUCT) {
            List<String> subFields = Lists.newArrayList();
            for (KsqlField sub : field.fields) {
                subFields.add(repr(sub));
            }
            return String.format("%s<%s>", field.type.name(), Joiner.on(", ").join(subFields));
        } else {
            return field.type.name();
        }
    }

    public Schema adjustNewSchema(StreamingEndpoint se, Schema newSchema) {
        // Drops ROWTIME in every case. It drops ROWKEY when no key column name is set, and
        // otherwise renames ROWKEY to that name. Example: with columnName id, the columns ROWTIME,
        // ROWKEY, amount become id, amount.
        Schema updated = new Schema();
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
        SingleValueKafkaFormat.SingleValueKafkaFormatParams keyFormatParams = JSON.parse(params.keyFormatParams, SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);
        for (SchemaColumn sc : newSchema.getColumns()) {
            if ("ROWTIME".equals(sc.getName())) {
                continue;
            }
            if (StringUtils.isBlank(keyFormatParams.columnName) && "ROWKEY".equals(sc.getName())) {
                continue;
            }

            if (StringUtils.isNotBlank(keyFormatParams.columnName) && "ROWKEY".equals(sc.getName())) {
                // The rename works on a deep copy, so the input column keeps its name. Other
                // columns are added as the same objects.
                SchemaColumn nsc = JSON.deepCopy(sc);
                nsc.setName(keyFormatParams.columnName);
                updated.addColumn(nsc);
            } else {
                updated.addColumn(sc);
            }
        }
        return updated;
    }

    public void fillUpdateResult(ComputableSchemaAutoupdateResult updateResult, StreamingEndpoint se,
                                 List<KsqlField> explanation) throws Exception {
        KsqlField rowKey = null;
        // The key is the last field whose type equals "key" ignoring case.
        for (KsqlField field : explanation) {
            if ("key".equalsIgnoreCase(field.type)) {
                rowKey = field;
            }
        }

        KsqlSchemaHandler schemaHandler = new KsqlSchemaHandler();
        // The converted schema is adjusted right away, so the result never carries ROWTIME and
        // exposes the key under the endpoint's column name.
        updateResult.newSchema = schemaHandler.fromKsql(explanation);
        updateResult.newSchema = adjustNewSchema(se, updateResult.newSchema);
        // Without a key field, the KSQL parameters in the result are left unchanged.
        if (rowKey != null) {
            updateResult.getKsqlParams().keyType = KeyType.fromKsqlType(rowKey.schema.type);
            updateResult.getKsqlParams().keyName = rowKey.name;
        }

    }

    /**
     * Outcomes of the compatibility checks. The first check that fails decides which value is
     * returned.
     */
    public enum Compatibility {
        DOES_NOT_EXIST, NOT_SYNCHRONIZABLE, // no synch, format unsuitable
        INCOMPATIBLE_TYPE, // syncas is table, stream is stream
        INCOMPATIBLE_TOPIC, // topic doesnt match
        INCOMPATIBLE_FORMAT, // value format doesnt match
        INCOMPATIBLE_SCHEMA, // schema doesnt match
        COMPATIBLE
    }

    /**
     * Holds a check outcome and its reason. The reason stays null unless withReason is called,
     * which is the case for COMPATIBLE here.
     */
    public static class CompatibilityAndReason {
        public Compatibility compatibility;
        public String reason;

        public CompatibilityAndReason(Compatibility compatibility) {
            this.compatibility = compatibility;
        }

        public CompatibilityAndReason withReason(String reason) {
            // Returns the same instance so construction and reason can be chained.
            this.reason = reason;
            return this;
        }
    }

    /**
     * Static so the static listQueries can log as well as the instance methods.
     */
    private static Logger logger = Logger.getLogger("dip.ksql.sync");
}
