/*
 * Serves the HTTP endpoints behind the document-oriented NLP recipes. These endpoints turn a
 * recipe into a prompt, return default extraction rules, prompt templates and embedding settings,
 * and run extract-fields previews and schema auto-generation. Most endpoints check project or
 * folder access in a short transaction and do the remaining work after it closes. The two
 * extract-fields runs execute as background futures. In each future the JSON request string is
 * parsed and validated, and every selected document is rendered page by page into inline
 * screenshots by screenshotFullDocument under per-document and overall memory limits. The images
 * are then handed to the fields extraction service. Failures inside a future come back as error
 * values, while thread interruption is restored and rethrown.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.FieldsExtractionService;
import com.daltetra.dip.docextraction.FieldsExtractor;
import com.daltetra.dip.docextraction.Screenshotter;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionProcessor;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesParams;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRule;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ScreenshotPaginationLimiter;
import com.daltetra.dip.recipes.nlp.embed_documents.EmbedDocumentsRecipeParams;
import com.daltetra.dip.recipes.nlp.extract_content.ExtractContentRecipeParams;
import com.daltetra.dip.recipes.nlp.extract_fields.ExtractFieldsRecipeParams;
import com.daltetra.dip.recipes.nlp.extract_fields.ExtractFieldsRecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class NLPRecipesController extends DIPInternalControllerBase {

    /**
     * Fallback cap on how many folder entries the document picker lists. The effective value is
     * read on each request in listExtractFieldsInputDocuments and raised to at least 1.
     */
    private static final int DEFAULT_EXTRACT_FIELDS_PREVIEW_SELECTOR_MAX_DOCUMENTS = 500;
    private static final String EXTRACT_FIELDS_PREVIEW_SELECTOR_MAX_DOCUMENTS_PARAM =
            "dku.recipes.extractFields.previewSelector.maxDocuments";
    public static final String EXTRACT_FIELDS_SINGLE_DOCUMENT_ACCUMULATED_SCREENSHOTS_LIMIT_MB =
            "dku.llm.extractFields.singleDocumentAccumulatedScreenshotsLimitMB";
    /**
     * Per-document ceiling on estimated decoded screenshot bytes, read once when the class loads,
     * so later changes to the parameter are not seen by this field. With the default of 256,
     * screenshotFullDocument compares against 256 * 1024 * 1024 = 268,435,456 bytes. The product
     * is computed in long, so large settings do not overflow int.
     */
    public static final long MAX_ACCUMULATED_MB_PER_DOC = DKUApp.getParams().getLongParam(
            EXTRACT_FIELDS_SINGLE_DOCUMENT_ACCUMULATED_SCREENSHOTS_LIMIT_MB,
            256L
    );
    /**
     * Ceiling on the summed screenshot bytes of all documents in one schema auto-generation, also
     * read once at class load. The default of 512 gives 536,870,912 bytes. With both defaults a
     * single document is already stopped at 256 MB, so this total only trips when several
     * documents are selected.
     */
    private static final long MAX_ACCUMULATED_MB_FOR_AUTO_GENERATE_SCHEMA =
            DKUApp.getParams().getLongParam("dku.llm.extractFields.accumulatedScreenshotsLimitMB", 512L);
    /**
     * Largest page batch requested per screenshotter call. ScreenshotPaginationLimiter combines it
     * with a caller's maxPagesToProcess to size each batch.
     */
    private static final int MAX_PAGINATION_SIZE = DocExtractionProcessor.getDefaultMaxPaginationSize();

    public static class SanitizedEmbedDocumentsSettings {
        public String defaultVLMId;
    }

    /**
     * Response of getDefaultDocExtractionRules: the rule list from getDefaultRulesFrom plus the
     * single rule from getDefaultAllOtherRule.
     */
    public static class DocExtractionRules {
        private List<DocExtractionRule> rules = new ArrayList<>();
        private DocExtractionRule allOtherRule;
    }

    /**
     * Response of getDefaultDocExtractionPrompts. Only vlmFullExtractionTemplate is a literal in
     * this class; the other templates come from ContentExtractor or from the recipe's params.
     */
    public static class DocExtractionPromptsTemplates {
        private String defaultVlmExtractionTemplate;
        private String vlmFullExtractionTemplate;
        private String vlmSummaryExtractionTemplate;
        private String vlmAnnotationTemplate;
        private String limitPlaceholder;
    }

    public static class DocumentScreenshotsResponse {
        public boolean ok;
        public String errorMessage;
        public Integer totalResults;
        public List<DocumentScreenshotPage> pages = new ArrayList<>();
    }

    public static class DocumentScreenshotPage {
        public Integer pageNumber;
        public String mimeType;
        public String content;
    }

    /**
     * Body of the single-document preview, sent as a JSON string in the fieldsExtractionRequest
     * parameter and parsed inside the background task. The nullable page settings pass unchanged
     * to the screenshotter and the pagination limiter.
     */
    public static class ExtractFieldsVLMExtractionRequest {
        public String managedFolderRef;
        public String path;
        public String llmId;
        public String llmPrompt;
        public String extractionSchema;
        public String valueErrorHandling;
        public Boolean schemaCompatibilityEnhancer = true;
        public @Nullable Integer pageDPI;
        public @Nullable Integer maxMemoryPerDocMB;
        public @Nullable Integer maxPagesToProcess;
        public ContentExtractor.VLMCompletionSettings completionSettings;
    }

    /**
     * Body of schema auto-generation, sent as JSON in generateSchemaRequest. Paths are trimmed and
     * deduplicated before use, and unlike the single-document request no prompt or extraction
     * schema is required.
     */
    public static class ExtractFieldsAutoGenerateSchemaRequest {
        public String managedFolderRef;
        public @Nullable List<String> paths;
        public String llmId;
        public String llmPrompt;
        public ContentExtractor.VLMCompletionSettings completionSettings;
        public Boolean schemaCompatibilityEnhancer = true;
        public @Nullable Integer pageDPI;
        public @Nullable Integer maxMemoryPerDocMB;
        public @Nullable Integer maxPagesToProcess;
    }

    /**
     * Capabilities the extract-fields UI reads: the static extension set, plus whether folder
     * documents can be turned into PDF previews, which getExtractFieldsSettings fills per request.
     */
    public static class ExtractFieldsSettingsResponse {
        public Set<String> supportedExtensions = DocExtractionRecipesParams.SUPPORTED_VLM_EXTRACTION_EXTENSION_SET;
        public boolean canConvertDocumentsToPdf;
    }

    /**
     * A folder listing entry with an extra canExtract flag, computed from its path and the current
     * PDF conversion capability.
     */
    public static class ExtractFieldsInputDocumentItem extends ManagedFolderHandler.ManagedFolderListingItem {
        public boolean canExtract;
    }

    /**
     * Result of listExtractFieldsInputDocuments. When truncated is true, the folder held more than
     * maxDocuments entries and the list was cut to that many.
     */
    public static class ExtractFieldsInputDocumentsResponse {
        public List<ExtractFieldsInputDocumentItem> items = new ArrayList<>();
        public int maxDocuments;
        public boolean truncated;
    }

    /**
     * Pairs one document's screenshots with their estimated size, so the auto-generation loop can
     * sum sizes across documents without measuring the images again.
     */
    private static class FullDocumentScreenshots {
        /** All page screenshots for one document aggregated as inline images. */
        private final InputRefs.InlineImagesRef inlineImagesRef;
        /** Estimated decoded size of the aggregated screenshots. */
        private final long accumulatedScreenshotsBytes;

        private FullDocumentScreenshots(InputRefs.InlineImagesRef inlineImagesRef, long accumulatedScreenshotsBytes) {
            this.inlineImagesRef = inlineImagesRef;
            this.accumulatedScreenshotsBytes = accumulatedScreenshotsBytes;
        }
    }

    @Autowired private ProjectsService projectsService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private NLPRecipesService nlpRecipesService;
    @Autowired private UIAuthService authService;
    @Autowired private GeneralSettingsDAO generalSettingsService;
    @Autowired private PretrainedModelsService pretrainedModelsService;
    @Autowired private ScreenshotterService screenshotterService;
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired private FieldsExtractionService fieldsExtractionService;
    @Autowired private FutureService futureService;

    @AuditedCall({"msgType", "convert-to-prompt-recipe", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value = "/api/flow/recipes/nlp/get-prompt-for-nlp-recipe", method = RequestMethod.GET)
    public @ResponseBody PromptDef getPromptForSpecificNLPRecipe(HttpServletRequest req, HttpServletResponse resp,
                                                                 @RequestParam String projectKey,
                                                                 @RequestParam String recipeName) throws Exception {
        // The recipe and its payload are read in a write transaction that is committed before
        // getRecipePrompt runs. The prompt is therefore built from the loaded objects after the
        // commit, while the try block still holds the transaction.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            t.commit("Get prompt for NLP recipes conversion: " + recipe.getFullId());
            return nlpRecipesService.getRecipePrompt(authCtx, recipe, payload);
        }
    }

    @AuditedCall({"msgType", "convert-to-prompt-recipe", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value = "/api/flow/recipes/nlp/convert-to-prompt-recipe", method = RequestMethod.POST)
    public void convertSpecificNLPRecipeToPromptRecipe(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String projectKey,
                                                       @RequestParam String recipeName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Conversion changes the project, so WRITE_CONF is required here, whereas the prompt
            // preview above only needs READ_CONF.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            nlpRecipesService.convertNLPRecipeToPromptRecipe(authCtx, recipe, payload);
            // The commit comes after the conversion, so if convertNLPRecipeToPromptRecipe throws,
            // the commit is skipped and try-with-resources closes the transaction.
            t.commit("Convert recipe to Prompt recipe: " + recipe.getFullId());
        }
    }

    @AuditedCall({"msgType", "doc-extraction-rules", "extractionMode", "${extractionMode}"})
    @RequestMapping(value="/api/flow/recipes/nlp/get-default-doc-extraction-rules",  method = RequestMethod.GET)
    public @ResponseBody DocExtractionRules getDefaultDocExtractionRules(HttpServletRequest req, HttpServletResponse resp,
                                                                         @RequestParam DocExtractionRecipesParams.ExtractionMode extractionMode,
                                                                         @RequestParam(required=false) @Nullable String embeddingLLMId,
                                                                         @Nullable String defaultVlmId,
                                                                         @RequestParam String projectKey,
                                                                         ContentExtractor.@Nullable ManagedImageHandlingMode defaultImageHandlingMode,
                                                                         final String recipeName) throws Exception {

        AuthCtx authCtx;
        SerializedRecipe recipe;
        // Only the permission check, the user lookup and the recipe load run inside the read
        // transaction. Rule computation below works on the loaded recipe after the transaction
        // closes.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx = authService.getMandatoryUser(req);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
        }

        final DocExtractionRules allRules = new DocExtractionRules();
        // Stays empty when no embedding id is given or when the id is not among the text-embedding
        // models listed for this user and project. In both cases null reaches the rule builders.
        Optional<EnrichedLLMStructuredRef> embeddingModelRef = Optional.empty();
        if (!Strings.isNullOrEmpty(embeddingLLMId)) {
            embeddingModelRef = pretrainedModelsService.listAvailableLLMs(authCtx, projectKey,
                            AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)
                    .identifiers.stream()
                    .filter(enrichedLLM -> embeddingLLMId.equals(enrichedLLM.id)).findFirst();
        }
        // Only content-extraction and document-embedding recipes get rules here. Any other type,
        // extract_fields included, is rejected with IllegalArgumentException.
        DocExtractionRecipesParams recipesParams = switch (recipe.getType()) {
            case "extract_content" -> recipe.getParamsAs(ExtractContentRecipeParams.class);
            case "embed_documents" -> recipe.getParamsAs(EmbedDocumentsRecipeParams.class);
            default -> throw new IllegalArgumentException("Unsupported endpoint for recipe type: " + recipe.getType());
        };
        // An absent mode falls back to OCR_SCANNED, so both rule builders below receive the same
        // non-null value.
        if (defaultImageHandlingMode == null) {
            defaultImageHandlingMode = ContentExtractor.ManagedImageHandlingMode.OCR_SCANNED;
        }
        // The rule list and the all-other rule are built from the same embedding model, VLM id and
        // image mode, so the two stay consistent.
        allRules.rules = recipesParams.getDefaultRulesFrom(
                extractionMode,
                true,
                embeddingModelRef.orElse(null),
                defaultVlmId,
                defaultImageHandlingMode
        );
        allRules.allOtherRule = recipesParams.getDefaultAllOtherRule(
                embeddingModelRef.orElse(null),
                defaultVlmId,
                defaultImageHandlingMode
        );
        return allRules;
    }

    @AuditedCall({"msgType", "doc-extraction-prompts"})
    @RequestMapping(value="/api/flow/recipes/nlp/get-default-doc-extraction-prompts",  method = RequestMethod.GET)
    public @ResponseBody DocExtractionPromptsTemplates getDefaultDocExtractionPrompts(HttpServletRequest req, HttpServletResponse resp,
                                                                                      @RequestParam String projectKey,
                                                                                      final String recipeName) throws Exception {
        SerializedRecipe recipe;
        // Only READ_CONF on the project is checked before the recipe is loaded. No user lookup is
        // made in this endpoint.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
        }
        DocExtractionPromptsTemplates prompts = new DocExtractionPromptsTemplates();
        // The full-extraction template is fixed text, identical for every recipe type.
        prompts.vlmFullExtractionTemplate = """
                Extract the information from the screenshot(s) of document page(s) provided at the end, maintaining the original text without alteration. Follow these guidelines:
                * Use Markdown to format the text, including headers such as Title, Subtitle, and Main Sections, as well as any tables present in the document.
                * Describe any images and charts within the document screenshot(s), as the visual content cannot be directly extracted.
                * Exclude any hyperlinks, as they cannot be extracted from an image.
                * Ensure the text content remains unchanged.
                * Extract all text, including any footers or reference lists.
                """;
        prompts.vlmSummaryExtractionTemplate = ContentExtractor.VLM_SUMMARY_EXTRACTION_PROMPT_TEMPLATE;
        prompts.vlmAnnotationTemplate = ContentExtractor.VLM_ANNOTATION_PROMPT_TEMPLATE;
        prompts.limitPlaceholder = "__DKU_NUMBER_OF_CHARS__";

        // Unlike the rules endpoint, extract_fields is accepted here. Each of the three types
        // supplies its own default VLM prompt from its params.
        prompts.defaultVlmExtractionTemplate = switch (recipe.getType()) {
            case "extract_content" -> recipe.getParamsAs(ExtractContentRecipeParams.class).getDefaultVLMExtractionPromptTemplate();
            case "embed_documents" -> recipe.getParamsAs(EmbedDocumentsRecipeParams.class).getDefaultVLMExtractionPromptTemplate();
            case "extract_fields" -> recipe.getParamsAs(ExtractFieldsRecipeParams.class).getDefaultVLMExtractionPromptTemplate();
            default -> throw new IllegalArgumentException("Unsupported endpoint for recipe type: " + recipe.getType());
        };
        return prompts;
    }

    @AuditedCall({"msgType", "embed-documents-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/recipes/nlp/get-default-embed-documents-settings", method = RequestMethod.GET)
    public @ResponseBody SanitizedEmbedDocumentsSettings getDefaultEmbedDocumentRecipeSettings(final HttpServletRequest req, final HttpServletResponse resp,
                                                                                               final @RequestParam String projectKey
    ) throws Exception {
        // Settings lookup, model availability check and response building all happen inside this
        // read transaction.
        try (Transaction t = transactionService.beginRead()){
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            GeneralSettingsDAO.DocExtractionRecipesSettings embedDocumentsRecipeSettings = generalSettingsService.getUnsafeAutoTXN().generativeAISettings.embedDocumentsRecipeSettings;
            SanitizedEmbedDocumentsSettings settings = new SanitizedEmbedDocumentsSettings();
            // Starts as null, so the response carries no VLM id unless the configured one passes
            // the check below.
            settings.defaultVLMId = null;
            // If the defaultVLMId is not available anymore, set it to null
            if (!Strings.isNullOrEmpty(embedDocumentsRecipeSettings.defaultVLMId) && pretrainedModelsService
                    .listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT)
                    .identifiers.stream()
                    .anyMatch(enrichedLLM -> embedDocumentsRecipeSettings.defaultVLMId.equals(enrichedLLM.id))) {
                settings.defaultVLMId = embedDocumentsRecipeSettings.defaultVLMId;
            }
            return settings;
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/flow/recipes/nlp/extract-fields/settings",
                    method = RequestMethod.GET)
    public @ResponseBody ExtractFieldsSettingsResponse getExtractFieldsSettings(HttpServletRequest req,
                                                                                HttpServletResponse resp,
                                                                                @RequestParam String projectKey) throws Exception {
        // Permission and user checks run in a short read transaction. The capability probe after
        // it needs neither.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authService.getMandatoryUser(req);
        }

        ExtractFieldsSettingsResponse response = new ExtractFieldsSettingsResponse();
        response.canConvertDocumentsToPdf = screenshotterService.canConvertManagedFolderDocumentsToPdfPreview();
        return response;
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/flow/recipes/nlp/extract-fields/input-documents",
                    method = RequestMethod.GET)
    public @ResponseBody ExtractFieldsInputDocumentsResponse listExtractFieldsInputDocuments(HttpServletRequest req,
                                                                                            HttpServletResponse resp,
                                                                                            @RequestParam String projectKey,
                                                                                            @RequestParam String managedFolderRef) throws Exception {
        // The reference is resolved before the transaction. The listing below uses loc's own
        // project key and id, while the access check also receives the request's projectKey.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, managedFolderRef);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoManagedFolderReadUseAccess(authCtx, loc, projectKey);
        }

        // The cap is read on every request and clamped to at least 1: a setting of 0 or -5 gives
        // 1, and no setting gives 500.
        int maxDocuments = Math.max(1, DKUApp.getParams().getIntParam(EXTRACT_FIELDS_PREVIEW_SELECTOR_MAX_DOCUMENTS_PARAM,
                                                                      DEFAULT_EXTRACT_FIELDS_PREVIEW_SELECTOR_MAX_DOCUMENTS));
        // Asking for one entry more than the cap lets the code tell a folder of exactly
        // maxDocuments entries from a larger one. With a cap of 500, 501 returned items mean
        // truncated, while 500 do not.
        ManagedFolderHandler.ManagedFolderListing listing = kernelsManagedFolderService.handleListFSRequest_NT(
                authCtx, loc.getProjectKey(), loc.getId(), maxDocuments + 1);
        ExtractFieldsInputDocumentsResponse response = new ExtractFieldsInputDocumentsResponse();
        response.maxDocuments = maxDocuments;
        response.truncated = listing.items.size() > maxDocuments;
        // Probed once per request and applied to every item, not once per entry.
        boolean canConvertDocumentsToPdf = screenshotterService.canConvertManagedFolderDocumentsToPdfPreview();
        // When truncated, only the first maxDocuments entries, in listing order, are converted
        // into response items.
        response.items.addAll(toExtractFieldsInputDocumentItems(
                response.truncated ? listing.items.subList(0, maxDocuments) : listing.items,
                canConvertDocumentsToPdf));
        return response;
    }

    private List<ExtractFieldsInputDocumentItem> toExtractFieldsInputDocumentItems(List<ManagedFolderHandler.ManagedFolderListingItem> items,
                                                                                   boolean canConvertDocumentsToPdf) {
        // Only path, size and lastModified are copied from each listing entry. canExtract is
        // derived from the path together with the PDF conversion capability passed in.
        List<ExtractFieldsInputDocumentItem> responseItems = new ArrayList<>(items.size());
        for (ManagedFolderHandler.ManagedFolderListingItem item : items) {
            ExtractFieldsInputDocumentItem responseItem = new ExtractFieldsInputDocumentItem();
            responseItem.path = item.path;
            responseItem.size = item.size;
            responseItem.lastModified = item.lastModified;
            responseItem.canExtract = DocExtractionRecipesParams.canExtractWithCurrentCapabilities(item.path, canConvertDocumentsToPdf);
            responseItems.add(responseItem);
        }
        return responseItems;
    }

    @AuditedCall({"msgType", "extract-fields-vlm-extraction", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/recipes/nlp/extract-fields/vlm-extraction",
                    method = RequestMethod.POST)
    public @ResponseBody FutureResponse<FieldsExtractor.ResponseOrError.VLM> runExtractFieldsVLMExtraction(HttpServletRequest req,
                                                                                                           HttpServletResponse resp,
                                                                                                           @RequestParam String projectKey,
                                                                                                           @RequestParam String fieldsExtractionRequest) throws Exception {
        AuthCtx authCtx;
        // Permission and user are resolved on the request thread. The future below carries only
        // authCtx, projectKey and the raw request string.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx = authService.getMandatoryUser(req);
        }

        // Validation, screenshotting and the model call all run inside this future, so their
        // failures reach the client as an error value in the future's result rather than as a
        // failed HTTP call.
        return futureService.runFuture(
                new SimpleFutureThread<FieldsExtractor.ResponseOrError.VLM>(authCtx, "extract-fields-preview") {

                    @Override
                    protected FieldsExtractor.ResponseOrError.VLM compute() throws Exception {
                        try {
                            return runExtractFieldsVLMExtraction_NT(authCtx, projectKey, fieldsExtractionRequest);
                        } catch (InterruptedException interruptedException) {
                            // Interruption is re-flagged on the thread and rethrown, so a
                            // cancellation is not turned into an ordinary error response the way
                            // other exceptions are.
                            Thread.currentThread().interrupt();
                            throw interruptedException;
                        } catch (Exception e) {
                            // Any other failure, including malformed request JSON or a failed
                            // required-field check, becomes an error response instead of failing
                            // the future.
                            return FieldsExtractor.ResponseOrError.VLM.fromError(e);
                        }
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("extract_fields_preview", "Extract fields preview");
                    }
                },
                0L,
                new TypeToken<FutureResponse<FieldsExtractor.ResponseOrError.VLM>>() {}
        );
    }

    private FieldsExtractor.ResponseOrError.VLM runExtractFieldsVLMExtraction_NT(AuthCtx authCtx, String projectKey, String fieldsExtractionRequest) throws Exception {
        // Parsing happens inside the background task, so a bad JSON string surfaces through the
        // error branch of compute.
        ExtractFieldsVLMExtractionRequest extractionRequest = JSON.parse(fieldsExtractionRequest, ExtractFieldsVLMExtractionRequest.class);
        // Required fields are checked before any screenshots are taken. extractionSchema must be
        // present but, unlike the fields above it, is not checked for blankness.
        checkNotNull(extractionRequest, "fieldsExtractionRequest is required");
        checkNotBlank(extractionRequest.managedFolderRef, "managedFolderRef is required");
        checkNotBlank(extractionRequest.path, "path is required");
        checkNotBlank(extractionRequest.llmId, "llmId is required");
        checkNotBlank(extractionRequest.llmPrompt, "llmPrompt is required");
        checkNotNull(extractionRequest.extractionSchema, "extraction schema is required");
        // Build the VLM extractor inputs: generate the document screenshots inline and forward them to the FieldsExtractor
        FullDocumentScreenshots documentScreenshots = screenshotFullDocument(
                authCtx,
                projectKey,
                extractionRequest.managedFolderRef,
                extractionRequest.path,
                extractionRequest.pageDPI,
                extractionRequest.maxMemoryPerDocMB,
                extractionRequest.maxPagesToProcess
        );
        // Screenshots already exist at this point; the settings below only shape how the model is
        // asked.
        FieldsExtractor.Settings.VLM settings = new FieldsExtractor.Settings.VLM();
        settings.llmId = extractionRequest.llmId;
        settings.llmPrompt = extractionRequest.llmPrompt;
        settings.extractionSchema = ExtractFieldsRecipeSchemaComputer.toJsonObject(extractionRequest.extractionSchema, false, true);
        settings.strictSchemaAdherence =
                ExtractFieldsRecipeParams.useStrictSchemaAdherence(extractionRequest.valueErrorHandling);
        // A missing flag counts as enabled, so a null from the JSON behaves like the field's
        // default of true.
        settings.schemaCompatibilityEnhancer = extractionRequest.schemaCompatibilityEnhancer == null ||
                extractionRequest.schemaCompatibilityEnhancer;
        settings.completionSettings = extractionRequest.completionSettings;
        // Last cancellation check before the model call, so a cancel that lands during
        // screenshotting stops here instead of sending the images.
        FutureProgressState.checkInterrupt();
        FieldsExtractor.Request.VLM fieldsRequest = new FieldsExtractor.Request.VLM(
                documentScreenshots.inlineImagesRef,
                settings
        );
        return fieldsExtractionService.runFieldsVLMExtractor(authCtx, projectKey, fieldsRequest);
    }

    @AuditedCall({"msgType", "extract-fields-auto-generate-schema", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/recipes/nlp/extract-fields/auto-generate-schema", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<FieldsExtractor.ResponseOrError.AutoGenerateSchema> runExtractFieldsAutoGenerateSchema(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String generateSchemaRequest
    ) throws Exception {
        AuthCtx authCtx;
        // Same split as the preview endpoint: checks run on the request thread, while parsing,
        // screenshotting and the model call run in the future.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx = authService.getMandatoryUser(req);
        }

        return futureService.runFuture(
                new SimpleFutureThread<FieldsExtractor.ResponseOrError.AutoGenerateSchema>(
                        authCtx,
                        "extract-fields-auto-generate-schema"
                ) {
                    @Override
                    protected FieldsExtractor.ResponseOrError.AutoGenerateSchema compute() throws Exception {
                        try {
                            return runExtractFieldsAutoGenerateSchema_NT(
                                    authCtx,
                                    projectKey,
                                    generateSchemaRequest
                            );
                        } catch (InterruptedException interruptedException) {
                            // As in the preview task, interruption is restored and rethrown, while
                            // other failures become an error response.
                            Thread.currentThread().interrupt();
                            throw interruptedException;
                        } catch (Exception e) {
                            return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromError(e);
                        }
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple(
                                "extract_fields_auto_generate_schema",
                                "Extract fields auto-generate schema"
                        );
                    }
                },
                0L,
                new TypeToken<FutureResponse<FieldsExtractor.ResponseOrError.AutoGenerateSchema>>() {}
        );
    }

    private FieldsExtractor.ResponseOrError.AutoGenerateSchema runExtractFieldsAutoGenerateSchema_NT(
            AuthCtx authCtx,
            String projectKey,
            String generateSchemaRequest
    ) throws Exception {
        ExtractFieldsAutoGenerateSchemaRequest request = JSON.parse(
                generateSchemaRequest,
                ExtractFieldsAutoGenerateSchemaRequest.class
        );
        // Validation order is folder reference, then at least one usable path, then model id. The
        // prompt is not checked here.
        checkNotNull(request, "fieldsExtractionRequest is required");
        checkNotBlank(request.managedFolderRef, "managedFolderRef is required");
        // Blank entries are dropped and duplicates merged first, so a list holding only blanks
        // fails as if no paths were given.
        List<String> selectedPaths = resolveAutoGenerateSchemaPaths(request);
        if (selectedPaths.isEmpty()) {
            throw new IllegalArgumentException("paths is required");
        }
        checkNotBlank(request.llmId, "llmId is required");
        // Build one set of page screenshots per selected document, enforcing the in-memory limit
        List<InputRefs.ImagesRef> documentImagesRefs = new ArrayList<>();
        // Running total across all documents, separate from the per-document total kept inside
        // screenshotFullDocument.
        long accumulatedScreenshotsBytes = 0L;
        for (String selectedPath : selectedPaths) {
            // Checked between documents, so a cancel does not wait for the remaining files to
            // render.
            FutureProgressState.checkInterrupt();
            FullDocumentScreenshots documentScreenshots = screenshotFullDocument(
                    authCtx,
                    projectKey,
                    request.managedFolderRef,
                    selectedPath,
                    request.pageDPI,
                    request.maxMemoryPerDocMB,
                    request.maxPagesToProcess
            );
            accumulatedScreenshotsBytes += documentScreenshots.accumulatedScreenshotsBytes;
            // Each document is rendered in full before its bytes are added, so an overrun is
            // caught only after that document's screenshots are held. With defaults, three 200 MB
            // documents pass at 200 and 400 MB and fail on the third at 600 MB > 512 MB.
            if (accumulatedScreenshotsBytes > MAX_ACCUMULATED_MB_FOR_AUTO_GENERATE_SCHEMA * 1024 * 1024) {
                throw new IllegalStateException(
                        "Accumulated document screenshots exceed in-memory limit for schema auto-generation (" +
                                MAX_ACCUMULATED_MB_FOR_AUTO_GENERATE_SCHEMA + " MB). Select fewer documents, " +
                                "reduce screenshots DPI or Increase dku.llm.extractFields.accumulatedScreenshotsLimitMB to process more documents at once."
                );
            }
            // A document that yields no page images is rejected with its path named, rather than
            // being sent as an empty group.
            int documentImageCount = documentScreenshots.inlineImagesRef.inlineImages.size();
            if (documentImageCount <= 0) {
                throw new IllegalArgumentException("No page image could be generated for document: " + selectedPath);
            }
            // Keep one page group per document
            documentImagesRefs.add(documentScreenshots.inlineImagesRef);
        }
        // Documents reach the service in the order of the deduplicated path list, one image group
        // each.
        return fieldsExtractionService.runAutoGenerateExtractionSchema(
                authCtx,
                projectKey,
                buildAutoGenerateSchemaFieldsRequest(request, documentImagesRefs)
        );
    }

    private FieldsExtractor.Request.AutoGenerateSchema buildAutoGenerateSchemaFieldsRequest(
            ExtractFieldsAutoGenerateSchemaRequest request,
            @Nullable List<InputRefs.ImagesRef> documentImagesRefs
    ) {
        // Only the images and model settings are filled. schemaCompatibilityEnhancer is copied as
        // is, so unlike the preview path a null is not turned into true here.
        FieldsExtractor.Request.AutoGenerateSchema fieldsRequest = new FieldsExtractor.Request.AutoGenerateSchema();
        fieldsRequest.inputs.documentImagesRefs = documentImagesRefs;
        fieldsRequest.settings.llmId = request.llmId;
        fieldsRequest.settings.llmPrompt = request.llmPrompt;
        fieldsRequest.settings.completionSettings = request.completionSettings;
        fieldsRequest.settings.schemaCompatibilityEnhancer = request.schemaCompatibilityEnhancer;
        return fieldsRequest;
    }

    private List<String> resolveAutoGenerateSchemaPaths(ExtractFieldsAutoGenerateSchemaRequest request) {
        // LinkedHashSet keeps first-seen order while dropping repeats of the trimmed path. For ["
        // a.pdf", "a.pdf", "", "b.pdf"] the result is [a.pdf, b.pdf].
        LinkedHashSet<String> selectedPaths = new LinkedHashSet<>();
        // A null list yields an empty result, which the caller rejects.
        if (request.paths != null) {
            for (String path : request.paths) {
                // Null, empty and whitespace-only entries are skipped; the null check comes first
                // because isBlank cannot be called on null.
                if (Strings.isNullOrEmpty(path) || path.isBlank()) {
                    continue;
                }
                selectedPaths.add(path.trim());
            }
        }
        return new ArrayList<>(selectedPaths);
    }

    /**
     * Collects the page screenshots of a managed folder document as inline images, page by page,
     * within the pagination and memory limits.
     */
    private FullDocumentScreenshots screenshotFullDocument(AuthCtx authCtx,
                                                           String projectKey,
                                                           String managedFolderRef,
                                                           String path,
                                                           @Nullable Integer pageDPI,
                                                           @Nullable Integer maxMemoryPerDocMB,
                                                           @Nullable Integer maxPagesToProcess) throws Exception {
        // Collects every page across all batches, since each screenshotter call returns only one
        // batch.
        InputRefs.InlineImagesRef inlineImagesRef = new InputRefs.InlineImagesRef();
        Screenshotter.ScreenshotterSettings screenshotterSettings = new Screenshotter.ScreenshotterSettings();
        screenshotterSettings.pageDPI = pageDPI;
        screenshotterSettings.maxMemoryPerDocMB = maxMemoryPerDocMB;
        // No output folder is given; the loop below accepts only inline images and throws
        // otherwise.
        screenshotterSettings.outputManagedFolderRef = null;
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, managedFolderRef);
        // Folder access is checked on every call, so in auto-generation each selected document
        // checks it again.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoManagedFolderReadUseAccess(authCtx, loc, projectKey);
        }
        InputRefs.ManagedFolderDocumentRef documentRef = new InputRefs.ManagedFolderDocumentRef(managedFolderRef, path);
        int pageNumberOffset = 0;
        ScreenshotPaginationLimiter paginationLimiter =
                new ScreenshotPaginationLimiter(MAX_PAGINATION_SIZE, maxPagesToProcess);
        long accumulatedScreenshotsBytes = 0L;
        // Page through the screenshotter until the document is exhausted or the page limit is reached
        while (true) {
            FutureProgressState.checkInterrupt();
            // The same settings object is reused across iterations; only batch size and offset
            // change on each pass.
            screenshotterSettings.paginationSize = paginationLimiter.computeNextPaginationSize();
            screenshotterSettings.paginationOffset = pageNumberOffset;
            Screenshotter.ScreenshotterResponseOrError screenshots =
                    screenshotterService.extractScreenshotsFromManagedFolderDocumentRef(
                            authCtx,
                            projectKey,
                            documentRef,
                            screenshotterSettings
                    );
            // A failed batch aborts the whole document, and pages gathered from earlier batches
            // are dropped with the exception.
            if (!screenshots.ok) {
                throw new RuntimeException(screenshots.errorMessage);
            }
            if (!(screenshots.imagesRefs instanceof InputRefs.InlineImagesRef currentInlineImagesRef)) {
                throw new IllegalStateException("Screenshotter did not return inline images");
            }
            // Sizes are estimated from each image's base64 content and checked after every image.
            // The exception therefore fires as soon as this document's running total passes the
            // limit, before the batch is appended.
            for (InputRefs.SingleInlineImage image : currentInlineImagesRef.inlineImages) {
                accumulatedScreenshotsBytes += Screenshotter.estimateDecodedBase64SizeInBytes(image.content);
                if (accumulatedScreenshotsBytes > MAX_ACCUMULATED_MB_PER_DOC * 1024 * 1024) {
                    throw new IllegalStateException(
                            "Document screenshots exceed in-memory limit (" + MAX_ACCUMULATED_MB_PER_DOC +
                                    " MB). Increase dku.llm.extractFields.singleDocumentAccumulatedScreenshotsLimitMB " +
                                    "to process larger documents."
                    );
                }
            }
            // Pages are appended and counted only once the whole batch has stayed under the limit.
            inlineImagesRef.inlineImages.addAll(currentInlineImagesRef.inlineImages);
            paginationLimiter.recordProcessedPages(currentInlineImagesRef.inlineImages.size());
            // Paging stops when the screenshotter reports no more pages, gives no last index to
            // continue from, or the limiter's page budget is used up.
            if (!screenshots.hasMoreResults
                    || screenshots.lastResultIndex == null
                    || !paginationLimiter.hasRemainingPages()) {
                break;
            }
            // The next batch starts just after the last page returned: a batch ending at index 9
            // makes the next offset 10.
            pageNumberOffset = screenshots.lastResultIndex + 1;
        }
        // The returned byte total is the same estimate that the auto-generation loop adds to its
        // cross-document limit.
        return new FullDocumentScreenshots(inlineImagesRef, accumulatedScreenshotsBytes);
    }
}
