/*
 * Marks OAuth2 connections that may also carry a single global credential.
 */
package com.daltetra.dip.connections;

public interface ConnectionWithGlobalOAuth2Credentials extends ConnectionWithOAuth2Credentials {
    boolean actuallyHasGlobalOAuth2Credential();
}
