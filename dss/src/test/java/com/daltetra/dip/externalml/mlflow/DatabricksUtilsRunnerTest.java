package com.daltetra.dip.externalml.mlflow;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The runner serves one Databricks utils kernel to several threads, one request at a time.
 */
public class DatabricksUtilsRunnerTest {

    @Test
    public void aDownloadInterruptedWhileWaitingForTheKernelEndsWithTheInterrupt() throws Exception {
        DatabricksUtilsRunner runner = new DatabricksUtilsRunner(new DatabricksUtilsKernelProtocol(null));
        Thread holder = new Thread(runner.lock::lock);
        holder.start();
        holder.join();
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> runner.downloadModelFromDatabricks(null, false, "model", "1", new File("model")));
    }
}
