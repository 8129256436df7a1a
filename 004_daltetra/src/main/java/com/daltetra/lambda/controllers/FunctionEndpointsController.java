/*
 * Serves the run route for function endpoints. It builds a JSON object from the POST body or, for
 * GET, from the query parameters, then checks the caller's key against the service config, runs
 * the endpoint handler and writes its result as JSON. The endpoint is acquired from the service
 * manager and released in a finally block, so the reference is given back even when the handler
 * throws.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FunctionEndpointsController extends LambdaAPIControllerBase {

	@Autowired
	private ServicesService serviceService;

	@Autowired
	private AuthVerificationService authService;

	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/run", method = { RequestMethod.POST, RequestMethod.GET })
	public void run(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId, @PathVariable final String endpointId) throws Exception {
		// Both NDC entries are closed by try-with-resources when the request ends, in reverse
		// order, so every log line inside carries the service and endpoint tags.
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId); ErrorContext.ACNDC ec2=ErrorContext.pushWithNDC("ep:" + endpointId)) {
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			JsonObject obj = null;

			// Any method other than POST, which the mapping limits to GET, takes the parameter map
			// instead of a body.
			if ("POST".equals(req.getMethod())) {
				obj = getRequestBodyAs(req, JsonObject.class);
			} else {
				obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
			}

			final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			// apiKey is null for a public service and is passed on to runAndLog as it is.
			final QueryAPIKey apiKey = authService.checkQueryAuth(serviceId, manager.getConfig(), req);

			// The second argument is null here, whereas the prediction routes pass the query's
			// dispatch value.
			final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				@SuppressWarnings("unchecked")
				final FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
				writeJSON(resp, reh.runAndLog(obj, apiKey));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}

}
