/*
 * Holds the outcome of a VLM extraction in the same ok-or-error shape. On success ok is true and
 * the chunk list is set; on failure ok is false and a message is built from the exception chain.
 */
package com.daltetra.dip.docextraction.common;

import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

public class VlmExtractorResponseOrError {
    public boolean ok;
    /**
     * The wildcard accepts a list of any VlmExtractionChunk subtype. Through this field the list
     * can be read but not added to.
     */
    public List<? extends VlmExtractionChunk> chunks = new ArrayList<>();
    public String errorMessage;

    public static VlmExtractorResponseOrError fromSuccess(List<? extends VlmExtractionChunk> chunks) {
        VlmExtractorResponseOrError resp = new VlmExtractorResponseOrError();
        resp.ok = true;
        resp.chunks = chunks;
        return resp;
    }

    public static VlmExtractorResponseOrError fromError(Throwable e) {
        VlmExtractorResponseOrError resp = new VlmExtractorResponseOrError();
        resp.ok = false;
        resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
        return resp;
    }
}
