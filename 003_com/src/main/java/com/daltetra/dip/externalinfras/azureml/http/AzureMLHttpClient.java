/*
 * Wraps Azure's resource-management REST API for one machine-learning workspace and for model
 * deployments under a cognitive-services account. It also fetches the API description from an
 * online endpoint's inference host. Each public call builds a URI from a format string plus an
 * api-version query parameter and runs it through execRequest_NT. That method attaches a bearer
 * token from the shared credential, sends the request on the pooled client and parses a 2xx body
 * into a typed DTO. Resource calls then turn DTOs into datamodel objects through the mapper
 * classes, with Optional where a 404 means absence. One instance owns one connection pool and
 * should be closed when its calls are done.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.HttpStatus;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.google.common.primitives.Ints;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Holds one pooled client and one credential for its whole life. Every request shares a pool of at
 * most ten connections, so concurrent callers beyond ten wait for a free one.
 */
public class AzureMLHttpClient implements AutoCloseable {

    /**
     * Package-visible rather than private. Every request in this class goes through it, and so
     * through the proxy, interceptor and timeouts set in the constructor.
     */
    final CloseableHttpClient httpClient;
    /**
     * Supplies the management bearer token for every execRequest_NT call. A token is asked for
     * again on each request; any caching is up to the credential.
     */
    public final TokenCredential credential;
    /**
     * Kept as a field so close() can shut the pool down after the client.
     */
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Host of the management API, and the prefix of the subscription, cognitive-services and
     * workspace URI formats below.
     */
    private static final String AZURE_RESOURCE_MANAGEMENT_BASE_URI = "https://management.azure.com";
    /**
     * Query parameter added to every management URI; each group of calls passes its own version
     * value with it.
     */
    private static final String AZURE_API_VERSION_PARAM_KEY = "api-version";

    // subscriptions
    private static final String AZURE_SUBSCRIPTIONS_URI = AZURE_RESOURCE_MANAGEMENT_BASE_URI + "/subscriptions";
    /**
     * Version sent only with the subscription listing.
     */
    private static final String AZURE_SUBSCRIPTIONS_API_VERSION = "2022-12-01";

    // openai
    private static final String AZURE_OPEN_AI_DEPLOYMENTS_URI = AZURE_RESOURCE_MANAGEMENT_BASE_URI + "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.CognitiveServices/accounts/%s/deployments";
    /**
     * Version sent only with the cognitive-services deployment calls.
     */
    private static final String AZURE_OPEN_AI_DEPLOYMENTS_API_VERSION = "2023-10-01-preview";

    // azure ML
    private static final String AZURE_ML_BASE_URI = AZURE_RESOURCE_MANAGEMENT_BASE_URI + "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s";
    /**
     * Relative paths appended to the workspace URI. Each %s is filled in order from
     * actionEndpointUriParams, so for a deployment the endpoint name must come before the
     * deployment name.
     */
    private static final String AZURE_ML_ONLINE_ENDPOINTS_URI = "/onlineEndpoints";
    private static final String AZURE_ML_ONLINE_ENDPOINT_SINGLE_URI = "/onlineEndpoints/%s";
    private static final String AZURE_ML_ONLINE_DEPLOYMENTS_URI = "/onlineEndpoints/%s/deployments";
    private static final String AZURE_ML_ONLINE_DEPLOYMENT_SINGLE_URI = "/onlineEndpoints/%s/deployments/%s";
    private static final String AZURE_ML_ONLINE_ENDPOINT_LIST_KEYS_URI = "/onlineEndpoints/%s/listKeys";
    private static final String AZURE_ML_ONLINE_ENDPOINT_TOKEN_URI = "/onlineEndpoints/%s/token";

    /**
     * Versioned paths take the name first, then the version.
     */
    private static final String AZURE_ML_MODELS_URI = "/models";
    private static final String AZURE_ML_MODEL_SINGLE_VERSION_URI = "/models/%s/versions/%s";

    private static final String AZURE_ML_ENVIRONMENTS_URI = "/environments";
    private static final String AZURE_ML_ENVIRONMENTS_SINGLE_VERSION_URI = "/environments/%s/versions/%s";

    /**
     * Version used by every workspace call built through composeResourceURI.
     */
    private static final String AZURE_ML_API_VERSION = "2023-10-01";
    /**
     * Parameter key that can replace the default inference URL pattern. A replacement is formatted
     * with the endpoint name and the location in that order, and the doc file name is appended
     * right after the result.
     */
    private static final String AZURE_ML_BASE_INFERENCE_URL_KEY = "dku.deployer.deployment.azureml.client.baseInferenceUrl";
    /**
     * Default inference pattern: endpoint name, then location, in the host name. Its trailing
     * slash separates the host from the appended doc file name.
     */
    private static final String DEFAULT_AZURE_ML_BASE_INFERENCE_URL = "https://%s.%s.inference.ml.azure.com/";

    /**
     * Scope requested for the management token. The same token is sent to the subscription and
     * cognitive-services URIs, which share the management host.
     */
    private static final String AZUREML_TOKEN_REQUEST_SCOPE = "https://management.azure.com/.default";
    /**
     * Parameter key for the token wait limit in seconds. It is read on every token request, so a
     * change applies from the next call.
     */
    public static final String AZUREML_MAX_TOKEN_REQUEST_WAIT_SECONDS = "dku.deployer.deployment.azureml.max_token_wait_second";
    /**
     * Fifteen seconds by default, used both as each attempt's timeout and as the overall blocking
     * limit in getTokenFromCredential.
     */
    public static final long AZUREML_MAX_TOKEN_REQUEST_WAIT_SECONDS_DEFAULT = 15L;

    /**
     * File name appended to the formatted inference URL to fetch the endpoint's API description.
     */
    private static final String API_DOC = "swagger.json";

    /**
     * connectTimeout and socketTimeout are in milliseconds, as RequestConfig takes them. Proxy
     * settings are applied to the builder before it is built, so they hold for every request.
     */
    public AzureMLHttpClient(ProxySettings proxySettings, TokenCredential credential, int connectTimeout, int socketTimeout) {
        this.credential = credential;

        HttpClientBuilder builder = HttpClientBuilder.create();
        // Added first so this interceptor sees each request before any other interceptor on the
        // builder.
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);

        ProxyUtils.applyProxySettings(proxySettings, builder);

