/*
 * Settings for the kserve proxy protocol: a root URL and a model id.
 */
package com.daltetra.dip.savedmodels.proxymodels;

public class KServeProxyModelsConfiguration extends ProxyModelsConfiguration {

    public static final String NAME = "kserve";

    public String root_url;

    public String model_id;
}
