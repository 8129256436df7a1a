package com.daltetra.dip.documenttemplating;

import java.util.List;

/**
 * Filled from the kernel's reply to extract_template_variables. It is not checked on the Java
 * side.
 */
public class DocumentTemplatingVariableExtractionOutput {

    /**
     * List of extracted template variables
     */
    public List<String> variables;

}
