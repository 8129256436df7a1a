/*
 * Identifies one column of a join-like recipe's inputs by its input position (table), its column
 * name and an optional output alias. Equality and hashing compare all three fields, so the same
 * table and name with different aliases count as different descriptors.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import java.util.Objects;

public class ColumnDesc {
    public int table;
    public String name;
    public String alias;

    public ColumnDesc() {
    }

    public ColumnDesc(int table, String name) {
        this.table = table;
        this.name = name;
    }

    public ColumnDesc(int table, String name, String alias) {
        this.table = table;
        this.name = name;
        this.alias = alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnDesc that = (ColumnDesc) o;
        return table == that.table &&
            Objects.equals(name, that.name) &&
            Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, name, alias);
    }
}
