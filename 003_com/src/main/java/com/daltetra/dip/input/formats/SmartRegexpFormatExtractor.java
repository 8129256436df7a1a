/*
 * Parses text files line by line with a configured field-matching regular expression, giving one
 * output row per matching line. META.build turns the Config steps and autoAddSpace flag into a
 * RegexpFieldsMatcher. Its column names define the columns, and its exec splits each trimmed line
 * into values placed by position. Lines that do not match raise a bad-data warning instead of a
 * row, and this format has no output formatter.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.RegexpFieldsMatcher;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmartRegexpFormatExtractor extends ArchiveCapableFormatExtractor {
    public static class Config implements FormatParams {
        /**
         * Both fields are handed to RegexpFieldsBuilderFactory.build when META builds the
         * extractor.
         */
        public List<RegexpFieldsBuilderFactory.Step> steps = new ArrayList<>();
        public boolean autoAddSpace;
    }

    public static final FormatMeta<SmartRegexpFormatExtractor, Config> META = new FormatMeta<SmartRegexpFormatExtractor, Config>() {
        @Override
        public String getType() {
            return "regexp_fields";
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public SmartRegexpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            Config config = (Config) params;
            return new SmartRegexpFormatExtractor(
                    RegexpFieldsBuilderFactory.build(config.autoAddSpace, config.steps)
            );
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            throw new NotImplementedException();
        }

        @Override
        public String getLabel() {
            return "Regular expressions with fields";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
        }

        public ParamDesc[] getParams() {
            return new ParamDesc[]{
                    new ParamDesc("charset", "charset").withMandatory(false).withLabel("Charset"),
                    FormatFactory.getStandardCompressionMethods()
            };
        }
    };

    private final RegexpFieldsMatcher regexpFieldsBuilder;

    public SmartRegexpFormatExtractor(RegexpFieldsMatcher regexpFieldsBuilder) {
        this.regexpFieldsBuilder = regexpFieldsBuilder;
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();
        RowFactoryWithContextInfo rf = new RowFactoryWithContextInfo(rowFactory, isn);

        List<Column> columns = new ArrayList<>();
        // Columns are created once per stream in getColumnNames order, and value i from exec goes
        // to columns.get(i), so the two must line up.
        for (String columnName: regexpFieldsBuilder.getColumnNames()) {
            columns.add(cf.column(columnName));
        }

        // Counts every line read, matched or not. For example, three lines with one rejected emit
        // two rows but leave nlines at 3, and that count drives the limit, the progress interval
        // and onEnd.
        long nlines = 0;
        is = new BOMInputStream(is);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            while (true) {
                // Hitting the limit returns false at once, without calling onEnd.
                if (!observer.checkLimit(nlines)) return false;

                String line = br.readLine();
                if (line == null) {
                    observer.onEnd(nlines);
                    break;
                }
                // Leading and trailing whitespace is removed before matching, so the pattern sees
                // the line without it.
                line = line.trim();

                List<String> values = regexpFieldsBuilder.exec(line);
                if (values == null) {
                    // The rejected line is still counted below, and its full text goes into the
                    // warning.
                    warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, "Row does not parse " + line, logger);
                } else {
                    Row r = rf.row();
                    for (int i = 0; i < values.size(); i++) {
                        r.put(columns.get(i), values.get(i));
                    }
                    out.emitRow(r);
                }

                nlines++;
                if (nlines % 500 == 0) {
                    observer.onInterval(nlines);
                }
            }
        }

        // Reached only at end of stream, after onEnd.
        return true;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku");
}
