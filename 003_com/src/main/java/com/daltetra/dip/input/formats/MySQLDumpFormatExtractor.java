/*
 * Extracts rows from the INSERT statements for one configured table in a MySQL text dump. Lines
 * are read one at a time, and only lines that start with an INSERT INTO for that table are parsed.
 * The table name must be quoted with a double quote or a backtick. Each parenthesized tuple after
 * VALUES becomes one row, with columns named col_0, col_1 and so on by position. Values are quoted
 * strings, unescaped for a few sequences, numbers, or NULL.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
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
import com.daltetra.dip.utils.NotImplementedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MySQLDumpFormatExtractor extends ArchiveCapableFormatExtractor {

    public static class Config implements FormatParams {
        public Config(){}
        
        public Config(String table) {
            this.table = table;
        }

        public String table;
        public String charset = "utf8";
    }

    public final static FormatMeta<MySQLDumpFormatExtractor, Config> META = new FormatMeta<MySQLDumpFormatExtractor, Config>() {

        @Override
        public String getType() {
            return "mysql_dump";
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public MySQLDumpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            return new MySQLDumpFormatExtractor((Config) params);
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            throw new NotImplementedException();
        }

        @Override
        public String getLabel() {
            return "MySQL dump";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
                    ParamDesc.string("table", "Table").withMandatory(true),
                    ParamDesc.string("charset", "Charset").withMandatory(false),
                    FormatFactory.getStandardCompressionMethods()
            };
        }
    };

    private Config config;

    public MySQLDumpFormatExtractor(Config config) {
        // Basic sanity checks on the configuration
        if (config == null || StringUtils.isBlank(config.table)) {
            throw new IllegalArgumentException("Missing 'table' argument in MySQL Dump format");
        }
        this.config = config;
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf,
                                      RowFactory rf, ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();

        long nlines = 0;

        // RegExp to read <"value"|value|NULL>
        Pattern linePattern = Pattern.compile("([\"'])((?:\\\\.|(?!\\1).)*+)\\1|(-?(?:\\d|\\.)++)|(NULL)");

        // RegExp to find the start of sql insert statement for the specified table
        Pattern insertPattern = Pattern.compile("^INSERT INTO ([\"`])" + Pattern.quote(config.table) + "\\1 VALUES ");

        logger.info("MySQL dump, starting to process one stream");
        // Both matchers are built once on empty text and reset for each line. In linePattern,
        // group 1 is the opening quote and group 2 is the string body, where a backslash pair
        // counts as one unit and the possessive quantifier stops backtracking. Group 3 is a run of
        // digits and dots with an optional minus sign, and group 4 is NULL. insertPattern is
        // anchored at line start, matches the table name literally, and requires the same quote on
        // both sides, so a lowercase statement does not match.
        Matcher lineMatcher = linePattern.matcher("");
        Matcher insertMatcher = insertPattern.matcher("");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, config.charset))) {
            // lineIdx counts every line read, including lines that are not inserts, and that count
            // is what checkLimit receives.
            int lineIdx = 0;
            while (true) {
                if (!observer.checkLimit(lineIdx))
                    return false;
                String line = reader.readLine();
                if (line == null)
                    break;
                lineIdx++;
                // Check if we are inside a insert statement for the specified table.
                if (!insertMatcher.reset(line).find())
                    continue;

                lineMatcher.reset(line);
                // Parsing starts right after "VALUES ", where the first '(' must sit.
                int pos = insertMatcher.end();
                // Parses one parenthesized tuple of values per iteration
                while (pos < line.length()) {
                    Row row = rf.row();

                    if (line.charAt(pos) != '(')
                        throw new IOException("Failed to parse MySQL dump");
                    pos++;
                    int colIdx = 0;
                    boolean tupleClosed = false;
                    // Eats all the values until next expected character is ')'
                    while (lineMatcher.find(pos)) {
                        // An empty quoted string gives group 2 as "" and is stored as an empty
                        // value. NULL matches only group 4, so neither branch stores anything and
                        // the column is left unset, though colIdx still advances. For example,
                        // (1,'a\'b',NULL) gives col_0 "1", col_1 "a'b", and no col_2.
                        if (lineMatcher.group(2) != null) {
                            // String value
                            String val = lineMatcher.group(2);
                            // Only \', \\, \n and \r are unescaped. Any other backslash sequence is
                            // stored as written.
                            if (val.indexOf('\\') >= 0) {
                                // TODO: take all other escaping rules in account
                                val = unescape(val);
                            }
                            row.put(cf.column("col_" + colIdx), val);
                        }
                        else if (lineMatcher.group(3) != null) {
                            // Numeric value
                            row.put(cf.column("col_" + colIdx), lineMatcher.group(3));
                        }
                        pos = lineMatcher.end();
                        colIdx++;
                        // The separator must follow the value directly; a space before a comma or
                        // ')' falls into the error branch.
                        if (line.charAt(pos) == ',') {
                            pos++;
                        }
                        else if (line.charAt(pos) == ')') {
                            pos++;
                            tupleClosed = true;
                            break;
                        }
                        else {
                            throw new IOException();
                        }
                    }
                    // Running out of values before a ')' is found means the tuple was never
                    // closed, which is also a parse failure.
                    if (!tupleClosed) {
                        throw new IOException();
                    }

                    out.emitRow(row);
                    nlines++;
                    if (nlines % 500 == 0) {
                        observer.onInterval(nlines);
                    }

                    // After a tuple, next expected character is ',' (another tuple) or ';' (end of statement)
                    if (line.charAt(pos) == ',') {
                        pos++;
                    }
                    else if (line.charAt(pos) == ';') {
                        break;
                    }
                    else {
                        throw new IOException("Failed to parse MySQL dump at line " + lineIdx + " pos " + pos);
                    }
                }
            }
            // nlines here is the number of rows emitted, not the number of lines read.
            observer.onEnd(nlines);
            return true;
        }
    }

    /**
     * Works in one pass and always consumes a backslash together with the next character, so "\\'"
     * is read as an escaped backslash followed by a quote. For example, it\'s\\ok becomes it's\ok,
     * and x\ty stays x\ty. A single backslash at the very end has no following character and is
     * copied as is.
     */
    private static String unescape(String val) {
        StringBuilder sb = new StringBuilder(val.length());
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c == '\\' && i + 1 < val.length()) {
                char n = val.charAt(i + 1);
                if (n == '\'' || n == '\\') { sb.append(n); i++; continue; }
                if (n == 'n') { sb.append('\n'); i++; continue; }
                if (n == 'r') { sb.append('\r'); i++; continue; }
                sb.append(c).append(n);
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static Logger logger = Logger.getLogger("dku.format.mysql");
}
