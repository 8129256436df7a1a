/*
 * Sends raw JSON completion and embedding requests to one SageMaker endpoint through the AWS SDK.
 * The constructor builds a SageMaker client and a SageMaker runtime client through the AWS client
 * broker service, using the same proxy, timeouts, region, credentials and override configuration.
 * That configuration holds the retry strategy plus the connection's custom headers, with EULA
 * acceptance merged into the custom attributes header. complete and embed choose a marshall from
 * the model's handling setting, have it build the JSON request body, invoke the endpoint through
 * the runtime client, and have it parse the JSON reply.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Minimal client sending raw JSON completion and embedding requests to a SageMaker endpoint.
 */
public class RawSageMakerClient implements AutoCloseable{

    public RawSageMakerClient(
            SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
            AwsCredentialsProvider credentialsProvider,
            ProxySettings proxySettings) {

        // The region string from the connection params sets the target region for both clients.
        final Region awsRegion = Region.of(connectionParams.region);

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        // Our client for "control" interactions
        final int queryTimeout = networkSettings.queryTimeoutMS;
        // The query timeout is passed for both timeout arguments.
        SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, queryTimeout, queryTimeout, false);
        // Built once and shared by both clients, so both send the same headers and follow the same
        // retry strategy.
        final var clientOverrideConfiguration = createOverrideConfig(connectionParams, networkSettings);
        SageMakerClientBuilder clientBuilder = awsClientBrokerService.createSageMakerClientBuilder(
                httpClientBuilder, clientOverrideConfiguration, awsRegion);
        awsClient = clientBuilder.credentialsProvider(credentialsProvider).build();

