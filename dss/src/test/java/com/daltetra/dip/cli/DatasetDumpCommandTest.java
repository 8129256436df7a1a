/*
 * Sets up a data directory through DkuRunner, writes a CSV and the JSON config for project P1's
 * dataset people, whose path uses ${projectKey}, and runs dataset-dump and dataset-dump-schema.
 * The checks cover tab-separated quoted rows, standard output of a separate process with stderr
 * discarded, the --header, -l and -c options, and the schema output. A last check covers the error
 * for an unqualified name when no default project is set.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** dataset-dump and dataset-dump-schema on a managed filesystem dataset of CSV files, whose path names the project's key. */
public class DatasetDumpCommandTest {
    @TempDir
    Path dipHome;

    @Test
    public void dumpsRowsAndSchema() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        // The files sit at P1/people, which is where ${projectKey}/people resolves to.
        Path files = Files.createDirectories(dipHome.resolve("managed_datasets/P1/people"));
        Files.writeString(files.resolve("people.csv"), "name,age\nalice,31\nbob,42\ncarol,27\n");
        Path datasets = Files.createDirectories(dipHome.resolve("config/projects/P1/datasets"));
        // params.json goes in the project folder, one level above datasets, and supplies the key
        // the path expands with.
        Files.writeString(datasets.resolve("../params.json"), "{\"projectKey\": \"P1\"}");
        Files.writeString(datasets.resolve("people.json"), "{\"type\": \"Filesystem\", \"params\": {\"connection\": \"filesystem_managed\","
                + " \"path\": \"${projectKey}/people\", \"filesSelectionRules\": {\"mode\": \"ALL\"}}, \"formatType\": \"csv\","
                + " \"formatParams\": {\"style\": \"excel\", \"charset\": \"utf8\", \"separator\": \",\", \"parseHeaderRow\": true},"
                + " \"schema\": {\"columns\": [{\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"age\", \"type\": \"bigint\"}]}}");

        String all = dku.ok("dataset-dump", "P1.people");
        // The check uses contains because the captured output mixes the rows with the logs.
        assertTrue(all.contains("\"alice\"\t\"31\"\n\"bob\"\t\"42\"\n\"carol\"\t\"27\"\n"), all);
        // Redirected to a file, standard output holds the rows alone: the logs go to standard error
        ProcessBuilder redirected = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), DKU.class.getName(), "dataset-dump", "P1.people").redirectError(ProcessBuilder.Redirect.DISCARD);
        // The process gets the same environment as DkuRunner's runs.
        redirected.environment().putAll(dku.env);
        Process dump = redirected.start();
        assertEquals("\"alice\"\t\"31\"\n\"bob\"\t\"42\"\n\"carol\"\t\"27\"\n", new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // The options ask for a header, one row and only the age column.
        String head = dku.ok("dataset-dump", "--header", "-l", "1", "-c", "age", "P1.people");
        assertTrue(head.contains("\"age\"\n\"31\"\n"), head);
        // No other column and no second row may appear.
        assertFalse(head.contains("\"alice\"") || head.contains("\"42\""), head);

        // Whitespace is stripped so the JSON's layout does not matter.
        String schema = dku.ok("dataset-dump-schema", "P1.people").replaceAll("\\s", "");
        assertTrue(schema.contains("[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"bigint\"}]"), schema);

        // The name has no project key, and the environment sets no default project.
        ChildJvm jvm = dku.run("dataset-dump", "people");
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("No DKU_DEFAULT_PROJECT env variable"), jvm.output());
    }
}
