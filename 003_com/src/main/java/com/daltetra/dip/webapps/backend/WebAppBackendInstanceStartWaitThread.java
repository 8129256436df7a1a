/*
 * Waits in a future thread for a webapp backend to become ready to serve. Every 300 ms it rethrows
 * any start failure the backend instance has recorded, fetches the backend state and asks the
 * webapp's handler whether it is ready, returning that state once it is. Meanwhile it mirrors the
 * instance's state label as a progress state. It fails with an IOException once the timeout, the
 * larger of 60 s and the instance's readiness probe timeout, has passed.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Thread for waiting webapp to start asynchronously,
 * with logging of start wait/webapp start timeout
 */
public class WebAppBackendInstanceStartWaitThread extends SimpleFutureThread<WebAppBackendInstance.BackendState> {
    /**
     * Lower bound in ms for the start wait, used even when the readiness timeout is 0
     * (indeterminate).
     */
    public static final long WEBAPP_WAIT_STARTED_DEFAULT_TIMEOUT = 60000;

    private final WebAppBackendInstance webAppBackendInstance;
    private final WebAppBackend webAppBackend;
    private final WebApp webApp;
    private final FuturePayload futurePayload;
    private final boolean keepSensitiveInfo;

    public WebAppBackendInstanceStartWaitThread(AuthCtx owner, WebApp webApp, WebAppBackend webAppBackend, WebAppBackendInstance webAppBackendInstance, boolean keepSensitiveInfo) {
        super(owner);
        this.webApp = webApp;
        this.webAppBackend = webAppBackend;
        this.webAppBackendInstance = webAppBackendInstance;
        this.futurePayload = getStartWaitThreadPayload(webApp);
        this.keepSensitiveInfo = keepSensitiveInfo;
    }

    public String getPayloadForStartDoneMessage() {
        return "webapp:" + webApp.getFullId();
    }

    @Override
    protected WebAppBackendInstance.BackendState compute() throws Exception {
        long start = System.currentTimeMillis();
        logger.info("start webApp=" + JSON.prettyLog(webApp.getLoggableIdentifiers()));
        final WebAppHandler wah = WebAppHandler.buildHandler(webApp);

        // A readiness timeout of 0 gives 60000 ms, and one of 120000 ms gives 120000 ms.
        long timeout = Math.max(WEBAPP_WAIT_STARTED_DEFAULT_TIMEOUT, webAppBackendInstance.getReadinessProbeTimeoutMilliseconds());
        FutureProgress.AutocloseableFutureProgressState state = null;
        try {
        while(System.currentTimeMillis() - start < timeout) {
            // A start failure ends the wait at once instead of running into the timeout.
            webAppBackendInstance.checkStartFailure();
            try {
                final WebAppBackendInstance.BackendState backendState = webAppBackend.getBackendState(webAppBackendInstance, keepSensitiveInfo);
                if(wah.backendReady(backendState, 0)) {
                    return backendState;
                }
            } catch (IOException e) {
                WebAppBackend.logger.info("Failed to contact webapp backend, wait...");
            }

            String label = webAppBackendInstance.makeStateLabel();

            // A new progress state is pushed when the label changes, and the old one is closed
            // first so that at most one is open; a blank label closes it.
            if(StringUtils.isNotBlank(label)) {
                if(state == null) {
                    state = FutureProgress.pushAutoCloseableState(label);
                } else if(!label.equals(state.name)) {
                    state.close();
                    state = FutureProgress.pushAutoCloseableState(label);
                }
            } else if(state != null) {
                state.close();
                state = null;
            }

            Thread.sleep(300);
        }

        // The failure is an IOException, the same type treated as "not ready" inside the loop.
        throw new IOException("Webapp backend start timeout");
        } finally {
            // Closes the last pushed progress state whether the wait succeeds, fails or times out.
            if(state != null) {
                state.close();
            }
        }
    }

	@Override
	public FuturePayload getPayload() {
		return futurePayload;
	}

	/**
	 * Built once in the constructor; the pid and crash count extras stay empty for this thread.
	 */
	private static FuturePayload getStartWaitThreadPayload(WebApp webApp) {
		FuturePayload fp = new FuturePayload();
		fp.displayName = "Starting web app backend " + webApp.type;
		fp.extras = new HashMap<>();
		fp.targets.add(new FuturePayload.FuturePayloadTarget(webApp.projectKey, webApp.id, webApp.name, ITaggingService.TaggableType.WEB_APP.name()));
		return fp;
	}

	private static Logger logger = Logger.getLogger("dip.webapp.backend.start");

}
