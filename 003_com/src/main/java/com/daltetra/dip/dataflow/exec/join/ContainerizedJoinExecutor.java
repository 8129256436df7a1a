/*
 * Runs a join recipe on the containerized stream engine, optionally for a single join output role.
 * The role flows two ways: setExtraDef puts it into the engine payload as this activity's extra
 * definition, and getAndRegisterMainLogFile uses it to pick the log file name and label. That
 * method registers the file as a status output of the current job activity and then returns it.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineDef;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class ContainerizedJoinExecutor extends ContainerizedStreamEngineExecutor {

    public static class ContainerizedJoinExtraDef {
        /**
         * The only field sent to the engine, serialized with JSON.toJsonObject in setExtraDef.
         */
        public JoinOutputRole role;
    }

    /**
     * May be null, which selects the generic cde.log file and the "Remote output" label.
     */
    private final JoinOutputRole role;

    public ContainerizedJoinExecutor(FlowRecipe recipe, JoinOutputRole role, JobActivity activity, ContainerExecRuntimeConfig containerExecConfig) {
        super(recipe, activity, containerExecConfig);
        this.role = role;
    }

    @Override
    protected void setExtraDef(ContainerizedDSSEngineDef payload) {
        ContainerizedJoinExtraDef extraDef = new ContainerizedJoinExtraDef();
        extraDef.role = role;
        // Keyed by activity id, so each activity's role is stored under its own entry in the
        // shared payload map.
        payload.extraDef.put(activity.id(), JSON.toJsonObject(extraDef));
    }

    @Override
    protected File getAndRegisterMainLogFile() throws IOException {
        File mainLogFile;
        String logName;
        // A non-null role is put into the names through string concatenation, so each role gets
        // its own log file and its own label.
        if (role == null) {
            mainLogFile = FlowJobUtils.getJobTouchedFile("cde-recipe", "cde.log");
            logName = "Remote output";
        } else {
            mainLogFile = FlowJobUtils.getJobTouchedFile("cde-recipe", "cde-" + role + ".log");
            logName = "Remote " + role + " output";
        }
        // Registers the file as a plain-text output on the current activity's status before
        // returning it.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput(logName, mainLogFile, "text/plain");
        return mainLogFile;
    }
}
