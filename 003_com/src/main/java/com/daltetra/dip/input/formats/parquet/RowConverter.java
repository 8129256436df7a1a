/*
 * Reads Parquet records as Row objects by plugging into Parquet's ReadSupport hook. Parquet calls
 * init first to fix the read schema, then prepareForRead to get the materializer that assembles
 * each record. That materializer is a RowMaterializer built from the input format, factories,
 * null-field flag and default flavor held here.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

public class RowConverter extends ReadSupport<Row> {

    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    private final DSSParquetInputFormat dssParquetInputFormat;
    private final boolean representsNullFields;
    private final Flavor datasetDefaultFlavor;

    /**
     * Leaves the factories and input format null and the flavor HIVE, so this instance trips the
     * assertion in prepareForRead when assertions are enabled.
     */
    public RowConverter() {
        this.columnFactory = null;
        this.rowFactory = null;
        this.dssParquetInputFormat = null;
        this.representsNullFields = false;
        this.datasetDefaultFlavor = Flavor.HIVE;
    }

    public RowConverter(DSSParquetInputFormat dssParquetInputFormat, ColumnFactory cf, RowFactory rf, boolean representsNullFields, Flavor datasetDefaultFlavor) {
        this.columnFactory = cf;
        this.representsNullFields = representsNullFields;
        this.dssParquetInputFormat = dssParquetInputFormat;
        this.rowFactory = rf;
        this.datasetDefaultFlavor = datasetDefaultFlavor;
    }

    @Override
    public ReadContext init(InitContext ic) {
        // Using the whole file schema as the read schema requests every column, with no
        // projection.
        return new ReadContext(ic.getFileSchema());
    }

    @Override
    public RecordMaterializer<Row> prepareForRead(Configuration configuration, Map<String, String> stringStringMap, MessageType messageType, ReadContext readContext) {
        assert dssParquetInputFormat != null;

        // Only the message schema is used; the configuration, metadata map and read context are
        // ignored.
        return new RowMaterializer(dssParquetInputFormat, messageType, columnFactory, rowFactory, representsNullFields, datasetDefaultFlavor);
    }
}
