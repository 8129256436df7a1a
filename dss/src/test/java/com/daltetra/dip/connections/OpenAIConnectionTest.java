package com.daltetra.dip.connections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Cost of a completion on an OpenAI connection model: prices are per thousand tokens, cached prompt tokens apart. */
class OpenAIConnectionTest {
    @Test
    void completionCostSplitsCachedPromptTokens() {
        OpenAIConnection.OpenAIModel model = new OpenAIConnection.OpenAIModel();
        model.promptCost = 2.0;
        model.completionCost = 10.0;
        assertEquals(0.068, model.getEstimatedCompletionCost(4, 6, null, null), 1e-12);
        // without a cache price, cached tokens are billed at the prompt price
        assertEquals(2.0 + 10.0, model.getEstimatedCompletionCost(1000, 1000, 400, 100), 1e-12);
        model.cacheReadInputTokensCost = 0.5;
        assertEquals((500 * 2.0 + 400 * 0.5 + 100 * 2.0) / 1000, model.getEstimatedCompletionCost(1000, 0, 400, 100), 1e-12);
        // cache counts above the prompt count never give a negative uncached charge
        assertEquals(400 * 0.5 / 1000, model.getEstimatedCompletionCost(100, null, 400, null), 1e-12);
        model.promptCost = null;
        assertEquals(0.06, model.getEstimatedCompletionCost(1000, 6, 400, null), 1e-12);
    }

    @Test
    void chatTypeWithoutSystemPromptDoesNotHandleSystemMessages() {
        OpenAIConnection.OpenAIModel model = new OpenAIConnection.OpenAIModel();
        model.modelType = OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT;
        assertFalse(model.getModelCapabilities().handlesSystemMessage);
        AzureOpenAIConnection.AzureOpenAIModel deployment = new AzureOpenAIConnection.AzureOpenAIModel();
        deployment.deploymentType = OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT;
        deployment.useChatApi = true;
        assertFalse(deployment.getModelCapabilities().handlesSystemMessage);
    }
}
