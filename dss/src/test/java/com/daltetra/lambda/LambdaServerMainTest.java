/*
 * Starts the API node's main class as a child process in dev server mode, on a home directory
 * written here, loads one service generation through the admin API and queries its endpoints over
 * HTTP. startServerAndLoadService prepares the PostgreSQL table, the home files, a free port and
 * the package. It then waits for the ping and switches service svc to generation v1. Every test
 * shares that running server and the static base URL. writePackage builds a linear regression, two
 * lookups and a SQL query on the table, call() sends each request with an optional key, and stop
 * ends the process and drops the table.
 */
package com.daltetra.lambda;

import com.daltetra.dip.testutil.ChildJvm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The API node as the design node starts its dev server (DKU_LAMBDA_DEVSERVER, no licence): a
 * service loaded through the admin API from a package written here, then queried over HTTP.
 * Needs PostgreSQL (PGHOST, default localhost, user and password postgres) for the lookup and
 * SQL endpoints.
 */
class LambdaServerMainTest {
    /**
     * PGHOST picks the database host; the same host goes into server.json's remapped connection,
     * so the test and the server reach the same table.
     */
    static final String PG_HOST = System.getenv().getOrDefault("PGHOST", "localhost");
    static final String PG_URL = "jdbc:postgresql://" + PG_HOST + ":5432/postgres";
    static final HttpClient http = HttpClient.newHttpClient();
    static File home;
    static ChildJvm server;
    static String base;

    @BeforeAll
    static void startServerAndLoadService() throws Exception {
        // Dropping first clears any table left by an earlier run; the three rows have 3, 1 and 5
        // rooms, and built takes its default.
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("drop table if exists apinode_test_houses");
            st.execute("create table apinode_test_houses(id int primary key, city text, size double precision, rooms int, built timestamp default '2020-05-01 10:00:00')");
            st.execute("insert into apinode_test_houses values (1,'Lyon',80,3),(2,'Paris',50,1),(3,'Nantes',120,5)");
        }
        home = Files.createTempDirectory("apinode").toFile();
        write(home, "config/dip.properties", "");
        write(home, "install.ini", "[general]\nnodetype = api\n");
        // adminkeys.json holds the key that the admin routes accept, as checksQueryAndAdminKeys
        // shows.
        write(home, "config/adminkeys.json", "{\"keys\":[{\"key\":\"admin-key\"}]}");
        // The package's SQL query and dataset name the connection pg; this remapping gives it the
        // test's PostgreSQL host and credentials.
        write(home, "config/server.json", "{\"remappedConnections\":{\"pg\":{\"type\":\"PostgreSQL\",\"name\":\"pg\",\"params\":"
                + "{\"host\":\"" + PG_HOST + "\",\"db\":\"postgres\",\"user\":\"postgres\",\"password\":\"postgres\",\"driverMode\":\"CUSTOM\"}}}}");
        new File(home, "services").mkdirs();
        // Conf version 15 is one the server accepts, unlike 14 in refusesAPackageOfATooOldVersion.
        File pkg = writePackage("v1", "15");

        int port;
        // Binding port 0 lets the system pick a free port, which is released at once for the
        // server to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://localhost:" + port;
        server = ChildJvm.start(env(port, true), "com.daltetra.lambda.LambdaServerMain");
        // Polls the ping every 500 ms, up to 600 times, stopping early if the process dies; on
        // failure, the assert then reports the server output.
        for (int i = 0; i < 600 && !ping() && server.process.isAlive(); i++) {
            Thread.sleep(500);
        }
        assertTrue(ping(), server.output());

