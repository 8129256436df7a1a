/*
 * Advances the start of a range-based window over a sorted row iterator, passing rows whose
 * range-column value lies more than delta before a target row's value in sort order. The test is
 * compiled once into an Expression over x (target) and y (candidate). It reads both values from a
 * shared StreamRow whose entries are cached by mark index. slide stops at the first row that fails
 * the test, at the end of the partition, or when the iterator yields no row, which leaves current
 * as the window's first row.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;

public class RangeStartWindowSlider extends WindowPartitionSlider {

    private final Expression expression;
    private final Column columnX, columnY;
    /**
     * Mark index of the row loaded into x, or -1 when no row or a null row is loaded; x is
     * refilled only when this changes.
     */
    private long columnXIndex = -1;
    private long columnYIndex = -1;
    private final Row expressionRow;
    private final Column rangeColumn;
    private final SchemaColumn rangeSchemaColumn;

    public RangeStartWindowSlider(SortedRowsIterator it, boolean descending, double delta, WindowRecipePayloadParams.DateDiffUnit rangeUnit, SchemaColumn rangeSchemaColumn, Column rangeColumn){
        super(it);
        this.rangeSchemaColumn = rangeSchemaColumn;
        this.rangeColumn = rangeColumn;

        Schema schema = new Schema();
        schema.addColumn(new SchemaColumn("x", rangeSchemaColumn.getType()));
        schema.addColumn(new SchemaColumn("y", rangeSchemaColumn.getType()));

        ColumnFactory cf = new StreamColumnFactory();
        expressionRow = new StreamRow();
        columnX = cf.column("x");
        columnY = cf.column("y");

        String expressionStr;
        // Ascending with delta 2 and target 10, a candidate y is passed while 10 > y + 2, that is
        // while y < 8. For ascending, a null candidate with a non-null target is passed, a null
        // target with a non-null candidate stops the slide, and two nulls pass only when delta is
        // negative; descending swaps the roles of x and y.
        if (rangeSchemaColumn.getType().isNumeric()) {

            if (descending) {
                expressionStr = 
                         "if(" 
                         + "isNull(y) && isNull(x)" 
                         + ", " 
                         + 0 + " > " +delta
                         + ", if(" 
                         + "isNull(y)"
                         + ",0 > 1, if(isNull(x), 1 > 0, y > x + " + delta
                         + ")))";
            } else {
                expressionStr = 
                        "if(" 
                        + "isNull(y) && isNull(x)" 
                        + ", " 
                        + 0 + " > " +delta
                        + ", if(" 
                        + "isNull(x)"
                        + ",0 > 1, if(isNull(y), 1 > 0, x > y + " + delta
                        + ")))";
            }

        } else if (rangeSchemaColumn.getType().isTemporal()){
            // A null unit falls back to days. diff takes its operands in opposite orders for
            // descending and ascending, matching the numeric swap.
            rangeUnit = rangeUnit == null ? WindowRecipePayloadParams.DateDiffUnit.DAY : rangeUnit;

            if (descending) {
                expressionStr = "if(" 
                        + "isNull(y) && isNull(x)" 
                        + ", " 
                        + 0 + " > " + delta
                        + ", if(" 
                        + "isNull(y)"
                        + ",0 > 1, if(isNull(x), 1 > 0, diff(y, x, '" + rangeUnit.toString() + "') > " + delta
                        + ")))";
            }else {
                expressionStr = 
                        "if(" 
                        + "isNull(y) && isNull(x)" 
                        + ", " 
                        + 0 + " > " + delta
                        + ", if(" 
                        + "isNull(x)"
                        + ",0 > 1, if(isNull(y), 1 > 0, diff(x, y, '" + rangeUnit.toString() + "') > " +delta
                        + ")))";
            }
        }else {
            // Range windows other than numeric or temporal are rejected when the slider is built.
            throw new NotImplementedException("Cannot range window on "+rangeSchemaColumn.getType());
        }        
        expression = new Expression(expressionStr, schema);
        expression.setColumnFactory(cf);
    }

    /**
     * A NaN from a numeric read is stored as null so the expression's isNull branches handle it;
     * non-numeric values go in unchanged.
     */
    private void fillExpressionRow(Row row, Column to) {
        if(row != null) {
            if (rangeSchemaColumn.getType().isNumeric()) {
                double v = row.getAsDoubleOrNaN(rangeColumn);
                if (Double.isNaN(v)){
                    expressionRow.put(to, null);
                } else {
                    expressionRow.put(to, v);
                }
            } else {
                expressionRow.put(to, row.get(rangeColumn));
            }
        } else {
            expressionRow.put(to, null);
        }
    }
 
    /**
     * Loads the target into x and the candidate into y, skipping the reload when the mark index
     * matches the cached one; a null row stores null and resets the cache to -1.
     */
    private boolean evaluateExpression(RowAndSortMark to, RowAndSortMark cur){
        if (to == null && columnXIndex >= 0) {
            columnXIndex = -1;
            fillExpressionRow(null, columnX);
        }else if(to != null && columnXIndex != to.mark.index) {
            columnXIndex = to.mark.index;
            fillExpressionRow(to.row.row, columnX);
        }

        if (cur == null && columnYIndex >= 0) {
            columnYIndex = -1;
            fillExpressionRow(null, columnY);
        }else if(cur != null && columnYIndex != cur.mark.index) {
            columnYIndex = cur.mark.index;
            fillExpressionRow(cur.row.row, columnY);
        }
        return  expression.isTrueish(expressionRow);
    }
    

    @Override
    public void position(RowAndSortMark at, Windower.WindowPartition partition, RowAndSortMark windowStart) throws IOException {
        // Adds no state of its own to reset; the x and y caches stay keyed by mark index.
        super.position(at, partition, windowStart);
    }

    @Override
    public void slide(RowAndSortMark to, WindowSlider.SlideCallback callBefore, WindowSlider.SlideCallback callAfter){
        // Ascending with delta 2 and target 10, candidates 5 and 7 are passed and 8 stops the
        // loop, leaving 8 as current. callBefore receives the row about to be passed and callAfter
        // the new current; callAfter is skipped when it.next() yields null, and that null also
        // ends the loop.
        while (!atEnd
                && current != null
                && current.mark.index <= partition.last.mark.index
                && evaluateExpression(to, current)){
            if (callBefore != null && current != null) callBefore.handle(current);
            current = it.next();
            if (callAfter != null && current != null) callAfter.handle(current);

        }
    }
}
