/*
 * Concrete time-series field definition with STORE as its source type. It sends visitors to the
 * visit overload for this class.
 */
package com.daltetra.gh.core.models.fields.definitions.types.time_series;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

//@formatter:off
public class StoredTimeSeriesFieldDefinition extends TimeSeriesFieldDefinition {
//@formatter:on

    public StoredTimeSeriesFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        // Here this has the static type StoredTimeSeriesFieldDefinition, so the visitor overload
        // for that class is chosen.
        fieldDefinitionVisitor.visit(this, fieldId);
    }

}
