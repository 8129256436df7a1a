/*
 * Runs test queries against an API node over HTTP. `runQueries` picks an API-key or no-auth
 * client, pings the node once, builds the endpoint path from the service id, the endpoint id and a
 * call name chosen by endpoint type, and posts each query's body there. Each response or failure
 * is collected per query, and the client is closed on exit.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LambdaTestAPIClient implements BaseLambdaTestAPIClient {
    private static final Logger logger = Logger.getLogger("dku.lambda.test");

    public static TestResponses runQueries(String baseURI, String apiKey, String serviceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<TestQuery> testQueries, boolean trustAllSSLCertificates) throws IOException {
        try(InternalAPIClient client = getAPIClient(baseURI, apiKey, trustAllSSLCertificates)) {
            // The ping happens before any query. If it fails, the exception leaves the method and
            // no per-query results are returned.
            client.postObject("/ping", Void.class, new JsonObject());

            TestResponses resps = new TestResponses();
            // The call name is resolved before the loop, so an unlisted endpoint type throws an
            // Error here. That Error is not caught by the per-query handlers. For example, service
            // "svc", endpoint "ep" and STD_FORECAST give "/svc/ep/forecast".
            String path = "/" + serviceId + "/" + endpoint.id + "/" + getCallName(endpoint.type);

            logger.info("Test queries on API node: " + baseURI);
            for (TestQuery tq : testQueries) {
                ResponseOrError roe = new ResponseOrError();
                roe.query = tq;

                try {
                    logger.info("Submit query " + JSON.json(tq));
                    roe.response = client.postObject(path, JsonElement.class, tq.q);
                } catch (APIError.APIErrorException e) {
                    logger.warn("Test query " + JSON.json(tq) + " failed", e);
                    roe.error = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                } catch (Exception e) {
                    logger.warn("Test query " + JSON.json(tq) + " failed", e);
                    roe.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                }

                resps.responses.add(roe);
            }

            return resps;
        }
    }

    private static InternalAPIClient getAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates) {
        // A null, empty or whitespace-only key selects the unauthenticated client.
        if (StringUtils.isBlank(apiKey)) {
            return new NoAuthAPIClient(baseURI, trustAllSSLCertificates);
        } else {
            return new APIKeyAuthAPIClient(baseURI, apiKey, trustAllSSLCertificates);
        }
    }

    private static String getCallName(LambdaEndpointConfig.EndpointType endpointType) {
        // The call name follows the endpoint kind: the prediction and clustering kinds map to
        // "predict", and code functions map to "run". Any type not listed here throws an Error.
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case CUSTOM_PREDICTION:
            case CUSTOM_R_PREDICTION:
            case STD_CLUSTERING:
                return "predict";
            case STD_FORECAST:
                return "forecast";
            case DATASETS_LOOKUP:
                return "lookup";
            case PY_FUNCTION:
            case R_FUNCTION:
                return "run";
            case SQL_QUERY:
                return "query";
            case LLM_PROMPT:
                return "prompt";
            default:
                throw new Error("Unreachable");
        }
    }

}
