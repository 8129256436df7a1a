/*
 * Describes the rcfile format to the rest of the program: its type key and label, its fixed-column
 * schema handling, the parameters users can set, and how to build an extractor. The detector uses
 * the shared META instance to label its matches. The format builds readers only; asking it for an
 * output formatter throws an Error.
 */
package com.daltetra.dip.input.formats.hive.rcfile;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

public class RCFileFormatMeta extends FormatMeta<RCFileFormatExtractor, RCFileFormatConfig> {

    public static final FormatMeta<RCFileFormatExtractor, RCFileFormatConfig> META = new RCFileFormatMeta();

    @Override
    public String getType() {
        return "rcfile";
    }

    @Override
    public String getLabel() {
        return "Hive RC File";
    }

    @Override
    public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
        return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
    }

    @Override
    public ParamDesc[] getParams() {
        // The select's values and labels pair up by position. Default maps to ColumnarSerDe and
        // the second label maps to LazyBinaryColumnarSerDe, so keep both arrays in the same order.
        return new ParamDesc[]{
                ParamDesc.advancedSelect("serdeClass", "Row serialization format", "",
                        new String[]{RCFileFormatConfig.DEFAULT_SERDE_CLASS, "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe"},
                        new String[]{"Default", "'Lazy' (faster, incompatible with Impala)"}).withDefaultValue(RCFileFormatConfig.DEFAULT_SERDE_CLASS),
                ParamDesc.booleanP("representsNullFields", "Extract null fields in structs").withDefaultValue(false).withTooltip("Extract null fields in structs"),
        };
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        return RCFileFormatConfig.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        // params must be an RCFileFormatConfig, as paramsClass declares, or the cast throws
        // ClassCastException.
        return new RCFileFormatExtractor((RCFileFormatConfig) params);
    }

    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        throw new Error("RCFile is an output, not a format");
    }

}
