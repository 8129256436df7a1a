/*
 * Runs test queries against an API node service over HTTP. runQueries opens a client (API-key auth
 * when a key is given, none otherwise), pings the node, and then posts each query to
 * /<serviceId>/<endpointId>/<verb> with its expanded per-query headers. It collects one
 * ResponseOrError per query, holding the response headers and a body that is JSON-parsed when the
 * content type allows.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LambdaAPIClient implements BaseLambdaAPIClient {

	private static final Logger logger = Logger.getLogger("dku.lambda.test");

	public static ApiEndpointResponses runQueries(String baseURI, Map<String, String> httpHeaders, String apiKey, String serviceId,
			APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<ApiEndpointQuery> testQueries, VariablesContext variablesContext,
			boolean trustAllSSLCertificates) throws IOException {
		try (InternalAPIClient client = getAPIClient(baseURI, apiKey, trustAllSSLCertificates)) {
			if(httpHeaders != null) {
				client.addHeaders(httpHeaders);
			}
			// The ping runs before any query; if it throws, the exception leaves runQueries, the
			// client is closed, and no per-query results are produced.
			client.postObject("/ping", Void.class, new JsonObject());
			ApiEndpointResponses resps = new ApiEndpointResponses();
			// For example, service "svc" and endpoint "ep1" of type STD_FORECAST give
			// "/svc/ep1/forecast".
			String path = "/" + serviceId + "/" + endpoint.id + "/" + getCallName(endpoint.type);
			logger.info("Queries on API node: " + baseURI);
			for (ApiEndpointQuery tq : testQueries) {
				ResponseOrError roe = new ResponseOrError();
				// The stored and logged query omits its headers, while the request still sends
				// them through getRequestHeaders.
				ApiEndpointQuery queryWithoutHeaders = tq.withoutHeaders();
				roe.query = queryWithoutHeaders;
				try {
					logger.info("Submit query " + JSON.log(queryWithoutHeaders));
					InternalAPIClient.ResponseStringWithHeaders responseWithHeaders = client.postObjectToStringResponseAndHeaders(path,
							tq.q, getRequestHeaders(tq, variablesContext));
					roe.headers = responseWithHeaders.headers;
					roe.response = responseWithHeaders.response;
					// The body is parsed as JSON only when a Content-Type header, matched
					// case-insensitively, starts with application/json; if parsing fails, the raw
					// string stays as the response.
					if (responseWithHeaders.response != null && responseWithHeaders.headers.stream()
							.anyMatch(h -> h.first.equalsIgnoreCase("Content-Type") && StringUtils
									.startsWithIgnoreCase(h.second, "application/json"))) {
						try {
							roe.response = JSON.parse(responseWithHeaders.response, JsonElement.class);
						} catch (Exception e) {
							// keep response as string
						}
					}
				} catch (APIError.APIErrorException e) {
					logger.warn("Query " + JSON.log(queryWithoutHeaders) + " failed", e);
					// Errors reported by the API node keep their APIError form; any other
					// exception becomes a plain SerializedError.
					roe.error = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(),
							!DKUApp.hideLogTails());
				} catch (Exception e) {
					logger.warn("Query " + JSON.log(queryWithoutHeaders) + " failed", e);
					roe.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(),
							!DKUApp.hideLogTails());
				}
				resps.responses.add(roe);
			}
			return resps;
		}
	}

	static List<SimpleKeyValue> getRequestHeaders(ApiEndpointQuery query, VariablesContext variablesContext) {
		// A null or empty header list gives an empty list. Headers that are null or have a blank
		// key are dropped, and non-null values are expanded through variablesContext while null
		// values stay null.
		if (query.headers == null || query.headers.isEmpty()) {
			return List.of();
		}
		return query.headers.stream().filter(header -> header != null && StringUtils.isNotBlank(header.key))
				.map(header -> new SimpleKeyValue(header.key,
						header.value == null ? null : variablesContext.expand(header.value)))
				.toList();
	}

	private static InternalAPIClient getAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates) {
		// A null or blank API key selects the unauthenticated client.
		if (StringUtils.isBlank(apiKey)) {
			return new NoAuthAPIClient(baseURI, trustAllSSLCertificates);
		}

		return new APIKeyAuthAPIClient(baseURI, apiKey, trustAllSSLCertificates);
	}

	private static String getCallName(LambdaEndpointConfig.EndpointType endpointType) {
		return switch (endpointType) {
		case STD_PREDICTION,
				STD_CAUSAL_PREDICTION,
				STD_MULTITARGET_PREDICTION,
				CUSTOM_PREDICTION,
				CUSTOM_R_PREDICTION,
				STD_CLUSTERING -> "predict";
		case STD_FORECAST -> "forecast";
        case DATASETS_LOOKUP -> "lookup";
        case PY_FUNCTION, R_FUNCTION -> "run";
        case SQL_QUERY -> "query";
        case LLM_PROMPT -> "prompt";
        // Any endpoint type not listed above throws Error, so a new type must be mapped here
        // before runQueries can call it.
        default -> throw new Error("Unreachable");
        };
	}
}
