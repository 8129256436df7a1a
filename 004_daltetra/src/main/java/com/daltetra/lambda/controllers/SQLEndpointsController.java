/*
 * Serves the query route for SQL query endpoints in two forms: GET builds a JSON object from the
 * request parameters, and POST reads the JSON body. Both check the caller's key against the
 * service config, acquire the endpoint, cast its handler to SQLQueryEndpointHandler, run it with
 * the object and write the result as JSON. The endpoint is released in finally, even when run
 * throws.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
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
public class SQLEndpointsController extends LambdaAPIControllerBase {

	@Autowired
	private ServicesService serviceService;

	@Autowired
	private AuthVerificationService authService;

	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/query", method = { RequestMethod.GET })
	public void queryGET(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId,
			@PathVariable final String endpointId) throws Exception {
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId); ErrorContext.ACNDC ec2=ErrorContext.pushWithNDC("ep:" + endpointId)) {
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			// The returned key is discarded; only the throw on an unknown key matters here.
			authService.checkQueryAuth(serviceId, manager.getConfig(), req);

			// In the GET form the parameter object is built only after the key check has passed.
			final JsonObject obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());

			final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				// The cast throws ClassCastException when the endpoint id names an endpoint of
				// another type.
				final SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler) re.getHandler();
				writeJSON(resp, reh.run(obj));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}

	@RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/query", method = { RequestMethod.POST })
	public void queryPOST(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String serviceId,
			@PathVariable final String endpointId) throws Exception {
		try (ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId); ErrorContext.ACNDC ec2=ErrorContext.pushWithNDC("ep:" + endpointId)) {
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			// In the POST form the body is parsed before the service lookup and key check, the
			// reverse of the GET order, so a bad body is met before an unknown key.
			final JsonObject body = getRequestBodyAs(req, JsonObject.class);

			final ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			authService.checkQueryAuth(serviceId, manager.getConfig(), req);

			final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				final SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler) re.getHandler();
				// The parsed body goes to the same run method as the GET parameter object, so both
				// forms yield the same result for equal input.
				writeJSON(resp, reh.run(body));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}

}
