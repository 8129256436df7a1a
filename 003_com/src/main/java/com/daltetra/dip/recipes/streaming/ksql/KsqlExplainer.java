/*
 * Runs a KSQL EXPLAIN for a SELECT through the REST client and turns the returned query
 * description into an ExplainPlanData holding the output fields, whether the result is a table,
 * the window type and the key column. explain trims the statement, then getExplainPlan tries it as
 * a CREATE STREAM AS, then as a CREATE TABLE AS, then as a bare explain. The topology text is then
 * scanned line by line for table markers. Key handling depends on client.usesOldStyleRowkeys():
 * the old style reads the ROWKEY type from the execution plan, and the new style takes the field
 * whose type is "key".
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KsqlExplainer {
    private final KsqlRESTClient client;

    public KsqlExplainer(KsqlRESTClient client) {
        this.client = client;
    }

    /**
     * Tries CSAS first, then CTAS. If both fail and isPureSelect is true, it throws an IOException
     * carrying both messages; otherwise it falls back to a bare "explain <select>", whose failure
     * is not caught here. The result must hold exactly one response with a non-null
     * queryDescription.
     */
    private KsqlRESTClient.StatementResponse getExplainPlan(String select, boolean isPureSelect) throws IOException {
        KsqlRESTClient.StatementResponses responses;
        try {
            responses = client.runStatements(
                    "explain create stream `foo__bar` as \n" + select + " ;");
        } catch (KsqlRESTClient.KsqlStatementException e1) {
            try {
                responses = client.runStatements(
                        "explain create table `foo__bar` as  \n" + select + " ;");
            } catch (KsqlRESTClient.KsqlStatementException e2) {
                if (isPureSelect) {
                    logger.error("failed to explain as a CSAS: " + e1.getMessage(), e1);
                    logger.error("failed to explain as a CTAS: " + e2.getMessage(), e2);
                    throw new IOException("Unable to CSAS or CTAS the statement: " + e1.getMessage()+ "\n" + e2.getMessage());
                }
                logger.info("failed to explain as a CSAS: " + e1.getMessage());
                logger.info("failed to explain as a CTAS: " + e2.getMessage());
                responses = client.runStatements("explain " + select + " ;");
            }
        }
        if (responses.size() != 1) throw new IOException("Failed to run explain query, empty response");
        KsqlRESTClient.StatementResponse response = responses.get(0);
        if (response.queryDescription == null) throw new IOException("Unable to perform explain of " + select);
        return response;
    }

    /**
     * Trims whitespace and drops one trailing semicolon, because getExplainPlan appends " ;"
     * itself; for example "select * from s;  " becomes "select * from s". Only one semicolon is
     * removed.
     */
    private String prepareSelectForExplain(String select) {
        select = select.trim();
        if (select.endsWith(";")) select = select.substring(0, select.length() - 1);
        return select;
    }

    /**
     * Mutable result holder; withWindow and withKey set fields and return this so calls can be
     * chained.
     */
    public static class ExplainPlanData {
        public List<KsqlRESTClient.KsqlField> fields = Lists.newArrayList();
        public boolean isTable;
        public String windowType;
        public String windowSize;
        public String keyName;
        public KsqlRESTClient.KsqlFieldType keyType;

        public ExplainPlanData withWindow(String windowType) {
            this.windowType = windowType;
            return this;
        }

        public ExplainPlanData withKey(String name, KsqlRESTClient.KsqlFieldType type) {
            this.keyName = name;
            this.keyType = type;
            return this;
        }
    }

    /**
     * Fails with IOException when the description has no field list; windowType is copied as
     * returned.
     */
    public ExplainPlanData explain(String select, boolean isPureSelect) throws IOException {

        select = prepareSelectForExplain(select);

        KsqlRESTClient.StatementResponse response = getExplainPlan(select, isPureSelect);
        if (response.queryDescription.fields == null) {
            throw new IOException("Explain of " + select + " did not find fields");
        }

        ExplainPlanData data = new ExplainPlanData();

        data.windowType = response.queryDescription.windowType;

        logger.info("executionPlan=" + response.queryDescription.executionPlan);
        logger.info("topology=" + response.queryDescription.topology);

        // The loop runs i from 1 to length-2 so lines[i-1] and lines[i+1] stay in bounds. isTable
        // is set when a "--> none" line sits between a KSTREAM-FOREACH processor and a "<--
        // KTABLE-TOSTREAM" line, or when a KSTREAM-SINK line is directly followed by a
        // KTABLE-TOSTREAM line.
        String[] lines = response.queryDescription.topology.split("\n");
        Pattern finalOutputPattern = Pattern.compile("^\\s*\\-\\-> none\\s*$");
        Pattern forEachProcessorPattern = Pattern.compile("^\\s*Processor: KSTREAM\\-FOREACH.*$");
        Pattern sinkPattern = Pattern.compile("^\\s*Sink: KSTREAM\\-SINK.*$");
        Pattern ktableToStreamPattern = Pattern.compile("^\\s*<\\-\\- KTABLE\\-TOSTREAM.*$");
        for (int i = 1; i < lines.length - 1; i++) {
            if (finalOutputPattern.matcher(lines[i]).matches()) {
                if (forEachProcessorPattern.matcher(lines[i - 1]).matches()) {
                    if (ktableToStreamPattern.matcher(lines[i + 1]).matches()) {
                        logger.info("Found a ktable at " + i);
                        data.isTable = true;
                    }
                }
            }

            if (sinkPattern.matcher(lines[i]).matches()) {
                if (ktableToStreamPattern.matcher(lines[i + 1]).matches()) {
                    logger.info("Found a ktable at " + i);
                    data.isTable = true;
                }
            }
        }

        // Compute the rowkey
        List<KsqlRESTClient.KsqlField> fieldsWithRowKey = Lists.newArrayList(response.queryDescription.fields);
        logger.info("fieldsWithRowKey=" + JSON.json(fieldsWithRowKey));


        if (client.usesOldStyleRowkeys()) {
            // Captures the word after ROWKEY when it is followed by KEY or PRIMARY KEY; a line
            // like "Schema: ROWKEY STRING KEY, ..." yields STRING. valueOf throws if that word is
            // not a KsqlFieldType constant.
            Pattern rowKeyTypePattern = Pattern.compile("^.*Schema.*ROWKEY (\\w+) (PRIMARY )?KEY.*$", Pattern.CASE_INSENSITIVE);
            KsqlRESTClient.KsqlFieldType rowKeyType = null;

            String [] explainPlanLines = StringUtils.defaultIfEmpty(response.queryDescription.executionPlan, "").split("\n");

            for (String line : explainPlanLines) {
                Matcher rowKeyTypeMatcher = rowKeyTypePattern.matcher(line);
                if (rowKeyTypeMatcher.matches()) {
                    rowKeyType = KsqlRESTClient.KsqlFieldType.valueOf(rowKeyTypeMatcher.group(1).toUpperCase());
                    break;
                }
            }

            // Falls back to STRING when no plan line carries the rowkey type.
            if (rowKeyType == null) {
                logger.warn("Unable to find the rowkey type on any of the explain plan lines, using default");
                rowKeyType = KsqlRESTClient.KsqlFieldType.STRING;
            }

            Pattern doubleRowKeyTypePattern = Pattern.compile("^.*Schema.*ROWKEY .*ROWKEY .*$", Pattern.CASE_INSENSITIVE);
            if (doubleRowKeyTypePattern.matcher(explainPlanLines[0]).matches()) {
                throw new IOException("Query selects a column explicitely as rowkey but doesn't use it as key");
            }
            KsqlRESTClient.KsqlField rowKeyFromField = null;
            // Removes ROWKEY from the copied list and marks it as type "key"; the other fields
            // keep their order in data.fields.
            for (KsqlRESTClient.KsqlField field : fieldsWithRowKey) {
                if ("ROWKEY".equals(field.name)) {
                    field.type = "key";
                    rowKeyFromField = field;
                } else
                    data.fields.add(field);
            }
            if (rowKeyType != null) {
                // Builds a ROWKEY field from the parsed type and inserts it at index 0, so the key
                // always comes first.
                KsqlRESTClient.KsqlField rowKeyField = new KsqlRESTClient.KsqlField();
                rowKeyField.name = "ROWKEY";
                rowKeyField.schema = new KsqlRESTClient.KsqlFieldSchema();
                rowKeyField.schema.type = rowKeyType;
                rowKeyField.type = "key";
                data.fields.add(0, rowKeyField);
            } else if (rowKeyFromField != null) {
                data.fields.add(0, rowKeyFromField);
            } else {
                KsqlRESTClient.KsqlField rowKeyField = new KsqlRESTClient.KsqlField();
                rowKeyField.name = "ROWKEY";
                rowKeyField.schema = new KsqlRESTClient.KsqlFieldSchema();
                rowKeyField.schema.type = KsqlRESTClient.KsqlFieldType.STRING;
                rowKeyField.type = "key";
                data.fields.add(0, rowKeyField);
            }
            
            // In this mode the key name is always ROWKEY, and the type comes from the plan or its
            // STRING default.
            data.keyName = "ROWKEY";
            data.keyType = rowKeyType;

            return data;
        } else {
            // The loop does not break, so when several fields have type "key" (case-insensitive),
            // the last one wins.
            KsqlRESTClient.KsqlField rowKey = null;
            for (KsqlRESTClient.KsqlField field : fieldsWithRowKey) {
                if ("key".equalsIgnoreCase(field.type)) {
                    rowKey = field;
                }
            }

            // With no key field, a STRING ROWKEY is synthesized; its type marker is left unset.
            if (rowKey == null) {
                rowKey = new KsqlRESTClient.KsqlField();
                rowKey.name = "ROWKEY";
                rowKey.schema = new KsqlRESTClient.KsqlFieldSchema();
                rowKey.schema.type = KsqlRESTClient.KsqlFieldType.STRING;
            }

            // The key goes first. withKey records its name, and its schema type, or null when the
            // field has no schema.
            data.fields.add(rowKey);
            data.withKey(rowKey.name, rowKey.schema == null ? null : rowKey.schema.type);

            // Appends the rest in response order, skipping every field whose name equals the
            // key's. For example, [ID(key), NAME] gives [ID, NAME], and [NAME] gives [ROWKEY,
            // NAME].
            for (KsqlRESTClient.KsqlField field : response.queryDescription.fields) {
                if (!StringUtils.equals(rowKey.name, field.name)) {
                    data.fields.add(field);
                }
            }

            return data;
        }


    }

    /**
     * Shared by all instances under the "dip.flow.ksql.explain" category.
     */
    private static Logger logger = Logger.getLogger("dip.flow.ksql.explain");
}
