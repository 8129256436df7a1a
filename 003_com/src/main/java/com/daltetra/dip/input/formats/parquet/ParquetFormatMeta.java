/*
 * Registers the Parquet format under type "parquet". build wraps the params, cast to
 * ParquetFormatConfig, in a new ParquetFormatExtractor, and getParams describes the user-facing
 * settings. Only reading is served here: buildFormatter throws. Schema handling is declared as
 * fixed type and schema.
 */
package com.daltetra.dip.input.formats.parquet;

import static com.daltetra.dip.util.ParamDesc.capitalize;
import static com.daltetra.dip.util.ParamDesc.enumValues;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection.SchemaHandlingType;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.CompressionMethod;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

public class ParquetFormatMeta extends FormatMeta<ParquetFormatExtractor, ParquetFormatConfig> {

    public static final String TYPE = "parquet";

    /**
     * Shared instance of this stateless descriptor.
     */
    public static final FormatMeta<ParquetFormatExtractor, ParquetFormatConfig> META = new ParquetFormatMeta();

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        return ParquetFormatConfig.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        // The params must be a ParquetFormatConfig, as paramsClass declares; any other type fails
        // with a ClassCastException.
        return new ParquetFormatExtractor((ParquetFormatConfig) params);
    }

    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        // An Error rather than an Exception, so handlers that catch Exception do not intercept it.
        throw new Error("Parquet is an output, not a format");
    }

    @Override
    public String getLabel() {
        return "Parquet";
    }
    
    @Override
    public SchemaHandlingType getSchemaHandlingType() {
        return SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
    }

    @Override
    public ParamDesc[] getParams() {
        // Compression, block size and lower-case names are described as write-side settings, with
        // defaults SNAPPY, 64 MB and false; parquetFlavor (default HIVE) and representsNullFields
        // (default false) match the config fields the extractor hands to DSSParquetInputFormat.
        return new ParamDesc[] {

            ParamDesc.advancedSelect("parquetCompressionMethod", "Compression method", "", enumValues(CompressionMethod.class),
                    capitalize(enumValues(CompressionMethod.class)))
            .withDefaultValue(CompressionMethod.SNAPPY.name()),
            ParamDesc.advancedSelect("parquetFlavor", "Flavor", "", enumValues(Flavor.class),
                    capitalize(enumValues(Flavor.class))).withDefaultValue(Flavor.HIVE.name())
            .withTooltip("Specify how complex types are mapped in Parquet."),
            ParamDesc.booleanP("representsNullFields", "Extract null fields in structs")
            .withDefaultValue(false)
            .withTooltip("Extract null fields in structs"),

            ParamDesc.intP("parquetBlockSizeMB", "Block size (MB)", "(Advanced) The block size is the size of a row group being buffered in memory."
                    + "This limits the memory usage when writing. Larger values will improve the IO when reading but consume more memory when writing", 64),
    
            ParamDesc.booleanP("parquetLowerCaseIdentifiers", "Lower case columns")
            .withDefaultValue(false).withTooltip("(Advanced) Forces lower case column names in Parquet schema when writing from DSS - Only use for Hive 0.12 compatibility"),            

        };
    }
}
