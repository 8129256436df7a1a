/*
 * Writes rows as an Avro container file. The caller sets the output schema, and optionally a
 * warnings context, before calling header once, format for each row, and then footer. header
 * validates the schema, converts it to a Hive-flavoured Avro schema, builds the row converter, and
 * opens a DataFileWriter with the configured codec. format converts each row into one reused
 * record and appends it, turning conversion failures into warnings. footer creates the header if
 * none exists yet, then flushes and closes the writer.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;

public class AvroOutputFormatter implements OutputFormatter {
    private static DKULogger logger = DKULogger.getLogger("dku.output.avro");

    private final AvroFormatConfig params;
    /**
     * Defaults to a dummy context, so format can report warnings even if setWarningsContext is
     * never called.
     */
    private WarningsContext warningsContext = new WarningsContext.DummyWarningsContext();
    private Schema outputSchema;

    public AvroOutputFormatter(AvroFormatConfig params) {
        this.params = Preconditions.checkNotNull(params);
    }

    private OutputStream outputStream = null;
    private DataFileWriter<AvroReusableRow> fileWriter = null;
    /**
     * A single record reused for every row; format clears it before each conversion.
     */
    private AvroReusableRow reusableRow = new AvroReusableRow();
    private AvroRowConverter rowConverter;
    private org.apache.avro.Schema avroSchema;
    private AvroReusableRowWriter writer;

    @Override
    public void header(ColumnFactory columnFactory, OutputStream outputStream) throws IOException {
        this.outputStream = outputStream;
        // outputSchema must already be set, and it is validated before anything is written to the
        // stream.
        new SchemaValidator().validate(outputSchema);
        avroSchema = SchemaConverter.convertSchema(outputSchema, SchemaConverter.AvroFlavor.HIVE);
        logger.info("Avro schema : " + avroSchema);
        rowConverter = new AvroRowConverter(columnFactory, outputSchema, avroSchema);
        writer = new AvroReusableRowWriter();
        fileWriter = new DataFileWriter<AvroReusableRow>(writer);
        // Deflate levels 1, 5 and 9 give increasing compression at more CPU cost. Any value
        // without its own case falls to the uncompressed null codec.
        switch (params.avroCompressionMethod) {
            case DEFLATE_1:
                fileWriter.setCodec(CodecFactory.deflateCodec(1));
                break;
            case DEFLATE_5:
                fileWriter.setCodec(CodecFactory.deflateCodec(5));
                break;
            case DEFLATE_9:
                fileWriter.setCodec(CodecFactory.deflateCodec(9));
                break;
            case SNAPPY:
                fileWriter.setCodec(CodecFactory.snappyCodec());
                break;
            default:
                fileWriter.setCodec(CodecFactory.nullCodec());
                break;
        }
        // create writes the Avro file header, so the codec has to be chosen before this call.
        fileWriter.create(avroSchema, outputStream);
    }

    @Override
    public void format(Row row, ColumnFactory columnFactory, OutputStream outputStream) throws IOException {
        // Streams are compared by identity, because the DataFileWriter is bound to the stream
        // given to header.
        if (outputStream != this.outputStream) {
            throw new IOException("Format must be used with the exact same outputstream as header is.");
        }
        // A row is appended only if conversion completes. A row that throws is skipped and
        // recorded as an OUTPUT_DATA_BAD_TYPE warning instead of failing the whole write.
        boolean ok = false;
        reusableRow.clear();
        try {
            rowConverter.write(row, reusableRow);
            ok = true;
        } catch (Exception e) {
            warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE, "Unable to write row: " + e.getMessage(), e, logger);
        }
        if (ok) {
            fileWriter.append(reusableRow);
        }
    }

    @Override
    public void footer(ColumnFactory columnFactory, OutputStream outputStream) throws IOException {
        if (fileWriter == null) { // no row written => we need to generate a correct header/footer
            header(columnFactory, outputStream);
        }
        // After the header call above, fileWriter is set, so flush and close run on every footer
        // call.
        if (fileWriter != null) {
            fileWriter.flush();
            fileWriter.close();
        }
    }

    @Override
    public void cancel(OutputStream os) throws Exception {
    }

    @Override
    public void setOutputSchema(Schema schema) {
        // Call this before header or footer, since header validates and converts this schema.
        this.outputSchema = schema;
    }

    @Override
    public void setWarningsContext(WarningsContext warningsContext) {
        this.warningsContext = warningsContext;
    }
}
