/*
 * Holds one chunk of extracted text, with a prompt output, the full content and an optional
 * outline, filled through two static factories where the three-argument one calls the two-argument
 * one.
 */
package com.daltetra.dip.docextraction.common.chunks;

import com.daltetra.common.stereotype.PartOfPublicAPI;

import java.util.List;

@PartOfPublicAPI
public class TextChunk {
    public String promptOutput;
    public String fullContent;
    public List<String> outline;

    public static TextChunk build(String promptOutput, String fullContent) {
        TextChunk textChunk = new TextChunk();
        textChunk.promptOutput = promptOutput;
        textChunk.fullContent = fullContent;
        return textChunk;
    }

    /**
     * Builds through the two-argument factory and then sets the outline; chunks made with the
     * two-argument form keep a null outline.
     */
    public static TextChunk build(String promptOutput, String fullContent, List<String> outline) {
        TextChunk textChunk = TextChunk.build(promptOutput, fullContent);
        textChunk.outline = outline;
        return textChunk;
    }
}
