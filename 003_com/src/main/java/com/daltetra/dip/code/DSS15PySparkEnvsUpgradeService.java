/*
 * Tracks Python code environments that PySpark recipes or PySpark-importing notebooks use and
 * whose interpreter is Python 3.9 or older, and upgrades them to a supported newer interpreter. A
 * marker file says a check is required and a JSON state file holds the scan result, the list of
 * affected environment versions; once that list becomes empty the marker is deleted. At startup,
 * if the marker exists but no state file does, a background scan walks every project and writes
 * the state file. Single and bulk upgrades then run as futures that claim each environment by
 * name, rewrite its descriptor, rebuild it, and then remove the entry or mark it FAILED. Reads and
 * writes of the state file go through methods synchronized on this service.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class DSS15PySparkEnvsUpgradeService implements ApplicationListener<DSSStartedEvent> {
    private static final DKULogger logger = DKULogger.getLogger("dku.autoupgrade.dss15PysparkCodeEnvs");

    /**
     * Matches, at the start of any line (multiline mode), either "import pyspark" or "import
     * pyspark.sql" followed by a space, tab, comma or end of line, or "from pyspark... import",
     * allowing one backslash line continuation before "import". For example "from pyspark.sql
     * import SparkSession" matches, while "import pysparkling" and "import os, pyspark" do not,
     * because pyspark must directly follow import and be followed by a separator.
     */
    private static final Pattern PYSPARK_IMPORT = Pattern.compile(
        "(?m)^[\\t ]*(?:import[\\t ]+pyspark(?:\\.[A-Za-z0-9_]+)*(?:[\\t ]|$|,)|"
            + "from[\\t ]+pyspark(?:\\.[A-Za-z0-9_]+)*[\\t ]+(?:\\\\[\\t ]*\\R[\\t ]*)?import[\\t ]+)"
    );
    /**
     * Only these interpreters are accepted as upgrade targets; validateTarget rejects anything
     * else before any work starts.
     */
    private static final Set<StandardPythonInterpreter> SUPPORTED_TARGETS = Set.of(
        StandardPythonInterpreter.PYTHON310,
        StandardPythonInterpreter.PYTHON311,
        StandardPythonInterpreter.PYTHON312,
        StandardPythonInterpreter.PYTHON313
    );

    /**
     * Holds env names, not name and version, that have been claimed by claimTrackedEnv and not yet
     * released by upgradeOne, so two versions of one automation env cannot be upgraded at the same
     * time.
     */
    private final Set<String> upgradesInProgress = ConcurrentHashMap.newKeySet();

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private IJupyterService jupyterService;
    @Autowired private DesignNodeCodeEnvsAccessService designCodeEnvsAccessService;
    @Autowired private DesignNodeCodeEnvsService designCodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsAccessService automationCodeEnvsAccessService;
    @Autowired private AutomationNodeCodeEnvsService automationCodeEnvsService;
    @Autowired private FutureService futureService;
    @Autowired private AuditTrailService auditTrailService;


    /**
     * Status of a tracked entry: NEEDS_UPGRADE from the scan, FAILED after an attempt that threw;
     * successful entries are removed rather than given a status.
     */
    public enum Status {
        NEEDS_UPGRADE,
        FAILED
    }

    /**
     * One tracked environment version, persisted in the state file and returned to the UI; a null
     * envVersion stands for a design-node env or a single-version automation env.
     */
    @UIModel
    public static class EnvUpgrade {
        public String envName;
        public String envVersion;
        public CodeEnvModel.CodeEnvDeploymentMode deploymentMode;
        /**
         * New entries from the scan start as NEEDS_UPGRADE; markFailed later overwrites this
         * together with error and logTail.
         */
        public Status status = Status.NEEDS_UPGRADE;
        public String error;
        public SmartLogTail logTail;

        public EnvUpgrade() {
        }

        EnvUpgrade(String envName, String envVersion, CodeEnvModel.CodeEnvDeploymentMode deploymentMode) {
            this.envName = envName;
            this.envVersion = envVersion;
            this.deploymentMode = deploymentMode;
        }
    }

    /**
     * Root of the JSON state file; the order of envs is the sorted order written by scanAndStore.
     */
    @UIModel
    public static class UpgradeState {
        public List<EnvUpgrade> envs = new ArrayList<>();
    }

    /**
     * NOT_NEEDED when there is no marker or the tracked list is empty, PENDING_SCAN when the
     * marker exists but the scan has not yet written the state file, NEEDED otherwise.
     */
    public enum UpgradeSystemStatus {
        NOT_NEEDED,
        PENDING_SCAN,
        NEEDED
    }

    /**
     * Returned by getUpgradeStatus; upgradeState is only set when status is NEEDED and is null in
     * the other two cases.
     */
    public static class UpgradeStatus {
        public UpgradeSystemStatus status;
        public UpgradeState upgradeState;

        UpgradeStatus(final UpgradeSystemStatus status, final UpgradeState upgradeState) {
            this.status = status;
            this.upgradeState = upgradeState;
        }
    }

    /**
     * Requested target for one env version in a bulk upgrade; the version is normalized before
     * use, so blank and null refer to the same entry.
     */
    @UIModel
    public static class UpgradeTarget {
        public String envName;
        public String envVersion;
        public StandardPythonInterpreter targetInterpreter;
    }

    /**
     * Counts for one future: skipped means the env could not be claimed, failed means the upgrade
     * threw or a whole worker group failed.
     */
    @UIModel
    public static class UpgradeResult {
        public int succeeded;
        public int failed;
        public int skipped;
    }

    /**
     * Lookup key for a tracked entry; callers build it with normalizeVersion so it compares equal
     * to entries read through readState.
     */
    record CodeEnvVersionRef(String envName, String envVersion) {
    }

    /**
     * Outcome of upgradeOne: attempted is false only when the claim failed, in which case failure
     * holds the claim exception and success is false.
     */
    private record PerEnvResult(
        EnvUpgrade env,
        StandardPythonInterpreter target,
        boolean attempted,
        boolean success,
        Exception failure
    ) {
    }


    /**
     * Runs at startup and only starts a scan when an upgrade check is required (marker present)
     * and no scan has yet stored its result (state file absent).
     */
    @Override
    public void onApplicationEvent(final DSSStartedEvent event) {
        // No marker means nothing has to be checked.
        if (!getMarkerFile().isFile()) {
            return;
        }
        // An existing state file means a scan already completed, so it is not repeated at each
        // start.
        if (getStateFile().isFile()) {
            return;
        }
        // The scan runs on a daemon thread so startup is not held up; until it writes the state
        // file getUpgradeStatus reports PENDING_SCAN, and a failure is only logged, leaving it in
        // that status.
        DKUtils.startInDaemonThread("dss15-pyspark-code-env-scan", () -> {
            try {
                scanAndStore();
            } catch (Exception e) {
                logger.error("DSS 15 PySpark code environment scan failed", e);
            }
        });
    }

    /**
     * Cheap yes/no check that never throws: a missing file or an unreadable state both give false.
     */
    public boolean hasEnvsNeedingUpgrade() {
        // Checked before getState so that a pending scan counts as nothing to upgrade yet.
        if (!getMarkerFile().isFile() || !getStateFile().isFile()) {
            return false;
        }
        try {
            return !getState().envs.isEmpty();
        } catch (Exception e) {
            logger.error("Failed to read DSS 15 PySpark code environment upgrade state", e);
            return false;
        }
    }

    /**
     * Public synchronized entry point around readState, which asserts that the caller holds this
     * object's lock.
     */
    public synchronized UpgradeState getState() throws IOException {
        return readState();
    }

    /**
     * The three file checks mirror the UpgradeSystemStatus values; an existing but empty list is
     * reported as NOT_NEEDED, with no state attached.
     */
    public synchronized UpgradeStatus getUpgradeStatus() throws IOException {
        if (!getMarkerFile().isFile()) {
            return new UpgradeStatus(UpgradeSystemStatus.NOT_NEEDED, null);
        }
        // Marker present but no state file means the startup scan is still running or has failed.
        if (!getStateFile().isFile()) {
            return new UpgradeStatus(UpgradeSystemStatus.PENDING_SCAN, null);
        }
        final UpgradeState state = readState();
        if (state.envs.isEmpty()) {
            return new UpgradeStatus(UpgradeSystemStatus.NOT_NEEDED, null);
        }
        return new UpgradeStatus(UpgradeSystemStatus.NEEDED, state);
    }

    /**
     * Removes a tracked entry without upgrading it, so it no longer counts as needing an upgrade;
     * removing the last one deletes the marker through writeStateAndUpdateMarker.
     */
    public synchronized void forget(final AuthCtx authCtx, final String envName, final String envVersion) throws IOException {
        final CodeEnvVersionRef envRef = new CodeEnvVersionRef(envName, normalizeVersion(envVersion));
        // Checked under the same lock as claimTrackedEnv, so an entry cannot be dropped while any
        // version of that env name is being upgraded.
        if (upgradesInProgress.contains(envName)) {
            throw new IllegalStateException(
                "Code environment " + displayName(envRef) + " is currently being upgraded"
            );
        }

        final UpgradeState state = readState();
        // The match uses the normalized version, so a blank envVersion from the caller targets the
        // entry stored with a null version.
        final boolean removed = state.envs.removeIf(env -> matches(env, envRef));
        // Forgetting an env that is not tracked is a no-op: nothing is written and no audit event
        // is emitted.
        if (!removed) {
            return;
        }
        writeStateAndUpdateMarker(state);
        auditTrailService.generic(
                "dss15-pyspark-code-envs-ignore"
            ).with("envName", envName)
            .with("envVersion", envVersion)
            .emit();
    }

    /**
     * Upgrades one tracked env version as a future; bad input is rejected synchronously, before
     * the future is created.
     */
    public FutureResponse<UpgradeResult> startUpgrade(
        final AuthCtx authCtx,
        final String envName,
        final String envVersion,
        final StandardPythonInterpreter target
    ) throws Exception {
        final CodeEnvVersionRef envRef = new CodeEnvVersionRef(envName, normalizeVersion(envVersion));
        // Throws IllegalArgumentException for a target outside SUPPORTED_TARGETS so the caller
        // gets the error directly instead of through a failed future.
        validateTarget(target);
        // Early check only; the state can still change before the future runs, which is why
        // compute looks the entry up again.
        requireTrackedEnv(envRef);

        // Shared by the worker, which appends to it, and getLog, which exposes it to the future's
        // log view while the upgrade runs.
        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<UpgradeResult>(authCtx) {
            @Override
            protected UpgradeResult compute() throws Exception {
                final UpgradeResult result = new UpgradeResult();
                // Fetches the stored entry again so its current deploymentMode and version are
                // used; throws if it was forgotten or upgraded in the meantime.
                final EnvUpgrade env = findTrackedEnv(envRef);
                // rejectConcurrent makes a failed claim throw out of compute instead of being
                // reported as skipped, and the audit event is emitted from this worker since no
                // collector loop exists here.
                final PerEnvResult perEnvResult = upgradeOne(authCtx, env, target, tailBuilder, true, true);
                result.succeeded = perEnvResult.success ? 1 : 0;
                result.failed = perEnvResult.success ? 0 : 1;
                // A failure is rethrown so the future itself ends as failed; the result counts are
                // only returned on success.
                if (!perEnvResult.success) {
                    if (perEnvResult.failure != null) {
                        throw new IllegalStateException("Failed to upgrade code environment " + displayName(envRef), perEnvResult.failure);
                    }
                    throw new IllegalStateException("Failed to upgrade code environment " + displayName(envRef));
                }
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple(
                    "dss15_pyspark_code_env_upgrade",
                    "Upgrading code environment " + displayName(envRef) + " for DSS 15 PySpark"
                );
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<UpgradeResult>>(){});
    }

    /**
     * Bulk upgrade of every currently tracked env version, each with its own target; targets
     * naming untracked envs are ignored.
     */
    public FutureResponse<UpgradeResult> startUpgradeAll(
        final AuthCtx authCtx,
        final List<UpgradeTarget> targets
    ) throws Exception {
        // Insertion-ordered map keyed by normalized ref; if the list names the same env version
        // twice, the later target wins.
        final Map<CodeEnvVersionRef, StandardPythonInterpreter> targetsByEnv = new LinkedHashMap<>();
        for (UpgradeTarget target : targets) {
            targetsByEnv.put(new CodeEnvVersionRef(target.envName, normalizeVersion(target.envVersion)), target.targetInterpreter);
        }

        // Snapshot of the tracked list taken now; entries added or removed later are not picked up
        // by this future.
        final UpgradeState state = getState();
        final List<EnvUpgrade> envs = new ArrayList<>(state.envs);
        // Every tracked env must have a supported target in the list, otherwise the whole request
        // fails here before any upgrade starts.
        for (EnvUpgrade env : envs) {
            validateTarget(targetsByEnv.get(ref(env)));
        }

        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<UpgradeResult>(authCtx) {
            @Override
            protected UpgradeResult compute() throws Exception {
                return upgradeAll(authCtx, envs, targetsByEnv, tailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple(
                    "dss15_pyspark_code_env_upgrade_all",
                    "Upgrading PySpark code environments for DSS 15"
                );
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<UpgradeResult>>(){});
    }

    /**
     * Convenience form that applies one interpreter to every currently tracked env version and
     * delegates to the per-env form above.
     */
    public FutureResponse<UpgradeResult> startUpgradeAll(
        final AuthCtx authCtx,
        final StandardPythonInterpreter targetInterpreter
    ) throws Exception {
        validateTarget(targetInterpreter);
        final List<UpgradeTarget> targets = new ArrayList<>();
        // Reads the state here and again in the delegated call; both go through the synchronized
        // getState.
        for (EnvUpgrade env : getState().envs) {
            final UpgradeTarget target = new UpgradeTarget();
            target.envName = env.envName;
            target.envVersion = env.envVersion;
            target.targetInterpreter = targetInterpreter;
            targets.add(target);
        }
        return startUpgradeAll(authCtx, targets);
    }

    /**
     * Runs the bulk upgrade on a fixed pool, one task per env name, and collects results in
     * completion order into the counters and the outer log.
     */
    private UpgradeResult upgradeAll(
        final AuthCtx authCtx,
        final List<EnvUpgrade> envs,
        final Map<CodeEnvVersionRef, StandardPythonInterpreter> targets,
        final DKUtils.SmartLogTailBuilder outerTail
    ) throws Exception {
        final UpgradeResult result = new UpgradeResult();
        // Nothing tracked: returns all-zero counts without creating a thread pool.
        if (envs.isEmpty()) {
            return result;
        }

        // Versions sharing an env name go into one task and run one after another, because
        // claimTrackedEnv allows only one claim per name at a time; running them in parallel would
        // leave all but one skipped.
        final Map<String, List<EnvUpgrade>> envGroups = new LinkedHashMap<>();
        for (EnvUpgrade env : envs) {
            envGroups.computeIfAbsent(env.envName, envName -> new ArrayList<>()).add(env);
        }

        // Reads the configured parallelism (default 4) and raises zero or negative values to 1.
        final int configuredParallelism = Math.max(
            1,
            DKUApp.getParams().getIntParam("dku.dss15.pysparkCodeEnvUpgrade.parallelism", 4)
        );
        // Never more threads than groups: with 3 env names and the default 4 this gives 3 threads,
        // with 10 names it gives 4.
        final int parallelism = Math.min(configuredParallelism, envGroups.size());
        final AtomicInteger threadNumber = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "dss15-pyspark-code-env-upgrade-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // The pool uses the daemon thread factory above, so its threads are named with an
        // increasing counter (…-upgrade-1, -2, …) and do not keep the JVM alive.
        final ExecutorService executor = Executors.newFixedThreadPool(parallelism, threadFactory);
        CompletionService<List<PerEnvResult>> completionService = new ExecutorCompletionService<>(executor);

        // Progress total is the number of env versions, not groups, so each per-env result below
        // advances it by one.
        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
            "Upgrading PySpark code environments",
            envs.size(),
            FutureProgressState.StateUnit.NONE
        )) {
            for (List<EnvUpgrade> envGroup : envGroups.values()) {
                // Each task returns the results for its whole group; exceptions from upgradeOne
                // other than claim failures are already turned into failed results there.
                completionService.submit(() -> {
                    List<PerEnvResult> groupResults = new ArrayList<>();
                    for (var envInGroup : envGroup) {
                        // Stops between envs once shutdownNow has interrupted the worker; an env
                        // already being upgraded is not interrupted by this check.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        // Each env gets its own log tail, which markFailed stores with a failed
                        // entry; the claim is not rejected, so a busy or no-longer-tracked env
                        // comes back as not attempted.
                        groupResults.add(upgradeOne(authCtx, envInGroup, targets.get(ref(envInGroup)), new DKUtils.SmartLogTailBuilder(), false, false));
                    }
                    return groupResults;
                });
            }

            // Takes exactly one completed future per submitted group, in whatever order they
            // finish.
            for (int i = 0; i < envGroups.size(); i++) {
                try {
                    Future<List<PerEnvResult>> completed = completionService.take();
                    for (PerEnvResult perEnvResult : completed.get()) {
                        // Not attempted means the claim failed; it is counted as skipped, logged
                        // with its reason, and gets no audit event.
                        if (!perEnvResult.attempted) {
                            result.skipped++;
                            outerTail.appendLine("Skipped code environment " + displayName(ref(perEnvResult.env)) + ": "
                                    + ExceptionUtils.getMessageWithCauses(perEnvResult.failure));
                            FutureProgress.incrementState(1);
                            continue;
                        }
                        // Audit events for bulk runs are emitted here on the collecting thread,
                        // since workers were called with emitAuditInWorker false.
                        emitUpgradeAudit(perEnvResult);
                        if (perEnvResult.success) {
                            result.succeeded++;
                        } else {
                            result.failed++;
                        }
                        FutureProgress.incrementState(1);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Exception e) {
                    // A whole group failing, for example a worker interrupted between envs, counts
                    // as a single failure and a single progress step, however many envs that group
                    // held.
                    logger.error("Unexpected failure while waiting for a DSS 15 PySpark code environment upgrade", e);
                    result.failed++;
                    FutureProgress.incrementState(1);
                }
            }
        } finally {
            // Interrupts remaining workers on every exit path, including an interrupt of this
            // thread, so no task keeps running after the future ends.
            executor.shutdownNow();
        }

        // Summary line in the future's log, e.g. "Upgrades complete: 2 succeeded, 1 failed, 0
        // skipped."
        outerTail.appendLine("Upgrades complete: " + result.succeeded + " succeeded, " + result.failed + " failed, " + result.skipped + " skipped.");
        return result;
    }

    /**
     * Upgrades one env version: claim, rewrite the descriptor for the target, rebuild the env,
     * then update the tracked state; it releases the claim only if it obtained it.
     */
    private PerEnvResult upgradeOne(
        final AuthCtx authCtx,
        final EnvUpgrade env,
        final StandardPythonInterpreter target,
        final DKUtils.SmartLogTailBuilder tailBuilder,
        final boolean rejectConcurrent,
        final boolean emitAuditInWorker
    ) throws Exception {
        final CodeEnvVersionRef envRef = ref(env);
        // The claim happens before the try/finally below, so a failed claim returns without
        // removing a name that another upgrade may still hold.
        try {
            claimTrackedEnv(envRef);
        } catch (Exception e) {
            // Single-env upgrades surface the claim error directly; bulk runs turn it into a
            // not-attempted result.
            if (rejectConcurrent) {
                throw e;
            }
            // attempted=false, success=false, with the claim exception kept as the skip reason.
            return new PerEnvResult(env, target, false, false, e);
        }
        try {
            tailBuilder.appendLine("Preparing code environment " + displayName(envRef) + " for " + target);
            prepareDesc(authCtx, env, target);
            updateEnv(authCtx, env, tailBuilder);
            // Success removes the entry from the tracked list; if it was the last one the marker
            // file is deleted.
            markSucceeded(envRef);
            final PerEnvResult result = new PerEnvResult(env, target, true, true, null);
            // Emitted here only for single-env upgrades; bulk runs emit from the collector loop,
            // so each outcome is audited exactly once.
            if (emitAuditInWorker) {
                emitUpgradeAudit(result);
            }
            return result;
        } catch (Exception e) {
            logger.error("Failed to upgrade DSS 15 PySpark code environment " + displayName(envRef), e);
            try {
                // The entry stays tracked with status FAILED, the error message with causes and
                // the log tail, so it can be retried or forgotten later.
                markFailed(envRef, ExceptionUtils.getMessageWithCauses(e), tailBuilder.get());
            } catch (Exception stateException) {
                logger.error("Failed to persist the DSS 15 PySpark upgrade failure for code environment " + displayName(envRef), stateException);
                // A failure to persist is attached to the upgrade exception rather than replacing
                // it, keeping the original cause in the returned result.
                e.addSuppressed(stateException);
            }
            final PerEnvResult result = new PerEnvResult(env, target, true, false, e);
            if (emitAuditInWorker) {
                emitUpgradeAudit(result);
            }
            return result;
        } finally {
            // Releases the name claimed by claimTrackedEnv on success and on failure alike.
            upgradesInProgress.remove(env.envName);
        }
    }

    /**
     * Rewrites the env descriptor for the chosen interpreter: automation nodes address a specific
     * version, design nodes only the env name; this must run before updateEnv.
     */
    private void prepareDesc(
        final AuthCtx authCtx,
        final EnvUpgrade env,
        final StandardPythonInterpreter target
    ) throws Exception {
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            automationCodeEnvsService.prepareDescForDSS15PySparkUpgrade(authCtx, env.envName, env.envVersion, target);
        } else {
            designCodeEnvsService.prepareDescForDSS15PySparkUpgrade(authCtx, env.envName, target);
        }
    }

    /**
     * Rebuilds the env from the descriptor written by prepareDesc, appending build output to the
     * given tail; the same node-type split as prepareDesc decides whether a version is passed.
     */
    private void updateEnv(
        final AuthCtx authCtx,
        final EnvUpgrade env,
        final DKUtils.SmartLogTailBuilder tailBuilder
    ) throws Exception {
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            automationCodeEnvsService.updateEnvAccordingToSpecForDSS15PySparkUpgrade(
                authCtx,
                env.envName,
                env.envVersion,
                tailBuilder
            );
        } else {
            designCodeEnvsService.updateEnvAccordingToSpecForDSS15PySparkUpgrade(authCtx, env.envName, tailBuilder);
        }
    }

    /**
     * Synchronized, so the tracked check and the name claim happen atomically with respect to
     * forget, markSucceeded and markFailed.
     */
    private synchronized void claimTrackedEnv(final CodeEnvVersionRef envRef) throws IOException {
        final UpgradeState state = readState();
        // Rejects refs removed by forget or by an earlier successful upgrade; entries with status
        // FAILED are still tracked and can be claimed again.
        if (state.envs.stream().noneMatch(env -> matches(env, envRef))) {
            throw new IllegalArgumentException(
                "Code environment " + displayName(envRef) + " no longer needs a DSS 15 PySpark upgrade"
            );
        }
        // Set.add returns false when the name is already present, e.g. while another version of
        // the same automation env is being upgraded.
        if (!upgradesInProgress.add(envRef.envName)) {
            throw new IllegalStateException("Code environment '" + envRef.envName + "' is already being upgraded");
        }
    }

    /**
     * Emits the success or failure audit event; deploymentMode is filled in by readState for
     * stored entries, so it is set for any entry that came from the state file.
     */
    private void emitUpgradeAudit(final PerEnvResult result) {
        if (result.success) {
            auditTrailService.generic(
                    "dss15-pyspark-code-envs-upgrade-success"
                ).with("envName", result.env.envName)
                .with("envVersion", result.env.envVersion)
                .with("deploymentMode", result.env.deploymentMode.toString())
                .with("targetPythonInterpreter", result.target.toString())
                .emit();
        } else {
            auditTrailService.failure(
                    "dss15-pyspark-code-envs-upgrade-failure", result.failure
                ).with("envName", result.env.envName)
                .with("envVersion", result.env.envVersion)
                .with("deploymentMode", result.env.deploymentMode.toString())
                .with("targetPythonInterpreter", result.target.toString())
                .emit();
        }
    }

    /**
     * Synchronous precondition used by startUpgrade, with a message worded for a ref that was
     * never tracked.
     */
    private void requireTrackedEnv(final CodeEnvVersionRef envRef) throws IOException {
        if (getState().envs.stream().noneMatch(env -> matches(env, envRef))) {
            throw new IllegalArgumentException(
                "Code environment " + displayName(envRef) + " does not need a DSS 15 PySpark upgrade"
            );
        }
    }

    /**
     * Returns the first stored entry matching the normalized ref; the message reflects that the
     * entry was present when the upgrade was requested.
     */
    private EnvUpgrade findTrackedEnv(final CodeEnvVersionRef envRef) throws IOException {
        return getState().envs.stream()
            .filter(env -> matches(env, envRef))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Code environment " + displayName(envRef) + " no longer needs a DSS 15 PySpark upgrade"
            ));
    }

    /**
     * A null target is rejected here as well, since the immutable set from Set.of does not accept
     * null lookups.
     */
    private void validateTarget(final StandardPythonInterpreter target) {
        if (!SUPPORTED_TARGETS.contains(target)) {
            throw new IllegalArgumentException("Unsupported target Python interpreter: " + target);
        }
    }

    /**
     * Drops every entry matching the ref and writes the state, which deletes the marker when the
     * list becomes empty.
     */
    private synchronized void markSucceeded(
        final CodeEnvVersionRef envRef
    ) throws IOException {
        UpgradeState state = readState();
        state.envs.removeIf(env -> matches(env, envRef));
        writeStateAndUpdateMarker(state);
    }

    /**
     * Updates the matching entry in place and rewrites the file; if the entry was forgotten
     * meanwhile, the state is rewritten unchanged.
     */
    private synchronized void markFailed(
        final CodeEnvVersionRef envRef,
        final String error,
        final SmartLogTail logTail
    ) throws IOException {
        UpgradeState state = readState();
        state.envs.stream()
            .filter(env -> matches(env, envRef))
            .findFirst()
            .ifPresent(env -> {
                env.status = Status.FAILED;
                env.error = error;
                env.logTail = logTail;
            });
        writeStateAndUpdateMarker(state);
    }

    /**
     * Builds the tracked list: collects the env names used by PySpark recipes and
     * PySpark-importing notebooks, resolves them to env versions per node type, keeps those on
     * Python 3.9 or older, and stores them.
     */
    private void scanAndStore() throws IOException {
        final Map<CodeEnvVersionRef, CodeEnvModel.CodeEnvDeploymentMode> candidates = new LinkedHashMap<>();
        final List<String> projectKeys;
        // Project keys are copied inside their own read transaction; each project is then scanned
        // in a separate transaction.
        try (Transaction t = transactionService.beginRead()) {
            projectKeys = new ArrayList<>(projectsDAO.listValidProjectKeys());
        }
        for (String projectKey : projectKeys) {
            logger.info("Scanning project " + projectKey + " for DSS 15 PySpark code environments");
            // Failures for one recipe, notebook or project are logged and skipped, so one broken
            // project never stops the whole scan.
            try (Transaction t = transactionService.beginRead()) {
                final Set<String> projectEnvNames = new HashSet<>();

                List<SerializedRecipe> recipes;
                // If listing recipes fails, notebooks of the project are still inspected.
                try {
                    recipes = recipesDAO.listUnsafe(projectKey);
                } catch (Exception e) {
                    logger.error("Failed to list recipes in project " + projectKey + " during the DSS 15 PySpark scan", e);
                    recipes = List.of();
                }
                final CodeEnvSelector selector = new CodeEnvSelector();
                for (SerializedRecipe recipe : recipes) {
                    // Only recipes of type "pyspark" count; the selector resolves the env from the
                    // recipe's envSelection, and a blank or null result is filtered out later.
                    if (!"pyspark".equals(recipe.type)) {
                        continue;
                    }
                    try {
                        final PySparkRecipeMeta.PySparkRecipeParams params = recipe.getParamsAs(PySparkRecipeMeta.PySparkRecipeParams.class);
                        // Reuses one selector for all recipes of the project.
                        projectEnvNames.add(selector.selectForRecipe(projectKey, CodeEnvModel.EnvLang.PYTHON, params.envSelection));
                    } catch (Exception e) {
                        logger.error("Failed to resolve the code environment of PySpark recipe " + recipe.name + " in project " + projectKey, e);
                    }
                }

                List<JupyterUtils.JupyterNotebookListEntry> notebooks;
                try {
                    // Notebooks are listed and loaded with the internal admin context, since the
                    // scan runs without a user.
                    notebooks = jupyterService.listUnsafe(DSSAuthCtx.internalAdminAuth(), projectKey);
                } catch (Exception e) {
                    logger.error("Failed to list notebooks in project " + projectKey + " during the DSS 15 PySpark scan", e);
                    notebooks = List.of();
                }
                for (JupyterUtils.JupyterNotebookListEntry notebookEntry : notebooks) {
                    try {
                        final JupyterUtils.NotebookSafeForWritingNew notebook = jupyterService.loadNotebook(
                            DSSAuthCtx.internalAdminAuth(),
                            projectKey,
                            notebookEntry.name,
                            true
                        );
                        // Wraps only the loaded metadata in a JSON object, the shape
                        // getCodeEnvInfoFromNotebook reads the code env settings from.
                        final JsonObject rawNotebook = new JsonObject();
                        rawNotebook.add("metadata", notebook.metadata);
                        final JupyterCodeEnvUtils.NotebookCodeEnvInfo info = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(rawNotebook);
                        // A notebook counts only if it uses a named Python env, runs without a
                        // container configuration, and at least one code cell imports pyspark.
                        if (info != null
                            && info.envLang == CodeEnvModel.EnvLang.PYTHON
                            && info.containerConf == null
                            && !StringUtils.isBlank(info.envName)
                            && notebookImportsPySpark(notebook)
                        ) {
                            projectEnvNames.add(info.envName);
                        }
                    } catch (Exception e) {
                        logger.error("Failed to inspect notebook " + notebookEntry.name + " in project " + projectKey + " during the DSS 15 PySpark scan", e);
                    }
                }

                // Automation nodes need per-project version resolution; design nodes track one
                // unversioned entry per env name.
                if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
                    resolveAutomationCandidates(projectKey, projectEnvNames, candidates);
                } else {
                    // Putting into the shared map removes duplicates, so an env used by several
                    // projects is tracked once.
                    projectEnvNames.stream()
                        .filter(StringUtils::isNotBlank)
                        .forEach(envName -> candidates.put(
                            new CodeEnvVersionRef(envName, null),
                            CodeEnvModel.CodeEnvDeploymentMode.DESIGN_MANAGED
                        ));
                }
            } catch (Exception e) {
                logger.error("Failed to scan project " + projectKey + " for DSS 15 PySpark code environments", e);
            }
        }

        logger.info("Collected " + candidates.size() + " code environment versions from all projects for DSS 15 PySpark scan");

        // Keeps only candidates whose descriptor names an interpreter at or below Python 3.9; a
        // candidate with no interpreter set is not tracked.
        final List<EnvUpgrade> affected = new ArrayList<>();
        for (Map.Entry<CodeEnvVersionRef, CodeEnvModel.CodeEnvDeploymentMode> candidate : candidates.entrySet()) {
            CodeEnvVersionRef envRef = candidate.getKey();
            try {
                final CodeEnvModel.PythonEnvDesc desc = getCandidateDesc(envRef);
                // Descriptors that cannot be loaded, or design envs that are not DESIGN_MANAGED,
                // throw in getCandidateDesc and are skipped by the catch below.
                if (desc.pythonInterpreter != null
                    && desc.pythonInterpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON39)
                ) {
                    affected.add(new EnvUpgrade(envRef.envName, envRef.envVersion, candidate.getValue()));
                }
            } catch (Exception e) {
                logger.error("Skipping invalid or missing code environment " + displayName(envRef) + " during the DSS 15 PySpark scan", e);
            }
        }

        logger.info("Found " + affected.size() + " code environment versions that need a DSS 15 PySpark upgrade");

        // Sort so that the stored state has a deterministic order.
        affected.sort(Comparator.comparing((EnvUpgrade env) -> env.envName)
            .thenComparing(env -> env.envVersion, Comparator.nullsFirst(Comparator.naturalOrder())));
        // A fresh state replaces anything stored before; when nothing is affected, writing it also
        // deletes the marker, so the status becomes NOT_NEEDED.
        UpgradeState state = new UpgradeState();
        state.envs.addAll(affected);
        // Only the write needs this object's lock; the long project walk above runs without
        // holding it.
        synchronized (this) {
            writeStateAndUpdateMarker(state);
        }
        auditTrailService.generic(
            "dss15-pyspark-code-envs-scan-complete"
        ).with("codeEnvs", JSON.toJsonArray(affected))
        .emit();
        logger.info("DSS 15 PySpark code environment scan complete");
    }

    /**
     * Turns env names used in one project into candidate refs on an automation node, according to
     * each env's deployment mode.
     */
    private void resolveAutomationCandidates(
        final String projectKey,
        final Set<String> envNames,
        final Map<CodeEnvVersionRef, CodeEnvModel.CodeEnvDeploymentMode> candidates
    ) {
        // Looked up lazily, at most once per project, and only when a versioned env is present.
        String activeBundleId = null;
        for (String envName : envNames) {
            if (StringUtils.isBlank(envName)) {
                continue;
            }
            try {
                final CodeEnvModel.AutomationEnvRootDef rootDef = automationCodeEnvsAccessService.getEnvRootDef(CodeEnvModel.EnvLang.PYTHON, envName);
                // Single-version envs are tracked without a version, versioned envs at the version
                // linked to the project's active bundle, and any other mode is ignored.
                switch (rootDef.deploymentMode) {
                    case AUTOMATION_SINGLE:
                        candidates.put(new CodeEnvVersionRef(envName, null), rootDef.deploymentMode);
                        break;
                    case AUTOMATION_VERSIONED:
                        if (activeBundleId == null) {
                            activeBundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                        }
                        final CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(
                            CodeEnvModel.EnvLang.PYTHON,
                            envName,
                            projectKey,
                            activeBundleId
                        );
                        // No version linked to the active bundle means this env cannot be resolved
                        // for the project; the exception is logged and only this env is skipped.
                        if (versionRef == null) {
                            throw new CodeEnvResolutionService.CodeEnvMissingVersionException(projectKey, activeBundleId);
                        }
                        candidates.put(new CodeEnvVersionRef(envName, versionRef.envVersion), rootDef.deploymentMode);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                logger.error("Failed to resolve automation code environment " + envName + " for project " + projectKey + " during the DSS 15 PySpark scan", e);
            }
        }
    }

    /**
     * Loads the Python descriptor for a candidate; on automation nodes an absent version is passed
     * as an empty Optional.
     */
    private CodeEnvModel.PythonEnvDesc getCandidateDesc(final CodeEnvVersionRef envRef) throws IOException {
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            return (CodeEnvModel.PythonEnvDesc) AutomationNodeManagedEnvUtils.getEnvDesc(
                CodeEnvModel.EnvLang.PYTHON,
                envRef.envName,
                Optional.ofNullable(envRef.envVersion)
            );
        }
        final CodeEnvModel.PythonEnvDesc desc = (CodeEnvModel.PythonEnvDesc) designCodeEnvsAccessService.getEnvDesc(CodeEnvModel.EnvLang.PYTHON, envRef.envName);
        // Only design-managed envs are upgraded on a design node; other modes throw so the scan
        // skips them.
        if (desc.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.DESIGN_MANAGED) {
            throw new IllegalArgumentException("Code environment '" + envRef.envName + "' is not DESIGN_MANAGED");
        }
        return desc;
    }

    /**
     * Checks code cells only; markdown and raw cells are never matched even if they mention
     * pyspark.
     */
    static boolean notebookImportsPySpark(final JupyterUtils.NotebookSafeForWritingNew notebook) {
        for (JupyterUtils.CellForWriting cell : notebook.cells) {
            if (!"code".equals(cell.cell_type)) {
                continue;
            }
            // Joins the cell's source fragments with no separator and searches for the pattern
            // anywhere, so a match on any line of any code cell is enough.
            if (PYSPARK_IMPORT.matcher(String.join("", cell.source)).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key for an entry, with its version normalized like any caller-supplied version.
     */
    static CodeEnvVersionRef ref(final EnvUpgrade env) {
        return new CodeEnvVersionRef(env.envName, normalizeVersion(env.envVersion));
    }

    /**
     * Exact, null-safe comparison of name and version; both sides are expected to be normalized
     * already.
     */
    static boolean matches(final EnvUpgrade env, final CodeEnvVersionRef envRef) {
        return Objects.equals(env.envName, envRef.envName)
            && Objects.equals(env.envVersion, envRef.envVersion);
    }

    /**
     * Gives "'name'" for unversioned refs and "'name' version 'v'" otherwise, for log, audit and
     * error messages.
     */
    static String displayName(final CodeEnvVersionRef envRef) {
        return envRef.envVersion == null
            ? "'" + envRef.envName + "'"
            : "'" + envRef.envName + "' version '" + envRef.envVersion + "'";
    }

    /**
     * Trims the version and turns empty or blank values into null, e.g. " v2 " becomes "v2" and "
     * " becomes null, so all absent versions compare equal.
     */
    private static String normalizeVersion(final String envVersion) {
        return StringUtils.trimToNull(envVersion);
    }

    /**
     * Parses the state file and normalizes it; returns an empty state when either file is missing,
     * so once the marker is deleted every caller sees nothing tracked even if the file still
     * exists.
     */
    private UpgradeState readState() throws IOException {
        assert Thread.holdsLock(this);
        // Both files are required; the state file is kept after the marker is deleted, but it is
        // ignored from then on.
        if (getMarkerFile().isFile() && getStateFile().isFile()) {
            final UpgradeState state = JSON.parseFile(getStateFile(), UpgradeState.class);
            if (state.envs == null) {
                // The stored state may not contain the envs list.
                state.envs = new ArrayList<>();
            }
            // Versions are normalized in memory so matches works on entries stored with blank
            // versions; the next write persists the normalized values.
            for (EnvUpgrade env : state.envs) {
                env.envVersion = normalizeVersion(env.envVersion);
                if (env.deploymentMode == null) {
                    // Infer the deployment mode for entries stored without one.
                    if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
                        env.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.DESIGN_MANAGED;
                    } else {
                        env.deploymentMode = env.envVersion == null
                            ? CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE
                            : CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
                    }
                }
            }
            return state;
        }
        return new UpgradeState();
    }

    /**
     * Writes the whole state, creating the parent directory first, and deletes the marker once no
     * entries remain; callers must hold this object's lock.
     */
    private void writeStateAndUpdateMarker(UpgradeState state) throws IOException {
        assert Thread.holdsLock(this);

        final File stateFile = getStateFile();
        // The directory may not exist yet when the first scan writes its result.
        Files.createDirectories(stateFile.getParentFile().toPath());
        JSON.prettyToFile(state, stateFile);
        // After the last entry is upgraded or forgotten the marker goes away, which also stops
        // onApplicationEvent from scanning again at later starts.
        if (state.envs.isEmpty()) {
            Files.deleteIfExists(getMarkerFile().toPath());
        }
    }

    /**
     * Presence of this file means a PySpark code env check is required; it is only deleted here,
     * never created.
     */
    private File getMarkerFile() {
        return ApplicationConfigurator.getFile("internal", "dss15-pyspark-envs-upgrade-required.txt");
    }

    /**
     * Holds the scan result and per-entry status; its presence tells onApplicationEvent that the
     * scan already ran.
     */
    private File getStateFile() {
        return ApplicationConfigurator.getFile("internal", "dss15-pyspark-envs-upgrade.json");
    }
}
