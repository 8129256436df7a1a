/*
 * Supplies authentication to an Iceberg REST catalog client, with behaviour chosen once by the
 * name given to the constructor. The names "gcs-credentials-refresh" and
 * "adls-credentials-refresh" get no delegate. Their catalog session reads a JSON "fetch info"
 * property and stamps DSS headers onto each outgoing request, while the other session methods fall
 * back to the AuthManager interface defaults. Every other name forwards each call to an
 * OAuth2Manager named "sub-" plus the name. close releases only that delegate.
 */
package com.daltetra.dip.security;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.catalog.SessionCatalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.ImmutableHTTPRequest;
import org.apache.iceberg.rest.RESTClient;
import org.apache.iceberg.rest.auth.AuthManager;
import org.apache.iceberg.rest.auth.AuthSession;
import org.apache.iceberg.rest.auth.OAuth2Manager;
import org.apache.log4j.Logger;

public class UnshadedIcebergDSSAuthManager implements AuthManager {

    private final String name;
    private final OAuth2Manager delegate;

    public UnshadedIcebergDSSAuthManager(String name) {
        this.name = name;
        logger.info("instantiate " + name);

        // Credential-refresh managers authenticate with DSS headers instead of an OAuth2 delegate
        if ("gcs-credentials-refresh".equals(name)) {
            this.delegate = null;
        } else if ("adls-credentials-refresh".equals(name)) {
            this.delegate = null;
        } else {
            // The null checks in the methods below rely on delegate being set exactly once here
            // and never changed.
            this.delegate = new OAuth2Manager("sub-" + name);
        }

    }

    @Override
    public AuthSession initSession(RESTClient initClient, Map<String,String> properties) {
        if (delegate == null)
            return AuthManager.super.initSession(initClient, properties);
        else
            return delegate.initSession(initClient, properties);
    }

    @Override
    public AuthSession catalogSession(RESTClient restClient, Map<String, String> properties) {
        if (delegate == null) {
            final String fetchInfoStr;
            // When both fetch-info keys are present, the GCS one wins; a session without either
            // cannot be built and throws.
            if (properties.containsKey("gcs.oauth2.refresh-credentials-fetch-info")) {
                fetchInfoStr = properties.get("gcs.oauth2.refresh-credentials-fetch-info");
            } else if (properties.containsKey("adls.refresh-credentials-fetch-info")) {
                fetchInfoStr = properties.get("adls.refresh-credentials-fetch-info");
            } else
                throw new IllegalArgumentException("No fetch info passed");

            String azureContainer = properties.getOrDefault("adls.refresh-credentials-container", null);

        Gson gson = new Gson();
        // Parsed once per catalog session; malformed JSON throws from Gson here, before any
        // session exists.
        JsonObject fetchInfo = gson.fromJson(fetchInfoStr, JsonObject.class);

        return new AuthSession() {

                       @Override
                       public HTTPRequest authenticate(HTTPRequest request) {
                           // A fresh map is built on every request from the captured fetchInfo, so
                           // no header state leaks between requests.
                           Map<String, String> additionalHeaders = new HashMap<>();
                           if (fetchInfo.has("sharedSecret"))
                               additionalHeaders.putIfAbsent("X-DKU-IPythonSharedSecret", fetchInfo.get("sharedSecret").getAsString());
                           if (fetchInfo.has("apiTicket"))
                               additionalHeaders.putIfAbsent("X-DKU-APITicket", fetchInfo.get("apiTicket").getAsString());
                           if (fetchInfo.has("apiExecutionSecret"))
                                additionalHeaders.putIfAbsent("X-DKU-ExecutionSecretId", fetchInfo.get("apiExecutionSecret").getAsString());
                           // extraHeaders entries use put, so an extra header with the same name
                           // overrides the secret, ticket or execution-secret header added above.
                           if (fetchInfo.has("extraHeaders")) {
                               JsonObject extraHeaders = fetchInfo.get("extraHeaders").getAsJsonObject();
                               for (String k : extraHeaders.keySet())
                                   additionalHeaders.put(k, extraHeaders.get(k).getAsString());
                           }


                           // Added last with put, so this value replaces any X-DKU-CallOrigin that
                           // extraHeaders supplied.
                           additionalHeaders.put("X-DKU-CallOrigin", "UNKNOWN");


                           if ( additionalHeaders.isEmpty()) {
                               return request;
                           }
                           // putIfAbsent keeps headers the request already carries and adds only
                           // the missing ones. For example, a request that already has
                           // X-DKU-APITicket keeps its own value.
                           HTTPHeaders newHeaders = request.headers().putIfAbsent(HTTPHeaders.of(additionalHeaders));
                           // HTTPRequest is immutable, so authentication returns a copied request
                           // carrying the merged headers.
                           return ImmutableHTTPRequest.builder().from(request).headers(newHeaders).build();
                       }

                       @Override
                       public void close() {

                       }
                   };
        } else
            return delegate.catalogSession(restClient, properties);
    }

    @Override
    public AuthSession tableSession(RESTClient sharedClient, Map<String,String> properties) {
        // Without a delegate, only catalogSession adds headers; table and contextual sessions get
        // the interface's default handling.
        if (delegate == null)
            return AuthManager.super.tableSession(sharedClient, properties);
        else
            return delegate.tableSession(sharedClient, properties);
    }

    @Override
    public AuthSession contextualSession(SessionCatalog.SessionContext context, AuthSession parent) {
        if (delegate == null)
            return AuthManager.super.contextualSession(context, parent);
        else
            return delegate.contextualSession(context, parent);
    }

    @Override
    public AuthSession tableSession(TableIdentifier table, Map<String,String> properties, AuthSession parent) {
        if (delegate == null)
            return AuthManager.super.tableSession(table, properties, parent);
        else
            return delegate.tableSession(table, properties, parent);
    }

    @Override
    public void close() {
        // In credential-refresh mode there is no delegate and nothing to close.
        if (delegate != null)
            delegate.close();
    }

    /**
     * Shared by all instances; used to log each instantiation with its name.
     */
    private static Logger logger = Logger.getLogger("dip.iceberg.unshaded.auth_manager");
}
