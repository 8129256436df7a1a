/*
 * Abstract base for boolean field definitions: it fixes the field type to BOOLEAN and leaves the
 * source type to each subclass. The annotation makes Gson use BooleanFieldDefinitionSerializer for
 * this type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.bool;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.BooleanFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(BooleanFieldDefinitionSerializer.class)
public abstract class BooleanFieldDefinition extends FieldDefinition {

    protected BooleanFieldDefinition(SourceType sourceType) {
        super(FieldType.BOOLEAN, sourceType);
    }
}
