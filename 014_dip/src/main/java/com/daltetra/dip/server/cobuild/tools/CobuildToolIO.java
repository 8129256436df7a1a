/*
 * Converts cobuild tool input and output between Gson JSON and Java objects. parseAndValidate
 * reads a JSON parameters element into a request bean with a Jackson mapper, then runs Jakarta
 * Bean Validation on it, and reports each problem as a CobuildToolValidationException. NoInput
 * requests take a separate path that accepts only null or an empty object. success wraps a tool
 * result into a ToolResultPayload: it tags results whose class carries ContainsCustomerData, and
 * marks a plain-text content field when the class carries PlainTextResult. schema returns the JSON
 * schema text for a request class, with a fixed empty-object schema for NoInput.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.utils.CobuildValidationErrorFormatter;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.server.cobuild.utils.jackson.GsonDeserializationModule;
import com.daltetra.dip.utils.DKULogger;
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
    /**
     * Property added, with value true, to the serialized result of any class annotated
     * ContainsCustomerData.
     */
    private static final String CONTAINS_RAW_DATA = "containsRawData";
    /**
     * Schema for tools without parameters: an object with no properties and additionalProperties
     * false, so it admits only an empty object.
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
     * Unknown properties are ignored instead of failing the parse, so extra fields in the
     * parameters are dropped and only type mismatches and constraint violations are reported.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(new GsonDeserializationModule());

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Throws IllegalStateException when JSON.pretty yields null, so callers never receive a null
     * schema.
     */
    public static String schema(Class<?> clazz) {
        if (clazz == NoInput.class) {
            return NO_PARAMETERS_SCHEMA;
        }

        JsonObject schema = JsonSchemaGenerator.generateSchema(clazz);
        String serializedSchema = JSON.pretty(schema);
        if (serializedSchema == null) {
            throw new IllegalStateException("Could not serialize tool schema for " + clazz.getName());
        }
        return serializedSchema;
    }

    public <Req> Req parseAndValidate(JsonElement parameters, Class<Req> requestClass) {
        if (requestClass == NoInput.class) {
            // The cast holds because requestClass is NoInput on this branch.
            return requestClass.cast(parseNoInput(parameters));
        }

        JsonObject parametersObject = requireObjectParameters(parameters);
        Req request;
        try {
            // The Gson object is turned back into a string so Jackson can read it into the request
            // class.
            request = mapper.readValue(parametersObject.toString(), requestClass);
        } catch (JsonProcessingException e) {
            throw new CobuildToolValidationException("Invalid parameters: " + formatParseError(e));
        }

        validateBean(request);

        return request;
    }

    /**
     * PlainTextResult adds plainTextContentField only when the named field is a JSON primitive at
     * the top level of an object result. Otherwise the code logs a warning and the payload stays
     * plain JSON. Example: contentField "text" with result {"text":"abc"} marks "text";
     * {"text":{}} only warns.
     */
    public CobuildFrontendToBackendPayload.ToolResultPayload success(CobuildBackendToFrontendPayload.ToolCallPayload payload, Object result) {
        CobuildFrontendToBackendPayload.ToolResultPayload resultPayload = new CobuildFrontendToBackendPayload.ToolResultPayload(payload, serializeResult(result));

        PlainTextResult plainText = result == null ? null : result.getClass().getAnnotation(PlainTextResult.class);
        if (plainText != null) {
            JsonElement content = resultPayload.result.isJsonObject() ?
                resultPayload.result.getAsJsonObject().get(plainText.contentField()) : null;
            if (content != null && content.isJsonPrimitive()) {
                resultPayload.plainTextContentField = plainText.contentField();
            } else {
                logger.warn("Could not find primitive field '%s' in tool result %s; falling back to JSON".formatted(
                    plainText.contentField(), result.getClass().getName()
                ));
            }
        }

        return resultPayload;
    }

    /**
     * Accepts Java null, JSON null or {}; anything else, including [] or {"a":1}, is rejected.
     */
    private NoInput parseNoInput(JsonElement parameters) {
        if (parameters == null || parameters.isJsonNull()) {
            return new NoInput();
        }

        if (parameters.isJsonObject() && parameters.getAsJsonObject().entrySet().isEmpty()) {
            return new NoInput();
        }

        throw new CobuildToolValidationException("This tool does not accept parameters");
    }

    /**
     * Precondition for bean parsing: the parameters must be a non-null JSON object, with separate
     * messages for missing and non-object input.
     */
    private JsonObject requireObjectParameters(JsonElement parameters) {
        if (parameters == null || parameters.isJsonNull()) {
            throw new CobuildToolValidationException("Missing parameters");
        }

        if (!parameters.isJsonObject()) {
            throw new CobuildToolValidationException("Invalid parameters: expected an object");
        }

        return parameters.getAsJsonObject();
    }

    /**
     * Messages are sorted so the text does not depend on Set iteration order. Each message becomes
     * its own "- " line under one header.
     */
    private <Req> void validateBean(Req request) {
        Set<ConstraintViolation<Req>> violations = validator.validate(request);
        if (violations.isEmpty()) {
            return;
        }

        List<String> messages = violations.stream()
            .map(CobuildValidationErrorFormatter::formatViolationMessage)
            .sorted()
            .toList();
        throw new CobuildToolValidationException("Invalid parameters:\n- " + String.join("\n- ", messages));
    }

    private JsonElement serializeResult(Object result) {
        if (result == null) {
            return JsonNull.INSTANCE;
        }

        // JsonElement results pass through unchanged, without the customer-data tag.
        if (result instanceof JsonElement jsonElement) {
            return jsonElement;
        }

        try {
            JsonElement serialized = JSON.toJsonElement(result);
            if (!result.getClass().isAnnotationPresent(ContainsCustomerData.class)) {
                return serialized;
            }
            // For an annotated class the serialized form must be a JSON object; getAsJsonObject on
            // anything else throws a RuntimeException, which is converted below like any other
            // serialization failure.
            JsonObject object = serialized.getAsJsonObject();
            object.addProperty(CONTAINS_RAW_DATA, true);
            return object;
        } catch (RuntimeException e) {
            throw new CobuildToolValidationException("Could not serialize tool result: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private String formatParseError(JsonProcessingException exception) {
        return CobuildValidationErrorFormatter.formatParseError(exception);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.io");
}
