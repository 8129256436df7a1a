/*
 * Starts a backend on a fresh data dir only to create project P1, so the internal databases exist,
 * and closes it before the CLI runs. It then writes a managed dataset and a scenario by hand, with
 * one ds_modified trigger and one temporal trigger that both watch that dataset. The test runs the
 * fix command with apply and checks that only the ds_modified trigger is counted. A second run
 * with an action that is neither apply nor revert must exit with 1.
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
 * {@code dku fix-dataset-modified-trigger-hash-ordering} walks the scenarios of every project for their
 * dataset-modified triggers, on a data dir whose internal databases the backend made; it needs one action,
 * apply or revert.
 */
public class FixDatasetModifiedTriggerHashOrderingTest {
    @TempDir
    Path tmp;

    @Test
    public void walksTheDatasetModifiedTriggers() throws Exception {
        // Same upward search for the folder holding 003_com as in DkuRunner, so that DKUINSTALLDIR
        // points at 003_com/src/main.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        Path dipHome = tmp.resolve("dss");
        Map<String, String> env;
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of())) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // Built while the backend is open so that its port is known. The try block closes the
            // backend before the commands run, so that port then has no listener.
            env = Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                    "DKU_BACKEND_PORT", Integer.toString(backend.port));
        }
        Path scenarios = Files.createDirectories(dipHome.resolve("config/projects/P1/scenarios"));
        // resolveSibling places datasets next to scenarios, both under the P1 folder.
        Files.createDirectories(scenarios.resolveSibling("datasets"));
        Files.writeString(scenarios.resolveSibling("datasets/out.json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":"
                + "{\"connection\":\"filesystem_managed\",\"path\":\"P1/out\"},\"formatType\":\"csv\",\"formatParams\":{\"separator\":\",\"},"
                + "\"schema\":{\"columns\":[]},\"partitioning\":{\"dimensions\":[]}}");
        // One template for both triggers: each watches dataset out, and only the id and type
        // change.
        String trigger = "{\"id\":\"%s\",\"type\":\"%s\",\"active\":true,\"delay\":5,\"params\":{\"watches\":[{\"type\":\"DATASET\",\"itemId\":\"out\"}]}}";
        Files.writeString(scenarios.resolve("WATCH.json"), "{\"type\":\"step_based\",\"params\":{\"steps\":[]},\"triggers\":["
                + String.format(trigger, "t1", "ds_modified") + "," + String.format(trigger, "t2", "temporal") + "]}");

        ChildJvm apply = ChildJvm.run(null, env, 300, DKU.class.getName(), "fix-dataset-modified-trigger-hash-ordering", "apply");
        assertEquals(0, apply.process.exitValue(), apply.output());
        // A total of 1 shows that t2, the temporal trigger, is skipped even though it watches the
        // same dataset.
        assertTrue(apply.output().contains("Migrating trigger t1 in scenario WATCH") && apply.output().contains("total triggers: 1; failed triggers: 0"),
                apply.output());

        ChildJvm noAction = ChildJvm.run(null, env, 300, DKU.class.getName(), "fix-dataset-modified-trigger-hash-ordering", "upgrade");
        // Only the exit code and message are checked here; no trigger counts are expected from
        // this run.
        assertEquals(1, noAction.process.exitValue());
        assertTrue(noAction.output().contains("Expected exactly one action: apply|revert"), noAction.output());
    }
}
