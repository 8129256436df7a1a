/*
 * Starts a real backend on a temporary data directory and creates project P1 over HTTP. It then
 * writes dataset and recipe JSON files straight into P1's config: a sync from a CSV file to a
 * managed dataset, plus a copy whose input points at a folder that does not exist. The CLI's build
 * command runs in child JVMs given the backend's port. The good build must exit 0 and leave the
 * rows in the managed folder; the ghost build must exit 1 and print FAILED.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code dku build} starts a job through the backend's privileged intercom route and follows it to its end: a sync
 * recipe copies a filesystem CSV dataset to a managed one in the job kernel; a build that fails ends the command with 1.
 */
public class BuildCommandTest {
    /**
     * This JUnit temporary directory holds both the data directory and the source CSV.
     */
    @TempDir
    Path tmp;

    @Test
    public void buildsADatasetThroughTheBackend() throws Exception {
        // Walks up from the working directory until it finds a directory holding 003_com, so the
        // test runs from any module depth; if no ancestor has it, getParent returns null and the
        // loop throws.
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        bin = bin.resolve("003_com/src/main/bin");
        Path dipHome = tmp.resolve("dss");
        // The backend gets the path to the jek launcher and this test's classpath, so the job it
        // runs uses the same classes.
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", bin.resolve("jek").toString(),
                "CLASSPATH", System.getProperty("java.class.path")))) {
            // The project has to exist before its config files are written.
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            Path data = Files.createDirectories(tmp.resolve("data"));
            Files.writeString(data.resolve("cities.csv"), "city,pop\nParis,2100000\nLyon,520000\n");
            Path recipes = Files.createDirectories(dipHome.resolve("config/projects/P1/recipes"));
            // The schema fragment also closes the partitioning and the outer dataset object, so
            // the input and output strings are complete only with it appended.
            String schema = "\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]},"
                    + "\"partitioning\":{\"dimensions\":[]}}";
            // The input is an unmanaged CSV with a header row, on the root filesystem connection,
            // pointing at the data folder.
            String input = "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + data
                    + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"}," + schema;
            // The output is managed under P1/cities_copy and written in unix style, which quotes
            // each value as checked below.
            String output = "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/cities_copy\"},"
                    + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\",\",\"charset\":\"utf8\"}," + schema;
            // The refs are dataset names, resolved within P1.
            String recipe = "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"cities\"}]}},"
                    + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"cities_copy\"}]}}}";
            // The datasets folder sits beside the recipes folder.
            Files.createDirectories(recipes.resolveSibling("datasets"));
            Files.writeString(recipes.resolveSibling("datasets/cities.json"), input);
            Files.writeString(recipes.resolveSibling("datasets/cities_copy.json"), output);
            Files.writeString(recipes.resolve("sync_cities.json"), recipe);
            // ghost is the same input pointed at a subfolder that was never created.
            Files.writeString(recipes.resolveSibling("datasets/ghost.json"), input.replace(data.toString(), data.resolve("nowhere").toString()));
            Files.writeString(recipes.resolveSibling("datasets/ghost_copy.json"), output.replace("cities_copy", "ghost_copy"));
            // Replacing "cities" rewrites both refs, so the recipe reads ghost and writes
            // ghost_copy.
            Files.writeString(recipes.resolve("sync_ghost.json"), recipe.replace("cities", "ghost"));

            // The CLI finds the data directory, the install directory (the parent of bin) and the
            // backend port through these variables.
            Map<String, String> env = Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", bin.getParent().toString(),
                    "DKU_BACKEND_PORT", Integer.toString(backend.port));
            ChildJvm build = ChildJvm.run(null, env, 600, DKU.class.getName(), "build", "P1.cities_copy");
            // The child's output is the failure message, so a broken build shows its log.
            assertEquals(0, build.process.exitValue(), build.output());
            // The output file has no header row, and every value is quoted.
            assertEquals("\"Paris\",\"2100000\"\n\"Lyon\",\"520000\"\n",
                    Files.readString(dipHome.resolve("managed_datasets/P1/cities_copy/out-s0.csv")));

            ChildJvm failed = ChildJvm.run(null, env, 600, DKU.class.getName(), "build", "P1.ghost_copy");
            // The job fails on the missing input folder, and the command exits with 1.
            assertEquals(1, failed.process.exitValue(), failed.output());
            assertTrue(failed.output().contains("[dku.cli.build] FAILED"), failed.output());
        }
    }
}
