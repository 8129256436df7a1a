/*
 * Starts one backend process for the whole class on a temporary home, and creates project P1 and a
 * PostgreSQL connection named pg through the backend's HTTP API; both tests share them. Each test
 * writes its dataset or service definition straight into the home's config folder and then drives
 * the backend over HTTP. The second test also calls the dev server on the port the backend
 * reports. Cleanup closes the backend and drops the table made by the first test.
 */
package com.daltetra.dip.lambda.mgmt.devserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API designer's dev server, started by the backend (as the README starts both) on an admin's
 * request, bootstrapped with the backend's connections and its own admin key, and the designer's
 * test queries played through it on a SQL endpoint. Without a licence the designer's deployment
 * (WRITE_CONF) is refused, so the service's package, built by the public API with a project key,
 * is loaded as that deployment loads it: through the dev server's admin API with the backend's dev
 * key. The designer's sample queries come from a dataset's rows. Needs PostgreSQL on 127.0.0.1:5432
 * (postgres/postgres).
 */
public class APIDesignerDevServerTest {
    /**
     * This field is static so that the backend, the config files and the unpacked package all live
     * in one home for the whole class.
     */
    @TempDir
    static Path dipHome;
    /**
     * Set in start and used by both tests. It stays null if the start fails, which stop checks
     * for.
     */
    static BackendProcess backend;

