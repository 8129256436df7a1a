/*
 * Pairs an export id with the info messages gathered for it.
 */
package com.daltetra.dip.analysis.docgen.model;

import com.daltetra.dip.coremodel.InfoMessage;

public class MdgResponse {
    public String exportId;
    public InfoMessage.InfoMessages data;

    /**
     * Leaves exportId null but still creates an empty message list.
     */
    public MdgResponse() {
        this.data = new InfoMessage.InfoMessages();
    }

    public MdgResponse(final String exportId) {
        this.exportId = exportId;
        this.data = new InfoMessage.InfoMessages();
    }
}
