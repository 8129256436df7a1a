/*
 * Packs the nested classes of this test into a jar in the data dir. It then runs test-format-input
 * and test-format-output with PipeFormat as the format, passing each run's data on stdin. Reading
 * turns pipe-separated lines into rows named after the given columns, which the command prints
 * tab-separated with a header. Writing takes tab-separated lines and prints them pipe-separated
 * with no header. The reader and writer get their schema through a setter and use it to map fields
 * to columns by position.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatInput;
import com.daltetra.dip.plugin.CustomFormatOutput;
import com.daltetra.dip.plugin.CustomFormatSchemaDetector;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** test-format-input and test-format-output on a format plugin of its own, in a jar, fed on stdin. */
public class TestFormatCommandsTest {
    @TempDir
    Path dipHome;

    @Test
    public void readsAndWritesThroughThePluginFormat() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        Path jar = dipHome.resolve("pipe.jar");
        // The folder or jar that holds the compiled test classes.
        Path classes = Path.of(PipeFormat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The filter takes only the nested classes (PipeFormat, Reader, Writer), not the outer
            // test class. listFiles returns null if the package folder is missing.
            for (File f : classes.resolve("com/daltetra/dip/cli").toFile().listFiles((d, n) -> n.startsWith("TestFormatCommandsTest$"))) {
                out.putNextEntry(new JarEntry("com/daltetra/dip/cli/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }

        // The input command takes single-dash options. age=BIGINT gives the second column a type,
        // and name keeps the default.
        String read = dku.runWithInput("a|1\nb|2\n", "test-format-input", PipeFormat.class.getName(), "-jarFile", jar.toString(), "-columns", "name,age=BIGINT").output();
        assertTrue(read.contains("name\tage\na\t1\nb\t2\n"), read);
        // The output command takes double-dash options, and its stdin is tab-separated.
        String written = dku.runWithInput("x\t10\ny\t20\n", "test-format-output", PipeFormat.class.getName(), "--jar-file", jar.toString(), "--columns", "name,age").output();
        assertTrue(written.contains("x|10\ny|20\n"), written);
    }

    /** Lines of fields separated by '|'. */
    public static class PipeFormat implements CustomFormat {
        /**
         * Both config objects are ignored, and every call returns a new reader.
         */
        public CustomFormatInput getReader(JsonObject admin, JsonObject user) {
            return new Reader();
        }

        public CustomFormatOutput getWriter(JsonObject admin, JsonObject user) {
            return new Writer();
        }

        public CustomFormatSchemaDetector getDetector(JsonObject admin, JsonObject user) {
            // No detector is offered, so the commands must be given their columns.
            return null;
        }
    }

    static class Reader implements CustomFormatInput {
        /**
         * Set by setSchema before run, and used to name each field by its position.
         */
        private Schema schema;

        public void setSchema(Schema schema, boolean forSchemaDetection) {
            this.schema = schema;
        }

        public void setWarningsContext(WarningsContext warnings) {
        }

        public void run(InputStreamWithContextInfo in, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in.getInputStream(), StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Row row = rf.row();
                // The pipe is escaped because split takes a regex. For example, a|1 gives [a, 1],
                // so name=a and age=1. A line with more fields than columns would throw
                // IndexOutOfBoundsException.
                String[] fields = line.split("\\|");
                for (int i = 0; i < fields.length; i++) {
                    row.put(cf.column(schema.getColumns().get(i).getName()), fields[i]);
                }
                out.emitRow(row);
            }
            // Called once, after the last line is read.
            out.lastRowEmitted();
        }

        public void close() {
        }
    }

    static class Writer implements CustomFormatOutput {
        /**
         * Set by setOutputSchema, which must come before the first format call.
         */
        private Schema schema;

        /**
         * Writes nothing, so the output has no header line, as the expected x|10 output shows.
         */
        public void header(ColumnFactory cf, OutputStream os) {
        }

        public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (SchemaColumn c : schema.getColumns()) {
                // The separator is added only before the second and later values. For example, the
                // row (x, 10) gives x|10.
                sb.append(sb.length() == 0 ? "" : "|").append(row.get(cf.column(c.getName())));
            }
            os.write((sb + "\n").getBytes(StandardCharsets.UTF_8));
        }

        public void footer(ColumnFactory cf, OutputStream os) throws Exception {
            // Flushes the stream after the last row so every written line reaches it.
            os.flush();
        }

        public void cancel(OutputStream os) {
        }

        public void setOutputSchema(Schema schema) {
            this.schema = schema;
        }

        public void setWarningsContext(WarningsContext warnings) {
        }

        public void close() {
        }
    }
}
