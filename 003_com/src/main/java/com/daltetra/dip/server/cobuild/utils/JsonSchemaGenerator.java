/*
 * Builds a Draft 7 JSON Schema for a Java class with the victools generator and returns it as a
 * Gson JsonObject. Field hooks skip static, transient and ignored fields, take property names from
 * JsonProperty or SerializedName, build descriptions from JsonSchemaDoc (with enum constant docs),
 * and map Size to length and item bounds, with record components as a fallback source for each
 * annotation. Maps, JsonObject, ObjectNode and Object become open objects, and JSON array types
 * become arrays of any item. After generation, normalizeSchema either drops required lists or lets
 * non-required properties accept null.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.utils.JSON;
import com.fasterxml.classmate.ResolvedType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.victools.jsonschema.generator.CustomDefinition;
import com.github.victools.jsonschema.generator.FieldScope;
import com.github.victools.jsonschema.generator.MemberScope;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerationContext;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaKeyword;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import jakarta.validation.constraints.Size;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class JsonSchemaGenerator {

    /**
     * Every keyword constant below comes from this one version, so the keys normalizeSchema looks
     * up are the same keys the generator wrote.
     */
    private static final SchemaVersion SCHEMA_VERSION = SchemaVersion.DRAFT_7;
    private static final String PROPERTIES_KEY = SchemaKeyword.TAG_PROPERTIES.forVersion(SCHEMA_VERSION);
    private static final String REQUIRED_KEY = SchemaKeyword.TAG_REQUIRED.forVersion(SCHEMA_VERSION);
    private static final String TYPE_KEY = SchemaKeyword.TAG_TYPE.forVersion(SCHEMA_VERSION);
    private static final String ENUM_KEY = SchemaKeyword.TAG_ENUM.forVersion(SCHEMA_VERSION);
    private static final String CONST_KEY = SchemaKeyword.TAG_CONST.forVersion(SCHEMA_VERSION);
    private static final String NULL_TYPE = "null";

    /**
     * Defaults to marking fields as required, which also turns on the null-widening pass.
     */
    public static JsonObject generateSchema(Class<?> clazz) {
        return generateSchema(clazz, true);
    }

    /**
     * The same flag drives both the generator's required check and normalizeSchema, so the two
     * steps always agree on whether a required list exists.
     */
    public static JsonObject generateSchema(Class<?> clazz, boolean markFieldsAsRequired) {
        SchemaGenerator gen = new SchemaGenerator(buildConfig(markFieldsAsRequired).build());
        ObjectNode schemaJson = gen.generateSchema(clazz);
        normalizeSchema(schemaJson, markFieldsAsRequired);
        // The Jackson tree is turned into Gson by serializing it to text and parsing it again.
        return JsonParser.parseString(schemaJson.toString()).getAsJsonObject();
    }

    private static SchemaGeneratorConfigBuilder buildConfig(boolean markFieldsAsRequired) {
        // Additional properties are forbidden by default, so generated objects are closed unless
        // provideCustomDefinition opens them; the $schema indicator is left out.
        SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SCHEMA_VERSION, OptionPreset.PLAIN_JSON)
                .with(Option.FORBIDDEN_ADDITIONAL_PROPERTIES_BY_DEFAULT, Option.PLAIN_DEFINITION_KEYS)
                .without(Option.SCHEMA_VERSION_INDICATOR);
        // Properties are sorted by schema name with null names last, so output order does not
        // follow field declaration order.
        configBuilder.forTypesInGeneral()
                .withPropertySorter(Comparator.comparing(MemberScope::getSchemaPropertyName,
                        Comparator.nullsLast(String::compareTo)))
                .withCustomDefinitionProvider(JsonSchemaGenerator::provideCustomDefinition);
        // With markFieldsAsRequired false the required check never passes, so no required lists
        // are produced at all.
        configBuilder.forFields()
                .withIgnoreCheck(JsonSchemaGenerator::shouldIgnoreField)
                .withPropertyNameOverrideResolver(JsonSchemaGenerator::resolvePropertyName)
                .withDescriptionResolver(JsonSchemaGenerator::resolveDescription)
                .withStringMinLengthResolver(JsonSchemaGenerator::resolveStringMinLength)
                .withStringMaxLengthResolver(JsonSchemaGenerator::resolveStringMaxLength)
                .withArrayMinItemsResolver(JsonSchemaGenerator::resolveArrayMinItems)
                .withArrayMaxItemsResolver(JsonSchemaGenerator::resolveArrayMaxItems)
                .withRequiredCheck(field -> markFieldsAsRequired && isRequiredField(field));
        return configBuilder;
    }

    /**
     * A field is dropped if it is synthetic, static or transient, or carries JSON.FileTransient or
     * JsonIgnore.
     */
    private static boolean shouldIgnoreField(FieldScope field) {
        Field javaField = (Field) field.getRawMember();
        return javaField.isSynthetic()
                || field.isStatic()
                || field.isTransient()
                || javaField.isAnnotationPresent(JSON.FileTransient.class)
                || javaField.isAnnotationPresent(JsonIgnore.class);
    }

    private static String resolvePropertyName(FieldScope field) {
        JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
        if (jsonProperty != null && !jsonProperty.value().isBlank()) {
            return jsonProperty.value();
        }
        SerializedName serializedName = field.getAnnotation(SerializedName.class);
        if (serializedName != null && !serializedName.value().isBlank()) {
            return serializedName.value();
        }
        RecordComponent recordComponent = getRecordComponent(field);
        if (recordComponent != null) {
            jsonProperty = recordComponent.getAnnotation(JsonProperty.class);
            if (jsonProperty != null && !jsonProperty.value().isBlank()) {
                return jsonProperty.value();
            }
            serializedName = recordComponent.getAnnotation(SerializedName.class);
            if (serializedName != null && !serializedName.value().isBlank()) {
                return serializedName.value();
            }
        }
        return null;
    }

    private static String resolveDescription(FieldScope field) {
        // Item scopes of containers get no description, so a List field's text is not repeated on
        // its element schema.
        if (field.isFakeContainerItemScope()) {
            return null;
        }
        String baseDescription = resolveBaseDescription(field);
        Class<?> fieldType = field.getType().getErasedType();
        if (!fieldType.isEnum()) {
            return baseDescription;
        }
        Map<String, String> validValues = extractEnumDocs(fieldType);
        // When no constant has documentation, the plain description is kept and no value list is
        // added.
        if (validValues.values().stream().allMatch(StringUtils::isBlank)) {
            return baseDescription;
        }
        // For an enum whose RED is documented "warm" and whose BLUE is not, this yields "Valid
        // values:\n- RED: warm\n- BLUE".
        String enumDescription = "Valid values:\n" + validValues.entrySet().stream()
                .map(entry -> "- " + entry.getKey() + (StringUtils.isBlank(entry.getValue()) ? "" : ": " + entry.getValue()))
                .collect(Collectors.joining("\n"));
        return StringUtils.isBlank(baseDescription) ? enumDescription : baseDescription + "\n" + enumDescription;
    }

    private static String resolveBaseDescription(FieldScope field) {
        // The field's own annotation wins over the record component's; a blank value falls through
        // to the next source.
        JsonSchemaDoc docAnnotation = field.getAnnotation(JsonSchemaDoc.class);
        if (docAnnotation != null && !docAnnotation.value().isBlank()) {
            return docAnnotation.value();
        }
        RecordComponent recordComponent = getRecordComponent(field);
        if (recordComponent != null) {
            docAnnotation = recordComponent.getAnnotation(JsonSchemaDoc.class);
            if (docAnnotation != null && !docAnnotation.value().isBlank()) {
                return docAnnotation.value();
            }
        }
        return null;
    }

    private static boolean isRequiredField(FieldScope field) {
        if (isOptionalType(((Field) field.getRawMember()).getGenericType())) {
            return false;
        }
        if (containsNullableAnnotation(((Field) field.getRawMember()).getAnnotations())
                || containsNullableAnnotation(((Field) field.getRawMember()).getAnnotatedType().getAnnotations())) {
            return false;
        }
        RecordComponent recordComponent = getRecordComponent(field);
        if (recordComponent != null) {
            return !containsNullableAnnotation(recordComponent.getAnnotations())
                    && !containsNullableAnnotation(recordComponent.getAnnotatedType().getAnnotations());
        }
        return true;
    }

    private static Integer resolveStringMinLength(FieldScope field) {
        if (!isStringLikeField(field)) {
            return null;
        }
        Size size = resolveSizeAnnotation(field);
        // Size's default min is 0, so only a positive min adds a minLength.
        if (size == null || size.min() <= 0) {
            return null;
        }
        return size.min();
    }

    private static Integer resolveStringMaxLength(FieldScope field) {
        if (!isStringLikeField(field)) {
            return null;
        }
        Size size = resolveSizeAnnotation(field);
        // Size's default max is Integer.MAX_VALUE, which is read as unbounded and emits no
        // maxLength.
        if (size == null || size.max() < 0 || size.max() == Integer.MAX_VALUE) {
            return null;
        }
        return size.max();
    }

    /**
     * Mirrors the string resolvers but for arrays and Iterables, giving minItems instead of
     * minLength.
     */
    private static Integer resolveArrayMinItems(FieldScope field) {
        if (!isArrayLikeField(field)) {
            return null;
        }
        Size size = resolveSizeAnnotation(field);
        if (size == null || size.min() <= 0) {
            return null;
        }
        return size.min();
    }

    private static Integer resolveArrayMaxItems(FieldScope field) {
        if (!isArrayLikeField(field)) {
            return null;
        }
        Size size = resolveSizeAnnotation(field);
        // As with strings, a negative or default maximum emits nothing.
        if (size == null || size.max() < 0 || size.max() == Integer.MAX_VALUE) {
            return null;
        }
        return size.max();
    }

    private static Size resolveSizeAnnotation(FieldScope field) {
        if (field.isFakeContainerItemScope()) {
            return null;
        }
        Size fieldSize = field.getAnnotation(Size.class);
        if (fieldSize != null) {
            return fieldSize;
        }
        RecordComponent recordComponent = getRecordComponent(field);
        return recordComponent == null ? null : recordComponent.getAnnotation(Size.class);
    }

    private static boolean isStringLikeField(FieldScope field) {
        Class<?> fieldType = field.getType().getErasedType();
        // Any CharSequence counts, so a StringBuilder field takes string bounds too.
        return CharSequence.class.isAssignableFrom(fieldType);
    }

    private static boolean isArrayLikeField(FieldScope field) {
        Class<?> fieldType = field.getType().getErasedType();
        // Covers Java arrays and every Iterable, such as List and Set; a Map is not an Iterable
        // and gets no item bounds.
        return fieldType.isArray() || Iterable.class.isAssignableFrom(fieldType);
    }

    // Any annotation whose simple name is "Nullable" counts, whatever its package
    private static boolean containsNullableAnnotation(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if ("Nullable".equals(annotation.annotationType().getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Optional itself, raw or parameterized, matches; wildcards, type variables and
     * OptionalInt-style types return false, so such fields stay required.
     */
    private static boolean isOptionalType(Type type) {
        if (type instanceof Class<?> clazz) {
            return Optional.class.isAssignableFrom(clazz);
        }
        if (type instanceof ParameterizedType parameterizedType) {
            Type rawType = parameterizedType.getRawType();
            return rawType instanceof Class<?> rawClass && Optional.class.isAssignableFrom(rawClass);
        }
        return false;
    }

    /**
     * Returning null lets the generator build the schema normally; only free-form object and array
     * types are replaced here.
     */
    private static CustomDefinition provideCustomDefinition(ResolvedType javaType, SchemaGenerationContext context) {
        Class<?> erasure = javaType.getErasedType();
        if (!isArbitraryObjectLikeClass(erasure) && !isArbitraryArrayLikeClass(erasure)) {
            return null;
        }
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        // Array-like types are checked first; an empty items object accepts any element.
        if (isArbitraryArrayLikeClass(erasure)) {
            node.put(context.getKeyword(SchemaKeyword.TAG_TYPE), context.getKeyword(SchemaKeyword.TAG_TYPE_ARRAY));
            node.putObject(context.getKeyword(SchemaKeyword.TAG_ITEMS));
        } else {
            // additionalProperties true overrides the forbidden-by-default option, so free-form
            // maps accept any key.
            node.put(context.getKeyword(SchemaKeyword.TAG_TYPE), context.getKeyword(SchemaKeyword.TAG_TYPE_OBJECT));
            node.putObject(context.getKeyword(SchemaKeyword.TAG_PROPERTIES));
            node.put(context.getKeyword(SchemaKeyword.TAG_ADDITIONAL_PROPERTIES), true);
        }
        // The definition is inlined, and INCLUDING_ATTRIBUTES still lets field-level attributes
        // such as the description be added.
        return new CustomDefinition(node, CustomDefinition.INLINE_DEFINITION, CustomDefinition.INCLUDING_ATTRIBUTES);
    }

    private static boolean isArbitraryObjectLikeClass(Class<?> erasure) {
        // Object.class is included, so an untyped Object field becomes an open object schema
        // rather than an empty one.
        return erasure == Object.class
                || Map.class.isAssignableFrom(erasure)
                || JsonObject.class.isAssignableFrom(erasure)
                || ObjectNode.class.isAssignableFrom(erasure);
    }

    private static boolean isArbitraryArrayLikeClass(Class<?> erasure) {
        return JsonArray.class.isAssignableFrom(erasure)
                || ArrayNode.class.isAssignableFrom(erasure);
    }

    /**
     * A LinkedHashMap keeps the order returned by getDeclaredFields; non-constant fields are
     * skipped, and undocumented constants map to null so they are still listed.
     */
    private static Map<String, String> extractEnumDocs(Class<?> enumClass) {
        Map<String, String> docs = new LinkedHashMap<>();
        for (Field field : enumClass.getDeclaredFields()) {
            if (field.isEnumConstant()) {
                JsonSchemaDoc docAnnotation = field.getAnnotation(JsonSchemaDoc.class);
                docs.put(field.getName(), docAnnotation != null && !docAnnotation.value().isBlank()
                        ? docAnnotation.value()
                        : null);
            }
        }
        return docs;
    }

    // Walks the whole schema; object definitions either lose their "required" list or get
    // "null" added to the type of their non-required properties
    private static void normalizeSchema(JsonNode node, boolean markFieldsAsRequired) {
        if (node instanceof ObjectNode objectNode) {
            // Both properties and type must be present; the open objects from
            // provideCustomDefinition qualify too, but their empty properties leave nothing to
            // change.
            boolean isObjectDefinition = objectNode.hasNonNull(PROPERTIES_KEY) && objectNode.hasNonNull(TYPE_KEY);
            if (isObjectDefinition) {
                if (!markFieldsAsRequired) {
                    objectNode.remove(REQUIRED_KEY);
                } else {
                    addNullTypeToNonRequiredFields(objectNode);
                }
            }
            // Recursion covers every child, including property schemas and definitions, so nested
            // object definitions are normalized too.
            objectNode.elements().forEachRemaining(child -> normalizeSchema(child, markFieldsAsRequired));
        } else if (node instanceof ArrayNode arrayNode) {
            arrayNode.forEach(child -> normalizeSchema(child, markFieldsAsRequired));
        }
    }

    /**
     * With required ["id"] and properties id and note both of type string, note's type becomes
     * ["string","null"] and id is left alone. Properties without a type, such as pure references,
     * are skipped because there is no type to widen.
     */
    private static void addNullTypeToNonRequiredFields(ObjectNode objectNode) {
        ObjectNode properties = (ObjectNode) objectNode.get(PROPERTIES_KEY);
        Set<String> requiredProperties = getRequiredProperties(objectNode);
        for (Map.Entry<String, JsonNode> property : properties.properties()) {
            boolean isOptional = !requiredProperties.contains(property.getKey());
            JsonNode propertySchema = property.getValue();
            if (isOptional && propertySchema.hasNonNull(TYPE_KEY)) {
                addNullTypeToProperty((ObjectNode) propertySchema);
                // A one-constant enum is written as "const"; it becomes a value list so null can join it.
                JsonNode constValue = ((ObjectNode) propertySchema).remove(CONST_KEY);
                if (constValue != null) {
                    ((ObjectNode) propertySchema).putArray(ENUM_KEY).add(constValue);
                }
                // An enum restricts values on its own, so null must also be listed: ["A","B"]
                // becomes ["A","B",null], and an existing null is not added twice.
                if (propertySchema.get(ENUM_KEY) instanceof ArrayNode enumArray
                        && enumArray.valueStream().noneMatch(JsonNode::isNull)) {
                    enumArray.addNull();
                }
            }
        }
    }

    private static Set<String> getRequiredProperties(ObjectNode objectNode) {
        // With no required list every property counts as optional and is widened.
        JsonNode requiredNode = objectNode.get(REQUIRED_KEY);
        return requiredNode == null
                ? Set.of()
                : requiredNode.valueStream()
                        .map(JsonNode::asText)
                        .collect(Collectors.toUnmodifiableSet());
    }

    private static void addNullTypeToProperty(ObjectNode propertySchema) {
        JsonNode typeNode = propertySchema.get(TYPE_KEY);
        // A single type string is wrapped with "null" into an array; a type that is already "null"
        // is left as it is.
        if (typeNode.isTextual()) {
            if (!NULL_TYPE.equals(typeNode.asText())) {
                ArrayNode typeArray = JsonNodeFactory.instance.arrayNode();
                typeArray.add(typeNode.asText());
                typeArray.add(NULL_TYPE);
                propertySchema.set(TYPE_KEY, typeArray);
            }
            return;
        }
        // An array type gets "null" appended only once; any other shape of type node is left
        // unchanged.
        if (typeNode instanceof ArrayNode typeArray && !containsNullType(typeArray)) {
            typeArray.add(NULL_TYPE);
        }
    }

    private static boolean containsNullType(ArrayNode typeArray) {
        for (JsonNode typeElement : typeArray) {
            if (typeElement.isTextual() && NULL_TYPE.equals(typeElement.asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A record's private fields share their components' names, so matching by name finds the
     * component; non-record classes return null.
     */
    private static RecordComponent getRecordComponent(FieldScope field) {
        Class<?> declaringClass = ((Field) field.getRawMember()).getDeclaringClass();
        if (!declaringClass.isRecord()) {
            return null;
        }
        String fieldName = ((Field) field.getRawMember()).getName();
        for (RecordComponent component : declaringClass.getRecordComponents()) {
            if (component.getName().equals(fieldName)) {
                return component;
            }
        }
        return null;
    }
}
