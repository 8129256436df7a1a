/*
 * Base pair of column name and axis type, extended by Aggregation and AxisDef. toString returns
 * only the column, which may be null.
 */
package com.daltetra.dip.pivot.backend.model;

public class ColumnWithType {
    public String column;
    public AxisDef.Type type;
    
    public ColumnWithType() {
    }
    
    public ColumnWithType(String column, AxisDef.Type type) {
        this.column = column;
        this.type = type;
    }
    
    public String toString() {
         return column;
    }
}
