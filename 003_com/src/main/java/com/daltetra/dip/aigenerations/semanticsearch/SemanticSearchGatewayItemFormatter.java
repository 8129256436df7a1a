/*
 * Turns a list of item metadata objects into a Markdown table that fits an approximate token
 * limit, for input to the semantic-search gateway. Each item is serialized to JSON and flattened
 * into one row of fixed cells in header order. Its schema columns and semantic model content are
 * formatted separately so they can be cut to fit. The multi-item path measures base rows with
 * placeholder cells, splits what is left evenly among semantic model contents, measures again, and
 * then gives the remaining tokens to schema columns, whole small schemas first and then one column
 * per row in turns.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Token-budget aware formatter for mixed item tables passed to the semantic-search gateway.
 */
class SemanticSearchGatewayItemFormatter {

    /**
     * Character caps, not token caps, applied to column names, column comments and user
     * descriptions before they enter the table.
     */
    static final int MAX_COLUMN_NAME_LENGTH = 200;
    static final int MAX_COLUMN_COMMENT_LENGTH = 500;
    static final int MAX_DESCRIPTION_LENGTH = 2000;
    static final double MAX_CONTEXT_WINDOW_USAGE = 0.95;
    /**
     * Divisor used by tokenCount and multiplier that turns token budgets into character limits, so
     * 100 tokens allow 400 characters.
     */
    static final int APPROX_CHARS_PER_TOKEN = 4;

    /**
     * Schemas whose full token cost is at most this are granted whole in the first allocation
     * pass, before larger schemas get columns one at a time.
     */
    private static final int SMALL_SCHEMA_TOKEN_COST_THRESHOLD = 60;
    /**
     * Any run of whitespace, line breaks included, collapses to one space so each cell stays on
     * its own table line.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * Column order after the leading "Item idx" column. buildBaseRowValues must emit values in
     * exactly this order, and the "Schema" and "Semantic model content" cells are later located by
     * indexOf on these names.
     */
    private static final List<String> ITEM_COLUMN_HEADERS = List.of(
            "Type", "ID", "Project key", "Name", "Tags", "Description", "Schema", "Semantic model content",
            "Source type", "Connection", "Connection type", "Connection name",
            "In data collection", "Data steward", "Partitioned",
            "Agent type", "Agent subtype", "Plugin agent type", "Is plugin agent", "Agent tools",
            "Tool type",
            "Task type", "Backend type", "Prediction type", "Target columns",
            "Saved model type", "Saved model handling type", "External saved model type",
            "Retrieval augmented",
            "Folder type", "Content type",
            "Retriever type", "Vector store type", "Embedding LLM ID",
            "Managed folder ID", "Managed"
    );

    /**
     * Returns the header rows followed by one row per item, in input order. The steps must run in
     * this order: semantic model content is sized against rows measured with "-" placeholders, and
     * then rows are measured again with that content before the schema budget is computed. A
     * negative schema budget is clamped to zero, so every row is still rendered and the output can
     * exceed totalTokenLimit.
     */
    String optimizeItemsInput(List<ItemMetadata.AbstractItemMetadata> itemsMetadata, int totalTokenLimit) {
        List<String> headerRows = buildHeaderRows();
        List<RowData> rowData = new ArrayList<>();
        for (int itemIdx = 0; itemIdx < itemsMetadata.size(); itemIdx++) {
            rowData.add(prepareRow(itemIdx, JSON.toJsonElement(itemsMetadata.get(itemIdx)).getAsJsonObject()));
        }

        int headerTokenCost = tokenCount(String.join("\n", headerRows));
        // Example: with a limit of 1000, a header of 150 and rows of 300 in total, 550 tokens
        // remain for semantic model content.
        int availableSemanticModelTokenBudget = totalTokenLimit - headerTokenCost
                - rowData.stream().mapToInt(RowData::rowTokenCost).sum();

        Map<RowData, String> semanticModelContentByRow = allocateSemanticModelContentBudget(
                rowData,
                availableSemanticModelTokenBudget
        );
        // Both maps are identity-keyed. This lookup uses the original row instances, but
        // afterwards rowData holds new instances, and the schema map built below is keyed by
        // those.
        rowData = rowData.stream()
                .map(row -> applySemanticModelContent(row, semanticModelContentByRow.get(row)))
                .toList();

        int availableSchemaTokenBudget = totalTokenLimit - headerTokenCost
                - rowData.stream().mapToInt(RowData::rowTokenCost).sum();
        if (availableSchemaTokenBudget < 0) {
            logger.infoV("Mixed item table base rows exceed token budget by %d tokens; schemas will be omitted",
                    Math.abs(availableSchemaTokenBudget));
            availableSchemaTokenBudget = 0;
        }

        // Rows without a schema, or with no column granted, get 0 and render "-" in the Schema
        // cell.
        Map<RowData, Integer> allocatedSchemaColumns = allocateSchemaBudget(rowData, availableSchemaTokenBudget);
        List<String> rows = new ArrayList<>(headerRows);
        rowData.stream()
                .map(row -> renderRowData(row, allocatedSchemaColumns.getOrDefault(row, 0)))
                .forEach(rows::add);
        return String.join("\n", rows);
    }

