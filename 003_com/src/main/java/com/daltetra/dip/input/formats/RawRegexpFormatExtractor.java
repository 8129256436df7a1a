/*
 * Applies one regular expression to each trimmed line of a text stream and turns the capture
 * groups of the first match into a row of string columns. The columns are named by a
 * comma-separated list. The constructor checks that names, pattern and charset are non-blank,
 * splits the names, and compiles the pattern once. doExtractStream then reuses a single Matcher
 * for the whole stream. A line that does not match gives no row but a warning, and it still counts
 * toward limits and progress.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Apply regex on a file and extract capture groups in a tabular format.
 * As a consequence of the capture groups, all columns will be strings.
 */
public class RawRegexpFormatExtractor extends ArchiveCapableFormatExtractor{

    /**
     * charset has no default in the no-argument form, and the extractor constructor rejects it when
     * blank; the fixed layouts built with a pattern read UTF-8, as the other log layouts do.
     */
    public static class Config implements FormatParams {
        public Config() {
        }

        public Config(String pattern, String captureNames) {
            this.regex = pattern;
            this.captureNames = captureNames;
            this.charset = "utf-8";
        }

        public String charset;
        public String regex;
        public String captureNames;
    }

    public final static FormatMeta<RawRegexpFormatExtractor, Config> META = new FormatMeta<RawRegexpFormatExtractor, Config>() {

        @Override
        public String getType() {
            return "regexp";
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public RawRegexpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) throws CodedException {
            // Blank settings surface as a CodedException from the constructor.
            return new RawRegexpFormatExtractor((Config) params);
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            throw new NotImplementedException();
        }

        @Override
        public String getLabel() {
            return "Regular expression";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[]{
                    ParamDesc.string("regex", "Pattern"),
                    new ParamDesc("captureNames", "stringarray").withLabel("Capture names").withTooltip("Comma-separated list of captured column names"),
                    new ParamDesc("charset", "charset").withMandatory(false).withLabel("Charset"),
                    FormatFactory.getStandardCompressionMethods()
            };
        }
    };

    private final Config config;
    private final Pattern pattern;
    private final List<String> captureNames;

    public RawRegexpFormatExtractor(Config config) throws CodedException {
        // Each check fails with ERR_DATASET_INVALID_FORMAT_CONFIG and the field's label. They run
        // in this order, so a config missing everything reports "Capture names" first.
        ConfValidators.checkNotBlank(config.captureNames, DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Capture names");
        ConfValidators.checkNotBlank(config.regex, DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Pattern");
        ConfValidators.checkNotBlank(config.charset, DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Charset");

        this.config = config;
        // For example, "ip,date,url" gives three names, and the first three capture groups go to
        // those columns in that order.
        captureNames = Params.getFromCSVList(config.captureNames, "", ",");
        // An invalid expression fails here with the standard PatternSyntaxException rather than a
        // CodedException.
        pattern = Pattern.compile(config.regex);
    }

    /**
     * Uses its own new Matcher on the line as given, not trimmed, and reports whether the pattern
     * occurs anywhere in it.
     */
    public boolean find(String line) {
        // TODO: cache the matcher
        Matcher m = pattern.matcher(line);
        return m.find();
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf,
                                      RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();
        RowFactoryWithContextInfo rf = new RowFactoryWithContextInfo(rowFactory, isn);

        // Columns are resolved once per stream, in the order of the names.
        List<Column> columns = new ArrayList<>();
        for (String columnName : captureNames)
            columns.add(cf.column(columnName));

        // A leading BOM is stripped only when StringUtils.isUtf8 accepts the configured charset.
        if (StringUtils.isUtf8(config.charset)) {
            is = new BOMInputStream(is);
        }

        try(BufferedReader br = new BufferedReader(new InputStreamReader(is,config.charset))) {
            long nlines = 0;

            Matcher m = pattern.matcher("");
            while(true) {
                // The limit is checked against lines read so far, matched or not.
                if (!observer.checkLimit(nlines))
                    return false;
                String line = br.readLine();
                if (line == null)
                    break;
                // Trimming first means the anchors ^ and $ apply to the trimmed text, and leading
                // or trailing blanks never appear in captures.
                line = line.trim();
                m.reset(line);
                // find accepts a match anywhere in the line and only the first one is used. For
                // example, (\d+)-(\w+) on "  id 42-abc x" gives "42" and "abc".
                if(m.find()) {
                    Row r = rf.row();
                    // Group i+1 goes to column i. Groups beyond the number of names are not
                    // stored. A group that took no part in the match
                    // stores null.
                    for (int i = 0; i < Math.min(m.groupCount(), columns.size()); i++) {
                        String group = m.group(i+1);
                        r.put(columns.get(i), group);
                    }
                    out.emitRow(r);
                } else {
                    // The warning carries the whole trimmed line, and no row is emitted for it.
                    warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_LINE_DOES_NOT_PARSE, "Line did not parse: " + line, logger);
                }
                
                nlines++;
                if (nlines % 500 == 0) {
                    observer.onInterval(nlines);
                }
            }

            observer.onEnd(nlines);
            return true;
        }
    }

    private final DKULogger logger = DKULogger.getLogger("dku.input.regexp");
}
