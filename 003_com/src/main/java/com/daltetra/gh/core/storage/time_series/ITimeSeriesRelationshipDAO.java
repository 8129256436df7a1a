/*
 * Types the shared relationship DAO operations to TimeSeriesRelationship and adds no members.
 */
package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.storage.IRelationshipDAO;

public interface ITimeSeriesRelationshipDAO extends IRelationshipDAO<TimeSeriesRelationship> {
}
