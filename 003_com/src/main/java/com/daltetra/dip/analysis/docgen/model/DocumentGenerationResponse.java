/*
 * Holds a document generation result: the export identifier and a list of info messages about it.
 */
package com.daltetra.dip.analysis.docgen.model;

import com.daltetra.dip.coremodel.InfoMessage;

public class DocumentGenerationResponse {
    public String exportId;
    /**
     * Initialised here, so it is non-null after either constructor.
     */
    public InfoMessage.InfoMessages data = new InfoMessage.InfoMessages();

    public DocumentGenerationResponse() {
    }

    public DocumentGenerationResponse(String exportId) {
        this.exportId = exportId;
    }
}
