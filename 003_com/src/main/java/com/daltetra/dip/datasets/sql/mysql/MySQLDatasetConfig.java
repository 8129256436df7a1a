package com.daltetra.dip.datasets.sql.mysql;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

/**
 * SQL dataset config for MySQL that adds one date-handling flag.
 */
public class MySQLDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {
    private static final long serialVersionUID = -2;
    
    /** If true, Date (without time) and Datetime are treated the same. */
    public boolean useDatetimeForDates;
}
