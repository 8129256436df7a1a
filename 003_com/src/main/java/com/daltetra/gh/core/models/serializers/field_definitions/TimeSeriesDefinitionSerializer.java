package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads time series field definitions, stored or computed.
 */
public class TimeSeriesDefinitionSerializer extends FieldDefinitionSerializer {
    public TimeSeriesDefinitionSerializer() {
        super(FieldType.TIME_SERIES, SourceType.STORE);
    }
}