        // Ten connections in total and ten per route. Since nearly all traffic goes to one
        // management host, the whole pool can serve that single route.
        this.cm = new PoolingHttpClientConnectionManager();
        this.cm.setMaxTotal(10);
        this.cm.setDefaultMaxPerRoute(10);

        // Waiting for a free pooled connection is capped at ten seconds, separately from the
        // caller's connect and socket timeouts.
        RequestConfig rc = RequestConfig.custom()
            .setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(10000)
            .setSocketTimeout(socketTimeout).build();
        builder.setDefaultRequestConfig(rc);
        // Passing our own manager means the builder uses it instead of creating one, which is why
        // close() must shut this field down too.
        builder.setConnectionManager(cm);

        this.httpClient = builder.build();
    }

    /**
     * Formats the action path first, then the workspace base. Example: '/models/%s/versions/%s'
     * with 'm' and '3' gives the workspace base followed by '/models/m/versions/3'. Values are
     * inserted as they are, without percent-encoding, so a character not legal in a URI makes the
     * later URI parse fail.
     */
    private String composeURI(String subscription, String resourceGroup, String workspace, String actionEndpoint, String...actionEndpointUriParams) {
        // The cast makes the array serve as the whole argument list rather than one argument.
        String formattedActionEndpoint = String.format(actionEndpoint, (Object[]) actionEndpointUriParams);
        return String.format(AZURE_ML_BASE_URI, subscription, resourceGroup, workspace) + formattedActionEndpoint;
    }

    /**
     * Adds the workspace api-version first, then each extra parameter; URIBuilder encodes these
     * query values. A URISyntaxException is logged and rethrown through ErrorContext.iae. That
     * exception must be unchecked, since this method declares none, so callers see it outside
     * their IOException handling.
     */
    private URI composeResourceURI(String subscription, String resourceGroup, String workspace, String actionEndpoint, Map<String, String> extraParams, String...actionEndpointUriParams) {
        try {
            String uri = composeURI(subscription, resourceGroup, workspace, actionEndpoint, actionEndpointUriParams);
            List<NameValuePair> params = extraParams.entrySet().stream()
                    .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            return new URIBuilder(new URI(uri))
                    .addParameter(AZURE_API_VERSION_PARAM_KEY, AZURE_ML_API_VERSION)
                    .addParameters(params)
                    .build();
        } catch (URISyntaxException uriSyntaxException) {
            String message = String.format("Error generating URI for action endpoint %s", actionEndpoint);
            logger.error(message, uriSyntaxException);
            throw ErrorContext.iae(message, uriSyntaxException);
        }
    }

    /**
     * Reads the whole body as UTF-8 before checking the status, so the body can be logged and put
     * in the exception message. Any code outside 200..299 is an error: 204 is parsed, while 199,
     * 301 or 500 throw an IOException with URI, code and body. With handleNotFound set, a 404
     * alone returns null, which callers treat as absence.
     */
    private <T> T handleJSONResp(String requestURI, HttpResponse resp, TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        HttpEntity entity = resp.getEntity();
        // A missing entity leaves the empty string, so a body-less 2xx reaches the parser as empty
        // text.
        String ret = "";
        if (entity != null) {
            ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        }
        if (code < HttpStatus.SC_OK || code >= HttpStatus.SC_MULTIPLE_CHOICES) {
            if (handleNotFound && code == HttpStatus.SC_NOT_FOUND) {
                logger.warn("Received Not Found response message when querying " + requestURI + " httpcode " + code);
                return null;
            }
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        } else {
            try {
                return JSON.parse(ret, typeToken);
            } catch (Exception e) {
                logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
                throw e;
            }
        }
    }

    /**
     * Common path for every management call: set the bearer header, send, and hand the response to
     * handleJSONResp. The header is set on each call, so resending the same request object would
     * carry a fresh token. The finally block runs on success, on an error status and on a network
     * failure.
     */
    private <T> T execRequest_NT(HttpRequestBase requestBase, TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        HttpResponse resp = null;
        try {
            // Prepare request
            requestBase.setHeader("Authorization", String.format("Bearer %s", getTokenFromCredential()));
            // Execute
            resp = httpClient.execute(requestBase);
            // Handle response
            return handleJSONResp(requestBase.getURI().toString(), resp, typeToken, handleNotFound);
        } finally {
            // Draining the entity and releasing the connection return it to the pool of ten.
            // Without this, each call would keep a connection and later calls would wait out the
            // ten-second lease timeout.
            if(Objects.nonNull(resp)) {EntityUtils.consume(resp.getEntity());}
            requestBase.releaseConnection();
        }
    }

    /**
     * The token request gets a per-attempt timeout and is resubscribed up to five more times on
     * error. It is then blocked on with the same limit. With the default 15 seconds, block gives
     * up after 15 seconds in total, so retries only help when attempts fail faster than that.
     * block throws if no token arrives in time.
     */
    private String getTokenFromCredential() {
        TokenRequestContext tokenRequestContext = new TokenRequestContext();
        tokenRequestContext.addScopes(AZUREML_TOKEN_REQUEST_SCOPE);
        // Read on each call, so the limit can change without building a new client.
        long maxDuration = DKUApp.getParams().getLongParam(AZUREML_MAX_TOKEN_REQUEST_WAIT_SECONDS, AZUREML_MAX_TOKEN_REQUEST_WAIT_SECONDS_DEFAULT);
        return this.credential.getToken(tokenRequestContext).timeout(Duration.ofSeconds(maxDuration)).retry(5).block(Duration.ofSeconds(maxDuration)).getToken();
    }

    /**
     * A 404 is tolerated here, so a missing resource gives Optional.empty() while any other
     * non-2xx status throws. A found DTO gets its scope fields from resourceId before mapping. The
     * returned object then points at the same subscription, group and workspace the request used.
     */
    private <T extends AzureMLResourceAPIRestDTO<?>, R extends AzureMLResource> Optional<R> execSingleResourceGetRequest_NT(URI uri,
                                                                                                                           String resourceType,
                                                                                                                           AzureMLResourceIdentifier resourceId,
                                                                                                                           AzureMLDtoPojoMapper<R, T> resourceMapper) throws IOException {
        T retrievedResource = execRequest_NT(new HttpGet(uri), resourceMapper.getDtoType(), true);
        R mappedResource = null;
        if(Objects.nonNull(retrievedResource)) {
            logger.traceV("AzureML %s '%s' successfully retrieved.", resourceType, resourceId.name);
            fillResourceWithMissingFields(retrievedResource, resourceId.workspace, resourceId.resourceGroup, resourceId.subscription);
            mappedResource = resourceMapper.map(retrievedResource);
        } else {
            logger.traceV("AzureML %s '%s' does not exist.", resourceType, resourceId.name);
        }
        return Optional.ofNullable(mappedResource);
    }

    /**
     * Maps the POJO to its DTO, sends it as the JSON body of a PUT and maps the returned DTO back.
     * Unlike the GET path, a 404 throws here. Only fields the POJO-to-DTO mapper copies are sent;
     * the environment mapper, for example, leaves provisioningState out of the body.
     */
    private <T extends AzureMLResourceAPIRestDTO<?>, R extends AzureMLResource> R execSingleResourcePutRequest_NT(URI uri,
                                                                                                                  String resourceType,
                                                                                                                  @NonNull R resource,
                                                                                                                  @NonNull AzureMLDtoPojoMapper<R, T> dtoPojoMapper,
                                                                                                                  @NonNull AzureMLPojoDtoMapper<R, T> pojoDtoMapper) throws IOException {
        HttpPut put = new HttpPut(uri);
        put.setEntity(JSON.toHttpEntity(pojoDtoMapper.map(resource)));
        T modifiedResource = execRequest_NT(put, dtoPojoMapper.getDtoType(), false);
        R mappedResource = null;
        // The value is null only if a 2xx body parses to null; the method then returns null rather
        // than an Optional.
        if(Objects.nonNull(modifiedResource)) {
            logger.debugV("AzureML %s '%s' successfully modified.", resourceType, resource.name);
            fillResourceWithMissingFields(modifiedResource, resource.workspace, resource.resourceGroup, resource.subscription);
            mappedResource = dtoPojoMapper.map(modifiedResource);
        }
        return mappedResource;
    }

    /**
     * A 404 does not throw, so deleting a resource that is already gone returns normally and still
     * writes the success log line. Any other error status throws before that line.
     */
    private void execSingleResourceDeleteRequest_NT(URI uri,
                                                                                                                  String resourceType,
                                                                                                                  AzureMLResourceIdentifier resourceId) throws IOException {
        HttpDelete delete = new HttpDelete(uri);
        // Only the status matters here; handleJSONResp still reads the body for logging.
        execRequest_NT(delete, new TypeToken<Void>() {}, true);
        logger.debugV("AzureML %s '%s' successfully deleted.", resourceType, resourceId.name);
    }

    /**
     * Overwrites the scope fields of the parsed DTO with the caller's values. Every caller runs it
     * before mapping, so the POJO is built from a DTO whose scope matches the request.
     */
    private void fillResourceWithMissingFields(AzureMLResourceAPIRestDTO<?> resource, String workspace, String resourceGroup, String subscription) {
        resource.resourceGroup = resourceGroup;
        resource.workspace = workspace;
        resource.subscription = subscription;
    }

    /**
     * Turns a response DTO into a datamodel POJO. getDtoType gives the Gson type token that
     * execRequest_NT parses the body with, so one mapper drives both parsing and conversion.
     */
    public interface AzureMLDtoPojoMapper<T extends AzureMLResource, D extends AzureMLResourceAPIRestDTO<?>> {
        TypeToken<D> getDtoType();
        T map (D dto);
    }

    /**
     * Reverse direction, used only to build PUT bodies. The endpoint and deployment mappers don't
     * implement it, so those resources can't go through execSingleResourcePutRequest_NT.
     */
    public interface AzureMLPojoDtoMapper<T extends AzureMLResource, D extends AzureMLResourceAPIRestDTO<?>> {
        D map (T pojo);
    }

    /**
     * Implements both directions, which archive_NT needs because it reads a model and then writes
     * it back.
     */
    public static class AzureMLModelMapper implements AzureMLDtoPojoMapper<AzureMLModel, AzureMLModelAPIRestDTO>, AzureMLPojoDtoMapper<AzureMLModel, AzureMLModelAPIRestDTO> {
        /**
         * The anonymous subclass keeps the generic type for Gson; a new token is built on each
         * call.
         */
        @Override public TypeToken<AzureMLModelAPIRestDTO> getDtoType() { return new TypeToken<AzureMLModelAPIRestDTO>(){}; }
        @Override
        public AzureMLModel map(AzureMLModelAPIRestDTO dto) {
            // Without properties in the DTO, tags, state, path, description and isArchived keep
            // the POJO defaults. Null tags are passed through here, not replaced by an empty map
            // as in the other mappers.
            AzureMLModel model = new AzureMLModel(dto.getResourceIdentifier());
            model.id = dto.id;
            model.systemData = dto.systemData;
            model.type = dto.type;
            if(dto.properties != null) {
                model.tags = dto.properties.tags;
                model.provisioningState = dto.properties.provisioningState;
                // The API's modelUri is held as path on the POJO and written back to modelUri on
                // the way out.
                model.path = dto.properties.modelUri;
                model.description = dto.properties.description;
                model.isArchived = dto.properties.isArchived;
            }
            return model;
        }

        @Override
        public AzureMLModelAPIRestDTO map(AzureMLModel model) {
            AzureMLModelAPIRestDTO dto = new AzureMLModelAPIRestDTO(model.getResourceIdentifier());
            dto.id = model.id;
            dto.type = model.type;

            AzureMLModelAPIRestDTO.AzureMLModelProperties modelProperties = new AzureMLModelAPIRestDTO.AzureMLModelProperties();
            modelProperties.tags = model.tags;
            modelProperties.provisioningState = model.provisioningState;
            modelProperties.modelUri = model.path;
            modelProperties.description = model.description;
            modelProperties.isArchived = model.isArchived;
            dto.properties = modelProperties;

            return dto;
        }
    }

    /**
     * Both directions, for archive_NT, as with models.
     */
    public static class AzureMLEnvironmentMapper implements AzureMLDtoPojoMapper<AzureMLEnvironment, AzureMLEnvironmentAPIRestDTO>, AzureMLPojoDtoMapper<AzureMLEnvironment, AzureMLEnvironmentAPIRestDTO> {
        @Override public TypeToken<AzureMLEnvironmentAPIRestDTO> getDtoType() { return new TypeToken<AzureMLEnvironmentAPIRestDTO>(){}; }
        @Override
        public AzureMLEnvironment map(AzureMLEnvironmentAPIRestDTO dto) {
            AzureMLEnvironment environment = new AzureMLEnvironment(dto.getResourceIdentifier());
            environment.id = dto.id;
            environment.type = dto.type;
            environment.systemData = dto.systemData;
            if(dto.properties != null) {
                // Null tags become an empty mutable map, so callers can read or add tags without a
                // null check.
                environment.tags = dto.properties.tags != null ? dto.properties.tags : new HashMap<>();
                environment.description = dto.properties.description;
                environment.image = dto.properties.image;
                environment.provisioningState = dto.properties.provisioningState;
                environment.isArchived = dto.properties.isArchived;
            }
            return environment;
        }

        @Override
        public AzureMLEnvironmentAPIRestDTO map(AzureMLEnvironment environment) {
            AzureMLEnvironmentAPIRestDTO dto = new AzureMLEnvironmentAPIRestDTO(environment.getResourceIdentifier());
            dto.id = environment.id;
            dto.type = environment.type;

            AzureMLEnvironmentAPIRestDTO.AzureMLEnvironmentProperties environmentProperties = new AzureMLEnvironmentAPIRestDTO.AzureMLEnvironmentProperties();
            environmentProperties.tags = environment.tags;
            environmentProperties.description = environment.description;
            environmentProperties.image = environment.image;
            environmentProperties.isArchived = environment.isArchived;
            dto.properties = environmentProperties;

            return dto;
        }
    }

    /**
     * Read-only mapping. Unlike models and environments, tags here sit at the top level of the
     * DTO, beside kind and location, not under properties.
     */
    public static class AzureMLOnlineEndpointMapper implements AzureMLDtoPojoMapper<AzureMLOnlineEndpoint, AzureMLOnlineEndpointAPIRestDTO> {
        @Override public TypeToken<AzureMLOnlineEndpointAPIRestDTO> getDtoType() { return new TypeToken<AzureMLOnlineEndpointAPIRestDTO>(){}; }
        @Override
        public AzureMLOnlineEndpoint map(AzureMLOnlineEndpointAPIRestDTO dto) {
            AzureMLOnlineEndpoint onlineEndpoint = new AzureMLOnlineEndpoint(dto.getResourceIdentifier());
            onlineEndpoint.id = dto.id;
            onlineEndpoint.type = dto.type;
            onlineEndpoint.systemData = dto.systemData;
            onlineEndpoint.kind = dto.kind;
            onlineEndpoint.location = dto.location;
            onlineEndpoint.tags = dto.tags != null ? dto.tags : new HashMap<>();
            if(dto.properties != null) {
                onlineEndpoint.authMode = dto.properties.authMode;
                onlineEndpoint.publicNetworkAccess = dto.properties.publicNetworkAccess;
                onlineEndpoint.description = dto.properties.description;
                onlineEndpoint.provisioningState = dto.properties.provisioningState;
                // An absent traffic field reads as an empty map, not null.
                onlineEndpoint.traffic = dto.properties.traffic != null ? dto.properties.traffic : new HashMap<>();
                // The swagger and scoring URIs from the API are exposed as openapiURI and
                // scoringURI.
                onlineEndpoint.openapiURI = dto.properties.swaggerUri;
                onlineEndpoint.scoringURI = dto.properties.scoringUri;
            }
            return onlineEndpoint;
        }
    }

    /**
     * Read-only mapping for deployments. The instance count comes from the sku capacity, or 0 when
     * the DTO has no sku.
     */
    public static class AzureMLOnlineDeploymentMapper implements AzureMLDtoPojoMapper<AzureMLOnlineDeployment, AzureMLOnlineDeploymentAPIRestDTO> {
        @Override public TypeToken<AzureMLOnlineDeploymentAPIRestDTO> getDtoType() { return new TypeToken<AzureMLOnlineDeploymentAPIRestDTO>(){}; }

        /**
         * Each delay is an ISO-8601 duration string turned into whole seconds: 'PT10S' gives 10,
         * 'PT2M' gives 120, and 'PT1.5S' is cut to 1. Ints.checkedCast throws
         * IllegalArgumentException if the seconds exceed the int range. Duration.parse throws on
         * text it can't read, which fails the whole mapping.
         */
        private AzureMLOnlineDeployment.ProbeSettings mapProbe(AzureMLOnlineDeploymentAPIRestDTO.@NonNull ProbeSettings probeDTO) {
            AzureMLOnlineDeployment.ProbeSettings probe = new AzureMLOnlineDeployment.ProbeSettings();
            probe.initialDelay = Ints.checkedCast(Duration.parse(probeDTO.initialDelay).getSeconds());
            probe.period = Ints.checkedCast(Duration.parse(probeDTO.period).getSeconds());
            probe.timeout = Ints.checkedCast(Duration.parse(probeDTO.timeout).getSeconds());
            probe.successThreshold = probeDTO.successThreshold;
            probe.failureThreshold = probeDTO.failureThreshold;
            return probe;
        }

        @Override
        public AzureMLOnlineDeployment map(AzureMLOnlineDeploymentAPIRestDTO dto) {
            AzureMLOnlineDeployment onlineDeployment = new AzureMLOnlineDeployment(dto.getResourceIdentifier());
            onlineDeployment.id = dto.id;
            onlineDeployment.type = dto.type;
            onlineDeployment.systemData = dto.systemData;
            onlineDeployment.tags = dto.tags != null ? dto.tags : new HashMap<>();
            onlineDeployment.instanceCount = dto.sku != null ? dto.sku.capacity : 0;
            if(dto.properties != null) {
                onlineDeployment.modelURI = dto.properties.model;
                onlineDeployment.environment = dto.properties.environmentId;
                onlineDeployment.instanceType = dto.properties.instanceType;
                onlineDeployment.appInsightsEnabled = dto.properties.appInsightsEnabled;
                onlineDeployment.egressPublicNetworkAccess = dto.properties.egressPublicNetworkAccess;
                onlineDeployment.environmentVariables = dto.properties.environmentVariables;
                onlineDeployment.provisioningState = dto.properties.provisioningState;
                // A missing probe stays null rather than being filled with defaults.
                onlineDeployment.livenessProbe = dto.properties.livenessProbe != null ? mapProbe(dto.properties.livenessProbe) : null;
                onlineDeployment.readinessProbe = dto.properties.readinessProbe != null ? mapProbe(dto.properties.readinessProbe) : null;
                onlineDeployment.description = dto.properties.description;
            }
            return onlineDeployment;
        }
    }

    /**
     * Lets archive_NT fetch the current resource through retrieveModel_NT or
     * retrieveEnvironment_NT without knowing which type it handles.
     */
    private interface RetrieveVersionedResourcePointer<POJO extends AzureMLVersionedResource> {
        Optional<POJO> retrieve (AzureMLVersionedResourceIdentifier resourceId) throws IOException;
    }

    /**
     * Shared GET path: rate check, URI from the identifier's scope plus the path parameters, then
     * execSingleResourceGetRequest_NT. Any failure, URI errors included, is logged with the type
     * and name before being rethrown as it is.
     */
    private <POJO extends AzureMLResource, DTO extends AzureMLResourceAPIRestDTO<?>> Optional<POJO> retrieve_NT(String resourceType,
                                                                                                              AzureMLResourceIdentifier resourceId,
                                                                                                              AzureMLDtoPojoMapper<POJO, DTO> mapper,
                                                                                                              String actionURI,
                                                                                                              String... actionEndpointUriParams) throws IOException {
        try {
            AzureMLUtils.checkRate("Retrieve AzureML " + resourceType);
            logger.debugV("Retrieving AzureML %s with name '%s'.", resourceType, resourceId.name);
            URI retrieveResourceURI = composeResourceURI(resourceId.subscription, resourceId.resourceGroup, resourceId.workspace, actionURI, Collections.emptyMap(), actionEndpointUriParams);
            return execSingleResourceGetRequest_NT(retrieveResourceURI, resourceType, resourceId, mapper);
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving AzureML %s with name '%s'.", resourceType, resourceId.name);
            throw e;
        }
    }

    /**
     * Read-modify-write: fetches the current version, sets isArchived to true and PUTs the whole
     * object back to the same name and version. Fetching first makes the PUT body hold the
     * resource's current values, not only the flag. A missing resource is logged and skipped, so
     * archiving something absent is not an error.
     */
    private <POJO extends AzureMLVersionedResource, DTO extends AzureMLResourceAPIRestDTO<?>> void archive_NT(String resourceType,
                                                                                                              AzureMLVersionedResourceIdentifier id,
                                                                                                              RetrieveVersionedResourcePointer<POJO> fp,
                                                                                                              @NonNull AzureMLDtoPojoMapper<POJO, DTO> dtoPojoMapper,
                                                                                                              @NonNull AzureMLPojoDtoMapper<POJO, DTO> pojoDtoMapper,
                                                                                                              String actionURI) throws IOException {
        // This lookup runs retrieve_NT with its own rate check and logging, so one archive makes
        // two rate checks.
        Optional<POJO> resource = fp.retrieve(id);
        if(resource.isPresent()) {
            AzureMLUtils.checkRate("Archive AzureML " + resourceType);
            logger.debugV("Archiving AzureML %s with name '%s'.", resourceType, id.name);
            POJO resourceToArchive = resource.get();
            resourceToArchive.isArchived = true;
            // Name then version, matching the versioned path formats the callers pass in.
            URI archiveResourceURI = composeResourceURI(id.subscription, id.resourceGroup, id.workspace, actionURI, Collections.emptyMap(), id.name, id.version);
            execSingleResourcePutRequest_NT(archiveResourceURI, resourceType, resourceToArchive, dtoPojoMapper, pojoDtoMapper);
        } else {
            logger.debugV("AzureML %s with name '%s' does not exist.", resourceType, id.name);
        }
    }

    /**
     * Same shape as retrieve_NT, for DELETE: rate check, URI, request, then log and rethrow on any
     * failure.
     */
    private void delete_NT(String resourceType,
                                        AzureMLResourceIdentifier resourceId,
                                        String actionURI,
                                        String... actionEndpointUriParams) throws IOException {
        try {
            AzureMLUtils.checkRate("Delete AzureML " + resourceType);
            logger.debugV("Deleting AzureML %s with name '%s'.", resourceType, resourceId.name);
            URI deleteResourceURI = composeResourceURI(resourceId.subscription, resourceId.resourceGroup, resourceId.workspace, actionURI, Collections.emptyMap(), actionEndpointUriParams);
            execSingleResourceDeleteRequest_NT(deleteResourceURI, resourceType, resourceId);
        } catch (Exception e) {
            logger.errorV(e, "Error while deleting AzureML %s with name '%s'.", resourceType, resourceId.name);
            throw e;
        }
    }

    // MODEL MANAGEMENT
    public Optional<AzureMLModel> retrieveModel_NT(AzureMLVersionedResourceIdentifier modelId) throws IOException {
        // Models are addressed by name and version; an absent version gives Optional.empty().
        return retrieve_NT("Model", modelId, new AzureMLModelMapper(), AZURE_ML_MODEL_SINGLE_VERSION_URI, modelId.name, modelId.version);
    }

    public void archiveModel_NT(AzureMLVersionedResourceIdentifier modelId) throws IOException {
        // One mapper instance serves as both directions archive_NT requires.
        AzureMLModelMapper modelMapper = new AzureMLModelMapper();
        archive_NT("Model", modelId, this::retrieveModel_NT, modelMapper, modelMapper, AZURE_ML_MODEL_SINGLE_VERSION_URI);
    }

    // ENVIRONMENT MANAGEMENT
    public Optional<AzureMLEnvironment> retrieveEnvironment_NT(AzureMLVersionedResourceIdentifier environmentId) throws IOException {
        // Environments are addressed by name and version, the same way as models.
        return retrieve_NT("Environment", environmentId, new AzureMLEnvironmentMapper(), AZURE_ML_ENVIRONMENTS_SINGLE_VERSION_URI, environmentId.name, environmentId.version);
    }

    public void archiveEnvironment_NT(AzureMLVersionedResourceIdentifier environmentId) throws IOException {
        AzureMLEnvironmentMapper environmentMapper = new AzureMLEnvironmentMapper();
        archive_NT("Environment", environmentId, this::retrieveEnvironment_NT, environmentMapper, environmentMapper, AZURE_ML_ENVIRONMENTS_SINGLE_VERSION_URI);
    }

    // ONLINE ENDPOINT MANAGEMENT
    public Optional<AzureMLOnlineEndpoint> retrieveOnlineEndpoint_NT(AzureMLResourceIdentifier onlineEndpointId) throws IOException {
        // Endpoints are addressed by name only.
        return retrieve_NT("Online Endpoint", onlineEndpointId, new AzureMLOnlineEndpointMapper(), AZURE_ML_ONLINE_ENDPOINT_SINGLE_URI, onlineEndpointId.name);
    }

    public void deleteOnlineEndpoint_NT(AzureMLResourceIdentifier onlineEndpointId) throws IOException {
        // A 404 from the delete counts as success.
        delete_NT("Online Endpoint", onlineEndpointId, AZURE_ML_ONLINE_ENDPOINT_SINGLE_URI, onlineEndpointId.name);
    }

    // ONLINE ENDPOINT DEPLOYMENT MANAGEMENT
    public Optional<AzureMLOnlineDeployment> retrieveOnlineDeployment_NT(AzureMLResourceIdentifier onlineDeploymentId) throws IOException {
        // parentResourceName is the endpoint and fills the first slot; the deployment name fills
        // the second.
        return retrieve_NT("Online Deployment", onlineDeploymentId, new AzureMLOnlineDeploymentMapper(), AZURE_ML_ONLINE_DEPLOYMENT_SINGLE_URI, onlineDeploymentId.parentResourceName, onlineDeploymentId.name);
    }

    public void deleteOnlineDeployment_NT(AzureMLResourceIdentifier onlineDeploymentId) throws IOException {
        // Same slot order as the retrieve call: endpoint name, then deployment name.
        delete_NT("Online Deployment", onlineDeploymentId, AZURE_ML_ONLINE_DEPLOYMENT_SINGLE_URI, onlineDeploymentId.parentResourceName, onlineDeploymentId.name);
    }

    // ONLINE ENDPOINT CREDENTIALS MANAGEMENT
    private static class AzureListResponse<T> {
        /**
         * Gson fills this from the list envelope's value array and ignores any other envelope
         * field.
         */
        public List<T> value;
    }

    /**
     * Returns all endpoints of one workspace from a single GET. A 404 is not tolerated here, so a
     * missing workspace throws. Note the argument order: workspace, resource group, subscription,
     * unlike the URI order.
     */
    public List<AzureMLOnlineEndpoint> listOnlineEndpoints_NT(String workspace, String resourceGroup, String subscription) throws IOException {
        try {
            AzureMLUtils.checkRate("List AzureML Online Endpoints");
            logger.debugV("Retrieving the list of AzureML Online Endpoints for subscription '%s', resource group '%s' and workspace '%s'.", subscription, resourceGroup, workspace);
            // No path parameters, since the list path has no %s slots.
            URI listEndpointsURI = composeResourceURI(subscription, resourceGroup, workspace, AZURE_ML_ONLINE_ENDPOINTS_URI, Collections.emptyMap());
            AzureListResponse<AzureMLOnlineEndpointAPIRestDTO> azureMLOnlineEndpointListResult = execRequest_NT(new HttpGet(listEndpointsURI), new TypeToken<AzureListResponse<AzureMLOnlineEndpointAPIRestDTO>>(){}, false);
            List<AzureMLOnlineEndpoint> azureMLOnlineEndpoints = new ArrayList<>();
            AzureMLOnlineEndpointMapper onlineEndpointMapper = new AzureMLOnlineEndpointMapper();
            azureMLOnlineEndpointListResult.value.forEach(resource -> {
                // Each DTO gets the caller's scope before mapping, as on the single-resource path.
                fillResourceWithMissingFields(resource, workspace, resourceGroup, subscription);
                azureMLOnlineEndpoints.add(onlineEndpointMapper.map(resource));
            });
            logger.debugV("AzureML list of Online Endpoints for subscription '%s', resource group '%s' and workspace ''%s'' successfully retrieved.", subscription, resourceGroup, workspace);
            return azureMLOnlineEndpoints;
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving list of AzureML Online Endpoints.");
            throw e;
        }
    }

    /**
     * Gson target for the listKeys response; a field missing from the body stays null.
     */
    private static class AzureMLEndpointKeys {
        public String primaryKey;
        public String secondaryKey;

        public AzureMLEndpointKeys() {}
    }

    /**
     * Sends a POST with no body. A non-2xx status throws, which is what makes
     * retrieveOnlineEndpointCredentials_NT fall back to a token.
     */
    public AzureMLEndpointKeys retrieveKeyAuthBasedOnlineEndpointCredentials_NT(AzureMLResourceIdentifier onlineEndpointId) throws IOException {
        try {
            AzureMLUtils.checkRate("Retrieve AzureML Online Endpoint Keys");
            logger.debugV("Retrieving keys for AzureML Online Endpoint '%s'.", onlineEndpointId.name);
            URI retrieveKeysURI = composeResourceURI(onlineEndpointId.subscription, onlineEndpointId.resourceGroup, onlineEndpointId.workspace, AZURE_ML_ONLINE_ENDPOINT_LIST_KEYS_URI, Collections.emptyMap(), onlineEndpointId.name);
            AzureMLEndpointKeys keys = execRequest_NT(new HttpPost(retrieveKeysURI), new TypeToken<AzureMLEndpointKeys>(){}, false);
            logger.debugV("AzureML Keys for Online Endpoint '%s' successfully retrieved.", onlineEndpointId.name);
            return keys;
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving keys for AzureML Online Endpoint with name '%s'.", onlineEndpointId.name);
            throw e;
        }
    }

    /**
     * Gson target for the endpoint token action.
     */
    private static class AzureMLEndpointAccessToken {
        public String accessToken;
        public String tokenType;

        public AzureMLEndpointAccessToken() {}
    }

    /**
     * Same flow as the keys call, against the token action.
     */
    public AzureMLEndpointAccessToken retrieveAMLTokenBasedOnlineEndpointCredentials_NT(AzureMLResourceIdentifier onlineEndpointId) throws IOException {
        try {
            AzureMLUtils.checkRate("Retrieve AzureML Online Endpoint Token");
            logger.debugV("Retrieving token for AzureML Online Endpoint '%s'.", onlineEndpointId.name);
            URI retrieveTokenURI = composeResourceURI(onlineEndpointId.subscription, onlineEndpointId.resourceGroup, onlineEndpointId.workspace, AZURE_ML_ONLINE_ENDPOINT_TOKEN_URI, Collections.emptyMap(), onlineEndpointId.name);
            AzureMLEndpointAccessToken token = execRequest_NT(new HttpPost(retrieveTokenURI), new TypeToken<AzureMLEndpointAccessToken>(){}, false);
            logger.debugV("AzureML Token for Online Endpoint '%s' successfully retrieved.", onlineEndpointId.name);
            return token;
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving token for AzureML Online Endpoint with name '%s'.", onlineEndpointId.name);
            throw e;
        }
    }

    /**
     * Tries key auth first and returns the primary key. Any exception there is logged as a
     * warning, and then the token action is tried. Only when both fail does the token error
     * propagate, so the key error appears only in the log.
     */
    public String retrieveOnlineEndpointCredentials_NT(AzureMLResourceIdentifier onlineEndpointId) throws IOException {
        try {
            AzureMLEndpointKeys azureMLEndpointKeys = retrieveKeyAuthBasedOnlineEndpointCredentials_NT(onlineEndpointId);
            // A 2xx body without primaryKey returns null here rather than falling back to the
            // token.
            return azureMLEndpointKeys.primaryKey;
        } catch (Exception e) {
            logger.warnV(e, "Unable to retrieve keys credentials for Online Endpoint '%s'", onlineEndpointId.name);
            try {
                AzureMLEndpointAccessToken azureMLEndpointAccessToken = retrieveAMLTokenBasedOnlineEndpointCredentials_NT(onlineEndpointId);
                return azureMLEndpointAccessToken.accessToken;
            } catch (Exception e1) {
                logger.errorV(e1, "Unable to retrieve token credentials for Online Endpoint '%s'", onlineEndpointId.name);
                throw e1;
            }
        }
    }

    // API DOCUMENTATION
    public String getAPIDoc_NT(AzureMLResourceIdentifier onlineEndpointId, String location) throws IOException {
        // The endpoint's own key or token is used, not the management token, since this request
        // goes to the inference host rather than the management API.
        String onlineEndpointCredentials = retrieveOnlineEndpointCredentials_NT(onlineEndpointId);
        AzureMLUtils.checkRate("Retrieve AzureML Online Endpoint Swagger Doc");
        logger.debugV("Retrieving Swagger docs for AzureML Online Endpoint '%s'.", onlineEndpointId.name);
        // The pattern is read again on every call.
        String baseInferenceUrl = DKUApp.getParams().getParam(AZURE_ML_BASE_INFERENCE_URL_KEY, DEFAULT_AZURE_ML_BASE_INFERENCE_URL);
        // With the default pattern, endpoint 'ep' and location 'westus' place 'ep.westus' in front
        // of the inference domain. The trailing slash plus the doc file name then form the path.
        HttpGet getDoc = new HttpGet(String.format(baseInferenceUrl, onlineEndpointId.name, location)+ API_DOC);
        getDoc.setHeader("Authorization", String.format("Bearer %s", onlineEndpointCredentials));
        // Sent directly on the client rather than through execRequest_NT, so no management header
        // is added and the status is checked here.
        HttpResponse resp = httpClient.execute(getDoc);
        int code;
        String ret;
        // Status and body are captured inside try, so the connection returns to the pool before
        // the error handling below, which may throw.
        try {
            code = resp.getStatusLine().getStatusCode();
            ret = new String(IOUtils.toByteArray(resp.getEntity().getContent()), StandardCharsets.UTF_8);
        } finally {
            EntityUtils.consume(resp.getEntity());
            getDoc.releaseConnection();
        }
        // Only 200 counts as success here, stricter than the 2xx range of handleJSONResp. An error
        // body that parses as a SerializedError is rethrown as its structured exception. A body
        // Gson can't parse becomes a plain IOException with code and body.
        if (code != HttpStatus.SC_OK) {
            logger.error("Received error when querying " + getDoc.getURI().toString() + " httpcode " + code);
            logger.error("Body " + ret);
            try {
                SerializedError apiErr = JSON.parse(ret, SerializedError.class);
                throw new APIError.SerializedErrorException(apiErr);
            } catch (JsonParseException e) {
                throw new IOException("Method failed: " + code + "/" + ret);
            }
        } else {
            logger.debugV("AzureML Swagger docs for Online Endpoint '%s' successfully retrieved.", onlineEndpointId.name);
            return ret;
        }

    }

    // AZURE
    public static class AzureSubscription {
        public String id;
        public String tenantId;

        /**
         * Strips the path prefix from the full id: '/subscriptions/abc' gives 'abc'. replace
         * removes every occurrence, and an id without the prefix comes back unchanged.
         */
        public String getSubscriptionId() {
            return id.replace("/subscriptions/", "");
        }
    }

    /**
     * Subscriptions sit outside any workspace, so this URI is built here with its own api-version
     * instead of through composeResourceURI.
     */
    private URI buildSubscriptionsURI() {
        try {
            return new URIBuilder(new URI(AZURE_SUBSCRIPTIONS_URI))
                    .addParameter(AZURE_API_VERSION_PARAM_KEY, AZURE_SUBSCRIPTIONS_API_VERSION)
                    .build();
        } catch (URISyntaxException uriSyntaxException) {
            String message = String.format("Error generating URI for action endpoint %s", AZURE_SUBSCRIPTIONS_URI);
            logger.error(message, uriSyntaxException);
            throw ErrorContext.iae(message, uriSyntaxException);
        }
    }

    /**
     * Lists the subscriptions the credential can see from one GET and returns the parsed value
     * list as it is.
     */
    public List<AzureSubscription> retrieveSubscriptions_NT() throws IOException {
        try {
            AzureMLUtils.checkRate("Retrieve Azure Subscriptions");
            logger.debugV("Retrieving Azure subscriptions.");
            URI retrieveSubscriptionsURI = buildSubscriptionsURI();
            AzureListResponse<AzureSubscription> subscriptions = execRequest_NT(new HttpGet(retrieveSubscriptionsURI), new TypeToken<AzureListResponse<AzureSubscription>>() {}, false);
            logger.debugV("Azure subscriptions successfully retrieved.");
            return subscriptions.value;
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving Azure subscriptions.");
            throw e;
        }
    }

    // OPENAI
    public static class AzureDeployment {
        /**
         * Gson target for a cognitive-services deployment; field names match the JSON keys.
         */
        public String id;
        public String type;
        public String name;
        public String etag;
        public Sku sku;
        public Properties properties;

        /**
         * Also used as the request sku by AzureDeploymentCreationResource.
         */
        public static class Sku {
            public String name;
            public int capacity;
        }

        public static class Properties {
            public Model model;
            public Capabilities capabilities;
            public String provisioningState;
            public List<RateLimit> rateLimits;

            public static class Model {
                public String format;
                public String name;
                public String version;
            }
            public static class Capabilities {
                /**
                 * Kept as strings, so numeric or boolean values arrive as their text.
                 */
                public String maxContextToken;
                public String maxOutputToken;
                public String chatCompletion;
                public String completion;
            }
            public static class RateLimit {
                public String key;
                public int renewalPeriod;
                public int count;
            }
        }
    }

    /**
     * Built from a message text alone; the deployment methods pass only the wrapped IOException's
     * message.
     */
    public class AzureManagementAPIException extends Exception {
        private static final long serialVersionUID = 1L;
        public AzureManagementAPIException(String message) {
            super(message);
        }
    }

    /**
     * With a deployment name the path ends in '/name' and addresses one deployment; without one it
     * addresses the collection. The name is appended as it is, so a character not legal in a URI
     * ends in the ErrorContext.iae exception.
     */
    private URI buildDeploymentsURI(String subscriptionId, String resourceGroup, String resourceName, Optional<String> deploymentName) {
        try {
            String uri = String.format(AZURE_OPEN_AI_DEPLOYMENTS_URI, subscriptionId, resourceGroup, resourceName);
            if(deploymentName.isPresent()) uri += "/" + deploymentName.get();
            return new URIBuilder(new URI(uri))
                    .addParameter(AZURE_API_VERSION_PARAM_KEY, AZURE_OPEN_AI_DEPLOYMENTS_API_VERSION)
                    .build();
        } catch (URISyntaxException uriSyntaxException) {
            String message = String.format("Error generating URI for action endpoint %s", AZURE_OPEN_AI_DEPLOYMENTS_URI);
            logger.error(message, uriSyntaxException);
            throw ErrorContext.iae(message, uriSyntaxException);
        }
    }

    /**
     * IOExceptions from the request become AzureManagementAPIException, keeping only the message.
     * URI errors stay unchecked and pass through.
     */
    public List<AzureDeployment> listDeployments_NT(String subscriptionId, String resourceGroup, String resourceName) throws AzureManagementAPIException {
        URI listDeploymentsURI = buildDeploymentsURI(subscriptionId, resourceGroup, resourceName, Optional.empty());
        try {
            AzureListResponse<AzureDeployment> deployments = execRequest_NT(new HttpGet(listDeploymentsURI), new TypeToken<AzureListResponse<AzureDeployment>>() {}, false);
            return deployments.value;
        } catch (IOException e) {
            throw new AzureManagementAPIException(e.getMessage());
        }
    }

    /**
     * A 404 maps to Optional.empty(); other errors become AzureManagementAPIException.
     */
    public Optional<AzureDeployment> getDeployment_NT(String subscriptionId, String resourceGroup, String resourceName, String deploymentName) throws AzureManagementAPIException {
        URI getDeploymentURI = buildDeploymentsURI(subscriptionId, resourceGroup, resourceName, Optional.of(deploymentName));
        try {
            AzureDeployment deployment = execRequest_NT(new HttpGet(getDeploymentURI), new TypeToken<AzureDeployment>() {}, true);
            return Optional.ofNullable(deployment);
        } catch (IOException e) {
            throw new AzureManagementAPIException(e.getMessage());
        }
    }

    /**
     * Request body for creating a deployment. Only sku and properties exist to serialise, and Gson
     * includes private fields.
     */
    private static class AzureDeploymentCreationResource {
        private AzureDeployment.Sku sku = new AzureDeployment.Sku();
        private AzureDeployment.Properties properties;

        AzureDeploymentCreationResource(String modelName) {
            // Capacity, sku name, model format and model version are fixed; only the model name
            // comes from the caller.
            this.sku.capacity = 1;
            this.sku.name = "standard";
            this.properties = new AzureDeployment.Properties();
            this.properties.model = new AzureDeployment.Properties.Model();
            this.properties.model.format = "OpenAI";
            this.properties.model.name = modelName;
            this.properties.model.version = "1";
        }
    }

    /**
     * PUT to the named deployment path, with a 404 treated as an error. The returned body is
     * parsed as the deployment.
     */
    public AzureDeployment createDeployment_NT(String subscriptionId, String resourceGroup, String resourceName, String deploymentName, String remoteModelId) throws AzureManagementAPIException {
        URI createDeploymentURI = buildDeploymentsURI(subscriptionId, resourceGroup, resourceName, Optional.of(deploymentName));
        HttpPut httpPut = new HttpPut(createDeploymentURI);
        httpPut.setEntity(JSON.toHttpEntity(new AzureDeploymentCreationResource(remoteModelId)));
        try {
            AzureDeployment deployment = execRequest_NT(httpPut, new TypeToken<AzureDeployment>() {}, false);
            return deployment;
        } catch (IOException e) {
            throw new AzureManagementAPIException(e.getMessage());
        }
    }

    /**
     * A 404 is tolerated, so deleting an absent deployment returns normally.
     */
    public void deleteDeployment_NT(String subscriptionId, String resourceGroup, String resourceName, String deploymentName) throws AzureManagementAPIException {
        URI deleteDeploymentURI = buildDeploymentsURI(subscriptionId, resourceGroup, resourceName, Optional.of(deploymentName));
        try {
            execRequest_NT(new HttpDelete(deleteDeploymentURI), new TypeToken<Void>() {},true);
        } catch (IOException e) {
            throw new AzureManagementAPIException(e.getMessage());
        }
    }

    /**
     * Closes the client before the pool it was built with. Any error is logged with its causes and
     * swallowed, so close never throws; if the client close fails, the pool close is skipped.
     */
    @Override
    public void close() {
        try {
            logger.infoV("Closing AzureML HttpClient and connection pool manager.");
            this.httpClient.close();
            this.cm.close();
        } catch (Exception e) {
            logger.error("Unable to close AzureML HttpClient: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Declared last but static, so it is set at class initialisation, before any instance method
     * can log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.azureml.utils");
}
