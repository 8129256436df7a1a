/*
 * Carries either extracted text chunks or an error message, with ok telling which. Each factory
 * fills one side and leaves the other at its default.
 */
package com.daltetra.dip.docextraction.common;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.docextraction.common.chunks.TextChunk;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

@PartOfPublicAPI
public class TextExtractionResponseOrError {

    public boolean ok;
    public List<TextChunk> chunks = new ArrayList<>();
    public String errorMessage;

    public static TextExtractionResponseOrError fromSuccess(List<TextChunk> chunks) {
        TextExtractionResponseOrError resp = new TextExtractionResponseOrError();
        resp.ok = true;
        // The default empty list is replaced by the given one, so passing null leaves chunks null.
        resp.chunks = chunks;
        return resp;
    }

    public static TextExtractionResponseOrError fromError(Throwable e) {
        TextExtractionResponseOrError resp = new TextExtractionResponseOrError();
        resp.ok = false;
        // Only the flattened message is kept; the throwable itself is not stored.
        resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
        return resp;
    }
}
