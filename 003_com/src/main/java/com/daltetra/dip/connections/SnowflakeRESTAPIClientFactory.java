/*
 * Builds HTTP clients and headers for calling Snowflake REST APIs on behalf of a Snowflake
 * connection. build validates the host, reads the trustAllSSLCertificates flag from the
 * connection's properties, derives the endpoint from host and base path, creates an
 * ExternalJSONAPIClient with the connection's proxy settings and the given retry strategy, then
 * installs the headers from buildCommonHeaders plus a JSON content type. buildCommonHeaders can
 * also be called alone; it maps the connection's auth type to Snowflake's token type header and
 * fails for password authentication.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SnowflakeRESTAPIClientFactory {

    public static ExternalJSONAPIClient build(AuthCtx authCtx, SnowflakeConnection snowflakeConnection,
                                                 String basePath,
                                                 String acceptHeader,
                                                 ExternalJSONAPIClient.ResponseRetryStrategy responseRetryStrategy,
                                                 @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) throws UnauthorizedException {
        if (StringUtils.isBlank(snowflakeConnection.params.host)) {
            throw new IllegalArgumentException("Missing Snowflake host on connection " + snowflakeConnection.name);
        }

        // Defaults to false when the connection's properties do not set
        // dku.connection.llm.trustAllSSLCertificates.
        final boolean trustAllSSLCertificates = ConnectionUtils.getParamsFromProperties(snowflakeConnection.getDkuProperties(authCtx))
                .getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

        // Example: a host ending in "/" and basePath "/api/v2/" give host + "/api/v2"; a blank
        // basePath leaves the stripped host alone.
        String endpointBase = StringUtils.stripEnd(snowflakeConnection.params.host, "/");
        if (StringUtils.isNotBlank(basePath)) {
            endpointBase = endpointBase + "/" + StringUtils.strip(basePath, "/");
        }

        if (!endpointBase.startsWith("http://") && !endpointBase.startsWith("https://")) {
            endpointBase = "https://" + endpointBase;
        }

        ExternalJSONAPIClient client = new ExternalJSONAPIClient(endpointBase,
                null, trustAllSSLCertificates,
                snowflakeConnection.getSnowflakeProxySettings(),
                responseRetryStrategy,
                customizeBuilderCallback);

        // The bearer token is fetched once here, at build time, and stays fixed on the returned
        // client.
        buildCommonHeaders(authCtx, snowflakeConnection, acceptHeader).forEach(client::addHeader);
        client.addHeader("Content-Type", "application/json");
        client.forceContentLength = true;
        return client;
    }

    public static Map<String, String> buildCommonHeaders(AuthCtx authCtx, SnowflakeConnection snowflakeConnection, @Nullable String acceptHeader) throws UnauthorizedException {
        final String tokenType;
        // Only OAUTH2_APP and KEY_PAIR produce a token type; PASSWORD is rejected with an
        // explanatory message and any other auth type throws an Error.
        switch (snowflakeConnection.params.authType) {
            case OAUTH2_APP:
                tokenType = "OAUTH";
                break;
            case KEY_PAIR:
                tokenType = "KEYPAIR_JWT";
                break;
            case PASSWORD:
                throw new IllegalArgumentException("Snowflake REST APIs require a Snowflake connection using OAuth2 or key pair authentication");
            default:
                throw new Error("Unreachable");
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", DKUApp.getDaltetraApplicationString());
        // getAuthToken may throw UnauthorizedException, which propagates to the caller before any
        // headers are returned.
        headers.put("Authorization", "Bearer " + snowflakeConnection.getAuthToken(authCtx));
        // A null or blank acceptHeader leaves Accept unset.
        if (StringUtils.isNotBlank(acceptHeader)) {
            headers.put("Accept", acceptHeader);
        }
        headers.put("X-Snowflake-Authorization-Token-Type", tokenType);
        return headers;
    }
}
