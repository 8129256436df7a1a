package com.daltetra.dip.savedmodels.proxymodelversions;

/**
 * The type of a version of a Proxy model exposed by KServe. 
 */
public class KServeProxyModelVersionConfiguration extends ProxyModelVersionConfiguration {
    
    public String model_id;

}
