/*
 * Exposes HTTP endpoints that read, delete and create time series and push datapoints, writing
 * JSON straight to the servlet response. Every handler follows the same order: it resolves the
 * caller's AuthCtx inside a short read transaction, lets that transaction close, then hands the
 * AuthCtx and the request values to ITimeSeriesService. The service call therefore runs after the
 * read transaction has closed. Results go out through writeJSON, or through writeEmptyJSONObj when
 * the service returns nothing.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.time_series.ITimeSeriesService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TimeSeriesController extends DIPInternalControllerBase {

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService; 

	@Autowired
	private ITimeSeriesService timeSeriesService;

	/**
	 * The ${...} values in this audit entry use the names of this method's request parameters.
	 */
	@AuditedCall({"msgType", "time-series-get", "timeSeriesId", "${timeSeriesId}",
		"timestampMin", "${timestampMin}", "timestampMax", "${timestampMax}"
	})
	@RequestMapping(value = "/api/time-series/get", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String timeSeriesId, @RequestParam(required = false) Long timestampMin, @RequestParam(required = false) Long timestampMax) throws Exception {
		AuthCtx authCtx;
		// authCtx is declared before the block so it stays usable after the try-with-resources
		// closes the transaction.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// Both bounds are optional and reach the service as null when omitted; the service decides
		// how a null bound is treated.
		writeJSON(resp, timeSeriesService.get(authCtx, timeSeriesId, timestampMin, timestampMax));
	}

	@AuditedCall({"msgType", "time-series-delete", "timeSeriesId", "${timeSeriesId}",
		"timestampMin", "${timestampMin}", "timestampMax", "${timestampMax}",
	})
	@RequestMapping(value = "/api/time-series/delete", method = RequestMethod.DELETE)
	@GovernAction(ActionType.TIMESERIES_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String timeSeriesId, @RequestParam(required = false) Long timestampMin, @RequestParam(required = false) Long timestampMax) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// The bounds are optional, as in get, and an empty JSON object is written back so the
		// client still gets a JSON body.
		timeSeriesService.delete(authCtx, timeSeriesId, timestampMin, timestampMax);
		writeEmptyJSONObj(resp);
	}

	@AuditedCall({"msgType", "time-series-create",
	})
	@RequestMapping(value = "/api/time-series/create", method = RequestMethod.POST)
	@GovernAction(ActionType.TIMESERIES_CREATE)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) @Nullable Set<TimeSeriesDatapoint> datapoints) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// A missing datapoints parameter becomes an empty mutable HashSet, so the service never
		// receives null and a series can be created with no points.
		String idCreated = timeSeriesService.create(authCtx, Optional.ofNullable(datapoints).orElse(Sets.newHashSet()));
		// The reply is a one-key JSON object that holds the id returned by the service under the
		// key id.
		writeJSON(resp, JSON.kv("id", idCreated).get());
	}

	@AuditedCall({"msgType", "time-series-push", "timeSeriesId", "${timeSeriesId}",
	})
	@RequestMapping(value = "/api/time-series/push", method = RequestMethod.PUT)
	@GovernAction(ActionType.TIMESERIES_PUSH)
	public void push(HttpServletRequest req, HttpServletResponse resp, @RequestParam Set<TimeSeriesDatapoint> datapoints, @RequestParam(required = false) Boolean upsert) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// upsert defaults to true: null or true both pass true, and only an explicit upsert=false
		// passes false.
		timeSeriesService.push(authCtx, datapoints, upsert == null || upsert);
		writeEmptyJSONObj(resp);
	}
}
