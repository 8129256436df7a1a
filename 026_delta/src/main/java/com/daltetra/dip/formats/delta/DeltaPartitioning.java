/*
 * Derives a partitioning scheme from a Delta table's latest snapshot metadata. The table is
 * located through the dataset handler's root path and Hadoop settings. Each partition column
 * becomes one dimension, in the table's partition column order, and one "/name=value" segment of a
 * file path pattern. The first date-typed partition column becomes a daily time dimension; every
 * other column becomes an exact-value dimension.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import io.delta.standalone.DeltaLog;
import io.delta.standalone.Snapshot;
import io.delta.standalone.types.DateType;
import io.delta.standalone.types.StructField;
import io.delta.standalone.types.StructType;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;

public class DeltaPartitioning {

    private final HDFSableDatasetHandler datasetHandler;

    public DeltaPartitioning(HDFSableDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
    }

    /**
     * The read runs inside the scope of a DeltaReaderClassLoaderLoader, which try-with-resources
     * closes after the read, even when it throws.
     */
    public PartitioningScheme readPartitioningScheme() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        try (DeltaReaderClassLoaderLoader classLoaderLoader = new DeltaReaderClassLoaderLoader()) {
            return doReadPartitioningScheme();
        }
    }

    private PartitioningScheme doReadPartitioningScheme() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        String path = datasetHandler.getFullyQualifiedRootPath();

        Configuration conf = new Configuration();
        datasetHandler.addExtraConf(conf, true);

        DeltaLog log = DeltaLog.forTable(conf, path);
        Snapshot snapshot = log.snapshot();

        List<String> partitionColumns = snapshot.getMetadata().getPartitionColumns();
        StructType schema = snapshot.getMetadata().getSchema();
        PartitioningScheme scheme = new PartitioningScheme();

        // A table with no partition columns gives an empty scheme with no file path pattern set.
        if (partitionColumns != null && !partitionColumns.isEmpty()) {
            logger.info("partitionColumns=" + JSON.json(partitionColumns));
            List<StructField> partitionColumnTypes = partitionColumns.stream().map(schema::get).collect(Collectors.toList());

            // Only the first date column is chosen; later date columns fall to the exact-value
            // branch. If there is none, dateColumn is null and every column goes there.
            StructField dateColumn = partitionColumnTypes.stream().filter(c -> c.getDataType() instanceof DateType).findFirst().orElseGet(() -> null);

            StringBuilder sb = new StringBuilder();
            for (StructField partitionColumnType : partitionColumnTypes) {
                sb.append("/")
                .append(partitionColumnType.getName())
                .append("=");

                // Reference comparison works because dateColumn was taken from this same list.
                if (partitionColumnType == dateColumn) {
                    scheme.addDimension(new TimeDimension(partitionColumnType.getName(), TimeDimension.Period.DAY));
                    sb.append("%Y-%0M-%0D");
                } else {
                    scheme.addDimension(new ExactValueDimension(partitionColumnType.getName()));
                    sb.append("%{")
                    .append(partitionColumnType.getName())
                    .append("}");
                }
            }
            // For example, columns country (string) then day (date) give
            // "/country=%{country}/day=%Y-%0M-%0D/.*", where the trailing ".*" matches the data
            // files under the last partition directory.
            sb.append("/.*");

            scheme.setFilePathPattern(sb.toString());

        }
        return scheme;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.delta.partitioning");
}
