package com.daltetra.dip.plugin;

import com.daltetra.dip.coremodel.Schema;

/**
 * The stream given to readSchema belongs to the caller and must stay open.
 */
public interface CustomFormatSchemaDetector extends AutoCloseable {

    /**
     * This function is used only for display purpose and to determine columns names and type.
     * 
     * @param inputStream that can be used to detect the schema, do not close this stream
     * @return a new Schema 
     * @throws Exception
     */
    public Schema readSchema(InputStreamWithContextInfo inputStream) throws Exception;
}