    /**
     * Single-row variant. Semantic model content gets every token left after the header and the
     * base row, and schema columns are filled greedily in their given order. A budget at or below
     * zero truncates the content to an empty string, which applySemanticModelContent turns into
     * "-".
     */
    String optimizeSingleItemInput(ItemMetadata.AbstractItemMetadata itemMetadata, int totalTokenLimit) {
        List<String> headerRows = buildHeaderRows();
        RowData row = prepareRow(0, JSON.toJsonElement(itemMetadata).getAsJsonObject());
        int headerTokenCost = tokenCount(String.join("\n", headerRows));
        int semanticModelTokenBudget = totalTokenLimit - headerTokenCost - row.rowTokenCost();
        row = applySemanticModelContent(row,
                sanitizeAndTruncate(
                        row.semanticModelContent(),
                        semanticModelTokenBudget * APPROX_CHARS_PER_TOKEN,
                        row.itemName(),
                        "semantic_model",
                        null
                )
        );
        // The limit passed here excludes only the header. allocateSingleRowBudget subtracts the
        // row cost, which by now includes the truncated semantic model content.
        int allocatedSchemaColumns = allocateSingleRowBudget(row, totalTokenLimit - headerTokenCost);
        return String.join("\n", headerRows) + "\n" + renderRowData(row, allocatedSchemaColumns);
    }

    /**
     * Builds the measured row for one item. A missing or blank name falls back to the id, and a
     * missing type shows as "-". rowTokenCost is measured with "-" in the Schema and Semantic
     * model content cells.
     */
    private RowData prepareRow(int itemIdx, JsonObject item) {
        String displayName = getAsString(item, "name");
        if (StringUtils.isBlank(displayName)) {
            displayName = getAsString(item, "id");
        }
        String itemType = Objects.toString(getAsString(item, "type"), "-");
        List<String> rowValues = buildBaseRowValues(item, displayName, itemType);
        int rowTokenCost = tokenCount(renderRow(itemIdx, rowValues));
        PreparedSchema schema = prepareSchemaColumns(item.getAsJsonArray("columns"), displayName, itemType);
        String semanticModelContent = formatSemanticModelContent(item, itemType);
        return new RowData(
                itemIdx,
                displayName,
                rowValues,
                rowTokenCost,
                semanticModelContent,
                schema.columns(),
                schema.columnTokenCosts()
        );
    }

