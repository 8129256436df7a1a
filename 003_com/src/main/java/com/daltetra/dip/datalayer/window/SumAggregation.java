/*
 * Keeps a running sum for a sliding window, adding each non-null value on expand and subtracting
 * it on shrink. Floating-point inputs are summed in a double and produce a DOUBLE; integer and
 * boolean inputs, with true counting as 1, are summed in a long and produce a BIGINT. A count of
 * non-null values lets an empty or all-null window yield null instead of zero.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datasets.Type;

public class SumAggregation extends WindowAggregation {

    private double sumD;
    /**
     * Long arithmetic wraps on overflow without raising an error.
     */
    private long sumL;
    private long cnt;
    private final Type type;

    private static SchemaColumn makeSumOutputSchemaColumn(String name, Type type){
        if (type.isNumeric() && type.isFloatingPoint()){
            return new SchemaColumn(name, Type.DOUBLE);
        } else if (type.isNumeric() && !type.isFloatingPoint()){
            return new SchemaColumn(name, Type.BIGINT);
        } else if (type == Type.BOOLEAN){
            return new SchemaColumn(name, Type.BIGINT);
        } else {
            throw new RuntimeException("Cannot sum non-numeric column " + name + " of type " + type);
        }
    }

    public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn){
        return makeSumOutputSchemaColumn(name, schemaColumn.getType());
    }

    public SumAggregation(Column column, Column result, SchemaColumn schemaColumn){
        super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
        if (schemaColumn.getType().isNumeric()) {
            type = schemaColumn.getType().isFloatingPoint() ? Type.DOUBLE : Type.BIGINT;
        } else if (schemaColumn.getType() == Type.BOOLEAN) {
            type = Type.BOOLEAN;
        } else {
            // Not reached: buildOutputSchemaColumn, evaluated for the super call, already throws
            // for any other type.
            throw new RuntimeException("unreachable");
        }
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    @Override
    public void reset() {
        sumD = 0;
        sumL = 0;
        cnt = 0;
    }

    @Override
    public void expandInternal(Object value) {
        if (value != null) {
            if (type == Type.DOUBLE){
                sumD += (double)value;
            } else if (type == Type.BIGINT){
                sumL += (long)value;
            } else if (type == Type.BOOLEAN){
                sumL += ((boolean)value) ? 1 : 0;
            }
            cnt++;
        }
    }

    @Override
    public void shrinkInternal(Object value) {
        if (value != null) {
            // Removing the last value resets both sums to exactly zero, so floating-point residue
            // from earlier adds and subtracts does not carry into later values.
            if (cnt == 1) {
                reset();
            } else {
                if (type == Type.DOUBLE) {
                    sumD -= (double) value;
                } else if (type == Type.BIGINT) {
                    sumL -= (long) value;
                } else if (type == Type.BOOLEAN) {
                    sumL -= ((boolean) value) ? 1 : 0;
                }
                cnt--;
            }
        }
    }

    @Override
    public Object produceValueInternal() {
        if (type == Type.DOUBLE){
            return (cnt == 0) ? null : sumD;
        } else if (type == Type.BIGINT){
            return (cnt == 0) ? null : sumL;
        } else if (type == Type.BOOLEAN){
            return (cnt == 0) ? null : sumL;
        } else {
            throw new RuntimeException("unreachable");
        }
    }
}
