/*
 * Turns the request body schema of an endpoint's Swagger operation into a JsonSchemaElement tree.
 * parseInputSchema finds the endpoint's path, takes its first operation and hands the schema of
 * its first body parameter to parseModel. parseModel handles models (plain typed, array, reference
 * and allOf composition), and convertProperty handles the properties inside them. The two methods
 * call each other recursively, and both resolve references through the definitions of the one
 * Swagger document held by the instance. An unresolved reference or an unsupported model or
 * property type raises IllegalArgumentException.
 */
package com.daltetra.dip.server.openapi;

import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dss.shadelib.io.swagger.models.ArrayModel;
import com.daltetra.dss.shadelib.io.swagger.models.ComposedModel;
import com.daltetra.dss.shadelib.io.swagger.models.Model;
import com.daltetra.dss.shadelib.io.swagger.models.ModelImpl;
import com.daltetra.dss.shadelib.io.swagger.models.Operation;
import com.daltetra.dss.shadelib.io.swagger.models.Path;
import com.daltetra.dss.shadelib.io.swagger.models.RefModel;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.dss.shadelib.io.swagger.models.parameters.BodyParameter;
import com.daltetra.dss.shadelib.io.swagger.models.properties.ArrayProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.ObjectProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.Property;
import com.daltetra.dss.shadelib.io.swagger.models.properties.RefProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.StringProperty;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SwaggerSchemaParser {
    /**
     * Parsed Swagger document whose paths and definitions every lookup in this class reads.
     */
    private final Swagger swagger;

    public SwaggerSchemaParser(Swagger swagger) {
        this.swagger = swagger;
    }

    @Nullable
    public JsonSchemaElement parseInputSchema(String endpointId, LambdaEndpointConfig.EndpointType endpointType) {
        // The Swagger path key is derived from the endpoint id and type, so it must match how
        // paths were named when the document was built.
        String endpointPath = OpenAPIHelper.getEndpointCallName(endpointId, endpointType);
        Path path = swagger.getPath(endpointPath);
        // Only the first operation of the path is used, whatever its HTTP method, and a path with
        // no operations fails here.
        Operation operation = path.getOperations().stream()
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("You need to define an operation on your endpoint path %s".formatted(path.toString())));

        return operation.getParameters().stream()
            .filter(param -> param instanceof BodyParameter)
            .map(param -> (BodyParameter) param)
            .map(body -> parseModel(body.getSchema()))
            .findFirst()
            .orElse(null); // No body defined
    }

    private JsonSchemaElement parseModel(Model model) {
        // A plain model maps by its declared type: both "integer" and "number" become number
        // elements, and any other type, including none, is built as an object from its properties.
        if (model instanceof ModelImpl impl) {
            String type = impl.getType();

            if ("string".equals(type)) {
                return JsonSchemaElement.string(impl.getDescription());
            } else if ("integer".equals(type) || "number".equals(type)) {
                return JsonSchemaElement.number(impl.getDescription());
            } else if ("boolean".equals(type)) {
                return JsonSchemaElement.bool(impl.getDescription());
            } else {
                // Assume object
                JsonSchemaElement obj = JsonSchemaElement.object(impl.getDescription());
                Map<String, Property> props = impl.getProperties();
                List<String> requiredList = impl.getRequired();
                if (props != null) {
                    for (Map.Entry<String, Property> entry : props.entrySet()) {
                        String key = entry.getKey();
                        Property prop = entry.getValue();
                        JsonSchemaElement elem = convertProperty(prop, key);
                        obj.properties.put(key, elem);
                        // Required names are recorded only for keys present in properties, so with
                        // properties {a, b} and required [b, c] the result has required [b].
                        if (requiredList != null && requiredList.contains(key)) {
                            // required stays null rather than empty when no property is required.
                            if (obj.required == null) {
                                obj.required = new ArrayList<>();
                            }
                            obj.required.add(key);
                        }
                    }
                }
                return obj;
            }
        } else if (model instanceof ArrayModel arrayModel) {
            Property items = arrayModel.getItems();
            // The key "items" only matters as the fallback description "Value for items" when the
            // item property has none.
            JsonSchemaElement itemSchema = convertProperty(items, "items");
            return JsonSchemaElement.complexArray(arrayModel.getDescription(), itemSchema);
        } else if (model instanceof RefModel ref) {
            // The simple reference name is looked up in the definitions and the target model is
            // parsed in its place.
            String refName = ref.getSimpleRef();
            Model refModel = swagger.getDefinitions().get(refName);
            if (refModel == null) {
                throw new IllegalArgumentException("Unresolved ref: " + refName);
            }
            return parseModel(refModel);
        } else if (model instanceof ComposedModel composed) {
            // For allOf, just parse as object and merge properties
            JsonSchemaElement obj = JsonSchemaElement.object(composed.getDescription());
            // Each allOf part is parsed and its properties copied into one object, so a later part
            // overwrites a same-named property from an earlier one, and required names are
            // appended, so a name required by two parts appears twice.
            for (Model inner : composed.getAllOf()) {
                JsonSchemaElement part = parseModel(inner);
                obj.properties.putAll(part.properties);
                if (part.required != null) {
                    if (obj.required == null) {
                        obj.required = new ArrayList<>();
                    }
                    obj.required.addAll(part.required);
                }
            }
            return obj;
        } else {
            throw new IllegalArgumentException("Unsupported model type: " + model.getClass());
        }
    }

    private JsonSchemaElement convertProperty(Property prop, String key) {
        // Fallback description built from the key, e.g. key "age" with no description gives "Value
        // for age".
        String baseDesc = prop.getDescription() != null ? prop.getDescription() : "Value for " + key;
        if (prop instanceof RefProperty refProp) {
            String refName = refProp.getSimpleRef();
            Model refModel = swagger.getDefinitions().get(refName);
            if (refModel == null) {
                throw new IllegalArgumentException("Unresolved ref: " + refName);
            }
            JsonSchemaElement refElem = parseModel(refModel);
            // The property's own non-blank description wins over the referenced model's, and the
            // fallback is used only when both are blank.
            if (StringUtils.isNotBlank(prop.getDescription())) {
                refElem.description = prop.getDescription();
            } else if (StringUtils.isBlank(refElem.description)) {
                refElem.description = baseDesc;
            }
            return refElem;
        } else if (prop instanceof ArrayProperty arrayProperty) {
            Property itemType = arrayProperty.getItems();
            // Primitive item types give a simple typed array; any other item type is converted
            // recursively with the key suffixed, e.g. key "tags" gives "tags_item", which only
            // shapes its fallback description.
            switch (itemType.getType()) {
                case "string" -> {
                    return JsonSchemaElement.simpleArray(baseDesc, JsonSchemaElement.Type.string);
                }
                case "number", "integer" -> {
                    return JsonSchemaElement.simpleArray(baseDesc, JsonSchemaElement.Type.number);
                }
                case "boolean" -> {
                    return JsonSchemaElement.simpleArray(baseDesc, JsonSchemaElement.Type.bool);
                }
                default -> {
                    JsonSchemaElement complexItem = convertProperty(itemType, key + "_item");
                    return JsonSchemaElement.complexArray(baseDesc, complexItem);
                }
            }
        } else if (prop instanceof ObjectProperty objectProperty) {
            // Nested properties of an inline object are converted, but no required list is set for
            // it.
            JsonSchemaElement obj = JsonSchemaElement.object(baseDesc);
            Map<String, Property> nestedProps = objectProperty.getProperties();
            if (nestedProps != null) {
                for (Map.Entry<String, Property> e : nestedProps.entrySet()) {
                    JsonSchemaElement child = convertProperty(e.getValue(), e.getKey());
                    obj.properties.put(e.getKey(), child);
                }
            }
            return obj;
        } else if (prop instanceof StringProperty strProp && strProp.getEnum() != null) {
            return JsonSchemaElement.stringEnum(baseDesc, strProp.getEnum());
        } else {
            // Remaining properties map by type name, and types other than string, integer, number
            // and boolean are rejected.
            return switch (prop.getType()) {
                case "string" -> JsonSchemaElement.string(baseDesc);
                case "integer", "number" -> JsonSchemaElement.number(baseDesc);
                case "boolean" -> JsonSchemaElement.bool(baseDesc);
                default -> throw new IllegalArgumentException("Unsupported property type: " + prop.getType());
            };
        }
    }

}
