/*
 * Exercises the public API of one backend against real PostgreSQL and MariaDB servers. start
 * creates a schema and table straight through JDBC, launches the backend with the environment that
 * format detection and Hadoop reads need, creates project SHOP with an admin route, registers the
 * pg connection and mints a project key for SHOP and a global admin key. Tests go through call and
 * send, which default to the project key; send also asserts 200, so tests that expect another
 * status build the request with call and send it through backend.send. Every test shares SHOP and
 * the one backend, so each gives its datasets and projects names of its own. stop closes the
 * backend and drops the schema.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public API with a project API key, through the backend started as the README does: project
 * metadata, wiki and export, datasets (uploaded CSV, PostgreSQL table) with their schema and data, SQL
 * queries; project import and duplication with a global key; format detection; the catalog search. Needs PostgreSQL
 * on 127.0.0.1:5432 (postgres/postgres) and MariaDB on 127.0.0.1:3306 (user dss, password dss, all privileges).
 */
class PublicAPIProjectsDatasetsSQLTest {
    /**
     * Started once in start; every test and helper reaches the server through it.
     */
    static BackendProcess backend;
    /**
     * Project-scoped key for SHOP with project admin rights and execSQLLike set; the one-argument
     * call and the three-argument send sign requests with it.
     */
    static String key;
    /** A global admin key: project creation and data collections are refused to project keys */
    static String global;
    /**
     * Made unique per run with System.nanoTime so that CREATE SCHEMA does not collide with a
     * schema left by an earlier or concurrent run.
     */
    static final String SCHEMA = "pubapi" + System.nanoTime();
    /**
     * A JSON member with no surrounding braces, spliced after a comma into dataset definitions;
     * its three columns, id int, name string and amount double, line up with the seeded table and
     * with every uploaded file.
     */
    static final String COLUMNS = "\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]}";

