/*
 * Mutable holder for the two temporal read modes used when reading a schema; each fluent setter
 * assigns its public field and returns this so calls can be chained, and any field never set stays
 * null.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

public class SchemaOptions {
    public AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode;
    public AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode;

    public SchemaOptions withDateonlyReadMode(AbstractSQLDatasetHandler.ReadTemporalMode value){
        this.dateonlyReadMode = value;
        return this;
    }

    public SchemaOptions withDatetimenotzReadMode(AbstractSQLDatasetHandler.ReadTemporalMode value){
        this.datetimenotzReadMode = value;
        return this;
    }
}
