/*
 * Adds a root URL field to the base proxy configuration.
 */
package com.daltetra.dip.savedmodels.proxymodels;

public class DSSProxyModelConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "dss-api-node";
    public String  root_url;
}
