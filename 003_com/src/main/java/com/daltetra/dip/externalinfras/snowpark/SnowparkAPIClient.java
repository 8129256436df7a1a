/*
 * Snowpark JSON API client: after the base class applies the URI, server certificate, trust and
 * proxy settings, it registers an Authorization header of the form Snowflake Token="<token>".
 */
package com.daltetra.dip.externalinfras.snowpark;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;

public class SnowparkAPIClient extends ExternalJSONAPIClient {
    public SnowparkAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings, String snowflakeToken) {
        super(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings);
        addHeader("Authorization", "Snowflake Token=\"" + snowflakeToken + "\"");
    }
}
