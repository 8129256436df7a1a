/*
 * Parameter type for TreasureData datasets; it only adds a serialization id to the inherited SQL
 * config.
 */
package com.daltetra.dip.datasets.sql.treasuredata;

import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

public class TreasureDataDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

    private static final long serialVersionUID = 5874476087836009121L;
}
