/*
 * Base class that connects window aggregations to rows. expand and shrink read the source column's
 * value through a reader built from its schema and pass it to the subclass. produceValue writes
 * the subclass's result through a writer built from the result schema. Each subclass keeps its own
 * running state and clears it through reset.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;

import org.jspecify.annotations.NonNull;

public abstract class WindowAggregation {

    /**
     * A window aggregation is a computation for a given column, updated incrementally
     * as rows enter (expand) and leave (shrink) the window.
     * */
    
    protected final Column column;
    protected final Column result;
    protected final RowValueAccessorFactory.ValueReader valueReader;
    protected final RowValueAccessorFactory.ValueWriter valueWriter;
    private final SchemaColumn schemaResult;

    public WindowAggregation(Column column, Column result, @NonNull SchemaColumn schemaColumn, SchemaColumn schemaResult) {
        this.column = column;
        this.result = result;
        this.schemaResult = schemaResult;

        // No reader is built when column is null, so expand and shrink can only be used on
        // aggregations that were given a source column.
        valueReader = column != null ? RowValueAccessorFactory.getReader(schemaColumn, column) : null;
        valueWriter = RowValueAccessorFactory.getWriter(schemaResult, result);
    }
    
    public abstract boolean needsReset();
    
    public abstract void reset();
    
    public void expand(Row row){
        expandInternal(valueReader.read(row));
    }
    
    public void shrink(Row row){
        shrinkInternal(valueReader.read(row));
    }

    public void produceValue(Row row){
        Object value = produceValueInternal();
        // A null result writes nothing, so the row's result column keeps whatever it already held.
        if (value != null) valueWriter.write(row, value);
    }
    
    public abstract void expandInternal(Object value);
    public abstract void shrinkInternal(Object value);
    public abstract Object produceValueInternal();

    public SchemaColumn getSchemaResult(){
        return schemaResult;
    }
    
}
