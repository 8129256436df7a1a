package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * queries. Needs PostgreSQL on 127.0.0.1:5432 (postgres/postgres).
 */
class PublicAPIProjectsDatasetsSQLTest {
    static BackendProcess backend;
    static String key;
    static final String SCHEMA = "pubapi" + System.nanoTime();
    static final String COLUMNS = "\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]}";

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA " + SCHEMA);
            s.execute("CREATE TABLE " + SCHEMA + ".customers (id int, name text, amount numeric(10,2))");
            s.execute("INSERT INTO " + SCHEMA + ".customers VALUES (1, 'Ann', 10.5), (2, 'Bob', 20)");
        }
        backend = BackendProcess.start(Files.createTempDirectory("publicapi-dss"), Map.of());
        assertEquals(200, backend.post("api/projects/create", "projectKey=SHOP&name=Shop").statusCode());
        String pg = "{\"name\":\"pg\",\"type\":\"PostgreSQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\","
                + "\"user\":\"postgres\",\"password\":\"postgres\"}}";
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(pg)).statusCode());
        String keyDef = "{\"projectKey\":\"SHOP\",\"label\":\"ci\",\"projectPrivileges\":{\"admin\":true},\"execSQLLike\":true}";
        HttpResponse<String> created = backend.post("api/admin/publicapi/create-project-api-key", "key=" + enc(keyDef));
        assertEquals(200, created.statusCode(), created.body());
        key = JsonParser.parseString(created.body()).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static HttpRequest.Builder call(String path) {
        return HttpRequest.newBuilder(backend.uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes()));
    }

    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpResponse<String> r = backend.send(call(path).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        assertEquals(200, r.statusCode(), method + " " + path + ": " + r.body());
        return r;
    }

    @Test
    void projectTagsAndExport() throws Exception {
        assertTrue(send("GET", "projects/", null).body().contains("\"projectKey\":\"SHOP\""));
        JsonObject meta = JsonParser.parseString(send("GET", "projects/SHOP/metadata", null).body()).getAsJsonObject();
        meta.add("tags", JsonParser.parseString("[\"retail\",\"q1\"]"));
        send("PUT", "projects/SHOP/metadata", meta.toString());
        JsonObject tags = JsonParser.parseString(send("GET", "projects/SHOP/tags", null).body()).getAsJsonObject().getAsJsonObject("tags");
        assertTrue(tags.has("retail") && tags.has("q1"), tags.toString());
        send("POST", "projects/SHOP/wiki/", "{\"projectKey\":\"SHOP\",\"name\":\"Home\"}");
        JsonObject wiki = JsonParser.parseString(send("GET", "projects/SHOP/wiki/", null).body()).getAsJsonObject();
        assertEquals("Home", JsonParser.parseString(send("GET", "projects/SHOP/wiki/" + wiki.get("homeArticleId").getAsString(), null).body())
                .getAsJsonObject().getAsJsonObject("article").get("name").getAsString());

        HttpResponse<byte[]> zip = backend.client.send(call("projects/SHOP/export").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        String params = null, manifest = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals("project_config/params.json")) params = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (e.getName().equals("export-manifest.json")) manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(params != null && params.contains("retail"), "params.json: " + params);
        assertTrue(manifest != null && manifest.contains("\"originalProjectKey\": \"SHOP\""), "manifest: " + manifest);
    }

    /** Creates an uploaded-files dataset of the given format, uploads one file into it and reads its data back. */
    static String uploadAndRead(String name, String formatType, String formatParams, String fileName, byte[] content) throws Exception {
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"" + name + "\",\"type\":\"UploadedFiles\","
                + "\"params\":{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"" + formatType + "\","
                + "\"formatParams\":" + formatParams + "," + COLUMNS + "}");
        String boundary = "uploadboundary";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(head);
        body.write(content);
        body.write(tail);
        HttpResponse<String> up = backend.send(call("projects/SHOP/datasets/" + name + "/uploaded/files")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        assertEquals(200, up.statusCode(), up.body());
        assertTrue(send("GET", "projects/SHOP/datasets/" + name + "/uploaded/files", null).body().contains("\"filename\":\"" + fileName + "\""));
        return send("GET", "projects/SHOP/datasets/" + name + "/data/?format=tsv-excel-noheader", null).body();
    }

    @Test
    void uploadedCsvDataset() throws Exception {
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", uploadAndRead("customers", "csv",
                "{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}", "customers.csv",
                "id,name,amount\n1,Ann,10.5\n2,Bob,20\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(send("GET", "projects/SHOP/datasets/customers/schema", null).body().contains("{\"name\":\"amount\",\"type\":\"double\"}"));
    }

    @Test
    void jsonLinesExcelAndAvroFiles() throws Exception {
        assertEquals("1\tAnn\t10.5\n2\tBob\t20\n", uploadAndRead("jsonl", "json", "{\"charset\":\"utf8\"}", "customers.jsonl",
                "{\"id\":1,\"name\":\"Ann\",\"amount\":10.5}\n{\"id\":2,\"name\":\"Bob\",\"amount\":20}\n".getBytes(StandardCharsets.UTF_8)));

        java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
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
        assertEquals("1\tAnn\t10.5\n2\tBob\t20\n", uploadAndRead("excel", "excel", "{\"parseHeaderRow\":true}", "customers.xlsx", xlsx.toByteArray()));

        org.apache.avro.Schema schema = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"c\",\"fields\":["
                + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]}");
        java.io.ByteArrayOutputStream avro = new java.io.ByteArrayOutputStream();
        try (var w = new org.apache.avro.file.DataFileWriter<org.apache.avro.generic.GenericRecord>(new org.apache.avro.generic.GenericDatumWriter<>(schema))) {
            w.create(schema, avro);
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
        send("POST", "projects/SHOP/datasets/", "{\"projectKey\":\"SHOP\",\"name\":\"pg_customers\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"customers\",\"schema\":\"" + SCHEMA + "\"}," + COLUMNS + "}");
        assertEquals("1\tAnn\t10.5\n2\tBob\t20.0\n", send("GET", "projects/SHOP/datasets/pg_customers/data/?format=tsv-excel-noheader", null).body());

        JsonObject q = JsonParser.parseString(send("POST", "sql/queries/", "{\"connection\":\"pg\",\"projectKey\":\"SHOP\","
                + "\"query\":\"select name, amount from " + SCHEMA + ".customers where amount > 15\"}").body()).getAsJsonObject();
        assertEquals("numeric", q.getAsJsonArray("schema").get(1).getAsJsonObject().get("originalType").getAsString());
        String id = q.get("queryId").getAsString();
        assertEquals("Bob\t20.0\n", send("GET", "sql/queries/" + id + "/stream?format=tsv-excel-noheader", null).body());
        send("GET", "sql/queries/" + id + "/finish-streaming", null);
        send("POST", "projects/SHOP/sql-notebooks/", "{\"projectKey\":\"SHOP\",\"name\":\"checks\",\"connection\":\"pg\",\"language\":\"SQL\"}");
        assertTrue(send("GET", "projects/SHOP/sql-notebooks/", null).body().contains("\"name\":\"checks\""));

        HttpResponse<String> bad = backend.send(call("sql/queries/").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"connection\":\"pg\",\"projectKey\":\"SHOP\",\"query\":\"select nope from " + SCHEMA + ".customers\"}")));
        assertTrue(bad.statusCode() >= 400 && bad.body().contains("column \\\"nope\\\" does not exist"), bad.body());
    }
}
