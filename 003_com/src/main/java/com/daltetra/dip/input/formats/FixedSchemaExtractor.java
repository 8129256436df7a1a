package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;

import java.io.InputStream;

/**
 * Extractor which has no parameters and just returns a single 
 * fixed schema
 */
public interface FixedSchemaExtractor {
    /**
     * The schema comes from the stream content alone. The extractor takes no parameters.
     */
    Schema detectSchema(InputStream is) throws Exception;
}
