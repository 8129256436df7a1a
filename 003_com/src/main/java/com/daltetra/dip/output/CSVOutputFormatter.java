package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows as CSV lines in the style of the config: UNIX quotes every non-empty field and
 * escapes quote and escape characters with the escape character; EXCEL quotes only fields that
 * need it and doubles quotes; ESCAPE_ONLY_NO_QUOTE escapes separators instead of quoting;
 * NO_ESCAPE_NO_QUOTE writes values as they are. Null and empty values give an empty field. The
 * columns are those of the output schema if one is set, else those of the column factory; a
 * header line of column names is written when the config has parseHeaderRow.
 */
public class CSVOutputFormatter extends StringOutputFormatter {

    private final CSVFormatConfig config;
    private Schema outputSchema;

    public CSVOutputFormatter(CSVFormatConfig config) {
        super(config.charset);
        this.config = config;
    }

    @Override
    public void setOutputSchema(Schema outSchema) {
        this.outputSchema = outSchema;
    }

    private List<Column> outputColumns(ColumnFactory cf) {
        List<Column> ret = new ArrayList<>();
        if (outputSchema != null) {
            for (SchemaColumn sc : outputSchema.getColumns()) {
                ret.add(cf.column(sc.getName()));
            }
        } else {
            for (Column c : cf.columns()) {
                ret.add(c);
            }
        }
        return ret;
    }

    @Override
    public void header(ColumnFactory cf, Writer wr) throws Exception {
        if (!config.parseHeaderRow) {
            return;
        }
        int i = 0;
        for (Column c : outputColumns(cf)) {
            if (i++ > 0) {
                wr.append(config.getSeparatorChar());
            }
            appendFieldToLine(wr, c.getName());
        }
        wr.append('\n');
    }

    @Override
    public void format(Row row, ColumnFactory cf, Writer wr) throws Exception {
        int i = 0;
        for (Column c : outputColumns(cf)) {
            if (i++ > 0) {
                wr.append(config.getSeparatorChar());
            }
            appendFieldToLine(wr, row.get(c));
        }
        wr.append('\n');
    }

    @Override
    public void footer(ColumnFactory cf, Writer wr) throws Exception {
    }

    @Override
    public void cancel(OutputStream os) throws Exception {
    }

    /** Appends one field, formatted in the style of the config, without separator. */
    public void appendFieldToLine(Writer wr, String value) throws IOException {
        CSVFormatConfig.CSVStyle style = config.style == null ? CSVFormatConfig.CSVStyle.EXCEL : config.style;
        switch (style) {
            case UNIX:
                appendUNIXStyle(wr, value, config.getSeparatorChar(), config.getQuoteChar(), config.getEscapeChar());
                break;
            case ESCAPE_ONLY_NO_QUOTE:
                appendEscapeOnlyStyle(wr, value, config.getSeparatorChar(), config.getEscapeChar());
                break;
            case NO_ESCAPE_NO_QUOTE:
                if (value != null) {
                    wr.append(value);
                }
                break;
            default:
                appendExcelStyle(wr, value, config.getSeparatorChar(), config.getQuoteChar());
        }
    }

    /** Quotes a non-empty value; quote and escape characters inside are preceded by escape. */
    public static void appendUNIXStyle(Writer wr, String value, char separator, char quote, char escape) throws IOException {
        if (value == null || value.isEmpty()) {
            return;
        }
        wr.append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == quote || c == escape) {
                wr.append(escape);
            }
            wr.append(c);
        }
        wr.append(quote);
    }

    /** Quotes the value only if it holds a separator, quote or line break; quotes are doubled. */
    public static void appendExcelStyle(Writer wr, String value, char separator, char quote) throws IOException {
        if (value == null || value.isEmpty()) {
            return;
        }
        boolean needsQuotes = false;
        for (int i = 0; i < value.length() && !needsQuotes; i++) {
            char c = value.charAt(i);
            needsQuotes = c == separator || c == quote || c == '\n' || c == '\r';
        }
        if (!needsQuotes) {
            wr.append(value);
            return;
        }
        wr.append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == quote) {
                wr.append(quote);
            }
            wr.append(c);
        }
        wr.append(quote);
    }

    private static void appendEscapeOnlyStyle(Writer wr, String value, char separator, char escape) throws IOException {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == separator || c == escape || c == '\n' || c == '\r') {
                wr.append(escape);
            }
            wr.append(c);
        }
    }
}
