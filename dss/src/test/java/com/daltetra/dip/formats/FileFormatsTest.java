/*
 * Starts one backend process for the whole class in a temp dir, then creates project FMT, an HDFS
 * connection on the local filesystem and a project API key. Tests upload or write files in many
 * formats and read them back through the public API as Excel-style TSV without a header. upload
 * creates an UploadedFiles dataset and posts one multipart file, and read fetches its data. detect
 * runs the backend's format test or detection as a future and polls it until a result appears.
 * runScenario writes a scenario into the project config, starts it and polls the job list. All
 * tests share the static backend and project, and each uses its own dataset, recipe and scenario
 * names.
 */
package com.daltetra.dip.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file formats that the backend reads and writes, on files of the test's own: uploaded files read through the
 * public API with a project key, the backend's format detection (run in the future kernel), datasets written in
 * each writable format by a job of the job kernel, a plugin's Java format, and a malformed file of each format giving
 * that format's error.
 */
class FileFormatsTest {
    /**
     * The temp dir is static and shared by every test. The backend's home is tmp/dss, and the
     * Hadoop root and source folders sit beside it.
     */
    @TempDir
    static Path tmp;
    static BackendProcess backend;
    static String key;
    /**
     * The expected TSV for the three-column sample, id int, name string and amount double. "20"
     * stays without a decimal for the text formats read here.
     */
    static final String ROWS = "1\tAnn\t10.5\n2\tBob\t20\n";
    static final String COLUMNS = "[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]";

