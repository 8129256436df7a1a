/*
 * Assembles a HierarchicalVariablesContext by adding variable levels in a fixed order. First come
 * the install paths and the global variables.json and localvariables.json, then optional
 * connection and project levels, then scenario, job and activity levels. After those come whatever
 * DynamicLevelsStack.fill adds, and last the levels tied to the authenticated user. Each public
 * method picks a subset of these steps and keeps that order, and most failures are rethrown as
 * RuntimeException with the message "Failed to read variables".
 */
package com.daltetra.dip.variables;

import com.daltetra.common.stereotype.SecuritySensitive;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the variables
 * 
 * Defines hierarchy and sources.
 */
@Service
@SecuritySensitive
public class BackendVariablesService extends VariablesService {

    /**
     * Source of the read transactions used by addGlobalLevels and addProjectLevels to load the
     * variables files.
     */
    @Autowired
    private TransactionService ts;

    /**
     * Supplies the running scenario's variables, added as a level by getForGlobal and by
     * addScenarioJobActivityLevels.
     */
    @Autowired
    private ScenarioRunContext scenarioRunContext;

    /**
     * Builds only the global levels, the running scenario level and the dynamic levels, with no
     * job or activity level. Catching Exception also rewraps the RuntimeException that
     * addGlobalLevels throws, so callers then see a nested RuntimeException.
     */
    @Override
    public VariablesContext getForGlobal() {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            addGlobalLevels(hvc);   // global
            hvc.addLevel(scenarioRunContext.getVariablesObject()); // running scenario
            DynamicLevelsStack.fill(hvc);

            logger.trace(() -> "Returning variables getForGlobal -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx) {
        try {
            // The cast holds because getForGlobal builds a HierarchicalVariablesContext; the login
            // level is appended after its dynamic levels. Only DKUSecurityException is caught
            // here, so RuntimeExceptions from getForGlobal pass through as they are.
            HierarchicalVariablesContext hvc = (HierarchicalVariablesContext) getForGlobal();
            hvc.addLevel(VariablesLevelHelper.getNonEditableByUserUserLoginForUser(authCtx)); // for current auth user (can be webapps)
            logger.trace(() -> "Returning variables getForGlobalAndUserLogin -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForProject(final String projectKey) {
        // Checked before the try block so that a blank key such as "  " surfaces as an unwrapped
        // IllegalArgumentException. getForProjectAndUser has no such check and simply skips the
        // project levels for a null key.
        if (StringUtils.isBlank(projectKey)) {
            throw new IllegalArgumentException("projectKey is empty");
        }
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            addGlobalLevels(hvc);   // global
            addProjectLevels(hvc, projectKey); // project
            addScenarioJobActivityLevels(hvc); // job/activity level
            DynamicLevelsStack.fill(hvc);
            logger.trace(() -> "Returning variables getForProject -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForProjectAndUserLogin(final String projectKey, AuthCtx authCtx) {
        try {
            // Reuses getForProject, so the blank-key check and its IllegalArgumentException apply
            // here as well; the login level is appended last.
            HierarchicalVariablesContext hvc = (HierarchicalVariablesContext) getForProject(projectKey);
            hvc.addLevel(VariablesLevelHelper.getNonEditableByUserUserLoginForUser(authCtx)); // for current auth user (can be webapps)
            logger.trace(() -> "Returning variables getForProjectAndUserLogin -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForConnectionAndUser(@Nullable DSSConnection connection, AuthCtx authCtx) {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();

            addGlobalLevels(hvc);   // global
            // With a null connection, the connection level is left out and the rest of the stack
            // is unchanged.
            if (connection != null) {
                hvc.addLevel(VariablesLevelHelper.getForConnection(connection, authCtx));         // connection
            }
            addScenarioJobActivityLevels(hvc);      // job/activity level
            DynamicLevelsStack.fill(hvc);
            // User levels come after DynamicLevelsStack.fill, the editable one before the
            // non-editable one.
            hvc.addLevel(VariablesLevelHelper.getEditableByUserForUser(authCtx));                // recipe (in DSS: the user itself)
            hvc.addLevel(VariablesLevelHelper.getNonEditableByUserForUser(authCtx));             // for current auth user (can be webapps)
            logger.trace(() -> "Returning variables getForConnectionAndUser -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();

            addGlobalLevels(hvc);                                                                   // global
            // Here the connection level is always added, between the global and project levels; a
            // null projectKey makes addProjectLevels add nothing.
            hvc.addLevel(VariablesLevelHelper.getForConnection(connection, authCtx));         // connection
            addProjectLevels(hvc, projectKey);                                                                  // project
            addScenarioJobActivityLevels(hvc);                                                      // job/activity level
            DynamicLevelsStack.fill(hvc);
            hvc.addLevel(VariablesLevelHelper.getEditableByUserForUser(authCtx));                // recipe (in DSS: the user itself)
            hvc.addLevel(VariablesLevelHelper.getNonEditableByUserForUser(authCtx));             // for current auth user (can be webapps)
            logger.trace(() -> "Returning variables getForConnectionAndProjectAndUser -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    /**
     * Get all possible variables at runtime
     */
    @Override
    public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
        try {
            HierarchicalVariablesContext hvc = new HierarchicalVariablesContext();
            addGlobalLevels(hvc);   // global
            addProjectLevels(hvc, projectKey); // project
            addScenarioJobActivityLevels(hvc); // job/activity
            DynamicLevelsStack.fill(hvc);
            // A null authCtx leaves out both user levels, giving the same stack as getForProject
            // but without its blank-key check.
            if (authCtx != null) {
                hvc.addLevel(VariablesLevelHelper.getEditableByUserForUser(authCtx));
                hvc.addLevel(VariablesLevelHelper.getNonEditableByUserForUser(authCtx));
            }
            logger.trace(() -> "Returning variables getForEverything -> " + JSON.log(hvc.getAllVariables()));
            return hvc;
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    private void addGlobalLevels(HierarchicalVariablesContext hvc) {
        JsonObject jo = new JsonObject();
        // The first level holds the values of DKUApp.getBaseFolder and getInstallFolder under
        // "dip.home" and "dku.install.dir", so every file level comes after it in the stack.
        jo.addProperty("dip.home", DKUApp.getBaseFolder());
        jo.addProperty("dku.install.dir", DKUApp.getInstallFolder());
        hvc.addLevel(jo); // basic values

        // Both files are read in one transaction, variables.json before localvariables.json. An
        // IOException from these reads or from closing the transaction becomes a RuntimeException.
        try (final Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            addLevel(hvc, t, "variables.json");
            addLevel(hvc, t, "localvariables.json");
        } catch (IOException e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    private void addProjectLevels(HierarchicalVariablesContext hvc, String projectKey) {
        // A null key adds nothing, not even the projectKey property.
        if (projectKey != null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("projectKey", projectKey);
            hvc.addLevel(jo); // basic values

            try (final Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                // Paths are built from the raw key, so key "P1" reads "projects/P1/variables.json"
                // and then "projects/P1/localvariables.json".
                addLevel(hvc, t, "projects/" + projectKey + "/variables.json");
                addLevel(hvc, t, "projects/" + projectKey + "/localvariables.json");
            } catch (IOException e) {
                throw new RuntimeException("Failed to read variables", e);
            }
        }
    }

    /**
     * Shared by the project, connection and runtime builders. The scenario and job levels are
     * always added, in that order, before any activity level.
     */
    private void addScenarioJobActivityLevels(HierarchicalVariablesContext hvc) {
        // "running scenario level"
        hvc.addLevel(scenarioRunContext.getVariablesObject());

        // "job level"
        hvc.addLevel(JobContext.getVariablesObject());

        // "activity level" -> activity-specific variables (if non-null)
        final JobActivity ja = JobContext.getCurrentActivityObj();
        if (ja != null && ja.getActivitySpecificVariables() != null) {
            hvc.addLevel(ja.getActivitySpecificVariables());
        }
    }

    /**
     * Used for the trace of each assembled context. Although declared last, it is static, so it is
     * initialized when the class loads, before any method runs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.variables");

}
