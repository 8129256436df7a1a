/*
 * Command-line harness that reads tab-separated lines from standard input and maps them onto the
 * schema given on the command line. It then feeds them through a custom format's writer to
 * standard output. The writer receives the schema, then the header, then one format call per line,
 * then the footer, in that order, and try-with-resources closes it afterwards.
 */
package com.daltetra.dip.plugin.tools;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatOutput;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RunOutput extends RunBase {
    private final Schema schema;

    public RunOutput(CommandLine cmdLine, int formatClassPos) {
        super(cmdLine, formatClassPos);
        schema = SchemaFromCli.getSchema(cmdLine);
    }
    
    RunOutput(String formatClass, String classesDir, String jarFilePath, String libPath, Schema schema, String config, String pluginConfig) {
        super(formatClass, classesDir, jarFilePath, libPath, config, pluginConfig);
        this.schema = schema;
    }

    public void run() throws Exception {
        RFC4180CSVParser parser = new RFC4180CSVParser(
                new InputStreamLineReader(System.in, StandardCharsets.UTF_8), '\t');
        List<String> line = Lists.newArrayList();

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();

        // A schema is mandatory because input fields are mapped to columns purely by position;
        // this check runs before the format is loaded.
        if (schema == null) {
            throw new Exception("No schema specified");
        } 
        
        // columns follows the schema's column order, which decides which tab-separated field goes
        // into which column.
        List<Column> columns = Lists.newArrayList();
        for (SchemaColumn column : schema.getColumns()) {
            columns.add(cf.column(column.getName()));
        }

        CustomFormat format = getFormat();

        try (CustomFormatOutput writer = format.getWriter(config, pluginConfig)) {

            writer.setOutputSchema(schema);
            writer.header(cf, System.out);
            while (parser.next(line)) {
                Row row = rf.row();
                // Fields beyond the schema are dropped, and missing trailing fields leave their
                // columns unset. Example: with schema a,b,c the line "x\ty" sets only a=x and b=y,
                // and for "x\ty\tz\tw" the w is ignored.
                for (int i = 0; i < Math.min(line.size(), columns.size()); i++) {
                    row.put(columns.get(i), line.get(i));
                }
                // A fresh row is built for every line, so values never carry over from one line to
                // the next.
                writer.format(row, cf, System.out);
            }
            writer.footer(cf, System.out);
        }
        
    }

    public static void main(String[] args) throws Exception {
        RunBase.init();
        Options opts = new Options();
        fillOptions(opts);
        SchemaFromCli.fillOptions(opts);
        try {
            CommandLine cmdLine = new DefaultParser().parse(opts, args);
            // With no positional argument, only usage is printed and main returns normally; parse
            // errors exit with status 1.
            if (cmdLine.getArgs().length == 0) {
                usage(opts);
                return;
            }
            new RunOutput(cmdLine, 0).run();
        } catch (ParseException e) {
            e.printStackTrace();
            usage(opts);
            System.exit(1);
        }
    }

    private static void usage(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("test-output",
                "Test a format output on the standard input (read as tab-separated csv) "
                        + "and writes the output to the standard output",
                opts, "", true);
    }

}
