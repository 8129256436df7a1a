/*
 * Translates generic tool definitions and tool-choice settings into OpenAI chat payload types.
 * adapt accepts only function tools and copies their name, description and parameter schema.
 * adaptToolChoice maps the none and auto choices to enum constants and a named choice to an
 * enforced function choice. The required choice maps to a caller-supplied constant, so backends
 * that use a different keyword can be served; the one-argument overload uses required.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.dip.llm.online.LLMClient;

public class OpenAIChatPayloadToolAdapter {
    private OpenAIChatPayloadToolAdapter() {
        // Not meant to be instantiated
    }
    
    public static OpenAIChatQuery.FunctionTool adapt(LLMClient.AbstractTool tool) {
        if (tool instanceof LLMClient.FunctionTool fDesc) {
            OpenAIChatQuery.FunctionTool ft = new OpenAIChatQuery.FunctionTool();
            ft.function = new OpenAIChatQuery.FunctionToolDesc();
            ft.function.name = fDesc.function.name;
            ft.function.description = fDesc.function.description;
            ft.function.parameters = fDesc.function.getParameters();
            return ft;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
        }
    }

    public static OpenAIChatQuery.ToolChoice adaptToolChoice(LLMClient.ToolChoice choice) {
        return adaptToolChoice(choice, OpenAIChatQuery.ConstantToolChoice.required);
    }

    /**
     * requiredToolChoice is returned unchanged for RequiredToolChoice. OpenAIChatQueryAdapter
     * passes any here for AZURE_LLM and required for every other mode.
     */
    public static OpenAIChatQuery.ToolChoice adaptToolChoice(LLMClient.ToolChoice choice, OpenAIChatQuery.ConstantToolChoice requiredToolChoice) {
        if (choice instanceof LLMClient.NoneToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.none;
        } else if (choice instanceof LLMClient.RequiredToolChoice) {
            return requiredToolChoice;
        } else if (choice instanceof LLMClient.AutoToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.auto;
        } else if (choice instanceof LLMClient.NamedToolChoice ntc) {
            OpenAIChatQuery.EnforcedToolChoice etc = new OpenAIChatQuery.EnforcedToolChoice();
            etc.function = new OpenAIChatQuery.ToolChoiceFunction();
            etc.function.name = ntc.name;
            return etc;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
        }
    }
}
