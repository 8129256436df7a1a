/*
 * Spring service that starts macro runs, looks up installed macros, and answers whether a user may
 * run them. run merges admin parameters, expands variables in cluster parameters, checks cluster
 * privileges, and then submits a DSSRunnableThread to the FutureService without waiting for it.
 * Lookups search the Python-macro list and then the Java-macro list. runMacroFunction is a
 * blocking wrapper around run: it injects the input into FUNCTION-role parameters, checks canRun
 * inside a read transaction, waits for the final response, and returns the JSON object result or
 * throws.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSRunnablesService {
    private static Logger logger = Logger.getLogger("dip.runnables.controller");

    @Autowired
    private FutureService futureService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CustomPythonRunnablesService customPythonRunnablesService;

    @Autowired
    private CustomJavaRunnablesService customJavaRunnablesService;

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private VariablesService variablesService;


    public FutureResponse<DSSRunnableResult> run(String runnableType, AuthCtx authCtx, @Nullable String projectKey, JsonObject params,
                                                 JsonObject adminParams, final File contextDir) throws Exception {

        // Admin parameters are merged only for admin users and overwrite any same-named key; this
        // changes the caller's params object in place.
        if (adminParams != null && authCtx.isAdmin()) {
            logger.info("Flush admin parameters into the parameters");
            for (Map.Entry<String, JsonElement> param : adminParams.entrySet()) {
                params.add(param.getKey(), param.getValue());
            }
        }

        // A blank or null project key selects global variables instead of project variables.
        VariablesContext variablesContext = StringUtils.isNotBlank(projectKey) ?
                variablesService.getForProject(projectKey) :
                variablesService.getForGlobal();

        DSSRunnableMeta meta = DSSRunnableRegistry.getMeta(runnableType);

        // expand variables in cluster params
        for (ParamDesc param : meta.getParams()) {
            if (!params.has(param.name)) {
                continue;
            }
            // Expansion runs before the privilege loop below, so privileges are checked against
            // the expanded cluster id rather than the raw text with variables; unresolved
            // variables are left as they are.
            if (param.type == ParamDesc.Type.CLUSTER) {
                params.addProperty(param.name, variablesContext.expandAllowUnresolved(params.get(param.name).getAsString()));
            }
        }


        // check the user's privileges on the clusters named in cluster params
        for (ParamDesc param : meta.getParams()) {
            if (!params.has(param.name)) {
                continue;
            }
            // Every listed cluster privilege must pass the check; a param without a
            // clusterPermissions list is not checked at all.
            if (param.type == ParamDesc.Type.CLUSTER && param.clusterPermissions != null) {
                String clusterId = params.get(param.name).getAsString();
                logger.info("Checking permissions for user " + authCtx + " on param " + param.name + "=" + clusterId);
                for (Privileges.ClusterLevelPrivilegeType permission: param.clusterPermissions) {
                    permissionsService.checkClusterPrivileges(authCtx, clusterId, permission);
                }
            }
        }

        DSSRunnableThread ft = new DSSRunnableThread(authCtx, runnableType, params, projectKey, contextDir, apiTicketService, futureService);

        // The response is returned as soon as the future is submitted; callers that need the
        // result must wait on it, as runMacroFunction does.
        FutureResponse<DSSRunnableResult> fr = futureService.runFuture(ft, 200, new TypeToken<FutureResponse<DSSRunnableResult>>(){});
        return fr;
    }

    /**
     * Later matches overwrite earlier ones, so when a Java macro and a Python macro share a type
     * the Java one is returned, and within one list the last match is returned.
     */
    public LoadedRunnable<?> getRunnableOrNull(String runnableType) {
        LoadedRunnable<?> runnable = null;
        for (LoadedPythonRunnable pythonRunnable : customPythonRunnablesService.list()) {
            if (pythonRunnable.runnableType.equals(runnableType)) {
                runnable = pythonRunnable;
            }
        }
        for (LoadedJavaRunnable javaRunnable : customJavaRunnablesService.list()) {
            if (javaRunnable.runnableType.equals(runnableType)) {
                runnable = javaRunnable;
            }
        }

        return runnable;
    }

    public LoadedRunnable<?> getRunnable(String runnableType) {
        LoadedRunnable<?> runnable = getRunnableOrNull(runnableType);
        if (runnable == null) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "No macro of type " + runnableType);
        }
        return runnable;
    }

    public List<LoadedRunnable<?>> listRunnables() {
        List<LoadedRunnable<?>> runnables = Lists.newArrayList();
        runnables.addAll(customPythonRunnablesService.list());
        runnables.addAll(customJavaRunnablesService.list());
        return runnables;
    }

    public boolean canRun(String runnableType, AuthCtx user, String projectKey) throws DKUSecurityException {
        return canRun(getRunnable(runnableType), user, projectKey);
    }

    /**
     * requiresGlobalAdmin takes precedence over the permission list; with neither set, anyone may
     * run the macro, and an empty permission list also yields true.
     */
    public boolean canRun(LoadedRunnable<?> runnable, AuthCtx user, String projectKey) throws DKUSecurityException {
        if (runnable.desc.requiresGlobalAdmin) {
            return user.isAdmin();
        } else if (runnable.desc.permissions != null) {
            boolean hasPermissions = true;
            for (Privileges.ProjectLevelPrivilegeType permission: runnable.desc.permissions) {
                boolean required = permissionsService.hasProjectPrivilege(user, projectKey, permission);
                // The non-short-circuit &= means every project privilege is still queried after
                // one fails; the result is true only if all of them hold.
                hasPermissions &= required;
            }
            return hasPermissions;
        } else {
            return true;
        }
    }

    public JsonObject runMacroFunction(AuthCtx authCtx, String projectKey, File tmpDir, String runnableType, JsonObject config, String inputJson) throws IOException, DKUSecurityException, Exception {
        DSSRunnablesService macrosService = this;
        LoadedRunnable<?> runnable = macrosService.getRunnable(runnableType);
        final File contextDir = new File(tmpDir, "macro-function");
        DKUFileUtils.mkdirs(contextDir);

        // The input JSON is stored as a string property under each FUNCTION role's target key,
        // overwriting any value already present in config.
        for (DSSRunnableDesc.MacroRoleDef role: runnable.desc.macroRoles) {
            if (role.type == DSSRunnableDesc.MacroRoleDef.Type.FUNCTION) {
                config.addProperty(role.targetParamsKey, inputJson);
            }
        }

        long started;
        FutureResponse<DSSRunnableResult> fr = null;
        // The permission check and the submission happen inside a read transaction, but waiting
        // for the result happens after it closes, so a long run does not hold the transaction.
        try(Transaction t = ((TransactionService) SpringUtils.getBean(TransactionService.class)).beginRead()) {
            if (!macrosService.canRun(runnableType, authCtx, projectKey)) {
                throw new Exception("Not allowed to run macro function");
            }

            started = DateTime.now().getMillis();
            // The resource-usage context is set on this thread only for the duration of the
            // submission and is cleared in the finally block even if run throws.
            CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forMacro(authCtx, runnableType, projectKey, null, null, null));
            try {
                fr = macrosService.run(runnableType, authCtx, projectKey, config, new JsonObject(), contextDir);
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
        }
        fr = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr);

        DSSRunnableResult result = fr.result;
        long ended = DateTime.now().getMillis();
        logger.info("Function ran in " + (ended - started));


        // The checks run in this order: error, then failure, then result type; each throws with a
        // fixed message and without the details held in the result.
        if (result.error != null) {
            throw new Exception("Failed to run function");
        }
        if (result.failure != null) {
            throw new Exception("Function run returned in error");
        }
        if (result.type != DSSRunnableResult.ResultType.JSON_OBJECT) {
            throw new Exception("Function didn't return a json object");
        }

        // The cast holds because fillResult wraps JSON_OBJECT output in a JsonObjectItem, and the
        // type check above guarantees that type.
        JsonObject outputJson = ((ReportTargetItem.JsonObjectItem) result.data).object;

        return outputJson;
    }

}
