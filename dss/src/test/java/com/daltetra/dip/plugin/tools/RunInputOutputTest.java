/*
 * Runs the RunInput and RunOutput tools in child JVMs with a format plugin defined here, feeds
 * each one text on standard input, and checks what it prints. RunInput parses the input with the
 * plugin's reader and prints the rows it gets. RunOutput takes tab-separated rows on standard
 * input and writes them with the plugin's writer, configured through --config.
 */
package com.daltetra.dip.plugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatInput;
import com.daltetra.dip.plugin.CustomFormatOutput;
import com.daltetra.dip.plugin.CustomFormatSchemaDetector;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin format testers read standard input through a format plugin's reader, and write rows through its writer. */
public class RunInputOutputTest {
    /**
     * A fresh empty directory for each test, given to both tools as --classes-dir.
     */
    @TempDir
    Path pluginClasses;

    /** The format plugin under test: "key=value;key=value" lines; its configuration gives the writer's separator. */
    public static class KeyValueFormat implements CustomFormat {
        @Override
        public CustomFormatInput getReader(JsonObject config, JsonObject pluginConfig) {
            return new CustomFormatInput() {
                public void setSchema(Schema schema, boolean forSchemaDetection) {
                }

                public void setWarningsContext(WarningsContext warnings) {
                }

                // Each line becomes one row. Each ";"-separated pair names its column with the
                // text before the first "=" and gives it the text after that, up to any second
                // "="; a pair with no "=" throws ArrayIndexOutOfBoundsException.
                public void run(InputStreamWithContextInfo in, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        Row row = rf.row();
                        for (String pair : line.split(";")) {
                            row.put(cf.column(pair.split("=")[0]), pair.split("=")[1]);
                        }
                        out.emitRow(row);
                    }
                }

                public void close() {
                }
            };
        }

        @Override
        public CustomFormatOutput getWriter(JsonObject config, JsonObject pluginConfig) {
            // Read once when the writer is made, so the config must carry a "separator" string.
            String separator = config.get("separator").getAsString();
            return new CustomFormatOutput() {
                private final List<String> names = new ArrayList<>();

                public void setOutputSchema(Schema schema) {
                    // Keeps the schema's column names in order; they are used only for the header.
                    schema.getColumns().forEach(c -> names.add(c.getName()));
                }

                public void header(ColumnFactory cf, OutputStream os) throws Exception {
                    // The header line is "#" followed by the names joined by the separator, for
                    // example "#x|y".
                    os.write(("#" + String.join(separator, names) + "\n").getBytes(StandardCharsets.UTF_8));
                }

                public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
                    List<String> pairs = new ArrayList<>();
                    // Pairs follow the column factory's columns, not the names kept from the
                    // schema; a value the row lacks prints as "null" through string concatenation.
                    for (Column c : cf.columns()) {
                        pairs.add(c.getName() + "=" + row.get(c));
                    }
                    os.write((String.join(separator, pairs) + "\n").getBytes(StandardCharsets.UTF_8));
                }

                public void footer(ColumnFactory cf, OutputStream os) {
                }

                public void cancel(OutputStream os) {
                }

                public void setWarningsContext(WarningsContext warnings) {
                }

                public void close() {
                }
            };
        }

        @Override
        public CustomFormatSchemaDetector getDetector(JsonObject config, JsonObject pluginConfig) {
            return null;
        }
    }

    /**
     * Starts the tool's main class in a child JVM, writes stdin and closes the stream so the
     * tool's input ends. It then waits up to 60 seconds and requires exit code 0, showing the
     * output on failure.
     */
    private String run(Class<?> tool, String stdin, String... args) throws Exception {
        ChildJvm jvm = ChildJvm.start(Map.of(), tool.getName(), args);
        try (OutputStream os = jvm.process.getOutputStream()) {
            os.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(jvm.process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, jvm.process.exitValue(), jvm.output());
        return jvm.output();
    }

    @Test
    public void readsAndWritesThroughTheFormatPlugin() throws Exception {
        String read = run(RunInput.class, "a=1;b=2\na=3;c=4\n", "--classes-dir", pluginClasses.toString(), KeyValueFormat.class.getName());
        // The second input line brings a new column c: it is announced, the header is printed
        // again with three columns, and b is empty for that row. Only the end of the output is
        // checked, since earlier output may come before it.
        assertTrue(read.endsWith(">>>> new column : a\n>>>> new column : b\na\tb\n1\t2\n>>>> new column : c\na\tb\tc\n3\t\t4\n"), read);

        String written = run(RunOutput.class, "1\t2\n5\n", KeyValueFormat.class.getName(), "--classes-dir", pluginClasses.toString(),
                "--config", "{\"separator\": \"|\"}", "--columns", "x,y");
        // The input row "5" gives only x, so y is written as null.
        assertTrue(written.endsWith("#x|y\nx=1|y=2\nx=5|y=null\n"), written);
    }
}
