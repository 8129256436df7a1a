/*
 * Extends the shared SQL dataset config with a table distribution mode and a hash column name,
 * both public and unset by default.
 */
package com.daltetra.dip.datasets.sql;

public class SynapseDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {

    private static final long serialVersionUID = -2l;

    public SynapseDatasetConfig() {}

    public static enum TableDistribution {
        ROUND_ROBIN, HASH, REPLICATE
    }

    public TableDistribution tableDistributionMode;
    public String distributionHashColumn;
}
