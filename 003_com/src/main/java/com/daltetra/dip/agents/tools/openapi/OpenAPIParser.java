/*
 * Turns the text of an OpenAPI 3.x or Swagger 2.0 document, JSON or YAML, into a list of operation
 * specs, each with a method, a normalised path, a sub-tool name, parameters and an optional JSON
 * request body. parseOperations checks the declared version and parses the text, converting
 * Swagger 2.0 to the OpenAPI 3 model. It then hands each GET, POST, PUT, DELETE and PATCH
 * operation to addOperation, which either accepts a spec or records why it was rejected.
 * finalizeOperations makes sub-tool names unique. Schemas are converted recursively by
 * convertSchemaInternal into JsonSchemaElement trees with rendered descriptions, which
 * annotateSchemaForFillQuery then prefixes with location and required or optional wording.
 */
package com.daltetra.dip.agents.tools.openapi;

import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.converter.SwaggerConverter;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class OpenAPIParser {

    /**
     * Limits how many $ref hops convertSchemaInternal follows. Depth grows only when a $ref is
     * resolved; properties, items and composed members reuse the current depth. So a schema that
     * refers back to itself ends, after eight hops, in a string fallback instead of recursing
     * without end.
     */
    private static final int MAX_SCHEMA_REFERENCE_DEPTH = 8;
    /**
     * Captures the text between braces in a path template; it may contain neither '}' nor '/'. For
     * "/users/{id}/items/{itemId}" the groups are "id" and "itemId".
     */
    private static final Pattern PATH_VARIABLE_PATTERN = Pattern.compile("\\{([^}/]+)\\}");
    /**
     * Multiline match for an "openapi:" or "swagger:" line. Group 1 is the key and group 2 the
     * value, without quotes or a trailing # comment. Leading whitespace is allowed, so indented
     * keys also match. For the line `openapi: "3.0.1"  # main`, group 2 is `3.0.1` plus any
     * spaces, which the caller trims.
     */
    private static final Pattern YAML_VERSION_PATTERN = Pattern.compile(
            "(?m)^\\s*(openapi|swagger)\\s*:\\s*[\"']?([^\"'\\n#]+)[\"']?\\s*(?:#.*)?$");

    /**
     * Returns the accepted operations in the iteration order of the parsed paths, with the methods
     * of each path in the order GET, POST, PUT, DELETE, PATCH. Throws IllegalArgumentException on
     * blank text, an unsupported version, a parse failure, or when no operation is accepted.
     */
    public static List<OpenAPIDef.OpenAPIOperationSpec> parseOperations(String specContent) {
		if (StringUtils.isBlank(specContent)) {
			throw new IllegalArgumentException("OpenAPI specification is missing or is not a valid JSON/YAML document.");
		}

		// JSON text yields an object, so its version fields are read directly. For YAML this is
		// null, and the regex scan over the raw text supplies the versions instead.
		JsonObject specObject = tryParseJsonObject(specContent);
		String declaredVersion = specObject != null && specObject.has("openapi") && specObject.get("openapi").isJsonPrimitive()
				? specObject.get("openapi").getAsString()
				: extractYamlVersion(specContent, "openapi");
		String declaredSwaggerVersion = specObject != null && specObject.has("swagger") && specObject.get("swagger").isJsonPrimitive()
				? specObject.get("swagger").getAsString()
				: extractYamlVersion(specContent, "swagger");
		// Accepts any openapi value starting with "3." (for example "3.1.0") or a swagger value of
		// exactly "2.0"; a swagger value of "2" is rejected. The error names the openapi value
		// first, then the swagger value, then "no version field".
		if (!StringUtils.startsWith(declaredVersion, "3.") && !"2.0".equals(declaredSwaggerVersion)) {
			throw new IllegalArgumentException("Unsupported OpenAPI version. Supported versions are OpenAPI 3.x and Swagger 2.0, but found: "
					+ (StringUtils.isNotBlank(declaredVersion)
							? ("openapi=" + declaredVersion)
							: StringUtils.isNotBlank(declaredSwaggerVersion)
									? ("swagger=" + declaredSwaggerVersion)
									: "no version field"));
		}

		// This flag depends only on the swagger key, so a document that declares swagger "2.0"
		// takes the converter route even if it also declares an openapi value.
		boolean isSwagger2 = "2.0".equals(declaredSwaggerVersion);
		SwaggerParseResult result = isSwagger2 ? new SwaggerConverter().readContents(specContent, null, null)
				: new OpenAPIV3Parser().readContents(specContent, null, null);
		// A missing model is fatal; any parser messages are joined with commas into the exception
		// text.
		if (result == null || result.getOpenAPI() == null) {
			String messages = result != null && result.getMessages() != null
					? String.join(", ", result.getMessages())
					: "Unknown parsing error.";
			throw new IllegalArgumentException("Invalid OpenAPI document. Failed to parse: " + messages);
		}

		OpenAPI openAPI = result.getOpenAPI();
		List<OpenAPIDef.OpenAPIOperationSpec> operations = new ArrayList<>();
		// Collects "METHOD /path: reason" entries, which are used only to explain the failure when
		// no operation is accepted.
		List<String> rejectedOperations = new ArrayList<>();

		if (openAPI.getPaths() != null) {
			for (Map.Entry<String, PathItem> entry : openAPI.getPaths().entrySet()) {
				PathItem pathItem = entry.getValue();
				if (pathItem == null) {
					continue;
				}

				// Only these five methods are examined. Operations under any other method are
				// neither added nor recorded as rejected.
				addOperation(operations, rejectedOperations, openAPI, pathItem, entry.getKey(), "GET", pathItem.getGet(), isSwagger2);
				addOperation(operations, rejectedOperations, openAPI, pathItem, entry.getKey(), "POST", pathItem.getPost(), isSwagger2);
				addOperation(operations, rejectedOperations, openAPI, pathItem, entry.getKey(), "PUT", pathItem.getPut(), isSwagger2);
				addOperation(operations, rejectedOperations, openAPI, pathItem, entry.getKey(), "DELETE", pathItem.getDelete(), isSwagger2);
				addOperation(operations, rejectedOperations, openAPI, pathItem, entry.getKey(), "PATCH", pathItem.getPatch(), isSwagger2);
			}
		}

		return finalizeOperations(operations, rejectedOperations);
	}

	/**
	 * Gson either throws on YAML text or returns a non-object element; both cases give null, which
	 * sends the caller to the regex fallback.
	 */
	private static JsonObject tryParseJsonObject(String specContent) {
		try {
			JsonElement parsed = JsonParser.parseString(specContent);
			return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the trimmed value of the first matching line whose key equals the requested one, or
	 * null when none matches. For example, "swagger: '2.0'" gives "2.0".
	 */
	private static String extractYamlVersion(String specContent, String key) {
		Matcher matcher = YAML_VERSION_PATTERN.matcher(specContent);
		while (matcher.find()) {
			if (key.equals(matcher.group(1))) {
				return matcher.group(2).trim();
			}
		}
		return null;
	}

	/**
	 * When nothing was accepted, throws with at most five distinct rejection entries. Otherwise it
	 * makes sub-tool names unique and renames the specs in place.
	 */
	private static List<OpenAPIDef.OpenAPIOperationSpec> finalizeOperations(List<OpenAPIDef.OpenAPIOperationSpec> operations,
			List<String> rejectedOperations) {
		if (operations.isEmpty()) {
			List<String> details = new ArrayList<>();
			for (String rejectedOperation : rejectedOperations) {
				if (!details.contains(rejectedOperation)) {
					details.add(rejectedOperation);
				}
				// The check comes after the add, so the loop stops as soon as five distinct
				// entries are held. Repeated entries do not count toward the limit.
				if (details.size() == 5) {
					break;
				}
			}
			throw new IllegalArgumentException(rejectedOperations.isEmpty()
					? "No operations were found in the OpenAPI specification."
					: "No supported OpenAPI operations found. " + String.join("; ", details));
		}

		// Counts how often each sub-tool name occurs; the counts decide which operations need
		// method/path names.
		Map<String, Integer> occurrences = new LinkedHashMap<>();
		for (OpenAPIDef.OpenAPIOperationSpec operation : operations) {
			occurrences.put(operation.subtoolName, occurrences.getOrDefault(operation.subtoolName, 0) + 1);
		}

		// Clashing names fall back to method/path based names, then get numeric suffixes
		Set<String> used = new LinkedHashSet<>();
		for (OpenAPIDef.OpenAPIOperationSpec operation : operations) {
			// Every holder of a shared name is renamed, including the first one, while unique
			// names are kept. If a derived name still equals one already used, the later operation
			// gets "_2", then "_3" and so on. For example, two operations named "list" on GET /a
			// and GET /b both take names built from their method and path.
			String baseName = occurrences.get(operation.subtoolName) > 1
					? buildFallbackSubtoolName(operation.method, operation.pathTemplate)
					: operation.subtoolName;
			String candidate = baseName;
			int suffix = 2;
			while (!used.add(candidate)) {
				candidate = baseName + "_" + suffix;
				suffix++;
			}
			operation.subtoolName = candidate;
		}

		return operations;
	}

	/**
	 * Builds a spec, then runs checks in a fixed order. The first failure sets unsupportedReason,
	 * and every later step tests for null before it runs, so each rejected operation records
	 * exactly one reason.
	 */
	private static void addOperation(List<OpenAPIDef.OpenAPIOperationSpec> operations, List<String> rejectedOperations, OpenAPI openAPI,
			PathItem pathItem, String pathTemplate, String method, Operation operation, boolean isSwagger2) {
		if (operation == null) {
			return;
		}

		OpenAPIDef.OpenAPIOperationSpec spec = new OpenAPIDef.OpenAPIOperationSpec();
		spec.method = method;
		// A blank path becomes "/", and a missing leading slash is added, so "pets" becomes
		// "/pets". The operation key and the path-variable scan both use this normalised form.
		spec.pathTemplate = StringUtils.isBlank(pathTemplate) ? "/" : (pathTemplate.startsWith("/") ? pathTemplate : "/" + pathTemplate);
		spec.operationKey = OpenAPITool.buildOperationKey(spec.method, spec.pathTemplate);
		spec.summary = operation.getSummary();
		spec.description = operation.getDescription();
		String operationId = operation.getOperationId();
		// The operationId, sanitised, is preferred; without one, the name is derived from the
		// method and the normalised path.
		spec.subtoolName = StringUtils.isNotBlank(operationId)
				? OpenAPITool.sanitiseSubtoolName(operationId)
				: buildFallbackSubtoolName(method, spec.pathTemplate);
		spec.tags = operation.getTags();

		String unsupportedReason = null;
		Matcher pathVariableMatcher = PATH_VARIABLE_PATTERN.matcher(spec.pathTemplate);
		while (pathVariableMatcher.find()) {
			spec.pathVariableNames.add(pathVariableMatcher.group(1));
		}

		// Keys have the form "in:name". Operation-level parameters are added after path-level
		// ones, so an operation parameter replaces a path parameter with the same location and
		// name while keeping the earlier map position.
		Map<String, Parameter> effectiveParameters = new LinkedHashMap<>();
		List<Parameter> candidateParameters = new ArrayList<>();
		if (pathItem.getParameters() != null) {
			candidateParameters.addAll(pathItem.getParameters());
		}
		if (operation.getParameters() != null) {
			candidateParameters.addAll(operation.getParameters());
		}

		for (Parameter candidate : candidateParameters) {
			Parameter resolved = candidate;
			if (resolved == null) {
				continue;
			}
			// Only local references under #/components/parameters/ can resolve. Any other $ref
			// form leaves the name null, and the operation is then rejected as unresolved.
			if (StringUtils.isNotBlank(resolved.get$ref())) {
				String parameterName = resolved.get$ref().startsWith("#/components/parameters/")
						? resolved.get$ref().substring("#/components/parameters/".length())
						: null;
				Components components = openAPI.getComponents();
				resolved = components != null && components.getParameters() != null && parameterName != null
						? components.getParameters().get(parameterName)
						: null;
			}
			// An unresolved reference ends collection. The validation loop below tests
			// unsupportedReason first, so no parameters are added to the spec.
			if (resolved == null) {
				unsupportedReason = "A parameter reference could not be resolved.";
				break;
			}
			effectiveParameters.put((resolved.getIn() == null ? "" : resolved.getIn())
					+ ":" + (resolved.getName() == null ? "" : resolved.getName()), resolved);
		}

		for (Parameter parameter : effectiveParameters.values()) {
			if (unsupportedReason != null) {
				break;
			}
			if (parameter.getContent() != null && !parameter.getContent().isEmpty()) {
				unsupportedReason = "Parameters using 'content' are not supported in phase 1.";
				break;
			}
			String location = parameter.getIn();
			// Only path, query and header parameters are accepted; cookie parameters and a missing
			// location are rejected, the latter showing as 'null' in the message.
			if (!"path".equals(location) && !"query".equals(location) && !"header".equals(location)) {
				unsupportedReason = "Unsupported parameter location '" + location + "'.";
				break;
			}
			if (StringUtils.isBlank(parameter.getName())) {
				unsupportedReason = "A " + location + " parameter is missing a name.";
				break;
			}
			// A declared path parameter must appear as a {name} in the template. A template
			// variable with no declared parameter is not checked here.
			if ("path".equals(location) && !spec.pathVariableNames.contains(parameter.getName())) {
				unsupportedReason = "Path parameter '" + parameter.getName() + "' does not match a path variable.";
				break;
			}
			if ("header".equals(location) && OpenAPITool.isBlockedHeaderName(parameter.getName())) {
				unsupportedReason = "Header parameter '" + parameter.getName() + "' is not allowed.";
				break;
			}

            OpenAPIDef.OpenAPIParameterSpec parameterSpec = new OpenAPIDef.OpenAPIParameterSpec();
            parameterSpec.name = parameter.getName();
            parameterSpec.in = location;
            // Path parameters are always required, whatever the document declares; other
            // parameters are required only when explicitly marked true.
            parameterSpec.required = "path".equals(location) || Boolean.TRUE.equals(parameter.getRequired());
            parameterSpec.explode = parameter.getExplode();

            String style = parameter.getStyle() == null ? null : parameter.getStyle().toString();
            // Only the default style per location passes: form for query, simple for path and
            // header. The comparison ignores case, and an absent style is accepted.
            String supportedStyle = "query".equals(location) ? "form" : "simple";
            if (StringUtils.isNotBlank(style) && !supportedStyle.equalsIgnoreCase(style)) {
                unsupportedReason = "Parameter '" + parameterSpec.name + "' uses unsupported " + location
                        + " style '" + style + "'. Only '" + supportedStyle + "' is supported.";
                break;
            }
            if (Boolean.TRUE.equals(parameter.getAllowReserved())) {
                unsupportedReason = "Parameter '" + parameterSpec.name + "' uses unsupported allowReserved=true.";
                break;
            }

            // The parameter's own description and examples take precedence over those of its
            // schema.
            parameterSpec.schema = convertSchema(openAPI, parameter.getSchema(), parameter.getDescription(),
                    parameter.getExample(), parameter.getExamples());
            // Produces a prefix such as "Query parameter. Required." ahead of the rendered schema
            // text. The spec description is copied afterwards, so it matches the annotated schema.
            annotateSchemaForFillQuery(parameterSpec.schema, StringUtils.capitalize(location) + " parameter", parameterSpec.required);
            parameterSpec.description = parameterSpec.schema.description;
            spec.parameters.add(parameterSpec);
		}

        RequestBody requestBody = operation.getRequestBody();
        // Resolves a body reference only under #/components/requestBodies/. The resolution is
        // skipped when a parameter has already failed.
        boolean observedRequestBodyRef = requestBody != null && StringUtils.isNotBlank(requestBody.get$ref());
        if (unsupportedReason == null && observedRequestBodyRef) {
            String requestBodyName = requestBody.get$ref().startsWith("#/components/requestBodies/")
                    ? requestBody.get$ref().substring("#/components/requestBodies/".length())
                    : null;
            Components components = openAPI.getComponents();
            requestBody = components != null && components.getRequestBodies() != null && requestBodyName != null
                    ? components.getRequestBodies().get(requestBodyName)
                    : null;
            if (requestBody == null) {
                unsupportedReason = "The request body reference could not be resolved.";
            }
        }
		if (unsupportedReason == null && requestBody != null) {
            Content content = requestBody.getContent();
            if (content != null && !content.isEmpty()) {
                String selectedContentType = null;
                MediaType selectedMediaType = null;
				if (content.containsKey("application/json")) {
					selectedContentType = "application/json";
					selectedMediaType = content.get(selectedContentType);
				} else {
                    for (Map.Entry<String, MediaType> mediaTypeEntry : content.entrySet()) {
                        if (StringUtils.endsWithIgnoreCase(mediaTypeEntry.getKey(), "+json")) {
                            selectedContentType = mediaTypeEntry.getKey();
                            selectedMediaType = mediaTypeEntry.getValue();
                            break;
                        }
                    }
				}

                if (selectedMediaType == null && isSwagger2 && content.containsKey("*/*")) {
                    selectedContentType = "application/json";
                    selectedMediaType = content.get("*/*");
                }

                if (selectedMediaType == null) {
					unsupportedReason = "Only JSON-compatible request bodies are supported in phase 1.";
				} else {
                    spec.requestBody = new OpenAPIDef.OpenAPIResolvedSchema();
                    spec.requestBody.contentType = selectedContentType;
                    spec.requestBody.required = Boolean.TRUE.equals(requestBody.getRequired());
                    spec.requestBody.schema = convertSchema(openAPI, selectedMediaType.getSchema(), requestBody.getDescription(),
							selectedMediaType.getExample(), selectedMediaType.getExamples());
                    annotateSchemaForFillQuery(spec.requestBody.schema, "Request body", spec.requestBody.required);
                    spec.requestBody.description = spec.requestBody.schema.description;
				}
			} else if (isSwagger2) {
                spec.requestBody = new OpenAPIDef.OpenAPIResolvedSchema();
                spec.requestBody.contentType = "application/json";
                spec.requestBody.required = Boolean.TRUE.equals(requestBody.getRequired());
                spec.requestBody.schema = JsonSchemaElement.object(
                        "Request body. Fallback: Swagger 2.0 body content was converted without an explicit media type.");
                annotateSchemaForFillQuery(spec.requestBody.schema, "Request body", spec.requestBody.required);
                spec.requestBody.description = spec.requestBody.schema.description;
			} else {
				unsupportedReason = "Request bodies without content are not supported in phase 1.";
			}
		}

		// Rejected operations are recorded and never added, so the spec built so far is discarded.
		if (unsupportedReason != null) {
			rejectedOperations.add(spec.method + " " + spec.pathTemplate + ": " + unsupportedReason);
			return;
		}

		operations.add(spec);
	}

	/**
	 * Strips braces, turns each run of other non-alphanumeric characters into "_", then collapses
	 * and trims underscores. For example, GET and "/users/{id}/orders" pass through
	 * "GET__users_id_orders" to "GET_users_id_orders" before sanitising.
	 */
	private static String buildFallbackSubtoolName(String method, String pathTemplate) {
		return OpenAPITool.sanitiseSubtoolName((method + "_" + pathTemplate)
				.replaceAll("\\{", "")
				.replaceAll("\\}", "")
				.replaceAll("[^A-Za-z0-9_]+", "_")
				.replaceAll("_+", "_")
				.replaceAll("^_", "")
				.replaceAll("_$", ""));
	}

    private static JsonSchemaElement convertSchema(OpenAPI openAPI, Schema<?> schema, String descriptionOverride) {
        return convertSchema(openAPI, schema, descriptionOverride, null, null);
    }

    /**
     * Entry point for a top-level schema: starts at depth 0 and keeps only the node, dropping the
     * base description.
     */
    private static JsonSchemaElement convertSchema(OpenAPI openAPI, Schema<?> schema, String descriptionOverride, Object example, Map<String, Example> examples) {
        return convertSchemaInternal(openAPI, schema, descriptionOverride, example, examples, 0).schema;
    }

    /**
     * Used for properties, items, additionalProperties and composed members; it keeps the caller's
     * depth, because only $ref resolution counts toward the limit.
     */
    private static JsonSchemaElement convertSchema(OpenAPI openAPI, Schema<?> schema, String descriptionOverride, int depth) {
        return convertSchemaInternal(openAPI, schema, descriptionOverride, null, null, depth).schema;
    }

    /**
     * Works in stages: description choice, null fallback, $ref resolution, type selection,
     * object/array/scalar shaping, composition, enum, metadata, examples, and finally description
     * rendering. It returns the base description alongside the node so that a referencing schema
     * can inherit the text without the rendered "Nullable." or "Format:" suffixes.
     */
    private static ConvertedSchema convertSchemaInternal(OpenAPI openAPI, Schema<?> schema, String descriptionOverride, Object example, Map<String, Example> examples, int depth) {
        // The caller's override wins over the schema's own description. For a $ref, the referenced
        // schema's base description is used only if both of these are blank.
        String effectiveDescription = StringUtils.isNotBlank(descriptionOverride)
                ? descriptionOverride
                : schema != null ? schema.getDescription() : null;

        // A missing schema becomes a string whose description notes the fallback, appended after
        // any override text.
        if (schema == null) {
			JsonSchemaElement fallback = JsonSchemaElement.string(null);
            String description = effectiveDescription == null
					? "Fallback: schema is not specified."
					: effectiveDescription + " Fallback: schema is not specified.";
            renderSchemaDescription(fallback, description);
            return new ConvertedSchema(fallback, description);
		}

		JsonSchemaElement converted = null;

        if (StringUtils.isNotBlank(schema.get$ref())) {
            // Once the limit is reached, the reference is not followed. The node keeps this
            // schema's own metadata and examples but becomes a string.
            if (depth >= MAX_SCHEMA_REFERENCE_DEPTH) {
                String description = effectiveDescription == null
                        ? "Fallback: schema reference depth exceeds the maximum of " + MAX_SCHEMA_REFERENCE_DEPTH + "."
                        : effectiveDescription + " Fallback: schema reference depth exceeds the maximum of " + MAX_SCHEMA_REFERENCE_DEPTH + ".";
                converted = JsonSchemaElement.string(null);
                applySchemaMetadata(schema, converted);
                applyExampleOverrides(converted, example, examples);
                renderSchemaDescription(converted, description);
                return new ConvertedSchema(converted, description);
            }
			String schemaName = schema.get$ref().startsWith("#/components/schemas/")
					? schema.get$ref().substring("#/components/schemas/".length())
					: null;
			Components components = openAPI.getComponents();
			Schema<?> resolved = components != null && components.getSchemas() != null && schemaName != null
					? components.getSchemas().get(schemaName)
					: null;
			// An unresolvable or non-local reference falls back to an object when sibling keywords
			// look object-like, and to a string otherwise.
			if (resolved == null) {
				boolean objectLike = "object".equals(schema.getType()) || schema.getProperties() != null || schema.getAdditionalProperties() != null;
                String description = effectiveDescription == null
						? "Fallback: schema reference could not be resolved."
						: effectiveDescription + " Fallback: schema reference could not be resolved.";
                converted = objectLike ? JsonSchemaElement.object(null) : JsonSchemaElement.string(null);
                applySchemaMetadata(schema, converted);
                applyExampleOverrides(converted, example, examples);
                renderSchemaDescription(converted, description);
                return new ConvertedSchema(converted, description);
			}
            // The target is converted with depth + 1 and without overrides. Its node becomes the
            // starting point that this schema's own keywords are layered onto below.
            ConvertedSchema referenced = convertSchemaInternal(openAPI, resolved, null, null, null, depth + 1);
            converted = referenced.schema;
            if (StringUtils.isBlank(effectiveDescription)) {
                effectiveDescription = referenced.baseDescription;
            }
		}

        // Handles OpenAPI 3.1 type sets. "null" is dropped here and becomes nullable in
        // applySchemaMetadata. One remaining type becomes the effective type, so ["string","null"]
        // yields a nullable string. Several types become an anyOf of bare types, so
        // ["string","integer"] yields anyOf [string, integer], unless a $ref already supplied the
        // node.
        Set<String> schemaTypes = schema.getTypes();
        String effectiveType = schema.getType();
        if (StringUtils.isBlank(effectiveType) && schemaTypes != null) {
            List<String> nonNullTypes = new ArrayList<>();
            for (String type : schemaTypes) {
                if (!"null".equals(type)) {
                    nonNullTypes.add(type);
                }
            }
            if (nonNullTypes.size() == 1) {
                effectiveType = nonNullTypes.get(0);
            } else if (nonNullTypes.size() > 1 && converted == null) {
                converted = new JsonSchemaElement();
                converted.anyOf = new ArrayList<>();
                for (String type : nonNullTypes) {
                    converted.anyOf.add(schemaForType(type));
                }
            }
        }

        // Properties or additionalProperties mark a schema as an object even without a declared
        // type.
        boolean objectLike = "object".equals(effectiveType) || schema.getProperties() != null || schema.getAdditionalProperties() != null;
        if (objectLike) {
			// A node of another type taken from a $ref, such as a string, is left as it is, and
			// the property merging below is skipped for it.
			if (converted == null || converted.type == null) {
                converted = JsonSchemaElement.object(null);
            } else if (converted.type == JsonSchemaElement.Type.object && converted.properties == null) {
                converted.properties = new LinkedHashMap<>();
			}
            if (converted.type == JsonSchemaElement.Type.object) {
                if (schema.getProperties() != null) {
                    for (Map.Entry<String, ?> entry : schema.getProperties().entrySet()) {
                        Schema<?> propertySchema = entry.getValue() instanceof Schema<?> ? (Schema<?>) entry.getValue() : null;
                        converted.properties.put(entry.getKey(), convertSchema(openAPI, propertySchema, null, depth));
                    }
                }
                if (schema.getRequired() != null && !schema.getRequired().isEmpty()) {
                    // Merges required names with any inherited from a $ref target, keeping
                    // first-seen order and dropping duplicates.
                    Set<String> required = converted.required == null ? new LinkedHashSet<>() : new LinkedHashSet<>(converted.required);
                    required.addAll(schema.getRequired());
                    converted.required = new ArrayList<>(required);
                }
                if (schema.getAdditionalProperties() != null) {
                    Object additionalProperties = schema.getAdditionalProperties();
                    // A schema value is converted and serialised to a JsonElement. A non-schema
                    // value, such as a Boolean, goes through toJsonElementSafe.
                    converted.additionalProperties = additionalProperties instanceof Schema<?>
                            ? JSON.toJsonElement(convertSchema(openAPI, (Schema<?>) additionalProperties, null, depth))
                            : toJsonElementSafe(additionalProperties);
                }
            }
        } else if (schema instanceof ArraySchema || "array".equals(effectiveType)) {
            // For a node taken from a $ref that is already an array, items are replaced only when
            // this schema declares its own items; minItems and uniqueItems are always copied from
            // this schema.
            Schema<?> items = schema.getItems();
            if (converted == null || converted.type == null) {
                converted = JsonSchemaElement.complexArray(null, convertSchema(openAPI, items, null, depth));
            } else if (converted.type == JsonSchemaElement.Type.array && items != null) {
                converted.items = convertSchema(openAPI, items, null, depth);
            }
            converted.minItems = schema.getMinItems();
            converted.uniqueItems = schema.getUniqueItems();
        } else if (StringUtils.isNotBlank(effectiveType) && converted == null) {
            converted = schemaForType(effectiveType);
            // An unrecognised type name, for example "foo", is mapped to a string. A note is added
            // only when no other description exists.
            if (!Set.of("object", "array", "integer", "number", "boolean", "string").contains(effectiveType)
                    && StringUtils.isBlank(effectiveDescription)) {
                effectiveDescription = "Fallback: unsupported schema type '" + effectiveType + "'.";
            }
		}

        // allOf members are merged into one object: later members overwrite earlier properties
        // with the same key, required names are unioned, and the first additionalProperties found
        // is kept. Any member that does not convert to an object with a properties map makes the
        // whole schema return early as an object fallback, without enum values.
        if (schema instanceof ComposedSchema) {
            ComposedSchema composed = (ComposedSchema) schema;
			if (composed.getAllOf() != null && !composed.getAllOf().isEmpty()) {
				if (converted == null || converted.type == null) {
                    converted = JsonSchemaElement.object(null);
				}
                for (Schema<?> allOf : composed.getAllOf()) {
                    JsonSchemaElement nested = convertSchema(openAPI, allOf, null, depth);
					if (converted.type == JsonSchemaElement.Type.object && nested.type == JsonSchemaElement.Type.object && nested.properties != null) {
						converted.properties.putAll(nested.properties);
						if (nested.required != null) {
							Set<String> required = converted.required == null ? new LinkedHashSet<>() : new LinkedHashSet<>(converted.required);
							required.addAll(nested.required);
							converted.required = new ArrayList<>(required);
						}
						if (converted.additionalProperties == null) {
							converted.additionalProperties = nested.additionalProperties;
						}
                    } else {
                        String description = effectiveDescription == null
                                ? "Fallback: allOf contained a non-object schema."
                                : effectiveDescription + " Fallback: allOf contained a non-object schema.";
                        JsonSchemaElement fallback = JsonSchemaElement.object(null);
                        applySchemaMetadata(schema, fallback);
                        applyExampleOverrides(fallback, example, examples);
                        renderSchemaDescription(fallback, description);
                        return new ConvertedSchema(fallback, description);
                    }
                }
            }
            // oneOf and anyOf replace any earlier list of the same kind, including an anyOf built
            // from a type set above.
            if (composed.getOneOf() != null && !composed.getOneOf().isEmpty()) {
                converted = converted == null ? new JsonSchemaElement() : converted;
                converted.oneOf = new ArrayList<>();
                for (Schema<?> oneOf : composed.getOneOf()) {
                    converted.oneOf.add(convertSchema(openAPI, oneOf, null, depth));
                }
            }
            if (composed.getAnyOf() != null && !composed.getAnyOf().isEmpty()) {
                converted = converted == null ? new JsonSchemaElement() : converted;
                converted.anyOf = new ArrayList<>();
                for (Schema<?> anyOf : composed.getAnyOf()) {
                    converted.anyOf.add(convertSchema(openAPI, anyOf, null, depth));
                }
            }
        }

        // A schema with no usable type, reference or composition defaults to a string.
        if (converted == null) {
            converted = JsonSchemaElement.string(null);
        }

        if (schema.getEnum() != null && !schema.getEnum().isEmpty()) {
            converted.enumOptions = new ArrayList<>();
            for (Object enumValue : schema.getEnum()) {
                converted.enumOptions.add(toJsonElementSafe(enumValue));
            }
        }

        // Metadata comes first, then example overrides replace the examples, and the description
        // is rendered last so that it reflects the final node.
        applySchemaMetadata(schema, converted);
        applyExampleOverrides(converted, example, examples);
        renderSchemaDescription(converted, effectiveDescription);
        return new ConvertedSchema(converted, effectiveDescription);
    }

    /**
     * Maps a type name to a bare node. Arrays get placeholder string items, and any name not
     * listed falls back to a string.
     */
    private static JsonSchemaElement schemaForType(String schemaType) {
        if ("object".equals(schemaType)) {
            return JsonSchemaElement.object(null);
        }
        if ("array".equals(schemaType)) {
            return JsonSchemaElement.complexArray(null, JsonSchemaElement.string("Fallback: array item schema is not specified."));
        }
        if ("integer".equals(schemaType)) {
            JsonSchemaElement schema = new JsonSchemaElement();
            schema.type = JsonSchemaElement.Type.integer;
            return schema;
        }
        if ("number".equals(schemaType)) {
            return JsonSchemaElement.number(null);
        }
        if ("boolean".equals(schemaType)) {
            return JsonSchemaElement.bool(null);
        }
        if ("string".equals(schemaType)) {
            return JsonSchemaElement.string(null);
        }
        return JsonSchemaElement.string(null);
    }

    /**
     * Pairs a converted node with the description it was rendered from, before the added suffixes.
     */
    private static class ConvertedSchema {
        private final JsonSchemaElement schema;
        private final String baseDescription;

        private ConvertedSchema(JsonSchemaElement schema, String baseDescription) {
            this.schema = schema;
            this.baseDescription = baseDescription;
        }
    }

    /**
     * Copies nullability, format, default and examples. A type set containing "null" forces
     * nullable to true even when nullable is false. An explicitly set example of null is kept as a
     * JSON null, and the plural examples follow it. Because the examples list is replaced,
     * examples inherited from a $ref target are discarded when this schema has its own.
     */
    private static void applySchemaMetadata(Schema<?> source, JsonSchemaElement target) {
        if (source.getNullable() != null) {
            target.nullable = source.getNullable();
        }
        if (source.getTypes() != null && source.getTypes().contains("null")) {
            target.nullable = true;
        }
        if (StringUtils.isNotBlank(source.getFormat())) {
            target.format = source.getFormat();
        }
        if (source.getDefault() != null) {
            target.defaultValue = toJsonElementSafe(source.getDefault());
        }
        boolean hasSingularExample = source.getExampleSetFlag() || source.getExample() != null;
        boolean hasPluralExamples = source.getExamples() != null;
        if (hasSingularExample || hasPluralExamples) {
            target.examples = new ArrayList<>();
            if (hasSingularExample) {
                target.examples.add(source.getExample() == null ? JsonNull.INSTANCE : toJsonElementSafe(source.getExample()));
            }
            if (hasPluralExamples) {
                for (Object example : source.getExamples()) {
                    target.examples.add(example == null ? JsonNull.INSTANCE : toJsonElementSafe(example));
                }
            }
        }
    }

    /**
     * A single example wins over the named map. Entries with null values are skipped, and if none
     * remain, the schema's own examples are kept.
     */
    private static void applyExampleOverrides(JsonSchemaElement target, Object example, Map<String, Example> examples) {
        if (example != null) {
            target.examples = new ArrayList<>();
            target.examples.add(toJsonElementSafe(example));
            return;
        }
        if (examples != null && !examples.isEmpty()) {
            List<JsonElement> values = new ArrayList<>();
            for (Example namedExample : examples.values()) {
                if (namedExample == null || namedExample.getValue() == null) {
                    continue;
                }
                values.add(toJsonElementSafe(namedExample.getValue()));
            }
            if (!values.isEmpty()) {
                target.examples = values;
            }
        }
    }

    /**
     * Rebuilds the description from sentence parts. For base "User id.", nullable true, format
     * "uuid" and default "abc", the result is `User id. Nullable. Format: uuid. Default: "abc".`.
     * At most three examples are shown.
     */
    private static void renderSchemaDescription(JsonSchemaElement schema, String baseDescription) {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(baseDescription)) {
            parts.add(baseDescription.trim());
        }
        if (schema.nullable != null) {
            parts.add(Boolean.TRUE.equals(schema.nullable) ? "Nullable." : "Not nullable.");
        }
        if (StringUtils.isNotBlank(schema.format)) {
            parts.add("Format: " + schema.format + ".");
        }
        if (schema.defaultValue != null) {
            parts.add("Default: " + compactJson(schema.defaultValue) + ".");
        }
        if (schema.examples != null && !schema.examples.isEmpty()) {
            List<String> rendered = new ArrayList<>();
            for (JsonElement example : schema.examples) {
                rendered.add(compactJson(example));
                if (rendered.size() == 3) {
                    break;
                }
            }
            parts.add("Examples: " + StringUtils.join(rendered, ", ") + ".");
        }
        if (schema.oneOf != null && !schema.oneOf.isEmpty()) {
            parts.add("oneOf: value must match exactly one of " + schema.oneOf.size()
                    + " alternatives. Alternatives: " + schemaAlternativesDescription(schema.oneOf) + ".");
        }
        if (schema.anyOf != null && !schema.anyOf.isEmpty()) {
            parts.add("anyOf: value may match one of " + schema.anyOf.size()
                    + " alternatives. Alternatives: " + schemaAlternativesDescription(schema.anyOf) + ".");
        }
        if (schema.additionalProperties != null) {
            parts.add(additionalPropertiesDescription(schema.additionalProperties));
        }
        schema.description = StringUtils.join(parts, " ");
    }

    /**
     * Lists at most three alternatives, then "...", so five alternatives render as three shapes
     * followed by "...".
     */
    private static String schemaAlternativesDescription(List<JsonSchemaElement> alternatives) {
        List<String> rendered = new ArrayList<>();
        for (JsonSchemaElement alternative : alternatives) {
            rendered.add(schemaShapeDescription(alternative));
            if (rendered.size() == 3) {
                break;
            }
        }
        if (alternatives.size() > rendered.size()) {
            rendered.add("...");
        }
        return StringUtils.join(rendered, "; ");
    }

    /**
     * A JSON boolean gives an allowed or forbidden sentence, and an object describes the value
     * shape. Anything else is reported as allowed.
     */
    private static String additionalPropertiesDescription(JsonElement additionalProperties) {
        if (additionalProperties != null
                && additionalProperties.isJsonPrimitive()
                && additionalProperties.getAsJsonPrimitive().isBoolean()) {
            boolean allowed = additionalProperties.getAsBoolean();
            return allowed
                    ? "Additional properties are allowed."
                    : "No additional properties are allowed.";
        }
        if (additionalProperties != null && additionalProperties.isJsonObject()) {
            return "Additional properties are allowed with values matching "
                    + schemaShapeDescription(additionalProperties.getAsJsonObject()) + ".";
        }
        return "Additional properties are allowed.";
    }

    /**
     * Describes a schema from its serialised JSON keys, checking enum, then type (recursing into
     * array items), then composition keys.
     */
    private static String schemaShapeDescription(JsonObject schema) {
        if (schema == null) {
            return "the declared schema";
        }
        if (schema.has("enum") && schema.get("enum").isJsonArray() && !schema.getAsJsonArray("enum").isEmpty()) {
            return "one of " + schema.getAsJsonArray("enum");
        }
        if (schema.has("type") && schema.get("type").isJsonPrimitive()) {
            String type = schema.get("type").getAsString();
            if ("array".equals(type) && schema.has("items") && schema.get("items").isJsonObject()) {
                return "array of " + schemaShapeDescription(schema.getAsJsonObject("items"));
            }
            return type;
        }
        if (schema.has("oneOf")) {
            return "oneOf schema";
        }
        if (schema.has("anyOf")) {
            return "anyOf schema";
        }
        return "the declared schema";
    }

    /**
     * Checks the same things on the element itself; objects list their property names, and scalar
     * types add the format in parentheses when one is set.
     */
    private static String schemaShapeDescription(JsonSchemaElement schema) {
        if (schema == null) {
            return "the declared schema";
        }
        if (schema.enumOptions != null && !schema.enumOptions.isEmpty()) {
            return "one of " + schema.enumOptions;
        }
        if (schema.type == JsonSchemaElement.Type.array) {
            return "array of " + schemaShapeDescription(schema.items);
        }
        if (schema.type == JsonSchemaElement.Type.object) {
            return schema.properties != null && !schema.properties.isEmpty()
                    ? "object with fields " + schema.properties.keySet()
                    : "object";
        }
        if (schema.type != null) {
            return schema.type.toString() + (StringUtils.isBlank(schema.format) ? "" : " (" + schema.format + ")");
        }
        if (schema.oneOf != null) {
            return "oneOf schema";
        }
        if (schema.anyOf != null) {
            return "anyOf schema";
        }
        return "the declared schema";
    }

    /**
     * Gson elements are deep-copied, so later edits to a schema node do not alter the source
     * value. A Jackson JsonNode is re-parsed from its JSON text. Other objects that fail
     * conversion fall back to their string form, and null stays null.
     */
    private static JsonElement toJsonElementSafe(Object value) {
        if (value instanceof JsonElement) {
            return ((JsonElement) value).deepCopy();
        }
        if (value instanceof JsonNode) {
            return JsonParser.parseString(((JsonNode) value).toString());
        }
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return JSON.toJsonElement(value);
        }
        try {
            return JSON.toJsonElement(value);
        } catch (Exception e) {
            return new JsonPrimitive(String.valueOf(value));
        }
    }

    /**
     * Caps the output at 160 characters: longer JSON keeps its first 157 characters and ends with
     * "...".
     */
    private static String compactJson(JsonElement value) {
        String json = JSON.json(value);
        if (json == null) {
            return "null";
        }
        if (json.length() > 160) {
            return json.substring(0, 157) + "...";
        }
        return json;
    }

	/**
	 * Prefixes the location and required state, then recurses. Each property's required flag comes
	 * from its parent's required list, while array items inherit the parent's flag. "Request body"
	 * becomes "Body field" or "Body item", and "Query parameter" becomes "Query field" or "Query
	 * item". oneOf, anyOf and additionalProperties nodes are not annotated.
	 */
	private static void annotateSchemaForFillQuery(JsonSchemaElement schema, String location, boolean required) {
		if (schema == null) {
			return;
		}
		StringBuilder annotatedDescription = new StringBuilder()
				.append(location)
				.append(". ")
				.append(required ? "Required." : "Optional.");
		if (StringUtils.isNotBlank(schema.description)) {
			annotatedDescription.append(" ").append(schema.description.trim());
		}
		schema.description = annotatedDescription.toString();

		if (schema.type == JsonSchemaElement.Type.object && schema.properties != null) {
			String nestedLocation = "Request body".equals(location) ? "Body field" : location.replace("parameter", "field");
			for (Map.Entry<String, JsonSchemaElement> entry : schema.properties.entrySet()) {
				annotateSchemaForFillQuery(entry.getValue(), nestedLocation,
						schema.required != null && schema.required.contains(entry.getKey()));
			}
		} else if (schema.type == JsonSchemaElement.Type.array && schema.items != null) {
			String itemLocation = "Request body".equals(location) ? "Body item" : location.replace("parameter", "item");
			annotateSchemaForFillQuery(schema.items, itemLocation, required);
		}
	}
}
