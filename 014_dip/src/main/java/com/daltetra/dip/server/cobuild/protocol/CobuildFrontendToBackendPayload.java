/*
 * Defines the message a frontend sends back to the backend after running a tool the backend asked
 * for. Its constructors copy the run id, request id and tool name from the originating call, so
 * the backend can match the result to that call. The two-argument constructor marks success, and
 * createError marks failure with a message and no result.
 */
package com.daltetra.dip.server.cobuild.protocol;

import com.google.gson.JsonElement;

import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class CobuildFrontendToBackendPayload implements CobuildPayloadWithType {

    public static final class ToolResultPayload extends CobuildFrontendToBackendPayload {
        public static final String TYPE = "tool_result";

        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Success shortcut: ok is true, and error stays null.
         */
        public ToolResultPayload(CobuildBackendToFrontendPayload.ToolCallPayload rq, @Nullable JsonElement result) {
            this(rq, true, result, null);
        }

        public ToolResultPayload(
                CobuildBackendToFrontendPayload.ToolCallPayload rq,
                boolean ok,
                @Nullable JsonElement result,
                @Nullable String error
        ) {
            this.runId = rq.runId;
            this.requestId = rq.requestId;
            this.tool = rq.tool;
            this.ok = ok;
            this.result = result;
            this.error = error;
        }

        /**
         * Held as an instance field so the type tag travels with the other public fields; it
         * always equals TYPE.
         */
        public final String type = TYPE;
        public String runId;
        @Nullable public String requestId;
        @Nullable public String tool;
        public boolean ok;
        @Nullable public JsonElement result;
        @Nullable public String error;
        /**
         * No constructor sets this field, so it stays null unless it is assigned afterwards.
         */
        @Nullable public String plainTextContentField;

        // set locally to retrace all the mutated objects by this tool call.
        transient @Nullable public List<CobuildTaggableObjectChange> updatedObjects;

        public static ToolResultPayload createError(
                CobuildBackendToFrontendPayload.ToolCallPayload payload,
                String errorMessage
        ) {
            return new ToolResultPayload(payload, false, null, errorMessage);
        }
    }
}
