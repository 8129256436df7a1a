/*
 * Writes rows as a Python literal: a list of dicts whose booleans print as True/False and whose
 * doubles print through Double.toString, built with the JSON writer that the base formatter
 * supplies. header opens the list after the base header, addRow emits one dict per row in
 * outputSchema column order, and footer writes a newline to the underlying writer and then closes
 * the list. Optional indentation goes straight to originalWriter between JSON writer calls, so the
 * spaces and newlines fall between the tokens the JSON writer produces.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.AbstractJSONFormatConfig;
import com.daltetra.dip.input.formats.AbstractJSONOutputFormatter;
import com.daltetra.dip.input.formats.JSONFormatConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.json.JSONString;

public class PythonOutputFormatter extends AbstractJSONOutputFormatter {
    private final boolean indent;
    private final int indentSize;
    private final String baseIndent;

    public PythonOutputFormatter(AbstractJSONFormatConfig config) {
        this(config, false, 0);
    }

    public PythonOutputFormatter(boolean indent, int indentSize) {
        this(new JSONFormatConfig(), indent, indentSize);
    }

    public PythonOutputFormatter(AbstractJSONFormatConfig config, boolean indent, int indentSize) {
        super(config);
        this.indent = indent;
        this.indentSize = indentSize;
        // A negative indentSize leaves baseIndent empty, so indent mode still writes newlines but
        // no leading spaces; indentSize 4 gives four spaces for braces and eight for keys.
        if (indent && indentSize >= 0) {
            char[] baseIndentChar = new char[indentSize];
            Arrays.fill(baseIndentChar, ' ');
            baseIndent = new String(baseIndentChar);
        }
        else {
            baseIndent = "";
        }
    }

    @Override
    public void header(ColumnFactory cf, Writer w) throws Exception {
        super.header(cf, w);
        jsonWriter.array();
    }

    @Override
    public void footer(ColumnFactory cf, Writer w) throws Exception {
        super.footer(cf, w);
        // The newline goes out before endArray so the closing bracket starts on its own line.
        originalWriter.write("\n");
        jsonWriter.endArray();
    }

    @Override
    protected void addRow(Row row, ColumnFactory cf) {
        try {
            indentNewLine();
            indentObject();
            jsonWriter.object();
            indentNewLine();

            for (SchemaColumn cs : this.outputSchema.columns) {
                String value = row.get(cf.column(cs.getName()));
                Type type = cs.getType();
                indentKey();
                jsonWriter.key(cs.getName());
                indentValue();
                if (type.isNumeric()) {
                    // A null numeric value becomes integer 0 even in a double column, as does
                    // unparseable text in the catch below, so "abc" in a double column prints 0,
                    // not 0.0.
                    if (value == null) {
                        jsonWriter.value(0L);
                    } else {
                        try {
                            if (type.isInteger()) {
                                jsonWriter.value(Long.parseLong(value));
                            }
                            else {
                                // Text such as "1e400" parses to Infinity and so is written as
                                // 0.0.
                                Double doubleValue = Double.parseDouble(value);
                                // Infinite and NaN values are replaced by the number 0.0
                                if (Double.isFinite(doubleValue)) {
                                    // Wrapping the value in a JSONString makes the writer emit the
                                    // Double.toString text as it is, so 3.0 stays "3.0".
                                    jsonWriter.value(toPythonDouble(doubleValue));
                                }
                                else {
                                    jsonWriter.value(toPythonDouble(0.0));
                                }
                            }
                        } catch (NumberFormatException e) {
                            jsonWriter.value(0L);
                        }
                    }
                } else if (type == Type.BOOLEAN) {
                    // Boolean.parseBoolean gives false for null and for anything but a
                    // case-insensitive "true", so missing values print False.
                    jsonWriter.value(toPythonBoolean(Boolean.parseBoolean(value)));
                } else {
                    // Null and whitespace-only values are written as an empty string, so
                    // whitespace-only text is not kept.
                    if (StringUtils.isBlank(value)) {
                        jsonWriter.value("");
                    }
                    else {
                        jsonWriter.value(value);
                    }
                }
                indentNewLine();
            }

            indentObject();
            jsonWriter.endObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void indentNewLine() throws IOException {
        if (!indent)
            return;
        this.originalWriter.write("\n");
    }

    private void indentObject() throws IOException {
        if (!indent)
            return;
        this.originalWriter.write(baseIndent);
    }

    private void indentKey() throws IOException {
        if (!indent)
            return;
        // Keys get two indent units, one level deeper than the braces.
        this.originalWriter.write(baseIndent);
        this.originalWriter.write(baseIndent);
    }

    private void indentValue() throws IOException {
        if (!indent)
            return;
        this.originalWriter.write(" ");
    }

    /**
     * Double.toString gives forms such as "1.0E10", which Python reads as a float.
     */
    private JSONString toPythonDouble(final double value) {
        return () -> Double.toString(value);
    }

    private JSONString toPythonBoolean(final boolean value) {
        // Python's capitalised literals replace JSON's true and false.
        return () -> value ? "True" : "False";
    }
}
