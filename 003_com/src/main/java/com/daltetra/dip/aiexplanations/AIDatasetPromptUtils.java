package com.daltetra.dip.aiexplanations;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Shared dataset-rendering utilities for dataset-level AI-driven analytics prompts.
 *
 * <p>The helpers support both Explain This Dataset and Explain This Flow.</p>
 */
public final class AIDatasetPromptUtils {
    /**
     * Static helpers only; never instantiated.
     */
    private AIDatasetPromptUtils() {
    }

    /**
     * Normalized representation of a dataset used by the prompt builders. The text fields and
     * the {@code columns} are serialized into the prompt.
     */
    public static class DatasetDescription {
        /** Human-readable dataset name rendered in the prompt. */
        public String name;

        /** Optional short user-provided description. */
        public String shortDesc;

        /** Dataset columns, already transformed into the prompt's internal representation. */
        public List<ColumnDescription> columns = new ArrayList<>();
    }

    /**
     * Prompt-ready column metadata. Different features can populate only the subset of fields
     * they have available.
     */
    public static class ColumnDescription {
        /** Column name. */
        public String name;

        /** DSS meaning or inferred semantic type when available. */
        public String meaning;

        /** Declared DSS column type when known. */
        public String type;

        /** Optional short user-provided description. */
        public String description;

        /** Small list of sample values already rendered as strings. */
        public List<String> sampleValues = new ArrayList<>();
    }

    /**
     * Explain Dataset helper model, holding sampled column information before it is converted
     * to the shared prompt model.
     */
    public static class AIDatasetColumn {
        public String name;
        public String meaning;
        public int nbEmpty = 0;
        public int nbInvalid = 0;
        public List<String> sampleValues = new ArrayList<>();
    }

    /**
     * Renders a list of datasets into a compact textual section usable inside a prompt.
     *
     * <p>The builder accepts already-normalized descriptions so callers can reuse the same
     * formatting rules for different dataset sources.</p>
     */
    public static String buildDatasetsDescription(List<DatasetDescription> datasets) {
        // Sections are joined with no separator because each one already ends with its own
        // "-------" line. An empty list yields an empty string.
        return datasets.stream().map(AIDatasetPromptUtils::buildDatasetDescription).collect(Collectors.joining());
    }

    /**
     * Entry point for Explain This Dataset.
     *
     * <p>It enriches sampled column information with dataset-schema metadata and then routes
     * through the shared dataset prompt builder.</p>
     */
    public static String buildDatasetDescriptionForExplainThatDataset(String datasetName, Schema schema, List<AIDatasetColumn> columns) {
        DatasetDescription dataset = new DatasetDescription();
        dataset.name = datasetName;
        // Column order follows the sampled columns, not the schema. The schema only contributes
        // the type and comment.
        dataset.columns = columns.stream()
            .map(column -> enrichColumnFromSchema(schema, column))
            .collect(Collectors.toList());
        return buildDatasetDescription(dataset);
    }

    /**
     * Thin wrapper used by Explain This Flow.
     */
    public static String describeDatasetsForExplainFlow(List<DatasetDescription> datasets) {
        return buildDatasetsDescription(datasets);
    }

    /**
     * Serializes one dataset into its prompt section.
     */
    public static String buildDatasetDescription(DatasetDescription dataset) {
        // Layout is the name line, an optional user-description line, a "Columns:" header, one
        // block per column, and a closing "-------" line that separates consecutive datasets.
        return "Dataset: " + dataset.name + "\n"
                + userDescription(dataset)
                + "Columns:\n"
                + renderColumns(dataset.columns)
                + "-------\n";
    }

    /**
     * Serializes a column list into prompt lines. Columns with a blank name are ignored.
     */
    public static String renderColumns(List<ColumnDescription> columns) {
        // Blank-named columns are dropped here so that renderColumn can always emit a column_name
        // line.
        return columns.stream()
            .filter(column -> StringUtils.isNotBlank(column.name))
            .map(AIDatasetPromptUtils::renderColumn)
            .collect(Collectors.joining());
    }

    private static String userDescription(DatasetDescription dataset){
        // A null, empty or whitespace-only description omits the line entirely rather than
        // printing an empty label.
        if (StringUtils.isBlank(dataset.shortDesc)) return "";
        else return "User gave this description: " + dataset.shortDesc + "\n";
    }

    /**
     * Merges sampled values with the declared type and optional description coming from the
     * dataset schema.
     */
    private static ColumnDescription enrichColumnFromSchema(Schema schema, AIDatasetColumn column) {
        // The first schema column whose name is exactly equal (case-sensitive) wins. With no
        // match, type and description stay null and renderColumn skips them.
        SchemaColumn schemaColumn = (SchemaColumn)schema.columns.stream()
            .filter(c -> c.getName().equals(column.name))
            .findFirst()
            .orElse(null);

        ColumnDescription ret = new ColumnDescription();
        ret.name = column.name;
        ret.meaning = column.meaning;

        if (schemaColumn != null) {
            ret.type = schemaColumn.getType().getName();
            ret.description = schemaColumn.comment;
        }
        // Values are added to the fresh list of the new description, so later changes to the
        // sampled column's list do not reach it.
        ret.sampleValues.addAll(column.sampleValues);

        return ret;
    }

    private static String renderColumn(ColumnDescription column) {
        StringBuilder ret = new StringBuilder();
        ret.append("  - column_name: ").append(column.name).append("\n");
        // Each optional field is written only when non-blank, so partially populated columns
        // produce shorter blocks.
        if (StringUtils.isNotBlank(column.meaning)) {
            ret.append("    column_meaning: ").append(transformMeaning(column.meaning)).append("\n");
        }
        if (StringUtils.isNotBlank(column.type)) {
            ret.append("    column_type: ").append(column.type).append("\n");
        }
        if (StringUtils.isNotBlank(column.description)) {
            ret.append("    description: \"").append(column.description).append("\"\n");
        }
        if (!column.sampleValues.isEmpty()) {
            // Each value is escaped before being quoted. List.toString then renders them as ["a",
            // "b\"c"].
            List<String> quotedValues = column.sampleValues.stream()
                .map(AIDatasetPromptUtils::escapePromptString)
                .map(s -> "\"" + s + "\"")
                .toList();
            ret.append("    sample_values: ").append(quotedValues).append('\n');
        }
        return ret.toString();
    }

    /**
     * Only these two meaning identifiers are renamed; any other meaning passes through unchanged.
     */
    private static String transformMeaning(String meaning) {
        return switch (meaning) {
            case "LongMeaning" -> "Integer";
            case "DoubleMeaning" -> "Decimal";
            default -> meaning;
        };
    }

    private static String escapePromptString(String value) {
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslashes just added for quotes. For example, a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
