/*
 * Read-only view of the settings an Azure OAuth2 app registration supplies.
 */
package com.daltetra.dip.connections.azureauth;

public interface AzureOAuth2AppParams {
    String getOauth2TenantId();
    String getOauth2AppId();
    String getOauth2AppSecret();
    String getOauth2AuthorizationEndpoint();
    String getOauth2TokenEndpoint();
}
