/*
 * Routes each row of a split recipe to one of several downstream outputs by testing a single
 * column against an ordered list of value rules. Each rule is a plain string, boolean or numeric
 * comparison held in outputs. emitRow tries the rules in insertion order and sends the row to the
 * first match, or to defaultOutput when none match. cancel and setMaxMemoryUsed are passed on to
 * every registered output and to the default.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ColumnBasedSplitProcessorOutput extends AbstractSplitProcessorOutput {
    /**
     * One rule: a target value, the column to read and the output that receives matching rows; a
     * null output means matched rows are dropped.
     */
    private static class FilteredOutput {
        public String value;
        public ProcessorOutput output;
        public Column col;
        public boolean caseSensitive;

        public FilteredOutput(Column c, String v, boolean cs, ProcessorOutput o) {
            col = c;
            value = v;
            caseSensitive = cs;
            output = o;
        }

        public boolean matches(Row row) {
            String v = row.get(col);
            // A blank rule value matches blank cells, including null or whitespace-only ones;
            // otherwise a null cell never matches, since equals(null) is false.
            if (StringUtils.isBlank(value)) {
                return StringUtils.isBlank(v);
            } else {
                if (caseSensitive)
                    return value.equals(v);
                else
                    return value.equalsIgnoreCase(v);
            }
        }
    }

    private static class FilteredBooleanOutput extends FilteredOutput {
        private final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
        private final Boolean booleanValue;
        public FilteredBooleanOutput(Column c, String v, boolean cs, ProcessorOutput o) {
            super(c, v, cs, o);
            // The rule value is parsed once here; matches parses each cell with the same parser
            // and compares the two results.
            booleanValue = booleanMeaning.parseNoFail(v);
        }

        @Override
        public boolean matches(Row row) {
            String v = row.get(col);
            return booleanMeaning.parseNoFail(v) == booleanValue;
        }

    }

    private static class FilteredNumericalOutput extends FilteredOutput {
        private final Double numericalValue;
        public FilteredNumericalOutput(Column c, String v, boolean cs, ProcessorOutput o) {
            super(c, v, cs, o);
            numericalValue = DKUDoubles.tryParse(v);
        }

        @Override
        public boolean matches(Row row) {
            String v = row.get(col);
            Double parsed = DKUDoubles.tryParse(v);
            // Compares parsed doubles, so a rule value "1.0" matches a cell "1" because both parse
            // to 1.0; when the rule value does not parse, only cells that also fail to parse
            // match.
            return numericalValue == null ? parsed == null : numericalValue.equals(parsed);
        }

    }

    /**
     * The order of the add calls sets rule priority, since emitRow stops at the first match.
     */
    private final List<FilteredOutput> outputs = new ArrayList<FilteredOutput>();
    private ProcessorOutput defaultOutput;
    private final Column col;

    public ColumnBasedSplitProcessorOutput(Column col, SplitRecipePayloadParams params) {
        this.col = col;
        this.params = params;
    }

    public void addOutput(String value, boolean caseSentitive, ProcessorOutput output) {
        // A null rule value is logged and the rule is skipped, so the output it named gets no rows
        // through this rule.
        if (value == null) {
            logger.warn("added a value split with null value");
            return;
        }
        outputs.add(new FilteredOutput(col, value, caseSentitive, output));
    }

    public void addBooleanOutput(String value, boolean caseSentitive, ProcessorOutput output) {
        if (value == null) {
            logger.warn("added a value split with null value");
            return;
        }
        outputs.add(new FilteredBooleanOutput(col, value, caseSentitive, output));
    }

    public void addFloatingPointOutput(String value, boolean caseSentitive, ProcessorOutput output) {
        if (value == null) {
            logger.warn("added a value split with null value");
            return;
        }
        outputs.add(new FilteredNumericalOutput(col, value, caseSentitive, output));
    }

    @Override
    public void setDefaultOutput(ProcessorOutput output) {
        this.defaultOutput = output;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        enrichRowWithComputedColumns(row);
        for (FilteredOutput fo : outputs) {
            // Rules are tested on rowCopy after enrichRowWithComputedColumns has run, while the
            // incoming row is what gets forwarded.
            if (fo.matches(rowCopy)) {
                if (fo.output != null)
                    fo.output.emitRow(row);
                // Returns even when the matched rule has no output, so the row is dropped instead
                // of reaching later rules or the default.
                return;
            }
        }
        // No rule matched; without a default output the row is discarded.
        if (defaultOutput != null)
            defaultOutput.emitRow(row);
    }


    @Override
    public void lastRowEmitted() throws Exception {
        // No op
    }

    @Override
    public void cancel() throws Exception {
        for (FilteredOutput fo : outputs) {
            if (fo.output != null)
                fo.output.cancel();
        }
        if (defaultOutput != null)
            defaultOutput.cancel();
    }


    @Override
    public void setMaxMemoryUsed(long size) {
        // The same limit is passed unchanged to each output, including the default.
        for (FilteredOutput fo : outputs) {
            if (fo.output != null)
                fo.output.setMaxMemoryUsed(size);
        }
        if (defaultOutput != null)
            defaultOutput.setMaxMemoryUsed(size);
    }

    private static Logger logger = Logger.getLogger("dku.split.columnbased");
}
