/*
 * Ties a web app to one run id and hands out that run's named rotating logs, which are created
 * lazily inside the run folder from WebAppRunContext and cached by name. Both methods synchronize
 * on the run, so concurrent callers asking for one name share one log object.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.webapps.WebApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WebAppRun {

    public WebAppRun(WebApp webApp, String runId) {
        this.webApp = webApp;
        this.runId = runId;
    }

    public WebApp webApp;
    public String runId;

    /**
     * The first call for a name creates the log; later calls return the cached one, so the folder
     * is resolved from webApp and runId as they stand at that first call.
     */
    public synchronized DKUtils.RotatingAttachableLoggingSubscription getOrCreateRotatingLog(String name) throws IOException {
        if (!logs.containsKey(name)) {
            DKUtils.RotatingAttachableLoggingSubscription log = new DKUtils.RotatingAttachableLoggingSubscription(WebAppRunContext.webAppRunFolder(this), name, 3, 2L * 1024 * 1024);
            logs.put(name, log);
        }
        return logs.get(name);
    }

    /**
     * An IOException from one close propagates and stops the loop; the closed logs stay in the
     * map.
     */
    public synchronized void closeLogs() throws IOException {
        for (DKUtils.RotatingAttachableLoggingSubscription log : logs.values()) {
            log.close();
        }
    }

    // Privates

    private Map<String, DKUtils.RotatingAttachableLoggingSubscription> logs = new HashMap<>();
}
