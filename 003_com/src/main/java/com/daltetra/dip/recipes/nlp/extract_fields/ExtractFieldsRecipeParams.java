/*
 * Serialized settings of the extract-fields recipe, with defaults, plus static helpers. The
 * helpers read two recipe properties from a list of custom properties and map the error-handling
 * choice to strict schema adherence.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.FieldsExtractor;
import com.daltetra.dip.recipes.RecipeParams;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ExtractFieldsRecipeParams extends RecipeParams {
    /**
     * Read with a default of true when the property is absent.
     */
    public static final String SCHEMA_COMPATIBILITY_ENHANCER_PROPERTY = "dku.extractFields.schemaCompatibilityEnhancer";
    /**
     * Must be blank or a positive integer. Blank means no page cap.
     */
    public static final String MAX_PAGES_TO_PROCESS_PROPERTY = "dku.extractFields.maxPagesToProcess";
    enum UpdateMethod { OVERWRITE, APPEND, SMART_OVERWRITE, SMART_APPEND }
    enum ValueErrorHandling { BLANK_VALUE, RAW_VALUE }

    public String vlmId;
    /**
     * While false, extractionPrompt is ignored and the built-in default prompt is used.
     */
    public boolean useCustomPrompt = false;
    public String extractionPrompt = FieldsExtractor.DEFAULT_FIELDS_EXTRACTION_USER_PROMPT;

    public String extractionSchema;
    public UpdateMethod updateMethod = UpdateMethod.SMART_OVERWRITE;
    public boolean reExtractPartialDocuments = false;
    public ValueErrorHandling valueErrorHandling = ValueErrorHandling.BLANK_VALUE;
    public boolean expandArrayFields = false;
    /**
     * Null keeps the screenshotter's default; the processor copies it only when set. The same
     * holds for maxMemoryPerDocMB.
     */
    public Integer pageDPI;
    public Integer maxMemoryPerDocMB;

    public ContentExtractor.VLMCompletionSettings completionSettings;

    /**
     * Any value other than RAW_VALUE, null included, means strict adherence.
     */
    public static boolean useStrictSchemaAdherence(ValueErrorHandling valueErrorHandling) {
        return valueErrorHandling != ValueErrorHandling.RAW_VALUE;
    }

    /**
     * The string form follows the same rule: "RAW_VALUE" gives false, and null or any other text
     * gives true.
     */
    public static boolean useStrictSchemaAdherence(String valueErrorHandling) {
        return !"RAW_VALUE".equals(valueErrorHandling);
    }

    public static boolean getSchemaCompatibilityEnhancer(List<AbstractSQLConnection.CustomDatabaseProperty> recipeProperties) {
        // A null property list is treated as empty, which yields the default true.
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(recipeProperties != null ? recipeProperties : List.of()).getBoolParam(SCHEMA_COMPATIBILITY_ENHANCER_PROPERTY, true);
    }

    @Nullable
    public static Integer getMaxPagesToProcess(List<AbstractSQLConnection.CustomDatabaseProperty> recipeProperties) {
        // A null list or a missing property gives null. For " 20 " the trimmed value parses to 20.
        // A value of "0" or "-3" throws IllegalArgumentException, and "abc" throws
        // NumberFormatException from parseInt.
        String propertyValue = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipeProperties != null ? recipeProperties : List.of()).getParam(MAX_PAGES_TO_PROCESS_PROPERTY, null);
        if (StringUtils.isBlank(propertyValue)) {
            return null;
        }

        int maxPagesToProcess = Integer.parseInt(propertyValue.trim());
        if (maxPagesToProcess <= 0) {
            throw new IllegalArgumentException(MAX_PAGES_TO_PROCESS_PROPERTY + " must be greater than 0");
        }
        return maxPagesToProcess;
    }

    public String getDefaultVLMExtractionPromptTemplate() { return FieldsExtractor.DEFAULT_FIELDS_EXTRACTION_USER_PROMPT; }

    /**
     * Returns the default prompt whenever useCustomPrompt is false, even if extractionPrompt was
     * edited.
     */
    public String getEffectiveExtractionPrompt() {
        if (!useCustomPrompt) {
            return FieldsExtractor.DEFAULT_FIELDS_EXTRACTION_USER_PROMPT;
        }
        return extractionPrompt;
    }
}
