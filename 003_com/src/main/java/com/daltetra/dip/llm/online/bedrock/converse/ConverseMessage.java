/*
 * One chat turn for the Converse API: a role plus a list of content blocks. Each block's kind is
 * shown by which of its nullable fields is set: text, image, tool use or tool result.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

public class ConverseMessage {
    public MessageRole role;
    public List<ContentBlock> content; 

    public enum MessageRole {
        user,
        assistant;
    }
    
    public static class ContentBlock {
        @Nullable
        public String text;
        
        @Nullable
        public ImageBlock image;
        
        @Nullable
        public ToolUseBlock toolUse;
        
        @Nullable
        public ToolResultBlock toolResult;
    }
    
    public static class ImageBlock {
        public ImageFormat format;
        public Source source;
    }

    public static class Source {
        /**
         * The image bytes are held as a String, not as a byte array.
         */
        public String bytes;
    }

    /**
     * The constants are lowercase because an enum serializes as its constant name.
     */
    public enum ImageFormat {
        png,
        jpeg,
        gif,
        webp;
    }
    
    public static class ToolUseBlock {
        public JsonObject input;
        public String name;
        /**
         * A ToolResultBlock with the same toolUseId answers this tool use.
         */
        public String toolUseId;
    }
    
    public static class ToolResultBlock {
        public List<ToolResultContentBlock> content;
        public String toolUseId;
    }

    /**
     * Tool result content is either text or JSON, each in its own nullable field.
     */
    public static class ToolResultContentBlock {
        @Nullable
        public String text;

        @Nullable
        public JsonObject json;
    }
}
