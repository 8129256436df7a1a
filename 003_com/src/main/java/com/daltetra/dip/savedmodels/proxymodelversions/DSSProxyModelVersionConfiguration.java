package com.daltetra.dip.savedmodels.proxymodelversions;

/**
 * The type of a version of a Proxy model exposed by DSS. 
 */
public class DSSProxyModelVersionConfiguration extends ProxyModelVersionConfiguration{

    /**
     * No lookup override, so the inherited default reports no remote endpoint info.
     */
    public String service_id;

    public String endpoint_id;

}
