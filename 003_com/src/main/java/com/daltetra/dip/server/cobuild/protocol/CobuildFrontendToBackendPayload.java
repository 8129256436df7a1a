/*
 * Defines payloads sent from the frontend back to the server. ToolResultPayload answers a
 * ToolCallPayload by copying its runId, requestId and tool, and it adds either a result or an
 * error.
 */
package com.daltetra.dip.server.cobuild.protocol;

import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ToolCallPayload;
import com.google.gson.JsonElement;

import java.util.List;

import javax.annotation.Nullable;

public abstract class CobuildFrontendToBackendPayload implements CobuildPayloadWithType {

    public final static class ToolResultPayload extends CobuildFrontendToBackendPayload {
        public final static String TYPE = "tool_result";
        /**
         * Stored as a final instance field as well as returned by getType(), because Gson
         * serializes fields, not methods, so this puts the type string into the JSON.
         */
        public final String type = TYPE;

        public String runId;
        public @Nullable String requestId;
        public @Nullable String tool;
        public boolean ok;
        public @Nullable JsonElement result;
        public @Nullable String error;

        /**
         * Marked transient, so Gson leaves it out of serialized JSON; it exists only on the
         * in-memory object.
         */
        public transient @Nullable List<CobuildTaggableObjectChange> updatedObjects;

        /**
         * Failure form: ok is false, result is null and error is set. The call's ids are copied as
         * in the main constructor.
         */
        public static ToolResultPayload createError(ToolCallPayload request, String error) {
            return new ToolResultPayload(request, false, null, error);
        }

        /**
         * Success form: ok is true and error is null, while result may still be null.
         */
        public ToolResultPayload(ToolCallPayload request, @Nullable JsonElement result) {
            this(request, true, result, null);
        }

        /**
         * request must be non-null because its fields are read directly.
         */
        public ToolResultPayload(ToolCallPayload request, boolean ok, @Nullable JsonElement result, @Nullable String error) {

            this.requestId = request.requestId;
            this.tool = request.tool;
            this.ok = ok;
            this.result = result;
            this.error = error;

            this.runId = request.runId;
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
