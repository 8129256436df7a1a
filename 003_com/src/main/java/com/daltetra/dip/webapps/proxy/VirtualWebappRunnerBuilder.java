/*
 * Fluent builder that gathers the settings for starting a virtual proxy webapp. Each with-method
 * stores one value and returns this, so calls chain. startWebappIfNotRunning copies every value
 * into a fresh VirtualWebappRunner and delegates to it. Values never set keep Java defaults: null
 * references, 0 for aliveMins and false for keepSensitiveInfo.
 */
package com.daltetra.dip.webapps.proxy;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.gson.JsonObject;

import java.util.Map;

public class VirtualWebappRunnerBuilder {

    private final AuthCtx authCtx;
    private String projectKey;
    private String webappId;
    private WebAppTemplateDesc templateDesc;
    private StandardWebAppMeta.StandardWebAppParams params;
    private String name;
    private float aliveMins;
    private Map<String, String> envParams;
    private JsonObject config;
    private boolean keepSensitiveInfo;
    /**
     * The auth context is the only value required up front and cannot change afterwards.
     */
    public VirtualWebappRunnerBuilder(AuthCtx u) {
        this.authCtx = u;
    }

    public VirtualWebappRunnerBuilder withProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    /**
     * Drives both the lock name and the backend lookup; the runner may replace it with the id of
     * the webapp it creates.
     */
    public VirtualWebappRunnerBuilder withWebappId(String webappId) {
        this.webappId = webappId;
        return this;
    }

    public VirtualWebappRunnerBuilder withTemplateDesc(WebAppTemplateDesc templateDesc) {
        this.templateDesc = templateDesc;
        return this;
    }

    /**
     * May be left null, in which case the runner passes null parameters to createVirtual.
     */
    public VirtualWebappRunnerBuilder withWebappParams(StandardWebAppMeta.StandardWebAppParams params) {
        this.params = params;
        return this;
    }

    public VirtualWebappRunnerBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public VirtualWebappRunnerBuilder withAliveMins(float aliveMins) {
        this.aliveMins = aliveMins;
        return this;
    }

    public VirtualWebappRunnerBuilder withEnvParams(Map<String, String> envParams) {
        this.envParams = envParams;
        return this;
    }

    public VirtualWebappRunnerBuilder withConfig(JsonObject config) {
        this.config = config;
        return this;
    }

    public VirtualWebappRunnerBuilder withKeepSensitiveInfo(boolean keepSensitiveInfo) {
        this.keepSensitiveInfo = keepSensitiveInfo;
        return this;
    }

    /**
     * Each call builds a new runner, so the builder can start several times. Fields are assigned
     * by reference, so the runner shares the same params, envParams and config objects as the
     * builder. Exceptions from the runner propagate to the caller.
     */
    public FutureResponse<WebAppBackendInstance.BackendState> startWebappIfNotRunning() throws Exception {
        VirtualWebappRunner virtualWebappRunner = new VirtualWebappRunner();
        virtualWebappRunner.authCtx = this.authCtx;
        virtualWebappRunner.projectKey = this.projectKey;
        virtualWebappRunner.webappId = this.webappId;
        virtualWebappRunner.templateDesc = this.templateDesc;
        virtualWebappRunner.params = this.params;
        virtualWebappRunner.name = this.name;
        virtualWebappRunner.aliveMins = this.aliveMins;
        virtualWebappRunner.envParams = this.envParams;
        virtualWebappRunner.config = this.config;
        virtualWebappRunner.keepSensitiveInfo = this.keepSensitiveInfo;

        return virtualWebappRunner.startWebappIfNotRunning();
    }
}
