/*
 * Tracks, per thread, which scenario run, step run and originating job the current code is working
 * for, and derives scenario variables, cluster overrides and on-disk paths for runs and their
 * logs. Each value sits in an ElementHolder stored in an InheritableThreadLocal, so threads
 * started while a run is set share that same holder. Closing the AutoCloseable returned by
 * setScenarioRun or setStepRun empties the holder for every thread sharing it. The getters read
 * through the holders and return null when nothing is set or the holder was cleared. The static
 * helpers build file locations from project key, scenario id and run id.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.scheduler.PerScenarioLoggingAppender;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class ScenarioRunContext {

    /**
     * Location of the job a scenario was started from, read from the fromJob object in the trigger
     * params; scenarioRunToJobLoc returns one only when all three fields are non-blank.
     */
    public static class ScenarioFromJobLoc {
        public String projectKey;
        public String jobId;
        public String activityId;
    }

    // a box to hold an element, needs to exist on its own so
    // that the wrapper objects passed to other threads can be
    // invalidated when this thread changes
    static class ElementHolder<T> {
        T element;

        ElementHolder(T element) {
            this.element = element;
        }

        /**
         * Synchronized like get, so a thread reading the holder sees the null once clear has
         * returned.
         */
        synchronized void clear() {
            element = null;
        }

        synchronized T get() {
            return element;
        }
    }

    /**
     * A child thread inherits the parent's holder object itself, because InheritableThreadLocal
     * hands over the parent's value unchanged by default; that shared reference is what lets
     * clearing reach child threads.
     */
    private InheritableThreadLocal<ElementHolder<ScenarioFromJobLoc>> currentJob = new InheritableThreadLocal<>();

    private InheritableThreadLocal<ElementHolder<ScenarioRun>> currentScenarioRun = new InheritableThreadLocal<>();

    private InheritableThreadLocal<ElementHolder<StepRun>> currentStepRun = new InheritableThreadLocal<>();

    private PerScenarioLoggingAppender appender = new PerScenarioLoggingAppender(this);

    public AutoCloseable setScenarioRun(ScenarioRun scenarioRun) {
        // a new holder is created every time the current scenario run is set,
        // so that the returned closeable only invalidates this one
        var scenarioRunHolder = new ElementHolder<>(scenarioRun);
        // Computed once at set time; when the trigger params lack a valid fromJob, the job holder
        // holds null and getJob returns null.
        var jobLocHolder = new ElementHolder<>(scenarioRunToJobLoc(scenarioRun));
        currentScenarioRun.set(scenarioRunHolder);
        currentJob.set(jobLocHolder);
        // Clears only these two holders; a later setScenarioRun has already installed new ones, so
        // closing an older handle leaves the newer run visible.
        return () -> {
            scenarioRunHolder.clear();
            jobLocHolder.clear();
        };
    }

    public AutoCloseable setStepRun(StepRun stepRun) {
        // a new holder is created on every step, so that threads keeping
        // the holder of a previous step see it cleared
        var stepRunHolder = new ElementHolder<>(stepRun);
        currentStepRun.set(stepRunHolder);
        // The thread-local still points at the holder after close, so getStepRun returns null
        // until a new step is set.
        return () -> stepRunHolder.clear();
    }

    private ScenarioFromJobLoc scenarioRunToJobLoc(ScenarioRun scenarioRun) {
        // No trigger, no params or no fromJob entry is the ordinary case and returns null without
        // a warning.
        if (scenarioRun == null ||
            scenarioRun.getTrigger() == null ||
            scenarioRun.getTrigger().getParams() == null ||
            !scenarioRun.getTrigger().getParams().has("fromJob")) {
            return null;
        }
        // A missing field makes get return null and getAsString throw; that, a non-object fromJob,
        // or a blank value all reach the catch, which logs and returns null. Example: activityId
        // "" throws IllegalArgumentException, so the caller gets null.
        try {
            JsonObject fromJob = scenarioRun.getTrigger().getParams().get("fromJob").getAsJsonObject();
            ScenarioFromJobLoc loc = new ScenarioFromJobLoc();
            loc.projectKey = fromJob.get("projectKey").getAsString();
            loc.jobId = fromJob.get("jobId").getAsString();
            loc.activityId = fromJob.get("activityId").getAsString();
            if (StringUtils.isBlank(loc.projectKey)) {
                throw new IllegalArgumentException("No projectKey in fromJob");
            }
            if (StringUtils.isBlank(loc.jobId)) {
                throw new IllegalArgumentException("No jobId in fromJob");
            }
            if (StringUtils.isBlank(loc.activityId)) {
                throw new IllegalArgumentException("No activityId in fromJob");
            }
            return loc;
        } catch (Exception e) {
            logger.warn("Unable to find job from which scenario started", e);
        }
        return null;
    }

    /**
     * Detaches this thread from its holders without emptying them, so child threads that inherited
     * them still see the run; the overload taking the handle also empties them.
     */
    public void clearScenarioRun() {
        // We clear the scenario run holder
        currentScenarioRun.set(null);
        currentJob.set(null);
    }

    /**
     * Detaches first, then closes the handle; a null handle is accepted and a failure while
     * closing is logged, not thrown.
     */
    public void clearScenarioRun(AutoCloseable ctx) {
        clearScenarioRun();
        try {
            if (ctx != null)
                ctx.close();
        } catch (Exception e) {
            logger.warn("Unable to clear scenario run context", e);
        }
    }


    public void clearStepRun() {
        currentStepRun.set(null);
    }

    public void clearStepRun(AutoCloseable ctx) {
        clearStepRun();
        try {
            if (ctx != null)
                ctx.close();
        } catch (Exception e) {
            logger.warn("Unable to clear step run context", e);
        }
    }

    public ScenarioRun getScenarioRun() {
        ElementHolder<ScenarioRun> holder = currentScenarioRun.get();
        return holder != null ? holder.get() : null;
    }

    public StepRun getStepRun() {
        ElementHolder<StepRun> holder = currentStepRun.get();
        return holder != null ? holder.get() : null;
    }

    public ScenarioFromJobLoc getJob() {
        ElementHolder<ScenarioFromJobLoc> holder = currentJob.get();
        return holder != null ? holder.get() : null;
    }

    /**
     * Builds a fresh object on each call; with no scenario run set it stays empty.
     */
    public JsonObject getVariablesObject() {
        JsonObject scenarioVariables = new JsonObject();

        ScenarioRun scenarioRun = getScenarioRun();
        if (scenarioRun != null) {
            if (scenarioRun.getTrigger() != null) {
                // The params object is added whole and then flattened below: a param x with value
                // 1 also appears as scenarioTriggerParam_x = 1.
                scenarioVariables.add("scenarioTriggerParams", scenarioRun.getTrigger().getParams());
                scenarioVariables.addProperty("scenarioTriggerState", scenarioRun.getTrigger().getTriggerState());
                scenarioVariables.addProperty("scenarioTriggerTime", scenarioRun.getTrigger().getTimestamp());
                scenarioVariables.addProperty("scenarioTriggerRunId", scenarioRun.getTrigger().getRunId());

                if (scenarioRun.getTrigger().getParams() != null) {
                    for (Map.Entry<String, JsonElement> e : scenarioRun.getTrigger().getParams().entrySet()) {
                        scenarioVariables.add("scenarioTriggerParam_" + e.getKey(), e.getValue());
                    }
                }
            }
            // Scenario variables are added last, so one sharing a key with a trigger entry, e.g.
            // scenarioTriggerState, replaces it.
            for (Map.Entry<String, JsonElement> e : scenarioRun.getVariables().entrySet()) {
                scenarioVariables.add(e.getKey(), e.getValue());
            }
        }

        logger.trace(() -> "Computed scenario-level variables: " + JSON.log(scenarioVariables));
        return scenarioVariables;
    }

    /**
     * Returns the run's override field, which may itself be null; also null when no scenario run
     * is set on this thread.
     */
    public String getActiveCluster() {
        ScenarioRun scenarioRun = getScenarioRun();
        if (scenarioRun != null)
            return scenarioRun.clusterIdOverride;
        else
            return null;
    }

    public String getActiveK8sCluster() {
        ScenarioRun scenarioRun = getScenarioRun();
        if (scenarioRun != null)
            return scenarioRun.k8sClusterIdOverride;
        else
            return null;
    }




    public static File scenariosFolder(String projectKey) {
        return DKUFileUtils.getWithin(ApplicationConfigurator.getFile("scenarios"), projectKey);
    }

    public static File scenarioFolder(String projectKey, String scenarioId) {
        return DKUFileUtils.getWithin(scenariosFolder(projectKey), scenarioId);
    }

    /**
     * Nests project key, scenario id and run id under the scenarios folder; the overload below
     * reads those three from the run and its scenario.
     */
    public static File scenarioRunFolder(String projectKey, String scenarioId, String runId) {
        return DKUFileUtils.getWithin(scenarioFolder(projectKey, scenarioId), runId);
    }

    public static File scenarioRunFolder(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();
        return scenarioRunFolder(scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId());
    }

    public static File getLog(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();

        // Each component is rejected if it contains a slash, before the path is built, so no id
        // can add directory levels.
        if (scenario.getProjectKey().contains("/"))
            throw new IllegalArgumentException("Illegal path");
        if (scenario.getId().contains("/"))
            throw new IllegalArgumentException("Illegal path");
        if (scenarioRun.getRunId().contains("/"))
            throw new IllegalArgumentException("Illegal path");

        return DKUApp.getFile("scenarios", scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId(), "log.log");
    }

    /**
     * With a non-blank stepId, returns the log of the first step run whose step has that id, or
     * null if none matches; otherwise the run-level log, preferring a readable log.log.gz. The
     * plain log.log is returned without checking that it exists.
     */
    public static File getLogFile(ScenariosService.ScenarioRunDetails runDetails, @Nullable String stepId) {
        if (StringUtils.isNotBlank(stepId)) {
            return runDetails.stepRuns.stream().filter(sr -> sr.getStep().getId().equals(stepId)).findFirst().map(ScenarioRunContext::getLog).orElse(null);
        }
        else {
            File runDir = scenarioRunFolder(runDetails.scenarioRun.scenario.projectKey, runDetails.scenarioRun.scenario.id, runDetails.scenarioRun.runId);
            File logFileCompressed = new File(runDir, "log.log.gz");
            if (logFileCompressed.isFile() && logFileCompressed.canRead()) {
                return logFileCompressed;
            }
            else {
                return new File(runDir, "log.log");
            }
        }
    }

    public static File getLog(StepRun stepRun) {
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        Scenario scenario = scenarioRun.getScenario();

        if (scenario.getProjectKey().contains("/"))
            throw new IllegalArgumentException("Illegal path");
        if (scenario.getId().contains("/"))
            throw new IllegalArgumentException("Illegal path");
        if (stepRun.getRunId().contains("/"))
            throw new IllegalArgumentException("Illegal path");

        // Step logs sit beside the run log, named from the step type and step run id: type T and
        // run id R give step_T_R.log.
        return DKUApp.getFile("scenarios", scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId(), "step_" + stepRun.getStep().type + "_" + stepRun.getRunId() + ".log");
    }

    public static File getScenarioRunFile(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();
        return getScenarioRunFile(scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId());
    }

    public static File getScenarioCheckFile(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();

        // Check results live in checks.json in the run folder, next to run.json from
        // getScenarioRunFile.
        return new File(scenarioRunFolder(scenario.getProjectKey(), scenario.getId(), scenarioRun.getRunId()), "checks.json");
    }

    public static File getScenarioRunFile(String projectKey, String scenarioId, String runId) {
        return new File(scenarioRunFolder(projectKey, scenarioId, runId), "run.json");
    }

    public void startLogAppender() {
        DKUtils.startLogAppender(appender);
    }

    public Appender getLogAppender() {
        return appender;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.scenario.run.context");
}
