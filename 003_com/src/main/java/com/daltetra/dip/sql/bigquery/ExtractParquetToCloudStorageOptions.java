/*
 * Parquet extraction options: the destination format is PARQUET, and only NONE, GZIP, SNAPPY and
 * ZSTD compression are permitted, so createCompression rejects DEFLATE for this format.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;

public class ExtractParquetToCloudStorageOptions extends ExtractToCloudStorageOptions {

    public ExtractParquetToCloudStorageOptions() {
        allowedCompressionTypes = new HashSet<ExtractCompressionType>(Arrays.asList(
                ExtractCompressionType.NONE,
                ExtractCompressionType.GZIP,
                ExtractCompressionType.SNAPPY,
                ExtractCompressionType.ZSTD
        ));
        
        destinationFormat = ExtractDestinationFormat.PARQUET;
    }
    
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }



}
