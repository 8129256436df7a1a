/*
 * Request body for a Bedrock Converse chat call, written as plain public fields that map directly
 * to JSON keys. It carries the messages, optional system prompts, inference settings, tool
 * configuration and extra model-specific fields. The nested types describe tools and how one is
 * chosen.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

public class ConverseChatQuery {
    public List<ConverseMessage> messages;
    
    /**
     * System prompts are kept apart from messages; ConverseMessage roles cover only user and
     * assistant.
     */
    @Nullable
    public List<SystemMessage> system;
    
    @Nullable
    public InferenceConfig inferenceConfig;
    
    @Nullable
    public ToolConfig toolConfig;
    
    /**
     * Raw JSON for model-specific parameters that the typed fields do not cover.
     */
    @Nullable
    public JsonObject additionalModelRequestFields;

    /**
     * All settings are boxed and nullable, so each one can be left unset.
     */
    public static class InferenceConfig {
        @Nullable
        public Integer maxTokens;
        
        @Nullable
        public Double temperature;
        
        @Nullable
        public Double topP;
        
        @Nullable
        public List<String> stopSequences;
    }
    
    public static class SystemMessage {
        public String text;

        public SystemMessage(String textArg) {
            this.text = textArg;
        }
    }
    
    public static class ToolConfig {
        public List<Tool> tools;
        @Nullable
        public ToolChoice toolChoice;
    }

    public static class Tool {
        public ToolSpecification toolSpec;

        public Tool(ToolSpecification toolSpec) {
            this.toolSpec = toolSpec;
        }
    }

    public static class ToolSpecification {
        public ToolInputSchema inputSchema;
        public String name;
        @Nullable
        public String description;
        
        public ToolSpecification(ToolInputSchema inputSchema, String name,
                @Nullable String description) {
            this.inputSchema = inputSchema;
            this.name = name;
            this.description = description;
        }
    }

    public static class ToolInputSchema {
        public JsonObject json;
    }
    
    /**
     * Each choice mode is its own nullable field, so the key that is present names the chosen
     * mode.
     */
    public static class ToolChoice {
        @Nullable
        public AnyToolChoice any;
        
        @Nullable
        public AutoToolChoice auto;
        
        @Nullable
        public SpecificToolChoice tool;
    }
    
    /**
     * Has no members. The empty Any and Auto subclasses carry meaning only through the ToolChoice
     * field that holds them.
     */
    public static abstract class ToolChoiceType {
    }
    
    public static class AnyToolChoice extends ToolChoiceType {
    }

    public static class AutoToolChoice extends ToolChoiceType {
    }

    /**
     * Name of the tool the model is told to use.
     */
    public static class SpecificToolChoice extends ToolChoiceType {
        public String name;
    }
}
