/*
 * Infers a partitioning scheme from the latest snapshot of the Delta table at the dataset's root
 * path. It lists the table's scan files to collect partition column names from their partition
 * values, then orders those names as the table declares its partition columns. The first date
 * column becomes a daily time dimension, the first timestamp column an hourly one, and every other
 * column an exact-value dimension, while a matching file path pattern is built alongside.
 * readPartitioningScheme runs all of this with this module's class loader as the thread context
 * loader.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import io.delta.kernel.Scan;
import io.delta.kernel.ScanBuilder;
import io.delta.kernel.Snapshot;
import io.delta.kernel.Table;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.internal.InternalScanFileUtils;
import io.delta.kernel.internal.data.ScanStateRow;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.types.TimestampNTZType;
import io.delta.kernel.types.TimestampType;
import io.delta.kernel.utils.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;

public class DeltaPartitioning {

    /**
     * Supplies the table's root path and the extra Hadoop settings used to open it.
     */
    private final HDFSableDatasetHandler datasetHandler;

    public DeltaPartitioning(HDFSableDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
    }

    public PartitioningScheme readPartitioningScheme() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        // The context class loader is swapped before any Delta kernel call and restored when the
        // try block exits, exceptions included.
        try (DeltaReaderClassLoaderLoader classLoaderLoader = new DeltaReaderClassLoaderLoader()) {
            return doReadPartitioningScheme();
        }
    }

    private PartitioningScheme doReadPartitioningScheme() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        String path = datasetHandler.getFullyQualifiedRootPath();
        // A fresh Hadoop configuration is filled with the dataset's extra settings, so the engine
        // reaches storage through them.
        Configuration conf = new Configuration();
        datasetHandler.addExtraConf(conf, true);
        Engine engine = DefaultEngine.create(conf);
        Table table = Table.forPath(engine, path);
        // Only the latest version is read; partition columns of earlier versions are not
        // considered.
        Snapshot snapshot = table.getLatestSnapshot(engine);

        Map<String, String> partitionValues = null;
        ScanBuilder scanBuilder = snapshot.getScanBuilder(engine);
        Scan scan = scanBuilder.build();
        Row scanState = scan.getScanState(engine);
        ScanStateRow.getPhysicalDataReadSchema(engine, scanState);

        // Every batch is read, and the first file row of each batch replaces partitionValues. The
        // map left at the end comes from the last batch, and only its key set is used below. A
        // table with no files leaves it null, which gives a scheme with no dimensions and no path
        // pattern.
        try (CloseableIterator<FilteredColumnarBatch> filesBatchIter = scan.getScanFiles(engine)) {
            while (filesBatchIter.hasNext()) {
                final FilteredColumnarBatch filesBatch = filesBatchIter.next();

                try (CloseableIterator<Row> filesIter = filesBatch.getRows()) {
                    if (filesIter.hasNext()) {
                        Row file = filesIter.next();
                        partitionValues = InternalScanFileUtils.getPartitionValues(file);
                    }
                }
            }
        }

        List<String> partitionColumns = partitionValues == null ? new ArrayList<>() : Lists.newArrayList(partitionValues.keySet());
        // Names are ordered by their position in the scan state's partition column list; a name
        // missing from that list gets -1 and sorts first.
        partitionColumns.sort(Comparator.comparingInt(ScanStateRow.getPartitionColumns(scanState)::indexOf));
        StructType schema = snapshot.getSchema(engine);
        PartitioningScheme scheme = new PartitioningScheme();
        if (partitionColumns != null && !partitionColumns.isEmpty()) {
            // Each name is resolved to its field in the table schema so its Delta type can be
            // read.
            List<StructField> partitionColumnTypes = partitionColumns.stream().map(schema::get).collect(Collectors.toList());
            // Only the first date column becomes a DAY dimension, and only the first timestamp
            // column, with or without zone, an HOUR one; later ones are treated as exact values.
            // The loop matches by reference, which works because these fields come from the same
            // list.
            StructField dateColumn = partitionColumnTypes.stream().filter(c -> c.getDataType() instanceof DateType).findFirst().orElseGet(() -> null);
            StructField timestampColumn = partitionColumnTypes.stream().filter(c -> (c.getDataType() instanceof TimestampType || c.getDataType() instanceof TimestampNTZType)).findFirst().orElseGet(() -> null);
            StringBuilder sb = new StringBuilder();
            // Segments follow the table's partition column order. For example, country
            // (string) then day (date) gives "/country=%{country}/day=%Y-%0M-%0D/.*".
            for (StructField partitionColumnType : partitionColumnTypes) {
                sb.append("/");
                sb.append(partitionColumnType.getName());
                sb.append("=");
                if (partitionColumnType == dateColumn) {
                    scheme.addDimension(new TimeDimension(partitionColumnType.getName(), TimeDimension.Period.DAY));
                    sb.append("%Y-%0M-%0D");
                } else if (partitionColumnType == timestampColumn) {
                    scheme.addDimension(new TimeDimension(partitionColumnType.getName(), TimeDimension.Period.HOUR));
                    // The trailing [^/]* accepts the rest of the timestamp text in the directory
                    // name, up to the next slash.
                    sb.append("%Y-%0M-%0D %0H[^/]*");
                } else {
                    scheme.addDimension(new ExactValueDimension(partitionColumnType.getName()));
                    sb.append("%{");
                    sb.append(partitionColumnType.getName());
                    sb.append("}");
                }
            }
            // The last segment matches the data files under the final partition directory.
            sb.append("/.*");
            scheme.setFilePathPattern(sb.toString());
        }
        return scheme;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.delta.partitioning");
}
