/*
 * Maps each value of an input column to a replacement string written to an output column, and uses
 * a default value for rows that match no rule. The work runs either row by row or as a SQL CASE
 * expression. META describes the step, reports its SQL capability and lineage, and builds either a
 * StreamImpl or an SQLTranslator. Both read the same Parameter: an ordered list of Substitution
 * pairs, a normalization mode, the column names and the default. The row path normalizes keys once
 * when it is built and looks up each row's normalized value. The SQL path precomputes one CASE
 * WHEN branch for each distinct key.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SwitchCase {

    /**
     * Step descriptor that the processor machinery queries for naming, help, the parameter form,
     * the report, capabilities and lineage. It also creates the row processor or the SQL
     * translator from a Parameter.
     */
    public static final ProcessorMeta<StreamImpl, SwitchCase.Parameter> META = new ProcessorMeta<StreamImpl, SwitchCase.Parameter>() {
        @Override
        public String getName() {
            return "SwitchCase";
        }

        @Override
        public String getDocPage() {
            return "switch-case";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.ENRICH);
        }

        @Override
        public Class<SwitchCase.Parameter> stepParamClass() {
            return SwitchCase.Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.SwitchCase.HELP",
                    "This processor applies rules to compute a new column based on the input column values.\n\n" +
                            "# Rules\n" +
                            "Rules are defined as a list of key - value pairs. " +
                            "When a key is found in the input column, the corresponding value is set in the output column. " +
                            "The value of unmatched rows is empty by default. \n" +
                            "You can set a default value in the *Value for unmatched rows* field.\n" +
                            "In order to add as many matching conditions as necessary, " +
                            "click on the ADD RULE plus icon.\n" +
                            "# Normalization mode\n" +
                            "By setting the normalization mode, you can specify whether you want the processor to perform:\n\n" +
                            "* **Case-sensitive** matches (*Exact* mode)\n" +
                            "* **Case-insensitive** matches (*Ignore case* mode)\n" +
                            "* **Case and accents-insensitive** matches (*Normalize* mode)\n\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.SwitchCase.DESCRIPTION", actionVerb("Switch") + " case"),
                    null, false)
                    .withParam(ParamDesc.advancedSelect("normalization", translate(language, "SHAKER.PROCESSOR.SwitchCase.DESCRIPTION.NORMALIZATION", "Normalization mode"), "", StringNormalizationMode.class, language).withDefaultValue(StringNormalizationMode.EXACT))
                    .withParam("mapping", "map", true, true, translate(language, "SHAKER.PROCESSOR.SwitchCase.DESCRIPTION.MAPPING", "switch mappings from highest to lowest priority"))
                    .withParam("output", "string", true, true, translate(language, "SHAKER.PROCESSOR.SwitchCase.DESCRIPTION.OUTPUT", "Output column"))
                    .withParam("defaultValue", "string", false, true, translate(language, "SHAKER.PROCESSOR.SwitchCase.DESCRIPTION.DEFAULT_VALUE", "The value for unmatched rows"));

        }


        // Round-trips the parameter through JSON to get a mutable object, then drops the column
        // names and the full mapping and keeps only their count. For example, three rules become
        // "nbMappings": 3 next to the normalization mode and the default value.
        @Override
        public Object selfReport(SwitchCase.Parameter parameter) {
            JsonObject obj = (JsonObject) JSON.parse(JSON.json(parameter), JsonObject.class);
            obj.remove("inputColumn");
            obj.remove("mapping");
            obj.remove("outputColumn");
            obj.addProperty("nbMappings", parameter.mapping.size());
            return obj;
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report,
                                                            SQLDialect dialect) {

            SwitchCase.Parameter p = (SwitchCase.Parameter) sp;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            // Only EXACT and LOWERCASE have an SQL form in ColumnSQLTranslator. Any other mode,
            // such as NORMALIZE, is reported as "could" with a reason, so the step can run on the
            // SQL engine only when one of those two modes is set.
            if(p.normalization == StringNormalizationMode.EXACT || p.normalization == StringNormalizationMode.LOWERCASE) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string normalization is not translatable", p.normalization));
            }
            return ret;
        }

        @Override
        public SwitchCase.StreamImpl build(SwitchCase.Parameter parameter) {
            return new SwitchCase.StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SwitchCase.SQLTranslator((SwitchCase.Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Fails fast when the step carries another parameter type, because the cast below
            // would otherwise throw a less explicit error.
            if(!(pss.params instanceof SwitchCase.Parameter)) throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            final SwitchCase.Parameter params = (SwitchCase.Parameter) pss.params;
            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // Lineage changes only when both column names are set. The output column's earlier
                // relations are dropped because its content is fully recomputed, and it is then
                // linked to the input column. With a blank name each pair's lineage is copied
                // unchanged.
                if(StringUtils.isNotBlank(params.inputColumn) && StringUtils.isNotBlank(params.outputColumn)) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(params.outputColumn);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(params.inputColumn, params.outputColumn);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * One rule of the switch: a row whose value equals from (after normalization) gets to in the
     * output column.
     */
    public static class Substitution implements Serializable {
        private static final long serialVersionUID = 1L;

        public Substitution(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String from;

        public String to;
    }

    public static class Parameter implements StepParams {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults give empty column names, EXACT matching, an empty default value and no rules.
         * With no rules every row receives the default.
         */
        public Parameter(){
            this.outputColumn="";
            this.inputColumn="";
            this.normalization = StringNormalizationMode.EXACT;
            this.defaultValue = "";
            this.mapping = new ArrayList<>();
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }

        public String outputColumn;

        public String inputColumn;

        public StringNormalizationMode normalization;

        public String defaultValue;

        /**
         * Order matters: the SQL path chains rules in this order, and the row path keeps the first
         * of several keys that normalize equally.
         */
        public List<Substitution> mapping;
    }

    private static class SQLTranslator implements ProcessorSQLTranslator {

        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
            final List<String> allNames = Lists.newArrayList(parameter.inputColumn, parameter.outputColumn);
            // When either column is already created or modified by the current query, the query is
            // wrapped first, so the new expression is built on a subquery instead of directly on
            // that query.
            if (input.isAnyCreatedOrModifiedByCurrentQuery(allNames)) {
                input = input.makeSubquery();
            }
            new ColumnSQLTranslator(input, parameter.inputColumn).apply();
            return input;
        }

        /**
         * Builds the CASE expression for one input column and adds it to the query as the output
         * column. Its flags depend on both the normalization mode and the dialect's default
         * comparison behaviour.
         */
        private class ColumnSQLTranslator {

            private final ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory;

            private final boolean lowercase;
            private final boolean useCaseSensitive;

            private final SQLQueryWithSchema input;
            private final String inputColumnName;
            private final Type inputColumnType;
            private final String outputColumnName;
            private final SchemaColumn inputSchemaColumn;

            ColumnSQLTranslator(SQLQueryWithSchema input, String inputColumnName) {
                this.expressionBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();
                this.input = input;
                this.inputColumnName = inputColumnName;
                this.inputSchemaColumn = input.getMandatoryCurrentColumn(inputColumnName);
                // Values are lowercased explicitly only for LOWERCASE on a dialect that compares
                // case-sensitively. On a case-insensitive dialect plain equality already ignores
                // case.
                this.lowercase = parameter.normalization == StringNormalizationMode.LOWERCASE && !input.getDialect().hasCaseInsensitiveComparisons();
                // The opposite case: EXACT on a dialect that ignores case by default needs an
                // explicit case-sensitive comparison to keep exact matching.
                this.useCaseSensitive = parameter.normalization == StringNormalizationMode.EXACT && input.getDialect().hasCaseInsensitiveComparisons();
                this.inputColumnType = inputSchemaColumn.getType();
                this.outputColumnName = parameter.outputColumn;
            }

            void apply() {
                final ExpressionBuilder col = getExpressionBuilderOnInputColumn();
                final ExpressionBuilder cw = buildSubstitutionsNestedExpression(col);
                // The computed expression is always typed STRING and is placed after the input
                // column, or replaces an existing column of the output name.
                input.addAfterOrReplaceColumn(inputSchemaColumn, cw, Type.STRING, outputColumnName, false);
            }

            /**
             * Keys get the same lowercasing as the column in normalizeColumn, so lowercased column
             * values compare against lowercased constants.
             */
            private String normalizeString(String x) {
                if(lowercase) {
                    return StringNormalizationMode.forName("LOWERCASE").apply(x);
                } else {
                    return x;
                }
            }

            ExpressionBuilder normalizeColumn(ExpressionBuilder col) {
                ExpressionBuilder normalizedCol = col;
                if (lowercase) {
                    normalizedCol = normalizedCol.lower();
                }
                if (useCaseSensitive) {
                    normalizedCol = normalizedCol.caseSensitivity(true);
                }
                return normalizedCol;
            }

            /**
             * Non-string input columns are cast to a string of length 100 so they can be compared
             * with the string keys.
             */
            protected ExpressionBuilder getExpressionBuilderOnInputColumn() {
                ExpressionBuilder result = input.col(inputColumnName);
                if (inputColumnType != Type.STRING) {
                    return result.castToString(100);
                } else {
                    return result;
                }
            }

            protected ExpressionBuilder buildSubstitutionsNestedExpression(final ExpressionBuilder col) {
                // With no rules the output is simply the default constant, and no CASE is built.
                if(parameter.mapping.isEmpty()) return expressionBuilderFactory.cst(parameter.defaultValue);
                Set<String> affectedValues = new HashSet<>();
                // Distinct keys, with a null from counted as the empty string, so each key yields
                // one CASE branch.
                for (Substitution subst : parameter.mapping) {
                    affectedValues.add(StringUtils.defaultIfEmpty(subst.from, ""));
                }
                // Substitutions are applied sequentially, in mapping order
                final List<Substitution> effectiveSubstitutions = new ArrayList<>();
                // Each key is run through every rule in order, and each match rewrites the running
                // output. For example, with rules a→b then b→c, key "a" becomes "b" at the first
                // rule and "c" at the second, so its branch outputs "c". In LOWERCASE mode the
                // matches ignore case.
                for (String affectedValue : affectedValues) {
                    String effectiveOutput = affectedValue;
                    for (Substitution subst : parameter.mapping) {
                        if (parameter.normalization == StringNormalizationMode.LOWERCASE) {
                            if (StringUtils.equalsIgnoreCase(effectiveOutput, subst.from)) {
                                effectiveOutput = StringUtils.defaultIfEmpty(subst.to, "");
                            }
                        } else {
                            if (StringUtils.equals(effectiveOutput, subst.from)) {
                                effectiveOutput = StringUtils.defaultIfEmpty(subst.to, "");
                            }
                        }
                    }
                    // The branch condition uses the key lowercased when needed, and the output is
                    // the end of the chain.
                    effectiveSubstitutions.add(new Substitution(normalizeString(affectedValue), effectiveOutput));
                }

                // The column side is normalized once and then shared by every branch condition.
                final ExpressionBuilder normalizedCol = normalizeColumn(col);
                final List<ExpressionBuilder> caseWhenArguments = new ArrayList<>();
                for (Substitution subst : effectiveSubstitutions) {
                    // An empty key also catches NULL input, so empty and missing values behave the
                    // same, as in the row path, which turns null into "".
                    if (StringUtils.isEmpty(subst.from)) {
                        caseWhenArguments.add(normalizedCol.eq(subst.from).or(normalizedCol.isnull()));
                    } else {
                        caseWhenArguments.add(normalizedCol.eq(subst.from));
                    }
                    caseWhenArguments.add(expressionBuilderFactory.cst(subst.to));
                }
                // The trailing lone argument acts as the ELSE value, so unmatched rows get the
                // default.
                caseWhenArguments.add(expressionBuilderFactory.cst(parameter.defaultValue));

                // Arguments alternate condition, value, condition, value, and end with the
                // default. Branch order follows the hash set's iteration order.
                return expressionBuilderFactory.caseWhen(caseWhenArguments.toArray(new Object[0]));
            }
        }


    }

    /**
     * Row-by-row form of the switch: the columns are resolved in init, then processRow writes one
     * output value per row.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor  {

        private final Parameter param;
        /**
         * Normalized keys, unique after normalization, each paired with its replacement.
         */
        private List<Substitution> mapping;
        private Column outColumn;
        private Column inColumn;

        /**
         * Null from/to values are replaced by "" directly in the parameter's Substitution objects.
         * The stored key is the normalized from value. The replacement is
         * stored as given.
         */
        private StreamImpl(Parameter param){
            this.param = param;
            this.mapping = new ArrayList<>();
            Set<String> mappingKeys=new HashSet<String>();
            for (Substitution p : param.mapping) {
                if (p.to == null) p.to = "";
                if (p.from == null) p.from = "";
                // Keys equal after normalization are kept once; the first entry wins.
                String normalized= param.normalization.apply(p.from);
                if(!mappingKeys.contains(normalized)){
                    mapping.add(new Substitution(normalized, p.to));
                    mappingKeys.add(normalized);
                }
        }
        }

        @Override public void postProcess() { }

        @Override
        public void init() throws Exception {
            // The output column is created or placed after the input column, which keeps the same
            // placement as the SQL path.
            inColumn = getColumnFactory().column(param.inputColumn, ProcessorRole.INPUT_COLUMN);
            outColumn = getColumnFactory().columnAfter(param.inputColumn, param.outputColumn, ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) {
            // Null and empty input values both become "", so they can match a rule whose from is
            // empty.
            final String rowValue = StringUtils.defaultIfEmpty(row.get(inColumn), "");
            String outputValue = param.defaultValue;

            // The row value goes through the same normalization as the keys in the constructor, so
            // for example in a case-insensitive mode "ABC" and "abc" reach the same key.
            String normalized=param.normalization.apply(rowValue);
            for (Substitution s : mapping) {
                String  searchValue = s.from;
                String replaceValue = s.to;
                // Keys are unique after construction, so at most one entry matches and continuing
                // the loop cannot change the result.
                if (searchValue.equals(normalized)){
                    outputValue=replaceValue;
                }
            }
            row.put(outColumn, outputValue);
        }
    }

}