    @BeforeAll
    static void start() throws Exception {
        // Climbs from the working dir until a parent contains 003_com, then points at its
        // src/main/bin for the job and future kernel launchers.
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        bin = bin.resolve("003_com/src/main/bin");
        // The test classpath goes to the kernels through CLASSPATH, and JAVA_TOOL_OPTIONS is
        // picked up by every JVM started with this environment.
        backend = BackendProcess.start(Files.createDirectories(tmp.resolve("dss")), Map.of("DKUJEKBIN", bin.resolve("jek").toString(),
                "DKUFEKBIN", bin.resolve("fek").toString(), "CLASSPATH", System.getProperty("java.class.path"),
                "JAVA_TOOL_OPTIONS", "-Xmx2g --add-opens=java.base/java.net=ALL-UNNAMED"));
        assertEquals(200, backend.post("api/projects/create", "projectKey=FMT&name=Formats").statusCode());
        // Parquet, ORC, SequenceFile and RCFile go through Hadoop: an HDFS connection on Hadoop's local filesystem
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"hadoop_local\",\"type\":\"HDFS\","
                + "\"params\":{\"root\":\"" + Files.createDirectories(tmp.resolve("hadoop")).toUri() + "\"}}")).statusCode());
        HttpResponse<String> created = backend.post("api/admin/publicapi/create-project-api-key",
                "key=" + enc("{\"projectKey\":\"FMT\",\"label\":\"formats\",\"projectPrivileges\":{\"admin\":true}}"));
        // The key is later sent by call as the Basic user name with an empty password.
        key = JsonParser.parseString(created.body()).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Every public API request of the tests goes through this builder, scoped to project FMT.
     */
    static HttpRequest.Builder call(String path) {
        return HttpRequest.newBuilder(backend.uri("publicapi/projects/FMT/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes()));
    }

    /** Creates a dataset through the public API, after its recipe is written by hand: the save refreshes the project's flow graph */
    static void createDataset(String name, String json) throws Exception {
        // json.substring(1) drops the caller's opening brace so projectKey and name are spliced
        // into the same object. Callers must pass text that starts with "{".
        HttpResponse<String> r = backend.send(call("datasets/").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"projectKey\":\"FMT\",\"name\":\"" + name + "\"," + json.substring(1))));
        assertEquals(200, r.statusCode(), r.body());
    }

    /** An uploaded-files dataset of the format, holding one file */
    static void upload(String name, String formatType, String formatParams, String columns, String fileName, byte[] content) throws Exception {
        // The dataset is created with its format and schema first, and the file is uploaded into
        // it afterwards.
        HttpResponse<String> r = backend.send(call("datasets/").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                "{\"projectKey\":\"FMT\",\"name\":\"" + name + "\",\"type\":\"UploadedFiles\",\"params\":{\"uploadConnection\":\"filesystem_managed\"},"
                        + "\"formatType\":\"" + formatType + "\",\"formatParams\":" + formatParams + ",\"schema\":{\"columns\":" + columns + "}}")));
        assertEquals(200, r.statusCode(), r.body());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A hand-built multipart body with boundary "b" and a single "file" part. The content
        // bytes must not contain the boundary line.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        r = backend.send(call("datasets/" + name + "/uploaded/files").header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        assertEquals(200, r.statusCode(), r.body());
    }

    static String read(String name) throws Exception {
        // tsv-excel-noheader gives tab-separated rows without a header, with Excel-style quoting,
        // as avroRecordInAStringColumn shows.
        HttpResponse<String> r = backend.send(call("datasets/" + name + "/data/?format=tsv-excel-noheader"));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Text overload: names the file after the dataset with .txt, uploads it and returns what
     * reading it gives.
     */
    static String upload(String name, String formatType, String formatParams, String columns, String text) throws Exception {
        upload(name, formatType, formatParams, columns, name + ".txt", text.getBytes(StandardCharsets.UTF_8));
        return read(name);
    }

    /** The backend's format test of the dataset (its own format), or its format detection, as the dataset screen runs it */
    static JsonObject detect(String name, boolean detect) throws Exception {
        String dataset = backend.send(call("datasets/" + name)).body();
        // The dataset's own JSON, fetched just before, is sent as data. detectPossibleFormats
        // false tests that format, and true asks the backend to detect one.
        HttpResponse<String> r = backend.post("api/datasets/test-and-detect-format", "projectKey=FMT&detectPossibleFormats=" + detect + "&data=" + enc(dataset));
        JsonObject f = JsonParser.parseString(r.body()).getAsJsonObject();
        // The first answer is a future. Polls get-update with its jobId every 300 ms, for at most
        // five minutes, until the object has a "result".
        for (long deadline = System.currentTimeMillis() + 300_000; !f.has("result"); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the detection did not end: " + f);
            Thread.sleep(300);
            r = backend.post("api/futures/get-update", "futureId=" + f.get("jobId").getAsString());
            assertEquals(200, r.statusCode(), r.body());
            f = JsonParser.parseString(r.body()).getAsJsonObject();
        }
        return f.getAsJsonObject("result").getAsJsonObject("format");
    }

    static String columnNames(JsonObject format) {
        StringBuilder sb = new StringBuilder();
        // Joins the names of the format's table headers with commas, with no separator before the
        // first.
        for (var h : format.getAsJsonObject("table").getAsJsonArray("headers")) sb.append(sb.length() == 0 ? "" : ",").append(h.getAsJsonObject().get("name").getAsString());
        return sb.toString();
    }

    @Test
    void textAndLogFormats() throws Exception {
        // Offsets 0,2,8 cut "1 Ann   10.5" into "1 ", "Ann   " and "10.5". The expected ROWS show
        // the values with their padding gone.
        assertEquals(ROWS, upload("fixed", "fixed", "{\"offsets\":\"0,2,8\",\"charset\":\"utf8\"}", COLUMNS, "1 Ann   10.5\n2 Bob   20\n"));
        // The Java literal "\\\\d" becomes "\\d" in JSON and \d in the regex. Each of the three
        // groups is named by captureNames.
        assertEquals(ROWS, upload("regexp", "regexp", "{\"regex\":\"(\\\\d+);(\\\\w+);([0-9.]+)\",\"captureNames\":\"id,name,amount\",\"charset\":\"utf8\"}",
                COLUMNS, "1;Ann;10.5\n2;Bob;20\n"));
        assertEquals("first line\nsecond line\n", upload("lines", "line", "{\"charset\":\"utf8\"}", "[{\"name\":\"line\",\"type\":\"string\"}]", "first line\nsecond line\n"));
        // a MySQL dump's columns are positional
        assertEquals("1\tAnn\t10.50\n2\tBob\t20.00\n", upload("dump", "mysql_dump", "{\"table\":\"customers\",\"charset\":\"utf8\"}",
                "[{\"name\":\"col_0\",\"type\":\"int\"},{\"name\":\"col_1\",\"type\":\"string\"},{\"name\":\"col_2\",\"type\":\"double\"}]",
                "CREATE TABLE `customers` (`id` int, `name` varchar(20), `amount` decimal(10,2));\nINSERT INTO `customers` VALUES (1,'Ann',10.50),(2,'Bob',20.00);\n"));
        // The syslog line is split into date, host, process and message, with the colon after the
        // process dropped.
        assertEquals("Oct 11 22:14:15\tmyhost\tsshd[123]\tAccepted password for ann\n", upload("syslog", "syslog", "{}",
                "[{\"name\":\"date\",\"type\":\"string\"},{\"name\":\"host\",\"type\":\"string\"},{\"name\":\"process\",\"type\":\"string\"},{\"name\":\"message\",\"type\":\"string\"}]",
                "Oct 11 22:14:15 myhost sshd[123]: Accepted password for ann\n"));

        // compressed and archived files are read through the format of their content
        String csv = "{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (var out = new java.util.zip.GZIPOutputStream(gz)) {
            out.write("id,name,amount\n1,Ann,10.5\n2,Bob,20\n".getBytes(StandardCharsets.UTF_8));
        }
        upload("gzipped", "csv", csv, COLUMNS, "c.csv.gz", gz.toByteArray());
        // Unlike the plain-text formats above, the CSV read gives the double 20 as "20.0".
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", read("gzipped"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (var out = new java.util.zip.ZipOutputStream(zip)) {
            for (String[] e : new String[][] {{"a.csv", "id,name,amount\n1,Ann,10.5\n"}, {"b.csv", "id,name,amount\n2,Bob,20\n"}}) {
                out.putNextEntry(new java.util.zip.ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The zip holds two CSV files, each with its own header. The expected result is one row
        // from each, in entry order, with both headers skipped.
        upload("zipped", "csv", csv, COLUMNS, "c.zip", zip.toByteArray());
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", read("zipped"));

        // an Apache access log uploaded as CSV is detected as what it is, with the layout's columns and types
        upload("access", "csv", "{}", "[]", "access.log", ("127.0.0.1 - frank [10/Oct/2000:13:55:36 -0700] \"GET /a.gif HTTP/1.0\" 200 2326 "
                + "\"http://www.example.com/start.html\" \"Mozilla/4.08\"\n").getBytes(StandardCharsets.UTF_8));
        // Uploaded as CSV with empty params and schema, then detected with detectPossibleFormats
        // true.
        JsonObject access = detect("access", true);
        assertEquals("apache_combined", access.get("type").getAsString());
        assertEquals("ip,user,apache_time,request,http_code,http_len,referer,user_Agent", columnNames(access));
        // Header 4 is http_code, which detection types as LongMeaning.
        assertEquals("LongMeaning", access.getAsJsonObject("table").getAsJsonArray("headers").get(4).getAsJsonObject()
                .getAsJsonObject("selectedType").get("name").getAsString());
    }

    @Test
    void mysqlDumpKeepsTheSignOfNumbers() throws Exception {
        // The sign of -3 in the INSERT values must survive the read.
        assertEquals("-3\tAnn\n4\tBob\n", upload("dumpsigned", "mysql_dump", "{\"table\":\"customers\",\"charset\":\"utf8\"}",
                "[{\"name\":\"col_0\",\"type\":\"int\"},{\"name\":\"col_1\",\"type\":\"string\"}]",
                "INSERT INTO `customers` VALUES (-3,'Ann'),(4,'Bob');\n"));
    }

    @Test
    void sasGeoJSONAndDeltaFiles() throws Exception {
        // made by ReadStat 1.1.8 (a Stata file of the three columns converted to sas7bdat), the size of its column text block set
        // to the block's stored length, which that version writes short
        byte[] sas = FileFormatsTest.class.getResourceAsStream("customers.sas7bdat").readAllBytes();
        upload("sas", "sas", "{}", COLUMNS, "customers.sas7bdat", sas);
        assertEquals(ROWS, read("sas"));
        // Testing the sas dataset's own format returns the three column names from the file.
        assertEquals("id,name,amount", columnNames(detect("sas", false)));

        upload("places", "geojson", "{}", "[{\"name\":\"the_geom\",\"type\":\"geopoint\"},{\"name\":\"name\",\"type\":\"string\"}]", "places.geojson",
                ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.35,48.85]},"
                        + "\"properties\":{\"name\":\"Ann\"}}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals("POINT (2.35 48.85)\tAnn\n", read("places"));

        // a folder with a Delta log is detected as Delta Lake, whose reading is left to Spark
        Path delta = Files.createDirectories(tmp.resolve("delta/_delta_log"));
        Files.writeString(delta.resolve("00000000000000000000.json"), "{\"protocol\":{\"minReaderVersion\":1,\"minWriterVersion\":2}}\n");
        Files.writeString(delta.resolveSibling("part-0.parquet"), "");
        Files.writeString(backend.dipHome.resolve("config/projects/FMT/datasets/lake.json"), "{\"type\":\"Filesystem\",\"managed\":false,\"params\":"
                + "{\"connection\":\"filesystem_root\",\"path\":\"" + delta.getParent() + "\"},\"formatType\":\"csv\",\"formatParams\":{},\"schema\":{\"columns\":[]}}");
        JsonObject lake = detect("lake", true);
        assertEquals("delta", lake.get("type").getAsString());
        // Detection names the type delta but reports ok false, since this test cannot read it.
        assertFalse(lake.get("ok").getAsBoolean());
    }

    @Test
    void datasetsWrittenByAJob() throws Exception {
        // Per createDataset's note, each recipe file is written by hand before its output dataset
        // is saved, so the save's flow refresh sees it.
        Path project = backend.dipHome.resolve("config/projects/FMT");
        Path src = Files.createDirectories(tmp.resolve("src"));
        Files.writeString(src.resolve("c.csv"), "id,name,amount\n1,Ann,10.5\n2,Bob,20\n");
        String schema = ",\"schema\":{\"columns\":" + COLUMNS + "},\"partitioning\":{\"dimensions\":[]}}";
        Files.createDirectories(project.resolve("recipes"));
        createDataset("src", "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                + src + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}" + schema);
        // Four formats go to managed filesystem folders and four through the HDFS connection, one
        // sync recipe and output dataset each.
        String[] onFiles = {"json", "avro", "excel", "html"}, onHadoop = {"parquet", "orcfile", "sequencefile", "rcfile"};
        StringBuilder builds = new StringBuilder();
        for (String format : concat(onFiles, onHadoop)) {
            boolean hadoop = java.util.Arrays.asList(onHadoop).contains(format);
            Files.writeString(project.resolve("recipes/sync_" + format + ".json"), "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"src\"}]}},"
                    + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"w_" + format + "\"}]}}}");
            createDataset("w_" + format, "{\"type\":\"" + (hadoop ? "HDFS" : "Filesystem") + "\",\"managed\":true,"
                    + "\"params\":{\"connection\":\"" + (hadoop ? "hadoop_local\",\"path\":\"/w_" : "filesystem_managed\",\"path\":\"FMT/w_") + format
                    + "\"},\"formatType\":\"" + format + "\",\"formatParams\":{}" + schema);
            // Collects one DATASET build item per output, comma separated, for a single scenario
            // step.
            builds.append(builds.length() == 0 ? "" : ",").append("{\"type\":\"DATASET\",\"itemId\":\"w_").append(format).append("\"}");
        }
        // runScenario returns DONE, or a diagnostic string that then shows as the assertion's
        // actual value.
        assertEquals("DONE", runScenario("WRITE", builds.toString()));

        Path managed = backend.dipHome.resolve("managed_datasets/FMT");
        // JSON output is an array of rows, each an array of strings, with 20 written as "20.0".
        assertEquals("[[\"1\",\"Ann\",\"10.5\"],[\"2\",\"Bob\",\"20.0\"]]", Files.readString(managed.resolve("w_json/out-s0.json")));
        assertTrue(Files.readString(managed.resolve("w_html/out-s0")).contains("<tr><td>2</td><td>Bob</td><td>20.0</td></tr>"));
        assertTrue(Files.exists(managed.resolve("w_excel/out-s0.xlsx")));
        // The binary formats are checked by reading them back through the API rather than from
        // disk.
        for (String format : new String[] {"avro", "parquet", "orcfile", "sequencefile", "rcfile"}) {
            assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", read("w_" + format), format);
        }
    }

    /** Runs a scenario that builds the given datasets, by hand, and returns the state its job ends in */
    static String runScenario(String id, String builds) throws Exception {
        // The scenario is one build_flowitem step with a forced non-recursive build and no
        // triggers, written into the project config before its manual run.
        Files.writeString(Files.createDirectories(backend.dipHome.resolve("config/projects/FMT/scenarios")).resolve(id + ".json"),
                "{\"type\":\"step_based\",\"name\":\"write\",\"active\":true,\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\","
                + "\"type\":\"build_flowitem\",\"params\":{\"builds\":[" + builds + "],\"jobType\":\"NON_RECURSIVE_FORCED_BUILD\"}}]},\"triggers\":[]}");
        assertEquals(200, backend.post("api/scenarios/manual-run", "projectKey=FMT&smartScenarioId=" + id).statusCode());
        long deadline = System.currentTimeMillis() + 300_000;
        String state = "";
        // Checks the 50 most recent jobs once a second, for at most five minutes, keeping the
        // state of the last listed one whose scenarioId matches. It stays "" if no such job
        // appears.
        while (!state.equals("DONE") && !state.equals("FAILED") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            for (var job : JsonParser.parseString(backend.get("api/flow/jobs/list-last-jobs?projectKey=FMT&nb=50").body()).getAsJsonArray()) {
                if (id.equals(job.getAsJsonObject().get("scenarioId").getAsString())) state = job.getAsJsonObject().get("state").getAsString();
            }
        }
        // On failure, returns the state, the scenario's last runs and the last 20,000 characters
        // of the backend output lines that mention the id, ERROR or Exception.
        if (!state.equals("DONE")) {
            // what the scenario's runs and the backend said, for the assertion message
            String log = backend.jvm.output().lines().filter(l -> l.contains(id) || l.contains("ERROR") || l.contains("Exception"))
                    .reduce("", (a, b) -> a + b + "\n");
            return state + " / runs: " + backend.get("api/scenarios/get-last-scenario-runs?projectKey=FMT&smartScenarioId=" + id).body()
                    + "\n" + log.substring(Math.max(0, log.length() - 20_000));
        }
        return state;
    }

    /** A plugin's Java format (the command line test's '|' format, in the plugin's java-lib) reads an uploaded file and writes a job's output */
    @Test
    void pluginJavaFormat() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Finds the compiled test classes through the code source of TestFormatCommandsTest and
        // packs its nested classes (names with "$") into an in-memory jar.
        Path classes = Path.of(com.daltetra.dip.cli.TestFormatCommandsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(jar)) {
            for (java.io.File f : classes.resolve("com/daltetra/dip/cli").toFile().listFiles((d, n) -> n.startsWith("TestFormatCommandsTest$"))) {
                out.putNextEntry(new java.util.jar.JarEntry("com/daltetra/dip/cli/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            // The plugin zip holds plugin.json with id fmtplug, the pipe format descriptor
            // pointing at PipeFormat, and the jar under java-lib.
            for (Object[] e : new Object[][] {{"plugin.json", "{\"id\":\"fmtplug\",\"version\":\"0.1.0\",\"meta\":{\"label\":\"Formats\"}}"},
                    {"java-formats/pipe/jformat.json", "{\"meta\":{\"label\":\"Pipe\"},\"formatClass\":\"com.daltetra.dip.cli.TestFormatCommandsTest$PipeFormat\","
                            + "\"canBeDatasetFormat\":true,\"params\":[]}"}, {"java-lib/pipe.jar", jar.toByteArray()}}) {
                z.putNextEntry(new java.util.zip.ZipEntry((String) e[0]));
                // Text entries are written as UTF-8, and byte entries, the jar here, are written
                // as they are.
                z.write(e[1] instanceof String t ? t.getBytes(StandardCharsets.UTF_8) : (byte[]) e[1]);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Multipart upload with an isUpdate field set to false before the zip part.
        body.write("--b\r\nContent-Disposition: form-data; name=\"isUpdate\"\r\n\r\nfalse\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n\r\n".getBytes());
        body.write(zip.toByteArray());
        body.write("\r\n--b--\r\n".getBytes());
        JsonObject f = JsonParser.parseString(backend.send(HttpRequest.newBuilder(backend.uri("api/plugins/upload")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body()).getAsJsonObject();
        // The plugin upload answers with a future, polled the same way as in detect.
        for (long deadline = System.currentTimeMillis() + 300_000; !f.has("result"); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the upload did not end: " + f);
            Thread.sleep(300);
            f = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + f.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        assertTrue(f.getAsJsonObject("result").get("success").getAsBoolean(), f.toString());

        String columns = "[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"bigint\"}]";
        // The format type combines the plugin id fmtplug with the format folder pipe. "a|1" lines
        // read as tab-separated name and age.
        assertEquals("a\t1\nb\t2\n", upload("piped", "jformat_fmtplug_pipe", "{\"config\":{}}", columns, "a|1\nb|2\n"));
        Path project = backend.dipHome.resolve("config/projects/FMT");
        Files.writeString(Files.createDirectories(project.resolve("recipes")).resolve("sync_piped.json"), "{\"type\":\"sync\",\"params\":{},"
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"piped\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"piped_copy\"}]}}}");
        createDataset("piped_copy", "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\","
                + "\"path\":\"FMT/piped_copy\"},\"formatType\":\"jformat_fmtplug_pipe\",\"formatParams\":{\"config\":{}},\"schema\":{\"columns\":" + columns
                + "},\"partitioning\":{\"dimensions\":[]}}");
        assertEquals("DONE", runScenario("WRITE_PIPED", "{\"type\":\"DATASET\",\"itemId\":\"piped_copy\"}"));
        // The job writes the copy through the same plugin format, so the file on disk has pipes
        // again.
        assertEquals("a|1\nb|2\n", Files.readString(backend.dipHome.resolve("managed_datasets/FMT/piped_copy/out-s0.bin")));
    }

    /** An Avro record read into a string column is the record's JSON, its bytes field a base64 JSON string */
    @Test
    void avroRecordInAStringColumn() throws Exception {
        // A record whose field rec is itself a record holding one bytes field b.
        org.apache.avro.Schema schema = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"top\",\"fields\":[{\"name\":\"rec\","
                + "\"type\":{\"type\":\"record\",\"name\":\"inner\",\"fields\":[{\"name\":\"b\",\"type\":\"bytes\"}]}}]}");
        org.apache.avro.generic.GenericData.Record inner = new org.apache.avro.generic.GenericData.Record(schema.getField("rec").schema());
        inner.put("b", java.nio.ByteBuffer.wrap(new byte[] {1, 2, 3}));
        org.apache.avro.generic.GenericData.Record record = new org.apache.avro.generic.GenericData.Record(schema);
        record.put("rec", inner);
        ByteArrayOutputStream avro = new ByteArrayOutputStream();
        try (org.apache.avro.file.DataFileWriter<org.apache.avro.generic.GenericRecord> out = new org.apache.avro.file.DataFileWriter<>(
                new org.apache.avro.generic.GenericDatumWriter<org.apache.avro.generic.GenericRecord>(schema))) {
            out.create(schema, avro);
            out.append(record);
        }
        // rec is declared as a string column, so the whole inner record must come back as one
        // cell.
        upload("avro_rec", "avro", "{}", "[{\"name\":\"rec\",\"type\":\"string\"}]", "rec.avro", avro.toByteArray());
        // the cell {"b":"AQID"}, quoted by the Excel-style TSV with its quotes doubled
        assertEquals("\"{\"\"b\"\":\"\"AQID\"\"}\"\n", read("avro_rec"));
    }

    /** Under the PIG flavor an array holds plain records, no nullable unions: a row with such an array is written and reads back */
    @Test
    void avroPigArrayOfRecords() throws Exception {
        // A DSS schema with one column, an array of objects each holding an int n.
        com.daltetra.dip.coremodel.Schema dss = com.daltetra.dip.utils.JSON.parse("{\"columns\":[{\"name\":\"bag\",\"type\":\"array\","
                + "\"arrayContent\":{\"type\":\"object\",\"objectFields\":[{\"name\":\"n\",\"type\":\"int\"}]}}]}", com.daltetra.dip.coremodel.Schema.class);
        // Converted under the PIG flavor, which gives the array plain records rather than nullable
        // unions, per the test's note.
        org.apache.avro.Schema pig = com.daltetra.dip.formats.avro.SchemaConverter.convertSchema(dss, com.daltetra.dip.formats.avro.SchemaConverter.AvroFlavor.PIG);
        com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory cf = new com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory();
        com.daltetra.dip.datalayer.streamimpl.StreamRow row = new com.daltetra.dip.datalayer.streamimpl.StreamRow();
        // The array cell is given as its JSON text.
        row.put(cf.column("bag"), "[{\"n\":1},{\"n\":2}]");
        ByteArrayOutputStream avro = new ByteArrayOutputStream();
        org.apache.avro.io.BinaryEncoder encoder = org.apache.avro.io.EncoderFactory.get().binaryEncoder(avro, null);
        // Writes the row straight to the binary encoder without a container file. The flush pushes
        // the buffered bytes into avro before they are decoded.
        new com.daltetra.dip.formats.avro.AvroRowConverter(cf, dss, pig).write(row, encoder);
        encoder.flush();
        // Decoded with the same PIG schema, and the expected text is Avro's generic toString, with
        // spaces after colons and commas.
        assertEquals("{\"bag\": [{\"n\": 1}, {\"n\": 2}]}", new org.apache.avro.generic.GenericDatumReader<org.apache.avro.generic.GenericRecord>(pig)
                .read(null, org.apache.avro.io.DecoderFactory.get().binaryDecoder(avro.toByteArray(), null)).toString());
    }

    /**
     * Returns a new array with a's elements followed by b's.
     */
    static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void malformedFilesGiveTheFormatsError() throws Exception {
        // Each case lists format, format params, file content and a fragment expected in the error
        // message. The regexp case gives no regex, so the error is about the blank pattern.
        String[][] cases = {
                {"avro", "{}", "this is not avro", "Not an Avro data file"},
                {"excel", "{\"parseHeaderRow\":true}", "this is not a workbook", "Failed to open Excel file"},
                {"json", "{\"charset\":\"utf8\"}", "{\"id\":1,\"name\":\"Ann\"\n", "Could not process JSON in file"},
                {"geojson", "{}", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":", "Missing value"},
                {"regexp", "{\"captureNames\":\"id\",\"charset\":\"utf8\"}", "1;Ann\n", "Pattern should not be left blank"},
        };
        for (String[] c : cases) {
            // Every case uses one string column "id" and a file named after the dataset.
            upload("bad_" + c[0], c[0], c[1], "[{\"name\":\"id\",\"type\":\"string\"}]", "bad_" + c[0] + ".txt", c[2].getBytes(StandardCharsets.UTF_8));
            // Runs the test of the dataset's own format, not detection, so the error belongs to
            // that format.
            JsonObject format = detect("bad_" + c[0], false);
            assertFalse(format.get("ok").getAsBoolean(), c[0]);
            assertTrue(format.get("errorMessage").getAsString().contains(c[3]), c[0] + ": " + format);
        }
    }
}