    @BeforeAll
    static void start() throws Exception {
        // Seeds the table before the backend starts; two rows, Ann with 10.5 and Bob with 20, are
        // what most data reads below compare against.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA " + SCHEMA);
            s.execute("CREATE TABLE " + SCHEMA + ".customers (id int, name text, amount numeric(10,2))");
            s.execute("INSERT INTO " + SCHEMA + ".customers VALUES (1, 'Ann', 10.5), (2, 'Bob', 20)");
        }
        // Walks up from the working directory to the first directory holding 003_com, so the tests
        // must be run from somewhere inside it.
        java.nio.file.Path root = java.nio.file.Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // format detection runs in the future kernel, started through the install's launcher; Hive's ORC reader
        // needs reflective access to java.net
        backend = BackendProcess.start(Files.createTempDirectory("publicapi-dss"), Map.of("DKUFEKBIN",
                root.resolve("003_com/src/main/bin/fek").toString(), "CLASSPATH", System.getProperty("java.class.path"),
                "JAVA_TOOL_OPTIONS", "-Xmx2g --add-opens=java.base/java.net=ALL-UNNAMED"));
        // SHOP is created through the admin route; project keys may not create projects, as
        // projectImportAndDuplicate asserts.
        assertEquals(200, backend.post("api/projects/create", "projectKey=SHOP&name=Shop").statusCode());
        String pg = "{\"name\":\"pg\",\"type\":\"PostgreSQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\","
                + "\"user\":\"postgres\",\"password\":\"postgres\"}}";
        // creation=true makes the save add a new connection; pg is the connection name that every
        // PostgreSQL dataset and query below refers to.
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(pg)).statusCode());
        // The key is bound to SHOP with admin privileges and execSQLLike, and the sql/queries
        // calls below are signed with it.
        String keyDef = "{\"projectKey\":\"SHOP\",\"label\":\"ci\",\"projectPrivileges\":{\"admin\":true},\"execSQLLike\":true}";
        HttpResponse<String> created = backend.post("api/admin/publicapi/create-project-api-key", "key=" + enc(keyDef));
        assertEquals(200, created.statusCode(), created.body());
        key = JsonParser.parseString(created.body()).getAsJsonObject().get("key").getAsString();
        // The global admin key is read the same way and serves the calls that project keys are
        // refused.
        global = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key",
                "key=" + enc("{\"label\":\"ops\",\"globalPermissions\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        // The backend is closed before the schema is dropped; CASCADE also removes any table
        // created inside the schema during the run.
        if (backend != null) backend.close();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }

    /**
     * Every value sent in a form body passes through here, since JSON holds characters such as &,
     * = and quotes that would otherwise break the form encoding.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Same as the two-argument form with the project key.
     */
    static HttpRequest.Builder call(String path) {
        return call(path, key);
    }

    /**
     * Prefixes publicapi/ to the path and signs with Basic auth, using the key as user name and an
     * empty password.
     */
    static HttpRequest.Builder call(String path, String apiKey) {
        return HttpRequest.newBuilder(backend.uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes()));
    }

    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(method, path, json, key);
    }

    /**
     * The Content-Type is set to JSON even without a body, and a null json sends an empty body; a
     * non-200 answer fails the test with the method, path and body in the message.
     */
    static HttpResponse<String> send(String method, String path, String json, String apiKey) throws Exception {
        HttpResponse<String> r = backend.send(call(path, apiKey).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        assertEquals(200, r.statusCode(), method + " " + path + ": " + r.body());
        return r;
    }

    @Test
    void projectTagsAndExport() throws Exception {
        assertTrue(send("GET", "projects/", null).body().contains("\"projectKey\":\"SHOP\""));
        // Read, change, write back: the whole metadata object is sent with only tags replaced, so
        // its other fields keep their values.
        JsonObject meta = JsonParser.parseString(send("GET", "projects/SHOP/metadata", null).body()).getAsJsonObject();
        meta.add("tags", JsonParser.parseString("[\"retail\",\"q1\"]"));
        send("PUT", "projects/SHOP/metadata", meta.toString());
        // The tags route answers with an object whose keys are the tag names, hence the has
        // checks.
        JsonObject tags = JsonParser.parseString(send("GET", "projects/SHOP/tags", null).body()).getAsJsonObject().getAsJsonObject("tags");
        assertTrue(tags.has("retail") && tags.has("q1"), tags.toString());
        send("POST", "projects/SHOP/wiki/", "{\"projectKey\":\"SHOP\",\"name\":\"Home\"}");
        JsonObject wiki = JsonParser.parseString(send("GET", "projects/SHOP/wiki/", null).body()).getAsJsonObject();
        // Creating the wiki's first article makes it the home article, whose id the wiki listing
        // gives.
        assertEquals("Home", JsonParser.parseString(send("GET", "projects/SHOP/wiki/" + wiki.get("homeArticleId").getAsString(), null).body())
                .getAsJsonObject().getAsJsonObject("article").get("name").getAsString());

        // The export is a zip, so it is fetched through backend.client with a byte-array handler
        // instead of send, which reads the body as a string.
        HttpResponse<byte[]> zip = backend.client.send(call("projects/SHOP/export").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        String params = null, manifest = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // readAllBytes reads only the current entry, so each file is taken whole while the
            // loop moves entry by entry.
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals("project_config/params.json")) params = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (e.getName().equals("export-manifest.json")) manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(params != null && params.contains("retail"), "params.json: " + params);
        // The manifest is matched with a space after the colon, so it has to be written with that
        // spacing.
        assertTrue(manifest != null && manifest.contains("\"originalProjectKey\": \"SHOP\""), "manifest: " + manifest);
    }

    /** A multipart body holding one file, as the upload routes take it. */
    static HttpRequest.Builder upload(HttpRequest.Builder request, String fileName, byte[] content) throws Exception {
        // The fixed boundary must not occur inside the content; the CRLF before the closing
        // boundary is part of the framing, not of the file.
        String boundary = "uploadboundary";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(head);
        body.write(content);
        body.write(tail);
        // POST is already set on the returned builder, so callers pass it straight to
        // backend.send.
        return request.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    /** Creates an uploaded-files dataset of the given format, uploads one file into it and reads its data back. */
    static String uploadAndRead(String name, String formatType, String formatParams, String fileName, byte[] content) throws Exception {
        // Creates the dataset, uploads the file, checks that the file listing names it, then
        // returns its data as tab-separated text with no header row and one newline-ended line per
        // row.
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"" + name + "\",\"type\":\"UploadedFiles\","
                + "\"params\":{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"" + formatType + "\","
                + "\"formatParams\":" + formatParams + "," + COLUMNS + "}");
        HttpResponse<String> up = backend.send(upload(call("projects/SHOP/datasets/" + name + "/uploaded/files"), fileName, content));
        assertEquals(200, up.statusCode(), up.body());
        assertTrue(send("GET", "projects/SHOP/datasets/" + name + "/uploaded/files", null).body().contains("\"filename\":\"" + fileName + "\""));
        return send("GET", "projects/SHOP/datasets/" + name + "/data/?format=tsv-excel-noheader", null).body();
    }

    @Test
    void uploadedCsvDataset() throws Exception {
        // With the header row parsed and amount declared double, the CSV value 20 is read back as
        // 20.0.
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", uploadAndRead("customers", "csv",
                "{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}", "customers.csv",
                "id,name,amount\n1,Ann,10.5\n2,Bob,20\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(send("GET", "projects/SHOP/datasets/customers/schema", null).body().contains("{\"name\":\"amount\",\"type\":\"double\"}"));
    }

    @Test
    void jsonLinesExcelAndAvroFiles() throws Exception {
        // For JSON lines the expected text keeps 20 as written in the source, unlike the CSV case.
        assertEquals("1\tAnn\t10.5\n2\tBob\t20\n", uploadAndRead("jsonl", "json", "{\"charset\":\"utf8\"}", "customers.jsonl",
                "{\"id\":1,\"name\":\"Ann\",\"amount\":10.5}\n{\"id\":2,\"name\":\"Bob\",\"amount\":20}\n".getBytes(StandardCharsets.UTF_8)));

        java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
        // Built with the shaded POI workbook classes; numbers go into numeric cells and everything
        // else into string cells, and row 0 is the header that parseHeaderRow consumes.
        try (var wb = new com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            var sheet = wb.createSheet("customers");
            Object[][] rows = {{"id", "name", "amount"}, {1, "Ann", 10.5}, {2, "Bob", 20}};
            for (int r = 0; r < rows.length; r++) {
                var row = sheet.createRow(r);
                for (int c = 0; c < 3; c++) {
                    if (rows[r][c] instanceof Number n) row.createCell(c).setCellValue(n.doubleValue());
                    else row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            wb.write(xlsx);
        }
        // As with JSON lines, the numeric cell 20 is expected back as 20, not 20.0.
        assertEquals("1\tAnn\t10.5\n2\tBob\t20\n", uploadAndRead("excel", "excel", "{\"parseHeaderRow\":true}", "customers.xlsx", xlsx.toByteArray()));

        org.apache.avro.Schema schema = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"c\",\"fields\":["
                + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]}");
        java.io.ByteArrayOutputStream avro = new java.io.ByteArrayOutputStream();
        try (var w = new org.apache.avro.file.DataFileWriter<org.apache.avro.generic.GenericRecord>(new org.apache.avro.generic.GenericDatumWriter<>(schema))) {
            w.create(schema, avro);
            // Bob's amount is written as 20.0 so that the value put into the double field is a
            // Double; an Integer there would fail when the record is written.
            for (Object[] v : new Object[][] {{1, "Ann", 10.5}, {2, "Bob", 20.0}}) {
                var rec = new org.apache.avro.generic.GenericData.Record(schema);
                rec.put("id", v[0]);
                rec.put("name", v[1]);
                rec.put("amount", v[2]);
                w.append(rec);
            }
        }
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", uploadAndRead("avro", "avro", "{}", "customers.avro", avro.toByteArray()));
    }

    @Test
    void postgresqlTableDatasetAndSqlQuery() throws Exception {
        // A dataset over the seeded table in table mode; it must read back the two rows inserted
        // in start.
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"pg_customers\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"customers\",\"schema\":\"" + SCHEMA + "\"}," + COLUMNS + "}");
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", send("GET", "projects/SHOP/datasets/pg_customers/data/?format=tsv-excel-noheader", null).body());

        // amount > 15 keeps only Bob (20) out of Ann (10.5) and Bob (20); the query's schema entry
        // at index 1 is amount, and its originalType carries the PostgreSQL type name numeric.
        JsonObject q = JsonParser.parseString(send("POST", "sql/queries/", "{\"connection\":\"pg\",\"projectKey\":\"SHOP\","
                + "\"query\":\"select name, amount from " + SCHEMA + ".customers where amount > 15\"}").body()).getAsJsonObject();
        assertEquals("numeric", q.getAsJsonArray("schema").get(1).getAsJsonObject().get("originalType").getAsString());
        String id = q.get("queryId").getAsString();
        assertEquals("Bob\t20.0\n", send("GET", "sql/queries/" + id + "/stream?format=tsv-excel-noheader", null).body());
        // Streaming is closed after the rows are read.
        send("GET", "sql/queries/" + id + "/finish-streaming", null);
        send("POST", "projects/SHOP/sql-notebooks/", "{\"projectKey\":\"SHOP\",\"name\":\"checks\",\"connection\":\"pg\",\"language\":\"SQL\"}");
        assertTrue(send("GET", "projects/SHOP/sql-notebooks/", null).body().contains("\"name\":\"checks\""));

        // Sent without send because a failure status is expected here.
        HttpResponse<String> bad = backend.send(call("sql/queries/").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"connection\":\"pg\",\"projectKey\":\"SHOP\",\"query\":\"select nope from " + SCHEMA + ".customers\"}")));
        // The body is JSON, so the database's quotes around nope arrive escaped as \" and are
        // matched in that form.
        assertTrue(bad.statusCode() >= 400 && bad.body().contains("column \\\"nope\\\" does not exist"), bad.body());
    }

    /** Waits for a future that a backend route started and returns its result. */
    static com.google.gson.JsonElement futureResult(HttpResponse<String> started) throws Exception {
        // A route that starts a future answers with JSON holding jobId and, once the job is over,
        // result; if the first answer already has result, no polling happens.
        assertEquals(200, started.statusCode(), started.body());
        JsonObject f = JsonParser.parseString(started.body()).getAsJsonObject();
        // Polls every 300 ms for up to five minutes, each time with the jobId of the latest
        // answer, and fails with the last state seen once the deadline passes.
        for (long deadline = System.currentTimeMillis() + 300_000; !f.has("result"); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the future did not end: " + f);
            Thread.sleep(300);
            HttpResponse<String> update = backend.post("api/futures/get-update", "futureId=" + f.get("jobId").getAsString());
            assertEquals(200, update.statusCode(), update.body());
            f = JsonParser.parseString(update.body()).getAsJsonObject();
        }
        return f.get("result");
    }

    @Test
    void projectImportAndDuplicate() throws Exception {
        // Export, upload and import all go with the global key; the upload answer's id names the
        // pending import that process then completes under the new key SHOP_BACK.
        HttpResponse<byte[]> zip = backend.client.send(call("projects/SHOP/export", global).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        HttpResponse<String> up = backend.send(upload(call("projects/import/upload", global), "SHOP.zip", zip.body()));
        assertEquals(200, up.statusCode(), up.body());
        String importId = JsonParser.parseString(up.body()).getAsJsonObject().get("id").getAsString();
        JsonObject imported = JsonParser.parseString(send("POST", "projects/import/" + importId + "/process",
                "{\"targetProjectKey\":\"SHOP_BACK\"}", global).body()).getAsJsonObject();
        // The process call can return 200 and still report a failed import in success, so both
        // that flag and the key actually used are checked.
        assertTrue(imported.get("success").getAsBoolean(), imported.toString());
        assertEquals("SHOP_BACK", imported.get("usedProjectKey").getAsString());

        // MINIMAL duplication under the key SHOP_COPY; the project listing below finds it by its
        // new name.
        send("POST", "projects/SHOP/duplicate", "{\"targetProjectKey\":\"SHOP_COPY\",\"targetProjectName\":\"Shop copy\",\"duplicationMode\":\"MINIMAL\"}", global);
        String projects = send("GET", "projects/", null, global).body();
        assertTrue(projects.contains("\"projectKey\":\"SHOP_BACK\"") && projects.contains("\"name\":\"Shop copy\""), projects);
        // a project key is not allowed to create projects
        HttpResponse<String> refused = backend.send(call("projects/SHOP/duplicate").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"targetProjectKey\":\"SHOP_NO\",\"targetProjectName\":\"No\",\"duplicationMode\":\"MINIMAL\"}")));
        // A project key gets 403 on a route that would create a project.
        assertEquals(403, refused.statusCode(), refused.body());
    }

    @Test
    void formatAndSchemaDetectionAndMalformedFile() throws Exception {
        // The dataset is declared with a semicolon separator while the file uses commas; detection
        // must find the comma. The data read inside the helper is not compared.
        uploadAndRead("detected", "csv", "{\"style\":\"excel\",\"separator\":\";\",\"charset\":\"utf8\"}", "people.csv",
                "id,name,amount\n1,Ann,10.5\n2,Bob,20\n".getBytes(StandardCharsets.UTF_8));
        String dataset = send("GET", "projects/SHOP/datasets/detected", null).body();
        // The dataset definition is sent exactly as the public API returns it, and detection runs
        // as a future whose result holds the proposed format.
        JsonObject detected = futureResult(backend.post("api/datasets/test-and-detect-format",
                "projectKey=SHOP&detectPossibleFormats=true&data=" + enc(dataset))).getAsJsonObject().getAsJsonObject("format");
        assertEquals("csv", detected.get("type").getAsString());
        assertEquals(",", detected.getAsJsonObject("params").get("separator").getAsString());
        var headers = detected.getAsJsonObject("table").getAsJsonArray("headers");
        // Header 0 is id and header 2 is amount, detected as long and double meanings.
        assertEquals("LongMeaning", headers.get(0).getAsJsonObject().getAsJsonObject("selectedType").get("name").getAsString());
        assertEquals("DoubleMeaning", headers.get(2).getAsJsonObject().getAsJsonObject("selectedType").get("name").getAsString());

        String xml = "{\"rootPath\":\"/customers/customer\",\"retrievalMode\":\"simple\",\"ancestorCapture\":\"none\",\"charset\":\"utf8\"}";
        // The name element is never closed, so the XML is malformed; the helper's data read must
        // still answer 200.
        uploadAndRead("broken_xml", "xml", xml, "broken.xml", "<customers><customer><id>1</id><name>Ann</customer></customers>".getBytes(StandardCharsets.UTF_8));
        JsonObject broken = futureResult(backend.post("api/datasets/test-and-detect-format",
                "projectKey=SHOP&data=" + enc(send("GET", "projects/SHOP/datasets/broken_xml", null).body()))).getAsJsonObject().getAsJsonObject("format");
        // Detection reports the parse failure in ok and errorMessage rather than through the HTTP
        // status.
        assertFalse(broken.get("ok").getAsBoolean());
        assertTrue(broken.get("errorMessage").getAsString().contains("must be terminated by the matching end-tag"), broken.toString());
    }

    @Test
    void xmlParquetAndOrcFiles() throws Exception {
        // rootPath selects each customer element as one row, and its child elements give the
        // columns.
        assertEquals("1\tAnn\t10.5\n2\tBob\t20\n", uploadAndRead("xml", "xml",
                "{\"rootPath\":\"/customers/customer\",\"retrievalMode\":\"simple\",\"ancestorCapture\":\"none\",\"charset\":\"utf8\"}", "customers.xml",
                ("<customers><customer><id>1</id><name>Ann</name><amount>10.5</amount></customer>"
                        + "<customer><id>2</id><name>Bob</name><amount>20</amount></customer></customers>").getBytes(StandardCharsets.UTF_8)));

        // Parquet and ORC are read through Hadoop: an HDFS connection whose root is Hadoop's local filesystem
        java.nio.file.Path root = backend.dipHome.resolve("hadoop-local");
        // The files are written straight into the backend's data directory with the Parquet and
        // ORC writers; the HDFS connection below is rooted at that directory, so the dataset paths
        // /pq and /orc resolve to these folders.
        var type = org.apache.parquet.schema.MessageTypeParser.parseMessageType(
                "message c { required int32 id; required binary name (UTF8); required double amount; }");
        try (var w = org.apache.parquet.hadoop.example.ExampleParquetWriter.builder(new org.apache.hadoop.fs.Path(root.resolve("pq/part-0.parquet").toUri()))
                .withType(type).withConf(new org.apache.hadoop.conf.Configuration()).build()) {
            var rows = new org.apache.parquet.example.data.simple.SimpleGroupFactory(type);
            w.write(rows.newGroup().append("id", 1).append("name", "Ann").append("amount", 10.5));
            w.write(rows.newGroup().append("id", 2).append("name", "Bob").append("amount", 20.0));
        }
        // The connection root is the directory's file URI, which makes Hadoop read the local
        // filesystem.
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data="
                + enc("{\"name\":\"hadoop_local\",\"type\":\"HDFS\",\"params\":{\"root\":\"" + root.toUri() + "\"}}")).statusCode());
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"pq\",\"type\":\"HDFS\",\"params\":{\"connection\":\"hadoop_local\","
                + "\"path\":\"/pq\"},\"formatType\":\"parquet\",\"formatParams\":{}," + COLUMNS + "}");
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", send("GET", "projects/SHOP/datasets/pq/data/?format=tsv-excel-noheader", null).body());

        var orcType = org.apache.orc.TypeDescription.fromString("struct<id:int,name:string,amount:double>");
        try (var w = org.apache.orc.OrcFile.createWriter(new org.apache.hadoop.fs.Path(root.resolve("orc/part-0.orc").toUri()),
                org.apache.orc.OrcFile.writerOptions(new org.apache.hadoop.conf.Configuration()).setSchema(orcType))) {
            var batch = orcType.createRowBatch();
            Object[][] rows = {{1, "Ann", 10.5}, {2, "Bob", 20.0}};
            for (Object[] v : rows) {
                // batch.size++ yields the row index and counts the row in one step; the vectors in
                // cols follow the struct's field order, id, name, amount.
                int r = batch.size++;
                ((org.apache.hadoop.hive.ql.exec.vector.LongColumnVector) batch.cols[0]).vector[r] = (Integer) v[0];
                ((org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector) batch.cols[1]).setVal(r, ((String) v[1]).getBytes(StandardCharsets.UTF_8));
                ((org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector) batch.cols[2]).vector[r] = (Double) v[2];
            }
            // The batch is added once, after both rows are filled.
            w.addRowBatch(batch);
        }
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"orc\",\"type\":\"HDFS\",\"params\":{\"connection\":\"hadoop_local\","
                + "\"path\":\"/orc\"},\"formatType\":\"orcfile\",\"formatParams\":{}," + COLUMNS + "}");
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", send("GET", "projects/SHOP/datasets/orc/data/?format=tsv-excel-noheader", null).body());
    }

    @Test
    void catalogSearchFindsDatasets() throws Exception {
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"invoices\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"customers\",\"schema\":\"" + SCHEMA + "\"}," + COLUMNS + "}");
        // Searches once a second for up to five minutes; a 200 without the dataset or a 503 during
        // the first indexing both lead to another try.
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            HttpResponse<String> r = backend.post("api/catalog/search", "query=invoices&facets=%7B%7D");
            // 503 while the catalog's first indexing runs
            assertTrue(r.statusCode() == 200 || r.statusCode() == 503, r.body());
            // Catalog ids join project key, object type and name with dots and end with a trailing
            // dot.
            if (r.body().contains("\"_id\":\"SHOP.DATASET.invoices.\"")) {
                assertTrue(r.body().contains("\"columns.name\":[\"id\",\"name\",\"amount\"]"), r.body());
                break;
            }
            assertTrue(System.currentTimeMillis() < deadline, "the dataset was not indexed: " + r.body());
            Thread.sleep(1000);
        }
    }

    @Test
    void mariadbConnectionTableAndQuery() throws Exception {
        // A fresh database per run; the finally block drops it even when an assertion fails.
        String db = "shop" + System.nanoTime();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "dss", "dss");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + db);
            s.execute("CREATE TABLE " + db + ".customers (id int, name varchar(20), amount decimal(10,2))");
            s.execute("INSERT INTO " + db + ".customers VALUES (1, 'Ann', 10.5), (2, 'Bob', 20)");
        }
        try {
            String maria = "{\"name\":\"maria\",\"type\":\"MySQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":3306,\"db\":\"" + db + "\",\"user\":\"dss\",\"password\":\"dss\"}}";
            assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(maria)).statusCode());
            // test-sql checks a connection definition without saving it, so the same definition
            // with a changed password must report connectionOK false and the server's
            // access-denied message.
            HttpResponse<String> ok = backend.post("api/admin/connections/test-sql", "data=" + enc(maria));
            assertTrue(ok.body().contains("\"connectionOK\":true"), ok.body());
            HttpResponse<String> wrong = backend.post("api/admin/connections/test-sql", "data=" + enc(maria.replace("\"password\":\"dss\"", "\"password\":\"bad\"")));
            assertTrue(wrong.body().contains("\"connectionOK\":false") && wrong.body().contains("Access denied for user"), wrong.body());

            send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"maria_customers\",\"type\":\"MySQL\","
                    + "\"params\":{\"connection\":\"maria\",\"mode\":\"table\",\"table\":\"customers\"}," + COLUMNS + "}");
            assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", send("GET", "projects/SHOP/datasets/maria_customers/data/?format=tsv-excel-noheader", null).body());
            // No database prefix is needed because the connection names the database; MariaDB
            // reports the decimal column's originalType as DECIMAL.
            JsonObject q = JsonParser.parseString(send("POST", "sql/queries/", "{\"connection\":\"maria\",\"projectKey\":\"SHOP\","
                    + "\"query\":\"select name, amount from customers where amount > 15\"}").body()).getAsJsonObject();
            assertEquals("DECIMAL", q.getAsJsonArray("schema").get(1).getAsJsonObject().get("originalType").getAsString());
            assertEquals("Bob\t20.0\n", send("GET", "sql/queries/" + q.get("queryId").getAsString() + "/stream?format=tsv-excel-noheader", null).body());
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "dss", "dss");
                 Statement s = c.createStatement()) {
                s.execute("DROP DATABASE " + db);
            }
        }
    }

    /** An uploaded-files dataset of SHOP with the test's columns */
    static void dataset(String name) throws Exception {
        // Creates a CSV uploaded-files dataset with no file, for tests that only need the object
        // to exist.
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"" + name + "\",\"type\":\"UploadedFiles\","
                + "\"params\":{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"csv\",\"formatParams\":{}," + COLUMNS + "}");
    }

    @Test
    void dataCollection() throws Exception {
        dataset("collected");
        // Sent without send because creation answers 201, not 200.
        HttpResponse<String> created = backend.send(call("data-collections/", global).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"displayName\":\"Curated\",\"description\":\"checked data\"}")));
        assertEquals(201, created.statusCode(), created.body());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        send("POST", "data-collections/" + id + "/objects", "{\"type\":\"DATASET\",\"projectKey\":\"SHOP\",\"id\":\"collected\"}", global);
        // The collection's object listing must be exactly the one reference added above.
        assertEquals("[{\"type\":\"DATASET\",\"projectKey\":\"SHOP\",\"id\":\"collected\"}]", send("GET", "data-collections/" + id + "/objects", null, global).body());
        assertTrue(send("GET", "data-collections/", null, global).body().contains("\"displayName\":\"Curated\""));
        // a project key may not create data collections
        assertEquals(403, backend.send(call("data-collections/").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"displayName\":\"No\"}"))).statusCode());
    }

    @Test
    void featureStoreListing() throws Exception {
        dataset("features");
        JsonObject ds = JsonParser.parseString(send("GET", "projects/SHOP/datasets/features", null).body()).getAsJsonObject();
        // The whole dataset object is written back with featureGroup set, so its other settings
        // are kept.
        ds.addProperty("featureGroup", true);
        // marking a feature group needs the global feature store permission
        send("PUT", "projects/SHOP/datasets/features", ds.toString(), global);
        // the listing comes from the catalog index, which the change reaches a moment later
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            // Retried every second for up to five minutes until the listing answers 200 and
            // contains the dataset; any other answer in between is only retried.
            HttpResponse<String> groups = backend.send(call("feature-store/feature-groups", global));
            if (groups.statusCode() == 200 && groups.body().contains("{\"projectKey\":\"SHOP\",\"name\":\"features\"}")) break;
            assertTrue(System.currentTimeMillis() < deadline, groups.body());
            Thread.sleep(1000);
        }
    }

    @Test
    void popularDatasetsAreTheMostShared() throws Exception {
        dataset("shared");
        dataset("unshared");
        // Three more projects act as targets of the exposure below.
        for (String p : new String[] {"TEAM1", "TEAM2", "TEAM3"}) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=" + p + "&name=" + p).statusCode());
        }
        JsonObject settings = JsonParser.parseString(send("GET", "projects/SHOP/settings", null).body()).getAsJsonObject();
        // Replaces the exposed objects list with one entry that exposes shared to the three TEAM
        // projects; unshared is never exposed.
        settings.getAsJsonObject("exposedObjects").add("objects", JsonParser.parseString("[{\"type\":\"DATASET\",\"localName\":\"shared\","
                + "\"rules\":[{\"targetProject\":\"TEAM1\"},{\"targetProject\":\"TEAM2\"},{\"targetProject\":\"TEAM3\"}]}]"));
        send("PUT", "projects/SHOP/settings", settings.toString());
        // Popularity is computed as a future, and listing before its result could miss the new
        // exposures.
        futureResult(backend.post("api/popular-datasets/compute", ""));
        JsonObject popular = JsonParser.parseString(backend.get("api/popular-datasets/list").body()).getAsJsonObject();
        JsonObject shared = null;
        for (var d : popular.getAsJsonArray("datasets")) {
            assertFalse(d.getAsJsonObject().get("name").getAsString().equals("unshared"), popular.toString());
            if (d.getAsJsonObject().get("projectKey").getAsString().equals("SHOP")) shared = d.getAsJsonObject();
        }
        assertEquals("shared", shared.get("name").getAsString(), popular.toString());
        // shared counts in four projects: SHOP plus the three it is exposed to.
        assertEquals(4, shared.get("numberOfProjects").getAsInt());
    }

    @Test
    void projectFolders() throws Exception {
        assertEquals(200, backend.post("api/projects/create", "projectKey=FILED&name=Filed").statusCode());
        // Finance is created as a child of ROOT; the answer's id is then the destination when
        // moving FILED out of ROOT.
        HttpResponse<String> created = backend.send(call("project-folders/ROOT/children?name=Finance", global).POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, created.statusCode(), created.body());
        String folder = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        assertEquals(200, backend.send(call("project-folders/ROOT/projects/FILED/move?destination=" + folder, global)
                .POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        JsonObject located = JsonParser.parseString(send("GET", "project-folders/locate-project/FILED", null, global).body()).getAsJsonObject();
        assertEquals("Finance", located.get("name").getAsString());
        assertTrue(located.get("projectKeys").toString().contains("FILED"));
        // After the move FILED is found only in Finance, so the root listing no longer names it.
        assertFalse(send("GET", "project-folders/", null, global).body().contains("FILED"));
    }

    @Test
    void projectGitLog() throws Exception {
        dataset("logged");
        // Creating a dataset commits to the project's history, whose last 50 entries must include
        // that creation message.
        JsonObject log = JsonParser.parseString(backend.get("api/git/get-object-log?projectKey=SHOP&objectType=PROJECT&objectId=SHOP&count=50").body()).getAsJsonObject();
        assertTrue(log.getAsJsonArray("logEntries").toString().contains("\"message\":\"Created dataset SHOP.logged\""), log.toString());
    }

    @Test
    void sqlRecipeQueryValidated() throws Exception {
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"recipe_in\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"customers\",\"schema\":\"" + SCHEMA + "\"}," + COLUMNS + "}");
        // The output is a managed PostgreSQL table in the same schema, with only id and name as
        // columns.
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"recipe_out\",\"type\":\"PostgreSQL\",\"managed\":true,"
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"recipe_out\",\"schema\":\"" + SCHEMA + "\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}}");
        String recipe = enc("{\"projectKey\":\"SHOP\",\"name\":\"compute_recipe_out\",\"type\":\"sql_query\",\"params\":{},"
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"recipe_in\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"recipe_out\"}]}}}");
        // Asks for an execution plan without running the recipe; a valid query gives no fatal
        // validation message and a plan for PostgreSQL.
        JsonObject ok = json(backend.post("api/flow/recipes/sql-query/get-execution-plan", "recipe=" + recipe
                + "&script=" + enc("SELECT id, name FROM " + SCHEMA + ".customers WHERE amount > 15")));
        assertFalse(ok.getAsJsonObject("validationResult").getAsJsonObject("topLevelMessages").get("fatal").getAsBoolean(), ok.toString());
        assertEquals("POSTGRESQL", ok.getAsJsonObject("executionPlan").get("db").getAsString());

        // A query on an unknown column fails validation with the database's message, here read as
        // a parsed string with plain quotes, and the answer holds no executionPlan at all.
        JsonObject bad = json(backend.post("api/flow/recipes/sql-query/get-execution-plan", "recipe=" + recipe
                + "&script=" + enc("SELECT nope FROM " + SCHEMA + ".customers")));
        assertTrue(bad.getAsJsonObject("validationResult").getAsJsonObject("runResult").get("errorMessage").getAsString()
                .contains("column \"nope\" does not exist"), bad.toString());
        assertTrue(bad.get("executionPlan") == null);
    }

    static JsonObject json(HttpResponse<String> r) {
        // Asserts 200 before parsing, for calls made through backend.post rather than send.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void connectionsThroughThePublicApi() throws Exception {
        // Template with the connection name and password as its two format arguments.
        String pg = "{\"name\":\"%s\",\"type\":\"PostgreSQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\",\"user\":\"postgres\",\"password\":\"%s\"}}";
        assertEquals("{\"msg\":\"Created connection pg_api\"}", send("POST", "admin/connections", String.format(pg, "pg_api", "postgres"), global).body());
        // A connection with a wrong password is still created, since creation does not connect;
        // the test route below reports the failure.
        send("POST", "admin/connections", String.format(pg, "pg_api_wrong", "wrong"), global);
        HttpResponse<String> again = backend.send(call("admin/connections", global).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(String.format(pg, "pg_api", "other"))));
        // A second connection with an existing name is refused with 400 and a message naming it.
        assertEquals(400, again.statusCode(), again.body());
        assertTrue(again.body().contains("Connection pg_api already exists."), again.body());
        assertTrue(JsonParser.parseString(send("GET", "admin/connections", null, global).body()).getAsJsonObject().has("pg_api"));
        assertEquals("{\"connectionOK\":true}", send("GET", "connections/pg_api/test", null, global).body());
        JsonObject wrong = JsonParser.parseString(send("GET", "connections/pg_api_wrong/test", null, global).body()).getAsJsonObject();
        assertFalse(wrong.get("connectionOK").getAsBoolean());
        assertTrue(wrong.get("connectionErrorMsg").getAsString().contains("password authentication failed"), wrong.toString());
        // only an administrator creates connections
        assertEquals(403, backend.send(call("admin/connections").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(String.format(pg, "pg_no", "postgres")))).statusCode());
    }

    /** Exposing an object again to a project that it is already exposed to keeps a single entry for it */
    @Test
    void exposingTwiceToTheSameProjectKeepsOneEntry() throws Exception {
        // Both projects are made fresh so that EXPOSING starts with no exposed objects.
        for (String p : new String[] {"EXPOSING", "EXPOSEDTO"}) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=" + p + "&name=" + p).statusCode());
        }
        String exposed = "[{\"type\":\"DATASET\",\"localName\":\"orders\",\"rules\":[{\"targetProject\":\"EXPOSEDTO\"}]}]";
        // The same single-rule exposure is put twice; the second PUT must merge into the first
        // instead of adding a second entry.
        send("PUT", "projects/EXPOSING/expose", exposed, global);
        send("PUT", "projects/EXPOSING/expose", exposed, global);
        JsonObject settings = JsonParser.parseString(send("GET", "projects/EXPOSING/settings", null, global).body()).getAsJsonObject();
        assertEquals(1, settings.getAsJsonObject("exposedObjects").getAsJsonArray("objects").size(), settings.toString());
    }
}
