/*
 * Settings for the dss-api-node proxy protocol: a root URL plus service and endpoint ids.
 */
package com.daltetra.dip.savedmodels.proxymodels;

public class DSSProxyModelsConfiguration extends ProxyModelsConfiguration {

    public static final String NAME = "dss-api-node";

    public String root_url;

    public String service_id;

    public String endpoint_id;
}
