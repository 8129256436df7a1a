/*
 * Turns a JSON array cell into one column per distinct element, holding either that element's
 * occurrence count or 1, and writes these columns into the same row. META builds the processor
 * from a Parameter that also carries the overflow settings inherited from
 * UnfoldProcessor.UnfoldParameter. init resolves the source column and the column after it.
 * processRow places each new column before that neighbour. The inherited enrichCreatedColumns is
 * called with each row's distinct elements, and unless the overflow action is KEEP, only elements
 * in the inherited createdColumns set are written. Bad JSON becomes a bad-data warning, while
 * TooManyColumnsException propagates.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ArrayUnfold extends UnfoldProcessor implements Processor {

    public static class Parameter extends UnfoldProcessor.UnfoldParameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /**
         * prefix is prepended to each element to form the column name; when it is null, the
         * element alone is used.
         */
        String column, prefix;
        /**
         * True means each column holds how many times its element occurs; false means it holds 1
         * whenever the element is present.
         */
        boolean countVal = true;

        @Override
        public void validate() {
        }
    }

    public static final ProcessorMeta<ArrayUnfold, Parameter> META = new ProcessorMeta<ArrayUnfold, Parameter>() {
        @Override
        public String getName() {
            return "ArrayUnfold";
        }

        @Override
        public String getDocPage() {
            return "unfold-array";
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
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ArrayUnfold.HELP", 
                    "This processor takes a column containing JSON arrays and transforms it into several columns, containing the number of occurrences of each term of the array.\n" +
                    "\n" +
                    "You can prefix new columns by filling the \"Prefix\" option.\n" +
                    "\n" +
                    "You can choose the maximum number of columns to create with the \"Max nb. columns to create\" option.\n" +
                    "\n" +
                    "You can transform the original column into binary columns by unchecking the \"Count of Values\" option.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return addColumnLimitationsDesc(
                language, 
                new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.ArrayUnfold.DESCRIPTION", actionVerb("Unfold") + " an array"), false)
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withParam("prefix", "String", false, true, translate(language, "SHAKER.PROCESSOR.ArrayUnfold.DESCRIPTION.PREFIX", "Prefix (empty for no prefix)"))
                    .withBoolDefaultTrue("countVal", translate(language, "SHAKER.PROCESSOR.ArrayUnfold.DESCRIPTION.COUNT_VAL", "Count of Values"), "Count of Values")
        );
        }
        
        @Override
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "column", "prefix");
        }

        @Override
        public ArrayUnfold build(Parameter parameter) {
            return new ArrayUnfold(parameter);
        }

    };

    private final Parameter parameter;

    public ArrayUnfold(Parameter parameter) {
        this.parameter = parameter;
    }

    private Column unfoldCD;
    private String nextColName;

    @Override
    public void init() {
        unfoldCD = getColumnFactory().column(parameter.column);
        // nextColName is null when getColumnAfter returns null, meaning no column follows the
        // source column; either way it is passed to columnBefore for every new column.
        Column nextColCD = getColumnFactory().getColumnAfter(parameter.column);
        nextColName = nextColCD == null ? null : nextColCD.getName();
    }

    @Override
    public void processRow(Row row) throws Exception {

        String v = row.get(unfoldCD);
        if (v == null || v.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(v);

            // A LinkedHashMap keeps first-seen order, so columns are registered and written in
            // array order. Example: ["a","b","a"] gives a=2, b=1 with countVal, and a=1, b=1
            // without it.
            Map<String, Integer> occurrences = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                Object so = array.get(i);
                // JSON text is the key, so 1 and "1" both map to the key "1" and share a column.
                String s = so == null ? null : so.toString();
                if (s != null) {
                    Integer occurrence;
                    if (parameter.countVal) {
                        Integer previousOccurrence = occurrences.get(s);
                        occurrence = (previousOccurrence == null ? 1 : previousOccurrence + 1);
                    } else {
                        occurrence = 1;
                    }
                    occurrences.put(s, occurrence);
                }
            }

            // Must run before the write loop below, because that loop checks createdColumns for
            // each element.
            this.enrichCreatedColumns(occurrences.keySet(), parameter);

            for (Map.Entry<String, Integer> entry : occurrences.entrySet()) {
                // Unless the action is KEEP, any element not in createdColumns is skipped for this
                // row, so it gets no column.
                if (parameter.overflowAction != OverflowAction.KEEP && !createdColumns.contains(entry.getKey())) {
                    continue;
                }
                
                // Example: prefix "tag_" and element "red" give the column "tag_red"; the
                // createdColumns check above uses the unprefixed element.
                String columnName = parameter.prefix == null ? entry.getKey() : parameter.prefix + entry.getKey();
                row.put(getColumnFactory().columnBefore(nextColName, columnName), entry.getValue().intValue());
            }

        } catch (TooManyColumnsException e) {
            throw e;
        } catch (Exception e) {
            // A parse failure happens before any put, so the row keeps its original cells apart
            // from the warning.
            warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, "Failed to parse JSON", e, logger);
        }

    }

    @Override
    public void postProcess() throws Exception {
    }
}