    /**
     * Values are positional and must match ITEM_COLUMN_HEADERS one to one. The two "-" entries at
     * zero-based positions 6 and 7 are the Schema and Semantic model content placeholders. The
     * user description is cut to 2000 characters without logging.
     */
    private List<String> buildBaseRowValues(JsonObject item, String displayName, String itemType) {
        return new ArrayList<>(List.of(
                formatCell(itemType),
                formatCell(getAsString(item, "id")),
                formatCell(getAsString(item, "projectKey")),
                formatCell(displayName),
                formatCell(item.get("tags")),
                sanitizeAndTruncate(getAsString(item, "userDescription"), MAX_DESCRIPTION_LENGTH, displayName, itemType, null),
                "-",
                "-",
                formatCell(getAsString(item, "sourceType")),
                formatCell(getAsString(item, "connection")),
                formatCell(getAsString(item, "connectionType")),
                formatCell(getAsString(item, "connectionName")),
                formatCell(item.get("isInDataCollection")),
                formatCell(getAsString(item, "dataSteward")),
                formatCell(item.get("partitioned")),
                formatCell(getAsString(item, "agentType")),
                formatCell(getAsString(item, "agentSubtype")),
                formatCell(getAsString(item, "pluginAgentType")),
                formatCell(item.get("isPluginAgent")),
                formatCell(formatAgentTools(item)),
                formatCell(getAsString(item, "toolType")),
                formatCell(getAsString(item, "taskType")),
                formatCell(getAsString(item, "backendType")),
                formatCell(getAsString(item, "predictionType")),
                formatCell(item.get("targetColumns")),
                formatCell(getAsString(item, "savedModelType")),
                formatCell(getAsString(item, "savedModelHandlingType")),
                formatCell(getAsString(item, "externalSavedModelType")),
                formatCell(item.get("retrievalAugmented")),
                formatCell(getAsString(item, "folderType")),
                formatCell(getAsString(item, "contentType")),
                formatCell(getAsString(item, "retrieverType")),
                formatCell(getAsString(item, "vectorStoreType")),
                formatCell(getAsString(item, "embeddingLLMId")),
                formatCell(getAsString(item, "managedFolderId")),
                formatCell(item.get("managed"))
        ));
    }

    /**
     * Only dataset and table items yield schema columns, and non-object array entries are skipped.
     * Each cost includes the ", " separator except for the first column, so the sum of any prefix
     * of costs matches the text that renderRowData joins. Example: columns of 20 and 30 characters
     * cost 5 and 8 tokens, the second measured as 32 characters.
     */
    private PreparedSchema prepareSchemaColumns(@Nullable JsonArray columnsMetadata, String itemName, String itemType) {
        if (!("dataset".equals(itemType) || "table".equals(itemType)) || columnsMetadata == null || columnsMetadata.isEmpty()) {
            return new PreparedSchema(List.of(), List.of());
        }
        boolean isDataset = "dataset".equals(itemType);
        List<String> columns = new ArrayList<>();
        List<Integer> tokenCosts = new ArrayList<>();
        for (int idx = 0; idx < columnsMetadata.size(); idx++) {
            JsonElement element = columnsMetadata.get(idx);
            if (element.isJsonObject()) {
                String column = formatColumn(element.getAsJsonObject(), itemName, isDataset);
                columns.add(column);
                tokenCosts.add(tokenCount(columns.size() == 1 ? column : ", " + column));
            }
        }
        return new PreparedSchema(columns, tokenCosts);
    }

