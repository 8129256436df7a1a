/*
 * Sits in front of the time series data service. Each method opens or joins a transaction, loads
 * the series head through the head DAO and checks the caller's relationship permission before
 * delegating. create has no head to check, so it instead checks that the license allows writes and
 * passes the caller's identifier as owner. A failed check throws before any data is read or
 * written.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.relationships.permissions.ITimeSeriesRelationshipPermissionService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Time series as the users see them: reads need the read permission on the series (through the
 * artifacts that link to it, or ownership), writes the write permission. A new series belongs to
 * its creator.
 */
@Service
public class TimeSeriesService implements ITimeSeriesService {
    @Autowired
    private ITimeSeriesDataService timeSeriesDataService;
    @Autowired
    private ITimeSeriesHeadDAO timeSeriesHeadDAO;
    @Autowired
    private ITimeSeriesRelationshipPermissionService timeSeriesRelationshipPermissionService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    @GHReadonlyTransaction
    public List<TimeSeriesDatapoint> get(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException, DKUSecurityException {
        // The head is loaded first because the permission check works on it, not on the id.
        timeSeriesRelationshipPermissionService.checkRelationshipReadPermission(authCtx, timeSeriesHeadDAO.get(timeSeriesId));
        // Runs in a read-only transaction, so the check and the read see a consistent view.
        return timeSeriesDataService.get(timeSeriesId, timestampMin, timestampMax);
    }

    @Override
    @GHWriteTransaction
    public void delete(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException, DKUSecurityException {
        // Deleting needs write permission, and the write transaction rolls back on any exception.
        timeSeriesRelationshipPermissionService.checkRelationshipWritePermission(authCtx, timeSeriesHeadDAO.get(timeSeriesId));
        timeSeriesDataService.delete(timeSeriesId, timestampMin, timestampMax);
    }

    @Override
    @GHWriteTransaction
    public String create(AuthCtx authCtx, Set<TimeSeriesDatapoint> datapoints) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);
        return timeSeriesDataService.create(datapoints, authCtx.getIdentifier());
    }

    @Override
    @GHWriteTransaction
    public void push(AuthCtx authCtx, Set<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException, DKUSecurityException {
        // Collects the distinct series ids of the datapoints so each head is checked once. A
        // single failing series stops the whole push before any datapoint is stored.
        for (String timeSeriesId : datapoints.stream().map(datapoint -> datapoint.timeSeriesId).collect(Collectors.toSet())) {
            timeSeriesRelationshipPermissionService.checkRelationshipWritePermission(authCtx, timeSeriesHeadDAO.get(timeSeriesId));
        }
        // Pushes all datapoints together, only after every series has passed.
        timeSeriesDataService.push(datapoints, upsert);
    }
}
