/*
 * Provides the shared engine for document extraction recipes: subclasses decide in
 * handleLoadedDocument what to extract, then hand each document to submitDocumentTask. That method
 * runs the extraction on one pool and the writing on a second pool, and it records any failure
 * instead of letting it stop the run. onExtractionEnd must be called once, after every submission:
 * it waits for all queued futures, runs the onBeforeIndexerStop hook, logs the failed paths, stops
 * the indexer and shuts both pools down. Failed file paths are collected in a concurrent set,
 * because the failure handlers run on pool threads.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.docextraction.DocExtractionUtils;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.llm.online.utils.BlockingQueryProcessor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Base for extraction processors; an instance is meant for a single run, because onExtractionEnd
 * shuts its executors down.
 */
public abstract class DocExtractionProcessor {
    private final JobActivity activity;
    protected final ExecutorService extractionExecutorService;
    protected final ExecutorService postExtractionExecutorService;
    /**
     * Holds every submitted document future so that onExtractionEnd can wait for all of them
     * together.
     */
    protected final List<CompletableFuture<Void>> documentsExtractionTaskList = new ArrayList<>();
    /**
     * A concurrent set because failure handlers add to it from post-extraction pool threads; being
     * a set, a path that fails twice is listed once.
     */
    protected final Set<String> processingFailedDocuments = Sets.newConcurrentHashSet();

    public static final String PNG_COMPRESSION_PROPERTY = "dku.recipe.docExtraction.pdfiumPngCompression";
    public static final String SCREENSHOT_PAGINATION_SIZE_PARAM = "dku.llm.docExtraction.screenshotPaginationSize";
    public static final int DEFAULT_PAGINATION_SIZE = 100;

    /**
     * Reads the instance-wide pagination setting and falls back to 100 when it is not set.
     */
    public static int getDefaultMaxPaginationSize() {
        return DKUApp.getParams().getIntParam(SCREENSHOT_PAGINATION_SIZE_PARAM, DEFAULT_PAGINATION_SIZE);
    }

    /**
     * Overridable hook; by default it returns the instance-wide value and not a per-recipe one.
     */
    protected int getMaxPaginationSize() {
        return getDefaultMaxPaginationSize();
    }

    /**
     * Returns null when there is no activity or when the recipe's custom properties lack the
     * compression key. Otherwise the activity's subgraph must be a RecipeRunnableSubgraph, or the
     * cast fails.
     */
    protected @Nullable String getPdfiumPngCompression() {
        if (activity == null) {
            return null;
        }
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipe.getModel().dkuProperties);
        return params.getParam(PNG_COMPRESSION_PROPERTY, null);
    }

    protected abstract DKULogger getLogger();

    protected DocExtractionProcessor(JobActivity activity, int maxParallelism, int maxPostExtractionParallelism, String extractionThreadNameFormat, String postExtractionThreadNameFormat) {
        this.activity = activity;

        // Fixed pool of maxParallelism extraction threads with a work queue sized at twice that
        // number. Core and max sizes are equal, so the zero keep-alive never retires threads.
        extractionExecutorService = new ThreadPoolExecutor(
                maxParallelism, maxParallelism,
                0L, TimeUnit.MILLISECONDS,
                new BlockingQueryProcessor.OfferBlockingLinkedBlockingQueue(maxParallelism*2),
                new ThreadFactoryBuilder().setNameFormat(extractionThreadNameFormat).build()
        );
        // Writing runs on its own pool, so slow writes do not take threads away from extraction.
        postExtractionExecutorService = Executors.newFixedThreadPool(
                maxPostExtractionParallelism,
                new ThreadFactoryBuilder().setNameFormat(postExtractionThreadNameFormat).build()
        );
    }

    public String buildMessageLogForDocument(InputRefs.ManagedFolderDocumentRef documentRef, String message) {
        return DocExtractionUtils.buildMessageLogForDocument(documentRef.filePath, message);
    }

    protected void submitDocumentTask(
            InputRefs.ManagedFolderDocumentRefWithMetadata document,
            Supplier<ExtractedData> extractionTask,
            ExtractedDataWriter extractedDataWriter
    ) {
        // Pipeline: extract on the extraction pool, then write on the post-extraction pool. An
        // exception at either stage skips the write and goes to the failure handler.
        CompletableFuture<Void> task = CompletableFuture.supplyAsync(extractionTask, extractionExecutorService)
                .thenAcceptAsync((ExtractedData extractedData) -> {
                    // A null result means nothing to write: the document is skipped silently and
                    // is not counted as failed.
                    if (extractedData !=null) {
                        try {
                            extractedDataWriter.writeAppendAndAccumulate(document, extractedData);
                        } catch (Exception e) {
                            // Wrapped unchecked so that it can leave the lambda; it then reaches
                            // the exceptionallyAsync handler below.
                            throw new RuntimeException(e);
                        }
                    }
                }, postExtractionExecutorService)
                .exceptionallyAsync((e) -> {
                    // Records the path, logs the error and raises a job warning when an activity
                    // exists. Returning null completes the future normally, so one bad document
                    // does not make the join in onExtractionEnd throw.
                    processingFailedDocuments.add(document.documentRef.filePath);
                    getLogger().error(buildMessageLogForDocument(document.documentRef, "Document failed to be processed and was skipped"), e);
                    if (activity != null) {
                        activity.warnContext.addWarning(WarningsContext.WarningType.DOCUMENT_PROCESSING_FAILED, "Document " + document.documentRef.filePath + " failed to be processed and was skipped", e, getLogger());
                    }

                    return null;
                }, postExtractionExecutorService);

        documentsExtractionTaskList.add(task);
    }

    public abstract void handleLoadedDocument(
            InputRefs.ManagedFolderDocumentRefWithMetadata documentRef,
            DocExtractionIndexer indexer,
            IndexerComputationResult indexerResult,
            ExtractedDataWriter extractedDataWriter
    );

    /**
     * Empty by default; subclasses can flush or finish work here, after all document tasks are
     * done and before the indexer stops.
     */
    protected void onBeforeIndexerStop(DocExtractionIndexer indexer, IndexerComputationResult indexerResult) {
    }

    public void onExtractionEnd(DocExtractionIndexer indexer, IndexerComputationResult indexerResult) {
        // Blocks until every submitted future completes. Failures have already been turned into
        // normal completion, so this join only waits.
        CompletableFuture.allOf(documentsExtractionTaskList.toArray(new CompletableFuture[0])).join();
        onBeforeIndexerStop(indexer, indexerResult);

        if (processingFailedDocuments.isEmpty()) {
            getLogger().info("No document failed to be processed.");
        } else {
            getLogger().warn(processingFailedDocuments.size() + " documents failed to be processed and have been skipped: " + processingFailedDocuments);
        }

        // The pools are shut down even when stopIndexing throws; any submission after this point
        // is rejected by the executors.
        try {
            indexer.stopIndexing(indexerResult);
        } finally {
            extractionExecutorService.shutdown();
            postExtractionExecutorService.shutdown();
        }
    }
}
