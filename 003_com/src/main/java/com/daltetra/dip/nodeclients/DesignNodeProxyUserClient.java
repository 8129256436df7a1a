/*
 * Proxy-user API client for a remote design node. It is built from the caller's authentication
 * context and the node's stored URL, API key and SSL setting, and its error hint names the base
 * URI.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.common.rpc.ProxyUserAPIClient;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;

public class DesignNodeProxyUserClient extends ProxyUserAPIClient {

    public DesignNodeProxyUserClient(AuthCtx authCtx, GeneralSettingsDAO.RemoteDesignNodeCreds remoteDesignNodeCreds) {
        super(authCtx, remoteDesignNodeCreds.url, remoteDesignNodeCreds.apiKey, remoteDesignNodeCreds.trustAllSSLCertificates);
    }

    private final String PUBLIC_BASE_URL = "public/api/";

    protected String getPossibleBadInfraHint() {
        return ", please check URL of remote design node (" + baseURI + ") or server version";
    }


}
