/*
 * Writes rows as a single JSON object. Its "columns" key holds the column-names row, and its
 * "rows" key holds an array that the rows are written into. header and footer must therefore wrap
 * every row write.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.input.formats.AbstractJSONFormatConfig;
import com.daltetra.dip.input.formats.AbstractJSONOutputFormatter;

import java.io.Writer;

public class JSONObjectOutputFormatter extends AbstractJSONOutputFormatter  {
    private static class JSONObjectFormatConfig extends AbstractJSONFormatConfig {
        JSONObjectFormatConfig() {
            super(true);
        }
    }

    public JSONObjectOutputFormatter() {
        super(new JSONObjectFormatConfig());
    }

    @Override
    public void header(ColumnFactory cf, Writer wr) throws Exception {
        super.header(cf, wr);
        jsonWriter.object().key("columns");
        addColumnNamesRow();
        jsonWriter.key("rows").array();
    }

    @Override
    public void footer(ColumnFactory cf, Writer wr) throws Exception {
        super.footer(cf, wr);
        // Closes the rows array first and then the outer object, the reverse of the order header
        // opened them in.
        jsonWriter.endArray().endObject();
    }
}
