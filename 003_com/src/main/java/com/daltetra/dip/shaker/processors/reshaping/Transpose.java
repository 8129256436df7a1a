/*
 * Turns up to the first 100 input rows into columns: each such row's value in the chosen column
 * names a new column, and every other column becomes an output row carrying that column's name in
 * the chosen column. processRow fills the output rows in memory and deletes each consumed input
 * row. postProcess then removes original columns not reused as new names, emits only output rows
 * that received at least one value, and signals the end of output.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transpose processor
 *
 */
public class Transpose extends SingleInputSingleOutputRowProcessor implements Processor {

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /** Name of the column whose values becomes a column header -- may NOT be null */
        public String column;

        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    public static final ProcessorMeta<Transpose, Parameter> META = new ProcessorMeta<Transpose, Transpose.Parameter>() {
        @Override
        public String getName() {
            return "Transpose";
        }

        @Override
        public String getDocPage() {
            return "transpose";
        }

        @Override
        public Category getCategory() {
            return Category.RESHAPING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.RESHAPING);
        }


        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.Transpose.DESCRIPTION", actionVerb("Transpose") + " rows to columns"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSOR.Transpose.DESCRIPTION.COLUMN", "Transpose column"));
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.Transpose.HELP"
            , "This processor turns rows to columns. It is limited currently to 100 rows as input (and columns as output)");
        }

        @Override
        public Transpose build(Parameter parameter) throws Exception {
            return new Transpose(parameter.column);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            final RecipeLineage updatedRecipeLineage = new RecipeLineage(previousRecipeLineage);
            updatedRecipeLineage.setUncertain(true);
            return updatedRecipeLineage;
        }

    };

    /**
     * Names given to new columns; postProcess keeps any original column whose name is in this set.
     */
    Column col;
    Set<String> colNames = new HashSet<String>();

    String column;

    Transpose(String column) {
        this.column = column;
    }

    @Override
    public void init() throws Exception {
        this.col = getCf().column(column, Processor.ProcessorRole.INPUT_COLUMN);
    }

    /**
     * One output row per non-transposition column, matched by position in getColumns; toOutput at
     * index i becomes true once output row i gets a non-empty value.
     */
    ArrayList<Row> output = new ArrayList<Row>();
    ArrayList<Boolean> toOutput = new ArrayList<Boolean>();
    /**
     * Count of rows transposed so far; it caps the input at 100 and names columns for rows without
     * a key value.
     */
    int pos = 0;

    protected List<Column> columns;

    /* Get columns except the one used by transposition */
    List<Column> getColumns() {
        // Computed on the first call and cached, so columns created after that call are not
        // included.
        if (columns == null) {
            synchronized (this) {
                columns = new ArrayList<Column>();
                for (Column c : getCf().columns()) {
                    if (c == col)
                        continue;
                    columns.add(c);
                }
            }
        }
        return columns;
    }

    @Override
    public void processRow(Row row) throws Exception {
        // Example with column k: rows (k=x, a=1, b=2) and (k=y, a=3, b empty) give output rows
        // (k=a, x=1, y=3) and (k=b, x=2).
        int i = 0;
        // Only rows with pos 0 to 99 are transposed. Later rows return here without being
        // deleted.
        if (pos >= 100)
            return;

        String newColName = row.get(col);
        // A null or empty key becomes the row's position, so the third transposed row names its
        // column "2".
        if (newColName == null || newColName.length() == 0) {
            newColName = Integer.toString(pos);
        }
        colNames.add(newColName);
        Column outCol = getCf().column(newColName, Processor.ProcessorRole.OUTPUT_COLUMN);
        for (Column c : getColumns()) {
            // The first transposed row creates the output row for each column, labelled with that
            // column's name in the transposition column.
            if (i >= output.size()) {
                Row r = getRf().row();
                r.put(col, c.getName());

                output.add(r);
                toOutput.add(false);
            }
            Row r = output.get(i);
            String value = row.get(c);
            // Empty values are not written, so an output row whose column was empty in every
            // transposed row is never emitted.
            if (value != null && value.length() > 0) {
                r.put(outCol, value);
                toOutput.set(i, true);
            }
            i++;
        }
        // The input row is consumed; its data survives only in the buffered output rows.
        row.delete();
        pos++;
    }

    @Override
    public void postProcess() throws Exception {
        // Delete original columns whose name is not one of the transposed column names
        for (Column col : getColumns()) {
            // A column whose name matches a new column name is kept, since that column now holds
            // transposed values.
            if (!colNames.contains(col.getName())) {
                getCf().deleteColumn(col.getName());
            }
        }

        int i = 0;
        for (Row r : output) {
            if (toOutput.get(i)) {
                getProcessorOutput().emitRow(r);
            }
            i++;
        }
        // Signals that output is complete once all buffered rows have been emitted.
        getProcessorOutput().lastRowEmitted();
    }
}
