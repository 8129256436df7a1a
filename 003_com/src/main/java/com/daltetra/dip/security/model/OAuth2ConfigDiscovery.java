/*
 * Discovers an OAuth2 authorization server's metadata for a server URL by probing a fixed sequence
 * of HTTP locations and keeping the first one that yields a parsed document. discoverConfig first
 * validates the URL. It then tries the URL's own path, then a HEAD request whose 401
 * WWW-Authenticate challenge leads to protected-resource metadata, and finally a series of
 * well-known paths. Each probe helper returns null on any failure, so the next probe runs. Every
 * request uses the same proxy settings and the timeout parameter dku.connection.oauth.timeoutMs,
 * which defaults to 15000 ms. The winning result is copied into DSSOAuthServerMetadata.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Discover the OAuth2 config of a server.
 */
public class OAuth2ConfigDiscovery {
    /**
     * Defaults in milliseconds, used only when the dku.connection.oauth.timeoutMs parameter is
     * absent; connect and read timeouts read the same parameter key.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 15_000;
    private static final int HTTP_READ_TIMEOUT = 15_000;
    private static final Pattern RESOURCE_METADATA_URI_PATTERN = Pattern.compile("resource(?:_metadata)?(?:_uri)?=\"([^\"]+)\"");

    /**
     * Gson deserialization target for server metadata: JSON keys map through SerializedName or the
     * field name, unknown keys are ignored and absent keys leave fields null.
     */
    public static class OAuthServerMetadata {
        private static final String SERVER_METADATA_WELL_KNOWN_PATH = "/.well-known/oauth-authorization-server";
        private static final String RESOURCE_METADATA_WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";
        private static final String OPENID_CONFIGURATION_WELL_KNOWN_PATH = "/.well-known/openid-configuration";
        private static final String DEFAULT_AUTHORIZE_PATH = "/authorize";
        private static final String DEFAULT_TOKEN_PATH = "/token";

        // Mandatory property by spec
        public String issuer;
        // Not part of the spec: set when the endpoints were guessed
        public @Nullable Boolean wasGuessed;
        // Optional properties by spec
        @SerializedName("jwks_uri")
        public @Nullable String jwksUri;
        @SerializedName("authorization_endpoint")
        public @Nullable String authorizationEndpoint;
        @SerializedName("token_endpoint")
        public @Nullable String tokenEndpoint;
        @SerializedName("registration_endpoint")
        public @Nullable String registrationEndpoint;
        @SerializedName("scopes_supported")
        public @Nullable List<String> scopesSupported;
        @SerializedName("grant_types_supported")
        public @Nullable List<String> grantTypesSupported;
        /**
         * The annotation applies to the field below, despite the comment between them.
         */
        @SerializedName("token_endpoint_auth_methods_supported")
        // rfc 8414, 6749 and 7591
        public @Nullable List<String> tokenEndpointAuthMethodsSupported;
    }

    /**
     * Shape returned to callers; the copying constructor assigns references, so its lists are the
     * same objects as in the parsed metadata.
     */
    public static class DSSOAuthServerMetadata {
        // Mandatory property by spec
        public String issuer;
        // Not part of the spec: set when the endpoints were guessed
        public Boolean wasGuessed;
        // Optional properties by spec
        public String jwksUri;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String registrationEndpoint;
        public List<String> scopesSupported;
        public List<String> grantTypesSupported;
        public List<String> tokenEndpointAuthMethodsSupported;

        public DSSOAuthServerMetadata() {
        }

        DSSOAuthServerMetadata(OAuthServerMetadata metadata){
            this.issuer = metadata.issuer;
            this.wasGuessed = metadata.wasGuessed;
            this.jwksUri = metadata.jwksUri;
            this.authorizationEndpoint = metadata.authorizationEndpoint;
            this.tokenEndpoint = metadata.tokenEndpoint;
            this.registrationEndpoint = metadata.registrationEndpoint;
            this.scopesSupported = metadata.scopesSupported;
            this.grantTypesSupported = metadata.grantTypesSupported;
            this.tokenEndpointAuthMethodsSupported = metadata.tokenEndpointAuthMethodsSupported;
        }
    }

