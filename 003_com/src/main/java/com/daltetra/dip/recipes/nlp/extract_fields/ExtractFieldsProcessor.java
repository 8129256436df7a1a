/*
 * Extracts structured fields from documents in a managed folder by rendering each document's pages
 * to inline screenshots in batches and sending them all, in one request, to a
 * vision-language-model extraction endpoint on the local server. The parent processor calls
 * handleLoadedDocument once per document. That method registers the document with the indexer,
 * skips unsupported file types, and submits new or to-reprocess documents to the parent's
 * extraction pool, where extractFields runs. Within extractFields the page loop is bounded by a
 * pagination limiter and a per-document memory cap, and the model settings come from the recipe
 * params. Skipped paths build up in a concurrent set, and onExtractionEnd reports them before
 * handing off to the parent.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.docextraction.DocExtractionUtils;
import com.daltetra.dip.docextraction.FieldsExtractor;
import com.daltetra.dip.docextraction.Screenshotter;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionIndexer;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionProcessor;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesParams;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedDataWriter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.IndexerComputationResult;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ScreenshotPaginationLimiter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.FieldsSingleExtractedChunk;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.recipes.NLPRecipesController;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

/**
 * Settings are fixed per processor instance through the constructor. The only per-document state
 * is held in locals of extractFields, so concurrent extraction tasks share nothing but the
 * unsupportedDocuments set.
 */
public class ExtractFieldsProcessor extends DocExtractionProcessor {
    private final AuthCtx authCtx;
    private final String projectKey;
    private final ScreenshotterService screenshotterService;
    private final APITicketService ticketService;
    private final ExtractFieldsRecipeParams recipeParams;
    /**
     * Passed through unchanged into the model settings of every extraction request.
     */
    private final boolean schemaCompatibilityEnhancer;
    /**
     * Nullable: when null, the pagination limiter gets no page cap and no truncation warning is
     * logged.
     */
    private final Integer maxPagesToProcess;

    /**
     * Holds file paths of documents skipped for their type. Being a set, a path seen twice is
     * listed once in the summary logged by onExtractionEnd.
     */
    protected Set<String> unsupportedDocuments = Sets.newConcurrentHashSet();

    /**
     * Read once in the constructor. Null leaves the screenshotter's default PNG compression in
     * place.
     */
    private String customPdfiumPngCompression;

    /**
     * This field initializer runs after the super constructor returns and before the constructor
     * body. It fixes the largest batch the limiter may request from the screenshotter in one call.
     */
    private final int maxPaginationSize = getMaxPaginationSize();

    /**
     * Read once at class load, defaulting to 4 when the property is unset. It sets the size of the
     * parent's extraction pool.
     */
    private static final int MAX_PARALLELISM = DKUApp.getParams()
        .getIntParam("dku.llm.extractFields.maxParallelism", 4);

    /**
     * Read once at class load, defaulting to 4. It sizes the parent's post-extraction pool.
     */
    private static final int MAX_POST_EXTRACTION_PARALLELISM = DKUApp.getParams()
        .getIntParam("dku.llm.extractFields.maxPostExtractionParallelism", 4);

    public ExtractFieldsProcessor(
        AuthCtx authCtx,
        String projectKey, JobActivity activity, ScreenshotterService screenshotterService, APITicketService ticketService, ExtractFieldsRecipeParams recipeParams,
        boolean schemaCompatibilityEnhancer,
        Integer maxPagesToProcess) {
        // Passes the two pool sizes and a thread-name pattern for each pool; each pattern has a %d
        // placeholder.
        super(
            activity,
            MAX_PARALLELISM,
            MAX_POST_EXTRACTION_PARALLELISM,
            "extract-fields-extraction-%d",
            "extract-fields-post-extraction-%d");
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.screenshotterService = screenshotterService;
        this.ticketService = ticketService;
        this.recipeParams =  recipeParams;
        this.schemaCompatibilityEnhancer = schemaCompatibilityEnhancer;
        this.maxPagesToProcess = maxPagesToProcess;
        customPdfiumPngCompression = getPdfiumPngCompression();
    }

