/*
 * Holds the settings for preparing a text column as model input: the handling method, row-ratio
 * and word limits, n-gram range, hashing and SVD sizes, stop-word mode, sentence embedding
 * settings and custom vectorizer fields. check validates only input-role features, requiring a
 * handling method and, for SENTENCE_EMBEDDING, a non-blank model id. getUsedConnection,
 * getUsedLLMId and replaceConnections treat sentenceEmbeddingModel as an LLM reference only when
 * isStructuredRef is true. replaceConnections rewrites that field in place, so later calls to the
 * other two methods see the remapped id.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class TextFeaturePreprocessingParams extends FeaturePreprocessingParams {

    public TextFeaturePreprocessingParams() {
        // Fixing the inherited type to TEXT here means every instance reports itself as a text
        // feature, whatever the caller sets afterwards on the other fields.
        this.type = FeatureType.TEXT;
    }

    public enum TextHandlingMethod {
        TOKENIZE_HASHING, TOKENIZE_HASHING_SVD, TOKENIZE_COUNTS, TOKENIZE_TFIDF, SENTENCE_EMBEDDING, CUSTOM
    }

    public TextHandlingMethod text_handling;

    /**
     * The two ratios default to 0.001 and 0.8, and maxWords defaults to 0; nothing in this class
     * checks their ranges, or that ngramMinSize is not above ngramMaxSize.
     */
    public float minRowsRatio = 0.001f;
    public float maxRowsRatio = 0.8f;
    public int maxWords = 0;
    public int ngramMinSize = 1;
    public int ngramMaxSize = 1;

    public int hashSize = 200000;

    public int hashSVDSVDLimit = 50000;
    public int hashSVDSVDComponents = 100;

    public static enum StopWordsMode {
        NONE,
        CUSTOM,
        AFRIKAANS,
        ALBANIAN,
        ARABIC,
        ARMENIAN,
        BASQUE,
        BENGALI,
        BULGARIAN,
        CATALAN,
        CHINESE,
        CHINESE_TRADITIONAL,
        CROATIAN,
        CZECH,
        DANISH,
        DUTCH,
        ENGLISH,
        ENGLISH_2021,
        ESTONIAN,
        FINNISH,
        FRENCH,
        FRENCH_2021,
        GERMAN,
        GREEK,
        GUJARATI,
        HEBREW,
        HINDI,
        HUNGARIAN,
        ICELANDIC,
        INDONESIAN,
        IRISH,
        ITALIAN,
        JAPANESE,
        KANNADA,
        KOREAN,
        LATVIAN,
        LITHUANIAN,
        LUXEMBOURGISH,
        MACEDONIAN,
        MALAYALAM,
        MARATHI,
        NEPALI,
        NORWEGIAN,
        PERSIAN,
        POLISH,
        PORTUGUESE,
        ROMANIAN,
        RUSSIAN,
        SANSKRIT,
        SERBIAN,
        SINHALA,
        SLOVAK,
        SLOVENIAN,
        SPANISH,
        SWEDISH,
        TAGALOG,
        TAMIL,
        TATAR,
        TELUGU,
        THAI,
        TURKISH,
        UKRAINIAN,
        URDU,
        VIETNAMESE,
        YORUBA
    };

    public StopWordsMode stopWordsMode = StopWordsMode.NONE;

    public String customStopWords;

    public String sentenceEmbeddingModel;
    public int maxSequenceLength = 128;
    public int sentenceEmbeddingBatchSize = 32;

    public boolean useCustomVectorizer;
    public String customVectorizerCode;
    public Integer embeddingSize;

    /**
     * This flag gates all three LLM-reference methods below: while it is false, no connection or
     * LLM id is reported and replaceConnections leaves sentenceEmbeddingModel untouched.
     */
    public boolean isStructuredRef = false;

    @Override
    public void check(String featureName, MLTask task) throws Exception {
        // Features whose role is not INPUT skip every check, so a null text_handling or a blank
        // model is accepted for them.
        if (role != Role.INPUT) return;

        if (text_handling == null) {
            throw ErrorContext.iaef("Feature '%s' has no text handling method", featureName);
        }

        // A model id is demanded only for SENTENCE_EMBEDDING, because the tokenizing and custom
        // methods do not read sentenceEmbeddingModel here.
        if (text_handling == TextHandlingMethod.SENTENCE_EMBEDDING) {
            ErrorContext.checkNotEmptyOrBlank(sentenceEmbeddingModel, " text embedding model id. (Please select a model for Feature '" + featureName + "' preprocessing)");
        }
    }

    @Override
    public boolean usesCustomHandling() {
        if (this.role != FeaturePreprocessingParams.Role.INPUT) {
            return false;
        }

        // Both conditions are needed: CUSTOM with blank or whitespace-only customHandlingCode
        // returns false, and non-blank code under any other method also returns false.
        return !StringUtils.isBlank(this.customHandlingCode) && this.text_handling == TextHandlingMethod.CUSTOM;
    }

    @Override
    public Optional<String> getUsedConnection() {
        if (isStructuredRef) {
            return LLMRemappingUtils.getConnectionName(sentenceEmbeddingModel);
        }

        return Optional.empty();
    }

    @Override
    public Optional<String> getUsedLLMId() {
        // filter(isNotBlank) turns a null, empty or blank model id into Optional.empty() instead
        // of an Optional holding a blank string.
        return isStructuredRef ? Optional.ofNullable(sentenceEmbeddingModel).filter(StringUtils::isNotBlank) : Optional.empty();
    }

    @Override
    public boolean replaceConnections(Map<String, String> connectionsReplacements) {
        if (isStructuredRef) {
            var newLlmId = LLMRemappingUtils.getNewLLMId(sentenceEmbeddingModel, connectionsReplacements);
            // The field is assigned only when a replacement id is found, and the returned boolean
            // tells the caller whether anything changed.
            newLlmId.ifPresent(llmId -> sentenceEmbeddingModel = llmId);
            return newLlmId.isPresent();
        }

        return false;
    }
}