    /**
     * Builds the probe URL from the server's scheme, host and port plus the given path, replacing
     * the server's path and dropping query and fragment. Any JSON that Gson parses counts as
     * success even without issuer or endpoints, and that stops the caller's chain. HTTP error
     * statuses surface as IOException and give null.
     */
    private static OAuthServerMetadata getOAuthServerMetadata(URI serverURI, String path, ProxySettings proxySettings) throws URISyntaxException {
        URI candidateURI;
        candidateURI = new URI(serverURI.getScheme(), null, serverURI.getHost(), serverURI.getPort(), path, null, null);
        try (Reader reader = openReader(candidateURI, proxySettings)) {
            return new Gson().fromJson(reader, OAuthServerMetadata.class);
        } catch (JsonSyntaxException e){
            logger.warn("Failed to parse OAuth server metadata from " + candidateURI + ". Content was not valid JSON.", e);
        } catch (Exception e) {
            logger.trace(() -> "Failed to read OAuth server metadata from " + candidateURI, e);
        }
        return null;
    }

    private static class OAuthProtectedResourceMetadata {
        private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
        public List<String> authorization_servers;
    }

    /**
     * Only authorization_servers is read; a JSON value that is not an object throws
     * IllegalStateException from getAsJsonObject, which the generic catch logs at trace and turns
     * into null.
     */
    private static OAuthProtectedResourceMetadata getOauthProtectedResourceMetadata(URI uri, ProxySettings proxySettings) {
        try (Reader reader = openReader(uri, proxySettings)){
            final JsonObject jsonObject = JsonParser.parseReader(reader).getAsJsonObject();
            final Gson gson = new Gson();
            return gson.fromJson(jsonObject, OAuthProtectedResourceMetadata.class);
        } catch (JsonSyntaxException e){
            logger.warn("Failed to parse OAuth server metadata from " + uri + ". Content was not valid JSON.", e);
        } catch (Exception e) {
            logger.trace(() -> "Failed to read OAuth protected resource metadata from " + uri, e);
        }
        return null;
    }

