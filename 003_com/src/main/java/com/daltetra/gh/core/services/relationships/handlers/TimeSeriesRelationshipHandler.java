/*
 * Handles time-series relationships and stores them through timeSeriesRelationshipDAO using the
 * base class operations. Its only validation is uniqueness: a relationship whose entity is already
 * held by a stored relationship of another artifact is rejected.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesRelationshipDAO;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRelationshipHandler extends AbstractRelationshipHandler<TimeSeriesRelationship, TimeSeriesFieldDefinition> implements ITimeSeriesRelationshipHandler {

    @Autowired
    private ITimeSeriesRelationshipDAO timeSeriesRelationshipDAO;

    @Override
    protected ITimeSeriesRelationshipDAO getDAO() {
        return timeSeriesRelationshipDAO;
    }

    @Override
    public Class<TimeSeriesRelationship> getRelationshipClazz() {
        return TimeSeriesRelationship.class;
    }

    @GHMandatoryTransaction
    @Override
    public List<InvalidRelationship> getInvalidRelationships(List<Pair<TimeSeriesRelationship, TimeSeriesFieldDefinition>> relationships) throws IOException {
        // The time-series field definitions in the pairs are not consulted; only entity ownership
        // across artifacts is checked.
        return validateUniqueRelationships(relationships);
    }
}
