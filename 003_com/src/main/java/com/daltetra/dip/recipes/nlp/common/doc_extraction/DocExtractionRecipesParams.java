/*
 * Holds the document-extraction settings that recipe parameter classes share: an extraction mode,
 * optional page DPI and per-document memory caps, a default VLM id, an image handling mode, and a
 * stored list of custom rules plus a catch-all rule. In every mode except CUSTOM_RULES, the rules
 * are not stored. Each call to getRules or getAllOtherFilesRule rebuilds them through
 * getDefaultRulesFrom from the current mode, image handling mode and default VLM.
 * initializeWithDefaultRules picks the default VLM and the mode that those getters later read.
 * Static extension tables decide which file types each generated rule matches and which paths
 * qualify for VLM extraction.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import static java.util.Map.entry;

public abstract class DocExtractionRecipesParams extends RecipeParams {

    /**
     * Marker value for "no VLM chosen". getDefaultRulesFrom's visual branch and
     * initializeWithDefaultRules treat it exactly like a null id.
     */
    public static final String DSS_NO_VLM_SELECTION = "DSS_NO_SELECTION";
    public abstract String getDefaultVLMExtractionPromptTemplate();
    /**
     * Without an embedding model ref the limit is null. The subclass template and the limit go to
     * ContentExtractor, which produces the final prompt.
     */
    public String getDefaultVLMExtractionPrompt(@Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        @Nullable Integer maxTokensLimit = embeddingModelRef != null ? embeddingModelRef.maxTokensLimit : null;
        return ContentExtractor.getExtractionPromptFromTokensLimit(getDefaultVLMExtractionPromptTemplate(), maxTokensLimit);
    }

    public static enum ExtractionMode {
        MANAGED_TEXT_ONLY, MANAGED_TEXT_ONLY_FAST, MANAGED_VISUAL_ONLY, CUSTOM_RULES
    }

    /**
     * Starts as CUSTOM_RULES, the only mode in which getRules returns the stored rules list
     * instead of generated defaults.
     */
    public ExtractionMode extractionMode = ExtractionMode.CUSTOM_RULES;
    public Integer pageDPI;

    public Integer maxMemoryPerDocMB;

    /**
     * Has no CUSTOM_RULES entry, so get returns null for that mode. Only the visual entry is read
     * when shortList is true, and only the text entry is read in visual mode.
     */
    public final static Map<ExtractionMode, String[]> EXTRACTION_EXTENSION_SHORTLIST = Map.ofEntries(
            entry(ExtractionMode.MANAGED_TEXT_ONLY, new String[]{"html", "txt", "md"}),
            entry(ExtractionMode.MANAGED_TEXT_ONLY_FAST, new String[]{"html", "txt", "md"}),
            entry(ExtractionMode.MANAGED_VISUAL_ONLY, new String[]{"pdf", "docx", "pptx", "jpg", "png"})
    );
    public final static Map<ExtractionMode, String[]> EXTRACTION_EXTENSION_LONGLIST = Map.ofEntries(
            entry(ExtractionMode.MANAGED_TEXT_ONLY, new String[]{"pdf", "docx", "pptx", "html", "txt", "md"}),
            entry(ExtractionMode.MANAGED_TEXT_ONLY_FAST, new String[]{"pdf", "docx", "pptx", "html", "txt", "md"}),
            entry(ExtractionMode.MANAGED_VISUAL_ONLY, ScreenshotterService.getManagedVisualOnlyExtensions())
    );
    /**
     * Built from the long visual list. Set.of rejects duplicate or null elements, so the
     * screenshotter's extension array must hold distinct non-null values or class initialisation
     * fails.
     */
    public final static Set<String> SUPPORTED_VLM_EXTRACTION_EXTENSION_SET = Set.of(EXTRACTION_EXTENSION_LONGLIST.get(ExtractionMode.MANAGED_VISUAL_ONLY));
    public static boolean isSupportedForVLMExtraction(String path) {
        // The extension is lowercased before lookup, so "Report.PDF" matches "pdf".
        var extension = FilenameUtils.getExtension(path).toLowerCase();
        return SUPPORTED_VLM_EXTRACTION_EXTENSION_SET.contains(extension);
    }

    public static boolean canExtractWithCurrentCapabilities(String path, boolean canConvertDocumentsToPdf) {
        var extension = FilenameUtils.getExtension(path).toLowerCase();
        // && binds tighter than ||. Directly usable extensions pass even without PDF conversion;
        // any other listed extension passes only when conversion is available.
        return ScreenshotterService.isDirectlyUsableVlmExtractionExtension(extension) || canConvertDocumentsToPdf && SUPPORTED_VLM_EXTRACTION_EXTENSION_SET.contains(extension);
    }
    /**
     * Appended to the structured rule's extensions in OCR mode, and used as the match list of the
     * raw OCR rule in OCR_IMAGE_FILES mode.
     */
    public final static String[] OCR_EXTENSIONS_SHORTLIST = new String[]{"png", "jpg", "jpeg"};
    private String defaultVlmId;
    public ContentExtractor.ManagedImageHandlingMode defaultImageHandlingMode = ContentExtractor.ManagedImageHandlingMode.OCR_SCANNED;

    /* CUSTOM RULES */
    private ArrayList<DocExtractionRule> rules = new ArrayList<>();
    /**
     * Rule for files that no entry in rules matches. getAllCustomRules appends it after the custom
     * rules.
     */
    private DocExtractionRule allOtherRule;

    /**
     * Uses the first text-only default rule as a template, then clears its filter and sets
     * DONOTEXTRACT. With OCR_SCANNED or OCR_IMAGE_FILES that first rule is the raw OCR rule;
     * otherwise it is the structured rule, and its settings carry over.
     */
    public DocExtractionRule getDefaultAllOtherRule(@Nullable EnrichedLLMStructuredRef embeddingModelRef, @Nullable String defaultVlmId, ContentExtractor.@Nullable ManagedImageHandlingMode defaultImageHandlingMode) {
        var otherRule = getDefaultRulesFrom(ExtractionMode.MANAGED_TEXT_ONLY, true, embeddingModelRef, defaultVlmId, defaultImageHandlingMode).get(0);
        otherRule.filter = null;
        otherRule.actionToPerform = DocExtractionRule.ActionToPerform.DONOTEXTRACT;

        return otherRule;
    }

    public List<DocExtractionRule> getDefaultRulesFrom(ExtractionMode extractionMode, boolean shortList, @Nullable EnrichedLLMStructuredRef embeddingModelRef, @Nullable String defaultVlmId, ContentExtractor.ManagedImageHandlingMode defaultImageHandlingMode) {

        // managed extensions
        var structuredDocExtensions = EXTRACTION_EXTENSION_LONGLIST.get(ExtractionMode.MANAGED_TEXT_ONLY);
        // Example: in OCR mode the list becomes pdf, docx, pptx, html, txt, md, png, jpg, jpeg.
        if (defaultImageHandlingMode == ContentExtractor.ManagedImageHandlingMode.OCR) {
            structuredDocExtensions = Stream.of(structuredDocExtensions, OCR_EXTENSIONS_SHORTLIST).flatMap(Stream::of).toArray(String[]::new);
        }
        var vlmDocExtensions = EXTRACTION_EXTENSION_LONGLIST.get(ExtractionMode.MANAGED_VISUAL_ONLY);

        // Narrows the VLM rule to pdf, docx, pptx, jpg and png. getRules passes false, so
        // generated rules keep the full screenshotter list.
        if (shortList) {
            vlmDocExtensions = EXTRACTION_EXTENSION_SHORTLIST.get(ExtractionMode.MANAGED_VISUAL_ONLY);
        }

        // Any raw OCR rule is added before the structured rule, which is why
        // getDefaultAllOtherRule's get(0) can pick it up.
        if (extractionMode == ExtractionMode.MANAGED_TEXT_ONLY) {
            var textExtractionRules = new ArrayList<DocExtractionRule>();

            // default rules depend on chosen IMAGE HANDLING MODE
            if (defaultImageHandlingMode == ContentExtractor.ManagedImageHandlingMode.OCR_IMAGE_FILES) {
                var rawImageRule = buildDefaultRawOCRRule(OCR_EXTENSIONS_SHORTLIST, List.of(ContentExtractor.RawOCRFileType.PNG, ContentExtractor.RawOCRFileType.JPG), embeddingModelRef);
                textExtractionRules.add(rawImageRule);
            }
            if (defaultImageHandlingMode == ContentExtractor.ManagedImageHandlingMode.OCR_SCANNED) {
                // Passing null extensions builds a raw rule with no extension filter. Its OCR
                // types cover PNG, JPG and PDF.
                var ocrScannedRule = buildDefaultRawOCRRule(null, List.of(ContentExtractor.RawOCRFileType.PNG, ContentExtractor.RawOCRFileType.JPG, ContentExtractor.RawOCRFileType.PDF), embeddingModelRef);
                textExtractionRules.add(ocrScannedRule);
            }

            var structuredRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.STRUCTURED, structuredDocExtensions, embeddingModelRef);
            structuredRule.structuredSettings = new UiExtractorSettings.Structured();
            structuredRule.structuredSettings.llmId = defaultVlmId;
            var structuredSettings = structuredRule.structuredSettings;
            // OCR_SCANNED and OCR_IMAGE_FILES are served by the raw OCR rule added above, so the
            // structured rule ignores images. The switch expression covers every constant, so
            // adding a new managed mode fails compilation until it is mapped here.
            structuredSettings.imageHandlingMode = switch (defaultImageHandlingMode) {
                case IGNORE, OCR_SCANNED, OCR_IMAGE_FILES -> ContentExtractor.ImageHandlingMode.IGNORE;
                case OCR -> ContentExtractor.ImageHandlingMode.OCR;
                case VLM_ANNOTATE -> ContentExtractor.ImageHandlingMode.VLM_ANNOTATE;
            };
            if(defaultImageHandlingMode == ContentExtractor.ManagedImageHandlingMode.OCR){
                // use the automatic OCR engine
                structuredRule.structuredSettings.ocrEngine = ContentExtractor.OCRSettings.OCREngine.AUTO;
            }
            // The full extracted content is stored in the multimodal column.
            structuredRule.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.FULL_CONTENT;
            textExtractionRules.add(structuredRule);
            return textExtractionRules;

        } else if (extractionMode == ExtractionMode.MANAGED_TEXT_ONLY_FAST) {
            var rawExtractionRules = new ArrayList<DocExtractionRule>();

            // always OCR scanned
            var ocrScannedRule = buildDefaultRawOCRRule(null, List.of(ContentExtractor.RawOCRFileType.PNG, ContentExtractor.RawOCRFileType.JPG, ContentExtractor.RawOCRFileType.PDF), embeddingModelRef);
            rawExtractionRules.add(ocrScannedRule);
            var rawRuleBasicExtraction = buildDefaultRawRule(EXTRACTION_EXTENSION_LONGLIST.get(ExtractionMode.MANAGED_TEXT_ONLY_FAST), embeddingModelRef);
            rawExtractionRules.add(rawRuleBasicExtraction);
            return rawExtractionRules;

        } else if (extractionMode == ExtractionMode.MANAGED_VISUAL_ONLY) {
            // no selection means no default VLM
            defaultVlmId = (defaultVlmId == null || defaultVlmId.equals(DSS_NO_VLM_SELECTION)) ? null : defaultVlmId;
            // build multimodal rules
            var visualExtractionRules = new ArrayList<DocExtractionRule>();
            // The reassignment above changes only the local parameter; the field keeps its own
            // value.
            var vlmRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.VLM, vlmDocExtensions, embeddingModelRef);
            // The default VLM (null when none) and a prompt sized from the embedding model's token
            // limit.
            vlmRule.vlmSettings = new UiExtractorSettings.VLM(defaultVlmId, getDefaultVLMExtractionPrompt(embeddingModelRef));
            vlmRule.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.IMAGES;
            visualExtractionRules.add(vlmRule);

            // In visual mode the structured rule covers only html, txt and md, and its settings
            // stay at the Structured defaults.
            structuredDocExtensions = EXTRACTION_EXTENSION_SHORTLIST.get(ExtractionMode.MANAGED_TEXT_ONLY);
            var structuredRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.STRUCTURED, structuredDocExtensions, embeddingModelRef);
            structuredRule.structuredSettings = new UiExtractorSettings.Structured();
            structuredRule.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.FULL_CONTENT;
            visualExtractionRules.add(structuredRule);

            return visualExtractionRules;
        } else if (extractionMode == ExtractionMode.CUSTOM_RULES) {
            // An empty, fresh list. In this mode the stored rules field is used instead, through
            // getRules.
            return new ArrayList<>();
        } else {
            // Reached when extractionMode is null, since every == test above fails. The message
            // then reads "Unknown extraction mode null".
            throw new IllegalArgumentException("Unknown extraction mode " + extractionMode);
        }
    }

    /**
     * Creates a raw rule that runs OCR with the automatic engine on the given file types and
     * stores the full content.
     */
    private static DocExtractionRule buildDefaultRawOCRRule(@Nullable String[] matchingExtensions, List<ContentExtractor.RawOCRFileType> ocrFileTypes, @Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        DocExtractionRule rawOCRRule;
        if (matchingExtensions == null) {
            //no extension specified -> any extension
            rawOCRRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.RAW, embeddingModelRef);
        } else {
            rawOCRRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.RAW, matchingExtensions, embeddingModelRef);
        }
        rawOCRRule.rawSettings = new UiExtractorSettings.Raw();
        rawOCRRule.rawSettings.ocrFileTypes = ocrFileTypes;
        rawOCRRule.rawSettings.ocrEngine = ContentExtractor.OCRSettings.OCREngine.AUTO;

        rawOCRRule.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.FULL_CONTENT;
        return rawOCRRule;
    }

    /**
     * Creates a raw rule without OCR settings for the given extensions.
     */
    private static DocExtractionRule buildDefaultRawRule(String[] matchingExtensions, @Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        DocExtractionRule rawRule;
        rawRule = new DocExtractionRule(DocExtractionRule.ActionToPerform.RAW, matchingExtensions, embeddingModelRef);
        rawRule.rawSettings = new UiExtractorSettings.Raw();
        rawRule.storeInMultimodalColumn = DocExtractionRule.MultimodalContentType.FULL_CONTENT;
        return rawRule;
    }

    /**
     * An explicit creationVLMId wins. Otherwise the global recipe settings supply the id, and a
     * null or sentinel value there means no VLM. A found VLM selects MANAGED_VISUAL_ONLY,
     * otherwise MANAGED_TEXT_ONLY. Custom rules are cleared and the catch-all rule is rebuilt.
     */
    public void initializeWithDefaultRules(EnrichedLLMStructuredRef embeddingModelRef, String creationVLMId){
        if (creationVLMId != null) {
            defaultVlmId = creationVLMId;
        } else {
            // Reads the application-wide generative AI settings. The recipe section may be absent
            // (null).
            GeneralSettingsDAO.DocExtractionRecipesSettings embedDocumentsRecipeSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.embedDocumentsRecipeSettings;
            defaultVlmId = null;
            if (embedDocumentsRecipeSettings != null) {
                if(embedDocumentsRecipeSettings.defaultVLMId != null && ! embedDocumentsRecipeSettings.defaultVLMId.equals(DSS_NO_VLM_SELECTION)){
                    defaultVlmId = embedDocumentsRecipeSettings.defaultVLMId;
                }
            }
        }
        extractionMode = ExtractionMode.MANAGED_TEXT_ONLY;
        if (defaultVlmId != null) {
            extractionMode = ExtractionMode.MANAGED_VISUAL_ONLY;
        }
        rules = new ArrayList<>();
        // Kept in allOtherRule, which getAllOtherFilesRule returns only in CUSTOM_RULES mode.
        allOtherRule = getDefaultAllOtherRule(embeddingModelRef, defaultVlmId, defaultImageHandlingMode);
    }

    public String getDefaultVLMSelection() {
        return defaultVlmId;
    }

    /**
     * Stores the value as given, without mapping the sentinel to null.
     */
    public void setDefaultVLMSelection(String defaultVlmId) {
        this.defaultVlmId = defaultVlmId;
    }

    public List<DocExtractionRule> getRules(EnrichedLLMStructuredRef embeddingModelRef) {
        // In CUSTOM_RULES mode the live internal list is returned, so caller edits change the
        // stored rules. Other modes get a new list on every call.
        return extractionMode.equals(ExtractionMode.CUSTOM_RULES) ? rules : getDefaultRulesFrom(extractionMode, false, embeddingModelRef, defaultVlmId, defaultImageHandlingMode);
    }

    @VisibleForTesting
    protected void setRules(List<DocExtractionRule> rules) {
        // Copies the input so later changes to the caller's list do not reach this object.
        this.rules = new ArrayList<>(rules);
    }

    public DocExtractionRule getAllOtherFilesRule(EnrichedLLMStructuredRef embeddingModelRef) {
        // Returns the stored rule only in CUSTOM_RULES mode; otherwise builds a fresh catch-all
        // from the current defaults.
        return extractionMode.equals(ExtractionMode.CUSTOM_RULES) ? allOtherRule : getDefaultAllOtherRule(embeddingModelRef, defaultVlmId, defaultImageHandlingMode);
    }

    @VisibleForTesting
    protected void setAllOtherRule(DocExtractionRule otherFilesRule) {
        this.allOtherRule = otherFilesRule;
    }

    /**
     * A copy of the custom rules with the catch-all appended last. If allOtherRule was never set,
     * the list ends with null.
     */
    public List<DocExtractionRule> getAllCustomRules(){
        var allRules = new ArrayList<>(rules);
        allRules.add(allOtherRule);
        return allRules;
    }

    public boolean isDefaultVLMInUse() {
        // && binds tighter than ||. Visual mode always counts; text-only mode counts only with
        // VLM_ANNOTATE. Fast and custom modes return false.
        return ExtractionMode.MANAGED_VISUAL_ONLY.equals(extractionMode) || ExtractionMode.MANAGED_TEXT_ONLY.equals(extractionMode) && ContentExtractor.ManagedImageHandlingMode.VLM_ANNOTATE.equals(defaultImageHandlingMode);
    }
}
