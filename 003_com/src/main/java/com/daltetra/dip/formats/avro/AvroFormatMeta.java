/*
 * Describes the Avro format to the platform: its type key and label, and that both its schema and
 * its column types come fixed from the data. Both the reader and the writer are built from the
 * same AvroFormatConfig.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

public class AvroFormatMeta extends FormatMeta<AvroFormatExtractor, AvroFormatConfig> {

    public static final String TYPE = "avro";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getLabel() {
        return "Avro";
    }

    @Override
    public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
        return SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        // Must match the class cast in build and buildFormatter; any other FormatParams passed
        // there fails with a ClassCastException.
        return AvroFormatConfig.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        return new AvroFormatExtractor((AvroFormatConfig)params);
    }

    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        return new AvroOutputFormatter((AvroFormatConfig)params);
    }

    @Override
    public ParamDesc[] getParams() {
        // Two settings: whether null struct fields are extracted, off by default, and the
        // compression method. Its codes pair with the labels by position, so DEFLATE_5 shows as
        // medium compression, and NONE is the default.
        return new ParamDesc[] {
                ParamDesc.booleanP("representsNullFields", "Extract null fields in structs")
                    .withDefaultValue(false)
                    .withTooltip("Extract null fields in structs"),
                ParamDesc.advancedSelect("avroCompressionMethod", "Compression method", "",
                        new String[] { "NONE", "DEFLATE_1", "DEFLATE_5" , "DEFLATE_9" , "SNAPPY" },
                        new String[] { "None", "Deflate (fast, low compression)", "Deflate (medium compression)" , "Deflate (slow, high compression)" , "Snappy (very fast)"})
                .withDefaultValue("NONE")
                };
    }

    /**
     * Shared instance describing this format.
     */
    public static final FormatMeta<AvroFormatExtractor, AvroFormatConfig> META = new AvroFormatMeta();
}
