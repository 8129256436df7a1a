/*
 * Unified monitoring client for a remote design node, authenticated with the stored API key.
 * Unlike the automation client, it is built directly by its public constructor, with no
 * reachability check. It serves the shared interface through two GETs under public/api: proxy
 * model versions with their status, and one model's status.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DesignNodeClient extends RemoteNodeClient implements IUnifiedMonitoringClient{

    /**
     * Takes URL, API key and SSL trust flag from the stored remote design node credentials.
     */
    public DesignNodeClient(GeneralSettingsDAO.RemoteDesignNodeCreds remoteDesignNodeCreds, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(remoteDesignNodeCreds.url, remoteDesignNodeCreds.apiKey, remoteDesignNodeCreds.trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
    }

    @Override
    protected String getPossibleBadInfraHint() {
        return ", please check URL of remote design node (" + baseURI + ") or server version";
    }

    @Override
    public List<UnifiedMonitoringProxySMVWithModelStatus> listProxyModelVersionWithModelStatus() throws IOException {
        String listProxyModelVersionWithModelStatusPath = "public/api/" +  "/unified-monitoring-design/proxy-model-versions-with-model-status";
        return get(listProxyModelVersionWithModelStatusPath, new TypeToken<List<UnifiedMonitoringProxySMVWithModelStatus>>(){});
    }

    @Override
    public ModelStatus getModelStatus(@NonNull String projectKey, @NonNull String fullModelId, @Nullable List<String> mesToFilterOn) throws IOException {
        String getModelStatusIdPath = "public/api/" +  String.format("/projects/%s/unified-monitoring-design/model-status/%s", projectKey, fullModelId);
        // The full model id goes into the path; mesToFilterOn is passed as a form parameter and
        // may be null.
        return getForm(getModelStatusIdPath, ModelStatus.class, "mesToFilterOn", mesToFilterOn);
    }
}
