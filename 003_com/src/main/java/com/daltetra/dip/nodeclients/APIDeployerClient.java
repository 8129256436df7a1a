/*
 * Calls the remote deployer's public API with API-key authentication; the node URL, key and
 * certificate-trust flag all come from a DeployerRef. Its one request fetches an infra's settings
 * as raw JSON and parses them into AbstractDeploymentInfra.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * A client for DSS public API of the API Deployer
 */
public class APIDeployerClient extends APIKeyAuthAPIClient {
    /**
     * Instance field, not static; every request path this client builds starts with it, and it
     * matches the prefix from getPublicBaseUrl in APIDeployerClientProxyUser.
     */
    public final String PUBLIC_BASE_URL = "public/api/api-deployer/";

    public APIDeployerClient(GeneralSettingsDAO.DeployerRef ref) {
        super(ref.nodeUrl, ref.apiKey, ref.trustAllSSLCertificates);
    }

    protected String getPossibleBadInfraHint() {
        return ", please check URL of remote deployer node (" + baseURI + ") or server version";
    }

    /**
     * Returns the deployment infra settings
     * @param infraId
     * @throws IOException
     */
    public AbstractDeploymentInfra getDeploymentInfraSettings(String infraId) throws IOException {
        // For infraId "i1" the path is "public/api/api-deployer/infras/i1/settings".
        JsonObject unparsedDeploymentInfraSettings = getForm(PUBLIC_BASE_URL + "infras/" + infraId + "/settings", JsonObject.class);
        return JSON.parse(unparsedDeploymentInfraSettings, new TypeToken<AbstractDeploymentInfra>() {});
    }

}
