/*
 * Helpers that compare a dataset's partitioning scheme with the partitioning of its BigQuery
 * table. checkPartitioningConsistency runs the mismatch test only when the BigQuery connection or
 * dataset settings ask for it. The mismatch test fetches the table's partition info through the
 * connection's dialect and throws a CodedException on disagreement. partitionSchemeMatches is a
 * stricter, separate test: it also requires a unit integer range and consistent time zone and
 * read-mode settings.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.bigquery.BigQueryDatasetConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;

import org.jspecify.annotations.Nullable;

public class BigQueryUtils {

    /**
     * Throw an exception if there is a mismatch between the dataset partitioning scheme and the BigQuery table partitioning scheme, while partition write is forbidden if there is no match. 
     */
    public static void checkPartitioningConsistency(AuthCtx authCtx, AbstractSQLConnection connection, AbstractSQLDatasetHandler.AbstractSQLConfig config, @Nullable PartitioningScheme partitioningScheme)
            throws CodedException, DKUSecurityException, IOException, SQLException
    {
        // The && short-circuits, so table partition metadata is fetched only when the settings ask
        // for the check.
        if (shouldCheckPartitioningConsistency(connection, config)
                && hasPartitioningConsistencyMismatch(authCtx, connection, config, partitioningScheme))
        {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                "Connection settings forbid writing to a BigQuery table if there is a partitioning configuration mismatch between the dataset and the table");
        }
    }

    public static boolean hasPartitioningConsistencyMismatch(AuthCtx authCtx, AbstractSQLConnection connection, AbstractSQLDatasetHandler.AbstractSQLConfig config, @Nullable PartitioningScheme partitioningScheme)
            throws DKUSecurityException, IOException, SQLException
    {
        // A null or unpartitioned scheme skips the metadata lookup and reports no mismatch.
        if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
            SQLDialect dialect = connection.getDialect();
            SchemaReader.TablePartitionInfo tablePartitionInfo = dialect.retrieveTablePartitionInfo(authCtx, connection, config.catalog, config.schema, config.table);
            return hasPartitioningConsistencyMismatch(tablePartitionInfo, partitioningScheme); 
        } else {
            return false;
        }
    }

    /**
     * Only the scheme's first dimension is compared with the table's dimension. A table with no
     * partition dimension, or a different dimension name, is a mismatch. When both dimensions are
     * exact-value they count as consistent without calling equals; any other pair must be equal.
     */
    public static boolean hasPartitioningConsistencyMismatch(SchemaReader.TablePartitionInfo bigQueryPartitionInfo, @Nullable PartitioningScheme partitioningScheme) {
        if (partitioningScheme == null || !partitioningScheme.isPartitioned()) {
            return false;
        }
        if (bigQueryPartitionInfo.dimension == null) {
            return true;
        }
        String firstDimensionName = partitioningScheme.getDimensionNames().get(0);
        if (!firstDimensionName.equals(bigQueryPartitionInfo.dimension.getName()))
            return true;
        Dimension firstDimension = partitioningScheme.getDimension(firstDimensionName);
        if (bigQueryPartitionInfo.dimension instanceof ExactValueDimension && firstDimension instanceof ExactValueDimension)
            return false;
        return !bigQueryPartitionInfo.dimension.equals(firstDimension);
    }

    private static boolean shouldCheckPartitioningConsistency(AbstractSQLConnection connection, AbstractSQLDatasetHandler.AbstractSQLConfig config) {
        if (connection.getParams() instanceof BigQueryConnection.Params
                && config instanceof BigQueryDatasetConfig) {
            BigQueryConnection.Params rawConnParams = (BigQueryConnection.Params) connection.getParams();
            BigQueryDatasetConfig rawConfig = (BigQueryDatasetConfig) config;
            // && binds tighter than ||, so the check runs when the dataset setting is enabled, or
            // when it is inherited and the connection flag is true. An inherited setting with the
            // connection flag false means no check.
            return rawConfig.forbidPartitionsWriteToNonPartitionedTable.isEnabled() || 
                    rawConfig.forbidPartitionsWriteToNonPartitionedTable.isInherited() && rawConnParams.forbidPartitionsWriteToNonPartitionedTable;
        }
        // For non-BigQuery connection parameters or dataset configs, the check never runs.
        return false;
    }

    public static boolean partitionSchemeMatches(Dataset dataset, SchemaReader.TablePartitionInfo bigQueryPartitionInfo) {
        PartitioningScheme partitionScheme = dataset.getPartitioningSchema();
        BigQueryDatasetConfig params = dataset.getParamsAs(BigQueryDatasetConfig.class);
        // A match requires a single-dimension scheme and a known table dimension with the same,
        // non-null name.
        if (!partitionScheme.isSingleDimension()) {
            return false;
        }
        if (bigQueryPartitionInfo == null || bigQueryPartitionInfo.dimension == null) {
            return false;
        }
        Dimension dssDimension = partitionScheme.getSingleDimension();
        Dimension bqDimension = bigQueryPartitionInfo.dimension;

        if (dssDimension.getName() == null || !dssDimension.getName().equals(bqDimension.getName())) {
            return false;
        }

        if (bqDimension instanceof ExactValueDimension) {
            ExactValueDimension evd = (ExactValueDimension) bqDimension;
            // An exact-value table dimension matches only an exact-value dataset dimension whose
            // table integer range interval is exactly 1. An interval of 10, or no range info at
            // all, gives false.
            return (dssDimension instanceof ExactValueDimension && evd.integerRangeInfo != null && evd.integerRangeInfo.interval() == 1);
        } else if (bqDimension instanceof TimeDimension) {
            TimeDimension bqTimeDimension = (TimeDimension) bqDimension;
            String originalSQLType = dataset.getSchema().getColumn(dssDimension.getName()).originalSQLType;
            String assumedTZId = params.getAssumedJavaTzForUnknownTz();
            ZoneRules zoneRules = ZoneId.of(assumedTZId).getRules();
            // The assumed zone counts as UTC only if its offset is fixed and equals zero at the
            // epoch. "UTC" qualifies, while a zone with daylight saving does not.
            boolean assumedTZIsUTC = zoneRules.isFixedOffset() && zoneRules.getOffset(Instant.EPOCH).equals(ZoneOffset.UTC);
            // With a non-UTC assumed zone, a DATETIME column or a DATE column read in AS_DATE mode
            // rules out a match. Otherwise both dimensions must be time dimensions with the same
            // mapped period.
            boolean timezonesInconsistent = !assumedTZIsUTC && ("DATETIME".equals(originalSQLType) && params.datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE
                    || "DATE".equals(originalSQLType) && params.dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE);
            return !timezonesInconsistent
                    && (dssDimension instanceof TimeDimension)
                    && bqTimeDimension.mappedPeriod == ((TimeDimension)dssDimension).mappedPeriod;
        } else {
            return false;
        }
    }

}
