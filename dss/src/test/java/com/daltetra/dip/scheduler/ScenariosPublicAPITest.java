/*
 * Starts one backend process with a job-kernel launcher, creates project P1, writes its dataset
 * and recipe config files straight into the data dir, and creates a project API key. Each test
 * then creates a scenario through the publicapi endpoints with that key and triggers it, or lets a
 * trigger start it. It then polls run endpoints, run.json files, managed dataset CSVs or the
 * scheduler status until a 300-second deadline. The static tmp, backend and key are shared by all
 * tests, and so is project P1, which is why every test uses its own scenario id.
 */
package com.daltetra.dip.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scenarios made, run and read through the public API with a project key, as a client program does; their build
 * steps run in the job kernel (launcher named by DKUJEKBIN). The datasets and recipes they build are the project's
 * config files, written in the data dir (without a licence the UI cannot create them).
 */
public class ScenariosPublicAPITest {
    /**
     * Static, so one directory is shared by every test and already exists when start() runs.
     */
    @TempDir
    static Path tmp;
    static BackendProcess backend;
    /**
     * Project API key returned by the admin endpoint; api() sends it as the Basic user name with
     * an empty password.
     */
    static String key;

    @BeforeAll
    static void start() throws Exception {
        // Walks up from the working directory to the first ancestor holding 003_com; if no
        // ancestor has one, getParent() yields null and the loop throws a NullPointerException.
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        bin = bin.resolve("003_com/src/main/bin");
        // The job kernel is found through DKUJEKBIN and gets the test's own classpath through
        // CLASSPATH, so the build steps can run.
        backend = BackendProcess.start(Files.createDirectories(tmp.resolve("dss")), Map.of("DKUJEKBIN", bin.resolve("jek").toString(),
                "CLASSPATH", System.getProperty("java.class.path")));
        // The project must exist before its config directory is written and before a key can be
        // scoped to it.
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        Path data = Files.createDirectories(tmp.resolve("data"));
        // A header row and two data rows; the source format parses the header, so only the two
        // data rows reach the copy.
        Files.writeString(data.resolve("cities.csv"), "city,pop\nParis,2100000\nLyon,520000\n");
        Path project = backend.dipHome.resolve("config/projects/P1");
        // Closes both the partitioning object and the dataset object, so it must be the last
        // fragment of each dataset file.
        String schema = "\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]},\"partitioning\":{\"dimensions\":[]}}";
        // Left unclosed on purpose: %s is the folder under P1/, and a schema fragment is appended
        // to finish the JSON.
        String managed = "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/%s\"},"
                + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\",\",\"charset\":\"utf8\"},";
        // %s is the root path: the data dir for cities and the absent "nowhere" for ghost, so
        // building ghost_copy fails.
        String source = "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\"%s\"},"
                + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}," + schema;
        // Both %s take the same name: the recipe syncs name into name_copy.
        String sync = "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"%s\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"%s_copy\"}]}}}";
        // Each of the two names gets a source dataset, a managed copy and a sync recipe between
        // them.
        for (String name : new String[] {"cities", "ghost"}) {
            write(project.resolve("datasets/" + name + ".json"), String.format(source, data.resolve(name.equals("cities") ? "" : "nowhere")));
            write(project.resolve("datasets/" + name + "_copy.json"), String.format(managed, name + "_copy") + schema);
            write(project.resolve("recipes/sync_" + name + ".json"), String.format(sync, name, name));
        }
        // Target of the dataset reporter in the first test, with one string column for each
        // message field.
        write(project.resolve("datasets/runs.json"), String.format(managed, "runs")
                + "\"schema\":{\"columns\":[{\"name\":\"scenario\",\"type\":\"string\"},{\"name\":\"outcome\",\"type\":\"string\"}]},\"partitioning\":{\"dimensions\":[]}}");
        // The definition goes as a form field, hence the URL encoding; admin privileges on P1 let
        // the key create and run scenarios.
        String keyDef = URLEncoder.encode("{\"projectKey\":\"P1\",\"label\":\"scenarios\",\"projectPrivileges\":{\"admin\":true}}", StandardCharsets.UTF_8);
        // The response is a JSON object whose "key" member holds the secret that api() uses.
        key = JsonParser.parseString(backend.post("api/admin/publicapi/create-project-api-key", "key=" + keyDef).body())
                .getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        // backend stays null when start() failed before the process started.
        if (backend != null) backend.close();
    }

    /**
     * extra is pasted raw after the type, so it must be empty or begin with a comma, e.g.
     * ",\"maxRetriesOnFail\":1". RECURSIVE_BUILD also builds what the dataset depends on.
     */
    static String buildStep(String id, String dataset, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"type\":\"build_flowitem\"" + extra + ",\"params\":{\"builds\":[{\"type\":\"DATASET\",\"itemId\":\""
                + dataset + "\"}],\"jobType\":\"RECURSIVE_BUILD\"}}";
    }

    @Test
    public void aBuildStepRunThroughThePublicAPIBuildsTheDatasetAndReportsTheOutcome() throws Exception {
        // An END-phase reporter that writes one row to runs; ${scenarioName} and ${outcome} are
        // filled by the backend, and the message sits as an escaped JSON string inside a JSON
        // string inside a Java string.
        String reporter = "{\"id\":\"r1\",\"name\":\"to runs\",\"active\":true,\"phase\":\"END\",\"messaging\":{\"type\":\"dataset-scenario\",\"configuration\":"
                + "{\"projectKey\":\"P1\",\"datasetName\":\"runs\",\"message\":\"{\\\"scenario\\\":\\\"${scenarioName}\\\",\\\"outcome\\\":\\\"${outcome}\\\"}\"}}}";
        api("POST", "scenarios/", "{\"id\":\"BUILD\",\"name\":\"build cities\",\"type\":\"step_based\",\"params\":{\"steps\":["
                + buildStep("s1", "cities_copy", "") + "]},\"reporters\":[" + reporter + "]}");

        // runAndWait returns only once the run has a result, so the outcome is final here.
        JsonObject run = runAndWait("BUILD").getAsJsonObject("scenarioRun");
        assertEquals("SUCCESS", run.getAsJsonObject("result").get("outcome").getAsString(), run.toString());
        // The managed copy is written without a header and with every value quoted, per the unix
        // CSV style of the managed template.
        assertEquals("\"Paris\",\"2100000\"\n\"Lyon\",\"520000\"\n", Files.readString(backend.dipHome.resolve("managed_datasets/P1/cities_copy/out-s0.csv")));
        // The run must be listed by the scenario's last-runs endpoint under its runId.
        assertTrue(api("GET", "scenarios/BUILD/get-last-runs", null).contains("\"runId\":\"" + run.get("runId").getAsString() + "\""));
        // the reporter appends the run's outcome to the dataset once the run has ended
        long deadline = System.currentTimeMillis() + 300_000;
        while (!rows("runs").contains("\"build cities\",\"SUCCESS\"") && System.currentTimeMillis() < deadline) Thread.sleep(500);
        // Exactly one row: only BUILD reports to runs, and it runs once.
        assertEquals(List.of("\"build cities\",\"SUCCESS\""), rows("runs"));
    }

    @Test
    public void aShellReporterRunsOnlyThroughAChannelThatTheKeyMayUse() throws Exception {
        // Inserted unquoted into the shell command, so the temp path is taken as one word only
        // when it has no spaces.
        Path out = tmp.resolve("shell-report.txt");
        // %s is the permission list; the command appends "$SCN $OUT" and a newline to the file,
        // with both variables set from the reporter's variables.
        String channel = "[{\"id\":\"sh\",\"type\":\"shell\",\"permissions\":%s,\"configuration\":{\"type\":\"COMMAND\",\"command\":\"echo \\\"$SCN $OUT\\\" >> " + out + "\"}}]";
        // An empty permission list first, so nobody but an admin may use the channel.
        assertEquals(200, backend.post("api/admin/integration-channels/save-all", "data=" + URLEncoder.encode(String.format(channel, "[]"), StandardCharsets.UTF_8)).statusCode());
        api("POST", "scenarios/", "{\"id\":\"SHELL\",\"name\":\"shell\",\"type\":\"step_based\",\"params\":{\"steps\":[]},\"reporters\":[{\"id\":\"r1\",\"name\":\"to file\","
                + "\"active\":true,\"phase\":\"END\",\"messaging\":{\"type\":\"shell-scenario\",\"configuration\":{\"channelId\":\"sh\",\"variables\":["
                + "{\"key\":\"SCN\",\"value\":\"${scenarioName}\"},{\"key\":\"OUT\",\"value\":\"${outcome}\"}]}}}]}");

        // a project key is no admin: the channel must grant its use to all users
        String runId = runAndWait("SHELL").getAsJsonObject("scenarioRun").get("runId").getAsString();
        // The backend stores each run under scenarios/<project>/<scenario>/<runId>/run.json.
        Path runFile = backend.dipHome.resolve("scenarios/P1/SHELL/" + runId + "/run.json");
        long deadline = System.currentTimeMillis() + 300_000;
        while (!(Files.exists(runFile) && Files.readString(runFile).contains("reporterName")) && System.currentTimeMillis() < deadline) Thread.sleep(500);
        assertTrue(Files.readString(runFile).contains("Usage of integration channel forbidden: sh"));
        // The refused reporter never reached the shell.
        assertFalse(Files.exists(out));

        // Grants use of the channel to the all-users group, which covers the project key.
        assertEquals(200, backend.post("api/admin/integration-channels/save-all", "data="
                + URLEncoder.encode(String.format(channel, "[{\"group\":\"$$ALL_USERS$$\",\"canUse\":true}]"), StandardCharsets.UTF_8)).statusCode());
        runAndWait("SHELL");
        // the end reporters run after the run has ended: their own wait
        deadline = System.currentTimeMillis() + 300_000;
        while (!(Files.exists(out) && Files.readString(out).endsWith("\n")) && System.currentTimeMillis() < deadline) Thread.sleep(500);
        // One line only: the first, refused run wrote nothing.
        assertEquals("shell SUCCESS\n", Files.readString(out));
    }

    @Test
    public void aWebhookReporterWithoutABodyTypePostsItsPayload() throws Exception {
        // Completed by the handler with the first request body it receives.
        CompletableFuture<String> received = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, read back below for the hook URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            received.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            api("POST", "scenarios/", "{\"id\":\"HOOK\",\"name\":\"hook\",\"type\":\"step_based\",\"params\":{\"steps\":[]},\"reporters\":[{\"id\":\"r1\",\"name\":\"to hook\","
                    + "\"active\":true,\"phase\":\"END\",\"messaging\":{\"type\":\"webhook-scenario\",\"configuration\":{\"url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/hook\",\"method\":\"POST\",\"payload\":\"${scenarioName} ${outcome}\",\"mime\":\"\",\"useProxy\":false}}}]}");
            String runId = runAndWait("HOOK").getAsJsonObject("scenarioRun").get("runId").getAsString();
            Path runFile = backend.dipHome.resolve("scenarios/P1/HOOK/" + runId + "/run.json");
            long deadline = System.currentTimeMillis() + 300_000;
            while (!(Files.exists(runFile) && Files.readString(runFile).contains("reporterName")) && System.currentTimeMillis() < deadline) Thread.sleep(500);
            // getNow returns run.json's text when no request has come, so a failure shows the
            // reporter's recorded result.
            assertEquals("hook SUCCESS", received.getNow(Files.readString(runFile)));
        } finally {
            // Stops at once so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFailedStepFailsTheScenarioAfterItsRetriesAndOnlyStepsThatAlwaysRunFollow() throws Exception {
        // s1 fails on the missing root path and is retried once, giving two failed step runs; s2
        // has the default condition and does not appear after the failure; s3 is RUN_ALWAYS and
        // still builds.
        api("POST", "scenarios/", "{\"id\":\"GHOST\",\"name\":\"ghost\",\"type\":\"step_based\",\"params\":{\"steps\":["
                + buildStep("s1", "ghost_copy", ",\"maxRetriesOnFail\":1,\"delayBetweenRetries\":0") + "," + buildStep("s2", "cities_copy", "") + ","
                + buildStep("s3", "cities_copy", ",\"runConditionType\":\"RUN_ALWAYS\"") + "]}}");

        JsonObject run = runAndWait("GHOST").getAsJsonObject("scenarioRun");
        assertEquals("FAILED", run.getAsJsonObject("result").get("outcome").getAsString());
        // The run-details endpoint lists every step run, retries included.
        JsonObject details = JsonParser.parseString(api("GET", "scenarios/GHOST/" + run.get("runId").getAsString() + "/", null)).getAsJsonObject();
        List<String> steps = new ArrayList<>();
        for (JsonElement e : details.getAsJsonArray("stepRuns")) {
            JsonObject stepRun = e.getAsJsonObject();
            String outcome = stepRun.getAsJsonObject("result").get("outcome").getAsString();
            steps.add(stepRun.getAsJsonObject("step").get("id").getAsString() + ":" + outcome);
            if (outcome.equals("FAILED")) {
                // For a failed build step the first additional report item is the job, with the
                // exception it threw.
                JsonObject job = stepRun.getAsJsonArray("additionalReportItems").get(0).getAsJsonObject();
                assertTrue(job.getAsJsonObject("thrown").get("message").getAsString().contains("Root path of the dataset ghost does not exist"), job.toString());
            }
        }
        // Sorted because the test does not rely on the order of stepRuns.
        steps.sort(null);
        assertEquals(List.of("s1:FAILED", "s1:FAILED", "s3:SUCCESS"), steps);
    }

    @Test
    public void aTimeTriggerSavedThroughThePublicAPIStartsARunByItself() throws Exception {
        String minutely = "{\"id\":\"t1\",\"type\":\"temporal\",\"name\":\"each minute\",\"active\":true,\"delay\":0,\"params\":{\"repeatFrequency\":1,"
                + "\"frequency\":\"Minutely\",\"hour\":0,\"minute\":0,\"timezone\":\"SERVER\",\"daysOfWeek\":[],\"monthlyRunOn\":\"ON_THE_DAY\"}}";
        // The scenario itself must be active, not only its trigger, for the trigger to start runs.
        api("POST", "scenarios/", "{\"id\":\"TIMED\",\"name\":\"timed\",\"type\":\"step_based\",\"active\":true,\"params\":{\"steps\":[]},\"triggers\":[" + minutely + "]}");
        try {
            long deadline = System.currentTimeMillis() + 300_000;
            // onlyFinishedRuns hides a run still going, so the loop ends only on a complete run.
            JsonArray runs = JsonParser.parseString(api("GET", "scenarios/TIMED/get-last-runs?onlyFinishedRuns=true", null)).getAsJsonArray();
            while (runs.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                runs = JsonParser.parseString(api("GET", "scenarios/TIMED/get-last-runs?onlyFinishedRuns=true", null)).getAsJsonArray();
            }
            assertFalse(runs.isEmpty(), "the trigger did not fire");
            // Each run records the trigger that started it, here the minutely trigger t1, not a
            // manual one.
            assertEquals("t1", runs.get(0).getAsJsonObject().getAsJsonObject("trigger").getAsJsonObject("trigger").get("id").getAsString());
        } finally {
            // Deactivated so the scenario stops starting runs every minute during the other tests.
            api("PUT", "scenarios/TIMED/light", "{\"name\":\"timed\",\"type\":\"step_based\",\"active\":false}");
        }
    }

    @Test
    public void theSchedulerListsItsTasksAndRunsOneOnDemand() throws Exception {
        // clear-upload-box must be among the registered tasks before it can be fired by group and
        // name.
        assertTrue(backend.get("api/admin/scheduled-tasks/get-status").body().contains("\"jobName\":\"clear-upload-box\""));
        assertEquals(200, backend.post("api/admin/scheduled-tasks/fire", "jobGroup=maintenance&jobName=clear-upload-box").statusCode());
        long deadline = System.currentTimeMillis() + 300_000;
        String log = "";
        while (!log.contains("Job executed") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            // Rebuilt on each poll from the log entries of this one job, so earlier polls leave no
            // stale text.
            log = "";
            for (JsonElement e : JsonParser.parseString(backend.get("api/admin/scheduled-tasks/get-status").body()).getAsJsonObject().getAsJsonArray("log")) {
                if (e.getAsJsonObject().get("jobName").getAsString().equals("clear-upload-box")) log += e.getAsJsonObject().get("description").getAsString();
            }
        }
        assertTrue(log.contains("Job executed"), log);
    }

    @Test
    public void aScenarioMadeWithoutAnIdTakesItFromItsNameAndKeepsBothItsDescriptions() throws Exception {
        // No id is given: the backend derives it from the name, and its response body holds the
        // new id.
        String id = JsonParser.parseString(api("POST", "scenarios/", "{\"name\":\"Daily [build]\",\"type\":\"step_based\",\"params\":{\"steps\":[]}}"))
                .getAsJsonObject().get("id").getAsString();
        // "Daily [build]" becomes "Daily__build_": the space and both brackets each turn into an
        // underscore.
        assertEquals("Daily__build_", id);
        // The light update sets the long and the short description together; both must be kept as
        // distinct fields.
        api("PUT", "scenarios/" + id + "/light", "{\"name\":\"Daily [build]\",\"type\":\"step_based\",\"description\":\"Builds the cities each day\",\"shortDesc\":\"daily build\"}");
        JsonObject scenario = JsonParser.parseString(api("GET", "scenarios/" + id, null)).getAsJsonObject();
        assertEquals("Builds the cities each day", scenario.get("description").getAsString());
        assertEquals("daily build", scenario.get("shortDesc").getAsString());
    }

    @Test
    public void aScenarioThatNeverRanCountsNoRunsInTheDayReport() throws Exception {
        api("POST", "scenarios/", "{\"id\":\"IDLE\",\"name\":\"idle\",\"type\":\"step_based\",\"params\":{\"steps\":[]}}");
        // A range in which IDLE never ran; includeOutOfDatesScenarios=true keeps the scenario in
        // the report even so.
        HttpResponse<String> report = backend.get("api/scenarios/get-outcomes?projectKey=P1&scenarioId=IDLE&fromDate=2020-01-01&toDate=2020-01-02"
                + "&includeOutOfDatesScenarios=true");
        assertEquals(200, report.statusCode(), report.body());
        JsonObject row = JsonParser.parseString(report.body()).getAsJsonObject().getAsJsonArray("rows").get(0).getAsJsonObject();
        // totalRunCount is read as a string, so a 0 given as a number also passes.
        assertEquals("0", row.getAsJsonObject("info").get("totalRunCount").getAsString(), row.toString());
    }

    /** Runs the scenario through the public API and returns its run, as the trigger fire's run gives it, once ended */
    private static JsonObject runAndWait(String scenarioId) throws Exception {
        // This runId is the manual trigger's fire id, not the scenario run's id; it is only used
        // to look up the run.
        String fireId = JsonParser.parseString(api("POST", "scenarios/" + scenarioId + "/run", null)).getAsJsonObject().get("runId").getAsString();
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            // Until the trigger fire has started a scenario run the response may not be an object
            // or may lack scenarioRun, so each condition is checked before it is read.
            JsonElement run = JsonParser.parseString(api("GET", "scenarios/" + scenarioId + "/get-run-for-trigger?triggerId=manual&triggerRunId=" + fireId, null));
            if (run.isJsonObject() && run.getAsJsonObject().has("scenarioRun") && run.getAsJsonObject().getAsJsonObject("scenarioRun").has("result")) {
                return run.getAsJsonObject();
            }
        }
        // Reached only once 300 seconds have passed without a run that has a result.
        throw new AssertionError("the run of " + scenarioId + " did not end");
    }

    /**
     * Concatenates the lines of every .csv file in the managed dataset folder, in the order
     * Files.list gives; an empty list when the dataset has not been built yet.
     */
    private static List<String> rows(String dataset) throws Exception {
        List<String> rows = new ArrayList<>();
        Path dir = backend.dipHome.resolve("managed_datasets/P1/" + dataset);
        if (!Files.isDirectory(dir)) return rows;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(f -> f.getFileName().toString().endsWith(".csv")).toList()) {
                rows.addAll(Files.readAllLines(f));
            }
        }
        return rows;
    }

    private static String api(String method, String path, String json) throws Exception {
        // Every path is relative to project P1's public API root.
        HttpRequest.Builder request = HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> response = backend.send(request);
        // Any status other than 200 fails the calling test, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static void write(Path file, String content) throws Exception {
        // Creates the datasets/ and recipes/ folders on first use.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
