/*
 * Holds the job kernel's session for one flow job, from opening its configuration to running it.
 * resolve() opens the session transaction over the job's local config, registers app recipes,
 * parses the job definition and computes the job against the global flow graph. It then checks
 * read privileges on the job's sources and returns the resolve response. runFully() must come
 * after resolve(); it runs the job through a JobRunner while a helper thread pushes status every
 * five seconds. The volatile runner is non-null only during that run, which is what notifyAbort
 * and pollAborted rely on from other threads. The static Pig and Hive checks forward scripts to
 * the backend on localhost.
 */
package com.daltetra.dip.dataflow.kernel.slave;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.AbstractJobKernelSession;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobComputer;
import com.daltetra.dip.dataflow.graph.utils.JobPrinter;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.JobRunner;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.Model;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.JEKComputeResourceUsageReportingService;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesUpdateRunner;
import com.daltetra.hproxy.model.pig.ValidationResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class KernelSession extends AbstractJobKernelSession {

    @Autowired private DatasetWritingService datasetWritingService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FlowGraphService graphService;
    @Autowired private ScenarioRunContext scenarioRunContext;
    @Autowired private ImpersonationResolverService impersonationService;
    @Autowired private JEKComputeResourceUsageReportingService computeResourceUsageReportingService;

    /**
     * Assigned at the start of the run in runFully and reset to null in its finally block.
     * Volatile so that callers on other threads see the current value. Readers copy it to a local
     * first because it can turn null between the check and the use.
     */
    private volatile JobRunner runner;

    public final String jobProjectKey;
    public final String jobId;
    public final ScenarioRun scenarioRun;
    public final StepRun stepRun;

    /**
     * def, job and computeJob stay null until resolve() fills them; runFully and getStatus assert
     * they are set.
     */
    protected JobDef def;
    public Job job;
    protected JobComputer computeJob;

    public KernelSession(String jobProjectKey, String jobId, String jobTicketSecret, AuthCtx initiatorAuthCtx,
                            ScenarioRun scenarioRun, StepRun stepRun) throws IOException {
      // The session label joins project key and job id, e.g. project "P1" and job "build_1" give
      // "job:P1.build_1".
      super(jobTicketSecret, initiatorAuthCtx, "job:" + jobProjectKey + "." +  jobId);
      this.jobProjectKey = jobProjectKey;
      this.jobId = jobId;
      this.scenarioRun = scenarioRun;
      this.stepRun = stepRun;
    }

    @Override
    public void close() {
        // The metrics dump goes to metrics.json in the current job folder before the parent close.
        // Any failure is only logged, so super.close() always runs.
        try (FileOutputStream fos = new FileOutputStream(new File(FlowJobUtils.getCurrentJobFolder(), "metrics.json"))) {
            // Rates are reported per second and durations in milliseconds; false leaves out the
            // raw samples.
            ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
            om.writerWithDefaultPrettyPrinter().writeValue(fos, DSSMetrics.registry());
        } catch (Exception e) {
            logger.warn("Failed to dump metrics at end of job", e);
        }
        super.close();
    }

    public Model.ResolveResponse resolve() throws Exception {
        // These asserts require a fresh session on which resolve runs once, and they are only
        // checked when assertions are enabled.
        assert t == null;
        assert def == null;
        assert computeJob == null;
        assert job == null;
        logger.info("Starting to resolve job");
        BuildUtils.copyJobEnvFile(jobProjectKey, jobId);
        BuildUtils.captureEnvironmentVariables(jobProjectKey, jobId);

        File localConfigArchive = FlowJobUtils.jobLocalConfigArchive(false, jobProjectKey, jobId);
        File localConfigFolder = FlowJobUtils.jobLocalConfigFolder(false, jobProjectKey, jobId);

        // The archive wins when it exists as a regular file. Its entries are read under the local
        // config folder name, the same root downloadLocalConfig writes into. Otherwise the plain
        // directory is used.
        if (localConfigArchive.isFile()) {
            t = singleWTxService.beginTheSingleTransactionOnArchive(localConfigArchive, FlowJobUtils.LOCALCONFIG_FOLDER_NAME, authCtx);
        } else {
            t = singleWTxService.beginTheSingleTransactionOnDirectory(localConfigFolder, authCtx);
        }

        impersonationService.setImpersonationConfig(generalSettingsDAO.read().impersonation);

        VariablesUpdateRunner vur = new VariablesUpdateRunner();
        vur.doUpdate(t);

        // Both preload threads are fire-and-forget: they are never joined, and their failures are
        // only logged, so resolve goes on regardless.
        new Thread(() -> {
            logger.debug("Preloading connections file");
            try {
                ConnectionsDAO.get().listUnsafe();
              logger.debug("Done preloading connections file");
            } catch (IOException e) {
              logger.warn("Failed to preload connections file", e);
            }
        }).start();

        new Thread(() -> {
            logger.debug("Preloading users file");
            // Unlike the connections thread, this one attaches the session transaction to its own
            // thread before reading users.
            TransactionContext.attach(t);
            try {
                UsersDAO usersDao = SpringUtils.getBean(UsersDAO.class);
                usersDao.listUsersUnsafe(); // Preload the DAO
                logger.debug("Done preloading users file");
            } catch (IOException e) {
                logger.warn("Failed to preload users file", e);
            }
        }).start();

        // App recipes are registered in RecipeRegistry only when the manifest exists, and before
        // the global graph is loaded below.
        if (t.isFile("run/app-manifests.json")) {
            loadApps();
        }

        def = JSON.parseFile(FlowJobUtils.jobDefFile(false, jobProjectKey, jobId), JobDef.class);

        // The definition file is parsed a second time as a raw JSON object purely for logging, so
        // the log shows the file as written rather than the mapped JobDef.
        logger.info(JSON.prettyLog(JSON.parseFile(FlowJobUtils.jobDefFile(false, jobProjectKey, jobId), JsonObject.class)));

        // The job context first carries only project and id with a null job. It is updated with
        // the computed job once compute() returns.
        JobContext.setJob(def.projectKey, def.id, null);
        activateScenarioVariablesInThread();

        logger.info("Loading recipes");

        FlowGraph graph = graphService.getGlobalGraph(true);

        logger.info("Recipes loaded, computing job details");

        computeJob = new JobComputer(authCtx, def, graph);
        // The resource usage context covers only the dependency computation and is cleared in
        // finally, even when compute() throws.
        CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forJobDepsComputation(authCtx, def.projectKey, def.id));
        try {
            job = computeJob.compute();
        } finally {
            CurrentComputeResourceUsageContext.clear();
        }

        JobContext.setJob(def.projectKey, def.id, job);

        logger.info("Done computing job data, dumping graph");
        logger.info(JobPrinter.print(job, 0));

      Map<String, Set<TaggableObjectsService.TaggableObjectRef>> sourceRefs = job.getSources();
      logger.info("Job has the following sources: " + JSON.log(sourceRefs));

      // The parameter defaults to true. When it is false, only dataset sources are checked, for
      // READ_DATA, and other source types go unchecked.
      if (!shouldCheckTaggableObjectReadUsePrivileges()) {
        logger.info("Legacy dataset read privilege checks enabled, will not check taggable object read/use privileges");
      }

      // Every source reference under every map key is checked, and the key is passed along with
      // the reference. A failing check throws out of resolve before the dataset writing service is
      // configured.
      for (Map.Entry<String, Set<TaggableObjectsService.TaggableObjectRef>> sourceRefsEntry : sourceRefs.entrySet()) {
        for (TaggableObjectsService.TaggableObjectRef ref : sourceRefsEntry.getValue()) {
          if (shouldCheckTaggableObjectReadUsePrivileges()) {
            checkTaggableObjectReadUsePrivilege(ref, sourceRefsEntry.getKey());
          } else if (ref.type == ITaggingService.TaggableType.DATASET) {
            checkDatasetReadPrivilege(ref.getLoc(), Privileges.DatasetLevelPrivilegeType.READ_DATA);
          }
        }
      }

      // The response carries the job as computed before pruning, the serialized job and its status
      // before anything has run.
      Model.ResolveResponse rr = new Model.ResolveResponse();
      rr.jobBeforePrune = computeJob.getBeforePruning();
      rr.job = job.getSerialized();
      rr.initialStatus = job.getStatus();

      datasetWritingService.configureForJEK(this, t);
      return rr;
    }

    private void loadApps() throws IOException {
        // Each manifest entry is registered under its map key, so duplicate keys cannot occur
        // within one file.
        AppManifest.RecipeAppManifests appsManifest = t.readObject("run/app-manifests.json", AppManifest.RecipeAppManifests.class);
        for(Map.Entry<String, AppManifest> entry : appsManifest.manifests.entrySet()) {
            logger.info("Registering recipe-app " + entry.getKey());
            AppRecipeMeta arm = new AppRecipeMeta(entry.getKey(), entry.getValue());
            RecipeRegistry.register(arm);
        }
    }

    /**
     * Read on every call, so the loop in resolve reads it once per source reference.
     */
    private static boolean shouldCheckTaggableObjectReadUsePrivileges() {
      return ApplicationConfigurator.getParams().getBoolParam("dku.job.checkTaggableObjectReadUsePrivileges", true);
    }

    /**
     * Does nothing when the job was not started from a scenario. It is called from both resolve
     * and runFully.
     */
    void activateScenarioVariablesInThread() {
        if (scenarioRun != null) {
            scenarioRunContext.setScenarioRun(scenarioRun);
            scenarioRunContext.setStepRun(stepRun);
        }
    }

    /**
     * Requires resolve to have run, since it starts from job.topLevelActivity and returns null
     * when no activity has the id.
     */
    public JobActivity getActivityById(String id) {
        return getActivityById(job.topLevelActivity, id, new HashSet<String>());
    }

    /**
     * Depth-first search through dependencies. The id is compared before the visited check, and
     * the visited set stops a dependency shared by several activities from being walked again. In
     * A→B, A→C, B→D, C→D, D is explored once.
     */
    private JobActivity getActivityById(JobActivity activity, String id, Set<String> alreadyVisited) {
        if (StringUtils.equals(activity.id(), id))
            return activity;
        if (alreadyVisited.contains(activity.id()))
            return null;
        alreadyVisited.add(activity.id());
        for (JobActivity depActivity : activity.dependencies) {
            JobActivity found = getActivityById(depActivity, id, alreadyVisited);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Lists the runtime config names allowed for this one container for user-code workloads, under
     * the session's auth context.
     */
    public List<String> findAvailableContainerConfigurations(ContainerExecRuntimeConfig.Container container) {
        return ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(getAuthCtx(), Collections.singletonList(container), WorkloadType.USER_CODE);
    }

    public SerializedJob getSerialized() {
        return job.getSerialized();
    }

    /**
     * Does nothing outside runFully, when runner is null.
     */
    public void notifyAbort() {
        JobRunner runnerLocal = runner;
        if (runnerLocal != null) {
            logger.info("Notify abort to job runner");
            runnerLocal.notifyAbort(t);
        }
    }

    public JobRunner getJobRunner() {
        return runner;
    }

    public static class AbortedResult {
        boolean isAborted;

        public AbortedResult(boolean isAborted) {
            this.isAborted = isAborted;
        }
        
        public boolean getIsAborted() {
            return isAborted;
        }

    }
    
    /**
     * Waits 500 ms before each check, so the earliest answer comes after half a second. If the
     * runner aborts at 1.2 s, the third check at about 1.5 s reports it. The result is false after
     * the 30 s limit, on interruption or once runner is null because the run has ended.
     */
    public AbortedResult pollAborted() {
        final long MAX_DURATION = 30000;
        final long POLL_DELAY = 500;
        boolean isAborted = false;
        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < MAX_DURATION) {
            try {
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop so the caller can still see
                // it.
                Thread.currentThread().interrupt();
                logger.warn("Job abort status polling was interrupted", e);
                break;
            }
            JobRunner runnerLocal = runner;
            if (runnerLocal == null) {
                logger.debug("runner is null, exit abort polling");
                break;
            }
            if (runnerLocal.isAborted()) {
                isAborted = true;
                break;
            }
        }
        return new AbortedResult(isAborted);
    }

    /**
     * Sends a status right away and then about every five seconds. A failed send is logged and the
     * loop continues. An interrupt during the sleep ends the thread, and try-with-resources closes
     * the client.
     */
    class JobStatusUpdater extends Thread {
        @Override
        public void run() {
            try (JobKernelAPIClient client = new JobKernelAPIClient(ticketService)) {
                while (true) {
                    try {
                        logger.info("Sending status update");
                        client.statusUpdate(jobProjectKey, jobId, getStatus());
                        logger.info("Status update sent");
                    } catch (IOException ex) {
                        logger.error("Failed to update status", ex);
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }

        }
    }

    /**
     * Returns true only when no activity ended FAILED; any exception from setup or the run gives
     * false. kernelPid is only logged, and skippedActivityIds is handed to the runner.
     */
    public boolean runFully(Set<String> skippedActivityIds, int kernelPid) {
        assert t != null;
        assert def != null;
        assert computeJob != null;
        assert job != null;
        JobContext.setJob(def.projectKey, def.id, job);
        activateScenarioVariablesInThread();

        // Job and trigger types are copied into the summary before the run so they are present in
        // run-summary.json.
        job.runSummary.jobType = job.def.type;
        job.runSummary.triggerType = job.def.triggeredFrom;

        try {
            // Attaches the session transaction to the calling thread before the runner is built
            // and run.
            TransactionContext.attach(t);
            runner = new JobRunner(job, skippedActivityIds, generalSettingsDAO.read(), ticketService);
            basicMeaningsService.invalidateCache();
            logger.info("Job run started in kernel with pid " + kernelPid);

            // The updater starts before the run and is interrupted and joined in finally. Once the
            // join returns, no status push overlaps the summary write or the failure scan that
            // follow.
            JobStatusUpdater updater = new JobStatusUpdater();
            updater.start();
            try {
                runner.runJob(t);
            } finally {
                updater.interrupt();
                updater.join();
            }

            // A failed summary write is only logged and does not change the run's result.
            try {
                File f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), "run-summary.json");
                JSON.prettyToFile(job.runSummary, f);
            } catch (Exception e) {
                logger.warn("Failed to write job summary", e);
            }
            // Scans the final status: with three activities of which one is FAILED, the method
            // returns false.
            for (SerializedJobActivityStatus sa : job.getStatus().activities.values()) {
                if (sa.state == ActivityState.FAILED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("Job run failed", e);
            return false;
        } finally {
            // Clearing runner in every case makes pollAborted stop and notifyAbort do nothing once
            // the run is over.
            runner = null;
        }
    }
    
    @Override
    public RWTransaction getTransactionRef() {
        return t;
    }
    
    public CoreJobStatus getStatus() {
        assert job != null;
        return job.getStatus();
    }

    /**
     * The backend port is read from DKU_BACKEND_PORT; Integer.parseInt throws
     * NumberFormatException when it is unset or not a number. The single ticket's secret
     * authenticates the call and is released when the try block exits.
     */
    public static ValidationResult doPigCheck(String projectKey, String script) throws Exception {
        logger.info("Propagating Pig script checking to backend");
        APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
            int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
            try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null, tu.getTicket().getSecret())) {
                return apiClient.postFormToJSON("/dip/api/tintercom/hproxy/check-pig-script", ValidationResult.class,
                        "script", script,
                        "projectKey", projectKey
                );
            }
        }
    }

    /**
     * Works like doPigCheck but posts the init and exec queries, extra configuration and three
     * flags with the project key.
     */
    public static com.daltetra.hproxy.model.hive.ValidationResult doHiveCheck(String projectKey,
                                                                             String initQuery,
                                                                             String execQuery,
                                                                             List<SimpleKeyValue> extraConf,
                                                                             boolean isExplainPlan,
                                                                             boolean useGlobalMetastore,
                                                                             boolean onlyCheckInsertOverwrites) throws Exception {
        logger.info("Propagating Hive script checking to backend");
        APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
            int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
            try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null, tu.getTicket().getSecret())) {
                return apiClient.postFormToJSON("/dip/api/tintercom/hproxy/check-hive-script", com.daltetra.hproxy.model.hive.ValidationResult.class,
                        "initQuery", initQuery,
                        "execQuery", execQuery,
                        "extraConf", extraConf,
                        "isExplainPlan", isExplainPlan,   
                        "useGlobalMetastore", useGlobalMetastore,
                        "onlyCheckInsertOverwrites", onlyCheckInsertOverwrites,
                        "projectKey", projectKey
                );
            }
        }
    }

    /**
     * ensureCDEOrigin runs before any header is set. The status is set to 200 before copying
     * starts, so a later IOException is only logged and cannot change it.
     */
    public void downloadLocalConfig(HttpServletResponse resp, String executionId, String executionSecretId) {
        ensureCDEOrigin(executionId, executionSecretId);
        logger.info("Serving localconfig/");
        try {
            resp.setStatus(200);
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + FlowJobUtils.LOCALCONFIG_ARCHIVE_NAME + "\"");
            try (ZipWriteFS zipFs = new ZipWriteFS(resp.getOutputStream())) {
                // Copy the transaction content, leaving out the top-level and per-project lib folders
                FSUtils.newRecursiveCopy().filter(new RelFileFilter() {

                    // matches() needs the whole path to fit. "lib" and "projects/P1/lib/a.py" are
                    // left out, while "lib/a.py" and "projects/P1/recipes/r.json" are not matched
                    // by either pattern.
                    private final Pattern TOP_LEVEL_EXCLUSION_PATTERN = Pattern.compile("^(lib)$");
                    private final Pattern PROJECT_EXCLUSION_PATTERN = Pattern.compile("projects/[^/]*/(lib)/.*");

                    @Override
                    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
                        String path = file.getFullPath();
                        for (Pattern p : Arrays.asList(TOP_LEVEL_EXCLUSION_PATTERN, PROJECT_EXCLUSION_PATTERN)) {
                            if (p.matcher(path).matches()) {
                                return false;
                            }
                        }
                        return true;
                    }
                })
                        .from(getTransactionRef())
                        .to(zipFs, FlowJobUtils.LOCALCONFIG_FOLDER_NAME)
                        .run();
            }
        } catch (IOException e) {
            logger.error("Failed to send files", e);
        }
    }

    /**
     * Hands the event to the resource usage reporting service unchanged.
     */
    public void forwardPubSubEventToBackend(DSSEvent event) {
        computeResourceUsageReportingService.publishPubSubEvent(event);
    }

    /**
     * Static so the static Pig and Hive checks can log through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.job.slave");
}