    /**
     * Returns how many leading schema columns each row may show, keyed by row instance. Pass one
     * visits rows by ascending full schema cost, ties broken by item index, and grants every
     * schema that costs at most 60 tokens and still fits. Pass two loops over rows in input order,
     * adds at most one column per row per round, and stops after a round in which nothing fit.
     * Example: with a budget of 100, row A costing 40 in total and row B with 20 columns of 10
     * each, A gets all columns and leaves 60, then B gains one column per round for six rounds.
     */
    private Map<RowData, Integer> allocateSchemaBudget(List<RowData> rowData, int availableSchemaTokenBudget) {
        Map<RowData, Integer> allocatedSchemaColumns = new IdentityHashMap<>();
        List<RowData> schemaRows = rowData.stream().filter(row -> !row.schemaColumns().isEmpty()).toList();
        if (schemaRows.isEmpty()) {
            return allocatedSchemaColumns;
        }
        int remainingSchemaTokenBudget = availableSchemaTokenBudget;
        List<RowData> rowsBySchemaCost = schemaRows.stream()
                .sorted(Comparator.<RowData>comparingInt(
                                row -> row.schemaColumnTokenCosts().stream().mapToInt(Integer::intValue).sum())
                        .thenComparingInt(RowData::itemIdx)
                )
                .toList();
        for (RowData row : rowsBySchemaCost) {
            int fullSchemaTokenCost = row.schemaColumnTokenCosts().stream().mapToInt(Integer::intValue).sum();
            if (fullSchemaTokenCost <= SMALL_SCHEMA_TOKEN_COST_THRESHOLD
                    && fullSchemaTokenCost <= remainingSchemaTokenBudget) {
                allocatedSchemaColumns.put(row, row.schemaColumns().size());
                remainingSchemaTokenBudget -= fullSchemaTokenCost;
            }
        }
        boolean allocatedInPass = true;
        while (remainingSchemaTokenBudget > 0 && allocatedInPass) {
            allocatedInPass = false;
            for (RowData row : schemaRows) {
                int allocatedColumns = allocatedSchemaColumns.getOrDefault(row, 0);
                Integer columnTokenCost = nextSchemaColumnTokenCost(row, allocatedColumns);
                // A row stops growing at its first column that does not fit, even if later columns
                // are cheaper. Other rows can still take columns in the same round.
                if (columnTokenCost != null && columnTokenCost <= remainingSchemaTokenBudget) {
                    remainingSchemaTokenBudget -= columnTokenCost;
                    allocatedSchemaColumns.put(row, allocatedColumns + 1);
                    allocatedInPass = true;
                }
            }
        }
        return allocatedSchemaColumns;
    }

    /**
     * Greedy prefix fill: takes columns in order until the next one is missing or exceeds what
     * remains after the base row. Returns 0 when the row has no schema or the base row already
     * uses the whole limit.
     */
    private int allocateSingleRowBudget(RowData row, int rowTokenLimit) {
        int remainingTokenBudget = rowTokenLimit - row.rowTokenCost();
        if (row.schemaColumns().isEmpty() || remainingTokenBudget <= 0) {
            return 0;
        }
        int allocatedSchemaColumns = 0;
        for (Integer columnTokenCost = nextSchemaColumnTokenCost(row, allocatedSchemaColumns);
             columnTokenCost != null && columnTokenCost <= remainingTokenBudget;
             columnTokenCost = nextSchemaColumnTokenCost(row, allocatedSchemaColumns)) {
            remainingTokenBudget -= columnTokenCost;
            allocatedSchemaColumns++;
        }
        return allocatedSchemaColumns;
    }


    /**
     * Returns the cost of the column that would be added next, or null when every column is
     * already granted. Both allocators treat null as the signal to stop.
     */
    private static @Nullable Integer nextSchemaColumnTokenCost(RowData row, int allocatedSchemaColumns) {
        if (allocatedSchemaColumns >= row.schemaColumns().size()) {
            return null;
        }
        return row.schemaColumnTokenCosts().get(allocatedSchemaColumns);
    }

    /**
     * Splits the budget evenly by integer division among rows that have semantic model content,
     * and truncates each to its share times four characters without logging. Example: 1000 tokens
     * over 3 models gives 333 tokens, or 1332 characters, each. Returns an empty map when no row
     * has content or the budget is not positive, and the later lookup then yields null, which
     * becomes "-".
     */
    private Map<RowData, String> allocateSemanticModelContentBudget(
            List<RowData> rowData,
            int availableSemanticModelTokenBudget
    ) {
        Map<RowData, String> semanticModelContentByRow = new IdentityHashMap<>();
        List<RowData> semanticModelRows = rowData.stream()
                .filter(row -> row.semanticModelContent() != null)
                .toList();
        if (semanticModelRows.isEmpty() || availableSemanticModelTokenBudget <= 0) {
            return semanticModelContentByRow;
        }
        int tokenSharePerSemanticModel = availableSemanticModelTokenBudget / semanticModelRows.size();
        semanticModelRows.forEach(semanticModelRow -> semanticModelContentByRow.put(
                semanticModelRow,
                sanitizeAndTruncate(
                        semanticModelRow.semanticModelContent(),
                        tokenSharePerSemanticModel * APPROX_CHARS_PER_TOKEN,
                        semanticModelRow.itemName(),
                        "semantic_model",
                        null
                )
        ));
        return semanticModelContentByRow;
    }

