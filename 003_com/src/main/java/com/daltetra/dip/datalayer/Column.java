/*
 * Abstract named column; setName returns a Column.
 */
package com.daltetra.dip.datalayer;

public abstract class Column {
    public abstract String getName();

    public abstract Column setName(String name);
}