        // Our client for any "real" interaction with the endpoint: invocation, etc.
        httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, queryTimeout, queryTimeout, false);
        SageMakerRuntimeClientBuilder runtimeClientBuilder = awsClientBrokerService.createSageMakerRuntimeClientBuilder(
                httpClientBuilder, clientOverrideConfiguration, awsRegion);
        awsRuntimeClient = runtimeClientBuilder.credentialsProvider(credentialsProvider).build();
    }

    @Override
    public void close() {
        // Both clients are closed, control client first.
        awsClient.close();
        awsRuntimeClient.close();
    }

    /**
     * Produces an AWS client config based on the following parameters.
     *
     * @param connectionParams A SageMaker connection connectionParams.
     * @param networkSettings Generic network settings.
     * @return the needed configuration.
     */
    private ClientOverrideConfiguration createOverrideConfig(SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams,
                                                             AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {

        // Boilerplate for EULA. If the connection parameter is set, this means we add the headers required to accept EULA, if not set yet.
        final var customHeaders = new ArrayList<>(connectionParams.sageMakerModel.customHeaders);
        // With EULA acceptance on, accept_eula=true is sent in the custom attributes header. If
        // that header exists, the value is appended, e.g. "a=b" becomes "a=b,accept_eula=true";
        // otherwise a new header is added. Both go to a copy, so the connection's own headers stay.
        if (connectionParams.acceptEULA) {
            final var attributesHeader = "X-Amzn-SageMaker-Custom-Attributes";
            final var eula_value = "accept_eula=true";
            // Matches the header key by exact, case-sensitive equality and takes only the first
            // match; a second entry with that key is not changed.
            final SimpleKeyValue existingHeader = customHeaders.stream()
                    .filter(h -> h.key.equals(attributesHeader))
                    .findFirst()
                    .orElse(null);
            if (existingHeader == null) {
                // No previous attribute header: add this EULA header only.
                customHeaders.add(new SimpleKeyValue(attributesHeader, eula_value));
            } else {
                customHeaders.set(customHeaders.indexOf(existingHeader), new SimpleKeyValue(attributesHeader, existingHeader.value + "," + eula_value));  // Comma-separated attribute list
            }
        }

        // Retry strategy.
        ClientOverrideConfiguration clientOverrideConfiguration = AWSClientUtils.createRetryStrategy(networkSettings);

        if (!customHeaders.isEmpty()) {
            final var builder = clientOverrideConfiguration.toBuilder();
            for (var skv : customHeaders) {
                // Headers with a blank key or blank value are skipped and only logged at debug
                // level.
                if (StringUtils.isBlank(skv.key)) {
                    logger.debug("Ignoring header with empty key");
                } else if (StringUtils.isBlank(skv.value)) {
                    logger.debug("Ignoring header with empty value for key: " + skv.key);
                } else if (builder.headers().containsKey(skv.key)) {
                    logger.debug("Header " + skv.key + " already defined with value " + builder.headers().get(skv.key) + ". Not setting other value " + skv.value);
                } else {
                    builder.putHeader(skv.key, skv.value);
                    logger.infoV("Added SageMaker custom header: %s=%s", skv.key, skv.value);
                }
            }
            // The rebuilt configuration replaces the base one only when at least one header was
            // processed.
            clientOverrideConfiguration = builder.build();
        }

        return clientOverrideConfiguration;
    }

    /**
     * Serializes the body to a UTF-8 JSON string and declares it as application/json; the endpoint
     * name comes from the connection params.
     */
    private InvokeEndpointResponse executeInvokeRequest(JsonObject requestBody, String endpointName) throws IOException {
        final var requestBuilder = InvokeEndpointRequest.builder()
                .endpointName(endpointName)
                .contentType("application/json")
                .body(SdkBytes.fromUtf8String(JSON.json(requestBody)));

        return awsRuntimeClient.invokeEndpoint(requestBuilder.build());
    }

    /**
     * Reads the whole response body as UTF-8 and parses it as a JSON object.
     */
    private static JsonObject getBodyFromInvokeResponse(InvokeEndpointResponse response) {
        return JSON.parse(response.body().asUtf8String(), JsonObject.class);
    }

    /**
     * The marshall chosen by the model's handling decides both the request shape and how the reply
     * becomes a completion; the prompt is passed to the parser as well.
     */
    public LLMClient.SimpleCompletionResponse complete(SageMakerGenericLLMConnection connection,
                                                       String prompt,
                                                       CoreCompletionSettings ccs) throws IOException {

        final var handling = connection.params.sageMakerModel.handling;
        GenericTextCompletionLLMMarshall marshall = GenericTextCompletionLLMMarshall.get(handling, connection.params);

        final var requestBody = marshall.prepareTextCompletionQuery(prompt, ccs);
        // The request is logged at info level; the response below is logged at trace level through
        // a supplier.
        logger.infoV("SageMaker LLM raw completion request: %s", JSON.prettyLog(requestBody));

        final var response = executeInvokeRequest(requestBody, connection.params.endpointName);
        JsonObject responseBody = getBodyFromInvokeResponse(response);
        logger.trace(() -> String.format("SageMaker LLM raw chat response: %s", JSON.prettyLog(responseBody)));

        return marshall.parseTextCompletionResponse(responseBody, prompt);
    }

    /**
     * Same invoke path as complete, but with the embedding marshall and no request or response
     * logging.
     */
    public LLMClient.SimpleEmbeddingResponse embed(SageMakerGenericLLMConnection connection,
                                                   LLMClient.EmbeddingQuery query) throws IOException, IllegalArgumentException {
        final var handling = connection.params.sageMakerModel.handling;
        final var marshall = GenericEmbeddingLLMMarshall.get(handling, connection.params);

        JsonObject requestBody = marshall.prepareInputsEmbedding(query);
        InvokeEndpointResponse response = executeInvokeRequest(requestBody, connection.params.endpointName);
        JsonObject responseBody = getBodyFromInvokeResponse(response);

        return marshall.parseEmbeddingResponse(responseBody);
    }

    private final SageMakerClient awsClient;
    private final SageMakerRuntimeClient awsRuntimeClient;

    private static DKULogger logger = DKULogger.getLogger("dku.llm.sagemaker.client");


}
