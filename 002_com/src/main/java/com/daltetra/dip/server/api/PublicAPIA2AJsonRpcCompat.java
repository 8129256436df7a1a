/*
 * Parses a raw JSON-RPC request into a light envelope and, for methods of the A2A 0.3 protocol,
 * into the matching typed 0.3 request. parseJsonRpcEnvelope checks the top-level object, the
 * method and the id, and flags whether the method is one of the fixed ten 0.3 method names.
 * Callers can choose a path with that flag or the isLegacy checks, then pass the envelope to
 * parseV03Request, which parses the whole root object again with the 0.3 JSON utility. Parsing
 * failures surface as JsonProcessingException.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dss.shadeliba2a.com.google.gson.JsonElement;
import com.daltetra.dss.shadeliba2a.com.google.gson.JsonObject;
import com.daltetra.dss.shadeliba2a.com.google.gson.JsonParser;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonProcessingException_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonUtil_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.CancelTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.DeleteTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetAuthenticatedExtendedCardRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.JSONRPCMessage_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.ListTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendStreamingMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskResubscriptionRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.JsonProcessingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.MethodNotFoundJsonMappingException;

import java.util.Set;

final class PublicAPIA2AJsonRpcCompat {

    /**
     * Built once at class load; Set.of returns an immutable set, so it is shared by all calls
     * without copying.
     */
    private static final Set<String> V03_JSON_RPC_METHODS = buildV03JsonRpcMethods();

    private PublicAPIA2AJsonRpcCompat() {
    }

    /**
     * Checks run in order: a non-object root, then a missing or non-primitive method, then an
     * array or object id, each failing with its own message.
     */
    static JsonRpcEnvelope parseJsonRpcEnvelope(String rawRequest) throws JsonProcessingException {
        try {
            JsonElement rootElement = JsonParser.parseString(rawRequest);
            if (rootElement == null || !rootElement.isJsonObject()) {
                throw new JsonProcessingException("Invalid JSON-RPC request: top-level JSON object required");
            }
            JsonObject rootObject = rootElement.getAsJsonObject();
            JsonElement methodElement = rootObject.get("method");
            // A numeric or boolean method passes this check and is read as text by getAsString,
            // e.g. 5 becomes "5", which then matches no known method name.
            if (methodElement == null || !methodElement.isJsonPrimitive()) {
                throw new JsonProcessingException("Invalid JSON-RPC request: missing or invalid 'method' field");
            }
            JsonElement idElement = rootObject.get("id");
            // Strings, numbers, booleans and null are accepted; an absent id and a JSON null id
            // both leave id as null below.
            if (idElement != null && !idElement.isJsonNull() && !idElement.isJsonPrimitive()) {
                throw new JsonProcessingException("Invalid JSON-RPC request: 'id' must be a string, number, boolean, or null");
            }
            String method = methodElement.getAsString();
            Object id = null;
            if (idElement != null && !idElement.isJsonNull()) {
                // Keeps the id's JSON type, so an id of 7 stays a Number rather than the string
                // "7" and can be echoed back with the same type.
                if (idElement.getAsJsonPrimitive().isNumber()) {
                    id = idElement.getAsNumber();
                } else if (idElement.getAsJsonPrimitive().isBoolean()) {
                    id = idElement.getAsBoolean();
                } else {
                    id = idElement.getAsString();
                }
            }
            return new JsonRpcEnvelope(rootObject, id, method, isV03JsonRpcMethod(method));
        } catch (RuntimeException e) {
            throw new JsonProcessingException("Invalid JSON-RPC request: " + e.getMessage());
        }
    }

    static boolean isV03JsonRpcMethod(String method) {
        // Set.of collections throw on contains(null), so a null method is answered false here
        // instead.
        if (method == null) return false;
        /* Methods list compat of A2A 0.3 protocol */
        return V03_JSON_RPC_METHODS.contains(method);
    }

    static boolean isLegacyAgentCardMethod(String method) {
        if (method == null) return false;
        // Only the exact name "agent/card" matches; it is not in the 0.3 set, so parseV03Request
        // rejects it.
        return "agent/card".equals(method);
    }

    static boolean isLegacyJsonRpcMethod(String method) {
        return isV03JsonRpcMethod(method) || isLegacyAgentCardMethod(method);
    }

    /**
     * Each case matches one entry of the method set, so an envelope whose flag is true always
     * reaches a typed case; any other method, including "agent/card", fails with a
     * method-not-found error that carries the request id.
     */
    static JSONRPCMessage_v0_3 parseV03Request(JsonRpcEnvelope envelope)
            throws JsonProcessingException {
        return switch (envelope.method) {
            case "message/send" ->
                    parseV03Payload(envelope, SendMessageRequest_v0_3.class);
            case "message/stream" ->
                    parseV03Payload(envelope, SendStreamingMessageRequest_v0_3.class);
            case "tasks/get" ->
                    parseV03Payload(envelope, GetTaskRequest_v0_3.class);
            case "tasks/cancel" ->
                    parseV03Payload(envelope, CancelTaskRequest_v0_3.class);
            case "tasks/resubscribe" ->
                    parseV03Payload(envelope, TaskResubscriptionRequest_v0_3.class);
            case "tasks/pushNotificationConfig/set" ->
                    parseV03Payload(envelope, SetTaskPushNotificationConfigRequest_v0_3.class);
            case "tasks/pushNotificationConfig/get" ->
                    parseV03Payload(envelope, GetTaskPushNotificationConfigRequest_v0_3.class);
            case "tasks/pushNotificationConfig/list" ->
                    parseV03Payload(envelope, ListTaskPushNotificationConfigRequest_v0_3.class);
            case "tasks/pushNotificationConfig/delete" ->
                    parseV03Payload(envelope, DeleteTaskPushNotificationConfigRequest_v0_3.class);
            case "agent/getAuthenticatedExtendedCard" ->
                    parseV03Payload(envelope, GetAuthenticatedExtendedCardRequest_v0_3.class);
            default ->
                    throw new MethodNotFoundJsonMappingException("Unsupported JSON-RPC method: '" + envelope.method + "'", envelope.id);
        };
    }

    private static <T> T parseV03Payload(JsonRpcEnvelope envelope, Class<T> payloadClass) throws JsonProcessingException {
        try {
            // The whole request, with jsonrpc, id and params, is turned back into text and parsed
            // by the 0.3 utility; its own exception is rewrapped with the cause kept.
            return JsonUtil_v0_3
                    .fromJson(envelope.rootObject.toString(), payloadClass);
        } catch (JsonProcessingException_v0_3 e) {
            throw new JsonProcessingException("Invalid v0.3 JSON-RPC request: " + e.getMessage(), e);
        }
    }

    private static Set<String> buildV03JsonRpcMethods() {
        return Set.of(
                "message/send",
                "message/stream",
                "tasks/get",
                "tasks/cancel",
                "tasks/resubscribe",
                "tasks/pushNotificationConfig/set",
                "tasks/pushNotificationConfig/get",
                "tasks/pushNotificationConfig/list",
                "tasks/pushNotificationConfig/delete",
                "agent/getAuthenticatedExtendedCard"
        );
    }

    /**
     * Holder passed from parseJsonRpcEnvelope to parseV03Request; id is null for an absent or JSON
     * null id, otherwise a Number, Boolean or String, and isV03Method is fixed at parse time from
     * the method set.
     */
    static final class JsonRpcEnvelope {
        final JsonObject rootObject;
        final Object id;
        final String method;
        final boolean isV03Method;

        JsonRpcEnvelope(JsonObject rootObject, Object id, String method, boolean isV03Method) {
            this.rootObject = rootObject;
            this.id = id;
            this.method = method;
            this.isV03Method = isV03Method;
        }
    }
}
