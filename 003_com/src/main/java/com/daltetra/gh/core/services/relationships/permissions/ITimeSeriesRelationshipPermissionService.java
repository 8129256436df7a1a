/*
 * A relationship permission service specialised to time series heads.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.time_series.TimeSeriesHead;

public interface ITimeSeriesRelationshipPermissionService extends IRelationshipPermissionService<TimeSeriesHead> {
}
