/*
 * Turns the chunks of a streamed LLMClient completion into the Anthropic server-sent event
 * sequence. That is one message_start, then content_block_start, deltas and content_block_stop for
 * each block, then message_delta and message_stop. Callers feed processChunk repeatedly and finish
 * with processFooter, or with handleRefusal instead; sendError writes an error event on its own.
 * Shared state keeps at most one block open: opening a block of another kind closes the current
 * one, and nextIndex numbers blocks in the order they open. Within one chunk, reasoning is handled
 * before the signature, then text, then tool calls, and this order decides how blocks switch.
 */
package com.daltetra.dip.server.api.anthropic;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AnthropicStreamingManager {

	private final MiniSSEEmitter emitter;
	private final String model;

	private enum ActiveBlockType {
		TEXT,
		TOOL_USE,
		THINKING
	}

	/**
	 * Record of the open block; sourceIndex and id are set only for tool_use blocks, where they
	 * decide whether the next tool call chunk continues it.
	 */
	private static class ActiveBlock {
		final ActiveBlockType type;
		final int index;
		final Integer sourceIndex;
		final String id;
		String name;

		ActiveBlock(ActiveBlockType type, int index, Integer sourceIndex, String id, String name) {
			this.type = type;
			this.index = index;
			this.sourceIndex = sourceIndex;
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * One id per manager, reported in message_start.
	 */
	private final String messageId = "msg_" + SecretKeyGenerator.generateSmall();
	/**
	 * Makes message_start go out once, whichever of processChunk, processFooter or handleRefusal
	 * runs first.
	 */
	private boolean started;
	/**
	 * Starts at 0 and only grows, so a closed block's index is never reused.
	 */
	private int nextIndex;
	/**
	 * Null when no block is open; every delta is sent with this block's index, so each delta path
	 * opens a block first.
	 */
	private ActiveBlock activeBlock;

	public AnthropicStreamingManager(MiniSSEEmitter emitter, String model) {
		this.emitter = emitter;
		this.model = model;
	}

	public MiniSSEEmitter getEmitter() {
		return emitter;
	}

	/**
	 * Example: chunks with text "Hel" and then "lo" give message_start, a text block start at
	 * index 0 and two text deltas; the block stays open until another kind or the footer closes
	 * it.
	 */
	public void processChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
		// No prompt token count is known before the footer, so a message_start sent from here
		// reports input_tokens as null.
		ensureMessageStarted(null);

		if (chunk.artifacts != null) {
			for (LLMClient.Artifact artifact : chunk.artifacts) {
				// The thinking block opens even when every part is empty, because parts are
				// filtered only after it starts.
				if ("REASONING".equals(artifact.type) && artifact.parts != null) {
					ensureThinkingBlockStarted();
					for (LLMClient.SourceItem part : artifact.parts) {
						if (StringUtils.isEmpty(part.text)) {
							continue;
						}
						AnthropicMessagesResponse.RawContentBlockDeltaEvent event = new AnthropicMessagesResponse.RawContentBlockDeltaEvent();
						event.index = activeBlock.index;
						AnthropicMessagesResponse.ThinkingDelta delta = new AnthropicMessagesResponse.ThinkingDelta();
						delta.thinking = part.text;
						event.delta = delta;
						send(event);
					}
				}
			}
		}
		// The serialized memory fragment is carried as the thinking block's signature
		if (chunk.memoryFragment != null && chunk.memoryFragment.llmReasoning != null) {
			// An open thinking block is reused, so the signature lands in the same block as the
			// chunk's reasoning; if a text or tool_use block was open, it is closed and a new
			// thinking block begins.
			ensureThinkingBlockStarted();
			AnthropicMessagesResponse.RawContentBlockDeltaEvent event = new AnthropicMessagesResponse.RawContentBlockDeltaEvent();
			event.index = activeBlock.index;
			AnthropicMessagesResponse.SignatureDelta delta = new AnthropicMessagesResponse.SignatureDelta();
			delta.signature = JSON.json(chunk.memoryFragment);
			event.delta = delta;
			send(event);
		}

		if (StringUtils.isNotEmpty(chunk.text)) {
			// An open thinking block is closed here, so reasoning followed by text gives two
			// blocks with consecutive indexes.
			ensureTextBlockStarted();
			AnthropicMessagesResponse.RawContentBlockDeltaEvent event = new AnthropicMessagesResponse.RawContentBlockDeltaEvent();
			event.index = activeBlock.index;
			AnthropicMessagesResponse.TextDelta delta = new AnthropicMessagesResponse.TextDelta();
			delta.text = chunk.text;
			event.delta = delta;
			send(event);
		}

		if (chunk.toolCalls != null) {
			for (LLMClient.AbstractToolCall toolCall : chunk.toolCalls) {
				// Only function tool calls are streamed; other tool call kinds are skipped.
				if (toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
					processToolCall(functionToolCall);
				}
			}
		}
	}

	/**
	 * Example: index 0 with id call_a and arguments {"x": opens a tool_use block, a next chunk
	 * with index 0, no id and 1} appends to it, and index 1 opens a new block. When neither has an
	 * index, a chunk continues the block while its id is blank or equal.
	 */
	private void processToolCall(LLMClient.FunctionToolCall toolCall) throws Exception {
		Integer sourceIndex = toolCall.index;
		// Successive chunks with the same source index continue the current tool_use block; without
		// an index, a chunk with another id starts a new one
		boolean sameStreamedToolCall = activeBlock != null
				&& activeBlock.type == ActiveBlockType.TOOL_USE
				&& Objects.equals(activeBlock.sourceIndex, sourceIndex)
				&& (sourceIndex != null || StringUtils.isBlank(toolCall.id) || toolCall.id.equals(activeBlock.id));

		// The open block's id comes first, then the chunk's id, then one built from the index
		// (index 2 gives toolu_stream_2), then a random one.
		String toolCallId = null;
		if (sameStreamedToolCall) {
			toolCallId = activeBlock.id;
		} else if (StringUtils.isNotBlank(toolCall.id)) {
			toolCallId = toolCall.id;
		} else if (sourceIndex != null) {
			toolCallId = "toolu_stream_" + sourceIndex;
		} else {
			toolCallId = "toolu_" + SecretKeyGenerator.generateSmall();
		}

		if (!sameStreamedToolCall) {
			// A new tool call closes whatever block is open, including an earlier tool_use block.
			closeActiveBlock();
			startToolUseBlock(sourceIndex, toolCallId, toolCall.function == null ? null : toolCall.function.name);
		} else if (toolCall.function != null && StringUtils.isNotBlank(toolCall.function.name)) {
			// A name that arrives later only updates the in-memory record; the content_block_start
			// already sent keeps the earlier name.
			activeBlock.name = toolCall.function.name;
		}

		// Argument pieces pass through unparsed, for example {"x": in one event and 1} in the
		// next.
		if (toolCall.function != null && StringUtils.isNotEmpty(toolCall.function.arguments)) {
			AnthropicMessagesResponse.RawContentBlockDeltaEvent event = new AnthropicMessagesResponse.RawContentBlockDeltaEvent();
			event.index = activeBlock.index;
			AnthropicMessagesResponse.InputJsonDelta delta = new AnthropicMessagesResponse.InputJsonDelta();
			delta.partialJson = toolCall.function.arguments;
			event.delta = delta;
			send(event);
		}
	}

	public void processFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
		// If no chunk arrived, message_start is sent here with the footer's prompt token count.
		ensureMessageStarted(footer.promptTokens);
		closeActiveBlock();

		AnthropicMessagesResponse.RawMessageDeltaEvent deltaEvent = new AnthropicMessagesResponse.RawMessageDeltaEvent();
		deltaEvent.delta.stopReason = AnthropicAPIConverter.toAnthropicStopReason(footer.finishReason);
		// message_delta carries only the output count, because the input count belongs to
		// message_start.
		deltaEvent.usage.outputTokens = footer.completionTokens;
		send(deltaEvent);
		send(new AnthropicMessagesResponse.RawMessageStopEvent());
	}

	/**
	 * Sends the refusal text as a text block and ends the message with stop reason refusal; an
	 * open text block is reused, and any other open block is closed first.
	 */
	public void handleRefusal(LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
		ensureMessageStarted(scre.promptTokens);
		ensureTextBlockStarted();

		AnthropicMessagesResponse.RawContentBlockDeltaEvent blockDeltaEvent = new AnthropicMessagesResponse.RawContentBlockDeltaEvent();
		blockDeltaEvent.index = activeBlock.index;
		AnthropicMessagesResponse.TextDelta textDelta = new AnthropicMessagesResponse.TextDelta();
		textDelta.text = scre.errorMessage;
		blockDeltaEvent.delta = textDelta;
		send(blockDeltaEvent);

		closeActiveBlock();
		AnthropicMessagesResponse.RawMessageDeltaEvent messageDeltaEvent = new AnthropicMessagesResponse.RawMessageDeltaEvent();
		messageDeltaEvent.delta.stopReason = "refusal";
		messageDeltaEvent.usage.outputTokens = scre.completionTokens;
		send(messageDeltaEvent);
		send(new AnthropicMessagesResponse.RawMessageStopEvent());
	}

	/**
	 * Bypasses send because the error body is not a StreamEvent; it closes no block or message and
	 * may even precede message_start.
	 */
	public void sendError(Exception e, int statusCode) throws Exception {
		emitter.sendEventWithData("error", JSON.json(AnthropicAPIConverter.toErrorResponse(e, statusCode)), false);
	}

	private void ensureMessageStarted(Integer promptTokens) throws Exception {
		if (started) {
			return;
		}
		started = true;
		AnthropicMessagesResponse.RawMessageStartEvent event = new AnthropicMessagesResponse.RawMessageStartEvent();
		AnthropicMessagesResponse response = new AnthropicMessagesResponse();
		response.id = messageId;
		response.model = model;
		response.usage.inputTokens = promptTokens;
		response.usage.outputTokens = 0;
		event.message = response;
		send(event);
	}

	private void ensureTextBlockStarted() throws Exception {
		if (activeBlock != null && activeBlock.type == ActiveBlockType.TEXT) {
			return;
		}
		closeActiveBlock();
		// Text blocks carry no source index, id or name.
		activeBlock = new ActiveBlock(ActiveBlockType.TEXT, nextIndex++, null, null, null);
		AnthropicMessagesResponse.RawContentBlockStartEvent event = new AnthropicMessagesResponse.RawContentBlockStartEvent();
		event.index = activeBlock.index;
		AnthropicMessagesResponse.TextBlock block = new AnthropicMessagesResponse.TextBlock();
		// The start event announces an empty block, and the text follows only through deltas.
		block.text = "";
		event.contentBlock = block;
		send(event);
	}

	private void ensureThinkingBlockStarted() throws Exception {
		if (activeBlock != null && activeBlock.type == ActiveBlockType.THINKING) {
			return;
		}
		closeActiveBlock();
		activeBlock = new ActiveBlock(ActiveBlockType.THINKING, nextIndex++, null, null, null);
		AnthropicMessagesResponse.RawContentBlockStartEvent event = new AnthropicMessagesResponse.RawContentBlockStartEvent();
		event.index = activeBlock.index;
		AnthropicMessagesResponse.ThinkingBlock block = new AnthropicMessagesResponse.ThinkingBlock();
		// As with text, the reasoning and signature arrive only through later deltas.
		block.thinking = "";
		event.contentBlock = block;
		send(event);
	}

	private void startToolUseBlock(Integer sourceIndex, String toolCallId, String toolName) throws Exception {
		activeBlock = new ActiveBlock(ActiveBlockType.TOOL_USE, nextIndex++, sourceIndex, toolCallId, toolName);
		AnthropicMessagesResponse.RawContentBlockStartEvent event = new AnthropicMessagesResponse.RawContentBlockStartEvent();
		event.index = activeBlock.index;
		AnthropicMessagesResponse.ToolUseBlock block = new AnthropicMessagesResponse.ToolUseBlock();
		block.id = toolCallId;
		block.name = toolName;
		// Input starts as an empty object, and the arguments follow as input_json_delta events.
		block.input = new JsonObject();
		event.contentBlock = block;
		send(event);
	}

	/**
	 * Sends content_block_stop for the open block and clears it; with nothing open it does
	 * nothing, so every path can call it before opening a block.
	 */
	private void closeActiveBlock() throws Exception {
		if (activeBlock == null) {
			return;
		}
		AnthropicMessagesResponse.RawContentBlockStopEvent event = new AnthropicMessagesResponse.RawContentBlockStopEvent();
		event.index = activeBlock.index;
		send(event);
		activeBlock = null;
	}

	/**
	 * The SSE event name is the event's type tag; an object that does not extend StreamEvent fails
	 * the cast.
	 */
	private void send(Object event) throws Exception {
		emitter.sendEventWithData(((AnthropicMessagesResponse.StreamEvent) event).type, JSON.json(event), false);
	}
}
