/*
 * Extends the base proxy configuration with one root URL string.
 */
package com.daltetra.dip.savedmodels.proxymodels;

public class KServeProxyModelConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "kserve";
    public String root_url;
}