    /**
     * Returns a copy of the row with the Semantic model content cell replaced, null or blank
     * becoming "-", and rowTokenCost measured again from the new cells. The record's
     * semanticModelContent field keeps the full untruncated text.
     */
    private RowData applySemanticModelContent(RowData row, @Nullable String semanticModelContent) {
        List<String> updatedRowValues = new ArrayList<>(row.rowValues());
        updatedRowValues.set(
                ITEM_COLUMN_HEADERS.indexOf("Semantic model content"),
                StringUtils.defaultIfBlank(semanticModelContent, "-")
        );
        return new RowData(
                row.itemIdx(),
                row.itemName(),
                updatedRowValues,
                tokenCount(renderRow(row.itemIdx(), updatedRowValues)),
                row.semanticModelContent(),
                row.schemaColumns(),
                row.schemaColumnTokenCosts()
        );
    }

    /**
     * Markdown header plus alignment row. The alignment row has one ":---" per column, Item idx
     * included.
     */
    private static List<String> buildHeaderRows() {
        return List.of(
                "| Item idx | " + String.join(" | ", ITEM_COLUMN_HEADERS) + " |",
                "| " + String.join(" | ", Collections.nCopies(ITEM_COLUMN_HEADERS.size() + 1, ":---")) + " |"
        );
    }

    /**
     * Fills the Schema cell with the first allocatedSchemaColumns formatted columns joined by ",
     * ", or "-" when there are none. All other cells are rendered as they were measured.
     */
    private String renderRowData(RowData row, int allocatedSchemaColumns) {
        List<String> updatedRowValues = new ArrayList<>(row.rowValues());
        updatedRowValues.set(
                ITEM_COLUMN_HEADERS.indexOf("Schema"),
                allocatedSchemaColumns > 0 ? String.join(", ", row.schemaColumns().subList(0, allocatedSchemaColumns)) : "-"
        );
        return renderRow(row.itemIdx(), updatedRowValues);
    }

    private static String renderRow(int itemIdx, List<String> rowValues) {
        return "| " + itemIdx + " | " + String.join(" | ", rowValues) + " |";
    }

