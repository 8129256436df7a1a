/*
 * Plain data classes that mirror the JSON body of a Gemini generate-content request.
 * GeminiQueryAdapter builds one instance per call by appending to the lists that start non-null
 * and by filling the nullable parts. A query holds conversation messages made of typed parts,
 * generation settings, tool declarations and an optional tool configuration. The @SerializedName
 * annotations give the JSON keys where a key differs from the Java field name.
 */
package com.daltetra.dip.llm.online.vertex.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class GeminiQuery {
    /**
     * Each message is appended in conversation order; system messages go to systemInstruction
     * instead.
     */
    public List<Message> contents = new ArrayList<>();
    public @Nullable Message systemInstruction;
    public Parameters generationConfig = new Parameters();
    public List<Tool> tools = new ArrayList<>();
    public @Nullable Map<String, String> labels;
    @SerializedName("tool_config")
    public @Nullable ToolConfig toolConfig;

    public static class ToolConfig {
        @SerializedName("function_calling_config")
        public FunctionCallingConfig functionCallingConfig;
        public @Nullable RetrievalConfig retrievalConfig;
    }

    public static class FunctionCallingConfig {
        public @Nullable ToolMode mode;
        @SerializedName("allowed_function_names")
        public @Nullable List<String> allowedFunctions;
    }

    public static class RetrievalConfig {
        public LatLng latLng;
    }

    public static class LatLng {
        public Double latitude;
        public Double longitude;
    }

    public enum ToolMode {
        ANY, AUTO, NONE;
    }

    /**
     * The adapter fills one kind per instance: one Tool holds all function declarations, and a
     * separate Tool holds the web search entry.
     */
    public static class Tool {
        @SerializedName("function_declarations")
        public @Nullable List<FunctionDeclaration> functionDeclarations;
        @SerializedName("googleSearch")
        public @Nullable GoogleSearch googleSearch;
        @SerializedName("enterpriseWebSearch")
        public @Nullable EnterpriseWebSearch enterpriseWebSearch;
    }

    public static class GoogleSearch {
        @SerializedName("exclude_domains")
        public @Nullable List<String> excludeDomains;
    }

    public static class EnterpriseWebSearch {
        @SerializedName("exclude_domains")
        public @Nullable List<String> excludeDomains;
    }

    public static class FunctionDeclaration {
        public String name;
        public @Nullable String description;
        public @Nullable JsonObject parametersJsonSchema;
    }

    public static class InlineData {
        public String mimeType;
        public String data;
    }

    /**
     * Each part built by the adapter carries one kind of content: text, inlineData, functionCall
     * or functionResponse. thoughtSignature is attached to text parts and to function call parts.
     */
    public static class MessagePart {
        public @Nullable Boolean thought;
        public String text;
        public InlineData inlineData;
        public @Nullable FunctionCall functionCall;
        public String thoughtSignature;
        public @Nullable FunctionResponse functionResponse;
    }

    public static class FunctionResponse {
        public @Nullable String id;
        public String name;
        /**
         * Non-JSON tool output is wrapped by the adapter as an object with a single "result"
         * property.
         */
        public JsonObject response;
    }

    public static class FunctionCall {
        public @Nullable String id;
        public String name;
        public @Nullable JsonObject args;
    }

    public static class Message {
        public String role; // enum: "user", "model", "system"
        public List<MessagePart> parts = new ArrayList<>();
    }

    public static class Parameters {
        public @Nullable Double temperature;
        public @Nullable Integer topK;
        public @Nullable Double topP;
        public @Nullable Integer candidateCount;
        public @Nullable Integer seed;
        public @Nullable Integer maxOutputTokens;
        public @Nullable Double presencePenalty;
        public @Nullable Double frequencyPenalty;
        public @Nullable List<String> stopSequences;
        public @Nullable String responseMimeType;
        public @Nullable List<String> responseModalities;
        public @Nullable ImageConfig imageConfig;
        /**
         * Holds the schema after JSONSchemaCompatibilityEnhancer has processed it, paired with
         * responseMimeType "application/json".
         */
        public @Nullable JsonObject responseSchema;
        public @Nullable ThinkingConfig thinkingConfig;
    }

    public static class ImageConfig {
        public @Nullable String aspectRatio;
        public @Nullable String imageSize;
    }

    public static class ThinkingConfig {
        /**
         * Primitive, so it is false unless set, even when a budget or level is given.
         */
        public boolean includeThoughts;
        public @Nullable Integer thinkingBudget; //  0 <--- DISABLED, -1 <--- DYNAMIC, N <--- thinking token budget
        /**
         * The adapter sets either this or thinkingBudget, depending on the model's thinking
         * profile, never both.
         */
        public @Nullable String thinkingLevel;
    }

}
