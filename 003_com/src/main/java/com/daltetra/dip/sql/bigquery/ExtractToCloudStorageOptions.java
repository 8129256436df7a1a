/*
 * Base class for extraction options; subclasses must set allowedCompressionTypes and
 * destinationFormat in their constructors, because createCompression and both destination-format
 * getters read them and throw NullPointerException if they are null.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.Set;

public abstract class ExtractToCloudStorageOptions {
    
    protected Set<ExtractCompressionType> allowedCompressionTypes;

    protected ExtractDestinationFormat destinationFormat;
    
    // This parameter name is shared by all extraction job configurations,
    // but each one accepts its own set of values
    public String compression;

    public Boolean printHeader;
    
    public enum ExtractDestinationFormat {
        CSV("CSV"),
        /**
         * The SQL option "JSON" differs from the enum name, so for this constant
         * getDestinationFormat and getDestinationFormatSQL return different strings.
         */
        NEWLINE_DELIMITED_JSON("JSON"), 
        AVRO("AVRO"),
        PARQUET("PARQUET");
        
        public final String sqlOption;

        ExtractDestinationFormat(String sqlOption) {
            this.sqlOption = sqlOption;
        }
    }
    
    public enum ExtractCompressionType {
        NONE,
        GZIP,
        DEFLATE,
        SNAPPY,
        ZSTD;
    }
    
    /**
     * A null or empty value gives "NONE"; any other value must match a constant exactly, so "gzip"
     * is invalid, and an allowed value is returned unchanged.
     */
    public String createCompression(String compression) {
        if (compression == null || compression.isEmpty()) {
            return ExtractCompressionType.NONE.toString();
        } else {
            try {
                ExtractCompressionType compressionEnum = ExtractCompressionType.valueOf(compression);
                if (!allowedCompressionTypes.contains(compressionEnum)) {
                    throw new RuntimeException("Unpermitted compression type: " + compression + ", for BigQuery extraction job");
                }
                
                return compression;
            } catch(IllegalArgumentException e) {
                throw new RuntimeException("Invalid compression type: " + compression + ", for BigQuery extraction job");
            }
        }
    }
    
    public String getDestinationFormat() {
        return this.destinationFormat.toString();
    }
    
    public String getDestinationFormatSQL() {
        return this.destinationFormat.sqlOption;
    }
    
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
