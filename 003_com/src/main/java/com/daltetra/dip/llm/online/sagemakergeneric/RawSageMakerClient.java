/*
 * Wraps a SageMaker client and a SageMaker runtime client that share one region, one credentials
 * provider, one proxy and timeout setup, and one override configuration holding the retry strategy
 * and custom headers. complete and embed pick a marshall from the connection's handling family,
 * build a JSON body, invoke the named endpoint and parse the JSON reply. close releases both
 * clients, so the object is meant to be used with try-with-resources.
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

public class RawSageMakerClient implements AutoCloseable {

    private final SageMakerClient awsClient;
    private final SageMakerRuntimeClient awsRuntimeClient;

    public RawSageMakerClient(
            SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
            AwsCredentialsProvider credentialsProvider,
            ProxySettings proxySettings) {
        final Region awsRegion = Region.of(connectionParams.region);
        // The broker is looked up from the Spring context and builds the HTTP client and service
        // client builders with the proxy applied.
        AWSClientBrokerService awsClientBrokerService = (AWSClientBrokerService) SpringUtils.getBean(AWSClientBrokerService.class);

        final int queryTimeout = networkSettings.queryTimeoutMS;
        // The query timeout is passed for both timeout arguments of the HTTP client builder.
        SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, queryTimeout, queryTimeout);
        final ClientOverrideConfiguration clientOverrideConfiguration = createOverrideConfig(connectionParams, networkSettings);

        // The casts are needed because the broker returns builders typed more generally than the
        // SageMaker builders.
        this.awsClient = (SageMakerClient) ((SageMakerClientBuilder) awsClientBrokerService.createSageMakerClientBuilder(httpClientBuilder, clientOverrideConfiguration, awsRegion)
            .credentialsProvider(credentialsProvider))
            .build();

        //  SageMakerClient and SageMakerRuntimeClient use distinct instances of SdkHttpClient.Builder.
        httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, queryTimeout, queryTimeout);
        this.awsRuntimeClient = (SageMakerRuntimeClient) ((SageMakerRuntimeClientBuilder) awsClientBrokerService.createSageMakerRuntimeClientBuilder(httpClientBuilder, clientOverrideConfiguration, awsRegion)
            .credentialsProvider(credentialsProvider))
            .build();
    }

    @Override
    public void close() {
        awsClient.close();
        awsRuntimeClient.close();
    }

    private ClientOverrideConfiguration createOverrideConfig(
            SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        // A copy of the connection params' list, so the EULA header below leaves the params as they are.
        List<SimpleKeyValue> customHeaders = new ArrayList<>(connectionParams.sageMakerModel.customHeaders);

        // When EULA acceptance is on, it is merged into the custom attributes header. For example,
        // an existing value "a=1" becomes "a=1,accept_eula=true", and a missing header is added
        // with just "accept_eula=true".
        if (connectionParams.acceptEULA) {
            String attributesHeader = "X-Amzn-SageMaker-Custom-Attributes";
            String eula_value = "accept_eula=true";
            // The key match is case-sensitive, and only the first header with that key is updated.
            SimpleKeyValue existingHeader = customHeaders.stream().filter(h -> h.key.equals(attributesHeader)).findFirst().orElse(null);

            if (existingHeader == null) {
                customHeaders.add(new SimpleKeyValue(attributesHeader, eula_value));
            } else {
                customHeaders.set(customHeaders.indexOf(existingHeader), new SimpleKeyValue(attributesHeader, existingHeader.value + "," + eula_value));
            }
        }

        // The base configuration comes from the network settings' retry strategy, and headers are
        // layered on top of it only when there are any.
        ClientOverrideConfiguration clientOverrideConfiguration = AWSClientUtils.createRetryStrategy(networkSettings);

        // Add custom headers if there is any
        if (!customHeaders.isEmpty()) {
            ClientOverrideConfiguration.Builder builder = clientOverrideConfiguration.toBuilder();
            for (com.daltetra.dip.coremodel.SimpleKeyValue skv : customHeaders) {
                // Headers with a blank key or value are skipped instead of being sent empty.
                if (StringUtils.isBlank(skv.key)) {
                    logger.debug("Ignoring header with empty key");
                    continue;
                }
                if (StringUtils.isBlank(skv.value)) {
                    logger.debug("Ignoring header with empty value for key: " + skv.key);
                    continue;
                }
                Map<String, List<String>> existingHeaders = builder.headers();
                // The first value for a key wins, so a later duplicate in the list, or a header
                // the base configuration already set, is kept and the new value is dropped.
                if (existingHeaders.containsKey(skv.key)) {
                    logger.debug("Header " + skv.key + " already defined with value " + existingHeaders.get(skv.key) + ". Not setting other value " + skv.value);
                    continue;
                }
                builder.putHeader(skv.key, skv.value);
                logger.infoV("Added SageMaker custom header: %s=%s", skv.key, skv.value);
            }
            clientOverrideConfiguration = builder.build();
        }
        return clientOverrideConfiguration;
    }

    private InvokeEndpointResponse executeInvokeRequest(JsonObject requestBody, String endpointName) throws IOException {
        // The request body is serialized JSON encoded as UTF-8 and labelled application/json, and
        // it goes to the endpoint named in the connection.
        final InvokeEndpointRequest.Builder requestBuilder = InvokeEndpointRequest.builder()
            .endpointName(endpointName)
            .contentType("application/json")
            .body(SdkBytes.fromUtf8String(JSON.json(requestBody)));

        return awsRuntimeClient.invokeEndpoint(requestBuilder.build());
    }

    private static JsonObject getBodyFromInvokeResponse(InvokeEndpointResponse response) {
        // The response body is decoded as UTF-8 and parsed into a JSON object for the marshall to
        // read.
        return JSON.parse(response.body().asUtf8String(), JsonObject.class);
    }

    /**
     * The flow is: marshall chosen by the connection's handling family, request built from the
     * prompt and the completion settings, endpoint invoked, and reply parsed by the same marshall.
     */
    public LLMClient.SimpleCompletionResponse complete(SageMakerGenericLLMConnection connection, String prompt, CoreCompletionSettings ccs) throws IOException {
        var marshall = GenericTextCompletionLLMMarshall.get(connection.params.sageMakerModel.handling, connection.params);
        JsonObject requestBody = marshall.prepareTextCompletionQuery(prompt, ccs);

        logger.infoV("SageMaker LLM raw completion request: %s", JSON.prettyLog(requestBody));

        InvokeEndpointResponse response = executeInvokeRequest(requestBody, connection.params.endpointName);

        JsonObject responseBody = getBodyFromInvokeResponse(response);
        // The lambda defers the pretty-printing of the response to the logger.
        logger.trace(() -> String.format("SageMaker LLM raw chat response: %s", JSON.prettyLog(responseBody)));

        // The prompt is passed along with the body so the marshall has it available when it builds
        // the completion response.
        return marshall.parseTextCompletionResponse(responseBody, prompt);
    }


    /**
     * Follows the same invoke path as complete but uses the embedding marshall and logs neither
     * the request nor the response.
     */
    public LLMClient.SimpleEmbeddingResponse embed(SageMakerGenericLLMConnection connection, LLMClient.EmbeddingQuery query) throws IOException, IllegalArgumentException {
        var marshall = GenericEmbeddingLLMMarshall.get(connection.params.sageMakerModel.handling, connection.params);
        JsonObject requestBody = marshall.prepareInputsEmbedding(query);

        InvokeEndpointResponse response = executeInvokeRequest(requestBody, connection.params.endpointName);

        JsonObject responseBody = getBodyFromInvokeResponse(response);

        var singleEmbeddingResponse = marshall.parseEmbeddingResponse(responseBody);

        return singleEmbeddingResponse;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.sagemaker.client");
}
