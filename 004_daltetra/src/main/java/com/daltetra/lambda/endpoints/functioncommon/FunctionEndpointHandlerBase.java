/*
 * Base for function endpoints. Subclasses implement run, and runAndLog wraps it: it stamps the
 * response with endpoint, service and generation ids and, when the audit configuration asks for
 * it, emits a function-query audit event. Both collaborators are injected by Spring, so runAndLog
 * needs the instance to be autowired first.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FunctionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipeline> extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {

    @Autowired private AuditTrailService auditTrailService;
    @Autowired protected LambdaContext lmContext;

    public FunctionEndpointHandlerBase(C config) {
        super(config);
    }

    /**
     * Exceptions from run propagate unchanged. Any failure while building or emitting the audit
     * event is only logged as a warning, so the caller still gets the response.
     */
    public FunctionResponse runAndLog(JsonObject input, QueryAPIKey apiKey) throws Exception {
        FunctionResponse resp = run(input, apiKey);
        resp.apiContext = new ResponseElements.Context();
        resp.apiContext.endpointId = config.id;
        resp.apiContext.serviceId = context.getServiceId();
        resp.apiContext.serviceGeneration = context.getGenerationId();

        LambdaServerConfig.AuditLog auditLog = lmContext.getAuditConfig();
        // logQueries gates the whole event, while logInputs and logOutputs only add the input and
        // result to it. Timing and apiContext go through a JSON round-trip so they can be attached
        // as JsonObjects.
        if (auditLog.logQueries) {
            try {
                // record this query
                AuditTrailService.EmittableAuditObj geo = auditTrailService.generic("function-query")
                        .with("serviceId", context.getServiceId())
                        .with("endpointId", config.id)
                        .with("timing", JSON.parse(JSON.json(resp.timing), JsonObject.class))
                        .with("apiContext", JSON.parse(JSON.json(resp.apiContext), JsonObject.class));
                if (auditLog.logInputs) {
                    geo.with("input", input);
                }
                if (auditLog.logOutputs) {
                    // The result is attached as a serialized JSON string, whereas the input is
                    // attached as the JsonObject itself.
                    geo.with("result", JSON.json(resp.response));
                }
                geo.emit();
            } catch (Exception e) {
                logger.warn("failed to log queries", e);
            }
        }
        return resp;
    }

    /**
     * Produces the response for one call. runAndLog fills in apiContext afterwards, so
     * implementations need not set it.
     */
    public abstract FunctionResponse run(JsonObject input, QueryAPIKey apiKey) throws Exception;

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.pred");
}
