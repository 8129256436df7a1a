/*
 * Applies IF / ELSE IF / ELSE rules to each row, writing a constant, a copied column or a formula
 * result into output columns of the matching branch. Parameter carries the rule description; META
 * validates and expands it, computes column lineage, reports SQL capability, and builds either the
 * row-by-row StreamImpl or the SQLTranslator that turns each output column into a CASE WHEN
 * expression. Both engines use the shared input and output column lists to place new output
 * columns right after the last input column unless legacyPositioning is set. StreamImpl must go
 * through init before processRow, because init stores column handles and compiled expressions on
 * the Action objects themselves.
 */
package com.daltetra.dip.shaker.processors.transform.visualif;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.model.StepParamsWithVariablesContext;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.expr.PreviousRowsBuffer;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc.Action;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc.ActionOperator;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc.IfThen;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualIfRule {
    public static final Logger logger = LoggerFactory.getLogger(VisualIfRule.class);

    /**
     * Step parameters: the rule tree plus positioning mode. The Action objects inside visualIfDesc
     * are mutated later by expandParams and StreamImpl.init, so one Parameter instance carries
     * both the configuration and the runtime handles.
     */
    public static class Parameter implements StepParams, StepParamsWithVariablesContext {
        public VisualIfDesc visualIfDesc = new VisualIfDesc();

        /**
         * Transient, so it is not part of the serialized parameters; it is filled by
         * setVariablesContext or expandParams and may still be null, which StreamImpl checks
         * before passing it to expressions.
         */
        transient VariablesContext variablesContext;

        /**
         * Boxed and possibly null after deserialization; every reader treats null the same as
         * false, meaning the new ordered-placement mode.
         */
        public Boolean legacyPositioning = false;

        /**
         * Checks every action of the THEN, ELSE IF and ELSE blocks in one combined stream and
         * fails on the first bad one; a null visualIfDesc passes without checks, and filters are
         * not checked here.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if(visualIfDesc != null) {
                Streams.concat(
                    visualIfDesc.ifThen.actions.stream(),
                    visualIfDesc.elseActions.stream(),
                    visualIfDesc.elseIfThens.stream().flatMap(elseIfThen -> elseIfThen.actions.stream()))
                .forEach(this::checkColumnValidity);
            }
        }

        private void checkColumnValidity(VisualIfDesc.Action action) throws IllegalArgumentException {
            if(StringUtils.isBlank(action.outputColumnName)) {
                throw new IllegalArgumentException("Output column can't be empty");
            }

            // Only ASSIGN_COLUMN reads action.column, so the reference column is required only for
            // that operator; value and formula actions may leave it blank.
            if(action.operator == VisualIfDesc.ActionOperator.ASSIGN_COLUMN && StringUtils.isBlank(action.column)) {
                throw new IllegalArgumentException("Reference column can't be empty");
            }
        }

        @Override
        public void setVariablesContext(VariablesContext vc) {
            this.variablesContext = vc;
        }
    }

    /**
     * Processor metadata and factory; besides describing the step, it owns variable expansion, the
     * SQL capability check and the lineage computation for this rule type.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "VisualIfRule";
        }

        @Override
        public String       getDocPage() {return "create-if-then-else-statement";}

        @Override
        public Category     getCategory() {return Category.TRANSFORMATION;}

        @Override
        public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.ENRICH); }

        @Override
        public Class<Parameter> stepParamClass() {return Parameter.class;}

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.VisualIfRule.HELP",
                    "This processor performs actions or calculations based on conditional statements defined using an if, then, else syntax.\n" +
                    "The statements have three parts:\n\n" +
                    "IF [Condition(s)] THEN [Action] ELSE [Action]\n\n" +
                    "- IF:   defines the condition(s) to fulfill in order for the actions or calculations to take place.\n" +
                    "- THEN: actions to perform if the condition(s) evaluate to True.\n" +
                    "- ELSE: actions to take when the condition(s) evaluate to False. This is optional.\n\n" +
                    "# Conditions\n\n" +
                    "A condition is defined with a field, an operator, and a value.\n" +
                    "* Field: choose any column from the dataset\n" +
                    "* Operator: choose an operator from the dropdown menu. The operator must match the column type.\n" +
                    "For example, string operators refer to operators that apply to string columns, like “contains”, “equals”, “matches the regex”; while numerical operators  like “>”, “==“, apply to numerical columns. If you are not sure of what is the column type, refer to the storage type in the input dataset of the recipe, given under the name of the column.\n" +
                    "* Value: use an existing column or enter a value\n\n" +
                    "To add a condition, click on +ADD > Add condition.\n\n" +
                    "Additional condition clauses (Else If) can be created by clicking on the '+Add an Else If' button.\n\n" +
                    "Define more complex conditional logic (i.e, \"A AND B\") with the conjunctions AND and OR.\n\n" +
                    "You can delete, duplicate and turn a condition into a group to create advanced conditions.\n" +
                    "## Groups\n" +
                    "Create advanced logic for conditional statements using groups.\n" +
                    "Groups can be either nested to create sub-conditions ``(y AND z AND (t OR u)))`` or defined at the same level ``(y OR z) AND (t OR u)``\n" +
                    "To add a group of conditions, click on +ADD > Add group.\n" +
                    "You can delete, duplicate, and ungroup a group.\n" +
                    "# Actions (THEN/ELSE)\n\n" +
                    "An action is composed of:\n" +
                    "* Output column: use an existing column or create a new one\n" +
                    "* A type of output: value, column, formula\n" +
                    "* The item that is assigned: a value, an existing column or a formula\n\n" +
                    "You can define multiple actions by adding multiple statements to the THEN block.\n\n" +
                    "# Editor usage\n\n" +
                    "To hide the rule editor, simply click on the CLOSE button. The CLOSE button will discard all changes not applied, click on APPLY first to keep your changes. \n" +
                    "To see your changes in the dataset below, click on the top-right button APPLY. It will also update the rules summary in the processor step.\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.VisualIfRule.DESCRIPTION", actionVerb("Create ") + "if, then, else statements"), null, false);
        }

        // Expands variables in place in the formula and value of every action in all three block
        // kinds; the same Parameter object is modified and returned, not a copy.
        @Override
        public StepParams expandParams(StepParams params, VariablesContext vc) {
            Parameter grelParams = (Parameter) params;
            for(Action action : grelParams.visualIfDesc.ifThen.actions) {
                action.formula = vc.expand(action.formula);
                action.value   = vc.expand(action.value);
            }

            for(Action action : grelParams.visualIfDesc.elseActions) {
                action.formula = vc.expand(action.formula);
                action.value   = vc.expand(action.value);
            }

            for(IfThen ifThenIterator : grelParams.visualIfDesc.elseIfThens) {
                for(Action action: ifThenIterator.actions) {
                    action.formula = vc.expand(action.formula);
                    action.value   = vc.expand(action.value);
                }
            }

            // Keeping the context lets formula expressions built later in StreamImpl or
            // SQLTranslator resolve variables that remain in the formula text.
            grelParams.variablesContext = vc;
            return grelParams;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            JsonObject report = new JsonObject();
            report.add("visualIfDesc", parameter.visualIfDesc != null ? parameter.visualIfDesc.selfReport() : new JsonObject());
            return report;
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        // SQL translation is judged only from the IF and ELSE IF filters: each is test-translated,
        // and the first exception downgrades the result to "could" with its message; formulas in
        // actions are not tested here.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport r, SQLDialect dialect) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            Parameter param = (Parameter)sp;
            try {
                FilterDescUtils.getSQLExpression(param.visualIfDesc.ifThen.filter, dialect, null, true);
                for(IfThen elseIfThen : param.visualIfDesc.elseIfThens) {
                    FilterDescUtils.getSQLExpression(elseIfThen.filter, dialect, null, true);
                }
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } catch (Exception e) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine because: " + e.getMessage());
            }

            return ret;
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws IOException {
            return new SQLTranslator((Parameter)parameter);
        }

        // For each dataset pair, copies the previous lineage, adds relations for every block, then
        // drops stale relations for output columns that the step overwrites on every row. Any
        // failure inside a pair, including a filter that cannot become GREL, is rethrown as a
        // coded lineage error.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (pss.params instanceof Parameter == false)
                throw new IllegalArgumentException("Unsupported param type: "+pss.params.getClass().getSimpleName());

            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // Update each dataset pair lineage for the VisualIf step
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                Parameter ifRuleParams = (Parameter) pss.params;

                // Starts with every output column of every block as a cleanup candidate; each
                // block visit below narrows this set through updateOutputColumnsToCleanup.
                List<Action> allActions = new ArrayList<>();
                allActions.addAll(ifRuleParams.visualIfDesc.ifThen.actions);
                for(IfThen elseIfThen : ifRuleParams.visualIfDesc.elseIfThens) {
                    allActions.addAll(elseIfThen.actions);
                }
                allActions.addAll(ifRuleParams.visualIfDesc.elseActions);
                Set<String> outputColumnsToCleanup = allActions.stream().map(a -> a.outputColumnName).collect(Collectors.toSet());

                try {
                    // The filter column set grows as blocks are visited, mirroring first-match
                    // evaluation: the THEN block depends on the IF filter only, ELSE IF number k
                    // on the IF filter plus ELSE IF filters 0..k, and the ELSE block on all
                    // filters.
                    Set<String> filtersInputColumns = new HashSet<>();
                    String ifExpr = FilterDescUtils.translateAstToGrel(ifRuleParams.visualIfDesc.ifThen.filter);
                    filtersInputColumns.addAll(new Expression(ifExpr).getVariables());
                    updateDatasetPairLineageForBlock(ifRuleParams.visualIfDesc.ifThen.actions, updatedDatasetPairLineage, filtersInputColumns, outputColumnsToCleanup);

                    for(IfThen ifThenIterator : ifRuleParams.visualIfDesc.elseIfThens) {
                        Expression tmpExpr = new Expression(FilterDescUtils.translateAstToGrel(ifThenIterator.filter));
                        filtersInputColumns.addAll(tmpExpr.getVariables());
                        updateDatasetPairLineageForBlock(ifThenIterator.actions, updatedDatasetPairLineage, filtersInputColumns, outputColumnsToCleanup);
                    }
                    // The ELSE block is always visited, even when empty; with no actions it adds
                    // no relations, but updateOutputColumnsToCleanup then empties the cleanup set,
                    // since no column is found in it.
                    updateDatasetPairLineageForBlock(ifRuleParams.visualIfDesc.elseActions, updatedDatasetPairLineage, filtersInputColumns, outputColumnsToCleanup);

                    // If there is no "else" block, the input colunmns in the relations could have non-null values in the given row, so we need to keep the relations
                    if(!ifRuleParams.visualIfDesc.elseActions.isEmpty()) {
                        // Reached only with an ELSE block, so surviving candidates are written by
                        // every branch without reading their own earlier value; their relations
                        // from before this step no longer apply.
                        for(String outputColumnToCleanup : outputColumnsToCleanup) {
                            boolean updatedLineageHasOutputColumn = updatedDatasetPairLineage.hasOutputColumn(outputColumnToCleanup);
                            if(updatedLineageHasOutputColumn) {
                                // Relations are taken from the previous lineage, so only
                                // pre-existing relations on that output are removed, not the ones
                                // added for this step.
                                for(ColumnRelation previousRelation : previousDatasetPairLineage.getRelationsOnOutputColumn(outputColumnToCleanup)) {
                                    updatedDatasetPairLineage.removeRelation(previousRelation);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Failed to build column relations for VisualIf step", e);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }

        // Narrows the cleanup set for one block. A column stays only if this block assigns it and
        // its first assignment in the block does not read the column itself. Example: candidates
        // {a, b} and block [a = formula "a + 1", b = value 4] leaves {b}; a later block assigning
        // only a then leaves {}.
        private void updateOutputColumnsToCleanup(List<Action> actions, Set<String> outputColumnsToCleanup) {
            // For output columns found in this list of actions for the first time :
            // - If the current action is a formula using the current output column as an input, then we won't remove the relations (since we don't know the initial value of the output column)
            // - Otherwise the current output column stays in outputColumnsToCleanup
            // Use case : VisualIf("x" > 1, "output" = "output" + upper("x"), "output" = 4, "output" = "output" + upper("x"))
            Set<String> foundOutputColumns = new HashSet<>();
            Set<String> columnsToRemoveFromCleanup = new HashSet<>();
            for(Action action : actions) {
                if(!outputColumnsToCleanup.contains(action.outputColumnName) || foundOutputColumns.contains(action.outputColumnName)) {
                    continue;
                }
                foundOutputColumns.add(action.outputColumnName);
                if(ActionOperator.ASSIGN_FORMULA.equals(action.operator)) {
                    // If the formula depends on the value of the previous output column
                    Expression expr = new Expression(action.formula);
                    List<String> inputColumns = expr.getVariables();
                    if(inputColumns.contains(action.outputColumnName)) {
                        columnsToRemoveFromCleanup.add(action.outputColumnName);
                    }
                } else if(ActionOperator.ASSIGN_COLUMN.equals(action.operator) && action.column != null && action.column.equals(action.outputColumnName)) {
                    // If the columns depends on the value of the previous output column
                    columnsToRemoveFromCleanup.add(action.outputColumnName);
                }
            }

            // Output columns not assigned in this block are not cleaned up
            columnsToRemoveFromCleanup.addAll(Sets.difference(outputColumnsToCleanup, foundOutputColumns));

            // Sets.difference is a live view of outputColumnsToCleanup, so it is copied into
            // columnsToRemoveFromCleanup before removeAll modifies the set it views.
            outputColumnsToCleanup.removeAll(columnsToRemoveFromCleanup);
        }

        // Only the first action per output column in the block contributes relations, matching
        // processRow, which applies only the first action per output column within a branch. Each
        // such output gets relations from every filter column gathered so far and from the
        // action's own inputs.
        private void updateDatasetPairLineageForBlock(List<Action> actions, DatasetPairLineage previousDatasetPairLineage, Set<String> inputColumns, Set<String> outputColumnsToCleanup) {
            // Create column relations for the first action on each output column of the block:
            // from the filters columns and from the action's own input columns
            Set<String> outputColumnsForBlock = new HashSet<>();
            for(Action action : actions) {
                if(!outputColumnsForBlock.add(action.outputColumnName)) {
                    continue;
                }
                String outputColumn = action.outputColumnName;

                for(String inputColumn : inputColumns) {
                    previousDatasetPairLineage.addFactorizedColumnRelations(inputColumn, outputColumn);
                }

                updateDatasetPairLineageForAction(action, previousDatasetPairLineage);
            }

            // outputColumnsToCleanup keeps only the output columns assigned in every block
            updateOutputColumnsToCleanup(actions, outputColumnsToCleanup);
        }

        // Input columns of one action: the referenced column for ASSIGN_COLUMN, the formula's
        // variables for ASSIGN_FORMULA, and none for a constant. The parameter name
        // notwithstanding, the relations are added to the lineage being built.
        private void updateDatasetPairLineageForAction(Action action, DatasetPairLineage previousDatasetPairLineage){
            // Build the set of column relations to add for this action
            Set<String> actionInputColumns = new HashSet<>();
            String actionOutputColumn = action.outputColumnName;

            switch(action.operator) {
                case ASSIGN_COLUMN:
                    actionInputColumns.add(action.column);
                    break;
                case ASSIGN_FORMULA:
                    Expression expr = new Expression(action.formula);
                    actionInputColumns.addAll(expr.getVariables());
                    break;
                case ASSIGN_VALUE:
                    return; // A constant value has no input column
                default:
                    break;
            }

            for(String actionInputColumn : actionInputColumns) {
                previousDatasetPairLineage.addFactorizedColumnRelations(actionInputColumn, actionOutputColumn);
            }
        }
    };

    /**
     * Shared helper for getInputColumns; ASSIGN_VALUE and any other operator add nothing.
     */
    private static void addActionInputColumns(List<String> inputCols, Action action) {
        if (action.operator == ActionOperator.ASSIGN_COLUMN) {
            inputCols.add(action.column);
        } else if (action.operator == ActionOperator.ASSIGN_FORMULA) {
            final Expression expr = new Expression(action.formula);
            inputCols.addAll(expr.getVariables());
        }
    }

    /**
     * Output column names in order of first appearance across THEN, ELSE IF and ELSE blocks; the
     * LinkedHashSet drops repeats while keeping that first position, and the result drives column
     * placement in StreamImpl.
     */
    private static Set<String> getOrderedOutputColumns(Parameter params) {
        Set<String> orderedOutputCols = new LinkedHashSet<>();
        for(Action action : params.visualIfDesc.ifThen.actions) {
            orderedOutputCols.add(action.outputColumnName);
        }
        for (IfThen ifThenIterator: params.visualIfDesc.elseIfThens) {
            for(Action action : ifThenIterator.actions) {
                orderedOutputCols.add(action.outputColumnName);
            }
        }
        for(Action action : params.visualIfDesc.elseActions) {
            orderedOutputCols.add(action.outputColumnName);
        }
        return orderedOutputCols;
    }

    /**
     * Collects every column the step reads: action inputs first, then variables of the IF and ELSE
     * IF filters. The list may contain duplicates, which is harmless because callers only test
     * membership or look up columns.
     */
    private static List<String> getInputColumns(Parameter params) {
        List<String> inputCols = new ArrayList<>();
        for(Action action : params.visualIfDesc.ifThen.actions) {
            addActionInputColumns(inputCols, action);
        }
        for (IfThen ifThenIterator: params.visualIfDesc.elseIfThens) {
            for(Action action : ifThenIterator.actions) {
                addActionInputColumns(inputCols, action);
            }
        }
        for(Action action : params.visualIfDesc.elseActions) {
            addActionInputColumns(inputCols, action);
        }
        // Filter translation failures are rewrapped as IllegalArgumentException, so building
        // either engine fails early on an untranslatable filter.
        try {
            final String ifExpr = FilterDescUtils.translateAstToGrel(params.visualIfDesc.ifThen.filter);
            final Expression expr = new Expression(ifExpr);
            inputCols.addAll(expr.getVariables());
            for (IfThen ifThenIterator: params.visualIfDesc.elseIfThens) {
                final Expression tmpExpr = new Expression(FilterDescUtils.translateAstToGrel(ifThenIterator.filter));
                inputCols.addAll(tmpExpr.getVariables());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid filter, unable to translate it to GREL", e);
        }
        return inputCols;
    }

    /**
     * Builds one CASE WHEN expression per output column from the rule tree and adds them to the
     * query. State accumulates in columnsAndActions during translate, so each instance is meant
     * for a single translate call.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter params;
        private final List<Action> ifThenActions;
        private final List<Action> elseActions;
        private final ExpressionBuilderFactory expressionBuilderFactory = new ExpressionBuilderFactory();
        /**
         * Output column name mapped to alternating condition and value builders, [cond1, val1,
         * cond2, val2, ...], in the order actions are added; insertion order also decides column
         * placement in applyRulesToColumns.
         */
        private LinkedHashMap<String, List<ExpressionBuilder>> columnsAndActions = new LinkedHashMap<>();
        private final List<String> inputColumns;

        private SQLTranslator(Parameter params) {
            this.params = params;
            this.ifThenActions = params.visualIfDesc.ifThen.actions;
            this.elseActions = params.visualIfDesc.elseActions;
            this.inputColumns = VisualIfRule.getInputColumns(params);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema queryChain) {
            // Wrapping the incoming query in a subquery lets the CASE expressions refer to the
            // previous step's columns by name.
            queryChain = queryChain.makeSubquery();

            ExpressionBuilder expressionBuilder = FilterDescUtils.translateAstToSql(params.visualIfDesc.ifThen.filter, null, true, queryChain.getCurrentSchema(), queryChain.getDialect());

            // Keeps the last column returned for the step's input columns; it becomes the anchor
            // after which output columns are inserted, or stays null when none is found.
            SchemaColumn lastKnown = null;
            for (SchemaColumn col : queryChain.getCurrentColumns(inputColumns)) {
                lastKnown = col;
            }

            // THEN actions are guarded only by the IF condition; duplicates on one output column
            // each add their own pair.
            for (Action ifThenAction : ifThenActions) {
                addAction(queryChain, ifThenAction, expressionBuilder);
            }

            List<ExpressionBuilder> elseIfThensExpressions = new ArrayList<>();
            for (IfThen elseIfThen : params.visualIfDesc.elseIfThens) {
                elseIfThensExpressions.add(FilterDescUtils.translateAstToSql(elseIfThen.filter, null, true, queryChain.getCurrentSchema(), queryChain.getDialect()));
            }

            for (int elseIfThenIdx = 0; elseIfThenIdx < params.visualIfDesc.elseIfThens.size(); elseIfThenIdx++) {
                IfThen currentElseIfThen = params.visualIfDesc.elseIfThens.get(elseIfThenIdx);
                ExpressionBuilder elseIfExpr = elseIfThensExpressions.get(elseIfThenIdx);
                if (elseIfThenIdx > 0) {
                    // We add the other conditions to the expression builder
                    expressionBuilder = expressionBuilder.or(elseIfThensExpressions.get(elseIfThenIdx - 1));

                }
                for (Action currentElseIfThenAction : currentElseIfThen.actions) {
                    addAction(queryChain, currentElseIfThenAction, expressionBuilder.not().and(elseIfExpr));
                }
            }

            // After the loop expressionBuilder holds I OR E0 ... OR E(n-2), so the last ELSE IF
            // condition is ORed in here; with two ELSE IFs the ELSE condition becomes NOT(I OR E0
            // OR E1).
            ExpressionBuilder elseCondition;
            if (!params.visualIfDesc.elseIfThens.isEmpty()) {
                elseCondition = expressionBuilder.or(elseIfThensExpressions.get(params.visualIfDesc.elseIfThens.size() - 1)).not();
            } else {
                elseCondition = expressionBuilder.not();
            }

            for (Action elseAction : elseActions) {
                addAction(queryChain, elseAction, elseCondition);
            }
            // Columns are emitted only after every block is translated, because one output column
            // may collect pairs from several blocks.
            applyRulesToColumns(queryChain, lastKnown);
            return queryChain;
        }

        /**
         * Appends one condition and value pair to the output column's CASE argument list. The
         * output column's current schema entry, if any, decides whether the value is cast.
         */
        public void addAction(SQLQueryWithSchema queryChain, Action action, ExpressionBuilder condition) {
            String outputColumn = action.outputColumnName;
            SchemaColumn schemaColumn = queryChain.getCurrentColumn(outputColumn);
            // getOrDefault plus the put at the end creates the list on first use; later actions on
            // the same column append to the same list object.
            List<ExpressionBuilder> caseWhenArguments = columnsAndActions.getOrDefault(outputColumn, new ArrayList<>());
            caseWhenArguments.add(condition);
            switch (action.operator) {
                case ASSIGN_COLUMN:
                    caseWhenArguments.add(queryChain.col(action.column));
                    break;
                case ASSIGN_FORMULA:
                    Expression actionExpression = new Expression(action.formula, queryChain);
                    actionExpression.setVariablesContext(params.variablesContext);
                    GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(queryChain.getDialect()), queryChain.getCurrentSchema());
                    GrelTranslator.TranslationResult<ExpressionBuilder> tr = translator.translateToQuery(actionExpression, true);
                    ExpressionBuilder exprResult = tr.result;
                    // A null schema column means the output is new, so the value keeps its natural
                    // type; an existing column keeps its declared type and max length.
                    if (schemaColumn != null) {
                        exprResult = exprResult.cast(schemaColumn.getType(), schemaColumn.getMaxLength());
                    }
                    caseWhenArguments.add(exprResult);
                    break;
                case ASSIGN_VALUE:
                    ExpressionBuilder valueExpression = expressionBuilderFactory.cst(action.value);
                    if (schemaColumn != null) {
                        valueExpression = valueExpression.cast(schemaColumn.getType(), schemaColumn.getMaxLength());
                    }
                    caseWhenArguments.add(valueExpression);
                    break;
                default:
                    break;
            }
            columnsAndActions.put(outputColumn, caseWhenArguments);
        }

        /**
         * Adds or replaces each output column with its CASE WHEN expression. Legacy mode appends
         * every column as STRING. Otherwise columns go after the anchor, keeping an existing
         * column's type, or are appended as STRING when there is no anchor.
         */
        public void applyRulesToColumns(SQLQueryWithSchema queryChain, SchemaColumn lastKnown) {
            List<Entry<String, List<ExpressionBuilder>>> entries = new ArrayList<>(columnsAndActions.entrySet());
            if(params.legacyPositioning != null && params.legacyPositioning) {
                for(Entry<String, List<ExpressionBuilder>> entry : entries) {
                    SchemaColumn schemaColumn = new SchemaColumn();
                    schemaColumn.setName(entry.getKey());
                    schemaColumn.setType(Type.STRING);
                    queryChain.addLastOrReplaceColumn(schemaColumn,
                            expressionBuilderFactory.caseWhen(entry.getValue().toArray(new Object[0])), Type.STRING, entry.getKey());
                    queryChain.markColumnModified(entry.getKey());
                }
            } else {
                // The loop always counts down, but the index mapping depends on the anchor.
                // Without an anchor, the index is size-1-i, so outputs are appended in insertion
                // order. With an anchor, outputs are inserted after it in reverse: for [a, b, c]
                // after x, inserting c, then b, then a gives x, a, b, c.
                for (int i = entries.size() - 1 ; i>=0; i--) {
                    Entry<String, List<ExpressionBuilder>> entry = entries.get(lastKnown == null ? entries.size() - 1 - i : i);
                    if (lastKnown == null) {
                        SchemaColumn schemaColumn = new SchemaColumn();
                        schemaColumn.setName(entry.getKey());
                        schemaColumn.setType(Type.STRING);
                        queryChain.addLastOrReplaceColumn(schemaColumn,
                                expressionBuilderFactory.caseWhen(entry.getValue().toArray(new Object[0])), Type.STRING, entry.getKey());
                    } else {
                        // Looked up before replacement, so an existing output column keeps its own
                        // type and a new one becomes STRING.
                        SchemaColumn outputColumn = queryChain.getCurrentColumn(entry.getKey());
                        Type outputType = outputColumn != null ? outputColumn.getType() : Type.STRING;
                        queryChain.addAfterOrReplaceColumn(lastKnown,
                                expressionBuilderFactory.caseWhen(entry.getValue().toArray(new Object[0])), outputType, entry.getKey(), true);
                    }
                    queryChain.markColumnModified(entry.getKey());
                }
            }
        }
    }

    /**
     * Row-by-row engine: evaluates the filters in order on each row and applies the actions of the
     * first matching branch, or the ELSE actions when none match.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor {
        private final Parameter param;
        private IfThen ifThen;
        private List<IfThen> elseIfThens = new ArrayList<>();
        private List<Action> elseActions = new ArrayList<>();
        private final  List<Expression> ifFiltersExpressions = new ArrayList<>();
        private final List<String> inputColumns;
        private Set<String> orderedOutputColumns;
        private PreviousRowsBuffer previousRowsBuffer;

        /**
         * Input and output column lists are computed at construction, so an invalid filter fails
         * when the processor is built rather than at init.
         */
        private StreamImpl(Parameter param) {
            this.param = param;
            inputColumns = VisualIfRule.getInputColumns(param);
            orderedOutputColumns = VisualIfRule.getOrderedOutputColumns(param);
        }

        @Override
        public void postProcess() {
            // No output
        }

        /**
         * Stores the resolved column handles and the compiled formula on the Action itself;
         * processRow and applyAction rely on these fields, so every action must pass through here
         * during init.
         */
        private void initializeAction(Action action, List<Expression> actionExpressions) {
            action.outputColumn = getColumnFactory().column(action.outputColumnName, Processor.ProcessorRole.OUTPUT_COLUMN);

            if (action.operator == ActionOperator.ASSIGN_COLUMN) {
                action.inputColumn  = getColumnFactory().column(action.column, Processor.ProcessorRole.INPUT_COLUMN);
            } else if (action.operator == ActionOperator.ASSIGN_FORMULA) {
                action.expression = new Expression(action.formula);
                action.expression.setColumnFactory(cf);
                if (param.variablesContext != null) {
                    action.expression.setVariablesContext(param.variablesContext);
                }
                actionExpressions.add(action.expression);
            }
        }

        /**
         * Returns the last column, in the column factory's order, whose name is one of the step's
         * input columns, or null when none is present.
         */
        public Column getLastKnownColumn() {
            Column lastKnown = null;
            for(Column col : getColumnFactory().columns()) {
                if(inputColumns.contains(col.getName())) {
                    lastKnown = col;
                }
            }
            return lastKnown;
        }

        /**
         * Each output is placed directly after lastKnown, so they are inserted in reverse: for
         * outputs [a, b, c] after x, inserting c, then b, then a gives x, a, b, c. Requires a
         * non-null lastKnown.
         */
        private void initializeColumnsInOrder(Column lastKnown) {
            List<String> orderedColumnsList = new ArrayList<>(orderedOutputColumns);
            Collections.reverse(orderedColumnsList); // reverse order to be sure to keep the final order in orderedOutputColumns
            for(String colName : orderedColumnsList) {
                getColumnFactory().columnAfter(lastKnown.getName(), colName, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
        }

        /**
         * Builds the filter list, places output columns, then initializes actions. Placement runs
         * before actions request their output columns, and the filter list order is what
         * processRow uses to map a match back to a block.
         */
        @Override
        public void init() throws Exception {
            ifThen = param.visualIfDesc.ifThen;
            elseIfThens = param.visualIfDesc.elseIfThens;
            elseActions = param.visualIfDesc.elseActions;


        // Index 0 of ifFiltersExpressions is the IF filter; index k is ELSE IF number k-1. A
        // translation failure here propagates unwrapped, unlike the ELSE IF filters below.
        final String ifExpr = FilterDescUtils.translateAstToGrel(ifThen.filter);
        final Expression expr = new Expression(ifExpr);
        expr.setColumnFactory(cf);
        if (param.variablesContext != null) {
            expr.setVariablesContext(param.variablesContext);
        }
        ifFiltersExpressions.add(expr);
        for (IfThen ifThenIterator: elseIfThens) {
            try {
                final Expression tmpExpr = new Expression(FilterDescUtils.translateAstToGrel(ifThenIterator.filter));
                tmpExpr.setColumnFactory(cf);
                if (param.variablesContext != null) {
                    tmpExpr.setVariablesContext(param.variablesContext);
                }
                ifFiltersExpressions.add(tmpExpr);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid filter, unable to translate it to GREL", e);
            }
        }

            // Ordered placement is skipped in legacy mode and when no input column exists, in
            // which case output columns are created wherever initializeAction requests them.
            Column lastKnown = getLastKnownColumn();
            if (lastKnown != null && (param.legacyPositioning == null || !param.legacyPositioning)) {
                initializeColumnsInOrder(lastKnown);
            }

            // Only formula expressions are collected, so the previous-rows buffer is sized by what
            // the formulas need.
            List<Expression> actionExpressions = new ArrayList<>();

            for(Action action : ifThen.actions) {
                initializeAction(action, actionExpressions);
            }

            for (IfThen ifThenIterator: elseIfThens) {
                for(Action action : ifThenIterator.actions) {
                    initializeAction(action, actionExpressions);

                }
            }

            for(Action action : elseActions) {
                initializeAction(action, actionExpressions);
            }

            previousRowsBuffer = new PreviousRowsBuffer(actionExpressions);
        }

        /**
         * Writes one action's result into the row; a formula that yields null or an
         * ExpressionError leaves the output cell unchanged.
         */
        public void applyAction(Action action, Row row) {
            switch(action.operator) {
                case ASSIGN_COLUMN:
                    row.put(action.outputColumn, row.get(action.inputColumn));
                    break;
                case ASSIGN_FORMULA:
                    if(action.expression != null) {
                        final Object out = action.expression.evaluate(row, previousRowsBuffer.getPreviousRows());
                        if(out != null && (out instanceof ExpressionError == false)) {
                            // Joda LocalDateTime prints in ISO form with a 'T' separator;
                            // replacing it gives a space-separated date and time string.
                            final String outValue = out instanceof LocalDateTime ? out.toString().replace('T', ' ') : out.toString();
                            row.put(action.outputColumn, outValue);
                        }
                    }
                    break;
                case ASSIGN_VALUE:
                    row.put(action.outputColumn, action.value);
                    break;
                default:
                    break;
            }
        }

        /**
         * First matching branch wins; within that branch only the first action per output column
         * is applied, and later actions on the same column are skipped.
         */
        @Override
        public void processRow(Row row) {
            boolean foundMatch = false;

        for (int i = 0; !foundMatch && i < ifFiltersExpressions.size(); i += 1) {
            Object matchesIf = ifFiltersExpressions.get(i).evaluate(row);
            // Only a Boolean true counts as a match; null, errors or other values fall through to
            // the next filter and finally to ELSE.
            if (matchesIf instanceof Boolean && ((Boolean) matchesIf).equals(true)) {
                if (i == 0) {
                    Set<String> ifThenAffectedColumns = new HashSet<>();
                    for (Action action : ifThen.actions) {
                        if (!ifThenAffectedColumns.contains(action.outputColumnName)) {
                            applyAction(action, row);
                            ifThenAffectedColumns.add(action.outputColumnName);
                        }
                    }
                } else {
                    Set<String> elseIfThenAffectedColumns = new HashSet<>();
                    // Filter i corresponds to ELSE IF block i-1, because index 0 is the IF filter.
                    for (Action action : elseIfThens.get(i - 1).actions) {
                        if (!elseIfThenAffectedColumns.contains(action.outputColumnName)) {
                            applyAction(action, row);
                            elseIfThenAffectedColumns.add(action.outputColumnName);
                        }
                    }
                }
                foundMatch = true;
            }
        }

            if (!foundMatch) {
                Set<String> elseAffectedColumns = new HashSet<>();
                for(Action action : elseActions) {
                    if (!elseAffectedColumns.contains(action.outputColumnName)) {
                        applyAction(action, row);
                        elseAffectedColumns.add(action.outputColumnName);
                    }
                }
            }

            // The row is buffered after the actions run, so formulas that read previous rows see
            // already-transformed values.
            if(previousRowsBuffer.needBuffering()) {
                previousRowsBuffer.addRow(row, getColumnFactory());
            }
        }

    }
}
