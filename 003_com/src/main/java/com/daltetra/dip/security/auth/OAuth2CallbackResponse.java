/*
 * Carries the outcome of an OAuth2 authorization callback as a plain mutable holder that is built
 * through static factories. Each factory creates a fresh instance, copies the authorization
 * request info and sets isSuccess. The error factories also record where the failure came from,
 * plus a code and a message, and optionally a details URI. Fields that a factory leaves unset keep
 * their defaults, so a success response has null error fields and the four-argument error overload
 * leaves errorDetailsUri null.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;

public class OAuth2CallbackResponse {
    public ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo;
    public boolean isSuccess;
    public ErrorSource errorSource;
    public String errorMessage;
    public String errorCode;
    public String errorDetailsUri;

    public static OAuth2CallbackResponse error(ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo, ErrorSource errorSource, String errorCode, String errorMessage) {
        OAuth2CallbackResponse response = new OAuth2CallbackResponse();
        response.authorizationRequestInfo = authorizationRequestInfo;
        response.isSuccess = false;
        response.errorSource = errorSource;
        response.errorCode = errorCode;
        response.errorMessage = errorMessage;
        return response;
    }

    /**
     * Same as the four-argument overload, but also records a URI that points to further details
     * about the error.
     */
    public static OAuth2CallbackResponse error(ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo, ErrorSource errorSource, String errorCode, String errorMessage, String errorDetailsUri) {
        OAuth2CallbackResponse response = new OAuth2CallbackResponse();
        response.authorizationRequestInfo = authorizationRequestInfo;
        response.isSuccess = false;
        response.errorSource = errorSource;
        response.errorCode = errorCode;
        response.errorMessage = errorMessage;
        response.errorDetailsUri = errorDetailsUri;
        return response;
    }

    public static OAuth2CallbackResponse success(ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo) {
        OAuth2CallbackResponse response = new OAuth2CallbackResponse();
        response.authorizationRequestInfo = authorizationRequestInfo;
        response.isSuccess = true;
        return response;
    }

    public enum ErrorSource {
        AUTH_SERVER, DSS
    }
}
