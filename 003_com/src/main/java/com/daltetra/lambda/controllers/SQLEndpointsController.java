/*
 * Exposes an SQL query endpoint of a service over both GET and POST. Both routes turn the request
 * into a JsonObject, check the caller's auth against the service config, acquire the endpoint, run
 * its handler with that object, and write the result as JSON. The acquire is always released in a
 * finally block. GET builds the object from query parameters, while POST parses it from the body.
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

/**
 * Controller for the SQL Query end-points
 */
@Controller
public class SQLEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    /**
     * GET form of the query, with its parameters taken from the URL.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/query", method = RequestMethod.GET)
    public void queryGET(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {

        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                MDC.put("serviceId", serviceId);
                MDC.put("endpointId", endpointId);
                ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
                // Auth is checked before the parameters are converted or the endpoint is acquired.
                authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);

                // Every request parameter becomes a field of the object passed to the handler.
                JsonObject obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());

                // No dispatch value is given, unlike the prediction routes, so the endpoint is
                // chosen by its id alone.
                ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
                try {
                    // The cast assumes the endpoint is an SQL query endpoint. Any other type
                    // throws here, and the finally block still releases it.
                    SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler) re.getHandler();
                    writeJSON(resp, reh.run(obj, re));
                } finally {
                    manager.releaseEndpoint(re);
                }
            }
        }

    }


    /**
     * POST form, where the query object is the JSON request body.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/query", method = RequestMethod.POST)
    public void queryPOST(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {

        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                MDC.put("serviceId", serviceId);
                MDC.put("endpointId", endpointId);
                // Unlike GET, the body is parsed before the service lookup and auth check, so a
                // malformed body fails first.
                JsonObject body = getRequestBodyAs(req, JsonObject.class);
                ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
                authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
                ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
                try {
                    SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler) re.getHandler();
                    writeJSON(resp, reh.run(body, re));
                } finally {
                    manager.releaseEndpoint(re);
                }
            }
        }

    }

}
