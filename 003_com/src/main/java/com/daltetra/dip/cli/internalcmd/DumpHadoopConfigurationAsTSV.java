/*
 * Dumps every entry of a Hadoop Configuration to standard output as a two-column key/value TSV
 * table, using the program's own output formatter. Command-line arguments name extra resources
 * loaded into that Configuration, and the formatter writes a header, then one row per property,
 * then a footer.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class DumpHadoopConfigurationAsTSV {
    public static void main(String[] args) throws Exception {
        // The CSV format family is registered before the "tsv-excel-header" definition is looked
        // up and a formatter is built from it.
        FormatFactory.registerFormatType(CSVFormatExtractor.META);
        for (String arg : args) {
            // Each argument is added as a default resource before the Configuration below is
            // created, so its properties show up in the dump.
            Configuration.addDefaultResource(arg);
        }
        DatasetReadAPIUtils.FormatDef formatDef = DatasetReadAPIUtils.getFormatDef("tsv-excel-header", null);
        OutputFormatter formatter = FormatFactory.buildFormatter(DSSAuthCtx.newNone(), null, formatDef.formatMeta.getType(), formatDef.params);
        Schema schema = new Schema();
        schema.addColumn("key", Type.STRING);
        schema.addColumn("value", Type.STRING);
        formatter.setOutputSchema(schema);

        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRowFactory rf = new StreamRowFactory();
        Configuration conf = new Configuration();
        formatter.header(cf, System.out);
        // Iterating a Configuration yields each property as a name/value pair; every pair becomes
        // one row under the "key" and "value" columns.
        for (Map.Entry<String, String> kv : conf) {
            Row row = rf.row();
            row.put(cf.column("key"), kv.getKey());
            row.put(cf.column("value"), kv.getValue());
            formatter.format(row, cf, System.out);
        }
        formatter.footer(cf, System.out);
    }
}
