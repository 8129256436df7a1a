/*
 * Extends the PostgreSQL dataset settings with Redshift table layout options for row distribution
 * and sorting, defaulting to AUTO distribution and no sort key.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.sql.PostgreSQLDialect;

import java.util.ArrayList;
import java.util.List;

public class RedshiftDatasetConfig extends PostgreSQLDialect.PostgreSQLDatasetConfig {

    private static final long serialVersionUID = -2L;

    public enum DistributionStyle {
        AUTO, EVEN, KEY, ALL
    }

    public enum SortStyle {
        NONE, COMPOUND, INTERLEAVED
    }

    public DistributionStyle distributionStyle = DistributionStyle.AUTO;
    public String distributionKeyColumn;

    public SortStyle sortKey = SortStyle.NONE;
    /**
     * Starts as an empty list rather than null.
     */
    public List<String> sortKeyColumns = new ArrayList<>();
}
