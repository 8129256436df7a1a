/*
 * Abstract base for text field definitions whose value is computed. It fixes the source type to
 * COMPUTE and holds a computationType for concrete subclasses to set.
 */
package com.daltetra.gh.core.models.fields.definitions.types.text;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedTextFieldDefinition extends TextFieldDefinition implements IComputedFieldDefinition {
//@formatter:on

    public ComputationType computationType;

    /**
     * The no-arg constructor always hands COMPUTE to TextFieldDefinition, so the source type of a
     * computed text field cannot vary.
     */
    public ComputedTextFieldDefinition() {
        super(SourceType.COMPUTE);
    }

}
