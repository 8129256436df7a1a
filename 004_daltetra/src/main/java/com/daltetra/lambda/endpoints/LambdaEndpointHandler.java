package com.daltetra.lambda.endpoints;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The config is fixed at construction. The context and the server-side endpoint config stay null
 * until init runs.
 */
public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {
	protected final C config;
	protected EndpointServerSideConfig serverEndpointConfig;
	
	protected ServiceGenContext context;

	/** Injected only in handlers that autowire themselves */
	@Autowired protected LambdaContext lmContext;
	@Autowired private AuditTrailService auditTrailService;
	
	public LambdaEndpointHandler(C config) {
		this.config = config;
	}
	
	public void init(ServiceGenContext context) throws Exception {
		this.context = context;
		this.serverEndpointConfig = context.getServerEndpointConfig(config.id); 
	}
	
	public abstract void destroy();

	/** Audit message type of the queries of this endpoint */
	protected String getMessageType() {
		return "query";
	}

	/** Kind of query recorded in the audit message */
	protected String getQueryType() {
		return config.type.toString();
	}

	/** The API context of a response of this endpoint, in this generation */
	protected ResponseElements.Context newContext() {
		ResponseElements.Context ctx = new ResponseElements.Context();
		ctx.endpointId = config.id;
		ctx.serviceId = context.getServiceId();
		ctx.serviceGeneration = context.getGenerationId();
		return ctx;
	}

	protected JsonObject createResult(JsonElement results) {
		JsonObject obj = new JsonObject();
		obj.add("results", results);
		return obj;
	}

	/**
	 * The audit message of one query, as the server's audit settings ask: empty when queries are
	 * not logged, inputs and outputs only when these are logged.
	 */
	protected Optional<AuditTrailService.EmittableAuditObj> createEvent(ServiceManager.RefcountedEndpoint re, DKULogger logger,
			JsonObject input, JsonObject result, Exception error, String jsonResponse, String jsonApiContext) {
		LambdaServerConfig.AuditLog auditLog = lmContext.getAuditConfig();
		if (!auditLog.logQueries) {
			return Optional.empty();
		}
		logger.debug("Audit query response " + jsonResponse);
		AuditTrailService.EmittableAuditObj event = auditTrailService.generic(getMessageType())
				.with("serviceId", context.getServiceId())
				.with("endpointId", config.id)
				.with("queryType", getQueryType())
				.with("apiContext", JSON.parse(jsonApiContext, JsonObject.class));
		if (auditLog.logInputs && input != null) {
			event.with("query", input);
		}
		if (auditLog.logOutputs && result != null) {
			event.with("result", result);
		}
		if (error != null) {
			event.with("error", String.valueOf(error.getMessage()));
		}
		return Optional.of(event);
	}
}
