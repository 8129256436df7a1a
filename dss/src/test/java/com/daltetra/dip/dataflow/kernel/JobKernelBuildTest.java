/*
 * Starts a real backend process in a temporary data dir, writes a small project's config files
 * (datasets, recipes, a streaming endpoint and build scenarios), and then drives jobs, futures,
 * scenarios, flow endpoints and a continuous activity through the backend's HTTP API. Results are
 * checked through written files, API answers and process output. start runs once before every
 * test: it finds the launchers, picks a base port, binds the event-stream server and writes the
 * flow. runScenario starts a scenario and polls until its new job ends, and withKey calls the
 * public API with a project key. The backend, project and data dir are static and shared, so jobs
 * and runs from earlier tests stay visible to later ones.
 */
package com.daltetra.dip.dataflow.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flow's jobs through the backend, which starts the job kernel, the future kernel and the continuous activity
 * kernel through the launchers that DKUJEKBIN, DKUFEKBIN and DKUCAKBIN name, on the backend's classpath (CLASSPATH);
 * where a recipe asks for a container, the job kernel runs the containerized engine as a local process in
 * FAKE_CDE_HOME, through the install's dev/cde. A sync recipe copies a filesystem CSV dataset to a managed one.
 * Without a licence the UI cannot create datasets, recipes or scenarios, so the flow is the project's config files,
 * written in the data dir; builds run from scenarios, and the flow is read through the public API with a project key.
 */
public class JobKernelBuildTest {
    /**
     * JUnit fills this static field once for the class; the backend's data dir, the engine's home
     * and the CSV data all live under it.
     */
    @TempDir
    static Path tmp;
    /**
     * Set in start; stop checks it for null in case start failed before launching it.
     */
    static BackendProcess backend;
    /**
     * P1's config directory inside the backend's data dir, where start writes the flow's files.
     */
    static Path project;
    /**
     * Holds cities.csv, the file that the unmanaged dataset cities reads.
     */
    static Path data;
    /** the event stream that the continuous sync reads, bound from the start (its port is in the flow), served by its test */
    static HttpServer sse;

