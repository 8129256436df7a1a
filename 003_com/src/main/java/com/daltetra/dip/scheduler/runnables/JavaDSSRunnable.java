/*
 * Runs a plugin-provided Java runnable. run picks a label for logging and resets admin-only
 * parameters for callers who are not admin. It then loads the runnable class through the plugin's
 * class loader and initialises it with expanded settings, a progress tracker backed by
 * FutureProgress and a backend client that calls the local backend with the ticket's secret. The
 * bytes the runnable returns are turned into a result by DSSRunnableUtils.fillResult. Exceptions
 * from settings expansion onward are logged and stored in the result instead of being thrown. run
 * relies on the Spring-injected customJavaRunnablesService.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.plugin.BackendClient;
import com.daltetra.dip.plugin.CustomRunnable;
import com.daltetra.dip.plugin.ProgressTracker;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class JavaDSSRunnable extends AbstractDSSRunnable<LoadedJavaRunnable> implements DSSRunnable {
    private static Logger logger = Logger.getLogger("dip.runnables.java.regular");
    private final JsonObject config;

    private final AuthCtx authCtx;

    public JavaDSSRunnable(AuthCtx authCtx, String projectKey, LoadedJavaRunnable loaded, JsonObject config) {
        super(projectKey, loaded);
        this.authCtx = authCtx;
        this.config = config;
    }

    @Override
    public SmartLogTail getLogTail() {
        return null;
    }

    @Override
    public DSSRunnableResult run(File contextDir, final APITicketService.Ticket ticket) throws Exception {
        // Falls back to the runnable type when the descriptor has no meta or a blank label; the
        // label is used only in the log line.
        String label = loaded.runnableType;
        if(loaded.desc.meta != null && StringUtils.isNotBlank(loaded.desc.meta.label)){
            label = loaded.desc.meta.label;
        }

        // The reset is applied to the same config object that is later expanded and passed to the
        // plugin, so it must happen before getExpandedPluginSettings.
        if(!authCtx.isAdmin()){
            forceAdminParamsToDefault(config, loaded.desc);
        }

        logger.info("Running the macro: " + label);

        // Each beginProgress pushes a new auto-closeable progress state; the unit string must
        // match a FutureProgressState.StateUnit constant name exactly, otherwise valueOf throws
        // IllegalArgumentException.
        ProgressTracker progressTracker = new ProgressTracker() {
            @Override
            public ProgressTrackerState beginProgress(String name) {
                return FutureProgress.pushAutoCloseableState(name);
            }

            @Override
            public ProgressTrackerState beginProgress(String name, double target, String unit) {
                return FutureProgress.pushAutoCloseableState(name, target, FutureProgressState.StateUnit.valueOf(unit));
            }
        };
        com.daltetra.dip.plugin.BackendClient backendClient = new com.daltetra.dip.plugin.BackendClient() {
            // The port comes from the DKU_BACKEND_PORT environment variable; if it is unset or not
            // numeric, Integer.parseInt throws here, outside the try below, so run fails instead
            // of returning an error result.
            TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://localhost:" + Integer.parseInt(System.getenv("DKU_BACKEND_PORT")),null, ticket.getSecret());
            @Override
            public JsonElement executePost(String url, Object... form) throws Exception {
                return apiClient.postFormToJSON(url, JsonElement.class, form);
            }

            @Override
            public JsonElement executePost(String url, Object data) throws Exception {
                return apiClient.postObject(url, JsonElement.class, data);
            }

            @Override
            public JsonElement executeGet(String url) throws Exception {
                return apiClient.get(url, JsonElement.class);
            }
            @Override
            public JsonElement executeGet(String url, Object... form) throws Exception {
                return apiClient.getForm(url, JsonElement.class, form);
            }

            @Override
            public String getTicket() {
                // The ticket secret is passed to the plugin as well, so it can authenticate its
                // own calls.
                return ticket.getSecret();
            }
            @Override
            public Object getAuthCtx() {
                return authCtx;
            }
        };

        // Class loading and the CustomRunnable cast also happen outside the try, so a missing
        // class or wrong type propagates out of run.
        ClassLoader classLoader = customJavaRunnablesService.getClassloader(loaded.getType());
        CustomRunnable runnable = (CustomRunnable) new PluginClazzLoader(classLoader).loadClazz(loaded.getDesc().runnableClass);
        DSSRunnableResult commandResult = new DSSRunnableResult();

        // From here on, failures in settings expansion, init, run or fillResult are caught and
        // reported through commandResult.
        try {
            PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customJavaRunnablesService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
            runnable.init(projectKey, expandedPluginSettings.config,
                expandedPluginSettings.pluginConfig,
                progressTracker,
                backendClient);
            byte[] data = runnable.run();

            DSSRunnableUtils.fillResult(projectKey, loaded, contextDir, commandResult, data);
        } catch (Exception e) {
            logger.error("Failure during runnable", e);
            commandResult.error = new WarningsContext.SerializedThrowable(e);
            // type is cleared so the returned result carries only the error.
            commandResult.type = null;
        }
        return commandResult;
    }

    @Autowired
    private CustomJavaRunnablesService customJavaRunnablesService;
}
