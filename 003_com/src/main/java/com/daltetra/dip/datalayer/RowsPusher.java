/*
 * Push-style row source given a column factory and an output.
 */
package com.daltetra.dip.datalayer;

public interface RowsPusher {

    void push(ColumnFactory cf, ProcessorOutput processor) throws Exception;

}
