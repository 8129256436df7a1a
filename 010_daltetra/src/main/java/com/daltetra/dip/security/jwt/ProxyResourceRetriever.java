package com.daltetra.dip.security.jwt;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;

/**
 * Fetches remote key sets, through the instance's proxy when asked to and one is set.
 */
public class ProxyResourceRetriever extends DefaultResourceRetriever {
    public static final int TIMEOUT_MS = 10000;

    private final boolean usingProxy;

    public ProxyResourceRetriever(ProxySettings proxySettings, boolean useProxy) {
        super(TIMEOUT_MS, TIMEOUT_MS);
        this.usingProxy = useProxy;
        if (useProxy && proxySettings != null && proxySettings.hasProxy()) {
            setProxy(proxySettings.getProxy());
        }
    }

    /**
     * Whether this retriever was built to go through the proxy.
     */
    public boolean isUsingProxy() {
        return usingProxy;
    }
}
