/*
 * Advances the end of a range-based window over a sorted row iterator, consuming rows while their
 * range-column value stays within delta of a target row's value. The constructor compiles that
 * test once into an Expression over two synthetic columns, x for the target row and y for the
 * candidate row. Before each test, evaluateExpression loads the two rows' range values into a
 * shared StreamRow. slide moves forward until the test fails, the partition's last row is passed
 * or the iterator runs dry, and current() then reports the last row consumed.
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

public class RangeEndWindowSlider extends WindowPartitionSlider {
    
    private final Expression expression;
    private final Column columnX, columnY;
    /**
     * Mark index of the row whose value is loaded into x, or -1 when no row or a null row is
     * loaded. evaluateExpression refills x only when this changes, so repeated tests against the
     * same target do not re-read it.
     */
    private long columnXIndex = -1;
    private long columnYIndex = -1;
    private final Row expressionRow;
    /**
     * Last row the slider consumed, which is the window's end row; after a slide, current is the
     * first row that failed the test or lay beyond the partition.
     */
    private RowAndSortMark previous;
    private final Column rangeColumn;
    private final SchemaColumn rangeSchemaColumn;
    
    public RangeEndWindowSlider(SortedRowsIterator it, boolean descending, double delta, WindowRecipePayloadParams.DateDiffUnit rangeUnit, SchemaColumn rangeSchemaColumn, Column rangeColumn){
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
        // Ascending with delta 2 and a target value of 10, a candidate y passes while y <= 12. For
        // ascending, two nulls pass only if delta >= 0, a null candidate with a non-null target
        // passes, and a non-null candidate with a null target fails; the descending form swaps the
        // roles of x and y.
        if (rangeSchemaColumn.getType().isNumeric()) {
            
            if (descending) {
                expressionStr = 
                         "if(" 
                         + "isNull(y) && isNull(x)" 
                         + ", " 
                         + 0 + " <= " +delta
                         + ", if(" 
                         + "isNull(x)"
                         + ",0 <= 1, if(isNull(y), 1 <= 0, x <= y + " +delta
                         + ")))";
            } else {
                expressionStr = 
                         "if(" 
                                + "isNull(y) && isNull(x)" 
                         + ", " 
                         + 0 + " <= " +delta
                         + ", if(" 
                         + "isNull(y)"
                         + ",0 <= 1, if(isNull(x), 1 <= 0, y <= x + " +delta
                         + ")))";
            }
        } else if (rangeSchemaColumn.getType().isTemporal()){
            // Temporal ranges measure the gap with diff in rangeUnit, falling back to days when no
            // unit is given. The operands swap between ascending and descending just as in the
            // numeric case.
            rangeUnit = rangeUnit == null ? WindowRecipePayloadParams.DateDiffUnit.DAY : rangeUnit;
            
            if (descending) {
                expressionStr = 
                         "if(" 
                         + "isNull(y) && isNull(x)" 
                         + ", " 
                         + 0 + " <= " +delta
                         + ", if(" 
                         + "isNull(x)"
                         + ",0 <= 1, if(isNull(y), 1 <= 0, diff(x, y, '" + rangeUnit.toString() + "') <= " +delta
                         + ")))";
            }else {
                expressionStr = 
                        "if(" 
                        + "isNull(y) && isNull(x)" 
                        + ", " 
                        + 0 + " <= " +delta
                        + ", if(" 
                        + "isNull(y)"
                        + ",0 <= 1, if(isNull(x), 1 <= 0, diff(y, x, '" + rangeUnit.toString() + "') <= " +delta
                        + ")))";
            }
        }else {
            // Only numeric and temporal range columns are supported, so any other type fails here
            // at construction rather than during sliding.
            throw new NotImplementedException("Cannot range window on "+rangeSchemaColumn.getType());
        }
        
        // Compiled once; each later test only replaces the values held in expressionRow.
        expression = new Expression(expressionStr, schema);
        expression.setColumnFactory(cf);
    }

    /**
     * Moves one row forward: the row just passed becomes previous, and current becomes null when
     * the iterator has no more rows, which ends the slide loop.
     */
    private void slideOne(){
        previous = current;
        if (it.hasNext()) {
            current = it.next();
        } else {
            current = null;
        }
    }

    /**
     * Numeric values are read as doubles and a NaN is stored as null, so missing values reach the
     * isNull branches of the expression instead of its arithmetic; other types are stored as the
     * raw value.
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
     * x holds the target row and y the candidate. Each side is reloaded only when its row's mark
     * index differs from the cached one; a null row stores null once and sets the cache to -1.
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
        super.position(at, partition, windowStart);
        // Clearing previous makes current() return null until the next slide consumes a row.
        previous = null;
    }
    
    @Override
    public RowAndSortMark current() {
        return atEnd ? null : previous;
    }

    @Override
    public void slide(RowAndSortMark to, WindowSlider.SlideCallback callBefore, WindowSlider.SlideCallback callAfter){
        // Worked case, ascending with delta 2 and target value 10: candidates 9, 11 and 12 pass
        // and 13 fails, so the loop stops with 12 as previous and 13 as current. callBefore
        // receives the row consumed on the step before and is skipped on the first step after
        // position; callAfter receives the row just consumed.
        while (!atEnd 
                && current != null
                && current.mark.index <= partition.last.mark.index
                && evaluateExpression(to, current)){
            if (callBefore != null && previous != null) callBefore.handle(previous);
            slideOne();
            if (callAfter != null && previous != null) callAfter.handle(previous);
        }
    }

}
