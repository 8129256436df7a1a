/*
 * Holds the shared types and helpers for document content extraction: request wrappers,
 * response-or-error holders, input references, per-mode settings and the vision-model prompt
 * templates. A request pairs an input reference (a document for text-first and structured modes,
 * images for VLM mode) with a settings object, and results go back as a ResponseOrError subclass
 * whose ok flag decides whether its payload or errorMessage is meaningful. Prompt templates carry
 * a placeholder token that the prompt helpers swap for a character limit. Completion settings get
 * a max-output-token default scaled by image count when none is given.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.TextFirstExtractionChunk;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class ContentExtractor {
    /**
     * Token kept inside prompt templates so a character limit can be substituted later with
     * String.replace; any template, custom ones included, must contain this exact text for the
     * limit to be filled in.
     */
    public static final String PROMPT_LIMIT_PLACEHOLDER = "__DKU_NUMBER_OF_CHARS__";

    /**
     * User-facing subset of LLM completion settings; every field is nullable and null means "not
     * set", carried through unchanged into the full settings.
     */
    @PartOfPublicAPI
    public static class VLMCompletionSettings {
        public Double temperature;
        public Integer topK;
        public Double topP;
        public Integer maxOutputTokens;
        public Double frequencyPenalty;
        public Double presencePenalty;
        public LLMClient.ReasoningEffort reasoningEffort;
        public String customReasoningEffort;

        /**
         * Both constants only feed defaultDocExtractionMaxOutputTokens, which applies only when
         * maxOutputTokens is left null.
         */
        private static final int DEFAULT_MAX_OUTPUT_TOKENS_PER_IMAGE = 5000;
        private static final int MIN_MAX_OUTPUT_TOKENS = 25000;

        /**
         * Copies each field one-to-one into a fresh LLMClient.CompletionSettings, so later changes
         * to the returned object do not touch this instance's fields.
         */
        public LLMClient.CompletionSettings toFullSettings () {
            LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
            completionSettings.temperature = temperature;
            completionSettings.topK = topK;
            completionSettings.topP = topP;
            completionSettings.maxOutputTokens = maxOutputTokens;
            completionSettings.frequencyPenalty = frequencyPenalty;
            completionSettings.presencePenalty = presencePenalty;
            completionSettings.reasoningEffort = reasoningEffort;
            completionSettings.customReasoningEffort = customReasoningEffort;
            return completionSettings;
        }

        /**
         * Starts from the plain copy and fills only maxOutputTokens when it is null; an explicit
         * value, even a small one, is kept as given.
         */
        public LLMClient.CompletionSettings toFullSettings (int imagesCount) {
            LLMClient.CompletionSettings completionSettings = this.toFullSettings();
            if (completionSettings.maxOutputTokens == null) {
                completionSettings.maxOutputTokens = defaultDocExtractionMaxOutputTokens(imagesCount);
            }
            return completionSettings;
        }

        /**
         * Null settings still yield a usable object with only maxOutputTokens set, so callers
         * never have to null-check before sending the request.
         */
        public static LLMClient.CompletionSettings buildCompletionSettings(VLMCompletionSettings settings,   int imagesCount) {
            if (settings != null) {
                return settings.toFullSettings(imagesCount);
            } else {
                LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
                completionSettings.maxOutputTokens = defaultDocExtractionMaxOutputTokens(imagesCount);
                return completionSettings;
            }
        }

        /**
         * Gives 5000 tokens per image with a 25000 floor; images count 0 or negative is treated as
         * 1, giving max(25000, 5000) = 25000, 5 images give 25000, 6 give 30000 and 8 give 40000.
         */
        private static int defaultDocExtractionMaxOutputTokens(int imagesCount) {
            return Math.max(MIN_MAX_OUTPUT_TOKENS, DEFAULT_MAX_OUTPUT_TOKENS_PER_IMAGE * Math.max(1, imagesCount));
        }
    }


    /**
     * Builds the message from the whole cause chain, then appends kernel log lines when some
     * exception in that chain carries them.
     */
    private static String formatError(Throwable e) {
        String errorMessage = ExceptionUtils.getMessageWithCauses(e);

        // If we have a log tail, include it in the error message
        for (Throwable t = e; t != null; t = t.getCause()) {
            // A log tail that is null or empty does not stop the walk, so a deeper cause with real
            // lines can still be used.
            if (t instanceof ExceptionWithLogTail) {
                ExceptionWithLogTail wrt = (ExceptionWithLogTail) t;
                SmartLogTail logTail = wrt.getLogTail();
                if (logTail != null && !logTail.lines.isEmpty()) {
                    // The break keeps only the first non-empty log tail found, starting from the
                    // outermost exception.
                    errorMessage += "\nKernel logs:\n" + String.join("\n", logTail.lines);
                    break;
                }
            }
        }
        return errorMessage;
    }

    /**
     * String.format runs once at class load and puts the placeholder token, not a number, where %s
     * stands, so the result is itself a template; any literal percent sign added to this text
     * would break that formatting.
     */
    public static final String VLM_ANNOTATION_PROMPT_TEMPLATE = String.format(
            " You are analysing a document image to extract structured information for downstream processing and retrieval (RAG). Your goal is to extract all meaningful, reusable content in a markdown format up to %s characters.\n" +
            " Instructions:\n" +
            " 1. Classify the image type: diagram, chart, table, handwriting, printed text, or mixed.\n" +
            " 2. Extract and describe based on type:\n" +
            " - Diagram or Chart: Provide a detailed description of the structure, relationships, labels, axes, values, legends, and overall meaning. Convert all meaningful content into text. Summarize insights if relevant.\n" +
            " - Handwritten or Printed Text: Transcribe all visible text accurately. Preserve formatting and structure. Use markdown headings, bullets, or code blocks as appropriate.\n" +
            " - Tables: Reconstruct the table as markdown. Ensure all rows and columns are preserved. Retain headings and numerical precision.\n" +
            " - Mixed Content: Separate and extract each part individually (e.g., transcribe text, describe chart, and format table).\n" +
            " 3. Preserve structure and context: Use markdown to reflect hierarchy, formatting, and clarity.\n" +
            " 4. Avoid assumptions or hallucinations. If any part is unclear, describe it as such.\n" +
            " 5. Ensure each section is a reusable, standalone chunk.\n" +
            " If the image is a logo, signature, or QR code, don't describe it and return an empty string.\n",
            PROMPT_LIMIT_PLACEHOLDER
    );

    /**
     * Formatted the same way as the annotation template, leaving the placeholder to be replaced by
     * getExtractionPromptFromCharsLimit.
     */
    public static final String VLM_SUMMARY_EXTRACTION_PROMPT_TEMPLATE = String.format(
            "Generate a concise summary, up to %s characters, derived from the screenshot(s) of document page(s) provided.\nBegin with a brief overview and highlight crucial words, facts, or concepts to enhance both semantic and keyword searchability.\nOmit any references to the original source.\n",
            PROMPT_LIMIT_PLACEHOLDER);

    /**
     * Contains no placeholder, so passing it to the limit helpers returns it unchanged.
     */
    public static final String VLM_FULL_EXTRACTION_PROMPT =
        "Extract the information from the screenshot(s) of document page(s) provided at the end, maintaining the original text without alteration. Follow these guidelines:\n" +
        "* Use Markdown to format the text, including headers such as Title, Subtitle, and Main Sections, as well as any tables present in the document.\n" +
        "* Describe any images and charts within the document screenshot(s), as the visual content cannot be directly extracted.\n" +
        "* Exclude any hyperlinks, as they cannot be extracted from an image.\n" +
        "* Ensure the text content remains unchanged.\n" +
        "* Extract all text, including any footers or reference lists.\n";

    /**
     * Converts the optional token limit into a character count through RAGEmbeddingRecipeCreator,
     * then delegates the substitution; null is passed straight to that helper.
     */
    public static String getExtractionPromptFromTokensLimit(String extractionPromptTemplate, @Nullable Integer maxTokensLimit) {
        int charsLimit = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(maxTokensLimit);
        return getExtractionPromptFromCharsLimit(extractionPromptTemplate, charsLimit);
    }
    public static String getExtractionPromptFromCharsLimit(String extractionPromptTemplate, int charsLimit) {
        // Null or empty templates are returned as they are instead of failing; a template without
        // the placeholder also comes back unchanged because replace finds nothing.
        if (Strings.isNullOrEmpty(extractionPromptTemplate)) return extractionPromptTemplate;
        return extractionPromptTemplate.replace(PROMPT_LIMIT_PLACEHOLDER, String.valueOf(charsLimit));
    }
    public static String getSummaryExtractionPrompt(@Nullable Integer maxTokensLimit) {
        return getExtractionPromptFromTokensLimit(VLM_SUMMARY_EXTRACTION_PROMPT_TEMPLATE, maxTokensLimit);
    }


    //---------------------------------------
    // Request
    //---------------------------------------

    public static class Request {
        /**
         * Request only groups the nested request types; the throwing constructor stops it from
         * being instantiated even from inside the class.
         */
        private Request() {
            throw new IllegalStateException("Utility class");
        }

        @PartOfPublicAPI
        public static class RawText {
            public Inputs.TextFirst inputs = new Inputs.TextFirst();
            public Settings.TextFirst settings = new Settings.TextFirst();

            public RawText() {
            }

            /**
             * Writes the document into the inputs object created by the field initializer, while
             * settings is replaced by the passed object rather than copied.
             */
            public RawText(InputRefs.DocumentRef document, Settings.TextFirst RawSettings) {
                this.inputs.document = document;
                this.settings = RawSettings;
            }
        }

        @PartOfPublicAPI
        public static class Structured {

            public Inputs.TextFirst inputs = new Inputs.TextFirst();
            public Settings.Structured settings = new Settings.Structured();

            public Structured() {
            }

            /**
             * Structured requests reuse the text-first input shape, so they also take a single
             * document reference.
             */
            public Structured(InputRefs.DocumentRef document, Settings.Structured RawSettings) {
                this.inputs.document = document;
                this.settings = RawSettings;
            }
        }

        @PartOfPublicAPI
        public static class VLM {
            public Inputs.VLM inputs = new Inputs.VLM();
            public Settings.VLM settings = new Settings.VLM();

            public VLM() {
            }

            /**
             * Unlike the document requests, a VLM request takes an images reference as its input.
             */
            public VLM(InputRefs.ImagesRef imagesRef, Settings.VLM settings) {
                this.inputs.imagesRef = imagesRef;
                this.settings = settings;
            }
        }
    }

    //---------------------------------------
    // Response
    //---------------------------------------

    public static abstract class ResponseOrError {
        /**
         * Callers must check ok first: on success errorMessage stays null, on error the payload
         * keeps its default, an empty list for Flat and VLM or null content for Tree.
         */
        public boolean ok;
        public String errorMessage;

        public static class Flat extends ResponseOrError {
            public List<TextFirstExtractionChunk> chunks = new ArrayList<>();

            public static ResponseOrError.Flat fromSuccess(List<TextFirstExtractionChunk> chunks) {
                ResponseOrError.Flat resp = new ResponseOrError.Flat();
                resp.ok = true;
                resp.chunks = chunks;
                return resp;
            }

            /**
             * Error responses keep the empty chunk list from the field initializer, so readers can
             * iterate without a null check.
             */
            public static ResponseOrError.Flat fromError(Throwable e) {
                ResponseOrError.Flat resp = new ResponseOrError.Flat();
                resp.ok = false;
                resp.errorMessage = formatError(e);
                return resp;
            }
        }

        public static class Tree extends ResponseOrError {
            /**
             * Stays null when built through fromError.
             */
            public Content content;

            public static ResponseOrError.Tree fromSuccess(Content response) {
                ResponseOrError.Tree resp = new ResponseOrError.Tree();
                resp.ok = true;
                resp.content = response;
                return resp;
            }

            public static ResponseOrError.Tree fromError(Throwable e) {
                ResponseOrError.Tree resp = new ResponseOrError.Tree();
                resp.ok = false;
                resp.errorMessage = formatError(e);
                return resp;
            }

            /**
             * Converts content only for a successful response, so an error DTO carries just ok and
             * errorMessage; the flag is handed unchanged to the content conversion.
             */
            public TextFirstResponseDTO toDTO(boolean forExtractContentRecipe) {
                TextFirstResponseDTO res = new TextFirstResponseDTO();
                res.ok = this.ok;
                res.errorMessage = this.errorMessage;
                if (this.ok) {
                    res.content = this.content.toDTO(forExtractContentRecipe);
                }
                return res;
            }
        }

        public static class VLM extends ResponseOrError {
            public List<? extends VlmExtractionChunk> chunks = new ArrayList<>();

            public static ResponseOrError.VLM fromSuccess(List<? extends VlmExtractionChunk> chunks) {
                ResponseOrError.VLM resp = new ResponseOrError.VLM();
                resp.ok = true;
                resp.chunks = chunks;
                return resp;
            }

            public static ResponseOrError.VLM fromError(Throwable e) {
                ResponseOrError.VLM resp = new ResponseOrError.VLM();
                resp.ok = false;
                resp.errorMessage = formatError(e);
                return resp;
            }
        }

        /**
         * Serializable form of a Tree response; it inherits ok and errorMessage, and content is
         * set only when ok is true.
         */
        @PartOfPublicAPI
        public static class TextFirstResponseDTO extends ResponseOrError {
            public StructuredContentDTO content;
        }
    }

    //---------------------------------------
    // Inputs
    //---------------------------------------

    public static class Inputs {
        private Inputs() {
        }

        @PartOfPublicAPI
        public static class TextFirst {
            public InputRefs.DocumentRef document;
        }

        @PartOfPublicAPI
        public static class VLM {
            public InputRefs.ImagesRef imagesRef;
        }
    }

    //---------------------------------------
    // Settings
    //---------------------------------------

    @PartOfPublicAPI
    public static class OCRSettings {
        public OCREngine ocrEngine;
        /**
         * Defaults to English while ocrEngine has no default and stays null until set.
         */
        public String ocrLanguages = "en";

        public enum OCREngine {
            EASYOCR,
            TESSERACT,
            AUTO
        }
    }

    @PartOfPublicAPI
    public static class TextFirstOCRSettings extends OCRSettings {
        /**
         * Null means "use the defaults", whereas an empty list is kept and matches no file type.
         */
        public @Nullable List<RawOCRFileType> ocrFileTypes;

        /**
         * List.of returns an immutable list, so callers cannot change the defaults through the
         * returned value.
         */
        public static List<RawOCRFileType> getDefaultRawOCRFileTypes() {
            return List.of(RawOCRFileType.PDF, RawOCRFileType.PNG, RawOCRFileType.JPG);
        }

        /**
         * Null falls back to PDF, PNG and JPG; a configured list, even an empty one, is returned
         * as it is.
         */
        public List<RawOCRFileType> getEffectiveRawOCRFileTypes() {
            if (ocrFileTypes == null) {
                return TextFirstOCRSettings.getDefaultRawOCRFileTypes();
            }
            return ocrFileTypes;
        }
    }

    @PartOfPublicAPI
    public enum RawOCRFileType {
        PDF("pdf"),
        PNG("png"),
        JPG("jpg", "jpeg"),
        DOCX("docx"),
        PPTX("pptx");

        /**
         * Set.of rejects duplicate elements, so each constant's extension arguments must be
         * distinct.
         */
        private final Set<String> extensions;

        RawOCRFileType(String... extensions) {
            this.extensions = Set.of(extensions);
        }

        public boolean matchesExtension(String extension) {
            // Null never matches, and case is folded with Locale.ROOT so "JPEG" matches JPG; the
            // extension must come without a leading dot because ".jpeg" is not in any set.
            return extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
        }

        /**
         * Only DOCX and PPTX return true; PDF, PNG and JPG do not.
         */
        public boolean supportsImageStorage() {
            return this == DOCX || this == PPTX;
        }
    }

    @PartOfPublicAPI
    public static class VLMAnnotationSettings {
        public String llmId;
        /**
         * Each new instance computes the default prompt with a null token limit, so the stored
         * text already has the placeholder replaced by a number.
         */
        public String llmPrompt = getVlmDefaultAnnotationPromptFromTokensLimit(null);
        public VLMCompletionSettings completionSettings;
    }


    /**
     * Same token-to-character conversion as getExtractionPromptFromTokensLimit, but always applied
     * to the annotation template.
     */
    public static String getVlmDefaultAnnotationPromptFromTokensLimit(@Nullable Integer maxTokensLimit) {
        int charsLimit = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(maxTokensLimit);
        return getVlmDefaultAnnotationPromptFromCharsLimit(charsLimit);
    }
    public static String getVlmDefaultAnnotationPromptFromCharsLimit(int charsLimit) {
        return VLM_ANNOTATION_PROMPT_TEMPLATE.replace(PROMPT_LIMIT_PLACEHOLDER, String.valueOf(charsLimit));
    }

    @PartOfPublicAPI
    public enum ImageHandlingMode {
        OCR, VLM_ANNOTATE, IGNORE
    }

    public enum ManagedImageHandlingMode {
        OCR,
        OCR_IMAGE_FILES,
        OCR_SCANNED,
        VLM_ANNOTATE,
        IGNORE
    }

    @PartOfPublicAPI
    public static abstract class Settings {
        /**
         * Shared by every settings variant; pageDPI and maxMemoryPerDocMB default to the constants
         * of IDocumentScreenshotsDrawer.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public Integer pageDPI = IDocumentScreenshotsDrawer.DEFAULT_SCREENSHOT_DPI;
        public Integer maxMemoryPerDocMB = IDocumentScreenshotsDrawer.DEFAULT_MAX_MEMORY_PER_DOC;


        @PartOfPublicAPI
        public static class TextFirst extends Settings {
            public ImageHandlingMode imageHandlingMode = ImageHandlingMode.IGNORE;
            public TextFirstOCRSettings ocrSettings;
            /**
             * Gson reads either JSON key into this field and writes it back under
             * outputManagedFolderId.
             */
            @SerializedName(value = "outputManagedFolderId", alternate = {"outputManagedFolderRef"})
            public String outputManagedFolderId;
            public String outputManagedFolderPathPrefix = "";
            /**
             * Three-state flag: null defers to shouldSaveImages' folder-based rule, while true or
             * false forces the choice.
             */
            private Boolean saveImages;

            /**
             * Passing null restores the default behaviour instead of forcing a value.
             */
            public void setSaveImages(@Nullable Boolean saveImages) {
                this.saveImages = saveImages;
            }

            // When not set explicitly, images are saved whenever an output folder is configured
            public boolean shouldSaveImages() {
                return this.saveImages == null
                       ? this.outputManagedFolderId != null
                       : this.saveImages;
            }

            public List<RawOCRFileType> getEffectiveRawOCRFileTypes() {
                if (ocrSettings == null) return TextFirstOCRSettings.getDefaultRawOCRFileTypes();
                return ocrSettings.getEffectiveRawOCRFileTypes();
            }

            /**
             * Raw OCR needs both OCR mode and explicit OCR settings; with ocrSettings null it is
             * refused even though the default file types would match.
             */
            public boolean shouldApplyRawOCR(String extension) {
                if (this.imageHandlingMode != ImageHandlingMode.OCR) return false;
                if (ocrSettings == null) return false;

                return getEffectiveRawOCRFileTypes().stream()
                        .anyMatch(type -> type.matchesExtension(extension));
            }

            /**
             * Looks only at the effective file types, not at imageHandlingMode; with defaults
             * (PDF, PNG, JPG) it is false, and it becomes true only when DOCX or PPTX is
             * configured.
             */
            public boolean supportsImageStorage() {
                return getEffectiveRawOCRFileTypes().stream().anyMatch(RawOCRFileType::supportsImageStorage);
            }

            /**
             * Builds fresh settings for one file: copies the common fields, then either keeps OCR
             * with the same ocrSettings or switches to IGNORE with no OCR settings.
             */
            public Settings.TextFirst withRawOCRAppliedTo(String extension) {
                Settings.TextFirst settings = new Settings.TextFirst();
                // The dkuProperties list is shared by reference, so changing it in the returned
                // settings also changes it here.
                settings.dkuProperties = this.dkuProperties;
                settings.pageDPI = this.pageDPI;
                settings.maxMemoryPerDocMB = this.maxMemoryPerDocMB;
                settings.outputManagedFolderId = this.outputManagedFolderId;
                settings.outputManagedFolderPathPrefix = this.outputManagedFolderPathPrefix;
                boolean applyRawOCR = shouldApplyRawOCR(extension);
                // saveImages is always set explicitly, so the returned copy never falls back to
                // the folder rule; for example, in OCR mode with default types, "docx" gives
                // IGNORE and saveImages false even with an output folder, while "pdf" keeps OCR
                // and copies shouldSaveImages().
                settings.saveImages = applyRawOCR && shouldSaveImages();
                if (applyRawOCR) {
                    settings.imageHandlingMode = ImageHandlingMode.OCR;
                    settings.ocrSettings = this.ocrSettings;
                } else {
                    settings.imageHandlingMode = ImageHandlingMode.IGNORE;
                    settings.ocrSettings = null;
                }
                return settings;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("imageHandlingMode=").append(this.imageHandlingMode.name());
                sb.append(", outputManagedFolderId=").append(this.outputManagedFolderId);
                sb.append(", outputManagedFolderPathPrefix=").append(this.outputManagedFolderPathPrefix);
                // Prints the raw field, so null shows when the value was never set, even if images
                // would be saved.
                sb.append(", saveImages=").append(this.saveImages);
                if (this.ocrSettings != null)
                    sb.append(", ocrEngine=").append(this.ocrSettings.ocrEngine.name())
                            .append(", ocrLanguages=").append(this.ocrSettings.ocrLanguages);

                // File types are listed only when OCR settings exist; with ocrFileTypes null the
                // defaults are printed, and an explicitly empty list prints nothing.
                List<RawOCRFileType> effectiveRawOCRFileTypes = ocrSettings == null ? List.of() : getEffectiveRawOCRFileTypes();
                if (!effectiveRawOCRFileTypes.isEmpty()) {
                    sb.append(", ocrFileTypes=")
                            .append(effectiveRawOCRFileTypes.stream()
                                    .map(Enum::name)
                                    .collect(Collectors.joining(",")));
                }

                if (dkuProperties != null && !dkuProperties.isEmpty()) {
                    sb.append(", recipeProperties={");
                    sb.append(dkuProperties.stream().map(AbstractSQLConnection.CustomDatabaseProperty::toString)
                            .collect(Collectors.joining(", ")));
                    sb.append("}");
                }
                sb.append(", pageDPI=").append(pageDPI);
                sb.append(", maxMemoryPerDocMB=").append(maxMemoryPerDocMB);
                return sb.toString();
            }
        }

        @PartOfPublicAPI
        public static class Structured extends Settings {
            public ImageHandlingMode imageHandlingMode = ImageHandlingMode.IGNORE;
            public OCRSettings ocrSettings;
            /**
             * Defaults to six section levels.
             */
            public int maxSectionDepth = 6;
            @SerializedName(value = "outputManagedFolderId", alternate = {"outputManagedFolderRef"})
            public String outputManagedFolderId;
            public String outputManagedFolderPathPrefix = "";
            /**
             * Both flags use the same three-state rule as in the text-first settings: null defers
             * to whether an output folder is set.
             */
            private Boolean saveImages;
            private Boolean saveTables;
            public VLMAnnotationSettings vlmAnnotationSettings;

            public void setSaveImages(@Nullable Boolean saveImages) {
                this.saveImages = saveImages;
            }

            public void setSaveTables(@Nullable Boolean saveTables) {
                this.saveTables = saveTables;
            }

            // When not set explicitly, images are saved whenever an output folder is configured
            public boolean shouldSaveImages() {
                return this.saveImages == null
                       ? this.outputManagedFolderId != null
                       : this.saveImages;
            }

            // When not set explicitly, tables are saved whenever an output folder is configured
            public boolean shouldSaveTables() {
                return this.saveTables == null
                       ? this.outputManagedFolderId != null
                       : this.saveTables;
            }

            /**
             * Defaults to true; toString reports it with the other flags.
             */
            public boolean imageValidation = true;

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("maxSectionDepth=").append(this.maxSectionDepth)
                        .append(", imageHandlingMode=").append(this.imageHandlingMode.name())
                        .append(", outputManagedFolderId=").append(this.outputManagedFolderId)
                        .append(", outputManagedFolderPathPrefix=").append(this.outputManagedFolderPathPrefix)
                        .append(", saveImages=").append(this.saveImages)
                        .append(", saveTables=").append(this.saveTables)
                        .append(", imageValidation=").append(this.imageValidation);
                if (this.ocrSettings != null)
                    sb.append(", ocrEngine=").append(this.ocrSettings.ocrEngine.name())
                            .append(", ocrLanguages=").append(this.ocrSettings.ocrLanguages);

                // The full prompt text is printed, so this string can be long.
                if (this.vlmAnnotationSettings != null)
                    sb.append(", vlmId=").append(this.vlmAnnotationSettings.llmId)
                            .append(", llmPrompt=").append(this.vlmAnnotationSettings.llmPrompt);

                if (dkuProperties != null && !dkuProperties.isEmpty()) {
                    sb.append(", recipeProperties={");
                    sb.append(dkuProperties.stream().map(AbstractSQLConnection.CustomDatabaseProperty::toString)
                            .collect(Collectors.joining(", ")));
                    sb.append("}");
                }
                sb.append(", pageDPI=").append(pageDPI);
                sb.append(", maxMemoryPerDocMB=").append(maxMemoryPerDocMB);
                return sb.toString();
            }
        }

        @PartOfPublicAPI
        public static class VLM extends Settings {
            /**
             * Both ints default to 0 when not given; aggregateResults defaults to false.
             */
            public int windowSize;
            public int windowOverlap;
            public String llmId;
            public String llmPrompt;
            public boolean aggregateResults = false;
            public VLMCompletionSettings completionSettings;

            @Override
            public String toString() {
                // Lists only the window and model fields; completion settings, aggregateResults
                // and the shared base fields are left out.
                return "windowSize=" + windowSize +
                        ", windowOverlap=" + windowOverlap +
                        ", llmId=" + llmId +
                        ", llmPrompt='" + llmPrompt + '\'';
            }
        }
    }
}
