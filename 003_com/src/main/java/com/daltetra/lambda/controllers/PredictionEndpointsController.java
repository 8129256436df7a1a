/*
 * Exposes HTTP routes that run prediction, forecast and causal-effect queries against one endpoint
 * of one service. Every route follows the same sequence: parse the request into a query object and
 * check its required field, look up the service's manager, check the caller's auth, get an API key
 * for internal calls, acquire the endpoint, run its handler, and write the response as JSON. Each
 * acquire is paired with a release in a finally block. The single-row and multi-row routes share
 * replySimple and replyMultiple, while the forecast, invocations and Vertex AI routes repeat the
 * same sequence inline.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.api.VertexAIPredictionQuery;
import com.daltetra.lambda.model.api.VertexAIPredictionResponse;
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

    /**
     * Resolves a service id to its ServiceManager, which supplies the config and the endpoints.
     */
    @Autowired
    private ServicesService serviceService;

    /**
     * Checks the caller against the service config and gives the API key passed on to the
     * prediction handlers.
     */
    @Autowired
    private AuthVerificationService authService;

    /**
     * Single-row prediction from a JSON body. The two nested contexts are labelled "svc:<id>" and
     * "ep:<id>", and try-with-resources closes them in reverse order, endpoint first, when the
     * request ends or throws.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execPrediction(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
                replySimple(req, resp, serviceId, endpointId, spq);
            }
        }
    }

    /**
     * Multi-row prediction. The body must carry an 'items' list, which replyMultiple checks.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-multi", method = RequestMethod.POST)
    public void execPredictionMulti(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
                replyMultiple(req, resp, serviceId, endpointId, mpq);
            }
        }
    }

    /**
     * Forecast route. It inlines the replyMultiple sequence but calls forecast instead of predict.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/forecast", method = RequestMethod.POST)
    public void execForecast(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                ForecastQuery forecastQuery = getRequestBodyAs(req, ForecastQuery.class);
                // The body is validated before the service lookup or auth check, so a body with no
                // items fails before any endpoint is touched.
                require(forecastQuery.items != null, "'items' is required");
                // The timer starts after the body has been parsed, so parsing time is not included
                // in startTimeN.
                long startTimeN = System.nanoTime();
                ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
                authService.checkAuth(serviceId, manager.getConfig(), req);
                QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
                // Auth runs first, so a rejected caller never acquires the endpoint. From here on,
                // the finally block must release whatever was acquired, even when forecast or the
                // JSON write throws.
                ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, forecastQuery.dispatch);
                try {
                    // The cast assumes the endpoint is a prediction endpoint. Any other handler
                    // type fails with a ClassCastException, and the endpoint is still released.
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.forecast(startTimeN, re, forecastQuery, apiKey);
                    writeJSON2(resp, presp);
                } finally {
                    manager.releaseEndpoint(re);
                }
            }
        }
    }

    /**
     * Causal-effect route. It parses and replies exactly like execPrediction, so the work that
     * differs is left to the endpoint's handler.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect", method = RequestMethod.POST)
    public void execCausalPrediction(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
                replySimple(req, resp, serviceId, endpointId, spq);
            }
        }
    }

    /**
     * Multi-row causal-effect route, handled the same way as execPredictionMulti.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect-multi", method = RequestMethod.POST)
    public void execCausalPredictionMulti(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
                replyMultiple(req, resp, serviceId, endpointId, mpq);
            }
        }

    }

    /**
     * Has no service or endpoint in the path. It uses the single service the server holds and that
     * service's single endpoint. Unlike the other routes, it pushes no error context.
     */
    @RequestMapping(value="/public/api/v1/sagemaker/invocations", method = RequestMethod.POST)
    public void execInvocations(
               HttpServletRequest req,
               HttpServletResponse resp) throws Exception {
        MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
        require(mpq.items != null, "'items' is required");
        long startTimeN = System.nanoTime();
        // Fails if there is not exactly one service to pick, as the "Unique...CheckExistence" call
        // implies.
        ServiceManager manager = serviceService.getUniqueServiceManagerCheckExistence();
        authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
        // Chooses the endpoint from mpq.dispatch alone, because the path names none.
        ServiceManager.RefcountedEndpoint re = manager.acquireUniqueEndpoint(mpq.dispatch);
        try {
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey);
            writeJSON2(resp, presp);
        } finally {
            manager.releaseEndpoint(re);
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-vertex-ai", method = RequestMethod.POST)
    // Takes a request in Vertex AI's native format and answers in that format
    public void execPredictionVertexAI(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                VertexAIPredictionQuery vpq = getRequestBodyAs(req, VertexAIPredictionQuery.class);
                // The check runs on the Vertex AI body before conversion, because 'instances' is
                // the field the converted query's items come from.
                require(vpq.instances != null, "'instances' is required");
                MultiplePredictionQuery mpq = vpq.toMultiplePredictionQuery(); // we simply reuse the multiple format

                long startTimeN = System.nanoTime();
                ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
                // Passes manager.getServiceId() rather than the path serviceId, which is the same
                // value as long as getServiceManagerCheck returned the matching manager.
                authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
                QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
                ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, mpq.dispatch);
                try {
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey);

                    // The generic PredictionResponse is wrapped back into the Vertex AI response
                    // shape, so callers get their own format in both directions.
                    writeJSON2(resp, new VertexAIPredictionResponse(presp));

                } finally {
                    manager.releaseEndpoint(re);
                }
            }
        }
    }


    /**
     * GET variant. The query is built from the request parameters rather than a body, and it goes
     * through the same replySimple path as the POST routes.
     */
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-simple", method = RequestMethod.GET)
    public void execPredictionSimple(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId
            ) throws Exception {
        try(ErrorContext.ACNDC ec = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            try(ErrorContext.ACNDC ec2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
                // The 'features' check in replySimple still applies, so a GET whose parameters
                // yield no features is rejected there.
                SinglePredictionQuery spq = LambdaControllerUtils.httpGETReqToPredictionQuery(req);
                replySimple(req, resp, serviceId, endpointId, spq);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.controller");
    /**
     * Runs one single-row prediction and writes it as a SinglePredictionResponse, which is built
     * from the general PredictionResponse. The timer starts before validation, but the body was
     * already parsed by the caller.
     */
    private void replySimple(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId, SinglePredictionQuery spq) throws Exception {
        long startTimeN = System.nanoTime();
        require(spq.features != null, "'features' is required");
        // Tags later log lines on this thread with the service and endpoint ids.
        MDC.put("serviceId", serviceId);
        MDC.put("endpointId", endpointId);
        // The guard avoids serializing the whole query to JSON when trace logging is off.
        if(logger.isTraceEnabled()) {
            logger.trace("Got predict request: "+JSON.json(spq));
        }
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
        authService.checkAuth(serviceId, manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, spq.dispatch);
        try {
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            PredictionResponse presp = peh.predict(startTimeN, re, spq, apiKey);
            SinglePredictionResponse r2 = new SinglePredictionResponse(presp);
            writeJSON2(resp, r2);
        } finally {
            manager.releaseEndpoint(re);
        }
    }

    /**
     * Multi-row counterpart of replySimple. It checks 'items' instead of 'features' and writes the
     * PredictionResponse as it stands, without wrapping it.
     */
    private void replyMultiple(HttpServletRequest req, HttpServletResponse resp,
            String serviceId, String endpointId, MultiplePredictionQuery mpq) throws Exception {
        long startTimeN = System.nanoTime();
        require(mpq.items != null, "'items' is required");
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
        authService.checkAuth(serviceId, manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, mpq.dispatch);
        try {
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey);
            writeJSON2(resp, presp);
        } finally {
            manager.releaseEndpoint(re);
        }
    }

}