    /**
     * Turns a JSON value into one cell. Null, JSON null and empty arrays give "-", and arrays
     * holding only strings become a comma-separated list. Other arrays and objects are written as
     * their JSON text, and primitives use their string form. Example: ["a","b"] gives "a, b",
     * while ["a",1] gives its JSON text.
     */
    private static String formatCell(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "-";
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.isEmpty()) {
                return "-";
            }
            List<String> values = new ArrayList<>();
            boolean allStrings = true;
            for (JsonElement element : array) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    allStrings = false;
                    break;
                }
                values.add(element.getAsString());
            }
            return sanitize(allStrings ? String.join(", ", values) : value.toString());
        }
        if (value.isJsonObject()) {
            return sanitize(value.toString());
        }
        return sanitize(value.getAsString());
    }

    /**
     * Null gives "-", while an empty string passes through sanitize and stays empty.
     */
    private static String formatCell(@Nullable String value) {
        return value == null ? "-" : sanitize(value);
    }

    /**
     * Keeps a value inside one table cell: pipes become slashes so they cannot split columns, and
     * each whitespace run becomes one space. Example: "a|b" followed by a newline and "  c"
     * becomes "a/b c". Null gives an empty string.
     */
    private static String sanitize(@Nullable String text) {
        if (text == null) {
            return "";
        }
        String escaped = text.replace("|", "/");
        return WHITESPACE_PATTERN.matcher(escaped).replaceAll(" ");
    }

    /**
     * Null or blank text becomes "-". Other text is sanitized and then cut to maxLength
     * characters, and StringUtils.left returns an empty string for a negative length. A log entry
     * is written only when logFieldName is non-null and the result length differs from the raw
     * input length.
     */
    private static String sanitizeAndTruncate(
            @Nullable String text,
            int maxLength,
            String itemName,
            String itemType,
            @Nullable String logFieldName
    ) {
        if (StringUtils.isBlank(text)) {
            return "-";
        }
        int lengthBefore = text.length();
        String sanitized = StringUtils.left(sanitize(text), maxLength);
        if (logFieldName != null && sanitized.length() != lengthBefore) {
            logger.infoV("Truncated %s of %s '%s': %d -> %d chars",
                    logFieldName, itemType, itemName, lengthBefore, sanitized.length());
        }
        return sanitized;
    }

    /**
     * Formats one column as name:type with an optional bracket of extras. Datasets read "meaning"
     * and "comment", while tables read "remarks" and label it "remark". Names over 200 characters
     * and comments over 500 are cut. Example: a dataset column named "age" of type "int" with
     * comment "in years" gives "age:int [comment=in years]".
     */
    private static String formatColumn(JsonObject column, String itemName, boolean isDataset) {
        String name = Objects.toString(getAsString(column, "name"), "");
        if (name.length() > MAX_COLUMN_NAME_LENGTH) {
            name = name.substring(0, MAX_COLUMN_NAME_LENGTH);
            logger.infoV("Column name '%s' in %s '%s' truncated to %d characters",
                    name, isDataset ? "dataset" : "table", itemName, MAX_COLUMN_NAME_LENGTH);
        }
        String type = Objects.toString(getAsString(column, "type"), "");
        List<String> extras = new ArrayList<>();
        if (isDataset && StringUtils.isNotBlank(getAsString(column, "meaning"))) {
            extras.add("meaning=" + getAsString(column, "meaning"));
        }
        String commentKey = isDataset ? "comment" : "remark";
        String commentValue = isDataset ? getAsString(column, "comment") : getAsString(column, "remarks");
        String sanitizedComment = sanitizeAndTruncate(
                commentValue,
                MAX_COLUMN_COMMENT_LENGTH,
                itemName,
                isDataset ? "dataset" : "table",
                "column " + commentKey
        );
        if (!"-".equals(sanitizedComment)) {
            extras.add(commentKey + "=" + sanitizedComment);
        }
        return sanitize(name + ":" + type + (extras.isEmpty() ? "" : " [" + String.join("; ", extras) + "]"));
    }

    /**
     * Formats one semantic model element as kind:name, with optional dataset, column and
     * description extras; a missing kind shows as "item". The name is prefixed with entityName and
     * a dot unless the kind is "entity", entityName is blank, or it equals the name. Example: kind
     * "measure", entityName "orders" and name "total" give "measure:orders.total".
     */
    private static String formatSemanticModelContentEntry(JsonObject item) {
        String kind = Objects.toString(getAsString(item, "kind"), "item");
        String entityName = Objects.toString(getAsString(item, "entityName"), "");
        String name = Objects.toString(getAsString(item, "name"), "");
        List<String> extras = new ArrayList<>();

        String datasetRef = getAsString(item, "datasetRef");
        if (StringUtils.isNotBlank(datasetRef)) {
            extras.add("dataset=" + datasetRef);
        }
        String column = getAsString(item, "column");
        if (StringUtils.isNotBlank(column)) {
            extras.add("column=" + column);
        }
        String description = getAsString(item, "description");
        if (StringUtils.isNotBlank(description)) {
            extras.add("desc=" + description);
        }

        String qualifiedName = "entity".equals(kind) || entityName.isBlank() || entityName.equals(name)
                ? name
                : entityName + "." + name;
        return kind + ":" + qualifiedName
                + (extras.isEmpty() ? "" : " [" + String.join("; ", extras) + "]");
    }

    /**
     * Returns null, which later shows as "-", unless the item type is semantic_model and its
     * semanticModelContent array has at least one object. Entries are joined by ", ".
     */
    private static @Nullable String formatSemanticModelContent(JsonObject item, String itemType) {
        JsonArray semanticModelContentMetadata = item.getAsJsonArray("semanticModelContent");
        if (!"semantic_model".equals(itemType) || semanticModelContentMetadata == null || semanticModelContentMetadata.isEmpty()) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        for (int idx = 0; idx < semanticModelContentMetadata.size(); idx++) {
            JsonElement element = semanticModelContentMetadata.get(idx);
            if (element.isJsonObject()) {
                entries.add(formatSemanticModelContentEntry(element.getAsJsonObject()));
            }
        }
        return entries.isEmpty() ? null : String.join(", ", entries);
    }

    /**
     * Each tool object becomes "project=...; id=...; name=...; type=..." with blank fields left
     * out. Tools with no fields and non-object elements are skipped. Returns null when nothing
     * remains, which formatCell turns into "-".
     */
    private static @Nullable String formatAgentTools(JsonObject item) {
        JsonArray agentToolsMetadata = item.getAsJsonArray("agentTools");
        if (agentToolsMetadata == null || agentToolsMetadata.isEmpty()) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        for (int idx = 0; idx < agentToolsMetadata.size(); idx++) {
            JsonElement element = agentToolsMetadata.get(idx);
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject agentTool = element.getAsJsonObject();
            String id = Objects.toString(getAsString(agentTool, "id"), "");
            String projectKey = Objects.toString(getAsString(agentTool, "projectKey"), "");
            String name = Objects.toString(getAsString(agentTool, "name"), "");
            String type = Objects.toString(getAsString(agentTool, "type"), "");
            List<String> fields = new ArrayList<>();
            if (StringUtils.isNotBlank(projectKey)) {
                fields.add("project=" + projectKey);
            }
            if (StringUtils.isNotBlank(id)) {
                fields.add("id=" + id);
            }
            if (StringUtils.isNotBlank(name)) {
                fields.add("name=" + name);
            }
            if (StringUtils.isNotBlank(type)) {
                fields.add("type=" + type);
            }
            String entry = String.join("; ", fields);
            if (StringUtils.isNotBlank(entry)) {
                entries.add(entry);
            }
        }
        return entries.isEmpty() ? null : String.join(", ", entries);
    }

    /**
     * Approximates tokens as length divided by four, rounded down but at least 1 for non-empty
     * text; null or empty text gives 0. Example: 10 characters count as 2 tokens, and 3 characters
     * count as 1.
     */
    static int tokenCount(@Nullable String text) {
        if (StringUtils.isEmpty(text)) {
            return 0;
        }
        return Math.max(1, text.length() / APPROX_CHARS_PER_TOKEN);
    }

    /**
     * Returns null for a missing field or JSON null, otherwise Gson's string form of the value.
     */
    private static @Nullable String getAsString(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Measured form of one item row. rowValues holds the cells in ITEM_COLUMN_HEADERS order, and
     * rowTokenCost measures the rendered row with the Schema cell still "-". semanticModelContent
     * is the full untruncated text or null, and schemaColumnTokenCosts runs parallel to
     * schemaColumns.
     */
    private record RowData(
            int itemIdx,
            String itemName,
            List<String> rowValues,
            int rowTokenCost,
            @Nullable String semanticModelContent,
            List<String> schemaColumns,
            List<Integer> schemaColumnTokenCosts
    ) {
    }

    private record PreparedSchema(
            List<String> columns,
            List<Integer> columnTokenCosts
    ) {
    }

    private static final DKULogger logger = DKULogger.getLogger(SemanticSearchGatewayItemFormatter.class);
}
