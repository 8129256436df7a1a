/*
 * Adds, for every unordered pair of selected numeric columns, one output column per enabled
 * arithmetic operator and fills it row by row. Parameter turns its four boolean flags into an
 * ordered operator set. columnsUpdated combines that set with the current input columns to build a
 * list of Operation objects, each binding two input columns, an output column and an operator.
 * processRowForColumns runs every Operation on each row, so columnsUpdated must have run before
 * rows arrive. META describes the step, builds the processor and records column lineage with the
 * same output naming that columnsUpdated uses.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NumericalCombinator extends AppliesToProcessor {
    public static enum Operator {
        ADD, SUB, MUL, DIV;

        /**
         * Gives the lower-cased name plus an underscore, e.g. MUL gives "mul_", which forms the
         * middle part of every output column name.
         */
        public String getPrefix() {
            return this.name().toLowerCase() + "_";
        };
    }

    /**
     * Each of the four flags enables one operator, and all four default to true; prefix is
     * prepended to every generated column name.
     */
    public static class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = -1L;
        public String prefix = "";
        public boolean add = true, sub = true, mul = true, div = true;

        public Parameter() {
            // A fresh parameter that would select a single column is switched to a column list,
            // because with fewer than two input columns columnsUpdated builds no operations.
            if (super.appliesTo == AppliesTo.SINGLE_COLUMN) {
                super.appliesTo = AppliesTo.COLUMNS;
            }
        }

        @Transient
        public Set<Operator> getOperators() {
            // The LinkedHashSet keeps the order ADD, SUB, MUL, DIV, which fixes the order of the
            // generated columns within each column pair.
            Set<Operator> ops = new LinkedHashSet<>(4);
            if (add) ops.add(Operator.ADD);
            if (sub) ops.add(Operator.SUB);
            if (mul) ops.add(Operator.MUL);
            if (div) ops.add(Operator.DIV);
            return ops;
        }
    }

    /**
     * Holds a single precomputed combination: the left and right input columns, the output column
     * and the operator applied between them.
     */
    public static class Operation {
        private final Column left, right, value;
        private final Operator operator;

        public Operation(Column left, Column right, Column value, Operator operator) {
            this.left = left;
            this.right = right;
            this.value = value;
            this.operator = operator;
        }

        /**
         * Reads both cells as doubles, with NaN for missing or non-numeric values, and writes the
         * result only when both are valid, so otherwise the output cell stays empty.
         */
        public void compute(Row row) {
            double l = row.getAsDoubleOrNaN(left), r = row.getAsDoubleOrNaN(right), v = Double.NaN;
            // Will yield an empty cell unless the row contains two valid double values
            if (Double.isNaN(l) || Double.isNaN(r)) return;
            switch (operator) {
                case ADD:
                    v = l + r;
                    break;
                case SUB:
                    v = l - r;
                    break;
                case MUL:
                    v = l * r;
                    break;
                case DIV:
                    // Division by zero returns before writing, so the cell stays empty instead of
                    // holding an infinity or NaN; e.g. l=6, r=3 stores 2.0, while r=0 stores
                    // nothing.
                    if (r == 0) return;
                    v = l / r;
                    break;
            }
            row.put(value, v);
        }
    }

    public static final ProcessorMeta<NumericalCombinator, Parameter> META = new ProcessorMeta<NumericalCombinator, Parameter>() {

        @Override
        public String getName() {
            return "NumericalCombinator";
        }

        @Override
        public String getDocPage() {
            return "numerical-combinations";
        }

        @Override
        public Category getCategory() {
            return Category.RESHAPING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.ENRICH, ProcessorTag.MATH);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc
                    .withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION",
                            actionVerb("Generate") + " numerical combinations"))
                    .withBoolDefaultTrue("add",
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.ADD", "+"),
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.ADD.TOOLTIP",
                                    "Generate additions"))
                    .withBoolDefaultTrue("sub",
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.SUB", "-"),
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.SUB.TOOLTIP",
                                    "Generate subtractions"))
                    .withBoolDefaultTrue("mul",
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.MUL", "×"),
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.MUL.TOOLTIP",
                                    "Generate multiplications"))
                    .withBoolDefaultTrue("div",
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.DIV", "÷"),
                            translate(language, "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.DIV.TOOLTIP",
                                    "Generate divisions"))
                    .withMandSParam("prefix", translate(language,
                            "SHAKER.PROCESSOR.NumericalCombinator.DESCRIPTION.PREFIX", "Columns prefix"));
        }

        @Override
        public Object selfReport(Parameter param) {
            // Starts from the shared AppliesTo report and drops the name prefix from it.
            JsonObject out = AppliesToProcessor.selfReport(param);
            out.remove("prefix");
            return out;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.NumericalCombinator.HELP",
                    "This processor combine every pair of numerical columns with standard `+` `-` `×` `÷` operations.\n\nOperations on empty cells and division by 0 yield empty cells.");
        }

        @Override
        public NumericalCombinator build(Parameter parameter) throws Exception {
            return new NumericalCombinator(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Only this processor's Parameter can be handled; any other params type is rejected
            // before the cast.
            if(!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter numericalCombinatorParam = (Parameter) pss.params;
            // An empty or missing column list cannot produce any pair, so it is rejected as a
            // configuration error.
            if(numericalCombinatorParam.columns == null || numericalCombinatorParam.columns.isEmpty()) {
                throw new IllegalConfigurationException("Missing columns information for lineage on the mean processor.");
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair gets a copy of its previous lineage, extended with the generated
            // columns.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair , previousDatasetPairLineage)->{
                if(numericalCombinatorParam.columns.size() >= 20) {
                    throw new IllegalArgumentException("Too many columns on the NumericalCombinator processor (max 19).");
                }
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                Set<Operator> ops = numericalCombinatorParam.getOperators();
                // Walks the pairs i<j in the order of the configured list, the same pairing that
                // columnsUpdated uses, so the lineage names match the columns created at run time.
                for(int i=0; i<numericalCombinatorParam.columns.size()-1; i++) {
                    for(int j=i+1; j<numericalCombinatorParam.columns.size();j++) {
                        String leftColumn = numericalCombinatorParam.columns.get(i);
                        String rightColumn = numericalCombinatorParam.columns.get(j);
                        ops.forEach(operator->addColumnRelationsForOperator(numericalCombinatorParam, updatedDatasetPairLineage, operator, leftColumn, rightColumn));
                    }
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }

        private void addColumnRelationsForOperator(Parameter numericalCombinatorParam, DatasetPairLineage updatedDatasetPairLineage, Operator operator,
                String leftColumn, String rightColumn) {
            // Must build the name exactly as columnsUpdated does, e.g. prefix "p_", ADD, columns a
            // and b give "p_add_a_b". Old relations on that name are cleared before both inputs
            // are linked to it.
            String output = numericalCombinatorParam.prefix + operator.getPrefix() + leftColumn + "_" + rightColumn;
            updatedDatasetPairLineage.removeRelationsOnColumn(output);
            updatedDatasetPairLineage.addFactorizedColumnRelations(leftColumn, output);
            updatedDatasetPairLineage.addFactorizedColumnRelations(rightColumn, output);
        }
    };

    /**
     * Upper bound on the total number of Operation objects (pairs times enabled operators) that
     * columnsUpdated accepts.
     */
    public static final int MAX_OPERATIONS = 1000;

    /** Precomputed factorials 0! to 20!, used to count the column pairs: n! / (2 * (n - 2)!) */
    private static final long[] FACTORIAL_PRE = new long[] { 1L, 1L, 2L, 6L, 24L, 120L, 720L, 5040L, 40320L, 362880L, 3628800L, 39916800L, 479001600L,
            6227020800L, 87178291200L, 1307674368000L, 20922789888000L, 355687428096000L, 6402373705728000L, 121645100408832000L, 2432902008176640000L };

    private final Parameter parameter;

    /**
     * Built by columnsUpdated and read by processRowForColumns on every row.
     */
    private List<Operation> operations;
    /**
     * Taken from the parameter on the first columnsUpdated call and reused on later calls.
     */
    private Set<Operator> operators;
    /**
     * Names of every column this processor has generated. It grows across calls so that those
     * columns are never fed back in as inputs.
     */
    private Set<String> outputCols = new HashSet<>();

    public NumericalCombinator(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void columnsUpdated() {
        // An empty operator set is rejected, since no output column could be produced.
        if (operators == null) {
            operators = parameter.getOperators();
            if (operators.isEmpty()) {
                throw new IllegalArgumentException("Please select at least 1 operation.");
            }
        }

        ColumnFactory cf = getColumnFactory();
        List<String> inputCols = new ArrayList<>();
        // Skips columns created by an earlier call, so a second pass does not combine its own
        // outputs.
        for (Column col : columns) {
            if (!outputCols.contains(col.getName())) {
                inputCols.add(col.getName());
            }
        }

        final int n = inputCols.size();
        // With zero or one input column there is no pair, so rows are left unchanged; 20 or more
        // columns exceeds the 21-entry factorial table's intended range and is refused.
        if (n < 2) {
            operations = new ArrayList<>();
            return;
        } else if (n >= 20) {
            throw new IllegalArgumentException("Too many columns (max 19).");
        }
        // The pair count is n!/(2*(n-2)!) = n(n-1)/2. E.g. n=4 gives 24/(2*2)=6 pairs, and with 4
        // operators that makes 24 operations; n=19 gives 171 pairs, or 684 operations.
        final int opCount = (int) (FACTORIAL_PRE[n] / (2 * FACTORIAL_PRE[n - 2])) * operators.size();
        if (opCount > MAX_OPERATIONS) {
            throw new IllegalArgumentException("Too many combinations.");
        }
        operations = new ArrayList<>(opCount);
        for (int i = 0; i < n - 1; ++i) {
            final String lc = inputCols.get(i);
            for (int j = i + 1; j < n; ++j) {
                final String rc = inputCols.get(j);
                for (Operator op : operators) {
                    // Input columns are fetched as input roles and the generated name as an output
                    // column, one Operation per pair and operator.
                    String vc = parameter.prefix + op.getPrefix() + lc + "_" + rc;
                    operations.add(new Operation(cf.column(lc, Processor.ProcessorRole.INPUT_COLUMN), cf.column(rc, Processor.ProcessorRole.INPUT_COLUMN),
                            cf.column(vc, Processor.ProcessorRole.OUTPUT_COLUMN), op));
                    outputCols.add(vc);
                }
            }
        }
    }

    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
        // Applies each precomputed Operation in creation order; the columns argument is not
        // consulted.
        for (Operation operation : operations) {
            operation.compute(row);
        }
    }

    @Override
    public void postProcess() throws Exception {}

    @Override
    public Parameter getParams() {
        return parameter;
    }

}
