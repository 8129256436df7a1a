/*
 * Command-line harness that runs a custom format's reader over standard input and prints the
 * parsed rows to standard output as tab-separated text. main parses the options and builds a
 * RunInput whose schema comes from the same command line, then calls run. run gets the format and
 * shares one stream column factory between the reader and the printing output, so columns the
 * reader creates become visible to the printer as rows arrive. The printed header can therefore
 * grow mid-stream.
 */
package com.daltetra.dip.plugin.tools;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatInput;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RunInput extends RunBase {
    /**
     * This may be null when no schema options were given, in which case run skips setSchema.
     */
    private final Schema schema;

    public RunInput(CommandLine cmdLine, int formatClassPos) {
        super(cmdLine, formatClassPos);
        schema = SchemaFromCli.getSchema(cmdLine);
    }
    RunInput(String formatClass, String classesDir, String jarFilePath, String libPath, Schema schema, String config, String pluginConfig) {
        super(formatClass, classesDir, jarFilePath, libPath, config, pluginConfig);
        this.schema = schema;
    }

    /**
     * Prints each row the reader emits. columns keeps every column seen so far in first-seen
     * order, and columnNames makes the membership test one lookup per column.
     */
    private static class SystemOutProcessorOutput extends SinkProcessorOutput {
        private final ColumnFactory cf;
        private final List<Column> columns = Lists.newArrayList();
        private final Set<String> columnNames = Sets.newHashSet();
        
        SystemOutProcessorOutput(ColumnFactory cf) {
            this.cf = cf;
        }
        
        /**
         * Before printing a row, any column newly present in the factory is appended and the whole
         * header is printed again. Example: rows over a,b print "a\tb" once; when c first appears,
         * ">>>> new column : c" and then "a\tb\tc" are printed, and earlier rows are not printed
         * again.
         */
        public void emitRow(Row row) throws Exception {
            boolean schemaChanged = false;
            for (Column column : cf.columns()) {
                if (!columnNames.contains(column.getName())) {
                    columnNames.add(column.getName());
                    columns.add(column);
                    System.out.println(">>>> new column : "+column.getName());
                    schemaChanged = true;
                }
            }
            if (schemaChanged) {
                List<String> colNameList = Lists.newArrayList();
                for(Column column : columns) {
                    colNameList.add(column.getName());
                }
                System.out.println(Joiner.on("\t").join(colNameList));
            }
            
            List<String> values = Lists.newArrayList();
            for (Column column : columns) {
                // A column with no value in this row prints as an empty field, which keeps the
                // fields aligned with the header.
                String value = row.get(column);
                if (value != null) {
                    values.add(value);
                } else {
                    values.add("");
                }
            }
            System.out.println(Joiner.on("\t").join(values));
        }
    }

    public void run() throws Exception {
        CustomFormat format = getFormat();

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        ProcessorOutput out = new SystemOutProcessorOutput(cf);

        // try-with-resources closes the reader even when run throws.
        try (CustomFormatInput reader = format.getReader(config, pluginConfig)) {
            if (schema != null) {
                reader.setSchema(schema, true);
            }
            // Standard input is labelled "stdin" in both name arguments, and the supplier passed
            // last always returns 0.
            reader.run(new InputStreamWithContextInfo(System.in, "stdin", "stdin", null, () -> 0L), out, cf, rf);
        }
    }

    public static void main(String[] args) throws Exception {
        // The raw arguments are echoed, joined by "\", \"", before any parsing.
        System.out.println(Joiner.on("\", \"").join(args));
        System.out.println();
        RunBase.init();
        Options opts = new Options();
        fillOptions(opts);
        SchemaFromCli.fillOptions(opts);
        try {
            CommandLine cmdLine = new DefaultParser().parse(opts, args);
            // With no positional argument, only usage is printed and main returns normally. A
            // ParseException prints its trace and the usage, then exits with status 1; other
            // exceptions propagate out of main.
            if (cmdLine.getArgs().length == 0) {
                usage(opts);
                return;
            }
            new RunInput(cmdLine, 0).run();
        } catch (ParseException e) {
            e.printStackTrace();
            usage(opts);
            System.exit(1);
        }
    }

    private static void usage(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("test-input",
                "Test a format input on the standard input and writes the result to the standard output",
                opts, "", true);
    }

}
