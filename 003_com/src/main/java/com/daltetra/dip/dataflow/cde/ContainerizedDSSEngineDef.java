/*
 * Collects everything needed to describe one containerized job activity. buildFromContext reads
 * the current thread's JobContext and several Spring beans, so it only works on a thread that has
 * a job context. The auth context, project, job, activity, scenario run, job definition and a
 * JSON-able copy of the activity are filled in. A failure to fetch the licensing status is logged
 * and leaves that field null. containerConf and extraDef, which starts as an empty map, are left
 * for callers to fill.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.JsonifiableRecipeJobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ContainerizedDSSEngineDef {

    public DSSAuthCtx authCtx;
    public String projectKey;
    public String jobId;
    public JobDef def;
    public String activity;
    public JsonifiableRecipeJobActivity activityObj;
    public LicenseStatusService.LicensingStatus licensingStatus;
    public ScenarioRun scenarioRun;
    public String containerConf;
    public Map<String, JsonObject> extraDef = new HashMap<>();

    public static ContainerizedDSSEngineDef  buildFromContext(JobActivity activity) {
        ContainerizedDSSEngineDef ret = new ContainerizedDSSEngineDef();
        // The bean's auth context is cast to DSSAuthCtx; any other type fails here with a
        // ClassCastException.
        ret.authCtx = (DSSAuthCtx) ((JobAuthCtxService) SpringUtils.getBean(JobAuthCtxService.class)).getAuthCtx();
        JobContext jac = JobContext.getCurrentJobContext();
        Job jobObj = jac.getJobObj();
        ret.projectKey = jac.projectKey;
        ret.jobId = jac.jobId;
        ret.activity = jac.activity;
        ret.scenarioRun = ((ScenarioRunContext) SpringUtils.getBean(ScenarioRunContext.class)).getScenarioRun();
        ret.def = jobObj.def;
        ret.activityObj = new JsonifiableRecipeJobActivity();
        // The native activity is converted into a separate object that can be serialized to JSON.
        ret.activityObj.fromNative(activity);
        try {
            ret.licensingStatus = ((LicenseStatusService) SpringUtils.getBean(LicenseStatusService.class)).getLicensingStatus();
        } catch (Exception e) {
            logger.warn("Unable to fetch licensing status",  e);
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dip.cde.def");
}
