/*
 * Registers a client with an OAuth 2.0 server's dynamic registration endpoint and reports where
 * the server's reply differs from the request. registerDynamicClient first checks the endpoint,
 * app name, redirection URI and optional logo URI. It then builds Nimbus client metadata through
 * the AuthMethod and DCRGrantType converters, sends it with proxy and timeouts applied, and parses
 * the reply. Error replies become exceptions. A success becomes an OAuth2DCRInfo whose fields are
 * compared with the requested values, each mismatch stored as an InconsistentFieldWarning and
 * logged together.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ErrorObject;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.GrantType;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.Secret;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientInformationResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientRegistrationRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Handles OAuth 2.0 Dynamic Client Registration
 */
public class OAuth2DCRHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.security.oauth");

    /**
     * Mirrors four Nimbus client authentication methods so callers can choose one without the
     * shaded library types; toNimbusType and fromNimbusType map them one to one.
     */
    public enum AuthMethod {
        CLIENT_SECRET_BASIC,
        CLIENT_SECRET_POST,
        PRIVATE_KEY_JWT,
        NONE;

        public ClientAuthenticationMethod toNimbusType() {
            return switch (this) {
                case CLIENT_SECRET_BASIC -> ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
                case CLIENT_SECRET_POST -> ClientAuthenticationMethod.CLIENT_SECRET_POST;
                case PRIVATE_KEY_JWT -> ClientAuthenticationMethod.PRIVATE_KEY_JWT;
                case NONE -> ClientAuthenticationMethod.NONE;
            };
        }

        /**
         * Matches by identity against the four Nimbus constants; anything else throws
         * IllegalArgumentException, which the OAuth2DCRInfo constructor does not catch, so an
         * unsupported method returned by the server fails the whole registration.
         */
        public static AuthMethod fromNimbusType(ClientAuthenticationMethod nimbusAuthMethod) {
            if (nimbusAuthMethod == ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                return CLIENT_SECRET_BASIC;
            else if (nimbusAuthMethod == ClientAuthenticationMethod.CLIENT_SECRET_POST)
                return CLIENT_SECRET_POST;
            else if (nimbusAuthMethod == ClientAuthenticationMethod.PRIVATE_KEY_JWT)
                return PRIVATE_KEY_JWT;
            else if (nimbusAuthMethod == ClientAuthenticationMethod.NONE)
                return NONE;
            throw new IllegalArgumentException("Unsupported authentication method: " + nimbusAuthMethod);
        }
    }

    public enum DCRGrantType {
        AUTHORIZATION_CODE,
        CLIENT_CREDENTIALS,
        REFRESH_TOKEN;

        public GrantType toNimbusType() {
            return switch (this) {
                case AUTHORIZATION_CODE -> GrantType.AUTHORIZATION_CODE;
                case CLIENT_CREDENTIALS -> GrantType.CLIENT_CREDENTIALS;
                case REFRESH_TOKEN -> GrantType.REFRESH_TOKEN;
            };
        }

        /**
         * Same identity matching as AuthMethod.fromNimbusType, but here the OAuth2DCRInfo
         * constructor catches the exception and skips the grant instead of failing.
         */
        public static DCRGrantType fromNimbusType(GrantType nimbusGrantType) {
            if (nimbusGrantType == GrantType.AUTHORIZATION_CODE)
                return AUTHORIZATION_CODE;
            else if (nimbusGrantType == GrantType.CLIENT_CREDENTIALS)
                return CLIENT_CREDENTIALS;
            else if (nimbusGrantType == GrantType.REFRESH_TOKEN)
                return REFRESH_TOKEN;
            throw new IllegalArgumentException("Unsupported grant type " + nimbusGrantType);
        }
    }

    /**
     * Result of a successful registration, filled from the server's ClientInformation;
     * registerDynamicClient then adds a warning for each field that differs from what it
     * requested.
     */
    public static class OAuth2DCRInfo {
        /** Client ID. */
        public String clientId;

        /** Client secret, can be null for public clients. */
        public SecretString clientSecret;

        /** Human-friendly name for this DSS instance. */
        public String appName;

        /** URL of the DSS application's logo, if any. */
        public String logoURI;

        /**
         * @see AuthMethod
         */
        public AuthMethod authMethod;

        /**
         * @see DCRGrantType
         */
        public Set<DCRGrantType> grantTypes = new HashSet<>();

        /**
         * URL of DSS's redirection endpoint.
         */
        public String redirectionURI;

        /**
         * Fields for which the OAuth server returned values that are different from what was requested.
         */
        public List<InconsistentFieldWarning> warnings = new ArrayList<>();

        /**
         * Fields the server omitted are left null (grantTypes stays empty), and the later
         * comparisons in registerDynamicClient count such omissions as mismatches.
         */
        OAuth2DCRInfo(ClientInformation clientInfo) {
            clientId = clientInfo.getID().getValue();

            var secret = clientInfo.getSecret();
            // Without a server secret the empty string is handed to buildOrNull, so clientSecret
            // then holds whatever buildOrNull yields for empty input.
            if (secret != null)
                clientSecret = SecretString.buildOrNull(secret.getValue());
            else
                clientSecret = SecretString.buildOrNull("");

            var clientMetadata = clientInfo.getMetadata();
            if (clientMetadata.getName() != null)
                appName = clientMetadata.getName();
            if (clientMetadata.getLogoURI() != null)
                logoURI = clientMetadata.getLogoURI().toString();
            if (clientMetadata.getTokenEndpointAuthMethod() != null) {
                authMethod = AuthMethod.fromNimbusType(clientMetadata.getTokenEndpointAuthMethod());
            }

            // Unsupported grant types are logged and dropped. Every requested grant is a
            // DCRGrantType and so is supported, which means a dropped grant was not requested and
            // cannot by itself trigger the grant types warning.
            if (clientMetadata.getGrantTypes() != null) {
                for (var grantType : clientMetadata.getGrantTypes()) {
                    try {
                        grantTypes.add(DCRGrantType.fromNimbusType(grantType));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Ignoring unsupported grant type.", e);
                    }
                }
            }

            if (clientMetadata.getRedirectionURI() != null)
                this.redirectionURI = clientMetadata.getRedirectionURI().toString();
        }

        private void addWarning(InconsistentFieldWarning warning) {
            warnings.add(warning);
        }

        private boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        /**
         * Joins the warnings through their toString, one per line, for the single log message in
         * registerDynamicClient.
         */
        private String getWarningsString() {
            return StringUtils.join(warnings, "\n");
        }
    }

    /**
     * One difference between a requested and a returned field, kept as strings for display; either
     * value may be null when the caller or the server left the field out.
     */
    public static class InconsistentFieldWarning {
        /** The field that has an inconsistency, can be "app name", "logo URI", etc. */
        public String fieldName;

        /** The expected value of the field */
        public String expectedValue;

        /** The actual value returned by the server */
        public String actualValue;

        InconsistentFieldWarning(String fieldName, String expectedValue, String actualValue) {
            this.fieldName = fieldName;
            this.expectedValue = expectedValue;
            this.actualValue = actualValue;
        }

        @Override
        public String toString() {
            // For example, a server that omits the name gives "app name: expected 'My DSS', actual
            // 'null'", since string concatenation prints null as "null".
            return fieldName + ": expected '" + expectedValue + "', actual '" + actualValue + "'";
        }
    }

    /**
     * Millisecond defaults (15 seconds) passed to getIntParam. Both timeouts read the same
     * dku.connection.oauth.timeoutMs parameter, so one setting governs connect and read alike.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 15_000;
    private static final int HTTP_READ_TIMEOUT = 15_000;

    /**
     * Register an OAuth client dynamically.
     *
     * @param registrationEndpoint the registration endpoint URL of the OAuth server
     * @param appName human-friendly name for this DSS instance
     * @param logoURI URL for the DSS app's logo
     * @param authMethod the client authentication method to use at the token endpoint
     * @param grantTypes the grant type to use
     * @param redirectionURI URL of DSS's redirect endpoint
     * @param proxy use this proxy (if not null) to perform the registration call
     * @return the registration information, including the client ID and secret if applicable
     */
    public static OAuth2DCRInfo registerDynamicClient(String registrationEndpoint,
                                                      String appName,
                                                      String logoURI,
                                                      AuthMethod authMethod,
                                                      Set<DCRGrantType> grantTypes,
                                                      String redirectionURI,
                                                      ProxySettings proxy)
                    throws IllegalArgumentException, DKUSecurityException {
        // Check arguments
        if (StringUtils.isBlank(registrationEndpoint)) {
            // All argument checks run before any network call and throw IllegalArgumentException,
            // so an invalid call never reaches the server.
            throw new IllegalArgumentException("""
                    Registration endpoint URL can't be empty, \
                    please make sure this server supports OAuth DCR""");
        }

        URI parsedRegistrationEndpoint;
        try {
            parsedRegistrationEndpoint = new URI(registrationEndpoint);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Registration endpoint URL is invalid, got: " + registrationEndpoint, e);
        }
        // A relative reference such as "/register" parses without error but names no host to send
        // to, so it is rejected here.
        if (!parsedRegistrationEndpoint.isAbsolute()) {
            throw new IllegalArgumentException("Registration endpoint URL should be absolute, got: "
                    + parsedRegistrationEndpoint);
        }

        if (StringUtils.isBlank(appName)) {
            throw new IllegalArgumentException("App name can't be empty");
        }

        if (StringUtils.isBlank(redirectionURI)) {
            throw new IllegalArgumentException("Redirection URI can't be empty");
        }

        URI parsedRedirectionURI;
        try {
            parsedRedirectionURI = new URI(redirectionURI);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Redirection URI is invalid, got: " + redirectionURI, e);
        }
        if (!parsedRedirectionURI.isAbsolute()) {
            throw new IllegalArgumentException("Redirection URI should be absolute, got: " + parsedRedirectionURI);
        }

        // The logo is optional: a null or blank value leaves parsedLogoURI null, and no logo is
        // put in the request.
        URI parsedLogoURI = null;
        if (!StringUtils.isBlank(logoURI)) {
            try {
                parsedLogoURI = new URI(logoURI);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Logo URI is invalid, got: " + logoURI, e);
            }
            if (!parsedLogoURI.isAbsolute()) {
                throw new IllegalArgumentException("Logo URI should be absolute, got: " + parsedLogoURI);
            }
        }

        logger.trace(() -> "Starting OAuth DCR at: " + parsedRegistrationEndpoint);

        // Prepare the request
        var clientMetadata = new ClientMetadata();
        clientMetadata.setRedirectionURI(parsedRedirectionURI);
        clientMetadata.setName(appName);
        if (parsedLogoURI != null) {
            clientMetadata.setLogoURI(parsedLogoURI);
        }
        // grantTypes and authMethod must be non-null, since both are dereferenced here and
        // authMethod again when comparing; an empty set is passed on as an empty grant list.
        var nimbusGrantTypes = new HashSet<GrantType>();
        for (var grantType : grantTypes) {
            nimbusGrantTypes.add(grantType.toNimbusType());
        }
        clientMetadata.setGrantTypes(nimbusGrantTypes);
        clientMetadata.setTokenEndpointAuthMethod(authMethod.toNimbusType());

        // Send the request
        var regRequest = new ClientRegistrationRequest(parsedRegistrationEndpoint, clientMetadata, null);
        var httpRequest = regRequest.toHTTPRequest();
        httpRequest.setAccept("application/json");
        // proxy may be null, per the method's contract.
        ProxyUtils.applyProxySettings(proxy, httpRequest);
        int connectTimeout = DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_CONNECT_TIMEOUT);
        httpRequest.setConnectTimeout(connectTimeout);
        int readTimeout = DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", HTTP_READ_TIMEOUT);
        httpRequest.setReadTimeout(readTimeout);

        HTTPResponse httpResponse;
        try {
            // Returns whatever status the server sent; only transport failures raise IOException,
            // which becomes DKUSecurityException below.
            httpResponse = httpRequest.send();
        } catch (IOException e) {
            throw new DKUSecurityException("OAuth DCR failed due to a network error: " + e.getMessage(), e);
        }

        // Parse the response
        ClientRegistrationResponse response;
        try {
            // Parsing yields either a ClientInformationResponse or a
            // ClientRegistrationErrorResponse, depending on success, and the two casts below rely
            // on that split.
            response = ClientRegistrationResponse.parse(httpResponse);
        } catch (ParseException e) {
            throw new DKUSecurityException("Failed to parse OAuth DCR response: " + e.getMessage(), e);
        }

        logger.trace(() -> "Got OAuth DCR response: " + JSON.log(response));

        // Handle error
        if (!response.indicatesSuccess()) {
            var errorResponse = (ClientRegistrationErrorResponse) response;
            String errorMessage = "OAuth DCR failed: ";
            var error = errorResponse.getErrorObject();
            // An error with a code is reported as the server's JSON error object; without one,
            // only the HTTP status line is available to describe the failure.
            if (error != null && error.getCode() != null) {
                errorMessage += error.toJSONObject().toString();
            } else {
                // If the error is empty we fall back to the HTTP response's status code.
                errorMessage += "Remote server error: " + httpResponse.getStatusCode() + " "
                        + httpResponse.getStatusMessage();
            }
            logger.error(errorMessage + "\n" + JSON.log(response));

            // For example, a 400 reply with invalid_redirect_uri becomes IllegalArgumentException,
            // treating it like bad caller input, while a 500 becomes DKUSecurityException.
            if (httpResponse.getStatusCode() >= 400 && httpResponse.getStatusCode() < 500) {
                // A 4xx status is reported as an invalid argument
                throw new IllegalArgumentException(errorMessage);
            }
            throw new DKUSecurityException(errorMessage);
        }

        // Handle success
        var successResponse = (ClientInformationResponse) response;
        var clientInfo = successResponse.getClientInformation();
        var info = new OAuth2DCRInfo(clientInfo);
        logger.info("OAuth DCR succeeded, got client id: " + info.clientId);

        // Compare the values of certain fields that are part of OAuth DCR's request, to see whether
        // the OAuth server used the values that we requested
        if (!StringUtils.equals(info.appName, appName)) {
            // appName was checked non-blank, so a server that omits the name (null) also produces
            // this warning.
            info.addWarning(new InconsistentFieldWarning("app name", appName, info.appName));
        }
        // Compared as strings, so a logo omitted by the server (null) differs from any non-blank
        // requested value; a blank request was not sent and counts as none.
        if (!StringUtils.equals(info.logoURI, StringUtils.isBlank(logoURI) ? null : logoURI)) {
            // The expected value shown is the caller's raw argument, so a blank request that the
            // server answered with a logo appears here as null or blank.
            info.addWarning(new InconsistentFieldWarning("logo URI", logoURI, info.logoURI));
        }
        // Enum identity comparison; a server that omits the method leaves info.authMethod null,
        // reported as the text "null".
        if (info.authMethod != authMethod) {
            String actualAuthMethod;
            if (info.authMethod != null) {
                actualAuthMethod = info.authMethod.toString();
            } else {
                actualAuthMethod = "null";
            }
            info.addWarning(new InconsistentFieldWarning("auth method", authMethod.toString(), actualAuthMethod));
        }
        // Set equality ignores order. For example, requesting AUTHORIZATION_CODE and REFRESH_TOKEN
        // but getting back only authorization_code adds a warning listing both sets.
        if (!info.grantTypes.equals(grantTypes)) {
            info.addWarning(new InconsistentFieldWarning("grant types", grantTypes.toString(), info.grantTypes.toString()));
        }
        // Compared as raw strings with the caller's input, so a server that rewrites an equivalent
        // URI, for instance by normalizing it, still triggers a warning.
        if (!StringUtils.equals(info.redirectionURI, redirectionURI)) {
            info.addWarning(new InconsistentFieldWarning("redirection URI", redirectionURI, info.redirectionURI));
        }
        // Mismatches are only logged and returned in info.warnings; the registration still counts
        // as successful.
        if (info.hasWarnings()) {
            logger.warn("The server returned values that are different from what was requested:\n" + info.getWarningsString());
        }

        return info;
    }
}
