/*
 * Declares the "delta" format, labelled Delta Lake, with fixed type and schema handling and one
 * advanced parameter for date handling, bound to the nested Config class. Its extractor keeps no
 * state and reads nothing, and asking for an output formatter throws, so this format cannot write
 * data. The date setting it stores is read back by DeltaReader when it derives column types from
 * query metadata.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.warnings.WarningsContext;

public class DeltaFormat {
    public static final String TYPE = "delta";

    /**
     * Bound through paramsClass. DeltaReader maps AS_DATE to reading date-only columns as dates
     * and zone-less timestamps as strings. AS_TEMPORAL, the default, reads both as they come.
     */
    public static class Config implements FormatParams {
        public enum ReadTemporalMode {
            AS_DATE, AS_TEMPORAL;
        }
        public ReadTemporalMode readTemporalMode = ReadTemporalMode.AS_TEMPORAL;
    }

    /**
     * Descriptor that ties the type key, the label, the parameter form, the params class and the
     * extractor and formatter factories together.
     */
    public static final FormatMeta<FakeExtractor, Config> META = new FormatMeta<FakeExtractor, Config>() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getLabel() {
            return "Delta Lake";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            // The schema comes from the table itself, so type and schema are not inferred from the
            // data.
            return SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
        }

        @Override
        public ParamDesc[] getParams() {
            // A single advanced select. The two display labels pair with the enum constants in
            // declaration order, and the default matches the Config field's default.
            return new ParamDesc[] {
                ParamDesc.advancedSelect("readTemporalMode", "Date handling", "", ParamDesc.enumValues(ORCFileFormatConfig.ReadTemporalMode.class),
                                         new String[]{"As date", "As logical type"})
                    .withDefaultValue(ORCFileFormatConfig.ReadTemporalMode.AS_TEMPORAL.name())
                    .withTooltip("Specify how date types are read.")
                };
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            // The project key, auth context and params are ignored, so every dataset gets the same
            // inert extractor.
            return new FakeExtractor();
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            // Throws an Error rather than an Exception, so handlers that catch only Exception do
            // not intercept it.
            throw new Error("Delta Lake can only be written by Spark");
        }
    };

    /**
     * Every setter discards its argument and no field is kept, so calling them in any order has no
     * effect.
     */
    public static class FakeExtractor implements FormatExtractor {
        @Override
        public void setLimit(ExtractionLimit limit) {
        }

        @Override
        public boolean canSetSchemaForExtractor() {
            return false;
        }

        @Override
        public void setSchema(Schema schema, boolean allowExtraColumns) {
        }

        @Override
        public void setProgressListener(InputSplitProgressListener listener) {
        }

        @Override
        public void setWarningsContext(WarningsContext warnContext) {
        }

        @Override
        public boolean run(StreamsInputSplit in, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
            // Returns false without touching the split, the output or either factory, so no row is
            // ever emitted here.
            return false;
        }
    }
}
