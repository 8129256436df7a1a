/*
 * Applies the shared relationship permission rules to time-series heads, so reading or writing a
 * time series is decided by the artifacts and fields it is linked to through time-series
 * relationships.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.time_series.TimeSeriesHead;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.ITimeSeriesRelationshipHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRelationshipPermissionService extends AbstractRelationshipPermissionService<TimeSeriesRelationship, TimeSeriesHead, TimeSeriesFieldDefinition> implements ITimeSeriesRelationshipPermissionService {
    @Autowired
    private ITimeSeriesRelationshipHandler timeSeriesRelationshipHandler;

    /**
     * The one hook the base class needs: the handler that lists time-series relationships for an
     * entity id.
     */
    @Override
    protected IRelationshipHandler<TimeSeriesRelationship, TimeSeriesFieldDefinition> getHandler() {
        return timeSeriesRelationshipHandler;
    }
}
