/*
 * Extends the PostgreSQL dataset config with Greenplum table distribution settings: a strategy
 * that defaults to AUTO and a column list.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.sql.PostgreSQLDialect;

import java.util.ArrayList;
import java.util.List;

public class GreenplumDatasetConfig extends PostgreSQLDialect.PostgreSQLDatasetConfig {

    private static final long serialVersionUID = -2;

    public DistributionStrategy distributionStrategy;
    public List<String> distributionColumns;

    public GreenplumDatasetConfig() {
        this.distributionStrategy = DistributionStrategy.AUTO;
        // The list starts empty rather than null, so callers can add columns directly.
        this.distributionColumns = new ArrayList<String>();
    }

    public static enum DistributionStrategy {
        AUTO, EXPLICIT_COLUMNS, RANDOMLY
    }

}
