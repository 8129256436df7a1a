/*
 * Hands a processor the column factory and row factory to use.
 */
package com.daltetra.dip.datalayer;

public interface ProcessorWithFactories {
    void setFactories(ColumnFactory cf, RowFactory rf);
}
