/*
 * Stream consumer placed in front of another consumer that regroups streamed text into whole
 * sentences. Text chunks build up in a buffer; once it holds at least two ICU-detected sentences,
 * all but the last are emitted as separate content chunks and the last, possibly unfinished one
 * stays buffered. Event chunks, tool-call chunks, chunks without text and stream completion first
 * flush the buffer and then pass through, so output keeps the input order. The stream-start
 * notification is not forwarded.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.python.icu.text.BreakIterator;

public class SentenceBufferingStreamFilter implements LLMClient.StreamedCompletionResponseConsumer {

    private StringBuilder sb = new StringBuilder();
    private final LLMClient.StreamedCompletionResponseConsumer consumer;

    public SentenceBufferingStreamFilter(LLMClient.StreamedCompletionResponseConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onStreamStarted() throws Exception {
        // Do nothing
    }

    @Override
    public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        if ("event".equals(chunk.type)) {
            flushBuffer();
            consumer.onStreamChunk(chunk);
        } else if (chunk.toolCalls != null) {
            // Tool calls are not buffered: flush pending text and pass them through
            flushBuffer();
            consumer.onStreamChunk(chunk);
        } else {
            if (chunk.text == null) {
                flushBuffer();
                consumer.onStreamChunk(chunk);
            } else {
                sb.append(chunk.text);
                evaluateSentenceEmit();
            }
        }
    }

    @Override
    public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        flushBuffer();
        consumer.onStreamComplete(footer);
    }

    /**
     * Example: the buffer "Hello there. How are" splits into "Hello there. " and "How are". The
     * first is emitted and "How are" becomes the whole buffer. Whitespace-only sentences are
     * dropped rather than emitted.
     */
    private void evaluateSentenceEmit() throws Exception {
        if (this.sb.length() == 0) {
            return;
        }
        List<String> sentences = getSentences();

        // We emit only on the second sentence
        if (sentences.size() < 2) {
            return;
        }

        while (sentences.size() >= 2) {
            String sentence = sentences.remove(0);
            if (sentence.trim().isEmpty()) {
                // Skip blank sentences
                continue;
            }
            emitChunk(sentence);
        }

        // Only the last sentence is left in the loop's list, so the buffer is rebuilt from it
        // alone.
        this.sb.setLength(0);
        for (String sentence : sentences) {
            this.sb.append(sentence);
        }
    }

    private List<String> getSentences() {
        List<String> sentences = new ArrayList<>();
        // Locale.ROOT keeps the splitting rules independent of the default locale. The whole
        // buffer is split again on every text chunk.
        BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.ROOT);
        String text = this.sb.toString();
        iterator.setText(text);

        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
            String sentence = text.substring(start, end);
            if (!sentence.isEmpty()) {
                sentences.add(sentence);
            }
            start = end;
        }
        return sentences;
    }

    /**
     * Emits whatever remains as one chunk, even an unfinished sentence, and empties the buffer.
     */
    private void flushBuffer() throws Exception {
        if (this.sb.length() > 0) {
            emitChunk(this.sb.toString());
            this.sb.setLength(0);
        }
    }

    /**
     * Emitted chunks carry only the content type and text; no other field of the incoming chunks
     * is carried over.
     */
    private void emitChunk(String text) throws Exception {
        LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
        chunk.type = "content";
        chunk.text = text;
        consumer.onStreamChunk(chunk);
    }
}