    @BeforeAll
    static void start() throws Exception {
        // Walks up from the working directory to the first ancestor that holds 003_com, so that
        // folder must exist above it.
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        // The jek, fek and cak launchers are taken from this bin folder.
        bin = bin.resolve("003_com/src/main/bin");
        Path dipHome = Files.createDirectories(tmp.resolve("dss"));
        // the data dir that the containerized engine runs in, as a local process (the files an installer writes)
        Path cdeHome = Files.createDirectories(tmp.resolve("cde"));
        write(cdeHome.resolve("config/dip.properties"), "");
        write(cdeHome.resolve("install.ini"), "[general]\nnodetype = design\n");
        int basePort;
        // Port 0 lets the OS pick a free port; the socket closes right away so the backend can use
        // that port as its base.
        try (ServerSocket s = new ServerSocket(0)) {
            basePort = s.getLocalPort();
        }
        // Binds a free loopback port without serving yet; a backlog of 0 means the system default.
        sse = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The environment names the three kernel launchers and passes them this JVM's classpath,
        // the engine's home and the base port.
        backend = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", bin.resolve("jek").toString(),
                "DKUFEKBIN", bin.resolve("fek").toString(), "DKUCAKBIN", bin.resolve("cak").toString(), "CLASSPATH", System.getProperty("java.class.path"),
                "FAKE_CDE_HOME", cdeHome.toString(), "DKU_BASE_PORT", Integer.toString(basePort)));
        // The project is created through the API first, and its config directory then receives the
        // flow files below.
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        data = Files.createDirectories(tmp.resolve("data"));
        // Two data rows under a header line, in comma-separated excel style.
        Files.writeString(data.resolve("cities.csv"), "city,pop\nParis,2100000\nLyon,520000\n");
        project = dipHome.resolve("config/projects/P1");
        // The shared tail of each dataset description, with two columns and no partition
        // dimension; its final brace closes the dataset object.
        String schema = "\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]},\"partitioning\":{\"dimensions\":[]}}";
        // The input is unmanaged and reads the data folder through the filesystem_root connection.
        write(project.resolve("datasets/cities.json"), "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}," + schema);
        // The output is managed, under P1/cities_copy in filesystem_managed, and written
        // tab-separated in unix style.
        write(project.resolve("datasets/cities_copy.json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/cities_copy\"},"
                + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\"\\t\",\"charset\":\"utf8\"}," + schema);
        write(project.resolve("recipes/sync_cities.json"), "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"cities\"}]}},"
                + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"cities_copy\"}]}}}");
        // ghost copies cities but points at a missing folder under data, so building ghost_copy
        // fails.
        write(project.resolve("datasets/ghost.json"), Files.readString(project.resolve("datasets/cities.json")).replace(data.toString(), data.resolve("nowhere").toString()));
        write(project.resolve("datasets/ghost_copy.json"), Files.readString(project.resolve("datasets/cities_copy.json")).replace("cities_copy", "ghost_copy"));
        // Replacing cities with ghost in the recipe also turns cities_copy into ghost_copy.
        write(project.resolve("recipes/sync_ghost.json"), Files.readString(project.resolve("recipes/sync_cities.json")).replace("cities", "ghost"));
        // cities_sorted reuses the managed output's description under its own path.
        write(project.resolve("datasets/cities_sorted.json"), Files.readString(project.resolve("datasets/cities_copy.json")).replace("cities_copy", "cities_sorted"));
        write(project.resolve("recipes/sort_cities.json"), "{\"type\":\"sort\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"cities\"}]}},"
                + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"cities_sorted\"}]}}}");
        // The recipe's payload sorts ascending by pop and picks the container config named local,
        // which the sort test declares in the general settings.
        write(project.resolve("recipes/sort_cities.sort"), "{\"orders\":[{\"column\":\"pop\",\"desc\":false}],"
                + "\"engineParams\":{\"containerSelection\":{\"containerMode\":\"EXPLICIT_CONTAINER\",\"containerConf\":\"local\"}}}");
        // The endpoint and its dataset share two string columns, type and data, which the test
        // server fills with tick and n1, n2 and so on.
        String events = "\"schema\":{\"columns\":[{\"name\":\"type\",\"type\":\"string\"},{\"name\":\"data\",\"type\":\"string\"}]}";
        // The endpoint reads server-sent events from the server bound above, addressed by its
        // port.
        write(project.resolve("streaming-endpoints/ticks.json"), "{\"type\":\"httpsse\",\"params\":{\"url\":\"http://127.0.0.1:"
                + sse.getAddress().getPort() + "/\"}," + events + "}");
        write(project.resolve("datasets/ticks_ds.json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/ticks_ds\"},"
                + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\",\",\"charset\":\"utf8\"}," + events + ",\"partitioning\":{\"dimensions\":[]}}");
        write(project.resolve("recipes/csync_ticks.json"), "{\"type\":\"csync\",\"params\":{\"checkpointInterval\":200},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"ticks\"}]}},"
                + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"ticks_ds\"}]}}}");
        // One scenario per built dataset, named BUILD_ plus the dataset; with no triggers, the
        // tests start each one through manual-run.
        for (String target : new String[] {"cities_copy", "ghost_copy", "cities_sorted"}) {
            write(project.resolve("scenarios/BUILD_" + target + ".json"), scenario(target, ""));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks cover a start that failed before creating these.
        if (backend != null) backend.close();
        if (sse != null) sse.stop(0);
    }

    /** A step-based scenario that builds the dataset, with the given triggers */
    static String scenario(String target, String triggers) {
        // A single build_flowitem step builds the dataset recursively as admin. triggers is pasted
        // raw into a JSON array, so it must be empty or comma-separated trigger objects.
        return "{\"type\":\"step_based\",\"name\":\"build\",\"active\":true,\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\","
                + "\"type\":\"build_flowitem\",\"params\":{\"builds\":[{\"type\":\"DATASET\",\"itemId\":\"" + target + "\"}],\"jobType\":\"RECURSIVE_BUILD\"}}]},"
                + "\"triggers\":[" + triggers + "]}";
    }

    @Test
    public void aScenarioBuildsTheSyncOutputThroughTheJobKernel() throws Exception {
        // The managed output's data file, under the backend's data dir.
        Path out = backend.dipHome.resolve("managed_datasets/P1/cities_copy/out-s0.csv");
        JsonObject job = runScenario("BUILD_cities_copy");
        assertEquals("DONE", job.get("state").getAsString(), job.toString());
        // The rows are rewritten in the output's format: quoted, tab-separated, with no header
        // line and in input order.
        assertEquals("\"Paris\"\t\"2100000\"\n\"Lyon\"\t\"520000\"\n", Files.readString(out));

        // the job's status, its activity and their logs answer; its graph is drawn by graphviz
        String jobId = URLEncoder.encode(job.getAsJsonObject("def").get("id").getAsString(), StandardCharsets.UTF_8);
        JsonObject status = JsonParser.parseString(backend.post("api/flow/jobs/get-job-status", "projectKey=P1&jobId=" + jobId).body())
                .getAsJsonObject().getAsJsonObject("baseStatus");
        // The activity is looked up under sync_cities_NP, the same id that its log file and
        // activity log use; its first target's partition reports two written records.
        JsonObject activity = status.getAsJsonObject("activities").getAsJsonObject("sync_cities_NP");
        assertEquals("DONE", activity.get("state").getAsString());
        assertEquals(2, activity.getAsJsonArray("targets").get(0).getAsJsonObject().getAsJsonObject("partition").get("writtenRecords").getAsInt());
        assertTrue(backend.post("api/flow/jobs/cat-job-log", "projectKey=P1&jobId=" + jobId).body().contains("JOB IS COMPLETE"));
        assertTrue(backend.post("api/flow/jobs/cat-activity-log", "projectKey=P1&activityId=sync_cities_NP&jobId=" + jobId).body()
                .contains("running sync_cities_NP"));
        // Asks for the job graph as SVG, which must name the output dataset P1.cities_copy.
        HttpResponse<String> svg = backend.post("api/flow/jobs/get-job-graph", "projectKey=P1&type=svg&jobId=" + jobId);
        assertTrue(svg.body().contains("<svg") && svg.body().contains("P1.cities_copy"), svg.body());

        // nothing changed: the second build is up to date and does not write the output again
        long written = Files.getLastModifiedTime(out).toMillis();
        // The one-second pause ensures a rewrite would move the modification time even on file
        // systems with coarse timestamps.
        Thread.sleep(1000);
        assertEquals("DONE", runScenario("BUILD_cities_copy").get("state").getAsString());
        assertEquals(written, Files.getLastModifiedTime(out).toMillis());

        // ghost's folder is missing, so the job fails, and its activity log under jobs/P1/ plus
        // the job id gives the reason.
        JsonObject missing = runScenario("BUILD_ghost_copy");
        assertEquals("FAILED", missing.get("state").getAsString());
        String ghostJob = missing.getAsJsonObject("def").get("id").getAsString();
        assertTrue(Files.readString(backend.dipHome.resolve("jobs/P1/" + ghostJob + "/sync_ghost_NP.log"))
                .contains("Root path of the dataset ghost does not exist"));
    }

    @Test
    public void aSortRecipeRunsInTheContainerizedEngine() throws Exception {
        // Reads the whole settings document, adds a build config and a DOCKER execution config
        // named local, and saves it back URL-encoded; local is what sort_cities.sort selects.
        JsonObject settings = JsonParser.parseString(backend.get("api/admin/get-general-settings").body()).getAsJsonObject();
        JsonObject containers = settings.getAsJsonObject("containerSettings");
        containers.add("buildConfigs", JsonParser.parseString("[{\"name\":\"default\"}]"));
        containers.add("executionConfigs", JsonParser.parseString("[{\"name\":\"local\",\"type\":\"DOCKER\",\"imageBuildConfig\":\"default\"}]"));
        assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8)).statusCode());

        JsonObject job = runScenario("BUILD_cities_sorted");
        assertEquals("DONE", job.get("state").getAsString(), job.toString());
        // Sorted ascending by pop, Lyon (520000) comes before Paris (2100000).
        assertEquals("\"Lyon\"\t\"520000\"\n\"Paris\"\t\"2100000\"\n",
                Files.readString(backend.dipHome.resolve("managed_datasets/P1/cities_sorted/out-s0.csv")));
        String log = Files.readString(backend.dipHome.resolve("jobs/P1/" + job.getAsJsonObject("def").get("id").getAsString() + "/sort_cities_NP.log"));
        assertTrue(log.contains("Executing recipe on Docker with config=local") && log.contains("Finish CDE run"), log);
    }

    @Test
    public void thePoolKeepsItsOneReadyJobKernel() throws Exception {
        // the pool starts its ready kernels (1 by default) 30 s after the backend, then checks every second
        long since = System.currentTimeMillis() - backend.jvm.process.info().startInstant().get().toEpochMilli();
        Thread.sleep(Math.max(0, 45_000 - since));
        // Counts the backend's descendant processes whose command line names the job kernel's main
        // class.
        long kernels = backend.jvm.process.descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("DSSJobKernelMain")).count();
        // Both 0 and 1 pass; only more than one kernel fails.
        assertTrue(kernels <= 1, kernels + " job kernels");
    }

    @Test
    public void aScenarioRunHasItsOutcomeAndLog() throws Exception {
        // runScenario returns only after this run has joined the ended runs, so get(0) in the
        // newest-first list is this run.
        runScenario("BUILD_ghost_copy");
        JsonObject run = lastRuns("BUILD_ghost_copy").get(0).getAsJsonObject();
        assertEquals("FAILED", run.getAsJsonObject("result").get("outcome").getAsString());
        String log = backend.post("api/scenarios/run-log", "projectKey=P1&scenarioId=BUILD_ghost_copy&runId=" + run.get("runId").getAsString()).body();
        assertTrue(log.contains("Done scenario"), log);
    }

    @Test
    public void formatDetectionRunsInTheFutureKernel() throws Exception {
        // The unmanaged dataset's description is sent URL-encoded as the data form field.
        String ds = URLEncoder.encode(Files.readString(project.resolve("datasets/cities.json")), StandardCharsets.UTF_8);
        // The call answers with a future at once; its jobId is the id that get-update polls.
        JsonObject future = JsonParser.parseString(backend.post("api/datasets/test-and-detect-format",
                "projectKey=P1&detectPossibleFormats=true&data=" + ds).body()).getAsJsonObject();
        // A five-minute deadline, shared by both waits below.
        long deadline = System.currentTimeMillis() + 300_000;
        while (!future.get("hasResult").getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            future = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + future.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        assertTrue(future.get("hasResult").getAsBoolean(), future.toString());
        JsonObject result = future.getAsJsonObject("result");
        assertEquals("csv", result.getAsJsonObject("format").get("type").getAsString(), result.toString());
        // Two records are found, which are the data rows without the header.
        assertEquals(2, result.getAsJsonObject("format").getAsJsonObject("params").get("probableNumberOfRecords").getAsInt());
        // the kernel's log reaches the backend's through a tailer thread, a moment after the kernel wrote it
        String ran = "In FEK: Running Future of class class com.daltetra.dip.server.datasets.DatasetsTestController$TestAndDetectFormatFutureThread";
        while (!backend.jvm.output().contains(ran) && System.currentTimeMillis() < deadline) Thread.sleep(500);
        assertTrue(backend.jvm.output().contains(ran), backend.jvm.output());
    }

    @Test
    public void aFutureHangingInTheFutureKernelIsAborted() throws Exception {
        // an HTTP server that accepts and never answers: the format detection waits in the future kernel
        List<Socket> held = new CopyOnWriteArrayList<>();
        // A loopback server on a free port with a backlog of 50; try-with-resources closes it,
        // which ends the acceptor's accept with an exception.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts every connection and keeps it open, so the format detection's request is
            // neither refused nor answered.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread, so it cannot keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
            // An HTTP dataset whose only source is a file on the silent server.
            String ds = "{\"type\":\"HTTP\",\"params\":{\"sources\":[{\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/cities.csv\"}]},"
                    + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}}";
            String futureId = JsonParser.parseString(backend.post("api/datasets/test-and-detect-format", "projectKey=P1&data="
                    + URLEncoder.encode(ds, StandardCharsets.UTF_8)).body()).getAsJsonObject().get("jobId").getAsString();
            JsonObject future = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + futureId).body()).getAsJsonObject();
            long deadline = System.currentTimeMillis() + 300_000;
            // Polls until the answer carries fekPort; the future must then be alive and still have
            // no result.
            while (!future.has("fekPort") && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                future = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + futureId).body()).getAsJsonObject();
            }
            assertTrue(future.get("alive").getAsBoolean() && !future.get("hasResult").getAsBoolean(), future.toString());

            // The abort request answers 200, then the loop polls until alive is false, and aborted
            // must then be true.
            assertEquals(200, backend.post("api/futures/abort", "futureId=" + futureId).statusCode());
            while (future.get("alive").getAsBoolean() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                future = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + futureId).body()).getAsJsonObject();
            }
            assertTrue(future.get("aborted").getAsBoolean(), future.toString());
        } finally {
            // Runs after try-with-resources has closed the server socket, and closes every
            // accepted connection even when an assertion failed.
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void theFlowGraphZonesToolsAndLineageAnswer() throws Exception {
        // Each call creates a new project API key with admin rights on P1.
        String key = projectApiKey();
        JsonObject graph = JsonParser.parseString(withKey(key, "GET", "flow/graph", null)).getAsJsonObject();
        JsonObject sync = graph.getAsJsonObject("nodes").getAsJsonObject("sync_cities");
        // Compared as JSON arrays of names: sync_cities reads cities and writes cities_copy.
        assertEquals("[\"cities\"]", sync.get("predecessors").toString());
        assertEquals("[\"cities_copy\"]", sync.get("successors").toString());

        // Creates a zone, then moves cities into it, so the zone's graph lists only that dataset.
        String zoneId = JsonParser.parseString(withKey(key, "POST", "flow/zones", "{\"name\":\"Raw\",\"color\":\"#ff0000\"}"))
                .getAsJsonObject().get("id").getAsString();
        withKey(key, "POST", "flow/zones/" + zoneId + "/items", "{\"objectType\":\"DATASET\",\"objectId\":\"cities\"}");
        JsonObject zoneGraph = JsonParser.parseString(withKey(key, "GET", "flow/zones/" + zoneId + "/graph", null)).getAsJsonObject();
        assertEquals("[\"cities\"]", zoneGraph.get("datasets").toString());

        // the column lineage through the recipe
        assertTrue(backend.get("api/data-lineage/get-full-data-lineage?projectKey=P1&recipeName=sync_cities&datasetNames=cities_copy").body()
                .contains("{\"inputColumn\":\"city\",\"inputDataset\":\"P1.cities\",\"outputColumn\":\"city\",\"outputDataset\":\"P1.cities_copy\""));
        // the signed-in user's graph of projects, laid out by graphviz
        assertTrue(backend.get("api/flow/projects/get-graph-serialized?layoutEngine=dot").body().contains("Generated by graphviz"));

        // The tool's id comes back as the raw body and goes straight into the state path.
        String tool = withKey(key, "POST", "flow/tools/?type=CONNECTIONS", "{}");
        String state = withKey(key, "GET", "flow/tools/" + tool + "/state", "{}");
        // The connections tool reports the connection and format of the managed CSV datasets.
        assertTrue(state.contains("{\"connection\":\"filesystem_managed\",\"formatType\":\"csv\"}"), state);
    }

    @Test
    public void aContinuousSyncWritesTheEventStreamUntilStopped() throws Exception {
        // Daemon threads, so the endless handler threads do not keep the JVM alive after the
        // tests.
        sse.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        sse.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody()) {
                // Sends one event every 100 ms, with id and data counting from 1 (n1, n2, ...),
                // until a write fails.
                for (int i = 1; ; i++) {
                    os.write(("id: " + i + "\nevent: tick\ndata: n" + i + "\n\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the reader went away
            }
        });
        // The server starts serving only once the handler exists; its port has been fixed in the
        // flow since start.
        sse.start();
        try {
            JsonObject settings = JsonParser.parseString(backend.get("api/admin/get-general-settings").body()).getAsJsonObject();
            // Streaming is enabled in the general settings before the continuous activity is
            // started.
            settings.addProperty("streamingEnabled", true);
            assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8)).statusCode());
            String key = projectApiKey();

            withKey(key, "POST", "continuous-activities/csync_ticks/start", "{}");
            // The managed folder of ticks_ds.
            Path out = backend.dipHome.resolve("managed_datasets/P1/ticks_ds");
            long deadline = System.currentTimeMillis() + 300_000;
            // Waits until out-s0-e1.csv exists and out-s0.csv holds a tick row, or until the
            // deadline passes.
            while (!(Files.isRegularFile(out.resolve("out-s0-e1.csv")) && Files.readString(out.resolve("out-s0.csv")).contains("\"tick\",\"n"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            // On failure, the message is the activity's state as the public API reports it.
            assertTrue(Files.isRegularFile(out.resolve("out-s0.csv")) && Files.readString(out.resolve("out-s0.csv")).contains("\"tick\",\"n"),
                    withKey(key, "GET", "continuous-activities/csync_ticks/", null));
            assertTrue(withKey(key, "GET", "continuous-activities/", null).contains("\"desiredState\":\"STARTED\""));

            // stop is posted with no body, and desiredState then reads STOPPED.
            withKey(key, "POST", "continuous-activities/csync_ticks/stop", null);
            assertTrue(withKey(key, "GET", "continuous-activities/", null).contains("\"desiredState\":\"STOPPED\""));
            JsonObject state = JsonParser.parseString(withKey(key, "GET", "continuous-activities/csync_ticks/", null)).getAsJsonObject();
            // Polls until the main loop's future is no longer alive; it must then have a result.
            while (state.getAsJsonObject("mainLoopState").getAsJsonObject("futureInfo").get("alive").getAsBoolean() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                state = JsonParser.parseString(withKey(key, "GET", "continuous-activities/csync_ticks/", null)).getAsJsonObject();
            }
            assertTrue(state.getAsJsonObject("mainLoopState").getAsJsonObject("futureInfo").get("hasResult").getAsBoolean(), state.toString());
        } finally {
            // Stops the server even after a failed assertion; stop(0) does not wait for open
            // exchanges to end.
            sse.stop(0);
        }
    }

    private static String projectApiKey() throws Exception {
        // The key definition grants admin on P1 and is sent URL-encoded as the key form field.
        String keyDef = URLEncoder.encode("{\"projectKey\":\"P1\",\"label\":\"flow\",\"projectPrivileges\":{\"admin\":true}}", StandardCharsets.UTF_8);
        return JsonParser.parseString(backend.post("api/admin/publicapi/create-project-api-key", "key=" + keyDef).body())
                .getAsJsonObject().get("key").getAsString();
    }

    private static String withKey(String key, String method, String path, String json) throws Exception {
        // Basic authentication with the key as the user and an empty password, sent as the key and
        // a colon in Base64.
        HttpRequest.Builder request = HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/" + path))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> response = backend.send(request);
        // Any status other than 200 fails the test, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The scenario's runs that have ended, newest first */
    private static JsonArray lastRuns(String scenarioId) throws Exception {
        JsonArray ended = new JsonArray();
        // Fetches P1's last runs of the scenario; only runs that already have a result are kept.
        for (var run : JsonParser.parseString(backend.post("api/scenarios/get-last-scenario-runs", "projectKey=P1&withFullScenario=false&smartScenarioId="
                + scenarioId).body()).getAsJsonArray()) {
            if (run.getAsJsonObject().has("result")) ended.add(run);
        }
        return ended;
    }

    /** Runs the scenario by hand and returns its job, as the list of last jobs gives it, once the run has ended */
    private static JsonObject runScenario(String scenarioId) throws Exception {
        // The job list before the run is kept as raw text, and a job counts as new when its id
        // does not appear in it.
        String before = backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body();
        // Ended runs before this one, so the new run's end can be detected below.
        int runsBefore = lastRuns(scenarioId).size();
        assertEquals(200, backend.post("api/scenarios/manual-run", "projectKey=P1&smartScenarioId=" + scenarioId).statusCode());
        long deadline = System.currentTimeMillis() + 300_000;
        // Polls the last 50 jobs every second for up to five minutes.
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            for (var e : JsonParser.parseString(backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body()).getAsJsonArray()) {
                JsonObject job = e.getAsJsonObject();
                String state = job.get("state").getAsString();
                // A job matches when it belongs to this scenario, is new, and has ended as DONE or
                // FAILED.
                if (scenarioId.equals(job.get("scenarioId").getAsString()) && !before.contains(job.getAsJsonObject("def").get("id").getAsString())
                        && (state.equals("DONE") || state.equals("FAILED"))) {
                    while (lastRuns(scenarioId).size() == runsBefore && System.currentTimeMillis() < deadline) Thread.sleep(500);
                    // Returned only after the scenario run has also ended, so lastRuns already
                    // lists it.
                    return job;
                }
            }
        }
        // Thrown when no matching job ended within five minutes.
        throw new AssertionError("no job of " + scenarioId + " ended");
    }

    private static void write(Path file, String content) throws Exception {
        // Creates missing parent folders first, so any path under the project or the engine's home
        // can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
