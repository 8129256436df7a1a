/*
 * Runs a user formula against each row and, from whether the result counts as true, keeps,
 * removes, clears or flags rows through FilterAndFlagProcessor.applyActionSingle. Two metadata
 * objects, one for filtering and one for flagging, share the same Parameter class and build the
 * same processor, so a single runtime path serves both. Each meta's expandParams substitutes
 * variables into the formula and stores the variables context, which getCapabilities and init
 * later read. At runtime init must run before processRow, because it parses the formula and
 * registers the flag and clear columns that each row then uses.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.model.StepParamsWithVariablesContext;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SqlFilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Processes rows one at a time; the parsed expression and the resolved columns are built in init
 * and then reused for every row.
 */
public class FilterAndFlagOnCustomFormulaResult extends SingleRowProcessor implements Processor {

    /**
     * Holds the settings for both the filter and the flag variants. action defaults to KEEP_ROW,
     * and a blank flagColumn or clearColumn means init does not set up that column. A non-blank
     * forcedSQLTranslation makes getCapabilities report both engines as available without
     * translating the formula.
     */
    public static class Parameter implements StepParams, StepParamsWithVariablesContext {
        private static final long serialVersionUID = -1L;

        public String expression;
        public FilterAndFlagProcessor.Action action = FilterAndFlagProcessor.Action.KEEP_ROW;
        public String flagColumn; // for FLAG
        public String clearColumn;
        public String forcedSQLTranslation;

        /**
         * Transient, so it is not serialized with the other settings; it is filled by expandParams
         * or setVariablesContext, and init applies it only when it is non-null.
         */
        transient VariablesContext variablesContext;
        
        /**
         * Performs no checks, so a blank expression or missing column names are accepted here.
         */
        public void validate() {}
        
        @Override
        public void setVariablesContext(VariablesContext vc) {
            variablesContext = vc;
        }
    }

