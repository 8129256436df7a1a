/*
 * Serves prediction routes: a single prediction from a JSON body, a single prediction from GET
 * parameters, and a multi prediction from a JSON body holding items. Each path records a nanoTime
 * start, resolves the service manager, checks the query key, acquires the endpoint using the
 * query's dispatch value, and passes the start time, query and key to the handler's predict. The
 * single forms share replySimple and wrap the result in SinglePredictionResponse, while the multi
 * form writes the handler's PredictionResponse directly. Every acquired endpoint is released in a
 * finally block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PredictionEndpointsController extends LambdaAPIControllerBase {

	@Autowired
	private ServicesService serviceService;

	@Autowired
	private AuthVerificationService authService;

	// Single prediction, POST, JSON body payload with JSON feature vector
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict", method = { RequestMethod.POST })
	public void execPrediction(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId); ErrorContext.ACNDC ec2=ErrorContext.pushWithNDC("ep:" + endpointId)) {
			final SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}

	// Multi prediction, POST, JSON body payload with JSON feature vectors
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-multi", method = { RequestMethod.POST })
	public void execPredictionMulti(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		// The body is parsed and the items check made before the start time is taken, so the time
		// handed to predict leaves out parsing.
		final MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
		require(mpq.items != null, "'items' is required");

		final long startTimeN = System.nanoTime();

		final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
		// apiKey is null for a public service and is forwarded to predict unchanged.
		final QueryAPIKey apiKey = authService.checkQueryAuth(serviceId, manager.getConfig(), req);

		// The dispatch value from the query goes to acquireEndpoint; the lookup, function and SQL
		// routes pass null there.
		final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, mpq.dispatch);
		try {
			@SuppressWarnings("unchecked")
			final PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
			final PredictionResponse presp = peh.predict(startTimeN, mpq, apiKey);
			writeJSON2(resp, presp);
		} finally {
			manager.releaseEndpoint(re);
		}
	}

	// Simple prediction, GET, as simple as possible, just provide feature parameters as HTTP GET parameters
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-simple", method = { RequestMethod.GET })
	public void execPredictionSimple(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId); ErrorContext.ACNDC ec2=ErrorContext.pushWithNDC("ep:" + endpointId)) {
			// Feature values come from the GET parameters; the resulting query then goes through
			// the same shared path as the POST form.
			final SinglePredictionQuery spq = LambdaControllerUtils.httpGETReqToPredictionQuery(req);
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}

	// Shared code between simple paths (GET and POST)
	private void replySimple(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId, SinglePredictionQuery spq) throws Exception {
		// Taken at the start of the shared code, after the caller has already turned the body or
		// parameters into spq, so parsing time is left out here too.
		final long startTimeN = System.nanoTime();
		require(spq.features != null, "'features' is required");
		MDC.put("serviceId", serviceId);
		MDC.put("endpointId", endpointId);

		// The guard skips serializing the query to JSON unless trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("Got predict request: " + JSON.json(spq));
		}

		final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
		final QueryAPIKey apiKey = authService.checkQueryAuth(serviceId, manager.getConfig(), req);

		final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, spq.dispatch);
		try {
			@SuppressWarnings("unchecked")
			final PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
			// The single result from predict is wrapped so both single forms answer with the same
			// response type.
			writeJSON2(resp, new SinglePredictionResponse(peh.predict(startTimeN, spq, apiKey)));
		} finally {
			manager.releaseEndpoint(re);
		}
	}

	/**
	 * Shared by all instances of this controller under the prediction controller log category.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.controller");
}
