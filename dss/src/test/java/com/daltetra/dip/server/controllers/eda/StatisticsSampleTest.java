package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A statistics worksheet's sample, built by the backend (started as the README starts it) from a dataset of the
 * test's own. The cards themselves are computed by the product's Python kernel, which is not in this repository.
 */
class StatisticsSampleTest {
    @Test
    void theSampleIsBuiltFromTheDataset(@TempDir Path tmp) throws Exception {
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        String install = root.resolve("003_com/src/main").toString();
        try (BackendProcess backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN", install + "/bin/fek",
                "CLASSPATH", System.getProperty("java.class.path")))) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            ShakerSampleTest.csvDataset(backend, tmp, "people", "name,age\nAlice,34\nBob,28\nCarla,45\n");
            JsonObject sample = ShakerSampleTest.call(backend, "api/eda/compute/samples/rebuild",
                    "key", "{\"projectKey\":\"P1\",\"type\":\"STATISTICS_WORKSHEET\",\"id\":\"w1\"}",
                    "dataSpec", "{\"inputDatasetSmartName\":\"people\",\"datasetSelection\":{\"samplingMethod\":\"FULL\",\"partitionSelectionMethod\":\"ALL\"}}");
            assertEquals(3, sample.get("nbRows").getAsInt());
            assertTrue(sample.get("isWholeDataset").getAsBoolean());
            String id = sample.get("id").getAsString();
            assertTrue(Files.isRegularFile(backend.dipHome.resolve("caches/eda/samples/" + id + "/meta.json")), id);
        }
    }
}
