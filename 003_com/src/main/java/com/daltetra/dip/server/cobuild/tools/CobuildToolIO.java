/*
 * Converts tool-call parameters between Gson JSON and typed request objects, and turns tool
 * results back into JSON payloads. A request goes through parseAndValidate: NoInput requests only
 * pass an emptiness check, and every other request must be a JSON object that Jackson maps into
 * the request class before Bean Validation runs on it. Every parameter or serialization failure
 * surfaces as CobuildToolValidationException. The static schema method needs no instance and gives
 * the JSON schema advertised for a request class.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.utils.CobuildValidationErrorFormatter;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.server.cobuild.utils.jackson.GsonDeserializationModule;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CobuildToolIO {

    // Property added to serialized results whose type is annotated with ContainsCustomerData.
    private static final String CONTAINS_RAW_DATA = "containsRawData";

    /**
     * Returns the fixed empty-object schema for NoInput without calling the generator; a null
     * result from pretty-printing is treated as a serialization failure.
     */
    public static String schema(Class<?> requestClass) {
        if (requestClass == NoInput.class) {
            return NO_PARAMETERS_SCHEMA;
        }

        JsonObject schema = JsonSchemaGenerator.generateSchema(requestClass);
        String json = JSON.pretty(schema);
        if (json == null) {
            throw new IllegalStateException("Could not serialize tool schema for " + requestClass.getName());
        }
        return json;
    }

    /**
     * With additionalProperties false and no properties, this schema only accepts an empty object,
     * which matches what parseNoInput allows.
     */
    private static final String NO_PARAMETERS_SCHEMA = """
        {
          "type": "object",
          "properties": {},
          "required": [],
          "additionalProperties": false
        }
        """;
    /**
     * Extra keys in the incoming parameters are dropped rather than rejected, so callers can send
     * fields the request class does not declare.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(new GsonDeserializationModule());
    /**
     * Built once per instance and reused for every validateBean call.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * The order matters: the shape check comes first, then Jackson mapping, then constraint
     * checks, so constraint messages are only produced for parameters that mapped cleanly.
     */
    public <Req> Req parseAndValidate(JsonElement params, Class<Req> requestClass) {
        if (requestClass == NoInput.class) {
            // The cast cannot fail here because requestClass is exactly NoInput.class.
            return requestClass.cast(parseNoInput(params));
        }

        JsonObject paramsObject = requireObjectParameters(params);
        Req request;
        try {
            // The Gson tree is written to a string so that the Jackson mapper can read it.
            request = mapper.readValue(paramsObject.toString(), requestClass);
        } catch (JsonProcessingException e) {
            throw new CobuildToolValidationException("Invalid parameters: " + formatParseError(e));
        }
        validateBean(request);
        return request;
    }

    public CobuildFrontendToBackendPayload.ToolResultPayload success(CobuildBackendToFrontendPayload.ToolCallPayload toolCall, Object result) {
        return new CobuildFrontendToBackendPayload.ToolResultPayload(
            toolCall,
            serializeResult(result));
    }

    /**
     * Accepts null, JSON null or {}; anything else, such as [] or {"x":1}, is rejected.
     */
    private NoInput parseNoInput(JsonElement params) {
        if (params == null || params.isJsonNull()) {
            return new NoInput();
        }
        if (params.isJsonObject() && params.getAsJsonObject().entrySet().isEmpty()) {
            return new NoInput();
        }
        throw new CobuildToolValidationException("This tool does not accept parameters");
    }

    private JsonObject requireObjectParameters(JsonElement params) {
        if (params == null || params.isJsonNull()) {
            throw new CobuildToolValidationException("Missing parameters");
        }
        if (!params.isJsonObject()) {
            throw new CobuildToolValidationException("Invalid parameters: expected an object");
        }
        return params.getAsJsonObject();
    }

    /**
     * Messages are sorted so that output order does not depend on Set iteration; for example,
     * violations "b" and "a" become "Invalid parameters:\n- a\n- b".
     */
    private <Req> void validateBean(Req request) {
        Set<ConstraintViolation<Req>> violations = validator.validate(request);
        if (violations.isEmpty()) {
            return;
        }

        List<String> formattedErrors = violations.stream()
            .map(CobuildValidationErrorFormatter::formatViolationMessage)
            .sorted()
            .toList();
        throw new CobuildToolValidationException("Invalid parameters:\n- " + String.join("\n- ", formattedErrors));
    }

    /**
     * A JsonElement result is returned unchanged, so it never gets the containsRawData flag.
     */
    private JsonElement serializeResult(Object result) {
        if (result == null) {
            return JsonNull.INSTANCE;
        }
        if (result instanceof JsonElement jsonElement) {
            return jsonElement;
        }
        try {
            JsonElement json = JSON.toJsonElement(result);
            if (result.getClass().isAnnotationPresent(ContainsCustomerData.class)) {
                // getAsJsonObject throws if an annotated result serializes to something other than
                // an object, and the catch below reports that as a serialization failure.
                JsonObject obj = json.getAsJsonObject();
                obj.addProperty(CONTAINS_RAW_DATA, true);
                json = obj;
            }
            return json;
        } catch (RuntimeException e) {
            throw new CobuildToolValidationException("Could not serialize tool result: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private String formatParseError(JsonProcessingException exception) {
        return CobuildValidationErrorFormatter.formatParseError(exception);
    }

}
