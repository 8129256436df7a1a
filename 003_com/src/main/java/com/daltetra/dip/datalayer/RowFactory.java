/*
 * Supplies new Row instances through its single method.
 */
package com.daltetra.dip.datalayer;

public interface RowFactory {
    Row row();
}
