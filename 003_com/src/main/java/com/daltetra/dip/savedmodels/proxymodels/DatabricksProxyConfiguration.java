/*
 * Adds nothing beyond the base fields, validation and parent copying.
 */
package com.daltetra.dip.savedmodels.proxymodels;

public class DatabricksProxyConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "databricks";
}
