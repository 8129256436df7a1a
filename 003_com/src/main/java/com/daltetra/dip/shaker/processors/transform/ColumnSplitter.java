/*
 * Splits a string cell on a literal separator and writes the pieces either into numbered columns
 * placed after the input column, or into one column holding a JSON array. Parameter carries and
 * validates the settings, init resolves the input column, and processRow splits each row while
 * tracking the largest number of columns any row produced, which getRecordedReport exposes as
 * createdColumnCount. META uses that recorded count, together with the SQL dialect, to decide
 * whether the Spark or SQL engines may run the step, and passes it on to the SQL translator and to
 * lineage. The translator emits exactly createdColumnCount columns, so a step whose count was
 * never recorded yields no SQL output columns.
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
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * Row-at-a-time processor; init must run before processRow because the input column handle is
 * resolved there, and the running column count makes one instance stateful across rows.
 */
public class ColumnSplitter extends SingleRowProcessor implements Processor, ProcessorWithRecordedReport {

    /**
     * User-facing choices for how the split is stored; Parameter defaults to COLUMNS.
     */
    public enum TargetType implements Labelled {
        JSON {
            @Override
            public String getLabel() {
                return "Array (JSON)";
            }
        },
        COLUMNS {
            @Override
            public String getLabel() {
                return "Multiple columns";
            }
        };
    }

    /**
     * Step settings; validate enforces that limiting needs a positive limit and a start side, and
     * that startFrom holds one of two known values whenever it is set.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String inCol;
        public String separator;
        public String outColPrefix;
        public boolean keepEmptyChunks;
        public TargetType target = TargetType.COLUMNS;
        /**
         * These three only matter together: limit counts kept chunks, not raw tokens, and
         * startFrom picks which end they are taken from.
         */
        boolean limitOutput = false;
        int limit = 0;
        String startFrom = null;

