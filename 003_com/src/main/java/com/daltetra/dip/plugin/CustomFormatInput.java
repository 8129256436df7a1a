package com.daltetra.dip.plugin;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.warnings.WarningsContext;

/**
 * setSchema may receive an empty schema before detection has run, so run must cope with that case.
 * Rows are pushed one by one to the output. fillRowContext on the stream can tag each row with its
 * source.
 */
public interface CustomFormatInput extends AutoCloseable {

    /**
     * Set the schema for this format. May be empty if detection was not done yet.
     * 
     * @param schema to set
     * @param forSchemaDetection true if we are trying to detect the schema, false if not
     */
    public void setSchema(Schema schema, boolean forSchemaDetection);

    /**
     * Set warnings object, used by some formats, like CSV, to generate human readable warnings
     * 
     * @param warnings object to log warnings to
     */
    public void setWarningsContext(WarningsContext warnings);

    /**
     * Process inputStream and output rows one by one 
     * 
     * @param inputStream to read data from
     * @param output object to push rows to
     * @param columnFactory used to provide columns
     * @param rowFactory used to provide rows
     * @throws Exception
     */
    public void run(InputStreamWithContextInfo inputStream, ProcessorOutput output, ColumnFactory columnFactory, RowFactory rowFactory) throws Exception;

}
