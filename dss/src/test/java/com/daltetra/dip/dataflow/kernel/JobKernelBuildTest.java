package com.daltetra.dip.dataflow.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scenario run by hand builds a managed dataset through a sync recipe: the backend starts the job
 * kernel through the launcher that DKUJEKBIN names, on the backend's classpath (CLASSPATH), and the
 * kernel writes the rows of the filesystem CSV dataset; built again with nothing changed, it is up to date;
 * a recipe whose input is missing fails with the job's error. Without a licence the UI cannot create
 * datasets, recipes or scenarios, so the flow is the project's config files, written in the data dir.
 */
public class JobKernelBuildTest {
    @TempDir
    Path dipHome;

    @Test
    public void aScenarioBuildsTheSyncOutputThroughTheJobKernel(@TempDir Path data) throws Exception {
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        bin = bin.resolve("003_com/src/main/bin");
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", bin.resolve("jek").toString(),
                "DKUFEKBIN", bin.resolve("fek").toString(), "CLASSPATH", System.getProperty("java.class.path")))) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            Files.writeString(data.resolve("cities.csv"), "city,pop\nParis,2100000\nLyon,520000\n");
            Path project = dipHome.resolve("config/projects/P1");
            String schema = "\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]},\"partitioning\":{\"dimensions\":[]}}";
            write(project.resolve("datasets/cities.json"), "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                    + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}," + schema);
            write(project.resolve("datasets/cities_copy.json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/cities_copy\"},"
                    + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\"\\t\",\"charset\":\"utf8\"}," + schema);
            write(project.resolve("recipes/sync_cities.json"), "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"cities\"}]}},"
                    + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"cities_copy\"}]}}}");
            write(project.resolve("datasets/ghost.json"), Files.readString(project.resolve("datasets/cities.json")).replace(data.toString(), data.resolve("nowhere").toString()));
            write(project.resolve("datasets/ghost_copy.json"), Files.readString(project.resolve("datasets/cities_copy.json")).replace("cities_copy", "ghost_copy"));
            write(project.resolve("recipes/sync_ghost.json"), Files.readString(project.resolve("recipes/sync_cities.json")).replace("cities", "ghost"));
            for (String target : new String[] {"cities_copy", "ghost_copy"}) {
                write(project.resolve("scenarios/BUILD_" + target + ".json"), "{\"type\":\"step_based\",\"name\":\"build\",\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\","
                        + "\"type\":\"build_flowitem\",\"params\":{\"builds\":[{\"type\":\"DATASET\",\"itemId\":\"" + target + "\"}],\"jobType\":\"RECURSIVE_BUILD\"}}]},\"triggers\":[]}");
            }

            Path out = dipHome.resolve("managed_datasets/P1/cities_copy/out-s0.csv");
            assertTrue(runScenario(backend, "BUILD_cities_copy").contains("\"state\":\"DONE\""));
            assertEquals("\"Paris\"\t\"2100000\"\n\"Lyon\"\t\"520000\"\n", Files.readString(out));

            // nothing changed: the second build is up to date and does not write the output again
            long written = Files.getLastModifiedTime(out).toMillis();
            Thread.sleep(1000);
            assertTrue(runScenario(backend, "BUILD_cities_copy").contains("\"state\":\"DONE\""));
            assertEquals(written, Files.getLastModifiedTime(out).toMillis());

            String missing = runScenario(backend, "BUILD_ghost_copy");
            assertTrue(missing.contains("\"state\":\"FAILED\""), missing);
            String jobId = missing.replaceAll("(?s).*?\"id\":\"([^\"]*)\".*", "$1");
            assertTrue(Files.readString(dipHome.resolve("jobs/P1/" + jobId + "/sync_ghost_NP.log"))
                    .contains("Root path of the dataset ghost does not exist"));
        }
    }

    /** Runs the scenario by hand and returns its job, as the list of last jobs gives it, once it has ended */
    private static String runScenario(BackendProcess backend, String scenarioId) throws Exception {
        String before = backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body();
        assertEquals(200, backend.post("api/scenarios/manual-run", "projectKey=P1&smartScenarioId=" + scenarioId).statusCode());
        long deadline = System.currentTimeMillis() + 300_000;
        String jobs = before;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            jobs = backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body();
            Matcher m = Pattern.compile("\\{\"stableState\".*?\"id\":\"(Scenario_build[^\"]*)\".*?\"kernelPid\"").matcher(jobs);
            while (m.find()) {
                if (!before.contains(m.group(1)) && (m.group().contains("\"state\":\"DONE\"") || m.group().contains("\"state\":\"FAILED\""))) {
                    return m.group();
                }
            }
        }
        throw new AssertionError("no job of " + scenarioId + " ended: " + jobs);
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
