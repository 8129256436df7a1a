/*
 * Writes dataset rows into an Iceberg table as Parquet data files and commits them all in one
 * snapshot update. init picks the update: a plain append, or a rewrite that deletes the files
 * being overwritten. It then opens the first writer. emitRow turns each row into a record and
 * rolls over to a new file whenever the estimated size passes the table's target, and
 * lastRowEmitted registers the last file and commits. Every public step runs through the action
 * runner's doAs, and init must come first because it sets the writer, the update and the column
 * factory.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.AppendFiles;
import com.daltetra.dss.shadelib.org.apache.iceberg.DataFile;
import com.daltetra.dss.shadelib.org.apache.iceberg.FileScanTask;
import com.daltetra.dss.shadelib.org.apache.iceberg.LocationProviders;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionKey;
import com.daltetra.dss.shadelib.org.apache.iceberg.RewriteFiles;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.SnapshotUpdate;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;
import com.daltetra.dss.shadelib.org.apache.iceberg.data.GenericRecord;
import com.daltetra.dss.shadelib.org.apache.iceberg.data.InternalRecordWrapper;
import com.daltetra.dss.shadelib.org.apache.iceberg.data.parquet.GenericParquetWriter;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.CloseableIterable;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.DataWriter;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.LocationProvider;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.OutputFile;
import com.daltetra.dss.shadelib.org.apache.iceberg.parquet.Parquet;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class IcebergOutputWriter extends OutputWriter {
    
    private final Table table;
    /**
     * Maps an Iceberg column name to the dataset column name; it is only read when
     * checkCaseInsensitive is set, and a missing entry falls back to the Iceberg name itself.
     */
    private final Map<String, String> columnNameTranslations;
    /**
     * Used only in data file names, which take the form split-<targetSplit>-<uuid>.
     */
    private final int targetSplit;
    private final Schema icebergSchema;
    private final Partition partition;
    private final IcebergUtils.ActionRunner icebergActionRunner;
    private final IcebergValueConverter converter;
    /**
     * Estimated byte count above which emitRow closes the current file and opens another.
     */
    private final long targetFileSize;
    /**
     * When true and the table already has a snapshot, the committed files replace the existing
     * files of the target partition instead of being added next to them.
     */
    private final boolean overwriteWithNewSnapshot;
    private final boolean checkCaseInsensitive;
    private ColumnFactory cf;
    /**
     * file and dataWriter are replaced on every call to openNewWriter; dataWriter stays null until
     * init has run.
     */
    private OutputFile file;
    private DataWriter<GenericRecord> dataWriter;
    /**
     * Sum of row footprints written to the current file since it was opened; reset to 0 after each
     * rollover.
     */
    private long pendingRowsFootprint = 0;
    /**
     * lastRowEmitted uses this to tell whether the open file holds any rows.
     */
    private long pendingRowsCount = 0;
    /**
     * Holds either a RewriteFiles or an AppendFiles, which flush tells apart; it collects every
     * finished file and is committed once, in lastRowEmitted.
     */
    private SnapshotUpdate addData;

    public IcebergOutputWriter(Table table, Map<String, String> columnNameTranslations, int targetSplit, 
            Partition partition, boolean overwriteWithNewSnapshot, IcebergUtils.ActionRunner icebergActionRunner, boolean checkCaseInsensitive) {
        this.table = table;
        this.columnNameTranslations = columnNameTranslations;
        this.targetSplit = targetSplit;
        this.icebergSchema = table.schema();
        this.partition = partition;
        this.icebergActionRunner = icebergActionRunner;
        this.overwriteWithNewSnapshot = overwriteWithNewSnapshot;
        this.converter = new IcebergValueConverter();
        this.targetFileSize = getLongPropFromTable(table, "write.target-file-size-bytes", 500000000L);
        this.checkCaseInsensitive = checkCaseInsensitive;
    }
    
    /**
     * A missing or blank value gives defaultValue; an unparsable one such as "abc" logs a warning
     * and also gives defaultValue, so a bad property never fails construction.
     */
    private long getLongPropFromTable(Table table, String name, long defaultValue) {
        String value = table.properties().get(name);
        if (StringUtils.isNotBlank(value)) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                logger.warn("Can't parse property " + name + " as long: value is " + value + ". Error: " + ExceptionUtils.getMessageWithCauses(e));
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @Override
    public void init(ColumnFactory cf) throws Exception {
        PrivilegedExceptionAction<Void> action = () -> {
            // Stored so that emitRow can resolve dataset columns by name.
            this.cf = cf;
            
            // With no current snapshot there are no files to replace, so an overwrite reduces to
            // an append.
            if (overwriteWithNewSnapshot && table.currentSnapshot() != null) {
                addData = startFilesToRewrite();
            } else {
                addData = table.newAppend();
            }
            
            // The writer is opened only after addData is set, because flush needs the update to
            // register files.
            openNewWriter();
            
            return null;
        };
        
        icebergActionRunner.doAs(action);
    }
    
    /**
     * Collects the files to replace. When no specific partition is targeted (null, all or NP) it
     * takes every file of the current scan; otherwise it takes only the files matching a filter
     * built from the partition. The returned rewrite has each collected file marked for deletion,
     * and flush later adds the new files to it.
     */
    private SnapshotUpdate<? extends SnapshotUpdate<?>> startFilesToRewrite() throws IOException {
        List<DataFile> toDelete = new ArrayList<>();
        if (partition == null || partition.isAll() || partition.isNP()) {
            try (CloseableIterable<FileScanTask> files = table.newScan().planFiles()) {
                for (FileScanTask file : files) {
                    toDelete.add(file.file());
                }
            }
        } else {
           IcebergFilterConverter filterConverter = new IcebergFilterConverter();
           try (CloseableIterable<FileScanTask> files = table.newScan()
                   .filter(filterConverter.toIcebergFilter(Lists.newArrayList(partition), icebergSchema, checkCaseInsensitive))
                   .planFiles()) {
                for (FileScanTask file : files) {
                    toDelete.add(file.file());
                }
            }
        }
        
        if (toDelete.isEmpty()) {
            // nothing to replace, a plain append is enough
            return table.newAppend();
        }
        RewriteFiles rewriteFiles = table.newRewrite();
        
        toDelete.stream().forEach(f -> rewriteFiles.deleteFile(f));
        
        return rewriteFiles;
    }
    
    /**
     * Builds the partition key from the partition's dimension values, which requires partition to
     * be non-null when the table spec is partitioned. It then derives a fresh file location from
     * the table's location provider and opens a Parquet writer for the full table schema.
     * Dimension names go through IcebergUtils.getField so the record uses the schema's own
     * spelling of each column.
     */
    private void openNewWriter() throws IOException {
        PartitionKey partitionKey;
        if (table.spec().isPartitioned()) {
            Schema specSchema = table.spec().schema();
            GenericRecord partitionRecord = GenericRecord.create(specSchema);
            for (Map.Entry<String, DimensionValue> e : partition.getDimensionValues().entrySet()) {
                String name = e.getKey();
                DimensionValue dimensionValue = e.getValue();
                Types.NestedField field = IcebergUtils.getField(icebergSchema, name, checkCaseInsensitive);
                com.daltetra.dss.shadelib.org.apache.iceberg.types.Type type = field.type();
                name = field.name();
                partitionRecord.setField(name, converter.toIcebergValue(dimensionValue, type));
            }
            // The record is wrapped before the partition transforms are applied to it, so the key
            // is computed from Iceberg's internal value representation.
            InternalRecordWrapper wrapper = new InternalRecordWrapper(specSchema.asStruct());
            partitionKey = new PartitionKey(table.spec(), table.schema());
            partitionKey.partition(wrapper.wrap(partitionRecord));
        } else {
            partitionKey = null;
        }
        
        LocationProvider locationProvider = LocationProviders.locationsFor(table.location(), table.properties());
        
        // The random UUID keeps names unique across rollovers of the same split, e.g.
        // split-3-<uuid> for each new file.
        String fileName = "split-" + targetSplit + "-" + UUID.randomUUID().toString();
        String filepath;
        if (table.spec().isPartitioned()) {
            filepath = locationProvider.newDataLocation(table.spec(), partitionKey, fileName);
        } else {
            filepath = locationProvider.newDataLocation(fileName);
        }
        
        file = table.io().newOutputFile(filepath);
        
        logger.info("Write iceberg data to " + file.location());
        
        Parquet.DataWriteBuilder writerBuilder = Parquet.writeData(file)
                .schema(icebergSchema)
                .createWriterFunc(GenericParquetWriter::create)
                .overwrite().withSpec(table.spec());
        
        if (table.spec().isPartitioned()) {
            logger.info("write with iceberg partition " + partitionKey + " in spec " + table.spec());
            dataWriter = writerBuilder.withPartition(partitionKey).build();
        } else {
            dataWriter = writerBuilder.build();
        }
    }

    @Override
    public void emitRow(Row row) throws Exception {
        PrivilegedExceptionAction<Void> action = () -> {
            // Builds one record per row, looking up each schema column in the dataset row by name.
            GenericRecord record = GenericRecord.create(icebergSchema);
            long rowFootprint = 0;
            for (Types.NestedField field : icebergSchema.columns()) {
                String value;
                
                // In case-insensitive mode the Iceberg name is first mapped back to the dataset's
                // spelling through columnNameTranslations.
                if (checkCaseInsensitive) {
                    String datasetColumnName = columnNameTranslations.getOrDefault(field.name(), field.name());
                    value = row.get(cf.column(datasetColumnName));
                } else {
                    value = row.get(cf.column(field.name()));
                }
                
                // A null value leaves the field unset and adds nothing to the footprint.
                if (value != null) {
                    // Estimates two bytes per character: a row with values "abc" and "12345" adds
                    // 2*3 + 2*5 = 16.
                    rowFootprint += 2L * value.length();
                    Object icebergValue = converter.toIcebergValue(value, field.type());
                    
                    record.setField(field.name(), icebergValue);
                }
            }
            
            // Add partition values if necessary
            if (partition != null && !partition.isAll() && !partition.isNP()) {
                // Partition values overwrite whatever the row held for those columns, so every
                // record carries the partition's values.
                for (Map.Entry<String, DimensionValue> e : partition.getDimensionValues().entrySet()) {
                    String name = e.getKey();
                    DimensionValue dimensionValue = e.getValue();
                    Types.NestedField field = IcebergUtils.getField(icebergSchema, name, checkCaseInsensitive);
                    com.daltetra.dss.shadelib.org.apache.iceberg.types.Type type = field.type();
                    name = field.name();
                    record.setField(name, converter.toIcebergValue(dimensionValue, type));
                }
            }
            
            dataWriter.write(record);
            
            pendingRowsFootprint += rowFootprint;
            pendingRowsCount++;
            
            // The test is strictly greater: with the default 500000000 target, the rollover
            // happens on the first row that pushes the total past it, and that row stays in the
            // file being closed.
            if (pendingRowsFootprint > targetFileSize) {
                flush();
                openNewWriter();
                pendingRowsFootprint = 0;
                pendingRowsCount = 0;
            }
            
            return null;
        };
        
        icebergActionRunner.doAs(action);
    }
    
    /**
     * Closes the current writer and registers its data file with the pending update; it neither
     * opens a new writer nor commits.
     */
    private void flush() throws IOException {
        dataWriter.close();
        if (addData instanceof RewriteFiles) {
            RewriteFiles rewriteFiles = (RewriteFiles) addData;
            rewriteFiles.addFile(dataWriter.toDataFile());
        } else if (addData instanceof AppendFiles) {
            AppendFiles appendFiles = (AppendFiles) addData;
            appendFiles.appendFile(dataWriter.toDataFile());
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
        PrivilegedExceptionAction<Void> action = () -> {
            // The open file is registered only if it received rows; an empty file is just closed
            // and is not added to the update.
            if (pendingRowsCount > 0) {
                flush();
            } else {
                // e.g. empty dataset
                dataWriter.close();
            }
            
            // The single commit for the whole write, whichever update init chose.
            IcebergUtils.commitWithRetry(addData);
            
            return null;
        };
        
        icebergActionRunner.doAs(action);
    }

    @Override
    public void cancel() throws Exception {
        PrivilegedExceptionAction<Void> action = () -> {
            if (dataWriter != null) {
                dataWriter.close();
            }
            
            return null;
        };
        
        icebergActionRunner.doAs(action);
        
    }

    @Override
    public long writtenBytes() throws IOException {
        return 0;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.iceberg.writer");
}
