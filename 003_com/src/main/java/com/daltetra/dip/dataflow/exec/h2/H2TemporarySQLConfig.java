/*
 * Subclasses the SQL dataset handler's nested config type, adding no fields or methods.
 */
package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

public class H2TemporarySQLConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

    private static final long serialVersionUID = 1L;

}
