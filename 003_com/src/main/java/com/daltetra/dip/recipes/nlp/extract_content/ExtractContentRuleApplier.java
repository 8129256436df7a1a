/*
 * Adapts the shared document-extraction rule applier for the extract-content recipe. The
 * constructor passes the recipe's rules, its rule for all other files, the default VLM prompt
 * template, the page DPI and the per-document memory limit to the base class. It keeps three
 * storage flags that stay fixed for the applier's lifetime. Every base hook is answered with a
 * constant or one of those flags, whatever rule is applied, and extracted data is returned
 * unsplit.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRule;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRuleApplier;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.annotations.VisibleForTesting;

import org.jspecify.annotations.Nullable;

public class ExtractContentRuleApplier extends DocExtractionRuleApplier {
    private boolean storeScreenshots;
    private boolean storeOriginalImages;
    private boolean storeTables;

    /**
     * outfolder is annotated nullable; the storage flags are taken as given and are not checked
     * against it here.
     */
    public ExtractContentRuleApplier(ExtractContentRecipeParams recipeParams, @Nullable ManagedFolder outfolder, ScreenshotterService screenshotterService, ScannedPDFDetectionService scannedPDFDetectionService, AuthCtx authCtx, String projectKey, APITicketService ticketService, JobActivity activity, String outFolderPathPrefix, boolean storeScreenshots, boolean storeOriginalImages, boolean storeTables, VariablesService variablesService) {
        // Rules and the all-other-files rule are fetched with a null argument, and the prompt
        // template comes from the recipe params, not from any rule.
        super(recipeParams.getRules(null), recipeParams.getAllOtherFilesRule(null), recipeParams.getDefaultVLMExtractionPromptTemplate(), recipeParams.pageDPI, recipeParams.maxMemoryPerDocMB, outfolder, outFolderPathPrefix, screenshotterService, scannedPDFDetectionService, authCtx, projectKey, ticketService, activity, variablesService);
        this.storeScreenshots = storeScreenshots;
        this.storeOriginalImages = storeOriginalImages;
        this.storeTables = storeTables;
    }

    @Override
    protected boolean useSeparatedChunksForImages() {
        // Constant hook answers that do not depend on the document or on the rule being applied.
        return false;
    }

    @Override
    protected boolean prependFullOutlineToEachChunksPriorSplitting() {
        return false;
    }

    @Override
    protected boolean isScreenshotStorageRequired(DocExtractionRule ruleToApply) {
        // The rule argument is ignored: one recipe-wide flag decides screenshot storage for every
        // rule.
        return storeScreenshots;
    }

    @Override
    protected boolean isImagesStorageRequired(ContentExtractor.Settings.Structured structuredSettings) {
        // Structured settings are ignored, so image and table storage follow only the recipe-wide
        // flags.
        return storeOriginalImages;
    }

    @Override
    protected boolean isRawImagesStorageRequired(ContentExtractor.Settings.TextFirst rawSettings) {
        // rawSettings must be non-null here, since supportsImageStorage is called on it directly.
        // This matches the RAW condition the status computer uses to decide whether the output
        // folder is required.
        return storeOriginalImages && rawSettings.supportsImageStorage();
    }

    @Override
    protected boolean isTableStorageRequired(ContentExtractor.Settings.Structured structuredSettings) {
        return storeTables;
    }

    @Override
    protected String getVLMExtractionPromptFrom(DocExtractionRule ruleToApply) {
        // Uses the base template field and a null token limit, so every rule gets the same
        // extraction prompt.
        return ContentExtractor.getExtractionPromptFromTokensLimit(vlmExtractionPromptTemplate, null);
    }

    @Override
    protected String getVLMAnnotationPromptFrom(DocExtractionRule ruleToApply) {
        // Same default annotation prompt for every rule, also built with a null token limit.
        return ContentExtractor.getVlmDefaultAnnotationPromptFromTokensLimit(null);
    }

    @VisibleForTesting
    @Override
    public ExtractedData splitExtractedData(ExtractedData extractedData, DocExtractionRule ruleToApply, InputRefs.ManagedFolderDocumentRef document) {
        // Returns the same instance unchanged, so each extraction result reaches the writer
        // exactly as extracted.
        return extractedData;
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.extract_content_rule_applier");
}
