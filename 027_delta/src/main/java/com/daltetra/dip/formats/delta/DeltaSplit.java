/*
 * Reads one partition of a Delta table through Delta Kernel and emits its rows as DSS rows.
 * pushInternal opens the latest snapshot and turns the partition's exact-value dimensions into
 * Kernel predicates for data skipping. It also tries to turn the partition's time dimension into
 * predicates; when that fails, it keeps only the files whose relative path matches the partition
 * folder. Each remaining parquet file is then read by readOneFile. The row limit is checked at
 * every loop level, and the running count is passed from file to file so the limit holds across
 * the whole table. readSchema is filled during push and returned by getSchema when the dataset
 * schema is not used.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplitWithSchema;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ExactValueDimensionValue;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import io.delta.kernel.Scan;
import io.delta.kernel.ScanBuilder;
import io.delta.kernel.Snapshot;
import io.delta.kernel.Table;
import io.delta.kernel.data.ColumnarBatch;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.expressions.And;
import io.delta.kernel.expressions.Column;
import io.delta.kernel.expressions.Literal;
import io.delta.kernel.expressions.Predicate;
import io.delta.kernel.internal.InternalScanFileUtils;
import io.delta.kernel.internal.data.ScanStateRow;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.types.DataType;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.utils.CloseableIterator;
import io.delta.kernel.utils.FileStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * Input split that streams the rows of a single partition of a Delta table, typed by either the
 * Delta schema or the dataset schema.
 */
public class DeltaSplit extends RowsInputSplitWithSchema {

    private final HDFSableDatasetHandler datasetHandler;
    /**
     * When true, the dataset schema replaces the schema converted from Delta, after a
     * compatibility check against it.
     */
    private final boolean useDatasetSchema;
    private final Partition partition;
    /**
     * Null until pushInternal runs; rebuilt from the snapshot schema on every push.
     */
    private Schema readSchema;

    public DeltaSplit(HDFSableDatasetHandler datasetHandler, Partition partition, boolean useDatasetSchema) {
        this.datasetHandler = datasetHandler;
        this.partition = partition;
        this.useDatasetSchema = useDatasetSchema;
    }

