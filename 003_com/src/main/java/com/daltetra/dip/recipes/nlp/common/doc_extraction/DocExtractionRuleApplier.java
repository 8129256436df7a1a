/*
 * Extracts content from managed-folder documents by picking one extraction rule per document and
 * running the matching extractor. handleLoadedDocument asks the indexer whether a document is new
 * or changed, and findFirstMatchingRule tests each rule's filter against the file extension, name,
 * path, any extra properties and, when a filter needs it, an "is scanned" flag. The first matching
 * rule, or the fallback rule, goes into a task given to submitDocumentTask; applyRule then runs a
 * VLM, structured or raw extraction through local backend endpoints, or skips the document.
 * Subclasses supply storage flags, prompts and the final splitExtractedData step.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyColumnFactory;
import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyRowObservation;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.Screenshotter;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.TextFirstExtractionChunk;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.RuleChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.VlmRuleChunk;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public abstract class DocExtractionRuleApplier extends DocExtractionProcessor {




    /**
     * Logged by handleLoadedDocument when a known, unchanged document is not re-extracted.
     */
    private static final String SKIP_ALREADY_EXTRACTED_LOG_MESSAGE =  "Not extracting document (Document already extracted, not modified nor matching a forced-extraction rule)";
    protected String vlmExtractionPromptTemplate;
    ScreenshotterService screenshotterService;
    ScannedPDFDetectionService scannedPDFDetectionService;
    List<DocExtractionRule> rules;
    DocExtractionRule allOtherFilesRule;
    /**
     * May be null. Each apply method throws before calling the backend when images, tables or
     * screenshots must be stored and this is null.
     */
    ManagedFolder assetsOutputFolder;

    VariablesService variablesService;
    /**
     * Prepended to asset paths in the output folder; the shorter constructor passes an empty
     * string.
     */
    String assetsOutputFolderPathPrefix;

    AuthCtx authCtx;
    String projectKey;
    APITicketService ticketService;
    JobActivity activity;

    /**
     * When null, the extractor and screenshotter keep their own default DPI; otherwise it
     * overrides them for every rule.
     */
    Integer pageDPI;

    /**
     * When null, the per-document memory limit in the extractor settings is left at its default.
     */
    Integer maxMemoryPerDocMB;

    /**
     * Read once in the constructor; null leaves the screenshotter's PNG compression at its
     * default.
     */
    String customPdfiumPngCompression;

    /**
     * Reads the pagination limit from the platform parameter and falls back to the superclass
     * value when the parameter is not set.
     */
    @Override
    protected int getMaxPaginationSize(){
        return DKUApp.getParams().getIntParam("dku.llm.embedDocuments.screenshotPaginationSize", super.getMaxPaginationSize());
    };    
    /**
     * Set by the field initializer, after the superclass constructor returns and before the
     * constructor body runs. It is computed once per instance and read only by applyVLMRule.
     */
    int maxPaginationSize = getMaxPaginationSize();

    /**
     * Paths of documents that got the fallback rule. The set is concurrent, so adds from parallel
     * callers do not clash. It is only logged in onBeforeIndexerStop.
     */
    Set<String> unmatchedDocuments = Sets.newConcurrentHashSet();

    /**
     * Same as the main constructor, with an empty asset path prefix.
     */
    protected DocExtractionRuleApplier(List<DocExtractionRule> rules, DocExtractionRule allOtherFilesRule, String vlmExtractionPromptTemplate, 
                                       Integer pageDPI, Integer maxMemoryPerDocMB,@Nullable ManagedFolder outFolder, ScreenshotterService screenshotterService, 
                                       ScannedPDFDetectionService scannedPDFDetectionService, AuthCtx authCtx, String projectKey, APITicketService ticketService, 
                                       JobActivity activity, VariablesService variablesService) {
        this(rules, allOtherFilesRule, vlmExtractionPromptTemplate, pageDPI, maxMemoryPerDocMB, outFolder, "",  screenshotterService, scannedPDFDetectionService,
             authCtx, projectKey, ticketService, activity, variablesService);
    }

    /**
     * Passes extraction and post-extraction parallelism to the superclass, each read from a
     * platform parameter with a default of 4, plus the thread-name patterns for both pools.
     */
    protected DocExtractionRuleApplier(List<DocExtractionRule> rules, DocExtractionRule allOtherFilesRule, String vlmExtractionPromptTemplate, 
                                       Integer pageDPI, Integer maxMemoryPerDocMB,@Nullable ManagedFolder outFolder, String outFolderPathPrefix, ScreenshotterService screenshotterService, 
                                       ScannedPDFDetectionService scannedPDFDetectionService, AuthCtx authCtx, String projectKey, APITicketService ticketService,
                                       JobActivity activity, VariablesService variablesService) {
        super(activity, 
            DKUApp.getParams().getIntParam("dku.llm.embedDocuments.maxParallelism", 4),
            DKUApp.getParams().getIntParam("dku.llm.embedDocuments.maxPostExtractionParallelism", 4),
            "rule-applier-extraction-%d",
            "rule-applier-post-extraction-%d");
        this.rules = rules;
        this.allOtherFilesRule = allOtherFilesRule;
        this.vlmExtractionPromptTemplate = vlmExtractionPromptTemplate;
        this.assetsOutputFolder = outFolder;
        this.assetsOutputFolderPathPrefix = outFolderPathPrefix;
        this.screenshotterService = screenshotterService;
        this.scannedPDFDetectionService = scannedPDFDetectionService;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.variablesService = variablesService;
        this.ticketService = ticketService;
        this.activity = activity;
        this.pageDPI = pageDPI;
        this.maxMemoryPerDocMB = maxMemoryPerDocMB;
        // Uses the inherited getPdfiumPngCompression; the result only affects VLM screenshots.
        customPdfiumPngCompression = getPdfiumPngCompression();
    }

    /**
     * Subclass hooks that decide which assets need an output folder, whether outlines are
     * prepended and which prompts feed the VLM extractor and the structured annotator.
     */
    protected abstract boolean useSeparatedChunksForImages();
    protected abstract boolean prependFullOutlineToEachChunksPriorSplitting();
    protected abstract boolean isScreenshotStorageRequired(DocExtractionRule rule);
    protected abstract boolean isImagesStorageRequired(ContentExtractor.Settings.Structured settings);
    /**
     * Defaults to false, so raw rules never need an output folder unless a subclass overrides
     * this.
     */
    protected boolean isRawImagesStorageRequired(ContentExtractor.Settings.TextFirst rawSettings) {
        return false;
    }
    protected abstract boolean isTableStorageRequired(ContentExtractor.Settings.Structured settings);
    protected abstract String getVLMExtractionPromptFrom(DocExtractionRule rule);
    protected abstract String getVLMAnnotationPromptFrom(DocExtractionRule rule);

    /**
     * Entry point without extra properties; filters then see only the file extension, name and
     * path, plus "is scanned" when a filter uses it.
     */
    @Override
    public void handleLoadedDocument(InputRefs.ManagedFolderDocumentRefWithMetadata document, DocExtractionIndexer indexer, IndexerComputationResult indexerResult, ExtractedDataWriter extractedDataWriter) {
        handleLoadedDocument(document, null, indexer, indexerResult, extractedDataWriter);
    }

    /**
     * Decides whether to extract. New or changed documents are always submitted with their first
     * matching rule. Unchanged ones are re-extracted only when the rule they match has
     * reExtractUnmodifiedDocuments set. With no such rule anywhere, no filter is evaluated at all.
     */
    public void handleLoadedDocument(InputRefs.ManagedFolderDocumentRefWithMetadata document, @Nullable Map<String, String> additionalDocumentProperties, DocExtractionIndexer indexer, 
            IndexerComputationResult indexerResult, ExtractedDataWriter extractedDataWriter) {

        DocExtractionIndexer.SingleDocumentIndexerResult singleDocumentIndexerResult = indexer.indexDocument(document, indexerResult);
        // Only the IS_NEW and IS_KNOWN_TO_REPROCESS results count as changed; every other indexer
        // result is treated as an unchanged known document.
        boolean isNewOrKnownToReprocess = singleDocumentIndexerResult.equals(DocExtractionIndexer.SingleDocumentIndexerResult.IS_NEW) || singleDocumentIndexerResult.equals(DocExtractionIndexer.SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS);

        // Unchanged documents are only re-extracted when their matching rule forces it
        boolean hasForcedReextractionRule = rules.stream().anyMatch(rule -> rule.reExtractUnmodifiedDocuments) || allOtherFilesRule.reExtractUnmodifiedDocuments;
        // Stays null only in the branch where shouldExtract is false, so the task below never sees
        // a null rule.
        DocExtractionRule matchedRule;
        boolean shouldExtract = false;

        // shouldExtract is true here even when the matched rule is DONOTEXTRACT; applyRule then
        // returns null for the task.
        if (isNewOrKnownToReprocess) {
            // new or known to be changed reprocess it normally with any rule
            matchedRule = findFirstMatchingRule(document, additionalDocumentProperties);
            shouldExtract = true;
        } else if(hasForcedReextractionRule) {
            // Known but maybe new/different doc extraction rules
            matchedRule = findFirstMatchingRule(document, additionalDocumentProperties);
            // Filters are evaluated, and scanned-PDF detection may run, even when the result is
            // not extracted. A document that falls to the fallback rule here is still added to
            // unmatchedDocuments.
            shouldExtract = matchedRule.reExtractUnmodifiedDocuments;
        } else {
            // Known, no rule to force reprocessing
            matchedRule = null;
        }

        if (shouldExtract) {
            // Called for new documents as well as unchanged ones being forced, before the task is
            // submitted.
            indexer.markKnownDocumentToReprocess(document, indexerResult);
            // The task body cannot throw checked exceptions, so any failure in applyRule is
            // wrapped in a RuntimeException.
            submitDocumentTask(document, () -> {
                try {
                    return applyRule(matchedRule, document.documentRef);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, extractedDataWriter);
        } else {
            logger.info(buildMessageLogForDocument(document.documentRef, SKIP_ALREADY_EXTRACTED_LOG_MESSAGE));
        }
    }

    /**
     * Logs the count and paths of documents that fell to the fallback rule.
     */
    @Override
    protected void onBeforeIndexerStop(DocExtractionIndexer indexer, IndexerComputationResult indexerResult) {
        logger.info("'all other documents' rule was applied to these "+unmatchedDocuments.size()+" documents: "+unmatchedDocuments);
    }


    /**
     * Tests rules in list order and returns the first whose filter is truthy, so order sets
     * priority. For "docs/Report.PDF" the observation holds file extension "PDF", file name
     * "Report.PDF" and the full path. The "pdf" check ignores case, so a filter using "is scanned"
     * triggers detection for it.
     */
    public DocExtractionRule findFirstMatchingRule(InputRefs.ManagedFolderDocumentRefWithMetadata document, @Nullable Map<String, String> additionalDocumentProperties) {
        String fileName = PathUtils.splitBasename(document.documentRef.filePath).second;
        RecipeRunnableSubgraph recipeSubGraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = recipeSubGraph.getRecipe();
        // Recipe properties are only used by scanned-PDF detection.
        Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipe.getModel().dkuProperties);

        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        // Null means not computed yet. The value is cached across rules, so detection runs at most
        // once per call even when several filters use "is scanned".
        Boolean scannedPdf = null;

        logger.info(buildMessageLogForDocument(document.documentRef, "Searching a matching rule"));

        // Build the observation the rule filters are evaluated against
        String extension = FilenameUtils.getExtension(fileName);
        // Map.of is immutable; the HashMap copy is mutable.
        RawObservation rawObservation = new RawObservation(new HashMap<>(Map.of("file extension", extension, "file name", fileName, "file path", document.documentRef.filePath)));
        if (additionalDocumentProperties!=null) {
            // Extra properties are added after the three base keys, so filters can refer to them
            // by name.
            additionalDocumentProperties.forEach(rawObservation::put);
        }

        for(DocExtractionRule rule : rules){

            Expression expression;
            try {
                // The filter is parsed again for each rule and each document. A filter that fails
                // to parse fails the whole document with a RuntimeException.
                expression = new Expression(FilterDescUtils.getGrelExpression(rule.filter));
                expression.setVariablesContext(variablesContext);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The detection service is called only for PDF files whose filter names "is scanned".
            // Any other extension gets false without a call.
            if (expression.getVariables().contains("is scanned")){
                if ("pdf".equalsIgnoreCase(extension)){
                    if (scannedPdf == null) {
                        scannedPdf = scannedPDFDetectionService.isDocumentScanned(authCtx, projectKey, params, document);
                    }
                } else {
                    scannedPdf = false;
                }
                rawObservation.put("is scanned", scannedPdf);
            }


            // The column list is rebuilt for each rule because "is scanned" may have been added by
            // an earlier rule in this loop.
            String[] filtersColumns = rawObservation.keys().toArray(new String[0]);
            expression.setColumnFactory(new ReadOnlyColumnFactory(filtersColumns));
            ReadOnlyRowObservation observation = new ReadOnlyRowObservation(rawObservation);

            // The first truthy match ends the search, so later rules are never evaluated for this
            // document.
            if (expression.isTrueish(observation)) {
                logger.info(buildMessageLogForDocument(document.documentRef, "Found a matching rule : "+rule.actionToPerform));
                return rule;
            }

        }


        logger.info(buildMessageLogForDocument(document.documentRef, "No rule matched, applying the 'all other documents' rule"));
        // Reached only when no rule in the list matched.
        unmatchedDocuments.add(document.documentRef.filePath);
        return allOtherFilesRule;
    }


    /**
     * Runs the extractor for the rule's action, logs the chunk count and passes the result to the
     * subclass split step. DONOTEXTRACT returns null at once, with no extraction and no split. An
     * action not listed throws.
     */
    private ExtractedData applyRule(DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) throws Exception {
        ExtractedData extractedData;
        switch(ruleToApply.actionToPerform) {
            case VLM:
                extractedData = applyVLMRule(ruleToApply, document);
                break;
            case STRUCTURED:
                extractedData = applyStructuredRule(ruleToApply, document);
                break;
            case RAW:
                extractedData = applyRawRule(ruleToApply, document);
                break;
            case DONOTEXTRACT:
                logger.info(buildMessageLogForDocument(document, "Not extracting document (matching an 'ignore' rule)"));
                return null;
            default:
                throw new RuntimeException("Unknown extractor");
        }

        logger.info(buildMessageLogForDocument(document, "Document extracted in " + extractedData.chunks.size() + " chunks"));
        extractedData = splitExtractedData(extractedData, ruleToApply, document);


        return extractedData;
    }

    protected abstract ExtractedData splitExtractedData(ExtractedData extractedData, DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document);

    /**
     * Builds structured settings from the rule with the annotation prompt and recipe properties,
     * then applies the DPI and memory overrides. It calls the text-first endpoint in structured
     * mode and keeps each chunk's stored asset prefixes. Empty sections are dropped, and outlines
     * are prepended when the subclass asks for it.
     */
    private ExtractedData applyStructuredRule(DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) throws Exception {
        RecipeRunnableSubgraph recipeSubGraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = recipeSubGraph.getRecipe();

        ContentExtractor.Settings.Structured structuredSettings = ruleToApply.structuredSettings.toExtractorSettings(
            getVLMAnnotationPromptFrom(ruleToApply),
            recipe.getModel().dkuProperties
        );

        if (pageDPI != null) {
            structuredSettings.pageDPI = pageDPI;
        }

        if (maxMemoryPerDocMB != null) {
            structuredSettings.maxMemoryPerDocMB = maxMemoryPerDocMB;
        }

        boolean shouldStoreImages = isImagesStorageRequired(structuredSettings);
        boolean shouldStoreTables = isTableStorageRequired(structuredSettings);
        if(shouldStoreImages || shouldStoreTables) {
            // Fails before any backend call, so no partial assets are written.
            if(assetsOutputFolder == null) throw new Exception("Missing an output managed folder: deactivate images/tables storage or add an output folder to the recipe");
            else {
                structuredSettings.outputManagedFolderId = assetsOutputFolder.getId();
                structuredSettings.outputManagedFolderPathPrefix = assetsOutputFolderPathPrefix;
                structuredSettings.setSaveImages(shouldStoreImages);
                structuredSettings.setSaveTables(shouldStoreTables);
            }
        }

        long structuredStartTime = System.currentTimeMillis();
        ContentExtractor.ResponseOrError.Flat structuredResp = runTextFirstInBackend(projectKey, true, structuredSettings, document);
        long structuredProcessingTime = System.currentTimeMillis() - structuredStartTime;
        if (!structuredResp.ok) {
            logger.error(buildMessageLogForDocument(document, "Got structured extraction result: failed - "+structuredResp.errorMessage+" (processing time: "+structuredProcessingTime+"ms)"));
            throw new Exception(structuredResp.errorMessage);
        }
        logger.info(buildMessageLogForDocument(document, "Got structured extraction result: success (processing time: "+structuredProcessingTime+"ms)"));

        ExtractedData extractedData = new ExtractedData(ExtractedData.ExtractorEngine.STRUCTURED, document);

        if(shouldStoreImages || shouldStoreTables) {            
            structuredSettings.outputManagedFolderId = assetsOutputFolder.getFullId();
            // This changes the shared rule object, so splitExtractedData and every later document
            // that matches this rule see MIXED.
            ruleToApply.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.MIXED;

            for(TextFirstExtractionChunk chunk : structuredResp.chunks) {
                // Merges the stored asset prefixes from all chunks into one set of storage paths
                // for the document.
                extractedData.assetsStoragePaths.merge(chunk.getStoredAssetsCommonPrefixPaths());
            }
        }

        List<RuleChunk.Structured> chunks = structuredResp.chunks.stream().map(RuleChunk.Structured::buildFromExtractionChunk).toList();
        // The subclass flag decides whether each chunk gets the full outline before splitting.
        List<RuleChunk.Structured> filteredChunks = RuleChunk.Structured.skipEmptySectionsAndPrependOutlineIfNeeded(chunks, prependFullOutlineToEachChunksPriorSplitting());

        // The list is cast to RuleChunk because a list of Structured chunks is not a list of
        // RuleChunk in Java generics.
        extractedData.createFromRuleChunks(filteredChunks.stream().map(c -> (RuleChunk)c).toList());

        return extractedData;
    }

    /**
     * Same flow as the structured path, but with no annotation prompt, structured set to false,
     * and image storage only when isRawImagesStorageRequired says so.
     */
    private ExtractedData applyRawRule(DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) throws Exception {
        RecipeRunnableSubgraph recipeSubGraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = recipeSubGraph.getRecipe();

        ContentExtractor.Settings.TextFirst rawSettings = ruleToApply.rawSettings.toExtractorSettings(null, recipe.getModel().dkuProperties);
        if (pageDPI != null) {
            rawSettings.pageDPI = pageDPI;
        }

        if (maxMemoryPerDocMB != null) {
            rawSettings.maxMemoryPerDocMB = maxMemoryPerDocMB;
        }

        boolean shouldStoreImages = isRawImagesStorageRequired(rawSettings);
        if(shouldStoreImages) {
            if(assetsOutputFolder == null) throw new Exception("Missing an output managed folder: deactivate images storage or add an output folder to the recipe");
            else {
                rawSettings.outputManagedFolderId = assetsOutputFolder.getId();
                rawSettings.outputManagedFolderPathPrefix = assetsOutputFolderPathPrefix;
                rawSettings.setSaveImages(true);
            }
        }

        long rawStartTime = System.currentTimeMillis();
        ContentExtractor.ResponseOrError.Flat rawResponse = runTextFirstInBackend(projectKey, false, rawSettings, document);
        long rawProcessingTime = System.currentTimeMillis() - rawStartTime;
        if (!rawResponse.ok) {
            logger.error(buildMessageLogForDocument(document, "Got raw extraction result: failed - "+rawResponse.errorMessage+" (processing time: "+rawProcessingTime+"ms)"));
            throw new Exception(rawResponse.errorMessage);
        }
        logger.info(buildMessageLogForDocument(document, "Got raw extraction result: success (processing time: "+rawProcessingTime+"ms)"));

        ExtractedData extractedData = new ExtractedData(ExtractedData.ExtractorEngine.RAW, document);
        if (shouldStoreImages) {
            for (TextFirstExtractionChunk chunk : rawResponse.chunks) {
                extractedData.assetsStoragePaths.merge(chunk.getStoredAssetsCommonPrefixPaths());
            }
        }

        List<RuleChunk.Raw> chunks = rawResponse.chunks.stream().map(RuleChunk.Raw::buildFromExtractionChunk).toList();
        extractedData.createFromRuleChunks(chunks.stream().map(c -> (RuleChunk)c).toList());

        return extractedData;

    }

    /**
     * Pages the document through the screenshotter in batches sized to fit the VLM window. Each
     * batch of images goes to the VLM endpoint, and the chunks from every batch are collected. At
     * the end they become one aggregated document chunk or stay separate, as the settings ask.
     */
    private ExtractedData applyVLMRule(DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) throws Exception {
        ContentExtractor.Settings.VLM vlmSettings = ruleToApply.vlmSettings.toExtractorSettings(
            getVLMExtractionPromptFrom(ruleToApply), 
            null
        );

        Screenshotter.ScreenshotterSettings screenshotterSettings = new Screenshotter.ScreenshotterSettings();

        if (pageDPI != null) {
            screenshotterSettings.pageDPI = pageDPI;
        }

        if (maxMemoryPerDocMB != null) {
            screenshotterSettings.maxMemoryPerDocMB = maxMemoryPerDocMB;
        }

        if (customPdfiumPngCompression != null) {
            screenshotterSettings.pngCompression = customPdfiumPngCompression;
        }

        // Align the pagination size with the VLM window size and overlap
        if (maxPaginationSize > vlmSettings.windowSize) {
            // Chooses the largest size of the form windowSize + k*(windowSize - windowOverlap) not
            // above the limit, so windows tile each batch exactly. Example: limit 100, window 5,
            // overlap 2 gives a stride of 3; floorMod(95, 3) is 2, so the batch size is 98 = 5 +
            // 31*3.
            screenshotterSettings.paginationSize = maxPaginationSize - Math.floorMod(maxPaginationSize - vlmSettings.windowSize, vlmSettings.windowSize - vlmSettings.windowOverlap);
        } else {
            String logMessage = buildMessageLogForDocument(document, "Screenshotter's pagination size increased to fit window size");
            logger.warn(logMessage);
            // A batch must hold at least one full window, so the limit is exceeded here.
            screenshotterSettings.paginationSize = vlmSettings.windowSize;
        }
        // Logged at warn level unless the limit is exactly 100, where it is logged at info.
        if (screenshotterSettings.paginationSize < maxPaginationSize) {
            String logMessage = buildMessageLogForDocument(document, "Screenshotter's pagination size reduced to " + screenshotterSettings.paginationSize + " to fit window size and overlap");
            if (maxPaginationSize != 100){
                logger.warn(logMessage);
            } else {
                logger.info(logMessage);
            }
        }
        // Starts at the first page; each later batch starts from the offset the loop computes.
        screenshotterSettings.paginationOffset = 0;


        // this will be used to store the results
        ExtractedData extractedData = new ExtractedData(ExtractedData.ExtractorEngine.VLM, document);

        List<VlmRuleChunk.PrimitiveChunk> computedChunks = new ArrayList<>();

        // Screenshots go to the output folder only when the subclass asks for it; otherwise the
        // screenshotter is given no output folder.
        if(isScreenshotStorageRequired(ruleToApply)) {
            if(assetsOutputFolder == null) throw new Exception("Missing an output managed folder: deactivate screenshots storage or add an output folder to the recipe");
            else {
                screenshotterSettings.outputManagedFolderRef = assetsOutputFolder.getId();
                screenshotterSettings.outputManagedFolderPathPrefix = assetsOutputFolderPathPrefix;
            }
        }
        
        Screenshotter.ScreenshotterResponseOrError screenshotterResponse;
        long totalProcessingTime = 0;
        // Repeats until the screenshotter reports no more pages. Any failed screenshot or VLM call
        // throws at once and discards the chunks collected so far.
        do {
            long screenshotterStartTime = System.currentTimeMillis();
            logger.info(buildMessageLogForDocument(document, "Calling Screenshotter with settings: "+screenshotterSettings.toString()));
            screenshotterResponse = screenshotterService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, document, screenshotterSettings);
            long screenshotterProcessingTime = System.currentTimeMillis() - screenshotterStartTime;
            totalProcessingTime += screenshotterProcessingTime;
            if (!screenshotterResponse.ok) {
                logger.error(buildMessageLogForDocument(document, "Got screenshotter result: failed - "+screenshotterResponse.errorMessage+" (processing time: "+screenshotterProcessingTime+"ms)"));
                throw new Exception(screenshotterResponse.errorMessage);
            }
            logger.info(buildMessageLogForDocument(document, "Got screenshotter result: success (processing time: "+screenshotterProcessingTime+"ms)"));
            // Saved before the offset is advanced so this batch's chunks are renumbered from its
            // own start page.
            int lastPaginationOffset = screenshotterSettings.paginationOffset;
            if (screenshotterResponse.hasMoreResults) {
                // The next batch repeats the last windowOverlap pages. With batch size 98 and
                // overlap 2, the first batch covers pages 0 to 97, so the next one starts at 97 -
                // 2 + 1 = 96.
                screenshotterSettings.paginationOffset = screenshotterResponse.lastResultIndex - vlmSettings.windowOverlap + 1;  // +1 because lastResultIndex is zero-based
            }
            
            if (isScreenshotStorageRequired(ruleToApply)){
                if (!(screenshotterResponse.imagesRefs instanceof InputRefs.ManagedFolderImagesRef)) throw new Exception("Screenshotter returned an image ref that is not a managed folder");
                InputRefs.ManagedFolderImagesRef managedFolderImagesRef = (InputRefs.ManagedFolderImagesRef) screenshotterResponse.imagesRefs;
                // Overwritten on every batch, so the last non-null prefix is the one kept.
                if (managedFolderImagesRef.commonPrefixPath != null) extractedData.assetsStoragePaths.images = managedFolderImagesRef.commonPrefixPath;
            }
    
            long vlmExtractionStartTime = System.currentTimeMillis();
            ContentExtractor.ResponseOrError.VLM vlmExtractionResp = runVLMInBackend(projectKey, new ContentExtractor.Request.VLM(screenshotterResponse.imagesRefs, vlmSettings), document);
            long vlmExtractionProcessingTime = System.currentTimeMillis() - vlmExtractionStartTime;
            if (!vlmExtractionResp.ok) {
                logger.error(buildMessageLogForDocument(document, "Got VLM extraction result: failed - "+vlmExtractionResp.errorMessage+" (processing time: "+vlmExtractionProcessingTime+"ms)"));
                throw new Exception(vlmExtractionResp.errorMessage);
            }
            logger.info(buildMessageLogForDocument(document, "Got VLM extraction result: success (processing time: "+vlmExtractionProcessingTime+"ms)"));
            // lastResultIndex is zero-based, so one is added to report a page count.
            logger.info(document.filePath +": "+(screenshotterResponse.lastResultIndex+1) +" processed pages over "+screenshotterResponse.totalResults+" total pages.");

            // Renumber chunk indexes based on the paginationOffset
            computedChunks.addAll(vlmExtractionResp.chunks.stream()
                .map(chunk -> VlmRuleChunk.PrimitiveChunk.buildFromExtractionChunk(chunk, lastPaginationOffset))
                .toList()
            );
        } while (screenshotterResponse.hasMoreResults);

        logger.info(buildMessageLogForDocument(document, "Total screenshotter processing time: "+totalProcessingTime+"ms)"));

        // Aggregation wraps every primitive chunk in a single document chunk; otherwise each one
        // becomes its own RuleChunk.
        if (vlmSettings.aggregateResults) {
            extractedData.createFromRuleChunks(Collections.singletonList(new VlmRuleChunk.DocumentChunk(computedChunks)));
        } else {
            extractedData.createFromRuleChunks(computedChunks.stream().map(c -> (RuleChunk)c).toList());
        }
        return extractedData;
    }

    /**
     * Takes a single-use ticket secret and opens a local intercom client, which try-with-resources
     * closes. It posts the JSON request with the current job id and activity. Backend failures
     * come back in ok and errorMessage, which the callers check; only I/O errors are wrapped and
     * thrown here.
     */
    private ContentExtractor.ResponseOrError.VLM runVLMInBackend(String projectKey, ContentExtractor.Request.VLM vlmRequest, InputRefs.ManagedFolderDocumentRef document) {
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            // Only used to label the log line.
            String areImgInlined = vlmRequest.inputs.imagesRef instanceof InputRefs.InlineImagesRef ?  "inlined" : "stored";
            logger.info(buildMessageLogForDocument(document, "Calling VLM extractor on "+areImgInlined+" screenshots with settings: "+vlmRequest.settings.toString()));
            return tClient.postFormToJSON("/dip/api/tintercom/docextraction/vlm", ContentExtractor.ResponseOrError.VLM.class,
                    "projectKey", projectKey,
                    "vlmRequest", JSON.json(vlmRequest),
                    "jobId", JobContext.getCurrentJobContext().jobId,
                    "activity", JobContext.getCurrentJobContext().activity);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Posts to the text-first endpoint. The structured flag picks structured or raw mode, and
     * useSeparatedChunksForImages comes from the subclass. Ticket handling and error reporting
     * work as in runVLMInBackend.
     */
    private ContentExtractor.ResponseOrError.Flat runTextFirstInBackend(String projectKey, 
        boolean structured, 
        ContentExtractor.Settings settings, 
        InputRefs.ManagedFolderDocumentRef documentRef) {
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            logger.info(buildMessageLogForDocument(documentRef, "Calling "+(structured ? "structured" : "raw")+" extractor with settings: "+settings.toString()));
            return tClient.postFormToJSON("/dip/api/tintercom/docextraction/text-first", ContentExtractor.ResponseOrError.Flat.class,
                    "projectKey", projectKey,
                    "settings", JSON.json(settings),
                    "documentRef", JSON.json(documentRef),
                    "structured", structured, 
                    "useSeparatedChunksForImages", useSeparatedChunksForImages(), 
                    "jobId", JobContext.getCurrentJobContext().jobId,
                    "activity", JobContext.getCurrentJobContext().activity);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the static logger shared by all instances.
     */
    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Shared by every instance and by all log lines in this class.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.rule_applier");
}
