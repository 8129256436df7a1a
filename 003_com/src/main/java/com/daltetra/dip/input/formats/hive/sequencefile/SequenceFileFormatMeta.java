/*
 * Describes the sequence file format: its type and label, position-based fixed columns for schema
 * handling, its two settings, and how to build a reader from a SequenceFileFormatConfig; it offers
 * no writer.
 */
package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

public class SequenceFileFormatMeta extends FormatMeta<SequenceFileFormatExtractor, SequenceFileFormatConfig> {

    /**
     * Shared instance; the detector takes the format type from it.
     */
    public static final FormatMeta<SequenceFileFormatExtractor, SequenceFileFormatConfig> META = new SequenceFileFormatMeta();

    @Override
    public String getType() {
        return "sequencefile";
    }

    @Override
    public String getLabel() {
        return "Hive SequenceFile";
    }

    @Override
    public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
        return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
    }

    @Override
    public ParamDesc[] getParams() {
        // serdeClass chooses between LazySimpleSerDe, labelled Default and selected by default,
        // and LazyBinarySerDe, labelled Binary; representsNullFields is off by default.
        return new ParamDesc[]{
                ParamDesc.advancedSelect("serdeClass", "Row serialization format", "",
                        new String[]{SequenceFileFormatConfig.DEFAULT_SERDE_CLASS, "org.apache.hadoop.hive.serde2.lazybinary.LazyBinarySerDe"},
                        new String[]{"Default", "Binary"}).withDefaultValue(SequenceFileFormatConfig.DEFAULT_SERDE_CLASS),
                ParamDesc.booleanP("representsNullFields", "Extract null fields in structs").withDefaultValue(false).withTooltip("Extract null fields in structs"),
        };
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        return SequenceFileFormatConfig.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        // The params must be a SequenceFileFormatConfig; any other FormatParams subclass fails the
        // cast with a ClassCastException.
        return new SequenceFileFormatExtractor((SequenceFileFormatConfig) params);
    }

    /**
     * It throws an Error rather than an exception, so callers that catch Exception do not catch
     * it.
     */
    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        // Always throws, because this format has no OutputFormatter.
        throw new Error("SequenceFile is an output, not a format");
    }
}
