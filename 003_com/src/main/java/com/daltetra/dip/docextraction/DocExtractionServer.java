/*
 * Wraps one Python kernel process that runs the document extraction server. Construction only
 * records the settings and picks a random kernel id. start() builds and launches the kernel, then
 * sends a StartCommand carrying the settings. processAsync sends one extraction command and turns
 * the last streamed message into a Response. isAlive is false until start has assigned the kernel,
 * and close does nothing before then.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class DocExtractionServer {
    private final DSSAuthCtx authCtx;
    private final String envName;
    private final String kernelId;
    /**
     * Null until start() builds it; every method that touches it depends on start having run.
     */
    private SimplePythonKernel kernel;
    private final String projectKey;
    private final String containerConfName;
    private final Settings settings;

    public static class Settings {
        public int memoryLimitPerDocument;
        public int defaultDPI;
        public ContentExtractor.ImageHandlingMode imageHandlingMode;
        public ContentExtractor.OCRSettings ocrSettings;
        public int documentBatchSize = 4;
        public int pageBatchSize = 8;
        public int imageOCRBatchSize = 4;
        public ConfigOptimizationMode configOptimizationMode = ConfigOptimizationMode.AUTO;
        public boolean enableImageClassificationFiltering;
        public String pdfBackend;
    }

    public enum ConfigOptimizationMode {
        AUTO, FAST, ACCURATE
    }

    public static class StartCommand {
        public final String type = "start";
        public final Settings settings;

        public StartCommand(Settings settings) {
            this.settings = settings;
        }
    }

    public DocExtractionServer(AuthCtx authCtx, String envName, String projectKey, String containerConfName, Settings settings) {
        // Throws ClassCastException when the context is not a DSSAuthCtx.
        this.authCtx = (DSSAuthCtx) authCtx;
        this.envName = envName;
        this.projectKey = projectKey;
        this.settings = settings;
        this.containerConfName = containerConfName;
        // Id is a fixed prefix plus a small random key; it names the kernel in logs and NDC
        // entries.
        kernelId = "doc-extraction-" + SecretKeyGenerator.generateSmall();
    }

    public void close() {
        if (kernel != null) {
            try {
                kernel.close();
            } catch (Throwable e) {
                logger.error("Failed to kill kernel", e);
            }
        }
    }

    public boolean isAlive() {
        return kernel != null && kernel.isAlive();
    }

    public void start() throws Exception {
        kernel = SimplePythonKernelFactory
                .builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.docextraction.docextraction_server")
                .envName(envName)
                .containerConfName(containerConfName)
                .build();
        // A failure either launching the process or sending the start command is rethrown with the
        // kernel's log tail attached.
        try {
            kernel.start();
            kernel.getLink().getAsyncLink()
                    .request(new StartCommand(settings), JsonElement.class);
        } catch (Exception e) {
            throw new CustomPythonKernelException("Failed to start document extraction server", e, kernel.getSmartLogTailBuilder().get());
        }
    }

    public CompletableFuture<DocExtractionKernelPool.Response> processAsync(DocExtractionKernelPool.ExtractionCommand command) {
        // Only the last streamed message becomes the result; earlier messages are dropped. The
        // logged sample is limited to 120.
        return kernel.getLink().getAsyncLink()
                .asyncStreamRequest(command, DocExtractionKernelPool.Response.class)
                .last()
                .doOnNext(scr -> {
                    logger.info("Got response: " + JSON.safeSampleJson(scr, 120));
                })
                .toFuture();
    }

    public String getKernelId() {
        return kernelId;
    }

    private static final org.apache.log4j.Logger logger = Logger.getLogger("dku.doc-extraction.server");
}
