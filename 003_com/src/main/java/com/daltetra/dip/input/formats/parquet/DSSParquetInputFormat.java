/*
 * Hadoop Parquet input format that produces DSS Row objects. It keeps the factories, null-field
 * flag, default flavor, expected schema and temporal mode given at construction. For each split it
 * creates a ParquetRecordReader backed by a new RowConverter, which also receives this input
 * format. The detected schema is null until setDetectedSchema is called from within this package.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;
import org.apache.parquet.hadoop.ParquetInputFormat;
import org.apache.parquet.hadoop.ParquetRecordReader;
import org.apache.parquet.hadoop.api.ReadSupport;

public class DSSParquetInputFormat extends ParquetInputFormat<Row> {

    private static Logger logger = Logger.getLogger(DSSParquetInputFormat.class);

    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    private final boolean representsNullFields;
    /**
     * Passed to each RowConverter as the flavor to use by default.
     */
    private final ParquetFormatConfig.Flavor datasetDefaultFlavor;

    /**
     * Set only through the package-private setter; getDetectedSchema returns null before that.
     */
    private Schema detectedSchema;
    private Schema currentSchema;
    private ParquetFormatConfig.ReadTemporalMode readTemporalMode;

    public DSSParquetInputFormat(ColumnFactory cf, RowFactory rf, boolean representsNullFields,
            ParquetFormatConfig.Flavor datasetDefaultFlavor, Schema currentSchema,
            ParquetFormatConfig.ReadTemporalMode readTemporalMode) {
        // The superclass gets the read support class, but createRecordReader builds its
        // RowConverter directly because it needs constructor arguments.
        super(RowConverter.class);
        this.currentSchema = currentSchema;
        this.columnFactory = cf;
        this.representsNullFields = representsNullFields;
        this.rowFactory = rf;
        this.datasetDefaultFlavor = datasetDefaultFlavor;
        this.readTemporalMode = readTemporalMode;
    }
    
    @Override
    public RecordReader<Void, Row> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
            throws IOException, InterruptedException {
        // A new converter per call, so readers for different splits share no converter state.
        ReadSupport<Row> readSupport = new RowConverter(this, columnFactory, rowFactory, representsNullFields, datasetDefaultFlavor);
        return new ParquetRecordReader<Row>(readSupport);
    }

    public Schema getDetectedSchema() {
        return detectedSchema;
    }

    public Schema getCurrentSchema() {
        return currentSchema;
    }

    void setDetectedSchema(Schema detectedSchema) {
        this.detectedSchema = detectedSchema;
    }

    public ParquetFormatConfig.ReadTemporalMode getReadTemporalMode() {
        return readTemporalMode;
    }
}
