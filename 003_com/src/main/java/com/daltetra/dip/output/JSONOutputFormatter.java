/*
 * Writes rows as a top-level JSON array that header opens and footer closes. When the config asks
 * for a header row, the column names become the array's first element.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.input.formats.AbstractJSONOutputFormatter;
import com.daltetra.dip.input.formats.JSONFormatConfig;

import java.io.Writer;

public class JSONOutputFormatter extends AbstractJSONOutputFormatter {

    public JSONOutputFormatter(JSONFormatConfig config) {
        super(config);
    }

    @Override
    public void header(ColumnFactory cf, Writer w) throws Exception {
        super.header(cf, w);
        jsonWriter.array();
        if (config.headerRow) {
            addColumnNamesRow();
        }
    }

    @Override
    public void footer(ColumnFactory cf, Writer w) throws Exception {
        super.footer(cf, w);
        jsonWriter.endArray();
    }
}
