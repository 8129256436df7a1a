/*
 * Implements Iceberg's AuthManager in one of two modes, chosen by the name given at construction.
 * The names "gcs-credentials-refresh" and "adls-credentials-refresh" create no OAuth2 delegate. In
 * that mode the catalog session adds DSS headers built from fetch info JSON found in the
 * properties, and the other session methods fall back to the AuthManager defaults. Any other name
 * forwards every call to an OAuth2Manager named with a "sub-" prefix. close releases the delegate
 * when there is one.
 */
package com.daltetra.dip.connections.iceberg;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SessionCatalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.HTTPHeaders;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.HTTPRequest;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.ImmutableHTTPRequest;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTClient;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.auth.AuthManager;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.auth.AuthSession;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.auth.OAuth2Manager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IcebergDSSAuthManager implements AuthManager {

    private final String name;
    /**
     * A null delegate marks credentials-refresh mode, and every override branches on it.
     */
    private final OAuth2Manager delegate;
    public IcebergDSSAuthManager(String name) {
        this.name = name;
        logger.info("instantiate " + name);
        // Credentials-refresh managers have no OAuth2 delegate; they authenticate with DSS headers instead
        if ("gcs-credentials-refresh".equals(name)) {
            delegate = null;
        } else if ("adls-credentials-refresh".equals(name)) {
            delegate = null;
        } else {
            // A name such as "catalog" gives a delegate named "sub-catalog".
            delegate =  new OAuth2Manager("sub-" + name);
        }
    }

    @Override
    public AuthSession initSession(RESTClient initClient, Map<String, String> properties) {
        if (delegate == null) {
            // The interface's default implementation applies when there is no OAuth2 delegate.
            return AuthManager.super.initSession(initClient, properties);
        }
        return delegate.initSession(initClient, properties);
    }

    @Override
    public AuthSession catalogSession(RESTClient restClient, Map<String, String> properties) {
        if (delegate == null) {
            final String fetchInfoStr;
            // The GCS key is checked first, so it wins when both keys are present. With neither
            // key, creating the catalog session fails.
            if (properties.containsKey("gcs.oauth2.refresh-credentials-fetch-info")) {
                fetchInfoStr = properties.get("gcs.oauth2.refresh-credentials-fetch-info");
            } else if (properties.containsKey("adls.refresh-credentials-fetch-info")) {
                fetchInfoStr = properties.get("adls.refresh-credentials-fetch-info");
            } else {
                throw new IllegalArgumentException("No fetch info passed");
            }
            final String azureContainer = properties.getOrDefault("adls.refresh-credentials-container", null);
            // Parsed once when the session is created. The anonymous session captures the result
            // and reuses it for every request.
            final CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = JSON.parse(fetchInfoStr, CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo.class);

            return new AuthSession() {
                @Override
                public HTTPRequest authenticate(HTTPRequest request) {
                    final Map<String, String> additionalHeaders = new HashMap<>();
                    // Each of the three secret headers is added only when its value is not blank.
                    if (StringUtils.isNotBlank(fetchInfo.sharedSecret)) {
                        additionalHeaders.putIfAbsent("X-DKU-IPythonSharedSecret", fetchInfo.sharedSecret);
                    }
                    if (StringUtils.isNotBlank(fetchInfo.apiTicket)) {
                        additionalHeaders.putIfAbsent("X-DKU-APITicket", fetchInfo.apiTicket);
                    }
                    if (StringUtils.isNotBlank(fetchInfo.apiExecutionSecret)) {
                        additionalHeaders.putIfAbsent("X-DKU-ExecutionSecretId", fetchInfo.apiExecutionSecret);
                    }
                    // Extra headers are added after the secret headers and replace any of them
                    // that share a name.
                    additionalHeaders.putAll(fetchInfo.extraHeaders);
                    // Set last, so it always overrides a call-origin value coming from the extra
                    // headers.
                    additionalHeaders.put("X-DKU-CallOrigin", DKUApp.getProcessType().name());

                    if (additionalHeaders.isEmpty()) {
                        return request;
                    }

                    // putIfAbsent on the request's headers keeps any header the request already
                    // carries. The added headers fill only names that are missing, and the request
                    // is rebuilt with the merged set.
                    final HTTPHeaders newHeaders = request.headers().putIfAbsent(HTTPHeaders.of(additionalHeaders));
                    return ImmutableHTTPRequest.builder().from(request).headers(newHeaders).build();
                }

                @Override
                public void close() {

                }
            };
        }
        return delegate.catalogSession(restClient, properties);
    }

    @Override
    public AuthSession tableSession(RESTClient sharedClient, Map<String, String> properties) {
        if (delegate == null) {
            return AuthManager.super.tableSession(sharedClient, properties);
        }
        return delegate.tableSession(sharedClient, properties);
    }

    @Override
    public AuthSession contextualSession(SessionCatalog.SessionContext context, AuthSession parent) {
        if (delegate == null) {
            return AuthManager.super.contextualSession(context, parent);
        }
        return delegate.contextualSession(context, parent);
    }

    @Override
    public AuthSession tableSession(TableIdentifier table, Map<String, String> properties, AuthSession parent) {
        if (delegate == null) {
            return AuthManager.super.tableSession(table, properties, parent);
        }
        return delegate.tableSession(table, properties, parent);
    }

    @Override
    public void close() {
        // In credentials-refresh mode there is no delegate, so there is nothing to close.
        if (delegate != null)
            delegate.close();
    }

    private static DKULogger logger = DKULogger.getLogger("dip.iceberg.auth_manager");
}
