/*
 * Abstract base for time-series field definitions. It fixes the field type to TIME_SERIES and adds
 * xLabel and yLabel strings, which its stored and computed subclasses share.
 */
package com.daltetra.gh.core.models.fields.definitions.types.time_series;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.TimeSeriesDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(TimeSeriesDefinitionSerializer.class)
public abstract class TimeSeriesFieldDefinition extends FieldDefinition {
//@formatter:on

    public String xLabel;
    /**
     * Pairs with xLabel above; both are plain public strings that stay null unless set.
     */
    public String yLabel;

    /**
     * Because it is protected, only subclasses can call it, and each passes its own source type:
     * STORE for the stored variant and COMPUTE for the computed one.
     */
    protected TimeSeriesFieldDefinition(SourceType sourceType) {
        super(FieldType.TIME_SERIES, sourceType);
    }

}
