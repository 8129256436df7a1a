/*
 * Applies document-extraction rules for the embed-documents recipe by specializing the shared rule
 * applier. The constructor builds the rules, the fallback rule for other files and the VLM prompt
 * template from the recipe params for the given embedding model. The overrides set fixed answers
 * for the base class: separate chunks for images, the full outline put before each chunk prior to
 * splitting, screenshots stored only for IMAGES multimodal content, images stored only for VLM
 * annotation, and tables never stored. splitExtractedData re-splits each extracted chunk's embed
 * text with a recursive character splitter sized by the rule, and drops chunks that have no text.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRule;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRuleApplier;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.MultimodalSingleExtractedChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.shaker.processors.expr.RecursiveCharacterTextSplitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class EmbedDocumentsRuleApplier extends DocExtractionRuleApplier {
    /**
     * One logger shared by every instance; its messages go through buildMessageLogForDocument so
     * they name the document.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_doc_rule_applier");
    EnrichedLLMStructuredRef embeddingModelRef;

    /**
     * The rules and the other-files rule both depend on embeddingModelRef, so a different model
     * gives a different rule set.
     */
    public EmbedDocumentsRuleApplier(
        EmbedDocumentsRecipeParams recipeParams,
        EnrichedLLMStructuredRef embeddingModelRef,
        @Nullable ManagedFolder outfolder,
        ScreenshotterService screenshotterService,
        ScannedPDFDetectionService scannedPDFDetectionService,
        AuthCtx authCtx,
        String projectKey,
        APITicketService ticketService,
        JobActivity activity,
        VariablesService variablesService) {
        super(
            recipeParams.getRules(embeddingModelRef),
            recipeParams.getAllOtherFilesRule(embeddingModelRef),
            recipeParams.getDefaultVLMExtractionPromptTemplate(),
            recipeParams.pageDPI,
            recipeParams.maxMemoryPerDocMB,
            outfolder,
            screenshotterService,
            scannedPDFDetectionService,
            authCtx,
            projectKey,
            ticketService,
            activity,
            variablesService
        );
    }

    /**
     * Constant answer for this recipe; the base applier reads it when it builds image chunks.
     */
    @Override protected boolean useSeparatedChunksForImages() {
        return true;
    }

    @Override protected boolean prependFullOutlineToEachChunksPriorSplitting() {
        return true;
    }

    /**
     * Calling equals on the constant keeps a null storeInMultimodalColumn safe, and only IMAGES
     * returns true.
     */
    @Override protected boolean isScreenshotStorageRequired(DocExtractionRule ruleToApply) {
        return DocExtractionRule.MultimodalContentType.IMAGES.equals(ruleToApply.storeInMultimodalColumn);
    }

    /**
     * Images are stored only when structured extraction annotates them with a VLM, because those
     * annotations refer to the stored files.
     */
    @Override protected boolean isImagesStorageRequired(ContentExtractor.Settings.Structured structuredSettings) {
        return ContentExtractor.ImageHandlingMode.VLM_ANNOTATE.equals(structuredSettings.imageHandlingMode);
    }

    /**
     * Tables are never stored for this recipe, whatever the structured settings are.
     */
    @Override protected boolean isTableStorageRequired(ContentExtractor.Settings.Structured structuredSettings) {
        return false;
    }

    /**
     * Ties the VLM extraction prompt to the rule's chunk size in characters, the same limit the
     * splitter uses later in splitExtractedData.
     */
    @Override protected String getVLMExtractionPromptFrom(DocExtractionRule ruleToApply) {
        return ContentExtractor.getExtractionPromptFromCharsLimit(vlmExtractionPromptTemplate, ruleToApply.splittingSettings.chunkSizeCharacters);
    }

    /**
     * Uses the default annotation prompt with the same character limit; no custom template is used
     * for annotation.
     */
    @Override protected String getVLMAnnotationPromptFrom(DocExtractionRule ruleToApply) {
        return ContentExtractor.getVlmDefaultAnnotationPromptFromCharsLimit(ruleToApply.splittingSettings.chunkSizeCharacters);
    }

    /**
     * Without splitting settings, the input is returned unchanged with a warning. Otherwise a new
     * ExtractedData is built with the same engine, source document and asset paths, and it is
     * filled with chunks made by splitting each chunk's embed value.
     */
    @VisibleForTesting @Override public ExtractedData splitExtractedData(ExtractedData extractedData, DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) {
        ExtractedData splitExtractedData = null;

        if (ruleToApply.splittingSettings != null) {
            // For FULL_CONTENT, CHUNKED_PROMPT_OUTPUT and MIXED, the chunked pieces become the
            // content stored for retrieval; for other types, such as IMAGES, the un-chunked value
            // is kept, as the log message says.
            boolean usePostChunkingValuesForMultimodalCol = ruleToApply.storeInMultimodalColumn.equals(DocExtractionRule.MultimodalContentType.FULL_CONTENT)
                || ruleToApply.storeInMultimodalColumn.equals(DocExtractionRule.MultimodalContentType.CHUNKED_PROMPT_OUTPUT)
                || ruleToApply.storeInMultimodalColumn.equals(DocExtractionRule.MultimodalContentType.MIXED);

            logger.info(buildMessageLogForDocument(document, "Performing splitting on embedded chunks (using " + (usePostChunkingValuesForMultimodalCol ? "chunked" : "un-chunked") + " values for content stored for retrieval)"));

            RecursiveCharacterTextSplitter.Parameter param = new RecursiveCharacterTextSplitter.Parameter();
            param.chunkSize = ruleToApply.splittingSettings.chunkSizeCharacters;
            param.chunkOverlap = ruleToApply.splittingSettings.chunkOverlapCharacters;

            // Size and overlap from the rule are validated before the splitter is built and before
            // any chunk is processed.
            param.validate();

            RecursiveCharacterTextSplitter splitter = new RecursiveCharacterTextSplitter(param);

            splitExtractedData = new ExtractedData(extractedData.extractorEngine, extractedData.sourceDocument);
            // Copies the asset storage paths so that stored images and screenshots stay recorded
            // on the new object.
            splitExtractedData.assetsStoragePaths.merge(extractedData.assetsStoragePaths);

            // Counts skipped chunks only for the warning below; skipped chunks produce no output
            // chunks.
            int skippedNullOrEmptyChunks = 0;
            for (SingleExtractedChunk chunk : extractedData.chunks) {
                if (chunk instanceof MultimodalSingleExtractedChunk multimodalChunk) {
                    // A null or empty embed value is skipped rather than split, so a document made
                    // only of such chunks ends up with no chunks.
                    if (multimodalChunk.embedValue == null || multimodalChunk.embedValue.isEmpty()) {
                        skippedNullOrEmptyChunks++;
                        continue;
                    }
                    // With chunkSize 1000 and overlap 200, a 2500-character embed value comes back
                    // as several pieces; createChunks receives the pieces together with the source
                    // chunk.
                    List<String> embedValues = splitter.splitText(multimodalChunk.embedValue);
                    splitExtractedData.createChunks(embedValues, multimodalChunk, usePostChunkingValuesForMultimodalCol);
                } else {
                    // One non-multimodal chunk aborts splitting for the whole document, and the
                    // chunks built before it are lost along with splitExtractedData.
                    throw new IllegalArgumentException("Expected MultimodalSingleExtractedChunk for embed documents recipe");
                }
            }

            if (skippedNullOrEmptyChunks > 0) {
                logger.warn(buildMessageLogForDocument(document,
                    "Dropping " + skippedNullOrEmptyChunks + " extracted chunk(s) with null or empty text before embedding"));
            }
            // An empty result is only logged; the empty ExtractedData is still returned to the
            // caller.
            if (splitExtractedData.chunks.isEmpty()) {
                logger.warn(buildMessageLogForDocument(document,
                    "No non-empty extracted chunks remain after splitting; nothing will be embedded for this document"));
            } else {
                logger.info(buildMessageLogForDocument(document, "Splitting expanded the document into " + splitExtractedData.chunks.size() + " records to embed"));
            }
        } else {
            logger.warn(buildMessageLogForDocument(document, "No splitting settings found, skipping splitting"));

            return extractedData;
        }

        return splitExtractedData;
    }
}
