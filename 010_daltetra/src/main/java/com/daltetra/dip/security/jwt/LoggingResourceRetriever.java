/*
 * Wraps the default retriever so that each key set fetch is logged at info and each IOException at
 * warn, then rethrown so the caller still fails.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Resource;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches remote key sets and logs each fetch and its failures.
 */
public class LoggingResourceRetriever extends DefaultResourceRetriever {

    /**
     * Uses ProxyResourceRetriever's timeout for both connect and read; no proxy is set here.
     */
    public LoggingResourceRetriever() {
        super(ProxyResourceRetriever.TIMEOUT_MS, ProxyResourceRetriever.TIMEOUT_MS);
    }

    @Override
    public Resource retrieveResource(URL url) throws IOException {
        logger.infoV("Fetching JWKs from %s", url);
        try {
            return super.retrieveResource(url);
        } catch (IOException e) {
            logger.warnV("Failed to fetch JWKs from %s: %s", url, e.getMessage());
            throw e;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.jwt");
}