    /**
     * URL-encodes a value for the form bodies and query strings sent to the backend.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void start() throws Exception {
        // Walks up from the working folder to the one holding 003_com, and uses that folder's
        // src/main as the install folder.
        Path install = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(install.resolve("003_com"))) install = install.getParent();
        install = install.resolve("003_com/src/main");
        // The backend gets the test's own class path, DSS_DEV set to 1, and DKULAMBDABIN pointing
        // at bin/apimain under the install folder.
        backend = BackendProcess.start(dipHome, Map.of("CLASSPATH", System.getProperty("java.class.path"),
                "DSS_DEV", "1", "DKULAMBDABIN", install.resolve("bin/apimain").toString()));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // creation=true saves pg as a new connection, and the dataset and the service below refer
        // to it by that name.
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"pg\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\",\"user\":\"postgres\",\"password\":\"postgres\"}}")).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
        // Drops the table made by the sample queries test so that it is not left in the database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("drop table if exists apidesigner_test_houses");
        }
    }

    /** Rows of a PostgreSQL table dataset as queries: typed features, empty cells left out, names the service already has skipped. */
    @Test
    public void makesSampleQueriesFromADatasetsRows() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            // Dropped first in case an earlier run left the table behind.
            st.execute("drop table if exists apidesigner_test_houses");
            st.execute("create table apidesigner_test_houses(id int, city text, size double precision)");
            // Two rows, and Paris has no size.
            st.execute("insert into apidesigner_test_houses values (1,'Lyon',80),(2,'Paris',null)");
        }
        Files.createDirectories(dipHome.resolve("config/projects/P1/datasets"));
        // The dataset is defined by writing its JSON into the project's datasets folder, with size
        // typed as double.
        Files.writeString(dipHome.resolve("config/projects/P1/datasets/houses.json"), "{\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"pg\",\"mode\":\"table\","
                + "\"table\":\"apidesigner_test_houses\",\"schema\":\"public\"},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},"
                + "{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"size\",\"type\":\"double\"}]}}");
        // With batchSize 5 and only two rows, both rows come back. Given queriesName houses #1,
        // they are named houses #2 and houses #3. Lyon's size 80 becomes 80.0, and Paris's null
        // size is left out.
        assertEquals("[{\"name\":\"houses #2\",\"q\":{\"features\":{\"id\":1,\"city\":\"Lyon\",\"size\":80.0}}},"
                + "{\"name\":\"houses #3\",\"q\":{\"features\":{\"id\":2,\"city\":\"Paris\"}}}]",
                backend.get("api/lambda-services/get-sample-queries?projectKey=P1&datasetName=houses&batchSize=5&method=HEAD_SEQUENTIAL&queriesName=" + enc("houses #1")).body());
    }

    @Test
    public void playsTestQueriesOnTheDevServer() throws Exception {
        Files.createDirectories(dipHome.resolve("config/projects/P1/lambda_services"));
        // Service svc has one public SQL endpoint, q, whose query adds 1 to its input x.
        Files.writeString(dipHome.resolve("config/projects/P1/lambda_services/svc.json"), "{\"authMethod\":\"PUBLIC\",\"endpoints\":[{\"id\":\"q\","
                + "\"type\":\"SQL_QUERY\",\"connection\":\"pg\",\"queries\":[{\"query\":\"select ? + 1 as n\",\"inputParameters\":[{\"name\":\"x\"}]}]}]}");
        // One test query, named one, with x set to 41.
        String queries = "projectKey=P1&serviceId=svc&endpointId=q&testType=query&queries=" + enc("[{\"name\":\"one\",\"q\":{\"x\":41}}]");

        // No dev server is running before the first test query.
        assertEquals("{\"status\":\"STOPPED\"}", backend.get("api/lambda-devserver").body());
        // the first test query starts the dev server for the user and project: the service is not there yet
        String none = backend.post("api/lambda-services/play-test-queries", queries).body();
        assertTrue(none.contains("Service svc does not exist") && none.contains("\"state\":\"RUNNING\""), none);
        JsonObject state = JsonParser.parseString(backend.get("api/lambda-devserver").body()).getAsJsonObject();
        String devServer = "http://127.0.0.1:" + state.get("port").getAsInt();

        // Creates a project API key with admin rights on P1; its key field is used for the next
        // call.
        String key = JsonParser.parseString(backend.post("api/admin/publicapi/create-project-api-key", "key="
                + enc("{\"label\":\"k\",\"projectKey\":\"P1\",\"projectPrivileges\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
        // The key is sent as the Basic user name with an empty password, and the POST builds
        // package g1 of svc.
        assertEquals("{\"msg\":\"Created package g1\"}", backend.send(HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/apiservices/svc/packages/g1"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody())).body());
        Path pkg = dipHome.resolve("pkg");
        // Reads the package zip from the home's apinode-packages folder and unpacks it into pkg.
        // Directory entries are skipped, each file's parent folders are created first, and
        // Files.copy reads the current entry up to its end.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dipHome.resolve("apinode-packages/P1/svc/g1/package.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Files.createDirectories(pkg.resolve(e.getName()).getParent());
                Files.copy(zip, pkg.resolve(e.getName()));
            }
        }
        // The dev server's admin key is sent the same way, as the Basic user name with an empty
        // password.
        String devKey = "Basic " + Base64.getEncoder().encodeToString((LambdaDevserverKernel.DEV_ADMIN_KEY + ":").getBytes(StandardCharsets.UTF_8));
        // Makes three calls in this order: create the service, import the unpacked package as a
        // generation, then switch the service to the newest generation.
        for (String[] call : new String[][] {{"/admin/api/services", "{\"serviceId\":\"svc\"}"},
                {"/admin/api/services/svc/generations/actions/importFromDirectory?dirPath=" + enc(pkg.toString()), "{}"},
                {"/admin/api/services/svc/actions/switchToNewest", "{}"}}) {
            // Each call must answer 200, and the call's path is used as the assertion message.
            assertEquals(200, backend.send(HttpRequest.newBuilder(URI.create(devServer + call[0])).header("Authorization", devKey)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(call[1]))).statusCode(), call[0]);
        }

        String played = backend.post("api/lambda-services/play-test-queries", queries).body();
        // 41 + 1 comes back as 42.0 in a float8 column n, given as a string in the row.
        assertTrue(played.startsWith("{\"responses\":[{\"response\":{\"results\":[{\"columns\":[{\"name\":\"n\",\"type\":\"float8\"}],\"rows\":[[\"42.0\"]]"), played);
        // DELETE stops the dev server, and the reply shows it STOPPED again.
        assertEquals("{\"status\":\"STOPPED\"}", backend.send(HttpRequest.newBuilder(backend.uri("api/lambda-devserver")).DELETE()).body());
    }
}