        assertEquals("{\"ok\":true}", call("POST", "/admin/api/services", "admin-key", "{\"serviceId\":\"svc\"}").body());
        call("POST", "/admin/api/services/svc/generations/actions/importFromDirectory?dirPath=" + pkg.getAbsolutePath(), "admin-key", null);
        // The service is created, given the package directory as a generation, then switched to
        // it; the answer names v1, the generationId from tag.json.
        assertEquals("{\"switchedToGeneration\":\"v1\"}", call("POST", "/admin/api/services/svc/actions/switchToNewest", "admin-key", null).body());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            // destroy asks the process to end, and the wait is capped at 20 seconds before the
            // table is dropped.
            server.process.destroy();
            server.process.waitFor(20, TimeUnit.SECONDS);
        }
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("drop table if exists apinode_test_houses");
        }
    }

    @Test
    void adminApiListsTheLoadedService() throws Exception {
        HttpResponse<String> services = call("GET", "/admin/api/services", "admin-key", null);
        assertTrue(services.body().contains("\"serviceId\":\"svc\",\"enabled\":true"), services.body());
        HttpResponse<String> gens = call("GET", "/admin/api/services/svc/generations", "admin-key", null);
        assertTrue(gens.body().contains("\"mounted\":true,\"mapped\":1.0,\"generationId\":\"v1\""), gens.body());
    }

    @Test
    void predictsTwoRecordsAndOneWithAMissingFeature() throws Exception {
        // price = 100 + 20 * (size - 50) * 0.1 + 5 * rooms, rooms imputed with 2
        HttpResponse<String> multi = call("POST", "/public/api/v1/svc/price/predict-multi", "query-key",
                "{\"items\":[{\"features\":{\"size\":80,\"rooms\":3}},{\"features\":{\"size\":50,\"rooms\":1}}]}");
        // Through the model, size 80 rescales to (80 - 50) * 0.1 = 3, so 100 + 20 * 3 + 5 * 3 =
        // 175; size 50 with one room gives 100 + 0 + 5 = 105.
        assertTrue(multi.body().startsWith("{\"results\":[{\"prediction\":175.0,\"ignored\":false},{\"prediction\":105.0,\"ignored\":false}]"), multi.body());
        HttpResponse<String> missing = call("POST", "/public/api/v1/svc/price/predict", "query-key", "{\"features\":{\"size\":60}}");
        // rooms is missing and imputed with 2, so 100 + 20 * (60 - 50) * 0.1 + 5 * 2 = 130.
        assertTrue(missing.body().startsWith("{\"result\":{\"prediction\":130.0"), missing.body());
    }

    @Test
    void looksUpRowsOfTheDataset() throws Exception {
        HttpResponse<String> r = call("POST", "/public/api/v1/svc/house/lookup-multi", "query-key",
                "{\"items\":[{\"data\":{\"id\":1}},{\"data\":{\"id\":9}}]}");
        // Only the mapped columns city and size come back, with id echoed as a string; id 9 has no
        // row, so only its id comes back and the item is still not ignored.
        assertEquals("{\"results\":[{\"data\":{\"id\":\"1\",\"city\":\"Lyon\",\"size\":80.0},\"ignored\":false},"
                + "{\"data\":{\"id\":\"9\"},\"ignored\":false}]}", r.body());
        HttpResponse<String> date = call("POST", "/public/api/v1/svc/built/lookup", "query-key", "{\"data\":{\"id\":1}}");
        // The dataset schema reads built, a timestamp without time zone, as a date, so only the
        // date prefix is checked.
        assertTrue(date.body().contains("\"built\":\"2020-05-01"), date.body());
    }

    @Test
    void runsTheSqlQueryOnPostgres() throws Exception {
        HttpResponse<String> r = call("POST", "/public/api/v1/svc/bigger/query", "query-key", "{\"minRooms\":3}");
        // The rows with at least three rooms are ids 1 and 3, ordered by id, with their cells
        // returned as strings.
        assertTrue(r.body().contains("\"rows\":[[\"1\",\"Lyon\"],[\"3\",\"Nantes\"]]"), r.body());
        HttpResponse<String> bad = call("POST", "/public/api/v1/svc/bigger/query", "query-key", "{\"minRooms\":[3]}");
        // An array given where a single parameter value is expected gives 400.
        assertEquals(400, bad.statusCode(), bad.body());
    }

    @Test
    void answersBadRequestsWithTheirError() throws Exception {
        HttpResponse<String> unknown = call("POST", "/public/api/v1/svc/nosuch/predict", "query-key", "{\"features\":{}}");
        // Unknown endpoints and requests without features are client errors (400), while JSON that
        // does not parse gives 500.
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("Endpoint does not exist: nosuch"), unknown.body());
        HttpResponse<String> malformed = call("POST", "/public/api/v1/svc/price/predict", "query-key", "{\"features\":{\"size\":");
        assertEquals(500, malformed.statusCode());
        assertTrue(malformed.body().contains("JsonSyntaxException"), malformed.body());
        HttpResponse<String> noFeatures = call("POST", "/public/api/v1/svc/price/predict", "query-key", "{}");
        assertEquals(400, noFeatures.statusCode());
        assertTrue(noFeatures.body().contains("MalformedRequestException"), noFeatures.body());
    }

    @Test
    void servesPingHealthAndMetrics() throws Exception {
        assertEquals("{\"ok\":true}", call("GET", "/public/api/v1/ping", null, null).body());
        HttpResponse<String> alive = call("GET", "/isAlive", null, null);
        assertTrue(alive.body().startsWith("{\"alive\":true,\"healthChecks\":{\"apinode.services.svc\":{\"healthy\":true"), alive.body());
        // The price endpoint serves a request before the metrics are read; predict-simple takes
        // its features from the query parameters.
        call("GET", "/public/api/v1/svc/price/predict-simple?size=70&rooms=4", "query-key", null);
        HttpResponse<String> metrics = call("GET", "/admin/api/metrics", "admin-key", null);
        assertTrue(metrics.body().contains("\"dku.lambda.service.svc.price.requests\""), metrics.body());
    }

    @Test
    void keepsTheHealthCheckOfEachService() throws Exception {
        // svc2 gets another copy of the same package, and its health check appears beside svc's
        // rather than replacing it; svc2 stays loaded on the shared server for the other tests.
        call("POST", "/admin/api/services", "admin-key", "{\"serviceId\":\"svc2\"}");
        call("POST", "/admin/api/services/svc2/generations/actions/importFromDirectory?dirPath=" + writePackage("v1", "15").getAbsolutePath(), "admin-key", null);
        call("POST", "/admin/api/services/svc2/actions/switchToNewest", "admin-key", null);
        String alive = call("GET", "/isAlive", null, null).body();
        assertTrue(alive.contains("\"apinode.services.svc\":{\"healthy\":true") && alive.contains("\"apinode.services.svc2\":{\"healthy\":true"), alive);
    }

    @Test
    void checksQueryAndAdminKeys() throws Exception {
        String body = "{\"features\":{\"size\":50,\"rooms\":1}}";
        // The query key works only on public routes and the admin key only on admin routes; a
        // request with no key also gets 401.
        assertEquals(200, call("POST", "/public/api/v1/svc/price/predict", "query-key", body).statusCode());
        assertEquals(401, call("POST", "/public/api/v1/svc/price/predict", null, body).statusCode());
        assertEquals(401, call("POST", "/public/api/v1/svc/price/predict", "admin-key", body).statusCode());
        assertEquals(401, call("GET", "/admin/api/services", "query-key", null).statusCode());
    }

    @Test
    void refusesAPackageOfATooOldVersion() throws Exception {
        call("POST", "/admin/api/services", "admin-key", "{\"serviceId\":\"old\"}");
        // The import call is made, but switching to a generation written with conf version 14
        // fails with an incompatibility message.
        call("POST", "/admin/api/services/old/generations/actions/importFromDirectory?dirPath=" + writePackage("v0", "14").getAbsolutePath(), "admin-key", null);
        HttpResponse<String> r = call("POST", "/admin/api/services/old/actions/switchToNewest", "admin-key", null);
        assertTrue(r.body().contains("Incompatible service generation old/v0"), r.body());
    }

    @Test
    void unlicensedDemoModeRefusesPredictionsAfterTwenty() throws Exception {
        String body = "{\"features\":{\"size\":50,\"rooms\":1}}";
        // The demo endpoint, configured like price, answers twenty predictions and refuses the
        // twenty-first with 403 and a licence message.
        for (int i = 0; i < 20; i++) {
            assertEquals(200, call("POST", "/public/api/v1/svc/demo/predict", "query-key", body).statusCode());
        }
        HttpResponse<String> r = call("POST", "/public/api/v1/svc/demo/predict", "query-key", body);
        assertEquals(403, r.statusCode());
        assertTrue(r.body().contains("Your license does not cover usage of the API node"), r.body());
    }

    @Test
    void refusesToStartWithoutLicence() throws Exception {
        // A second process on the same home, with the dev server flag left empty, must exit with
        // status 1 within 120 seconds and leave its error in error.json.
        ChildJvm jvm = ChildJvm.start(env(1, false), "com.daltetra.lambda.LambdaServerMain");
        assertTrue(jvm.process.waitFor(120, TimeUnit.SECONDS), jvm.output());
        assertEquals(1, jvm.process.exitValue());
        String error = Files.readString(new File(home, "error.json").toPath());
        assertTrue(error.contains("Your license does not cover usage of the API node"), error);
    }

    static Map<String, String> env(int port, boolean devServer) {
        // Only the working directory and its parent are looked at for 003_com.
        File root = new File("003_com").isDirectory() ? new File(".") : new File("..");
        Map<String, String> env = new HashMap<>();
        env.put("DIP_HOME", home.getAbsolutePath());
        env.put("DKU_LAMBDA_HOME", home.getAbsolutePath());
        env.put("DKUINSTALLDIR", new File(root, "003_com/src/main").getAbsolutePath());
        env.put("DKU_APIMAIN_PORT", String.valueOf(port));
        // False sets DKU_LAMBDA_DEVSERVER to an empty string instead of 1;
        // refusesToStartWithoutLicence shows that the server then refuses to start.
        env.put("DKU_LAMBDA_DEVSERVER", devServer ? "1" : "");
        return env;
    }

    /** A generation package in the format the loader reads: a Java linear regression, a lookup and a SQL query */
    static File writePackage(String generation, String confVersion) throws IOException {
        // tag.json names the generation and its conf version. config.json declares five endpoints:
        // price and demo both predict with model m1, house and built look up the houses resource
        // by id, and bigger runs one query whose only positional parameter is minRooms.
        File pkg = Files.createTempDirectory("apinode-pkg").toFile();
        write(pkg, "tag.json", "{\"generationId\":\"" + generation + "\",\"createdOn\":1765000000000,\"createdWithDSSConfVersion\":\"" + confVersion + "\"}");
        write(pkg, "config.json", "{\"endpoints\":["
                + "{\"id\":\"price\",\"type\":\"STD_PREDICTION\",\"modelId\":\"m1\",\"useJava\":true},"
                + "{\"id\":\"demo\",\"type\":\"STD_PREDICTION\",\"modelId\":\"m1\",\"useJava\":true},"
                + "{\"id\":\"house\",\"type\":\"DATASETS_LOOKUP\",\"lookups\":[{\"lookupResource\":\"houses\",\"on\":[{\"inputLookupKey\":\"id\",\"resourceLookupCol\":\"id\"}],\"columnsMapping\":{\"city\":\"city\",\"size\":\"size\"}}]},"
                + "{\"id\":\"built\",\"type\":\"DATASETS_LOOKUP\",\"lookups\":[{\"lookupResource\":\"houses\",\"on\":[{\"inputLookupKey\":\"id\",\"resourceLookupCol\":\"id\"}],\"columnsMapping\":{\"built\":\"built\"}}]},"
                + "{\"id\":\"bigger\",\"type\":\"SQL_QUERY\",\"connection\":\"pg\",\"queries\":[{\"query\":\"select id, city from apinode_test_houses where rooms >= ? order by id\",\"inputParameters\":[{\"name\":\"minRooms\"}]}]}],"
                + "\"datasetResources\":[{\"resourceId\":\"houses\",\"packagingType\":\"REFERENCED\",\"dssDataset\":{\"type\":\"PostgreSQL\",\"name\":\"houses\",\"projectKey\":\"P\","
                + "\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\"apinode_test_houses\",\"schema\":\"public\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"int\"},{\"name\":\"built\",\"type\":\"date\",\"timestampNoTzAsDate\":true}]}}}],"
                + "\"authMethod\":\"API_KEYS\",\"authRealm\":{\"queryKeys\":[{\"key\":\"query-key\"}]}}");
        write(pkg, "models/m1/dss_pipeline_meta.json", "{\"isValid\":true,\"type\":\"REGRESSION\",\"algorithm_name\":\"LINEAR\",\"columns\":[\"size\",\"rooms\"]}");
        write(pkg, "models/m1/rpreprocessing_params.json", "{\"per_feature\":{\"size\":{\"role\":\"INPUT\",\"type\":\"NUMERIC\"},\"rooms\":{\"role\":\"INPUT\",\"type\":\"NUMERIC\"}}}");
        write(pkg, "models/m1/split/split.json", "{\"schema\":{\"columns\":[{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"bigint\"}]}}");
        // Preprocessing first imputes a missing rooms with 2, then rescales size as (size - 50) *
        // 0.1; the model then applies intercept 100 and the coefficients 20 and 5, in the pipeline
        // meta's column order, size then rooms.
        write(pkg, "models/m1/dss_pipeline_preprocessing.json", "[{\"type\":\"ImputeWithValue\",\"columnMapping\":{\"rooms\":2}},"
                + "{\"type\":\"Rescaler\",\"columns\":[\"size\"],\"shifts\":[50],\"inv_scales\":[0.1]}]");
        write(pkg, "models/m1/script.json", "{\"steps\":[]}");
        // The model file is written through GZIPOutputStream, so it holds gzip-compressed JSON.
        try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(new File(pkg, "models/m1/dss_pipeline_model.gz").toPath()))) {
            gz.write("{\"intercept\":100,\"coefficients\":[20,5]}".getBytes(StandardCharsets.UTF_8));
        }
        return pkg;
    }

    static void write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        // Creates any missing parent directories, so nested paths such as
        // models/m1/split/split.json can be written directly.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    static boolean ping() {
        try {
            return call("GET", "/public/api/v1/ping", null, null).statusCode() == 200;
        } catch (Exception e) {
            // Any failure, such as a refused connection before the server listens, counts as not
            // up, so the startup loop keeps polling.
            return false;
        }
    }

    static HttpResponse<String> call(String method, String path, String key, String json) throws Exception {
        // Content-Type is always JSON, and a null json sends no body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (key != null) {
            // Basic auth carries the key as the user name with an empty password.
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
