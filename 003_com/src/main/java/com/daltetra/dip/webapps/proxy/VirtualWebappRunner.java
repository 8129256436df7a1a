/*
 * Starts the backend of a virtual proxy webapp unless one is already alive. Its services are
 * injected through Spring in the constructor. VirtualWebappRunnerBuilder fills its package-private
 * fields before calling startWebappIfNotRunning. Under a named lock per webapp id, that method
 * either returns the live backend state as a future that already holds a result, or creates the
 * virtual webapp in a read transaction, arms a timed stop and restarts the backend.
 */
package com.daltetra.dip.webapps.proxy;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.scheduler.runnables.StoppableWithTimeoutService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.gson.JsonObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class VirtualWebappRunner {
	@Autowired
	private WebAppBackendsManager webAppBackendsManager;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private WebAppsService webAppsService;
	@Autowired
	private StoppableWithTimeoutService stoppableWithTimeoutService;

    /**
     * Set by VirtualWebappRunnerBuilder before startWebappIfNotRunning runs; webappId is later
     * overwritten with the id of the created webapp.
     */
    AuthCtx authCtx;
    String projectKey;
    String webappId;
    WebAppTemplateDesc templateDesc;
    StandardWebAppMeta.StandardWebAppParams params;
    String name;
    float aliveMins;
    Map<String, String> envParams;
    JsonObject config;
    boolean keepSensitiveInfo;

    public VirtualWebappRunner() {
        SpringUtils.getInstance().autowire(this);
    }

    FutureResponse<WebAppBackendInstance.BackendState> startWebappIfNotRunning() throws Exception{
        // The lock name comes from the webapp id, so concurrent starts for the same id run one at
        // a time while different ids proceed in parallel. A null id gives the single name ending
        // in "null".
        String lockName = "com.daltetra.dip.webapps." + this.webappId;
        try (AutoCloseableLock l = NamedLock.acquire(lockName)) {
            WebAppBackend backend = webAppBackendsManager.getBackendOrNull(projectKey, webappId);
            // Only an existing backend with a non-null state whose future is alive short-circuits;
            // a missing backend or one with no state falls through to creation.
            if (backend != null && backend.getState(keepSensitiveInfo) != null && backend.getState(keepSensitiveInfo).futureInfo.alive) {
                // Returned with hasResult set, so the caller gets the current state immediately
                // without waiting.
                FutureResponse<WebAppBackendInstance.BackendState> fr = new FutureResponse<>();
                fr.hasResult = true;
                fr.result = backend.getState(keepSensitiveInfo);
                return fr;
            } else {
                WebAppsService.WebAppCreateResponse created;
                try (Transaction t = transactionService.beginRead()) {
                    // The params object is converted to a JsonObject for createVirtual, and a null
                    // params is passed through as null.
                    created = webAppsService.createVirtual(authCtx, webappId, projectKey, name, ProxyWebAppMeta.TYPE, templateDesc, params == null ? null :  JSON.toJsonObject(params), config, null);
                }
                WebApp webapp = created.webapp;
                // From here on, the stop callback and the restart use the created webapp's id,
                // while the held lock still carries the name built from the requested id.
                this.webappId = webapp.id;
                if (webapp.params.isBackendEnabled()) {
                    // A backend that exists with a state whose future is not alive is treated as
                    // having crashed, and this flag is handed to stopWithTimeout.
                    boolean backendHasPreviouslyCrashed = (backend != null && backend.getState(keepSensitiveInfo) != null && !backend.getState(keepSensitiveInfo).futureInfo.alive);
                    stoppableWithTimeoutService.stopWithTimeout(webappId, new StoppableWithTimeoutService.Stoppable() {
                        @Override
                        public void stop() {
                            try {
                                // Exceptions are caught and logged here, so a failed stop is only
                                // logged and does not propagate out of the callback.
                                webAppBackendsManager.stop_NT(projectKey, webappId);
                            } catch (Exception e) {
                                logger.errorV("Couldn't stop webapp, project : %s, webapp: %s; %s", projectKey, webappId, ExceptionUtils.getMessageWithCauses(e));
                            }
                        }
                    }, aliveMins, backendHasPreviouslyCrashed);
                    // Returns the restart's own future, so the caller waits on the fresh backend
                    // instead of the old state.
                    return webAppsService.restartBackend_NT(authCtx, webapp, envParams, keepSensitiveInfo);
                }
            }
            // Reached only when the backend is disabled: an empty FutureResponse whose result is
            // not set.
            return new FutureResponse<>();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.webapps.virtual.runner");
}