    @Override
    public void handleLoadedDocument(
        InputRefs.ManagedFolderDocumentRefWithMetadata document,
        DocExtractionIndexer indexer,
        IndexerComputationResult indexerResult,
        ExtractedDataWriter extractedDataWriter) {
        // Indexing runs before the type check, so the indexer sees every document, including the
        // ones skipped just below.
        var singleDocumentIndexerResult = indexer.indexDocument(document, indexerResult);
        // Unsupported documents are logged and remembered but never submitted. The indexer result
        // is ignored for them.
        if (!DocExtractionRecipesParams.isSupportedForVLMExtraction(document.documentRef.filePath)) {
            logger.info(DocExtractionUtils.buildMessageLogForDocument(document.documentRef.filePath, "Skipping unsupported document"));
            unsupportedDocuments.add(document.documentRef.filePath);
        }
        else
        if (
            singleDocumentIndexerResult.equals(DocExtractionIndexer.SingleDocumentIndexerResult.IS_NEW)
            || singleDocumentIndexerResult.equals(DocExtractionIndexer.SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS)
        ) {
            // The extraction runs asynchronously in the parent's pool, and the writer receives its
            // result. A checked exception from extractFields is wrapped in a RuntimeException
            // whose cause is the original.
            submitDocumentTask(
                document,
                () -> {
                    try {
                        return extractFields(document.documentRef);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                },
                extractedDataWriter);
        }
        else {
            // Covers every indexer result other than IS_NEW and IS_KNOWN_TO_REPROCESS.
            logger.info(buildMessageLogForDocument(document.documentRef, "Not extracting document (already processed and unchanged)"));
        }
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Works in two phases: it accumulates screenshots of all allowed pages, then makes one model
     * call over them. Any screenshotter failure, memory-cap breach or model failure throws, so a
     * document yields either a full ExtractedData or nothing.
     */
    private ExtractedData extractFields(InputRefs.ManagedFolderDocumentRef documentRef) throws Exception {
        try {
            var allPagesScreenshots = new InputRefs.InlineImagesRef();
            // A running total across all batches, not reset per batch, so the cap applies to the
            // whole document.
            long accumulatedScreenshotsBytes = 0L;
            var paginationLimiter = new ScreenshotPaginationLimiter(maxPaginationSize, this.maxPagesToProcess);
            var screenshotterSettings = new Screenshotter.ScreenshotterSettings();
            // Each recipe setting overrides the screenshotter default only when it is set.
            if (this.recipeParams.pageDPI != null) {
                screenshotterSettings.pageDPI = this.recipeParams.pageDPI;
            }
            if (this.recipeParams.maxMemoryPerDocMB != null) {
                screenshotterSettings.maxMemoryPerDocMB = this.recipeParams.maxMemoryPerDocMB;
            }
            if (this.customPdfiumPngCompression != null) {
                screenshotterSettings.pngCompression = this.customPdfiumPngCompression;
            }
            screenshotterSettings.outputManagedFolderRef = null; // ensure screenshots are returned inline
            // The first batch starts at the first page; later offsets come from each response.
            screenshotterSettings.paginationOffset = 0;
            Integer nbDocumentPages = null;
            Screenshotter.ScreenshotterResponseOrError screenshotterResponse;
            do {
                // The limiter picks each batch size from the maximum pagination size and the pages
                // still allowed under maxPagesToProcess.
                screenshotterSettings.paginationSize = paginationLimiter.computeNextPaginationSize();
                var screenshotterStartTime = System.currentTimeMillis();
                logger.info(buildMessageLogForDocument(
                    documentRef, "Calling Screenshotter with settings: " + screenshotterSettings));
                screenshotterResponse = this.screenshotterService.extractScreenshotsFromManagedFolderDocumentRef(
                    this.authCtx,
                    this.projectKey,
                    documentRef,
                    screenshotterSettings
                );
                var screenshotterProcessingTime = System.currentTimeMillis() - screenshotterStartTime;
                // A failed batch aborts the whole document, and screenshots gathered from earlier
                // batches are discarded.
                if (!screenshotterResponse.ok) {
                    logger.error(buildMessageLogForDocument(
                        documentRef, "Got screenshotter result: failed - " + screenshotterResponse.errorMessage + " (processing time: " + screenshotterProcessingTime + "ms)"));
                    throw new Exception(screenshotterResponse.errorMessage);
                }
                logger.info(buildMessageLogForDocument(documentRef, "Got screenshotter result: success (processing time: " + screenshotterProcessingTime + "ms)"));
                // Overwritten on each batch. The last value drives the truncation warning after
                // the loop.
                nbDocumentPages = screenshotterResponse.totalResults;
                // Screenshots were requested inline by nulling the output folder. Any other image
                // reference type is treated as an error.
                if (!(screenshotterResponse.imagesRefs instanceof InputRefs.InlineImagesRef inlineImagesRef)) {
                    throw new IllegalStateException("Screenshotter response was not inline");
                }
                // Do not process documents exceeding the configured heap growth limit
                for (var inlineImage : inlineImagesRef.inlineImages) {
                    // The decoded size is estimated from the base64 content and checked after each
                    // image, so extraction can abort partway through a batch. The 1024L factors
                    // keep the byte threshold in long arithmetic; a limit of 100 MB, for example,
                    // becomes 104,857,600 bytes.
                    accumulatedScreenshotsBytes += Screenshotter.estimateDecodedBase64SizeInBytes(inlineImage.content);
                    if (accumulatedScreenshotsBytes > NLPRecipesController.MAX_ACCUMULATED_MB_PER_DOC * 1024L * 1024L) {
                        throw new IllegalStateException("Document screenshots exceed in-memory limit (" + NLPRecipesController.MAX_ACCUMULATED_MB_PER_DOC + " MB). Increase dku.llm.extractFields.singleDocumentAccumulatedScreenshotsLimitMB to process larger documents.");
                    }
                }
                allPagesScreenshots.inlineImages.addAll(inlineImagesRef.inlineImages);
                // Tells the limiter how many pages this batch returned, which feeds
                // hasRemainingPages and the next batch size.
                paginationLimiter.recordProcessedPages(inlineImagesRef.inlineImages.size());
                // The next batch starts just after the last page returned. If lastResultIndex is
                // 9, the next offset is 10.
                if (screenshotterResponse.hasMoreResults) {
                    screenshotterSettings.paginationOffset = screenshotterResponse.lastResultIndex + 1;
                }
            } while (screenshotterResponse.hasMoreResults && paginationLimiter.hasRemainingPages());

            // Only a warning is logged here: the pages beyond the cap were never fetched, so the
            // extraction covers just the first maxPagesToProcess pages.
            if (this.maxPagesToProcess != null && nbDocumentPages != null && nbDocumentPages > this.maxPagesToProcess) {
                logger.warn("Extracting fields only from the " + this.maxPagesToProcess + " first pages (recipe property '" + ExtractFieldsRecipeParams.MAX_PAGES_TO_PROCESS_PROPERTY + "')");
            }

            var settings = new FieldsExtractor.Settings.VLM();
            settings.llmId = this.recipeParams.vlmId;
            settings.llmPrompt = this.recipeParams.getEffectiveExtractionPrompt();
            settings.extractionSchema = ExtractFieldsRecipeSchemaComputer.toJsonObject(this.recipeParams.extractionSchema, false, false);
            // BLANK_VALUE maps to strict adherence; RAW_VALUE turns it off.
            settings.strictSchemaAdherence = ExtractFieldsRecipeParams.useStrictSchemaAdherence(this.recipeParams.valueErrorHandling);
            settings.schemaCompatibilityEnhancer = this.schemaCompatibilityEnhancer;
            settings.completionSettings = this.recipeParams.completionSettings;
            var extractionStartTime = System.currentTimeMillis();
            // Every accumulated page goes into a single request, so the model sees the whole
            // document at once.
            FieldsExtractor.Request.VLM request = new FieldsExtractor.Request.VLM(allPagesScreenshots, settings);
            FieldsExtractor.ResponseOrError.VLM response = runFieldsExtractionInBackend(this.projectKey,
                request,
                documentRef
            );
            var extractionProcessingTime = System.currentTimeMillis() - extractionStartTime;
            if (response.isNok()) {
                logger.error(buildMessageLogForDocument(documentRef, "Got field extraction result: failed - " + response.errorMessage + " (processing time: " + extractionProcessingTime + "ms)"));
                throw new Exception(response.errorMessage);
            }
            logger.info(buildMessageLogForDocument(documentRef, "Got field extraction result: " + response.status + " (processing time: " + extractionProcessingTime + "ms)"));
            var extractedData = new ExtractedData(
                ExtractedData.ExtractorEngine.VLM,
                documentRef);
            // Only the exact status "ok" counts as OK. Any other non-error status, null included,
            // marks the data as PARTIAL.
            extractedData.status = "ok".equals(response.status)
                ? ExtractedData.ExtractedDataStatus.OK
                : ExtractedData.ExtractedDataStatus.PARTIAL;
            // The whole model response becomes one chunk.
            extractedData.chunks.add(new FieldsSingleExtractedChunk(response));
            return extractedData;
        }
        catch (OutOfMemoryError oom) {
            throw new Exception("Out of memory while accumulating screenshots for this document. Reduce document size or increase" +
                "dku.llm.extractFields.singleDocumentAccumulatedScreenshotsLimitMB / JEK memory.", oom);
        }
    }

    @Override
    public void onExtractionEnd(DocExtractionIndexer indexer, IndexerComputationResult indexerResult) {
        // Logged once at the end of the run, before the parent's own end-of-extraction handling.
        if (!unsupportedDocuments.isEmpty()) {
            logger.info(unsupportedDocuments.size() + " unsupported documents have been skipped: " + unsupportedDocuments);
        }
        super.onExtractionEnd(indexer, indexerResult);
    }

    /**
     * Posts the serialized request as a form to a local intercom endpoint and deserializes the
     * JSON reply into the model response type. The call is authenticated with a single ticket
     * secret, and the current job context supplies the job id and activity.
     */
    private FieldsExtractor.ResponseOrError.VLM runFieldsExtractionInBackend(
        String projectKey,
        FieldsExtractor.Request.VLM vlmRequest,
        InputRefs.ManagedFolderDocumentRef document) {
        logger.info(buildMessageLogForDocument(document, "Calling VLM Fields extractor on inlined screenshots" + " with settings: " + vlmRequest.settings.toString()));
        var secret = this.ticketService.getSingleTicket().getSecret();
        // try-with-resources closes the client after each call, so every document opens its own
        // connection. An IOException is rethrown unchecked.
        try (var tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            return tClient.postFormToJSON(
                "/dip/api/tintercom/docextraction/fields/vlm",
                FieldsExtractor.ResponseOrError.VLM.class,
                "projectKey", projectKey,
                "fieldsRequest", JSON.json(vlmRequest),
                "jobId", JobContext.getCurrentJobContext().jobId,
                "activity", JobContext.getCurrentJobContext().activity
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One static logger shared by all instances; getLogger returns it to the parent.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.extract_fields.processor");
}
