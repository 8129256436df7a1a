/*
 * Data types and prompts for two multimodal model tasks: extracting fields from page images
 * against a schema, and proposing such a schema from sample documents. For each task, a request
 * pairs an Inputs object holding image references with a Settings object giving the model id,
 * prompt and completion settings. The response types carry either results or an errorMessage and
 * are built through their static fromSuccess and fromError factories.
 * buildAutoGenerateSchemaSystemPromptWithDocumentToImageMapping fills the schema system prompt
 * with the document count and a line per document giving its range of image indices.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class FieldsExtractor {
    /**
     * Serves only as a namespace; its private constructor throws, but the nested static request
     * classes are created normally.
     */
    public static class Request {

        private Request() {
            throw new IllegalStateException("Utility class");
        }

        /**
         * Request to extract structured fields from files using multimodal models (VLM)
         * This service processes file inputs alongside text descriptions to extract specific fields
         * according to user-defined schemas using vision-language models.
         */
        @PartOfPublicAPI
        public static class VLM {
            /** Input data for VLM field extraction */
            public Inputs.VLM inputs = new Inputs.VLM();
            /** Configuration settings for the VLM extraction process */
            public Settings.VLM settings = new Settings.VLM();

            /**
             * Leaves the default empty inputs and settings for the caller to fill in field by
             * field.
             */
            public VLM() {

            }

            /** creates a VLM request
             *
             * @param imagesRef input image references to process
             * @param settings configuration for the VLM fields extraction
             */
            public VLM(InputRefs.ImagesRef imagesRef, Settings.VLM settings) {
                // Writes into the inputs object created by the field initializer rather than
                // replacing it, while the settings object is replaced outright.
                this.inputs.imagesRef = imagesRef;
                this.settings = settings;
            }
        }

        public static class AutoGenerateSchema {
            public Inputs.AutoGenerateSchema inputs = new Inputs.AutoGenerateSchema();
            public Settings.AutoGenerateSchema settings = new Settings.AutoGenerateSchema();
        }
    }

    public abstract static class ResponseOrError {
        /**
         * Set only by the fromError factories; responses built by fromSuccess leave it null.
         */
        public String errorMessage;

        /**
         * Response for VLM field extraction containing structured data results
         */
        @PartOfPublicAPI
        public static class VLM extends ResponseOrError{
            public static final String STATUS_OK      = "ok";
            public static final String STATUS_PARTIAL = "partial";
            public static final String STATUS_NOK     = "nok";

            /** Processing status: "ok", "partial", or "nok" */
            public String status;
            /**
             * Fields extraction result before schema-based curation.
             */
            public @Nullable JsonObject rawFields;
            /**
             * Schema-compliant fields grouped by temporary keys.
             */
            public @Nullable JsonObject curatedFields;
            /**
             * Invalid fields grouped by validation rule.
             */
            public @Nullable JsonObject invalidFields;

            public static VLM fromSuccess(JsonObject rawFields, JsonObject curatedFields, JsonObject invalidFields){
                final VLM resp = new VLM();
                // Any invalid field downgrades the result to "partial": an invalidFields of {} or
                // null gives "ok", while {"rule": [...]} gives "partial".
                resp.status = isInvalidFieldsEmpty(invalidFields) ? STATUS_OK : STATUS_PARTIAL;
                resp.rawFields = rawFields;
                resp.curatedFields = curatedFields;
                resp.invalidFields = invalidFields;
                return resp;
            }

            /**
             * Same as calling the two-argument form with no context, so the message holds only the
             * exception text with its causes.
             */
            public static VLM fromError(final Throwable e){
                return fromError(null, e);
            }

            public static VLM fromError(@Nullable final String errorContext, final Throwable e){
                final VLM resp = new VLM();
                resp.status = STATUS_NOK;
                // An empty context is treated like null, so the message never begins with a bare
                // ": ".
                if (errorContext != null && !errorContext.isEmpty()) {
                    resp.errorMessage = errorContext + ": " + ExceptionUtils.getMessageWithCauses(e);
                } else {
                    resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                }
                return resp;
            }

            /**
             * Looks only at status; a response built by hand with status left null is not reported
             * as nok.
             */
            public boolean isNok(){
                return STATUS_NOK.equals(status);
            }

            private static boolean isInvalidFieldsEmpty(@Nullable JsonObject invalidFields) {
                return invalidFields == null || invalidFields.entrySet().isEmpty();
            }
        }

        public static class AutoGenerateSchema extends ResponseOrError {
            public boolean ok;
            public @Nullable String extractionSchema;

            /**
             * Unlike the VLM response, success is a boolean with no partial state, and
             * errorMessage stays null.
             */
            public static AutoGenerateSchema fromSuccess(String extractionSchema) {
                final AutoGenerateSchema resp = new AutoGenerateSchema();
                resp.ok = true;
                resp.extractionSchema = extractionSchema;
                return resp;
            }

            public static AutoGenerateSchema fromError(final Throwable e){
                return fromError(null, e);
            }

            public static AutoGenerateSchema fromError(@Nullable final String errorContext, final Throwable e){
                final AutoGenerateSchema resp = new AutoGenerateSchema();
                resp.ok = false;
                // Builds the message the same way as the VLM fromError: "context: message with
                // causes", or just the message when the context is null or empty.
                if (errorContext != null && !errorContext.isEmpty()) {
                    resp.errorMessage = errorContext + ": " + ExceptionUtils.getMessageWithCauses(e);
                } else {
                    resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                }
                return resp;
            }
        }
    }

    public static class Inputs {

        /**
         * Serves only as a namespace; its private constructor throws, but the nested input classes
         * are created normally.
         */
        private Inputs() {
            throw new IllegalStateException("Utility class");
        }

        @PartOfPublicAPI
        public static class VLM {
            /** Reference to the images to process for field extraction */
            public InputRefs.ImagesRef imagesRef;
        }

        public static class AutoGenerateSchema {
            /**
             * The order of this list sets the document numbers and image index ranges in the
             * generated system prompt.
             */
            public List<InputRefs.ImagesRef> documentImagesRefs;
        }
    }

    public abstract static class Settings {
        /**
         * Settings for VLM-based field extraction from files
         */
        @PartOfPublicAPI
        public static class VLM extends Settings{
            /** ID of the VLM to use for field extraction */
            public String llmId;
            /** Natural language prompt describing what fields to extract and how. */
            public String llmPrompt;
            /**
             * Field extraction schema in standardized format.
             */
            public @Nullable JsonObject extractionSchema;
            /**
             * Enforces response-schema adherence.
             */
            public boolean strictSchemaAdherence;
            /**
             * Modifies the given extraction schema to be accepted by as many providers as possible.
             */
            public boolean schemaCompatibilityEnhancer;
            /** Completion settings passed to the VLM. */
            public ContentExtractor.VLMCompletionSettings completionSettings;

            /**
             * Leaves out extractionSchema and completionSettings, so the string stays short.
             */
            @Override
            public String toString() {
                return "llmId=" + llmId + ", strictSchemaAdherence="
                        + strictSchemaAdherence + ", schemaCompatibilityEnhancer=" + schemaCompatibilityEnhancer
                        + ", llmPrompt='" + llmPrompt + '\'';
            }
        }

        public static class AutoGenerateSchema extends Settings {
            public String llmId;
            public @Nullable String llmPrompt;
            /**
             * A wrapper type, so "not set" (null) can be told apart from false, unlike the
             * primitive flag on the VLM settings.
             */
            public @Nullable Boolean schemaCompatibilityEnhancer;
            public ContentExtractor.VLMCompletionSettings completionSettings;
        }
    }

    /**
     * String.format is given no arguments; the text has no format specifiers, so it comes back
     * unchanged.
     */
    public static final String DEFAULT_FIELDS_EXTRACTION_USER_PROMPT = String.format("Extract those fields and tables by respecting the given schema.\n" +
            "Return null when you don't find those fields, don't make anything up.\n");
    public static final String FIELDS_EXTRACTION_SYSTEM_PROMPT = String.format("You are provided with images of the pages of a document. Extract the fields described in the response schema.\n" +
            "For \"date\" fields, always return values with format yyyy-mm-dd.  For \"date-time\" fields return values with format \"YYYY-MM-DDTHH:MM:SSZ\".\n");
    /**
     * The single %d takes the document count, and the text ends with a newline after the mapping
     * header so that the per-document lines appended by the builder start on their own line.
     */
    public static final String AUTO_GENERATE_SCHEMA_SYSTEM_PROMPT = """
        You are provided with images of document pages.
        Propose an extraction schema for useful business fields.
        Output only valid JSON matching the response schema.
        Return fields in the "fields" array; each field must define name, type, description, required and item_fields.
        Use the "enum" type only for string fields with a fixed set of possible values. For every enum field,
        provide those values in enum_values; otherwise, set enum_values to an empty array.
        For non-array fields, set item_fields to an empty array.
        For array fields, define items as an object with primitive subfields; each subfield must also define required.
        Use concise and explicit descriptions.
        Mark a field or subfield as required when relevant.
        You are provided images from %d documents.
        Documents to image mapping:
        """;
    public static final String AUTO_GENERATE_SCHEMA_USER_PROMPT_DEFAULT = """
        Detect relevant fields from this document and return an extraction schema.
        Prefer practical fields (dates, amounts, identifiers, names, statuses, line items).
        Use enum fields for string values when their possible values can be identified from the documents.
        """;

    static String buildAutoGenerateSchemaSystemPromptWithDocumentToImageMapping(List<InputRefs.ImagesRef> documentImagesRefs) {
        // A literal % added to the template would be read as a format specifier here, so it would
        // have to be written as %%.
        StringBuilder syst_prompt = new StringBuilder(String.format(AUTO_GENERATE_SCHEMA_SYSTEM_PROMPT, documentImagesRefs.size()));
        int nextImageIndex = 0;
        // Image indices are zero-based and run on from one document to the next; counts 3 and 2
        // give "- Document 1: images 0 to 2." and "- Document 2: images 3 to 4.". An empty list
        // yields the template alone, stating 0 documents.
        for (int i = 0; i < documentImagesRefs.size(); i++) {
            final InputRefs.ImagesRef documentImagesRef = documentImagesRefs.get(i);
            // Without this check, a document with no images would print a reversed range such as
            // "images 3 to 2".
            ErrorContext.check(documentImagesRef.getImageCount() > 0, "At least one image is required for each document in schema auto-generation");
            syst_prompt.append("- Document ")
                    .append(i + 1)
                    .append(": images ")
                    .append(nextImageIndex)
                    .append(" to ")
                    .append(nextImageIndex + documentImagesRef.getImageCount() - 1);
            syst_prompt.append(".\n");
            nextImageIndex += documentImagesRef.getImageCount();
        }
        return syst_prompt.toString();
    }
}
