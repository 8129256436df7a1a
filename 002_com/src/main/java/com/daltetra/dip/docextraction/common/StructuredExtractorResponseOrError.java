/*
 * Holds the outcome of a structured extraction. A success carries the chunk list with ok set to
 * true; a failure has ok false and a message built from the throwable and its causes. The two
 * static factories are the intended way to fill it.
 */
package com.daltetra.dip.docextraction.common;

import com.daltetra.dip.docextraction.common.chunks.StructuredExtractionChunk;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

public class StructuredExtractorResponseOrError {
    public boolean ok;
    /**
     * Starts as an empty list, so an error response never has null chunks. fromSuccess replaces it
     * with whatever list it is given.
     */
    public List<StructuredExtractionChunk> chunks = new ArrayList<>();
    public String errorMessage;

    public static StructuredExtractorResponseOrError fromSuccess(List<StructuredExtractionChunk> chunks) {
        StructuredExtractorResponseOrError resp = new StructuredExtractorResponseOrError();
        resp.ok = true;
        resp.chunks = chunks;
        return resp;
    }

    public static StructuredExtractorResponseOrError fromError(Throwable e) {
        StructuredExtractorResponseOrError resp = new StructuredExtractorResponseOrError();
        resp.ok = false;
        resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
        return resp;
    }
}
