/*
 * Exposes time series through the public API: read and delete by id with optional timestamp
 * bounds, create a series from an optional set of datapoints, and push datapoints into an existing
 * series. Each handler resolves an AuthCtx from the request and hands the work to
 * ITimeSeriesService. Delete and push answer with an empty JSON object, and create with the new
 * id.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.time_series.ITimeSeriesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.util.Optional;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/time-series")
public class PublicAPITimeSeriesController extends PublicAPIControllerBase {
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private MetaAuthService authService;
    @Autowired private ITimeSeriesService timeSeriesService;

    /**
     * timestampMin and timestampMax are optional query parameters and reach the service as null
     * when omitted; what a null bound means is left to the service.
     */
    @AuditedCall({"msgType", "time-series-get", "timeSeriesId", "${timeSeriesId}", "timestampMin", "${timestampMin}", "timestampMax", "${timestampMax}"})
    @RequestMapping(value = "/{timeSeriesId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String timeSeriesId,
                    @RequestParam(required = false) Long timestampMin,
                    @RequestParam(required = false) Long timestampMax
    ) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        writeJSON(resp, timeSeriesService.get(authCtx, timeSeriesId, timestampMin, timestampMax));
    }

    /**
     * Takes the same optional bounds as get; the response carries no deleted data, only an empty
     * JSON object.
     */
    @AuditedCall({"msgType", "time-series-delete", "timeSeriesId", "${timeSeriesId}", "timestampMin", "${timestampMin}", "timestampMax", "${timestampMax}"})
    @RequestMapping(value = "/{timeSeriesId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.TIMESERIES_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String timeSeriesId,
                       @RequestParam(required = false) Long timestampMin,
                       @RequestParam(required = false) Long timestampMax
    ) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        timeSeriesService.delete(authCtx, timeSeriesId, timestampMin, timestampMax);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "time-series-create"})
    @RequestMapping(value = "", method = RequestMethod.POST)
    @GovernAction(ActionType.TIMESERIES_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        Set<TimeSeriesDatapoint> datapoints = null;
        // The body is read only when its declared length is positive; getContentLength returns 0
        // for an empty body and -1 when the length is unknown, and in both cases nothing is
        // parsed.
        if(req.getContentLength() > 0) {
            datapoints = getRequestBodyAs(req, new TypeToken<Set<TimeSeriesDatapoint>>() {});
        }

        // A missing or null body becomes an empty HashSet, so the service gets a set in every case
        // and a series can be created with no datapoints.
        String idCreated = timeSeriesService.create(authCtx, Optional.ofNullable(datapoints).orElse(Sets.newHashSet()));
        // Answers with an object holding only the key id, set to the value the service returned.
        writeJSON(resp, JSON.kv("id", idCreated).get());
    }

    @AuditedCall({"msgType", "time-series-push", "timeSeriesId", "${timeSeriesId}"})
    @RequestMapping(value = "/{timeSeriesId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.TIMESERIES_PUSH)
    public void push(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String timeSeriesId,
                     @RequestParam(required = false) Boolean upsert
    ) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The body is read as a Set, so datapoints that are equal under TimeSeriesDatapoint's
        // equals collapse into one before they are checked.
        Set<TimeSeriesDatapoint> datapoints = getRequestBodyAs(req, new TypeToken<Set<TimeSeriesDatapoint>>() {});

        // Every datapoint must name the series in the path; StringUtils.equals is null-safe, so a
        // datapoint with a null timeSeriesId also fails, and the first mismatch aborts the call
        // before anything is pushed.
        datapoints.forEach(dp -> {
            if(!StringUtils.equals(dp.timeSeriesId, timeSeriesId)) {
                throw new ValidationException("Time-series IDs do not match: " + timeSeriesId + ", " + dp.timeSeriesId);
            }
        });

        // upsert defaults to true: an absent parameter (null) or true passes true, and only an
        // explicit false passes false.
        timeSeriesService.push(authCtx, datapoints, upsert == null || upsert);
        writeEmptyJSONObj(resp);
    }
}
