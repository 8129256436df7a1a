package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.google.gson.JsonObject;

/**
 * Request for one render. DOCX output works only with DOCX_JINJA, and TEXT output only with
 * CEL_EXPANSION or JINJA. DocumentTemplatingService.render rejects the other pairs.
 */
public class DocumentTemplatingInput {

    public enum TemplateType {
        CEL_EXPANSION,
        /**
         * Jinja2 text template
         */
        JINJA,
        /**
         * Jinja2 template inside a DOCX document
         */
        DOCX_JINJA
    }

    /**
     * PDF from DOCX_JINJA is made by rendering DOCX, then converting it. Other template types send
     * PDF straight to the kernel.
     */
    public enum OutputFormat {
        TEXT,
        DOCX,
        PDF
    }

    public enum DestinationType {
        INLINE,
        FOLDER_REF
    }

    /**
     * The type of template being used
     */
    public TemplateType templateType;

    /**
     * Reference to the template document
     */
    public InputRefs.DocumentRef templateRef;

    /**
     * a JSON object, values will be available for templating
     */
    public JsonObject data;

    /**
     * The OutputFormat requested
     */
    public OutputFormat outputFormat;

    /**
     * The type of destination for the output documents
     */
    public DestinationType destinationType = DestinationType.INLINE;

    /*
     * the destination ref, depending on the destination type
     *
     * The type must match type=destinationType as follow:
     *      INLINE: InlineDocumentRef
     *      FOLDER_REF: ManagedFolderDocumentRef
     */
    public InputRefs.DocumentRef destinationRef;
}
