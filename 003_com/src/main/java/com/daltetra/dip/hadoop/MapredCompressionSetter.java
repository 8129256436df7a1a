/*
 * Collects the compression wanted by each output dataset of a recipe and turns it into SET
 * statements for Hive or Pig. Callers pass every output to inspectOutputDataset first. It records
 * one choice per format family (text, Avro, Parquet, ORC) and throws as soon as two outputs of the
 * same family disagree. getCompressionCommands then reads those recorded choices. A family that no
 * output used stays null and emits no statement of its own.
 */
package com.daltetra.dip.hadoop;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;

public class MapredCompressionSetter {
    private enum MapredAvroCompression {
        NONE,
        SNAPPY,
        DEFLATE
    }

    private enum MapredOutputCompression {
        NONE,
        GZIP,
    }

    private enum MapredParquetCompression {
        UNCOMPRESSED,
        GZIP,
        SNAPPY,
        LZO,
        ZSTD
    }

    private enum MapredORCCompression {
        NONE,
        ZLIB,
        SNAPPY,
        ZSTD
    }

    /**
     * Null until an output of that family is inspected; after that, every further output of the
     * family must match the recorded value.
     */
    private MapredOutputCompression outputCompression = null;
    private MapredAvroCompression avroCompression = null;
    private MapredParquetCompression parquetCompression = null;
    private MapredORCCompression orcCompression = null;

    public void inspectOutputDataset(Dataset dataset) throws Exception {
        // The branches are tried in order and the first matching format wins; a format that
        // matches none leaves all state untouched.
        if (dataset.getFormatParams() instanceof AvroFormatConfig) {
            MapredAvroCompression wantedAvro = null;
            if (((AvroFormatConfig) dataset.getFormatParams()).avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.SNAPPY) {
                wantedAvro = MapredAvroCompression.SNAPPY;
            } else if (((AvroFormatConfig) dataset.getFormatParams()).avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.NONE) {
                wantedAvro = MapredAvroCompression.NONE;
            } else {
                // Any Avro method other than SNAPPY or NONE is treated as DEFLATE.
                wantedAvro = MapredAvroCompression.DEFLATE;
            }

            // Example: a SNAPPY output followed by a DEFLATE output throws here, while two SNAPPY
            // outputs pass.
            if (avroCompression != null && avroCompression != wantedAvro) {
                throw new Exception("All AVRO outputs of the recipe must use the same compression (" + avroCompression + " and " + wantedAvro + " used)");
            }
            avroCompression = wantedAvro;
        } else if (dataset.getFormatParams() instanceof CompressibleFormatParams) {
            MapredOutputCompression wantedOuput = null;
            String compress = ((CompressibleFormatParams) dataset.getFormatParams()).compress;
            // Only "gz", in any letter case, selects GZIP. Any other value, null included, means
            // NONE, since equalsIgnoreCase returns false for null.
            wantedOuput = "gz".equalsIgnoreCase(compress) ? MapredOutputCompression.GZIP : MapredOutputCompression.NONE;
            if (outputCompression != null && outputCompression != wantedOuput) {
                throw new Exception("All TEXTFILE outputs of the recipe must use the same compression (" + outputCompression + " and " + wantedOuput + " used)");
            }
            outputCompression = wantedOuput;
        } else if (dataset.getFormatParams() instanceof ParquetFormatConfig) {
            compressParquet(dataset);
        } else if (dataset.getFormatParams() instanceof ORCFileFormatConfig) {
            compressOrc(dataset);
        }
    }

    private void compressParquet(Dataset dataset) throws Exception {
        MapredParquetCompression wantedParquet = null;
        switch (((ParquetFormatConfig) dataset.getFormatParams()).parquetCompressionMethod) {
            case SNAPPY:
                wantedParquet = MapredParquetCompression.SNAPPY;
                break;
            case GZIP:
                wantedParquet = MapredParquetCompression.GZIP;
                break;
            case LZO:
                wantedParquet = MapredParquetCompression.LZO;
                break;
            case ZSTD:
                wantedParquet = MapredParquetCompression.ZSTD;
                break;
            default:
                // Any other method maps to UNCOMPRESSED, which is still emitted as a SET statement
                // later.
                wantedParquet = MapredParquetCompression.UNCOMPRESSED;
        }

        if (parquetCompression != null && parquetCompression != wantedParquet) {
            throw new Exception("All PARQUET outputs of the recipe must use the same compression (" + parquetCompression + " and " + wantedParquet + " used)");
        }
        parquetCompression = wantedParquet;
    }

