/*
 * Runs a deployed API service's test queries against its API nodes and returns their responses.
 * runTestQueries_NT builds the node base URLs from the heavy status and picks the API key that the
 * light status's auth method calls for. It then passes both to runAPINodeTestQueries_NT, which
 * tries distinct URLs in turn until one answers or its attempt budget runs out. An I/O failure on
 * a node is logged and becomes an all-error response rather than an exception.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.actual.APINodeDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.BaseLambdaTestAPIClient;
import com.daltetra.lambda.client.LambdaTestAPIClient;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class APINodeDeploymentTester {

    /**
     * Caps how many distinct nodes are tried; with fewer distinct URLs than this, each URL gets
     * one try.
     */
    private static final int MAX_ATTEMPTS = 3;

    public BaseLambdaTestAPIClient.TestResponses runTestQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<TestQuery> allQueries, boolean trustAllSSLCertificates) {
        // The cast requires heavyStatus to be an APINodeDeploymentHeavyStatus; replaceAll below
        // then edits this list in place.
        final List<String> publicURLs = ((APINodeDeploymentHeavyStatus) heavyStatus).getPublicURLs();
        // Add the public API path, unless a K8S deployment says it should not be added.
        if (!(heavyStatus instanceof K8SDeploymentHeavyStatus) || ((K8SDeploymentHeavyStatus) heavyStatus).shouldAddPublicApiPath) {
            // Each base URL gets the suffix appended as is, so a URL ending in host and port
            // becomes that URL followed by /public/api/v1.
            publicURLs.replaceAll(url -> url + "/public/api/v1");
        }
        
        switch (lightStatus.authMethod) {
            case PUBLIC:
                // Public endpoints are called with an empty API key.
                return runAPINodeTestQueries_NT(publicURLs, deployedServiceId, endpoint, "", allQueries, trustAllSSLCertificates);
            case API_KEYS:
                if (lightStatus.apiKeys.size() == 0) {
                    throw new IllegalArgumentException("Security is enabled, but no API key is available");
                }
                // Only the first stored key is used; it may be stored encrypted, so it is
                // decrypted through the Spring-managed service before being sent.
                PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
                String apiKey = passwordEncryptionService.decryptIfEncrypted(lightStatus.apiKeys.get(0).key);
                return runAPINodeTestQueries_NT(publicURLs, deployedServiceId, endpoint, apiKey, allQueries, trustAllSSLCertificates);
            case OAUTH2:
                throw new IllegalStateException("Testing endpoints in OAuth2 context is not available.");
            default:
                throw new IllegalArgumentException("Auth method " + lightStatus.authMethod + " not supported.");
        }
    }

    private BaseLambdaTestAPIClient.TestResponses runAPINodeTestQueries_NT(List<String> urls, String serviceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, String apiKey, List<TestQuery> allQueries, boolean trustAllSSLCertificates) throws Error {
        if ((urls == null) || urls.isEmpty()) {
            throw new IllegalArgumentException("No URLs for API deployment");
        }
        // The hash set drops duplicate URLs, so a node listed twice is tried at most once, and the
        // order in which nodes are tried is unspecified.
        final Set<String> candidates = Sets.newHashSet(urls);

        // Try the test against distinct deployed nodes of this service, up to MAX_ATTEMPTS of them.
        int remainingAttempts = Math.min(MAX_ATTEMPTS, candidates.size());

        for(final String url : candidates) {
            try {
                // Returns on the first node that answers; exceptions other than IOException are
                // not caught and reach the caller.
                return LambdaTestAPIClient.runQueries(url, apiKey, serviceId, endpoint, allQueries, trustAllSSLCertificates);
            } catch (IOException e) {
                logger.warnV(e, "Test queries failed on API node %s due to an I/O error.", url);
                // Example: with five distinct URLs the budget is 3, so the third I/O failure
                // returns a response that marks every query as failed with that last exception;
                // with two URLs the second failure does.
                remainingAttempts--;
                if (remainingAttempts == 0) {
                    logger.warn("All API nodes failed to reply to the test queries.");
                    return BaseLambdaTestAPIClient.TestResponses.allErrors(allQueries.size(), e);
                }
                // Continue trying.
            }
        }

        // The loop always returns, either on success or once the attempts are exhausted.
        throw new Error("Unreachable");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployments.tester.apinode");
}