    /**
     * Sends a HEAD request to the server URL itself and returns the metadata location advertised
     * in a 401 challenge, or null.
     */
    private static URI getOAuthProtectedResourceLocation(URI serverURI, ProxySettings proxySettings) {
        HttpURLConnection conn = null;
        try {
            conn = openHttpConnection(serverURI, proxySettings);

            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_CONNECT_TIMEOUT));
            conn.setReadTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_READ_TIMEOUT));

            // Any other status, including 200, means there is no challenge to follow.
            if (conn.getResponseCode() != 401) {
                return null;
            }

            String authHeader = conn.getHeaderField(OAuthProtectedResourceMetadata.WWW_AUTHENTICATE_HEADER);
            if (authHeader == null){
                return null;
            }
            Matcher matcher = RESOURCE_METADATA_URI_PATTERN.matcher(authHeader);
            if (!matcher.find()) {
                return null;
            }
            // Only an http or https location on the server's own host is followed. Anything else,
            // including a relative value, is ignored.
            URI location = new URI(matcher.group(1));
            if (!("http".equalsIgnoreCase(location.getScheme()) || "https".equalsIgnoreCase(location.getScheme()))
                    || !StringUtils.equalsIgnoreCase(serverURI.getHost(), location.getHost())) {
                return null;
            }
            return location;
        } catch (IOException e) {
            logger.trace(() -> "Failed to check for authentication requirement for OAuth at " + serverURI, e);
        } catch (URISyntaxException e) {
            logger.warn("Invalid URL found in resource_metadata", e);
        } finally {
            // Runs on every exit path, including the early returns, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private static String getURIWithPath(String serverURL, String path){
        URI baseURI;
        try {
            baseURI = new URI(serverURL);
            return new URI(baseURI.getScheme(), null, baseURI.getHost(), baseURI.getPort(), baseURI.getPath() + path, null, null).toString();
        } catch (URISyntaxException e) {
            logger.warn("Invalid URI", e);
        }
        return "";
    }

    /**
     * Treats any status except 404 as existing, including 401, 405 and 500; a connection or URL
     * failure counts as not existing.
     */
    private static boolean checkHTTPResourceExists(String serverURL, String path, ProxySettings proxySettings) {
        HttpURLConnection conn = null;
        try {
            URI uri = new URI(serverURL);
            // The probe keeps scheme, host, port and path of serverURL, and the given path is
            // appended to its path.
            URI resourceURI = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath() + path, null, null);
            conn = openHttpConnection(resourceURI, proxySettings);

            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_CONNECT_TIMEOUT));
            conn.setReadTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_READ_TIMEOUT));

            return conn.getResponseCode() != 404;
        } catch (IOException | URISyntaxException e) {
            logger.trace(() -> "Failed to check if HTTP resource exists", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The passed config is returned unchanged when nothing is found; discoverConfig passes null.
     * Only the first listed authorization server is used.
     */
    private static OAuthServerMetadata getOAuthServerMetadataFrom401(URI serverURI, OAuthServerMetadata config, ProxySettings proxySettings) {
        URI protectedResourceLocation = getOAuthProtectedResourceLocation(serverURI, proxySettings);
        if (protectedResourceLocation != null){
            OAuthProtectedResourceMetadata metadata = getOauthProtectedResourceMetadata(protectedResourceLocation, proxySettings);
            if (metadata != null && metadata.authorization_servers != null && !metadata.authorization_servers.isEmpty()) {
                String baseURL = metadata.authorization_servers.get(0);
                try {
                    URI baseURI = new URI(baseURL);
                    // Try the rfc8414 well-known path on the authorization server root, then with its path appended
                    config = getOAuthServerMetadata(baseURI, OAuthServerMetadata.SERVER_METADATA_WELL_KNOWN_PATH, proxySettings);
                    if (config != null) return config;

                    config = getOAuthServerMetadata(baseURI, OAuthServerMetadata.SERVER_METADATA_WELL_KNOWN_PATH + baseURI.getPath(), proxySettings);
                    if (config != null) return config;
                } catch (URISyntaxException e) {
                    logger.warn("Invalid authorization server URL:" + baseURL, e);

                }

                // No metadata found: guess the endpoints from common base paths
                baseURL = StringUtils.removeEnd(baseURL, "/");
                // Null means no candidate matched; an empty string is a real match meaning the
                // server root.
                String oauthBasePath = null;
                // Order matters: the first candidate whose authorize URL is not a 404 wins, so a
                // root /authorize answering with anything but 404 is chosen over the prefixed
                // paths.
                for (String candidateBasePath : List.of("", "/api/oauth", "/v2/oauth", "/v1/oauth")) {
                    if (checkHTTPResourceExists(baseURL, candidateBasePath + OAuthServerMetadata.DEFAULT_AUTHORIZE_PATH, proxySettings)) {
                        oauthBasePath = candidateBasePath;
                        break;
                    }
                }
                if (oauthBasePath != null) {
                    config = new OAuthServerMetadata();
                    config.wasGuessed = true;
                    config.issuer = baseURL;
                    config.authorizationEndpoint = getURIWithPath(baseURL, oauthBasePath + OAuthServerMetadata.DEFAULT_AUTHORIZE_PATH);
                    config.tokenEndpoint = getURIWithPath(baseURL, oauthBasePath + OAuthServerMetadata.DEFAULT_TOKEN_PATH);
                }
            }
        }
        return config;
    }

    /**
     * Uses the configured proxy, or a direct connection when settings are null, and applies proxy
     * authentication; callers set the method and timeouts.
     */
    private static HttpURLConnection openHttpConnection(URI uri, ProxySettings proxySettings) throws IOException {
        URLConnection connection = uri.toURL().openConnection(proxySettings != null ? proxySettings.getProxy() : Proxy.NO_PROXY);
        final HttpURLConnection httpConnection = (HttpURLConnection) connection;
        ProxyUtils.applyProxyAuthentication(proxySettings, httpConnection);
        return httpConnection;
    }

    /**
     * Unlike openHttpConnection, this accepts non-HTTP connections and skips proxy authentication
     * for them. Closing the returned reader, as the callers' try-with-resources does, closes the
     * stream.
     */
    private static Reader openReader(URI uri, ProxySettings proxySettings) throws IOException {
        URLConnection connection = uri.toURL().openConnection(proxySettings != null ? proxySettings.getProxy() : Proxy.NO_PROXY);
        connection.setConnectTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_CONNECT_TIMEOUT));
        connection.setReadTimeout(DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_READ_TIMEOUT));
        if (connection instanceof HttpURLConnection httpConnection) {
            ProxyUtils.applyProxyAuthentication(proxySettings, httpConnection);
        }
        // For HTTP 4xx and 5xx responses getInputStream throws IOException, which the callers
        // treat as nothing found at that location.
        return new InputStreamReader(connection.getInputStream());
    }

    /**
     * Throws IllegalArgumentException for a blank, unparseable or relative URL, and
     * UnsupportedOperationException when every probe fails. A URISyntaxException from building a
     * probe URL can also escape. Probes run one after another, so the worst case is many requests,
     * each bounded by the timeouts.
     */
    public static DSSOAuthServerMetadata discoverConfig(String serverURL, ProxySettings proxySettings) throws IllegalArgumentException, URISyntaxException {
        if (StringUtils.isBlank(serverURL)) {
            throw new IllegalArgumentException("Server URL can't be empty");
        }

        final URI serverURI;
        try {
            serverURI = new URI(serverURL);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Server URL is invalid, got: " + serverURL, e);
        }

        if (!serverURI.isAbsolute()) {
            throw new IllegalArgumentException("Server URL should be absolute, got: " + serverURI);
        }

        // Empty for a URL without a path, in which case several probes below resolve to the same
        // URL and are simply repeated.
        String basePath = serverURI.getPath();

        // First try to get resource OAuth configuration
        OAuthServerMetadata config = getOAuthServerMetadata(serverURI, basePath, proxySettings);

        // Then check for 401 status code + WWW-Authenticate header
        if (config == null) {
            // Passing null means the result stays null unless the 401 path finds or guesses a
            // configuration.
            config = getOAuthServerMetadataFrom401(serverURI, config, proxySettings);
        }

        // Then fallback to standard well-known paths
        /* check whether rfc8414-recommended url configuration file exists or not:
         * example: if /orgs/xxx/workspaces/yyy is at URL http://example.com:8080/orgs/xxx/workspaces/yyy
         * then we send a request on http://example.com:8080/.well-known/oauth-authorization-server to check whether it exists
         * if not, try http://example.com:8080/.well-known/oauth-authorization-server/orgs/xxx/workspaces/yyy
         */
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, OAuthServerMetadata.SERVER_METADATA_WELL_KNOWN_PATH, proxySettings);
        }
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, OAuthServerMetadata.SERVER_METADATA_WELL_KNOWN_PATH + basePath, proxySettings);
        }
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, basePath + OAuthServerMetadata.SERVER_METADATA_WELL_KNOWN_PATH, proxySettings);
        }

        // Then fallback to standard "oauth-protected-resource" well-known paths (rfc 9728)
        if (config == null) {
            // The response is parsed as server metadata, so this succeeds only through fields it
            // shares with that format; any parseable JSON still ends the chain.
            config = getOAuthServerMetadata(serverURI, OAuthServerMetadata.RESOURCE_METADATA_WELL_KNOWN_PATH + basePath, proxySettings);
        }
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, basePath + OAuthServerMetadata.RESOURCE_METADATA_WELL_KNOWN_PATH, proxySettings);
        }

        // Then fallback to standard OIDC well-known paths
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, OAuthServerMetadata.OPENID_CONFIGURATION_WELL_KNOWN_PATH, proxySettings);
        }
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, basePath + OAuthServerMetadata.OPENID_CONFIGURATION_WELL_KNOWN_PATH, proxySettings);
        }
        if (config == null) {
            config = getOAuthServerMetadata(serverURI, OAuthServerMetadata.OPENID_CONFIGURATION_WELL_KNOWN_PATH + basePath, proxySettings);
        }

        // Reached only when every probe above returned null.
        if (config == null) {
            throw new UnsupportedOperationException("OAuth config not found. Make sure this server supports OAuth and set it up manually.");
        }

        // The result is copied into the public metadata shape.
        return new DSSOAuthServerMetadata(config);
    }

    /**
     * Declared last but initialized when the class loads, before any static method can use it.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.security.oauth.discovery");
}