    private void compressOrc(Dataset dataset) throws Exception {
        MapredORCCompression wantedOrc = null;
        switch (((ORCFileFormatConfig) dataset.getFormatParams()).compressionMethod) {
            case SNAPPY:
                wantedOrc = MapredORCCompression.SNAPPY;
                break;
            case ZLIB:
                wantedOrc = MapredORCCompression.ZLIB;
                break;
            default:
                // Methods other than SNAPPY and ZLIB map to NONE.
                wantedOrc = MapredORCCompression.NONE;
        }

        if (orcCompression != null && orcCompression != wantedOrc) {
            throw new Exception("All ORC outputs of the recipe must use the same compression (" + orcCompression + " and " + wantedOrc + " used)");
        }
        orcCompression = wantedOrc;
    }

    public String getCompressionCommands(boolean pigStyle) throws Exception {
        StringBuilder query = new StringBuilder();

        // Text and Avro choices of NONE set noCompressNeeded. Every other recorded choice sets
        // compressNeeded, Parquet and ORC ones included.
        boolean compressNeeded = false;
        boolean noCompressNeeded = false;
        // Pig statements put a space between key and value and are joined by spaces; Hive uses
        // key=value on separate lines. Both end each statement with a semicolon.
        final String eol = pigStyle ? " " : "\n";

        if (outputCompression != null) {
            // For a gzip text output in Hive style this adds "SET
            // mapred.output.compression.type=BLOCK;" and the GzipCodec line, and the final line
            // becomes "SET hive.exec.compress.output=true;".
            if (outputCompression == MapredOutputCompression.GZIP) {
                compressNeeded = true;
                query.append("SET mapred.output.compression.type" + (pigStyle ? ' ' : '=') + "BLOCK;" + eol);
                query.append("SET mapred.output.compression.codec" + (pigStyle ? ' ' : '=') + "org.apache.hadoop.io.compress.GzipCodec;" + eol);
            } else if (outputCompression == MapredOutputCompression.NONE) {
                noCompressNeeded = true;
            }
        }

        if (avroCompression != null) {
            if (avroCompression == MapredAvroCompression.SNAPPY) {
                compressNeeded = true;
                query.append("SET avro.output.codec" + (pigStyle ? ' ' : '=') + "snappy;" + eol);
            } else if (avroCompression == MapredAvroCompression.DEFLATE) {
                compressNeeded = true;
                query.append("SET avro.output.codec" + (pigStyle ? ' ' : '=') + "deflate;" + eol);
            } else if (avroCompression == MapredAvroCompression.NONE) {
                noCompressNeeded = true;
            }
        }

        if (parquetCompression != null) {
            compressNeeded = true;
            query.append("SET parquet.compression" + (pigStyle ? ' ' : '=') + parquetCompression.name() + ";" + eol);
        }

        if (orcCompression != null) {
            compressNeeded = true;
            query.append("SET orc.compress" + (pigStyle ? ' ' : '=') + orcCompression.name() + ";" + eol);
        }

        // Example: a gzip text output together with an uncompressed Avro output sets both flags
        // and fails here.
        if (compressNeeded && noCompressNeeded) {
            throw new Exception("Cannot setup output compression: some of the outputs need compression, while other need no compression.");
        }

        // With no inspected output, compressNeeded is false and the whole result is just "SET
        // hive.exec.compress.output=false;" with a newline, or "SET mapred.output.compress false;
        // " for Pig.
        if (pigStyle) {
            query.append("SET mapred.output.compress " + compressNeeded + ";" + eol);
        } else {
            query.append("SET hive.exec.compress.output=" + compressNeeded + ";" + eol);
        }

        return query.toString();
    }
}
