/*
 * Holds the extraction settings chosen in the UI for three extractor kinds, and
 * toExtractorSettings turns each into the matching ContentExtractor.Settings object. Callers pass
 * a default prompt, used when no custom prompt is enabled, and optional database properties. The
 * shared splitUnit steers windowing in VLM and section depth in Structured; Raw ignores it.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.ContentExtractor.ImageHandlingMode;
import com.daltetra.dip.docextraction.ContentExtractor.Settings.TextFirst;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class UiExtractorSettings {

    /**
     * SECTION by default. Only the VLM constructors that take an llmId switch it to PAGE; the
     * no-argument constructor keeps SECTION.
     */
    public SplitUnit splitUnit = SplitUnit.SECTION;
    public enum SplitUnit {
        PAGE,
        CUSTOM,
        DOCUMENT,
        SECTION
    }

    public abstract ContentExtractor.Settings toExtractorSettings(String defaultVLMAnnotationPrompt, @Nullable List<CustomDatabaseProperty> dkuProperties);

    public static class VLM extends UiExtractorSettings {

        public int customNbPages = 1;
        public int customPagesOverlap = 0;

        public String llmId;

        public boolean useCustomPrompt = false;
        public String customPrompt = ContentExtractor.getSummaryExtractionPrompt(null);

        public ContentExtractor.VLMCompletionSettings completionSettings;

        public VLM() {
        }

        public VLM(String llmId, String defaultVLMExtractionPrompt) {
            this(llmId, defaultVLMExtractionPrompt, null);
        }

        public VLM(String llmId, String defaultVLMExtractionPrompt, ContentExtractor.VLMCompletionSettings completionSettings) {
            this.splitUnit = SplitUnit.PAGE;
            this.llmId = llmId;
            // This prompt is only used if useCustomPrompt is set to true later; otherwise
            // toExtractorSettings takes the prompt its caller passes.
            this.customPrompt = defaultVLMExtractionPrompt;
            this.completionSettings = completionSettings;
        }

        @Override
        public ContentExtractor.Settings.VLM toExtractorSettings(String vlmExtractionPrompt, @Nullable List<CustomDatabaseProperty> dkuProperties) {
            ContentExtractor.Settings.VLM settings = new ContentExtractor.Settings.VLM();
            settings.llmId = this.llmId;

            // SECTION matches no branch, so windowSize, windowOverlap and aggregateResults keep
            // whatever a new Settings.VLM holds.
            if (this.splitUnit.equals(SplitUnit.CUSTOM)) {
                settings.windowSize = this.customNbPages;
                // The overlap is capped one below the window size. For example, 3 pages with an
                // overlap of 5 gives an overlap of 2, and a window of 1 page forces an overlap of
                // 0.
                settings.windowOverlap = Math.min(this.customPagesOverlap, customNbPages - 1);
            } else if (this.splitUnit.equals(SplitUnit.PAGE)) {
                settings.windowSize = 1;
                settings.windowOverlap = 0;
            } else if (this.splitUnit.equals(SplitUnit.DOCUMENT)) {
                settings.windowSize = 1;
                settings.windowOverlap = 0;
                // DOCUMENT still uses one-page windows but sets aggregateResults, unlike PAGE.
                settings.aggregateResults = true;
            }

            settings.llmPrompt = this.useCustomPrompt ? this.customPrompt : vlmExtractionPrompt;
            settings.completionSettings = this.completionSettings;

            return settings;
        }
    }

    public static class Raw extends UiExtractorSettings {

        public @Nullable List<ContentExtractor.RawOCRFileType> ocrFileTypes;
        public ContentExtractor.OCRSettings.OCREngine ocrEngine = ContentExtractor.OCRSettings.OCREngine.AUTO;
        public String ocrLanguages = "en";

        public List<ContentExtractor.RawOCRFileType> getEffectiveRawOCRFileTypes() {
            // A null list counts as no OCR file types, so callers of this method never receive
            // null.
            return ocrFileTypes == null ? List.of() : ocrFileTypes;
        }

        public boolean supportsImageStorage() {
            return getEffectiveRawOCRFileTypes().stream().anyMatch(ContentExtractor.RawOCRFileType::supportsImageStorage);
        }

        @Override
        public TextFirst toExtractorSettings(String defaultVLMAnnotationPrompt, List<CustomDatabaseProperty> dkuProperties) {
            TextFirst settings = new TextFirst();
            // Images stay ignored unless at least one OCR file type is configured.
            settings.imageHandlingMode = ContentExtractor.ImageHandlingMode.IGNORE;

            List<ContentExtractor.RawOCRFileType> effectiveRawOCRFileTypes = getEffectiveRawOCRFileTypes();
            if (!effectiveRawOCRFileTypes.isEmpty()) {
                settings.imageHandlingMode = ContentExtractor.ImageHandlingMode.OCR;
                settings.ocrSettings = new ContentExtractor.TextFirstOCRSettings();
                // A null engine or null languages fall back to AUTO and en, the same values as the
                // field defaults.
                settings.ocrSettings.ocrEngine = this.ocrEngine == null ? ContentExtractor.OCRSettings.OCREngine.AUTO : this.ocrEngine;
                settings.ocrSettings.ocrLanguages = this.ocrLanguages == null ? "en" : this.ocrLanguages;
                // The list is copied, so later changes to the ocrFileTypes list do not reach the
                // built settings.
                settings.ocrSettings.ocrFileTypes = new ArrayList<>(effectiveRawOCRFileTypes);
            }
            settings.dkuProperties = dkuProperties;

            return settings;
        }
    }

    public static class Structured extends UiExtractorSettings {
        /* Structure extraction settings */
        public Integer maxSectionDepth = 6;
        public ContentExtractor.ImageHandlingMode imageHandlingMode = ContentExtractor.ImageHandlingMode.IGNORE;

        public ContentExtractor.OCRSettings.OCREngine ocrEngine = ContentExtractor.OCRSettings.OCREngine.AUTO;
        public String ocrLanguages = "en";

        public String llmId = "";
        public boolean useCustomVLMPrompt = false;
        public String customVLMPrompt = ContentExtractor.getVlmDefaultAnnotationPromptFromTokensLimit(null);
        public boolean enableImageClassificationFiltering = true;
        public ContentExtractor.VLMCompletionSettings completionSettings;

        @Override
        public ContentExtractor.Settings.Structured toExtractorSettings(String defaultVLMAnnotationPrompt, List<CustomDatabaseProperty> dkuProperties) {
            ContentExtractor.Settings.Structured settings = new ContentExtractor.Settings.Structured();
            settings.imageHandlingMode = this.imageHandlingMode;
            // Image classification filtering only applies to VLM annotation. With OCR or IGNORE it
            // stays off even when enableImageClassificationFiltering is true.
            settings.imageValidation = this.enableImageClassificationFiltering && this.imageHandlingMode == ImageHandlingMode.VLM_ANNOTATE;
            // Only the settings block for the chosen mode is filled. Any other mode, such as
            // IGNORE, leaves both ocrSettings and vlmAnnotationSettings untouched.
            if (this.imageHandlingMode == ImageHandlingMode.OCR) {
                settings.ocrSettings = new ContentExtractor.OCRSettings();
                settings.ocrSettings.ocrEngine = this.ocrEngine;
                settings.ocrSettings.ocrLanguages = this.ocrLanguages;
            } else if (this.imageHandlingMode == ImageHandlingMode.VLM_ANNOTATE) {
                settings.vlmAnnotationSettings = new ContentExtractor.VLMAnnotationSettings();
                settings.vlmAnnotationSettings.llmId = this.llmId;
                // The caller's default prompt is used unless useCustomVLMPrompt is set.
                settings.vlmAnnotationSettings.llmPrompt = this.useCustomVLMPrompt ? this.customVLMPrompt : defaultVLMAnnotationPrompt;
                settings.vlmAnnotationSettings.completionSettings = this.completionSettings;
            }

            // DOCUMENT overrides any configured depth with 0. PAGE, SECTION and CUSTOM pass
            // maxSectionDepth through, which is 6 by default.
            if (this.splitUnit.equals(SplitUnit.DOCUMENT)) {
                settings.maxSectionDepth = 0;
            } else {
                settings.maxSectionDepth = this.maxSectionDepth;
            }
            settings.dkuProperties = dkuProperties;

            return settings;
        }
    }
}
