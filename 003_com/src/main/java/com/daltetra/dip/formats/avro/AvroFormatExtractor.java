/*
 * Reads an Avro data file into rows. The container is opened on the input, and the row schema is
 * either the one set beforehand or one converted from the file's writer schema. After validation,
 * that schema initialises the decoder, which turns each record into a Row that is emitted with its
 * context and a 1-based record number. An observer can stop reading before any record, hears
 * progress every 500 rows and gets the final count. detectSchema reads only the container header
 * to convert its writer schema.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.FixedSchemaExtractor;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.InputStream;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;

public class AvroFormatExtractor extends ArchiveCapableFormatExtractor implements FixedSchemaExtractor {

    /**
     * Leading bytes of an Avro data file, supplied to the base class through expectedMagic.
     */
    public static final byte[] AVRO_FILE_MAGIC = {'O', 'b', 'j', (byte)1};

    private static DKULogger LOG = DKULogger.getLogger("dku.format.avro");

    private final AvroFormatConfig params;

    public AvroFormatExtractor(AvroFormatConfig params) {
        this.params = params;
    }

    private static String prettify(String jsonStr) {
        return JSON.pretty(JSON.parse(jsonStr, JsonObject.class));
    }

    @Override
    public boolean canSetSchemaForExtractor() {
        return true; // True if the avro input data can set the schema beforehand
    }

    @Override
    public void setSchema(Schema schema, boolean allowExtraColumns) {
        // allowExtraColumns is not supported
        this.schema = schema;
    }

    @Override
    protected byte[] expectedMagic() {
        return AVRO_FILE_MAGIC;
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo inputStreamWithContext, ProcessorOutput output,
            ColumnFactory columnFactory, RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
        AvroDSSRowReader avroDecoder = new AvroDSSRowReader();

        InputStream inputStream = inputStreamWithContext.getInputStream();
        // try-with-resources closes the container on every exit, including the early false return.
        try (DataFileStream<Row> avroFile = new DataFileStream<Row>(inputStream, avroDecoder)) {

            Schema dssSchema = getSchema();
            org.apache.avro.Schema avroWriterSchema = avroFile.getSchema();
            if (dssSchema == null) {
                LOG.info("No DSS schema has been provided. A new one will be generated from the Avro file.");
                dssSchema = SchemaConverter.convertSchema(avroWriterSchema);
            }

            LOG.debug("Avro file original schema is :\n" + prettify(avroWriterSchema.toString()));
            LOG.debug("DSS schema is :\n" + JSON.prettyLog(dssSchema));

            new SchemaValidator().validate(dssSchema);

            // Done before the first next(), which hands each record to this decoder.
            avroDecoder.initialize(columnFactory, rowFactory, dssSchema, params);
            int nbRecords = 0;

            while (avroFile.hasNext()) {
                // Given the count emitted so far; a false answer stops reading and skips onEnd.
                if (!observer.checkLimit(nbRecords)) {
                    return false;
                }
                Row row = avroFile.next();

                inputStreamWithContext.fillRowContext(row.getRowContext());
                // 1-based: the first record gets 1 while nbRecords is still 0.
                row.getRowContext().sourceRecord = nbRecords + 1;

                output.emitRow(row);
                nbRecords ++;
                // Fires after rows 500, 1000 and so on; a 499-row file only reaches onEnd.
                if ((nbRecords % 500) == 0) {
                    observer.onInterval(nbRecords);
                }
            }

            observer.onEnd(nbRecords);
            return true;
        }
    }

    @Override
    public Schema detectSchema(InputStream stream) throws Exception {
        DatumReader<GenericRecord> recordReader = new GenericDatumReader<GenericRecord>();
        try (DataFileStream<GenericRecord> avroFile = new DataFileStream<GenericRecord>(stream, recordReader)) {
            org.apache.avro.Schema avroWriterSchema = avroFile.getSchema();
            return SchemaConverter.convertSchema(avroWriterSchema);
        }
    }
}
