/*
 * Gson adapter that turns field definition JSON into the right concrete class. Deserializing reads
 * fieldType and sourceType, falling back on the defaults set by the constructor. It then picks a
 * stored class by field type, or, for a computed source, a class chosen with computationType. It
 * hands the object back to Gson for that class. Subclasses only preset the defaults through the
 * protected constructor.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.jspecify.annotations.Nullable;

/**
 * Reads a field definition into its concrete class, chosen from its "fieldType", "sourceType"
 * (STORE when absent, COMPUTE for the computed classes) and, for computed fields,
 * "computationType". A definition is written with the fields of its concrete class, which
 * carries no adapter of its own.
 */
public class FieldDefinitionSerializer implements JsonSerializer<FieldDefinition>, JsonDeserializer<FieldDefinition> {

    // The field and source types the annotated class stands for, used when the JSON does not
    // name them.
    private final @Nullable FieldType defaultFieldType;
    private final SourceType defaultSourceType;

    /**
     * With no field type preset, the JSON must carry fieldType itself, while sourceType falls back
     * on STORE.
     */
    public FieldDefinitionSerializer() {
        this(null, SourceType.STORE);
    }

    protected FieldDefinitionSerializer(@Nullable FieldType defaultFieldType, SourceType defaultSourceType) {
        this.defaultFieldType = defaultFieldType;
        this.defaultSourceType = defaultSourceType;
    }

    @Override
    public JsonElement serialize(FieldDefinition src, Type typeOfSrc, JsonSerializationContext context) {
        // Serializing by the runtime class rather than typeOfSrc hands Gson the concrete class, so
        // its subclass fields are written too.
        return context.serialize(src, src.getClass());
    }

    @Override
    public @Nullable FieldDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing element or JSON null yields a null definition instead of an error.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // Arrays and primitives are rejected, since the type keys can only be read from an object.
        if (!json.isJsonObject()) {
            throw new JsonParseException("A field definition must be an object: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        // A fieldType in the JSON overrides the preset default. With neither, no class can be
        // chosen and parsing stops below.
        FieldType fieldType = readEnum(object, "fieldType", FieldType.class, defaultFieldType);
        if (fieldType == null) {
            throw new JsonParseException("Missing fieldType in field definition: " + json);
        }
        // sourceType always has a default, so an absent key means the preset source, for example
        // STORE with the no-argument constructor.
        SourceType sourceType = readEnum(object, "sourceType", SourceType.class, defaultSourceType);
        Class<? extends FieldDefinition> concreteClass;
        // Example: {"fieldType":"REFERENCE","sourceType":"COMPUTE"} has no computationType, so
        // null is passed and computedClass still returns BackreferenceFieldDefinition.
        // {"fieldType":"TEXT"} takes the other branch and gives StoredTextFieldDefinition.
        if (sourceType == SourceType.COMPUTE) {
            concreteClass = computedClass(fieldType, readEnum(object, "computationType", ComputationType.class, null));
        } else {
            concreteClass = storedClass(fieldType);
        }
        // Deserializing the same object as the chosen concrete class lets Gson fill that class's
        // own fields.
        return context.deserialize(object, concreteClass);
    }

    /**
     * Maps each stored field type to its class. Any FieldType value not listed here ends in a
     * JsonParseException rather than a null class.
     */
    private static Class<? extends FieldDefinition> storedClass(FieldType fieldType) {
        switch (fieldType) {
            case TEXT: return StoredTextFieldDefinition.class;
            case NUMBER: return StoredNumberFieldDefinition.class;
            case BOOLEAN: return StoredBooleanFieldDefinition.class;
            case DATE: return StoredDateFieldDefinition.class;
            case CATEGORY: return StoredCategoryFieldDefinition.class;
            case REFERENCE: return StoredReferenceFieldDefinition.class;
            case TIME_SERIES: return StoredTimeSeriesFieldDefinition.class;
            case UPLOADED_FILE: return StoredUploadedFileFieldDefinition.class;
            default: throw new JsonParseException("Unsupported stored field type: " + fieldType);
        }
    }

    private static Class<? extends FieldDefinition> computedClass(FieldType fieldType, @Nullable ComputationType computationType) {
        // Backreferences are the only computed fields; their computationType may be left unset.
        if (fieldType == FieldType.REFERENCE && (computationType == null || computationType == ComputationType.BACKREFERENCE)) {
            return BackreferenceFieldDefinition.class;
        }
        // Any other pair fails here with both values named in the message, for example fieldType
        // NUMBER with sourceType COMPUTE.
        throw new JsonParseException("Unsupported computed field: type " + fieldType + ", computation " + computationType);
    }

    /**
     * Reads an enum constant by its exact name. A missing key or JSON null gives defaultValue, so
     * the caller decides whether absence is an error. Names are case-sensitive, so "text" does not
     * match TEXT.
     */
    private static <E extends Enum<E>> @Nullable E readEnum(JsonObject object, String key, Class<E> enumClass, @Nullable E defaultValue) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return defaultValue;
        }
        try {
            // getAsString throws UnsupportedOperationException or IllegalStateException for values
            // it cannot read as text, and valueOf throws IllegalArgumentException for unknown
            // names. Each becomes a JsonParseException that names the key and keeps the cause.
            return Enum.valueOf(enumClass, value.getAsString());
        } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
            throw new JsonParseException("Invalid " + key + " in field definition: " + value, e);
        }
    }
}
