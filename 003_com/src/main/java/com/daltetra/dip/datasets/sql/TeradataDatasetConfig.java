/*
 * Extends the shared SQL dataset config with Teradata primary index settings and a fallback
 * database time zone, which the overridden getter exposes under the base class's method name.
 */
package com.daltetra.dip.datasets.sql;

import java.util.ArrayList;
import java.util.List;

public class TeradataDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

    private static final long serialVersionUID = -2l;

    public TeradataDatasetConfig() {}

    public static enum PrimaryIndexBehavior {
        AUTO, EXPLICIT_COLUMNS, NOPI
    }

    public String assumedDbTzForUnknownTz;

    public PrimaryIndexBehavior primaryIndexBehavior = PrimaryIndexBehavior.AUTO;

    public boolean primaryIndexIsUnique = false;

    /**
     *  Requires {@link #primaryIndexBehavior} == {@link TeradataDatasetConfig.PrimaryIndexBehavior#EXPLICIT_COLUMNS}
     */
    public List<String> primaryIndexColumns = new ArrayList<>();

    /**
     * Returns the field unchanged, so the result is null unless a value was assigned.
     */
    @Override
    public String getAssumedDBTzForUnknownTz() {
        return assumedDbTzForUnknownTz;
    }
}
