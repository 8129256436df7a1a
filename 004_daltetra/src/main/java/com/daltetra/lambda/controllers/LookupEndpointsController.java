/*
 * Serves dataset lookup routes: a single lookup from a JSON body, a single lookup from GET
 * parameters, and a multi lookup from a JSON body holding an items list. The two single forms
 * build a SingleLookupQuery and share replySimple, which checks data, logs the query,
 * authenticates and calls lookupSimple. The multi form does the same steps inline and calls
 * lookupMulti. Each path resolves the service manager, checks the query key, acquires the
 * endpoint, casts its handler to DatasetsLookupEndpointHandler and releases the endpoint in
 * finally.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.model.api.LookupModel;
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
public class LookupEndpointsController extends LambdaAPIControllerBase {

	@Autowired
	private ServicesService serviceService;

	@Autowired
	private AuthVerificationService authService;

	// Single lookup, POST, JSON body payload with query
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/lookup", method = { RequestMethod.POST })
	public void execLookup(final HttpServletRequest req, final HttpServletResponse resp,
			@PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		// The NDC entries wrap the call to replySimple, so its log lines carry the service and
		// endpoint tags even though the shared code sets only MDC.
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId);
				ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {

			final LookupModel.SingleLookupQuery spq = getRequestBodyAs(req, LookupModel.SingleLookupQuery.class);
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}

	// Multi lookup, POST, JSON body payload with query
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/lookup-multi", method = { RequestMethod.POST })
	public void execLookupMulti(final HttpServletRequest req, final HttpServletResponse resp,
			@PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId);
				ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			final LookupModel.MultipleLookupQuery mpq = getRequestBodyAs(req, LookupModel.MultipleLookupQuery.class);
			// This check runs before the service is resolved and before the key is checked.
			require(mpq.items != null, "'items' is required");

			final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			// The returned key is discarded; the call matters here only for throwing on an unknown
			// key.
			authService.checkQueryAuth(serviceId, manager.getConfig(), req);

			final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				// The cast throws ClassCastException when the endpoint's handler is of another
				// type, for example when a prediction endpoint id is called on this route.
				final DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
				writeJSON2(resp, handler.lookupMulti(mpq));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}

	// Simple lookup, GET, as simple as possible, params as HTTP GET
	// parameters
	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/lookup-simple", method = { RequestMethod.GET })
	public void execLookupSimple(final HttpServletRequest req, final HttpServletResponse resp,
			@PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {

		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId);
				ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {

			// The query is built from the GET parameters instead of a body, then follows the same
			// path as the POST form.
			final LookupModel.SingleLookupQuery spq = LambdaControllerUtils.httpGETReqToLookupQuery(req);
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}

	// Shared code between simple paths (GET and POST)
	private void replySimple(final HttpServletRequest req, final HttpServletResponse resp, final String serviceId,
			final String endpointId, final LookupModel.SingleLookupQuery spq) throws Exception {

		// Checked here so both single entry points reject a query without data in the same way,
		// before MDC is set or anything is logged.
		require(spq.data != null, "'data' is required");

		MDC.put("serviceId", serviceId);
		MDC.put("endpointId", endpointId);

		// Every single lookup is logged at info level with the whole query serialized by
		// JSON.json.
		logger.info("Got lookup request: " + JSON.json(spq));

		final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
		authService.checkQueryAuth(serviceId, manager.getConfig(), req);

		final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
		try {
			final DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
			writeJSON2(resp, handler.lookupSimple(spq));
		} finally {
			manager.releaseEndpoint(re);
		}

	}

	/**
	 * Shared by all instances of this controller; the category name is the one used for function
	 * logging.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.functions");
}
