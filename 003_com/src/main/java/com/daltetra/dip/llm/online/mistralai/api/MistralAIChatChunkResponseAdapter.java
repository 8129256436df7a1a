/*
 * Converts one parsed stream chunk into the client's generic chunk type, reading only the first
 * choice. The finish reason is extracted by a separate method, and tool calls go through the
 * package-visible converter in MistralAIChatResponseAdapter.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;

import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class MistralAIChatChunkResponseAdapter {

  private MistralAIChatChunkResponseAdapter() {
  }

  public static LLMClient.StreamedCompletionResponseChunk adapt(MistralAIChatChunkResponse response) {
    // An absent or empty choices list is an error here, whereas extractFinishReason treats the
    // same case as having no finish reason.
    if (response.choices == null || response.choices.isEmpty()) {
      throw new IllegalArgumentException("Empty chat chunk response");
    }
    MistralAIChatChunkResponse.Choice choice = response.choices.get(0);
    LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
    resp.text = choice.delta.content;

    // Tool calls stay unset when the delta has none or an empty list, so callers see null rather
    // than an empty list.
    if (choice.delta.toolCalls != null && !choice.delta.toolCalls.isEmpty()) {
      resp.toolCalls = choice.delta.toolCalls.stream().map(MistralAIChatResponseAdapter::adapt).collect(Collectors.toList());
    }

    return resp;
  }

  public static LLMClient.@Nullable FinishReason extractFinishReason(MistralAIChatChunkResponse response) {
    if (response.choices == null || response.choices.isEmpty()) {
      return null;
    }
    MistralAIChatChunkResponse.Choice choice = response.choices.get(0);
    if (choice.finishReason == null) {
      return null;
    }
    return FinishReasonResponseAdapter.adapt(choice.finishReason);
  }

}
