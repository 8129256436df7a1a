/*
 * Runs document extraction requests on pooled Python kernels. Caller settings become a KernelDesc
 * whose hash groups kernels sharing container config, cluster, code env and server settings. The
 * document bytes are Base64-encoded into an ExtractionCommand and handed to the KernelPool under
 * that hash, together with a lambda that runs the command on a DocExtractionServer. The KernelPool
 * gets a controller that creates, starts, kills and probes those servers. Each request is bounded
 * by a caller-given timeout in minutes, and its outcome is logged by kernel hash and file name
 * before being returned.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocExtractionKernelPool {

    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Describes the kernel a request needs and is filled only by buildKernelDesc. The same object
     * serves as both descriptor type parameters of the pool and is also passed to createKernel and
     * startKernel.
     */
    public static class KernelDesc {
        String containerConfName;
        ComputeResourceUsageContext cruContext;
        JobContext jobContext;
        String projectKey;
        String clusterId;
        /**
         * Group key from getGroupKey, passed to manager.handle as the pool key for this request.
         */
        String hash;
        String envName;
        AuthCtx authCtx;
        DocExtractionServer.Settings settings;
    }

    /**
     * Result parsed from the last message the kernel streams back. When ok is false, error carries
     * the message and the caller must check it, because collectAndLogResponse returns such
     * responses instead of throwing.
     */
    public static class Response {
        public boolean ok;
        public String error;
        public Content resp;
    }

    /**
     * Serialized as the request body sent to the Python kernel. documentContent holds the Base64
     * text of the whole file, and each subclass carries a constant type field that names the
     * operation.
     */
    public static abstract class ExtractionCommand {
        public String documentContent;
        public String fileName;
        public ContentExtractor.ImageHandlingMode imageHandlingMode;
        public ContentExtractor.OCRSettings ocrSettings;
        public boolean saveImgs;

        ExtractionCommand(String documentContent, String fileName) {
            this.fileName = fileName;
            this.documentContent = documentContent;
        }

        public static class Structured extends ExtractionCommand {
            public final String type = "process-document-structured";
            public boolean saveTables;

            Structured(String documentContent, String fileName, ContentExtractor.Settings.Structured settings) {
                super(documentContent, fileName);
                this.imageHandlingMode = settings.imageHandlingMode;
                // ocrSettings is copied only in OCR mode; in every other mode it stays null in the
                // command.
                if (this.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR) {
                    this.ocrSettings = settings.ocrSettings;
                }
                // Saving images or tables needs both a non-blank output managed folder id and the
                // matching flag from the settings. A blank folder id turns saving off whatever the
                // flags say.
                this.saveImgs = StringUtils.isNotBlank(settings.outputManagedFolderId) && settings.shouldSaveImages();
                this.saveTables = StringUtils.isNotBlank(settings.outputManagedFolderId) && settings.shouldSaveTables();
            }
        }

        public static class Raw extends ExtractionCommand {
            public final String type = "process-document-raw";

            /**
             * Same image and OCR rules as Structured, but with no table saving.
             */
            Raw(String documentContent, String fileName, ContentExtractor.Settings.TextFirst settings) {
                super(documentContent, fileName);
                this.imageHandlingMode = settings.imageHandlingMode;
                if (this.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR) {
                    this.ocrSettings = settings.ocrSettings;
                }
                this.saveImgs = StringUtils.isNotBlank(settings.outputManagedFolderId) && settings.shouldSaveImages();
            }
        }
    }

    /**
     * KernelDesc is used for both descriptor types, so one object both builds a kernel and
     * identifies its group.
     */
    private final KernelPool<DocExtractionServer, KernelDesc, KernelDesc> manager;
    /**
     * Start and kill tasks run here rather than on the caller's thread. A cached pool creates
     * threads as needed and reuses idle ones.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("docextraction-kernel-pool-startstop-%d")
            .build());

    /**
     * Each key is looked up with the settings' dkuProperties as the primary source and the
     * instance parameters as the fallback, with the default given in buildKernelDesc.
     */
    public static final String DOCUMENT_BATCH_SIZE_DOCLING_PROPERTY = "dku.docextraction.structured.doclingDocumentBatchSize";
    public static final String DOCUMENT_PAGES_BATCH_SIZE_DOCLING_PROPERTY = "dku.docextraction.structured.doclingPageBatchSize";
    public static final String DOCUMENT_BATCH_SIZE_RAW_PROPERTY = "dku.docextraction.raw.documentBatchSize";
    public static final String DOCUMENT_PAGES_BATCH_SIZE_RAW_PROPERTY = "dku.docextraction.raw.pageBatchSize";
    public static final String IMAGE_OCR_BATCH_SIZE_RAW_PROPERTY = "dku.docextraction.raw.imageOCRBatchSize";
    public static final String DOCUMENT_CONFIG_OPTIMIZATION_MODE_DOCLING_PROPERTY = "dku.docextraction.structured.doclingConfigOptimizationMode";
    public static final String DOCUMENT_PDF_BACKEND_DOCLING_PROPERTY = "dku.docextraction.structured.doclingPdfBackend";
    public static final String DOCUMENT_IMAGE_CLASSIFICATION_FILTERED_CLASSES = "dku.docextraction.structured.imageClassificationFiltering.classes";
    public static final String DOCUMENT_IMAGE_CLASSIFICATION_FILTERING_THRESHOLD = "dku.docextraction.structured.imageClassificationFiltering.threshold";


    private static final DKULogger logger = DKULogger.getLogger("dku.docextraction.pool");

    /**
     * Hashes the four values into one SHA-256 digest, hex-encodes it and keeps the first 10 hex
     * characters (40 bits), giving keys such as "docextraction-" followed by ten hex digits.
     * Because the whole settings object is digested, two requests that differ only in DPI get
     * different keys and do not share kernels.
     */
    private static String getGroupKey(String containerConfName, String clusterId, String envName, DocExtractionServer.Settings settings) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        JSON.updateDigest(digest, containerConfName);
        JSON.updateDigest(digest, clusterId);
        JSON.updateDigest(digest, envName);
        JSON.updateDigest(digest, settings);
        return "docextraction-" + Hex.encodeHexString(digest.digest()).substring(0, 10);
    }

    /**
     * Fills the server settings first, then the code env, container config and cluster. The hash
     * is computed last because it covers all of these values. Failures in container or cluster
     * selection surface as RuntimeException.
     */
    private KernelDesc buildKernelDesc(final AuthCtx authCtx, final String projectKey, final ContentExtractor.Settings settings) throws IOException {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.cruContext = ComputeResourceUsageContext.forDocumentExtractionKernel(authCtx, projectKey);
        kernelDesc.projectKey = projectKey;
        kernelDesc.authCtx = authCtx;
        kernelDesc.settings = new DocExtractionServer.Settings();
        kernelDesc.settings.defaultDPI = settings.pageDPI;
        kernelDesc.settings.memoryLimitPerDocument = settings.maxMemoryPerDocMB;
        // Per-recipe properties, converted to Params, are passed ahead of the application-wide
        // params in every lookup below.
        Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(settings.dkuProperties);
        Params dkuAppParams = DKUApp.getParams();
        if (settings instanceof ContentExtractor.Settings.Structured structuredSettings) {
            kernelDesc.settings.imageHandlingMode = structuredSettings.imageHandlingMode;
            kernelDesc.settings.ocrSettings = structuredSettings.ocrSettings;
            // Filtering is enabled only when imageValidation is set and the mode is VLM_ANNOTATE;
            // any other mode disables it.
            kernelDesc.settings.enableImageClassificationFiltering = structuredSettings.imageValidation
                    && structuredSettings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE;
            kernelDesc.settings.documentBatchSize = DSSKernelUtils.getIntParamWithFallback(params, dkuAppParams, DOCUMENT_BATCH_SIZE_DOCLING_PROPERTY, 4);
            kernelDesc.settings.pageBatchSize = DSSKernelUtils.getIntParamWithFallback(params, dkuAppParams, DOCUMENT_PAGES_BATCH_SIZE_DOCLING_PROPERTY, 8);

        } else {
            kernelDesc.settings.documentBatchSize = DSSKernelUtils.getIntParamWithFallback(params, dkuAppParams, DOCUMENT_BATCH_SIZE_RAW_PROPERTY, 4);
            kernelDesc.settings.pageBatchSize = DSSKernelUtils.getIntParamWithFallback(params, dkuAppParams, DOCUMENT_PAGES_BATCH_SIZE_RAW_PROPERTY, 8);
            kernelDesc.settings.imageOCRBatchSize = DSSKernelUtils.getIntParamWithFallback(params, dkuAppParams, IMAGE_OCR_BATCH_SIZE_RAW_PROPERTY, 4);
        }
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException on an unknown name. A
        // property value of "FAST" works, while "fast" fails the whole request.
        kernelDesc.settings.configOptimizationMode = DocExtractionServer.ConfigOptimizationMode.valueOf(DSSKernelUtils.getParamWithFallback(params, dkuAppParams, DOCUMENT_CONFIG_OPTIMIZATION_MODE_DOCLING_PROPERTY, DocExtractionServer.ConfigOptimizationMode.AUTO.toString()));
        // With a null default, pdfBackend stays null when neither source sets it.
        kernelDesc.settings.pdfBackend = DSSKernelUtils.getParamWithFallback(params, dkuAppParams, DOCUMENT_PDF_BACKEND_DOCLING_PROPERTY, null);
        kernelDesc.envName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings
                .embedDocumentsRecipeSettings.getTextExtractionCodeEnv();
        try {
            ContainerExecSelection containerExecSelection = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings
                    .embedDocumentsRecipeSettings.documentExtractionContainerExecSelection;
            kernelDesc.containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(projectKey, containerExecSelection,
                    WorkloadType.VISUAL_RECIPES);
            kernelDesc.clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
        // The env check runs before the key is derived and before any kernel is requested.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, kernelDesc.envName);
        kernelDesc.hash = getGroupKey(kernelDesc.containerConfName, kernelDesc.clusterId, kernelDesc.envName,
                kernelDesc.settings);
        // Falls back to the context bound to the current thread when no kernel-specific context is
        // produced.
        if (kernelDesc.cruContext == null) {
            kernelDesc.cruContext = CurrentComputeResourceUsageContext.get();
        }
        // Captured on the calling thread so that startKernel, which runs on the executor, can
        // restore it through setKernelContext.
        kernelDesc.jobContext = JobContext.getCurrentJobContext();
        return kernelDesc;
    }

    /**
     * Reads the entire stream into memory. Base64 grows it by about 4/3, so a 3 MB file becomes a
     * 4 MB string. orTimeout makes the future fail with TimeoutException once timeoutInMinutes
     * passes without a response.
     */
    public Response structuredExtractWithDocling(final AuthCtx authCtx, final String projectKey, final ContentExtractor.Settings.Structured settings, InputStream fileStream, String fileName, int timeoutInMinutes) throws Exception {
        final String docContent = Base64.getEncoder().encodeToString(fileStream.readAllBytes());
        KernelDesc kernelDesc = buildKernelDesc(authCtx, projectKey, settings);
        ExtractionCommand.Structured command = new ExtractionCommand.Structured(docContent, fileName, settings);
        CompletableFuture<Response> future = manager.handle(k ->
                        k.processAsync(command).orTimeout(timeoutInMinutes, TimeUnit.MINUTES),
                kernelDesc, kernelDesc.hash, command);
        return collectAndLogResponse(future, kernelDesc.hash, fileName);
    }

    /**
     * Same flow as structuredExtractWithDocling, but builds a Raw command from text-first
     * settings.
     */
    public Response rawExtract(final AuthCtx authCtx, final String projectKey, final ContentExtractor.Settings.TextFirst settings, InputStream fileStream, String fileName, int timeoutInMinutes) throws Exception {
        final String docContent = Base64.getEncoder().encodeToString(fileStream.readAllBytes());
        KernelDesc kernelDesc = buildKernelDesc(authCtx, projectKey, settings);
        ExtractionCommand.Raw command = new ExtractionCommand.Raw(docContent, fileName, settings);
        CompletableFuture<Response> future = manager.handle(k ->
                        k.processAsync(command).orTimeout(timeoutInMinutes, TimeUnit.MINUTES),
                kernelDesc, kernelDesc.hash, command);
        return collectAndLogResponse(future, kernelDesc.hash, fileName);
    }

    /**
     * Exceptions from the future are logged and rethrown unchanged. A response with ok false is
     * logged as an error but still returned.
     */
    private static Response collectAndLogResponse(CompletableFuture<Response> future, String kernelHash, String fileName) throws Exception {
        Response response;
        try {
            response = DKUCompletableFuture.collectResponse(future);
        } catch (Exception e) {
            logger.errorV(e, "[%s] [%s] Received error", kernelHash, fileName);
            throw e;
        }
        if (response.ok) {
            logger.infoV("[%s] [%s] Received response", kernelHash, fileName);
        } else {
            logger.errorV("[%s] [%s] Received error: %s", kernelHash, fileName, response.error);
        }
        return response;
    }

    public DocExtractionKernelPool() {
        // The controller tells the pool how to create, start, stop and probe DocExtractionServer
        // instances, and gives it the limits it reads from instance params.
        manager = new KernelPool<>(new KernelPool.KernelController<DocExtractionServer, KernelDesc, KernelDesc>() {
            @Override
            public @NonNull DocExtractionServer createKernel(KernelDesc kernelDesc) {
                return new DocExtractionServer(kernelDesc.authCtx, kernelDesc.envName, kernelDesc.projectKey,
                        kernelDesc.containerConfName, kernelDesc.settings);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(DocExtractionServer kernel, KernelDesc kernelDesc) {
                // Runs on executorService. The NDC entry is pushed and popped on that worker
                // thread so that start logs carry the kernel id. The job and resource contexts are
                // set before kernel.start because that thread lacks the caller's context.
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        NDC.push("start-docextraction-kernel: " + kernel.getKernelId());
                        try {
                            DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                            kernel.start();
                        } finally {
                            NDC.pop();
                        }
                    } catch (Throwable t) {
                        // Any Throwable, checked or not, is rethrown unchanged, so the returned
                        // future fails with the original cause rather than a wrapper.
                        throw sneakyThrow(t);
                    }
                }, executorService);
            }

            public int getGlobalMaxKernelCount() {
                // Defaults to 10 kernels when the parameter is unset.
                return ApplicationConfigurator.getParams().getIntParam("dku.docextraction.structured.maxKernels", 10);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                // Defaults to 300 seconds (60 * 5).
                return ApplicationConfigurator.getParams().getIntParam("dku.docextraction.structured.autoscaleWindowSeconds", 60 * 5);
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                // Hard and soft per-kernel request limits both default to 4, so with defaults the
                // two thresholds coincide.
                return ApplicationConfigurator.getParams().getIntParam("dku.docextraction.structured.hardMaxRequestsPerKernel", 4);
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.docextraction.structured.softMaxRequestsPerKernel", 4);
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(DocExtractionServer kernel) {
                // Close errors are logged and swallowed, so the returned future completes normally
                // even when closing fails.
                return CompletableFuture.runAsync(() -> {
                    NDC.push("stop-docextraction-kernel: " + kernel.getKernelId());
                    try {
                        kernel.close();
                    } catch (Exception e) {
                        logger.error("Error while closing kernel", e);
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            @Override
            public boolean isAlive(DocExtractionServer kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(DocExtractionServer kernel) {
                return kernel.getKernelId();
            }

            // Rethrows a checked exception unchanged from inside a Runnable
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, "docextraction", logger);
    }

    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(KernelPool.DeathReason reason) {
        manager.killAllKernels(reason);
    }
}