    /**
     * Metadata for the filter variant; its form offers the formula and the filter actions, and it
     * is the only one of the two metas that also computes column lineage.
     */
    public static final ProcessorMeta<FilterAndFlagOnCustomFormulaResult, Parameter> META_FILTER = new ProcessorMeta<FilterAndFlagOnCustomFormulaResult, Parameter>() {
        public String getName() {
            return "FilterOnCustomFormula";
        };
        public String getDocPage() {
            return "filter-on-formula";
        };
        public Category getCategory() {
            return Category.TRANSFORMATION;
        };
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.MATH, ProcessorTag.STRING, ProcessorTag.FILTER);
            
        };
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.FILTER.HELP",
                    "Filter rows from the dataset based on the result of a formula. Alternatively, clear content from matching cells rather than filter the rows.\n" +
                    "\n" +
                    "The row/cell matches if the result of the formula is considered as \"truish\", which includes:\n" +
                    "\n" +
                    "* A true boolean\n" +
                    "\n" +
                    "* A number (integer or decimal) that is not 0\n" +
                    "\n" +
                    "* The string \"true\"\n" +
                    "\n" +
                    "# Options\n" +
                    "\n" +
                    "**Action**\n" +
                    "\n" +
                    "Select the action to perform on matching (in range) rows or cells: \n" +
                    "\n" +
                    "* Keep matching rows only\n" +
                    "\n" +
                    "* Remove matching rows\n" +
                    "\n" +
                    "* Clear content of matching cells\n" +
                    "\n" +
                    "* Clear content of non-matching cells");
        };
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        };

        // Declares a custom form with a single formula parameter in FILTER mode; the action and
        // clear column are left to that form.
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.FILTER.DESCRIPTION",
                    actionVerb("Filter") + " rows/cells with formula"))
                    .withMNESParam("expression", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.DESCRIPTION.EXPRESSION", "Formula"))
                    .withFilterAndFlagMode("FILTER");
        };

        public FilterAndFlagOnCustomFormulaResult build(Parameter param) {
            return new FilterAndFlagOnCustomFormulaResult(param);
        };

        // Reports only the formula's length and the action name, never the formula text. A null or
        // blank formula reports length 0 (for example "   " becomes "" and gives 0), and a null
        // action leaves the action property out.
        protected Object selfReport(Parameter param) throws Exception {
            JsonObject o = new JsonObject();
            o.addProperty("formulaLength", StringUtils.defaultIfBlank(param.expression, "").length());
            if (param.action != null) {
                o.addProperty("action", param.action.name());
            }
            return o;
        }

        // Changes the given params in place and returns the same object, so callers that keep the
        // original reference see the expanded formula too.
        public StepParams expandParams(StepParams params, VariablesContext vc) {
            Parameter grelParams = (Parameter) params;
            grelParams.expression = vc.expand(grelParams.expression);
            grelParams.variablesContext = vc;
            return grelParams;
        };

        // Decides whether the step can run on an SQL engine or natively on Spark by trying to turn
        // the formula into an SQL string for the given dialect.
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            Parameter grelParams = (Parameter) sp;

            // A forced translation skips parsing entirely, so both capabilities are granted even
            // if the formula itself would not translate.
            if (StringUtils.isNotBlank(grelParams.forcedSQLTranslation)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            } else {
                Expression expr = new Expression(grelParams.expression);
                // Without the context stored by expandParams, variable references in the formula
                // would not resolve during translation.
                expr.setVariablesContext(grelParams.variablesContext);
                GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect));
                
                try {
                    GrelTranslator.TranslationResult<String> tr = translator.translateToString(expr, false);
                    // A partial translation is not enough: both capabilities are offered only as
                    // "could", together with a reason for the user.
                    if (tr.isFullyTranslated) {
                        ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                        ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
                    } else {
                        ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL");
                        ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native spark");
                    }
                } catch(Exception e) {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL: " + e.getMessage());
                    ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native spark: " + e.getMessage());
                }
            }
    
            return ret;
        };


        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResultNS";
        };
        
        // Returns a translator that holds the params and builds the SQL for this step only when
        // translate is called on a query chain.
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter)parameter);
        };


        
        // Rebuilds lineage for every dataset pair. It starts from a copy of the previous pair
        // lineage, then links each column the formula reads to each output column. For example, a
        // formula reading two columns with three output columns gives six added relations. Params
        // of any other type are rejected with an IllegalArgumentException.
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {

            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter grelParams = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {

                // Start from the previous lineage of the dataset pair.
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // Add relations coming from the expression.
                List<String> variables = new Expression(grelParams.expression).getVariables() ;
                for (String variable : variables) {
                    for (String outputColumn : updatedDatasetPairLineage.getOutputColumns()) {
                        updatedDatasetPairLineage.addFactorizedColumnRelations(variable, outputColumn, true);
                    }
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * Metadata for the flag variant; it builds the same processor class, and its form asks for the
     * flag column name besides the formula.
     */
    public static final ProcessorMeta<FilterAndFlagOnCustomFormulaResult, Parameter> META_FLAG = new ProcessorMeta<FilterAndFlagOnCustomFormulaResult, Parameter>() {
        public String getName() {
            return "FlagOnCustomFormula";
        };
        public String getDocPage() {
            return "flag-on-formula";
        };
        public Category getCategory() {
            return Category.TRANSFORMATION;
        };
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.MATH, ProcessorTag.STRING, ProcessorTag.FILTER);
        };

        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.FLAG.HELP",
                    "Flag rows from the dataset based on the result of a formula by creating a column containing '1' for all matching (in-range) rows. Unmatched rows are left empty. \n" +
                    "\n" +
                    "# Options\n" +
                    "\n" +
                    "**Expression**\n" +
                    "\n" +
                    "Write a formula by which to evaluate each row for a match. The row matches if the result of the formula is considered as \"truish\", which includes:\n" +
                    "\n" +
                    "* A true boolean\n" +
                    "\n" +
                    "* A number (integer or decimal) that is not 0\n" +
                    "\n" +
                    "* The string \"true\"\n" +
                    "\n" +
                    "**Flag column**\n" +
                    "\n" +
                    "Name the column that will contain the match flags 1-true, empty-false\n" +
                    "\n" +
                    "# Related resources\n" +
                    "\n" +
                    "For more information on the formula language, please see the <a target=\"_blank\" href=\"https://docs.example/dss/latest/formula/index.html\">formula language reference</a> in Daltetra’s documentation. \n");
        };

        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        };

        // Unlike the filter form, this one exposes flagColumn as an output column parameter and
        // uses FLAG mode.
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.FLAG.DESCRIPTION",
                    actionVerb("Flag") + " rows with formula"))
                    .withMNEColParam("flagColumn", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.DESCRIPTION.FLAG_COLUMN", "Column containing flag"))
                    .withMNESParam("expression", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnCustomFormulaResult.DESCRIPTION.EXPRESSION", "Formula"))
                    .withFilterAndFlagMode("FLAG");
        };

        public FilterAndFlagOnCustomFormulaResult build(Parameter param) {
            return new FilterAndFlagOnCustomFormulaResult(param);
        };

        // Reports only the formula length, with the same blank handling as the filter variant; no
        // action is recorded.
        protected Object selfReport(Parameter param) throws Exception {
            JsonObject o = new JsonObject();
            o.addProperty("formulaLength", StringUtils.defaultIfBlank(param.expression, "").length());
            return o;
        };

        // Same in-place expansion as the filter variant: the formula is rewritten and the context
        // is kept for getCapabilities and init.
        public StepParams expandParams(StepParams params, VariablesContext vc) {
            Parameter grelParams = (Parameter) params;
            grelParams.expression = vc.expand(grelParams.expression);
            grelParams.variablesContext = vc;
            return grelParams;
        };

        // Same capability rules as the filter variant: a forced translation or a fully translated
        // formula enables both engines, and anything else, including an exception, only offers
        // them with a reason.
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            Parameter grelParams = (Parameter) sp;

            if (StringUtils.isNotBlank(grelParams.forcedSQLTranslation)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            } else {
                Expression expr = new Expression(grelParams.expression);
                expr.setVariablesContext(grelParams.variablesContext);
                GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect));
                
                try {
                    GrelTranslator.TranslationResult<String> tr = translator.translateToString(expr, false);
                    if (tr.isFullyTranslated) {
                        ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                        ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
                    } else {
                        ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL");
                        ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native spark");
                    }
                } catch(Exception e) {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL: " + e.getMessage());
                    ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native spark: " + e.getMessage());
                }
            }
    
            return ret;
        };


        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResultNS";
        };
        
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter)parameter);
        };


    };

    /**
     * Settings from the step; the three fields below stay null until init runs.
     */
    private final Parameter parameter;
    private Expression expression;
    /**
     * Stays null when the flagColumn parameter is blank, and is passed as is to applyActionSingle.
     */
    private Column flagColumn;
    /**
     * Stays null when the clearColumn parameter is blank.
     */
    private Column clearColumn;

    /**
     * Wraps the params so the SQL chain can be extended lazily by
     * SqlFilterAndFlagOnCustomFormulaResult.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter params;
        private SQLTranslator(Parameter params) {
            this.params = params;
        }
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            return new SqlFilterAndFlagOnCustomFormulaResult(chain, params).apply();
        }
    };

    /**
     * Only stores the params; parsing and column registration wait for init, after the column
     * factory is available.
     */
    public FilterAndFlagOnCustomFormulaResult(Parameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Order matters: the expression must be built before getFlagColumn, which reads its variables
     * to decide where the flag column goes.
     */
    @Override
    public void init() throws Exception {
        expression = new Expression(parameter.expression);
        expression.setColumnFactory(cf);
        if (parameter.variablesContext != null) {
            expression.setVariablesContext(parameter.variablesContext);
        }
        // The flag column is registered only when a name was given, so the filter variant with no
        // flag column creates no output column.
        if (!StringUtils.isBlank(parameter.flagColumn)) {
            flagColumn = getFlagColumn();
        }
        // The clear column is registered as an input, because its existing cells are cleared
        // rather than a new column being created.
        if (!StringUtils.isBlank(parameter.clearColumn)) {
            clearColumn = cf.column(parameter.clearColumn, ProcessorRole.INPUT_COLUMN);
        }

    }

    /**
     * Places the flag column right after the last existing column, in column-factory order, that
     * the formula refers to. With columns a, b, c and a formula using c and a, lastKnown ends as c
     * and the flag goes after c. If the formula refers to no existing column, the column is
     * requested without a position.
     */
    protected Column getFlagColumn() {
        List<String> inputColumns = expression.getVariables();
        Column lastKnown = null;
        for (Column col : getColumnFactory().columns()) {
            if (inputColumns.contains(col.getName())) {
                lastKnown = col;
            }
        }        
        if (lastKnown == null) {
            return getColumnFactory().column(parameter.flagColumn, ProcessorRole.OUTPUT_COLUMN);
        } else {
            return getColumnFactory().columnAfter(lastKnown.getName(), parameter.flagColumn, ProcessorRole.OUTPUT_COLUMN);
        }
    }

    /**
     * Maps the formula result to a match. Null or an ExpressionError never matches, and a Boolean
     * is used as is. A Number matches when its double value is not 0, so 2.5 matches while 0 and
     * -0.0 do not. Any other value matches only when its text is "true" in any case: "TRUE"
     * matches, but "1" or "yes" as text do not.
     */
    public static boolean rowMatches(Expression expression, Row row) {
        Object out = expression.evaluate(row);
        if (out == null || out instanceof ExpressionError)
            return false;
        if (out instanceof Boolean) {
            return ((Boolean) out).booleanValue();
        } else if (out instanceof Number) {
            return ((Number) out).doubleValue() != 0;
        } else {
            return "true".equalsIgnoreCase(out.toString());
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        // Evaluation errors do not stop the row: they count as a non-match, so the chosen action
        // treats the row as unmatched.
        boolean matches = rowMatches(expression, row);
        // The same per-row action is shared with the other filter-and-flag processors. The clear
        // and flag columns may be null here when their parameters were blank.
        FilterAndFlagProcessor.applyActionSingle(parameter.action, matches, row, clearColumn, flagColumn);
    }

    /**
     * Nothing is buffered during processRow, so there is nothing left to emit at the end.
     */
    @Override
    public void postProcess() throws Exception {
    }

    protected static final Logger logger = Logger.getLogger("dku.datasets.sql");
}
