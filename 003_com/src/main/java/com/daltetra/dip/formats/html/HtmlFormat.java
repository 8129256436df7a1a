/*
 * Describes the "html" format and turns its settings into an HtmlOutputFormatter, so it works only
 * on the output side. build always throws, while buildFormatter copies the Config fields into the
 * formatter's constructor. The extractor class that fills the type parameter has methods that do
 * nothing, and its run returns false without reading input.
 */
package com.daltetra.dip.formats.html;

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
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.warnings.WarningsContext;

public class HtmlFormat {

    public static final FormatMeta<FakeExtractor, Config> META = new FormatMeta<FakeExtractor, Config>() {
        @Override
        public String getType() {
            return "html";
        }

        @Override
        public String getLabel() {
            return "HTML";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            // This is an empty array: no parameters are described for this format, so Config's
            // fields are filled only from the params object the caller passes in.
            return new ParamDesc[] {};
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public FakeExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            throw new IllegalStateException("HTML format can only be used as an output formatter");
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            // The cast needs params to be a Config, as paramsClass declares; any other
            // FormatParams type throws ClassCastException. applyColoring is not handed to the
            // formatter, which receives its coloring through setColoring instead.
            final Config c = (Config) params;
            return new HtmlOutputFormatter(c.border, c.cssClasses, c.header, c.indentString, c.nullString,
                    c.doNotEscapeHtml);
        }

    };

    public static class Config implements FormatParams {
        public boolean applyColoring = false;
        public int border;
        public String cssClasses;
        public boolean header;
        /**
         * indentString and nullString default to empty, so a default Config writes the whole table
         * with no line breaks and writes null cells as empty td elements. Border 0 gives no border
         * attribute, and header false gives no thead.
         */
        public String indentString = "";
        public String nullString = "";
        public boolean doNotEscapeHtml;

        @Override
        public boolean getApplyColoring() {
            return this.applyColoring;
        }
    }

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
        public boolean run(StreamsInputSplit input, ProcessorOutput output, ColumnFactory columnFactory,
                RowFactory rowFactory) throws Exception {
            return false;
        }
    }

}
