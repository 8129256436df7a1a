/*
 * Narrows the generic relationship handler contract to time-series relationships paired with
 * time-series field definitions.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;

public interface ITimeSeriesRelationshipHandler extends IRelationshipHandler<TimeSeriesRelationship, TimeSeriesFieldDefinition> {
}