        @Override
        public void validate() {
            if (limitOutput && limit <= 0) {
                throw ErrorContext.iae("'limit' must be strictly positive");
            }
            if (limitOutput && startFrom == null) {
                throw ErrorContext.iae("'startFrom'  is mandatory when 'limitOutput' is enabled");
            }
            // Checked even when limitOutput is false, so a stray startFrom value is rejected
            // regardless of the flag.
            if (startFrom != null && !("beginning".equals(startFrom) || "end".equals(startFrom))) {
                throw ErrorContext.iae("'startFrom' must be null, 'beginning' or 'end'");
            }
        }
    }

    private final Parameter param;

    public ColumnSplitter(Parameter parameter) {
        this.param = parameter;
    }

    /**
     * Resolves the input column once per run; processRow reads from this handle on every row.
     */
    @Override
    public void init() {
        in = getColumnFactory().column(param.inCol, ProcessorRole.INPUT_COLUMN);
    }

    private Column in;

    @Override
    public void processRow(Row row) {
        // All tokens are preserved by the split; empty chunks are then dropped
        // unless keepEmptyChunks is set.

        String iCV = row.get(in);
        // A null cell writes nothing at all for this row, so its output columns stay as they were.
        if (iCV != null) {
            // Matches the whole separator string and keeps empty tokens between adjacent
            // separators, e.g. "a//b" with "/" gives ["a","","b"]; without keepEmptyChunks "b"
            // then lands in prefix1. An empty cell gives no tokens and so no output.
            String[] chunks = StringUtils.splitByWholeSeparatorPreserveAllTokens(iCV, param.separator);
            if (param.target == TargetType.COLUMNS) {
                // End mode walks chunks backwards, so prefix0 holds the last chunk: "a/b/c", limit
                // 2 gives prefix0=c, prefix1=b.
                if (param.limitOutput && "end".equals(param.startFrom)) {
                    int real = 0;
                    // Each new column is placed right after the previous one, starting from the
                    // input column, so prefix0, prefix1, ... appear left to right.
                    Column lastCreated = in;
                    for (int i = chunks.length - 1; i >= 0; i--) {
                        if (param.keepEmptyChunks || chunks[i].length() > 0) {
                            lastCreated = getColumnFactory().columnAfter(lastCreated.getName(), param.outColPrefix + real, Processor.ProcessorRole.OUTPUT_COLUMN);
                            row.put(lastCreated, chunks[i]);
                            real++;
                            // Kept as a maximum over all rows, since rows can split into different
                            // numbers of chunks; engines rely on it to know how many columns to
                            // declare.
                            actuallyCreatedColumnsCount = Math.max(actuallyCreatedColumnsCount, real);
                            // This branch only runs when limitOutput is true, so the limit check
                            // needs no flag; returning ends the row once enough columns are
                            // written.
                            if (real == param.limit) {
                                return;
                            }
                        }
                    }
                } else {
                    // Used for beginning mode and for no limit at all, in which case every kept
                    // chunk gets a column.
                    int real = 0;
                    Column lastCreated = in;
                    for (String chunk: chunks) {
                        if (param.keepEmptyChunks || chunk.length() > 0) {
                            lastCreated = getColumnFactory().columnAfter(lastCreated.getName(), param.outColPrefix + real, Processor.ProcessorRole.OUTPUT_COLUMN);
                            row.put(lastCreated, chunk);
                            real++;
                            actuallyCreatedColumnsCount = Math.max(actuallyCreatedColumnsCount, real);
                            if (param.limitOutput && real == param.limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                // JSON mode writes a single column named exactly outColPrefix, with no index, and
                // never updates the created-column count.
                JSONArray target = new JSONArray();
                if (param.limitOutput && "end".equals(param.startFrom)) {
                    int real = 0;
                    for (int i = chunks.length - 1; i >= 0; i--) {
                        if (param.keepEmptyChunks || chunks[i].length() > 0) {
                            target.put(chunks[i]);
                            real++;
                            // break rather than return, because the array still has to be written
                            // after the loop.
                            if (real == param.limit) {
                                break;
                            }
                        }
                    }
                } else {
                    int real = 0;
                    for (String chunk: chunks) {
                        if (param.keepEmptyChunks || chunk.length() > 0) {
                            target.put(chunk);
                            real++;
                            if (param.limitOutput && real == param.limit) {
                                break;
                            }
                        }
                    }
                }
                // Serialises the array to text, e.g. "A-B" split on "-" stores ["A","B"].
                row.put(getColumnFactory().columnAfter(in.getName(), param.outColPrefix, Processor.ProcessorRole.OUTPUT_COLUMN), target.toString());
            }
        }
    }

    @Override
    public void postProcess() {}

    /**
     * Never reset in the shown code, so it covers every row this instance has processed; read only
     * by getRecordedReport.
     */
    private int actuallyCreatedColumnsCount = 0;

    @Override
    public ProcessorRecordedReport getRecordedReport() {
        // The property name is the key that getCapabilities, getSQLTranslator and lineage look up.
        ProcessorRecordedReport ret = new ProcessorRecordedReport();
        ret.report.addProperty("createdColumnCount", actuallyCreatedColumnsCount);
        return ret;
    }

    public static final ProcessorMeta<ColumnSplitter, Parameter> META = new ProcessorMeta<ColumnSplitter, Parameter>() {
        @Override
        public String getName() { return "ColumnSplitter"; }
        @Override
        public String getDocPage() { return "split"; }
        @Override
        public Category getCategory() { return Category.TRANSFORMATION; }
        @Override
        public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.STRING, ProcessorTag.SPLIT); }
        @Override
        public Class<ColumnSplitter.Parameter> stepParamClass() { return ColumnSplitter.Parameter.class; }
        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ColumnSplitter.HELP",
                             "Split a column into several columns on each occurrence of the delimiter. The output columns are numbered: The first chunk will be in prefix_0, the second in prefix_1, and so on.\n"
                           + "# Examples\n"
                           + "* Split `col=a/b/c` using `/` as the delimiter and `chunk` as the output column prefix.\n"
                           + "Output: `chunk_0=a`, `chunk_1=b`, `chunk_3=c`\n"
                           + "* Split `col=a/b/c` using `/` as the delimiter, `chunk` as the output column prefix, and keep 2 columns from the beginning.\n"
                           + "Output: `chunk_0=a`, `chunk_1=b`\n\n"
                           + "# Options\n"
                           + "**Delimiter**\n"
                           + "Separates values from each input column within the output.\n"
                           + "**Output columns prefix**\n"
                           + "Add a prefix to identify the output columns.\n"
                           + "**Output as**\n"
                           + "Output the result(s) of the split as separate columns or as an array (`A-B` → `[\"A\",”B”]`).\n"
                           + "**Truncate**\n"
                           + "Limit the number of output columns and keep only the first N columns or the N last columns.\n"
                           + "**Keep empty chunks**\n"
                           + "Preserve empty chunks between consecutive delimiters. (`App`, delimiter `p` → `[\"A\", “”, “”]`)");
        }
        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                            translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION", actionVerb("Split") + " column"),
                            "Divides cells wherever this substring appears, creating a new"
                            + "column for each division.", false)
                            .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.IN_COL", "Column"))
                            .withMNESParam("separator", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.SEPARATOR", "Separator string"))
                            .withMNESParam("outColPrefix", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.OUT_COL_PREFIX", "Prefix for names of generated output columns"))
                            .withParam(ParamDesc.advancedSelect("target", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.TARGET", "Target"), "How to store output", TargetType.class).withDefaultValue(TargetType.COLUMNS))
                            .withBool("limitOutput", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.LIMIT_OUTPUT", "Limit output"))
                            .withParam("limit", "int", false, false, translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.LIMIT", "Keep at most"))
                            .withParam("startFrom", "string", false, false, translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.START_FROM", "Starting from"))
                            .withBool("keepEmptyChunks", translate(language, "SHAKER.PROCESSOR.ColumnSplitter.DESCRIPTION.KEEP_EMPTY_CHUNKS", "Keep empty chunks"));
        }
        @Override
        public ColumnSplitter build(ColumnSplitter.Parameter parameter) {
            return new ColumnSplitter(parameter);
        }
        @Override
        public Object selfReport(ColumnSplitter.Parameter parameter) {
            // Reports the settings without the column names inCol and outColPrefix.
            return JSON.deepCopyExcept(parameter, "inCol", "outColPrefix");
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorRecordedReport report,
                                                            SQLDialect dialect) {
            Parameter p = (Parameter) params;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            // Column output needs the recorded count for both engines, because they must declare
            // the output columns up front rather than discover them per row.
            if (p.target == TargetType.COLUMNS) {
                if (report != null && report.report.has("createdColumnCount")) {
                    ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
                    // Limiting from the end is refused for SQL because the translator only picks
                    // chunks by position from the start.
                    if (p.limitOutput && StringUtils.endsWith("end", p.startFrom)) {
                        ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,"Cannot use SQL engine: Cannot select limited number of matches from end in SQL");
                    } else if (dialect != null && dialect.regexSupport() == SQLDialect.RegexSupport.NONE) {
                        ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,"Cannot use SQL engine: database doesn't support regular expressions");
                    } else if (dialect != null && dialect.regexSupport() == SQLDialect.RegexSupport.BASIC) {
                        ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,"Cannot use SQL engine: database doesn't support reluctant quantifiers in regular expressions");
                    } else{
                        ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                    }
                }
                else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,"Cannot use SQL engine: createdColumnCount was not recorded");
                    ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL,"Cannot use optimized engine: createdColumnCount was not recorded");
                }
            } else if (p.target == TargetType.JSON) {
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,"Cannot produce array objects with SQL engine");
            }
            return ret;
        }

        @Override
        public String getNativeSparkClassname() {
            // Given as a string so the class is looked up by name rather than referenced directly.
            return "com.daltetra.dip.shaker.processors.transform.ColumnSplitterNS";
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorRecordedReport report) throws IOException {
            // A missing report or property gives 0, which makes the translator add no columns.
            int createdColumnCount = (report != null && report.report != null && report.report.has("createdColumnCount")) ? report.report.get("createdColumnCount").getAsInt() : 0;
            return new SQLTranslator((Parameter) parameter, createdColumnCount);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (pss.params instanceof Parameter) {
                Parameter columnSplitterParams = (Parameter) pss.params;
                var updatedRecipeLineage = new RecipeLineage();

                previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                    var updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                    if (columnSplitterParams.target.equals(TargetType.JSON)) {
                        updatedDatasetPairLineage.addFactorizedColumnRelations(columnSplitterParams.inCol, columnSplitterParams.outColPrefix);

                    } else {
                        if (pss.designTimeReport != null && pss.designTimeReport.report != null  && pss.designTimeReport.report.has("createdColumnCount")) {
                            for (int i = 0; i < pss.designTimeReport.report.get("createdColumnCount").getAsInt(); i++) {
                                var columnName = columnSplitterParams.outColPrefix + i;
                                updatedDatasetPairLineage.addFactorizedColumnRelations(columnSplitterParams.inCol, columnName);
                            }
                        } else {
                            updatedRecipeLineage.setUncertain(true);
                        }
                    }
                    updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
                });
                return updatedRecipeLineage;
            }

            // Only reached when the step's params are not a ColumnSplitter Parameter.
            throw new IllegalArgumentException("Unsupported param type: " + ((Object) pss.params).getClass().getSimpleName());
        }
    };

    /**
     * Builds SQL that recreates the column split, declaring one string column per recorded output
     * column.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;
        private final int createdColumnCount;

        private SQLTranslator(Parameter parameter, int createdColumnCount) {
            this.parameter = parameter;
            this.createdColumnCount = createdColumnCount;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // Three strategies in order of preference: SPLIT plus GET on an array, then
            // SPLIT_PART, and otherwise a regex replacement per column.
            boolean splitMode = chain.getDialect().getOperator(QueryUtils.OperatorType.SPLIT) != null && chain.getDialect().getOperator(QueryUtils.OperatorType.GET) != null;
            boolean splitPartMode = chain.getDialect().getOperator(QueryUtils.OperatorType.SPLIT_PART) != null;

            List<String> affectedColumns = Lists.newArrayList(parameter.inCol);
            // If the current query already creates or changes inCol, the split is pushed into a
            // subquery so it reads that final value instead of an expression in the same select.
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)) {
                // We will modify the column, make a copy
                chain = chain.makeSubquery();
            }

            String lastColumn = parameter.inCol;
            SchemaColumn inputSchemaColumn = chain.getMandatoryCurrentColumn(parameter.inCol);

            // Escaped so the separator is matched literally, as in the row-based split.
            String separatorPatternBit = DKUtils.escapeRegex(parameter.separator);
            ExpressionBuilder simplified = chain.col(parameter.inCol);

            // With empty chunks kept, each separator becomes one marker, so positions line up with
            // the Java tokens.
            if (parameter.keepEmptyChunks) {
                simplified = simplified
                        .regexpReplace(separatorPatternBit, "__dku_sep__");
            } else {
                // Runs of separators collapse to one marker and leading or trailing markers are
                // removed, matching the Java filtering: "/a//b/" becomes "a__dku_sep__b", so
                // column 0 is a and column 1 is b.
                simplified = simplified
                        .regexpReplace(String.format("(%s)+", separatorPatternBit), "__dku_sep__")
                        .regexpReplace("(^__dku_sep__)|(__dku_sep__$)", "");
            }

            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            for (int i = 0; i < createdColumnCount; i++) {
                String columnName = parameter.outColPrefix + i;
                // A chunk cannot be longer than its input, so the input's declared length is
                // reused, falling back to the dialect default when none is set.
                int maxLength = inputSchemaColumn.getMaxLength() > 0 ? inputSchemaColumn.getMaxLength() : chain.getDialect().getDefaultVarcharLen();
                chain.addColumnAfter(lastColumn, new SchemaColumn(columnName, Type.STRING, maxLength));
                // GET indexes from 0, while SPLIT_PART below counts parts from 1, hence i + 1.
                if (splitMode) {
                    chain.select(simplified.splitString(ebf.cst("__dku_sep__"))
                                    .getInArray(ebf.cst(i))
                                    .castToString(maxLength)
                            , columnName);
                } else if (splitPartMode) {
                    chain.select(simplified.splitPartString(ebf.cst("__dku_sep__"), i + 1)
                                    .castToString(maxLength)
                            , columnName);
                } else {
                    String regex;
                    String replacement;
                    // For the first chunk, group 3 reluctantly captures the text before the first
                    // marker, and group 5 is the whole value when no marker exists; the
                    // replacement concatenates both, one from each alternative.
                    if (i == 0) {
                        regex = "((^(.*?)(__dku_sep__.*)$)|(^.*$))()";
                        replacement =   chain.getDialect().captureGroup(3)
                                + chain.getDialect().captureGroup(5);
                    } else {
                        // Skips i chunks with their markers; group 6 is the next chunk when
                        // another marker follows, group 8 when it is the last. For i=1,
                        // "a__dku_sep__b__dku_sep__c" gives b. With too few chunks, only the final
                        // alternative matches, and its group is not used in the replacement.
                        regex = String.format("((^(.*?__dku_sep__){%d}(((.*?)(__dku_sep__.*))|(.*))$)|(^.*$))()", i);
                        replacement =   chain.getDialect().captureGroup(6)
                                + chain.getDialect().captureGroup(8);
                    }
                    chain.select(simplified.regexpReplace(regex, replacement).castToString(maxLength), columnName);
                }
                // Chains placement so each SQL column follows the previous one, in the same order
                // as the row-based output.
                lastColumn = columnName;
            }

            return chain;
        }

    }

}
