/*
 * Abstract base for time-series field definitions whose values are computed. It fixes the source
 * type to COMPUTE, holds a computationType, and inherits the two label strings from
 * TimeSeriesFieldDefinition.
 */
package com.daltetra.gh.core.models.fields.definitions.types.time_series;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedTimeSeriesFieldDefinition extends TimeSeriesFieldDefinition implements IComputedFieldDefinition {
//@formatter:on

    public ComputationType computationType;

    /**
     * The no-arg constructor always passes COMPUTE, unlike StoredTimeSeriesFieldDefinition, which
     * passes STORE to the same parent.
     */
    public ComputedTimeSeriesFieldDefinition() {
        super(SourceType.COMPUTE);
    }

}
