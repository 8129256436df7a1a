/*
 * Abstract base for category field definitions: it fixes the field type to CATEGORY, takes the
 * source type from subclasses, and holds the allowed category names. Gson uses
 * CategoryFieldDefinitionSerializer for this type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.category;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.CategoryFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.HashSet;
import java.util.Set;

@JsonAdapter(CategoryFieldDefinitionSerializer.class)
public abstract class CategoryFieldDefinition extends FieldDefinition {

    /**
     * Starts as an empty HashSet, so a name added twice is kept once and no order is kept.
     */
    public Set<String> categories = new HashSet<>();

    protected CategoryFieldDefinition(SourceType sourceType) {
        super(FieldType.CATEGORY, sourceType);
    }
}
