/*
 * Serves as the Parquet write support for ReusableParquetRow records. Parquet first calls init,
 * which converts the schema columns into a Parquet MessageType via ParquetSchemaBuilder and
 * returns it with empty metadata. Then prepareForWrite hands over the RecordConsumer, and write is
 * called for each row, which replays its own values into that consumer. setSchema and
 * setColumnFactory must be called before init.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

class DSSRowWriteSupport extends WriteSupport<ReusableParquetRow> {
    private static Logger logger = Logger.getLogger(DSSRowWriteSupport.class);

    private final boolean lowerCaseIdentifiers;
    private final Flavor flavor;
    private Schema schema;
    private WarningsContext warningsContext;
    private List<SchemaColumn> schemaColumns;
    private ColumnFactory columnFactory;
    private List<Column> columns;
    private MessageType mt;
    private RecordConsumer recordConsumer;

    public DSSRowWriteSupport(WarningsContext wc, boolean lowerCaseIdentifiers, Flavor flavor) {
        warningsContext = wc;
        this.lowerCaseIdentifiers = lowerCaseIdentifiers;
        this.flavor = flavor;
    }

    /**
     * Caches the column list here, and init builds the Parquet schema from this cached list.
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
        this.schemaColumns = schema.getColumns();
    }

    public void setColumnFactory(ColumnFactory columnFactory) {
        this.columnFactory = columnFactory;
    }

    /**
     * Throws if setSchema or setColumnFactory was not called first, since both schema and
     * columnFactory are read here.
     */
    public WriteContext init(Configuration configuration) {
        this.columns = new ArrayList<Column>();
        for (SchemaColumn sc : schema.getColumns()) {
            columns.add(columnFactory.column(sc.getName()));
        }

        mt = new ParquetSchemaBuilder(this.lowerCaseIdentifiers, this.flavor).dssSchemaToParquet(schemaColumns);
        logger.info("Output Parquet MessageType : \n" + mt.toString());

        return new WriteContext(mt, new HashMap<String, String>());
    }

    public void prepareForWrite(RecordConsumer recordConsumer) {
        this.recordConsumer = recordConsumer;
    }

    /**
     * Relies on prepareForWrite having run, because until then recordConsumer is null.
     */
    @Override
    public void write(ReusableParquetRow row) {
        row.replay(this.recordConsumer);
    }
}
