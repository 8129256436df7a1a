/*
 * Picks the OAuth2 authorization and token endpoints for an app, using configured values when
 * present and otherwise a default built from the tenant id.
 */
package com.daltetra.dip.connections.azureauth;

import org.apache.commons.lang.StringUtils;

public class AzureOAuth2AppResolvedParams {
    public String tenantId;
    public String appId;
    public String appSecret;
    public String authorizationEndpoint;
    public String tokenEndpoint;
    
    public static String getAuthorizationEndpoint(AzureOAuth2AppParams params) {
        // StringUtils.isEmpty treats null and empty alike; for tenant t1 the default ends in
        // /t1/oauth2/v2.0/authorize.
        if (StringUtils.isEmpty(params.getOauth2AuthorizationEndpoint())) {
            return defaultOAuth2Endpoint(params.getOauth2TenantId()) + "authorize"; 
        } else {
            return params.getOauth2AuthorizationEndpoint();
        }
    }
    public static String getTokenEndpoint(AzureOAuth2AppParams params) {
        if (StringUtils.isEmpty(params.getOauth2TokenEndpoint())) {
            return defaultOAuth2Endpoint(params.getOauth2TenantId()) + "token"; 
        } else {
            return params.getOauth2TokenEndpoint();
        }
    }
    
    static String defaultOAuth2Endpoint(String tenantId) {
        // Ends in a slash so callers can append authorize or token directly.
        return "https://login.microsoftonline.com/"+tenantId+"/oauth2/v2.0/";
    }
}
