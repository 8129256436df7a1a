/*
 * REST client for an Azure AI Search service, used to list its indexes and read one index's field
 * definitions. The constructor resolves the connection's credentials into either a bearer token
 * header or an Api-Key header and computes the service base URL from the configured resource name.
 * Every request URL carries the same fixed api-version query parameter. Responses are read as
 * UTF-8 JSON into small field-only classes, and error bodies are reduced to their nested message.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.connections.AzureAISearchConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.HttpHeader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AzureAISearchRestClient extends VectorStoreConnectionRestClient {

    /**
     * Base URL without a trailing path; every request path is appended to it.
     */
    private final String aisearchResourceUrl;

    /**
     * Appended as the api-version query parameter to every URL built here.
     */
    private static final String API_VERSION = "2024-07-01";

    /**
     * Matches an error body shaped as an "error" object holding a "message".
     */
    public static class AzureAISearchResponseErrorDetails {
        String message;
    }

    public static class AzureAISearchResponseError {
        AzureAISearchResponseErrorDetails error;
    }

    /**
     * Fields nest recursively, so a complex field lists its sub-fields in the same shape.
     */
    public static class AzureAISearchIndexField {
        public String name;
        public String type;
        public Boolean filterable;
        public List<AzureAISearchIndexField> fields;
    }

    public static class AzureAISearchIndexDefinition {
        public List<AzureAISearchIndexField> fields;
    }

    public static class AzureAISearchIndexSummary {
        public String name;
    }

    /**
     * The index list response wraps its entries in a "value" array.
     */
    public static class AzureAISearchIndexList {
        public List<AzureAISearchIndexSummary> value;
    }

    public AzureAISearchRestClient(AzureAISearchConnection connection, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The header is built by a static method because it must exist before the superclass
        // constructor runs.
        super("AzureAISearch", buildAuthorizationHeader(connection, authCtx), connection.getProxySettings(), connection.params.trustAnySSLCertificate);
        this.aisearchResourceUrl = isURL(connection.params.resourceName) ? connection.params.resourceName : "https://" + connection.params.resourceName + ".search.windows.net";
    }

    @Override
    protected String getClientEndpointUrl() {
        // $select=* asks the service for all index properties in the listing.
        return aisearchResourceUrl + "/indexes?$select=*&api-version=" + API_VERSION;
    }

    @Override
    protected String parseErrorResponse(String responseEntityData) {
        AzureAISearchResponseError parsedError = JSON.parse(responseEntityData, AzureAISearchResponseError.class);
        // When the body does not parse to an error object, the raw body text is returned as the
        // message.
        if (parsedError == null) return responseEntityData;
        return parsedError.error.message;
    }

    public AzureAISearchIndexDefinition getIndexDefinition(String indexName) throws IOException {
        // The index name is lowercased before going into the path, so "MyIndex" requests
        // "/indexes/myindex".
        String url = aisearchResourceUrl + "/indexes/" + indexName.toLowerCase() + "?api-version=" + API_VERSION;
        try (CloseableHttpResponse resp = rawCall(url)) {
            HttpEntity respEntity = resp.getEntity();
            // A response with no body yields null, which callers must handle.
            if (respEntity == null) {
                return null;
            }
            String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, AzureAISearchIndexDefinition.class);
        }
    }

    public AzureAISearchIndexList listIndexes() throws IOException {
        // Unlike the client endpoint URL, this listing omits $select.
        String url = aisearchResourceUrl + "/indexes?api-version=" + API_VERSION;
        try (CloseableHttpResponse resp = rawCall(url)) {
            HttpEntity respEntity = resp.getEntity();
            if (respEntity == null) {
                return null;
            }
            String data = IOUtils.toString(respEntity.getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, AzureAISearchIndexList.class);
        }
    }

    private static BasicHeader buildAuthorizationHeader(AzureAISearchConnection connection, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Credentials are resolved for the given auth context and read as Azure credentials.
        ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds =
                connection.getFullyResolvedCredentials_fsLike(
                        new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                        ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
        BasicHeader header;
        // OAUTH2_APP sends the access token as an Authorization bearer header, KEY sends the key
        // in an Api-Key header, and any other mode fails with IllegalArgumentException.
        switch (creds.authType) {
            case OAUTH2_APP:
                header = new BasicHeader(HttpHeader.AUTHORIZATION.asString(), "Bearer " + creds.oauth2AccessToken);
                break;
            case KEY:
                header = new BasicHeader("Api-Key", creds.key);
                break;
            default:
                throw new IllegalArgumentException("Unhandled auth mode " + creds.authType);
        }
        return header;
    }
}
