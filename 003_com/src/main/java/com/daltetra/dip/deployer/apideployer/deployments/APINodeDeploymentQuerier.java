/*
 * Runs a list of test queries against one endpoint of a deployed API service by sending them
 * straight to the public URLs of its API nodes. runQueries_NT picks the credential: for test
 * queries it follows the deployment's auth method, and otherwise it uses the deployer key stored
 * for this deployment. It then hands the work to runAPINodeQueries_NT. That method tries the nodes
 * in random order, moving to the next node after an I/O failure, and gives up with an all-error
 * response after a bounded number of failures.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.APINodeDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.LambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class APINodeDeploymentQuerier {

    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId,
                                                                  APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                                                  AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus,
                                                                  APIServiceDeploymentHeavyStatus heavyStatus,
                                                                  List<ApiEndpointQuery> allQueries,
                                                                  VariablesContext editorVariables,
                                                                  boolean trustAllSSLCertificates,
                                                                  boolean forTest)
            throws IOException {

        // The cast needs heavyStatus to be an APINodeDeploymentHeavyStatus, otherwise it throws
        // ClassCastException, and the URL list and headers come from it.
        APINodeDeploymentHeavyStatus apiNodeHeavyStatus = (APINodeDeploymentHeavyStatus) heavyStatus;
        List<String> urls = apiNodeHeavyStatus.getPublicURLs();
        Map<String, String> httpHeaders = apiNodeHeavyStatus.getHttpHeaders();
        // The suffix goes on every URL in place, through replaceAll on the list returned by
        // getPublicURLs. It is skipped only when the status is a K8SDeploymentHeavyStatus whose
        // shouldAddPublicApiPath is false.
        if (!(heavyStatus instanceof K8SDeploymentHeavyStatus) || ((K8SDeploymentHeavyStatus)heavyStatus).shouldAddPublicApiPath) {
            // Append the public API path unless the K8S deployment says it must not be added
            urls.replaceAll(url -> url + "/public/api/v1");
        }
        if (forTest) {
            // Query through the API nodes, authenticated
            switch (lightStatus.authMethod) {
                case PUBLIC:
                    return runAPINodeQueries_NT(urls, httpHeaders, deployedServiceId, endpoint, "", allQueries, editorVariables, trustAllSSLCertificates);
                case API_KEYS: {
                    // Only the first configured key is used, even when several exist. It may be
                    // stored encrypted, so it is decrypted before being sent.
                    if (lightStatus.apiKeys.size() > 0) {
                        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
                        String apiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(lightStatus.apiKeys.get(0).key);
                        return runAPINodeQueries_NT(urls, httpHeaders, deployedServiceId, endpoint, apiKey, allQueries, editorVariables, trustAllSSLCertificates);
                    }
                    throw new IllegalArgumentException("Security is enabled, but no API key is available");
                }
                case OAUTH2:
                    throw new IllegalStateException("Querying endpoints in OAuth2 context is not available.");
                default:
                    throw new IllegalArgumentException("Auth method " + lightStatus.authMethod + " not supported.");
            }
        } else {
            // Query through the deployer, using the deployer's key for this deployment

            ApiServiceDeployerKeysCRUDService apiServiceDeployerKeysCRUDService = SpringUtils.getBean(ApiServiceDeployerKeysCRUDService.class);
            String deployerKey = apiServiceDeployerKeysCRUDService.get(lightStatus.deploymentBasicInfo.id);
            // isBlank rejects a null, empty or whitespace-only key, so a deployment with no stored
            // deployer key fails here before any node is contacted.
            if(StringUtils.isBlank(deployerKey)) {
                throw new IllegalArgumentException("Deployment is not setup for query through the deployer. Please adjust authorizations on deployment '%s' and update it."
                                              .formatted(lightStatus.deploymentBasicInfo.id));
            }

            return runAPINodeQueries_NT(urls, httpHeaders, deployedServiceId, endpoint, deployerKey, allQueries, editorVariables, trustAllSSLCertificates);

        }
    }

    /**
     * Caps how many nodes are tried per call, so at most three I/O failures happen before an
     * all-error response is returned.
     */
    private static final int MAX_ATTEMPTS = 3;
    private BaseLambdaAPIClient.ApiEndpointResponses runAPINodeQueries_NT(List<String> urls, Map<String, String> httpHeaders,
                                                                          String serviceId,
                                                                          APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                                                          String apiKey,
                                                                          List<ApiEndpointQuery> allQueries,
                                                                          VariablesContext editorVariables,
                                                                          boolean trustAllSSLCertificates) throws Error {

        // A null or empty list is rejected up front; with no candidates the loop below would fall
        // through to the final throw.
        if (urls == null ||  urls.isEmpty()) {
            throw new IllegalArgumentException("No URLs for API deployment");
        }
        // The copy lets the shuffle spread load across nodes without reordering the caller's list.
        List<String> candidates = new ArrayList<>(urls);
        Collections.shuffle(candidates);
        // Example: with 5 URLs this is 3, so after three failed nodes the last two are never
        // tried. With 2 URLs it is 2, so both are tried before giving up.
        int remainingAttempts = Math.min(MAX_ATTEMPTS, candidates.size());

        for (String url : candidates) {
            try {
                // The first node that answers without an IOException decides the result. Any other
                // exception is not caught and propagates to the caller.
                return LambdaAPIClient.runQueries(url, httpHeaders, apiKey, serviceId, endpoint, allQueries, editorVariables, trustAllSSLCertificates);
            } catch (IOException e) {
                logger.warnV(e, "Queries failed on API node %s due to an I/O error.", url);
                remainingAttempts -= 1;
                if (remainingAttempts == 0) {
                    logger.warn("All API nodes failed to reply to the queries.");
                    // The response holds one error per query, all built from the last IOException,
                    // so the caller gets a result for each query instead of an exception.
                    return BaseLambdaAPIClient.ApiEndpointResponses.allErrors(allQueries.size(), e);
                }
            }
        }

        // remainingAttempts reaches zero no later than the last candidate, so the loop always
        // returns first and this line is not reached.
        throw new Error("Unreachable");
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployments.querier.apinode");
}