    @Override
    public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
                     InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
        // The loader is held for the whole read and closed when pushInternal returns or throws.
        try (DeltaReaderClassLoaderLoader classLoaderLoader = new DeltaReaderClassLoaderLoader()) {
            return pushInternal(out, cf, rf, limit, listener);
        }
    }

    private long pushInternal(ProcessorOutput out, ColumnFactory columnFactory, RowFactory rowFactory,
            @Nullable ExtractionLimit limit, InputSplitProgressListener listener) throws Exception {

        String path = datasetHandler.getFullyQualifiedRootPath();

        // Custom configuration for the table
        Configuration conf = new Configuration();
        // Handler-specific settings are added to the Hadoop configuration before the engine is
        // created, so the engine's file access uses them.
        datasetHandler.addExtraConf(conf, true);
        Engine engine = DefaultEngine.create(conf);

        Table table = Table.forPath(engine, path);
        // The latest snapshot is used, so each push reads the newest version of the table.
        Snapshot snapshot = table.getLatestSnapshot(engine);
        StructType dataSchema = snapshot.getSchema(engine);

        readSchema = new Schema();
        readSchema.columns.addAll(DeltaFormatUtils.convert(dataSchema, datasetHandler.getDataset().getFormatParamsAs(DeltaFormat.Config.class)));

        logger.info("Read with partition " + partition.id());
        // Stays non-null only when the time dimension cannot be expressed as column predicates; in
        // that case files are filtered by path instead.
        Map.Entry<String,DimensionValue> timeDimension = null;

        Predicate filter = null;
        // Partitions that are ALL, NP or have no dimension values read the whole table with no
        // filter.
        if (!partition.isAll() && !partition.isNP() && !partition.getDimensionValues().isEmpty()) {
            // Only exact-value dimensions become equality predicates, with the literal typed from
            // the matching column of the Delta schema.
            List<Predicate> clauses = partition.getDimensionValues().entrySet()
                    .stream()
                    .filter(e -> e.getValue() instanceof ExactValueDimensionValue)
                    .map(e -> new Predicate("=", java.util.Arrays.asList(new Column(e.getKey()), DeltaFormatUtils.makeTypedLiteral(e, dataSchema))))
                    .collect(Collectors.toList());

            // Only one time dimension is handled; if several exist, findAny picks one of them.
            timeDimension = partition.getDimensionValues().entrySet()
                    .stream()
                    .filter(e -> e.getValue() instanceof TimeDimensionValue)
                    .findAny()
                    .orElse(null);
            if (timeDimension != null) {
                List<Predicate> timeClauses = tryConvertTimeDimensionToClauses(dataSchema, timeDimension);
                if (timeClauses != null) {
                    clauses.addAll(timeClauses);
                    // filter has been converted, no need to set up a prefix filtering
                    timeDimension = null;
                }
            }

            // Clauses are folded left into nested And nodes, e.g. [a, b, c] becomes And(And(a, b),
            // c). An empty list leaves filter null.
            if (clauses.size() == 1) {
                filter = clauses.get(0);
            } else if (clauses.size() == 2) {
                filter = new And(clauses.get(0), clauses.get(1));
            } else if (clauses.size() > 2) {
                filter = new And(clauses.get(0), clauses.get(1));
                for (int i = 2; i < clauses.size(); ++i) {
                    filter = new And(filter, clauses.get(i));
                }
            }
        }

        Pattern partitionPathPattern = null;
        if (timeDimension != null) {
            // Leading slashes are stripped so this relative folder can be compared with file paths
            // that are stripped the same way below.
            String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, partition.getScheme());
            while (partitionPath.startsWith("/")) {
                partitionPath = partitionPath.substring(1);
            }
            logger.info("Filtering files directly with " + partitionPath);
            // The folder path acts as a prefix: a folder "a/b" matches "a/b/part-0.parquet".
            partitionPathPattern = Pattern.compile(partitionPath + ".*");
        }

        if (useDatasetSchema) {
            Schema datasetSchema = datasetHandler.getDataset().getSchema();
            // The Delta columns are checked against the dataset columns before readSchema is
            // replaced, so the column readers below are built against dataset column types.
            DeltaFormatUtils.checkCompatibility(readSchema.columns, datasetSchema.columns, null);
            readSchema = datasetSchema;
        }

        ScanBuilder scanBuilder = snapshot.getScanBuilder(engine);
        if (filter != null) {
            // The filter lets Kernel skip whole files; any part it cannot use is applied later
            // through getRemainingFilter.
            scanBuilder.withFilter(engine, filter);
        }

        Scan scan = scanBuilder.build();

        /* Remaining filter is the filter that Delta Kernel couldn't push down to data skipping. We use it again when
         * reading the parquet files to filter rows inside the file. */
        Optional<Predicate> remainingFilter = scan.getRemainingFilter();
        Row scanState = scan.getScanState(engine);
        // The parquet reader is asked for this physical schema; transformPhysicalData later maps
        // what it reads to logical rows.
        StructType physicalReadSchema = ScanStateRow.getPhysicalDataReadSchema(engine, scanState);

        // Read files straight from the engine, we don't use Kernel's readData()

        logger.info("Reading with schema " + JSON.log(readSchema));
        logger.info("Reading with physical schema " + JSON.log(physicalReadSchema));

        // One reader per Delta field, built with the field's ordinal in the snapshot schema. The
        // target column is looked up by name in readSchema, which may be the dataset schema at
        // this point.
        List<StructField> deltaFields = dataSchema.fields();
        List<DeltaReaderUtils.DeltaToDSSCellReader> columnReaders = new ArrayList<>();

        for (int i = 0 ; i < deltaFields.size() ; i++) {
            StructField field = deltaFields.get(i);
            columnReaders.add(DeltaReaderUtils.buildReader(i, field, columnFactory, readSchema.getColumn(field.getName())));
        }

        long rowsPushed = 0;
        // Always 0 here, so progress reports show rowsPushed alone.
        int rowsBefore = 0;

        try (CloseableIterator<FilteredColumnarBatch> filesBatchIter = scan.getScanFiles(engine)) {
            // A null limit or a non-positive maxRecords means no limit.
            while (filesBatchIter.hasNext() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {

                FilteredColumnarBatch filesBatch = filesBatchIter.next();
                try (CloseableIterator<Row> filesIter = filesBatch.getRows()) {
                    while (filesIter.hasNext() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {

                        Row file = filesIter.next();
                        // Extracts the data file's status, including its path, from the scan-file
                        // row.
                        FileStatus fileStatus = InternalScanFileUtils.getAddFileStatus(file);

                        if (timeDimension != null) {

                            String filePath = fileStatus.getPath();
                            // The table root is read from the batch's "tableRoot" column and
                            // removed from the file path, so the path becomes relative like
                            // partitionPath.
                            String tableRoot = file.getString(filesBatch.getData().getSchema().indexOf("tableRoot"));
                            if (filePath.startsWith(tableRoot)) {
                                filePath = filePath.substring(tableRoot.length());
                            }
                            while (filePath.startsWith("/")) {
                                filePath = filePath.substring(1);
                            }
                            logger.info("Filtering files with prefix on " + filePath + " w.r.t. " + tableRoot);

                            // Files outside the partition folder are skipped without being opened.
                            if (!partitionPathPattern.matcher(filePath).matches()) {
                                continue;
                            }
                        }

                        // The running count is passed in and returned, so the limit applies across
                        // all files rather than per file.
                        rowsPushed = readOneFile(out, rowFactory, limit, listener, engine, fileStatus, physicalReadSchema,
                                remainingFilter, scanState, file, rowsPushed, columnReaders, rowsBefore);

                    }
                }
            }
        }

        logger.infoV("Done iterating result set, returned %d rows", rowsPushed);

        return rowsPushed;
    }

    /**
     * Reads one parquet file with the remaining filter, converts the physical batches to logical
     * rows, and emits each row through the column readers. Returns the updated total, stopping
     * once the limit is reached.
     */
    private static long readOneFile(ProcessorOutput out, RowFactory rowFactory, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, Engine engine, FileStatus fileStatus, StructType physicalReadSchema, Optional<Predicate> remainingFilter, Row scanState, Row file, long rowsPushed, List<DeltaReaderUtils.DeltaToDSSCellReader> columnReaders, int rowsBefore) throws Exception {
        try (CloseableIterator<ColumnarBatch> physicalDataIter = engine.getParquetHandler().readParquetFiles(
                Utils.singletonCloseableIterator(fileStatus), physicalReadSchema, remainingFilter);
             CloseableIterator<FilteredColumnarBatch> transformedData = Scan.transformPhysicalData(engine, scanState, file,
                     physicalDataIter)) {

            while (transformedData.hasNext() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {

                FilteredColumnarBatch logicalData = transformedData.next();
                try (CloseableIterator<Row> rowsIter = logicalData.getRows()) {
                    while (rowsIter.hasNext() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {

                        Row deltaRow = rowsIter.next();
                        com.daltetra.dip.datalayer.Row dssRow = rowFactory.row();

                        // Every reader writes its own cell from the Delta row into the same DSS
                        // row before the row is emitted.
                        for (DeltaReaderUtils.DeltaToDSSCellReader columnReader : columnReaders) {
                            columnReader.convert(deltaRow, dssRow);
                        }
                        out.emitRow(dssRow);
                        rowsPushed++;
                        // Side work happens every 100 rows: progress, an interrupt check, and at
                        // every 2000 rows a log line. At 2000, all three run.
                        if ((rowsPushed % 100) == 0) {
                            if (listener != null)
                                listener.setData(0, 0, rowsBefore + rowsPushed);

                            // Cancellation is only noticed at these multiples of 100, so up to 99
                            // more rows can be emitted after an interrupt.
                            FutureProgressState.checkInterrupt();

                            if ((rowsPushed % 2000) == 0) {
                                logger.infoV("Read %d records from Delta", rowsPushed);
                            }
                        }
                    }
                }
            }
        }
        return rowsPushed;
    }

    /**
     * Turns the time dimension into predicates, using either a column named like the dimension or
     * separate per-period columns guessed from the file path pattern. Returns null when the
     * separate-column mapping does not cover the dimension's period.
     */
    private List<Predicate> tryConvertTimeDimensionToClauses(StructType dataSchema,
            Map.Entry<String, DimensionValue> timeDimension) throws DecoderException, UnsupportedEncodingException {

        List<Predicate> clauses = Lists.newArrayList();
        // Both casts assume the scheme's dimension is a TimeDimension and its value a
        // TimeDimensionValue.
        TimeDimension partitionDimension = (TimeDimension) partition.getScheme().getDimension(timeDimension.getKey());

        TimeDimensionValue partitionDimensionValue = (TimeDimensionValue) timeDimension.getValue();

        if (dataSchema.fieldNames().contains(timeDimension.getKey())) {
            Column column = new Column(timeDimension.getKey());
            DataType dataType = dataSchema.at(dataSchema.indexOf(timeDimension.getKey())).getDataType();

            // A DATE column at DAY granularity needs a single equality. Any other case uses a
            // half-open range, e.g. MONTH on a timestamp column gives >= start of the month and <
            // start of the next month.
            if (dataType instanceof DateType && partitionDimension.mappedPeriod == TimeDimension.Period.DAY) {
                Literal lit = DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue);
                clauses.add(new Predicate("=", java.util.Arrays.asList(column, lit)));
            } else {
                Literal low = DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue);
                Literal high = DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue.nextPeriod());

                Predicate geq = new Predicate(">=", java.util.Arrays.asList(column, low));
                Predicate lt = new Predicate("<", java.util.Arrays.asList(column, high));
                clauses.add(new And(geq, lt));
            }
        } else {
            // Try to map to separate columns

            Map<TimeDimension.Period, String> timeNames = FilePartitioner.guessTimePeriodColumnNames(partition.getScheme().getFilePathPattern());
            List<Predicate> timeClauses = Lists.newArrayList();

            // Periods with no guessed column name or no value are skipped.
            for (TimeDimension.Period p : TimeDimension.Period.values()) {
                String colName = timeNames.get(p);
                String colValue = partitionDimensionValue.getPeriodValue(p);

                logger.info("For " + p + " n=" + colName + " v=" + colValue);
                if (StringUtils.isBlank(colName) || StringUtils.isBlank(colValue)) {
                    continue;
                }

                // Names containing % are URL-decoded as UTF-8, so "a%20b" becomes "a b".
                if (colName.indexOf('%') >= 0) {
                    colName = new URLCodec().decode(colName, "utf-8");
                    logger.info("Decoded column name to " + colName);
                }

                // Columns missing from the Delta schema are only logged, so fewer clauses than
                // periods are produced.
                if (dataSchema.fieldNames().contains(colName)) {
                    Column col = new Column(colName);
                    Literal lit = DeltaFormatUtils.makeSimpleTypedLiteral(colName, colValue, dataSchema);
                    timeClauses.add(new Predicate("=", java.util.Arrays.asList(col, lit)));
                } else {
                    logger.warn("Column " + colName + " not found in delta schema");
                }
            }

            // Make sure the date is specific enough and add clauses
            if ((partitionDimension.mappedPeriod == TimeDimension.Period.YEAR && timeClauses.size() == 1) ||
                    (partitionDimension.mappedPeriod == TimeDimension.Period.MONTH && timeClauses.size() == 2) ||
                    (partitionDimension.mappedPeriod == TimeDimension.Period.DAY && timeClauses.size() == 3) ||
                    (partitionDimension.mappedPeriod == TimeDimension.Period.HOUR && timeClauses.size() == 4)) {
                clauses.addAll(timeClauses);
            } else {
                logger.warn("Unable to convert partition to equality filters");
                clauses = null;
            }
        }

        return clauses;
    }

    @Override
    public String getDesc() {
        return "DeltaRead";
    }

    @Override
    public Schema getSchema() {
        // With the dataset schema off, this returns readSchema, which is null before push has run.
        return useDatasetSchema ? datasetHandler.getDataset().getSchema() : readSchema;
    }

    /**
     * Shared by all instances; readOneFile is static and logs through it too.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.delta.read");
}
