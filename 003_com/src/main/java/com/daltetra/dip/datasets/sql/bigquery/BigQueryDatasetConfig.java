/*
 * Holds BigQuery-specific SQL dataset settings: native partitioning (date or integer range),
 * clustering columns and several inheritable flags. Each inheritable flag defaults to INHERIT. The
 * two resolver methods return true when the local value is enabled, or when it is inherited and
 * the matching BigQueryConnection.Params field is true.
 */
package com.daltetra.dip.datasets.sql.bigquery;

import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.TimeDimension;

import java.util.List;

public class BigQueryDatasetConfig extends AbstractSQLDatasetHandler.AbstractSQLConfig {
    private static final long serialVersionUID = -3;

    public enum PartitioningType {
        DATE, RANGE
    }

    public enum DatePartitioningPeriod {
        YEAR, MONTH, DAY, HOUR;

        /**
         * Maps each TimeDimension period to the constant of the same name.
         */
        public static DatePartitioningPeriod fromTimeDimensionPeriod(TimeDimension.Period timeDimensionPeriod) {
            switch (timeDimensionPeriod) {
                case YEAR:
                    return YEAR;
                case MONTH:
                    return MONTH;
                case DAY:
                    return DAY;
                case HOUR:
                    return HOUR;
            }

            // Reached only if TimeDimension.Period has a constant that the switch does not cover.
            throw new IncompatibleClassChangeError();
        }
    }

    public static class BigQueryClusteringColumn {
        public String name;
    }

    /**
     * INHERIT defers the decision to the connection's forbidPreviewFallbackToSelect.
     */
    public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue forbidPreviewFallbackToSelect = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;

    public String externalPartitionField;

    public boolean requiresPartitionFilter;

    public boolean useBigQueryPartitioning;

    /**
     * Defaults to date partitioning until set to RANGE.
     */
    public PartitioningType bigQueryPartitioningType = PartitioningType.DATE;

    public String bigQueryPartitioningField;

    /**
     * Has no initializer, so it is null until assigned.
     */
    public List<BigQueryClusteringColumn> bigQueryClusteringColumns;

    /// region bigquery partitioning

    public DatePartitioningPeriod bigQueryPartitioningPeriod = DatePartitioningPeriod.DAY;

    /**
     * These long fields default to 0 until set.
     */
    public long bigQueryPartitioningRangeStart;

    public long bigQueryPartitioningRangeEnd;

    public long bigQueryPartitioningRangeInterval;

    /// endregion

    public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue bigQueryRequirePartitionFilter = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;

    /**
     * False whenever useBigQueryPartitioning is off. Otherwise, for example, INHERIT with
     * connection requirePartitionFilter true gives true, while a local value that is neither
     * enabled nor inherited gives false.
     */
    public boolean requireBQPartitionFilter(BigQueryConnection.Params connectionParams) {
        return this.useBigQueryPartitioning &&
                (bigQueryRequirePartitionFilter.isEnabled() || (bigQueryRequirePartitionFilter.isInherited() && connectionParams.requirePartitionFilter));
    }

    public boolean shouldForbidPreviewFallbackToSelect(BigQueryConnection.Params connectionParams) {
        // Same resolution as above, but not gated on partitioning. An enabled local value wins,
        // and an inherited one follows the connection flag.
        return forbidPreviewFallbackToSelect.isEnabled() || (forbidPreviewFallbackToSelect.isInherited() && connectionParams.forbidPreviewFallbackToSelect);
    }

    /**
     * Starts as INHERIT, like the other inheritable flags.
     */
    public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue forbidPartitionsWriteToNonPartitionedTable = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
}
