/*
 * Abstract base for date field definitions: the field type is always DATE and subclasses supply
 * the source type. The annotation routes Gson serialization through DateFieldDefinitionSerializer.
 */
package com.daltetra.gh.core.models.fields.definitions.types.date;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.DateFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(DateFieldDefinitionSerializer.class)
public abstract  class DateFieldDefinition extends FieldDefinition {

    /**
     * Subclasses choose only the source type; the DATE type is passed up here.
     */
    protected DateFieldDefinition(SourceType sourceType) {
        super(FieldType.DATE, sourceType);
    }
}
