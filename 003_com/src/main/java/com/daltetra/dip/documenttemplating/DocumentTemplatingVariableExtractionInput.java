package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.docextraction.common.InputRefs;

/**
 * templateType and templateRef are required. extractTemplateVariables rejects a null input or
 * either null field.
 */
public class DocumentTemplatingVariableExtractionInput {

    /**
     * Type of the template file (CEL_EXPANSION, JINJA, DOCX_JINJA)
     */
    public DocumentTemplatingInput.TemplateType templateType;

    /**
     * Reference to the document to be processed
     */
    public InputRefs.DocumentRef templateRef;

}
