package com.daltetra.dip.llm.online.bedrock.converse;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.bedrock.RawBedrockClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamOutput;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;

import java.util.List;

public class ConverseAPILLMMarshall {
    private final GenericLLMHandling handling;
    private final CoreCompletionSettingsValidator validator;
    private final AuthCtx authCtx;

    public ConverseAPILLMMarshall(GenericLLMHandling handling, AuthCtx authCtx) {
        this.validator =  new CoreCompletionSettingsValidator("Bedrock Converse")
                .allowMaxTokens().allowTemperature().allowTopP().allowStopSequences().allowJsonSchema().allowTools();
        this.handling = handling;
        switch (this.handling) {
            case AMAZON_NOVA:
            case ANTHROPIC_CLAUDE_CHAT:
            case ANTHROPIC_CLAUDE:
            case MISTRAL_AI:
                this.validator.allowTopK();
                break;
            case COHERE_COMMAND_CHAT:
                this.validator.allowTopK().allowFrequencyPenalty().allowPresencePenalty();
        }
        this.authCtx = authCtx;
    }

    public ConverseRequest prepareChatCompletionQuery(List<LLMClient.ChatMessage> messages, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) {
        validator.validate(ccs);
        return ConverseChatQueryAdapter.adapt(messages, settings, ccs, authCtx);
    }

    public ConverseStreamRequest prepareChatCompletionStreamingQuery(List<LLMClient.ChatMessage> messages, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) {
        validator.validate(ccs);
        return ConverseChatQueryAdapter.adaptStreaming(messages, settings, ccs, authCtx);
    }

    public LLMClient.SimpleCompletionResponse parseChatCompletionResponse(final ConverseResponse response) {
        return ConverseChatResponseAdapter.adapt(response);
    }

    public GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parseChatCompletionChunk(ConverseStreamOutput chunk, String uniqueId) {
        return ConverseChatChunkResponseAdapter.adapt(chunk.sdkEventType(), chunk, uniqueId);
    }

}
