/*
 * Hands out Python kernels for running deployment hooks, and also checks hook code compiles,
 * resolves which user runs hooks and tests whether hook settings are all at their defaults. Pre-
 * and post-deployment requests both go through acquireRunner and differ only in how long they wait
 * for a permit from the shared constrained lock. acquireRunner waits for the permit in chunks,
 * then prepares a kernel, wraps it in a protocol and returns a runner that holds the permit. On
 * any failure the permit is released here; on success it passes to the runner. Timeouts and the
 * total kernel cap are read once, in the constructor.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.daltetra.dip.dataflow.kernel.master.locking.ConstrainedLock;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.recipes.code.python.PythonRecipeStatusComputerBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeploymentHooksService {
    public static final String KERNEL_MAX_PER_INFRA = "dku.deployer.hooks.kernels.defaultMaxPerInfra";
    public static final int KERNEL_DEFAULT_MAX_PER_INFRA = 3;
    /**
     * Total kernel cap, passed to the run limiter in the constructor; default 100.
     */
    public static final String KERNEL_MAX_TOTAL = "dku.deployer.hooks.kernels.maxTotal";
    public static final int KERNEL_DEFAULT_MAX_TOTAL = 100;
    /**
     * Minutes handed to each runner as its execution timeout.
     */
    public static final String EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY = "dku.deployer.hooks.execute.timeoutMn";
    private static final int EXECUTION_DEFAULT_TIMEOUT_MINUTES = 30;
    /**
     * Seconds; the constructor turns this into preKernelWaitTimeoutMs (default 10 s).
     */
    public static final String PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY = "dku.deployer.hooks.kernels.preKernelWaitTimeoutSeconds";
    private static final int PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS = 10;
    /**
     * Seconds; the constructor turns this into postKernelWaitTimeoutMs (default 60 s).
     */
    public static final String POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY = "dku.deployer.hooks.kernels.postKernelWaitTimeoutSeconds";
    private static final int POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS = 60;
    /**
     * Upper bound for one await call, so a long wait is logged about every 10 s instead of
     * blocking silently.
     */
    private static final long WAITING_CHUNKS_DURATION_MS = 10000L;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.hooks.service");

    @Autowired
    private UsersService usersService;

    /**
     * These three are fixed at construction, so later changes to the params do not reach this
     * instance.
     */
    private final int executionTimeoutMinutes;
    private final long preKernelWaitTimeoutMs;
    private final long postKernelWaitTimeoutMs;

    /**
     * One lock shared by every acquireRunner call, so all hook kernels compete for the same
     * permits.
     */
    ConstrainedLock<DeploymentHooksRunRequest> deploymentHookConstrainedLock = new ConstrainedLock<>();

    public DeploymentHooksService() {
        Params params = DKUApp.getParams();
        int kernelMaxTotal = params.getIntParam(KERNEL_MAX_TOTAL, KERNEL_DEFAULT_MAX_TOTAL);
        executionTimeoutMinutes = params.getIntParam(EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY, EXECUTION_DEFAULT_TIMEOUT_MINUTES);
        // Multiplying by 1000L keeps the arithmetic in long, so a large seconds value cannot
        // overflow int; 10 s gives 10000 ms.
        preKernelWaitTimeoutMs = 1000L * params.getIntParam(PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY, PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS);
        postKernelWaitTimeoutMs = 1000L * params.getIntParam(POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY, POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS);

        deploymentHookConstrainedLock.setPrioritizationStrategy(new BalancedPrioritizationStrategy<DeploymentHooksRunRequest>(10));
        // The run limiter gets only the total cap; no per-infra value is passed here.
        deploymentHookConstrainedLock.setSchedulingConstraintPolicy(new DeploymentHooksRunLimiter(kernelMaxTotal));
    }

    public static void registerAdapters() {
        DeploymentHookResult.registerJsonAdapters();
    }

    /**
     * Uses the shorter pre-deployment wait budget.
     */
    public DeploymentHooksRunner acquirePreDeploymentRunner(DSSAuthCtx user, AbstractDeploymentInfra infra) throws InterruptedException, CodedException, IOException, DKUSecurityException {
        return acquireRunner(user, infra, preKernelWaitTimeoutMs);
    }

    /**
     * Uses the longer post-deployment wait budget.
     */
    public DeploymentHooksRunner acquirePostDeploymentRunner(DSSAuthCtx user, AbstractDeploymentInfra infra) throws InterruptedException, CodedException, IOException, DKUSecurityException {
        return acquireRunner(user, infra, postKernelWaitTimeoutMs);
    }

    private DeploymentHooksRunner acquireRunner(DSSAuthCtx user, AbstractDeploymentInfra infra, long waitTimeoutMs) throws InterruptedException, CodedException, IOException, DKUSecurityException {
        logger.infoV("Requesting a permit to create a deployment hook kernel for infra %s, will wait at most %d ms", infra.id, waitTimeoutMs);
        DeploymentHooksRunRequest request = new DeploymentHooksRunRequest(infra);
        Permit<DeploymentHooksRunRequest> permit = deploymentHookConstrainedLock.newPermit(request);

        // First chunk is the smaller of the budget and 10000 ms: the pre default of 10000 ms gives
        // one chunk, the post default of 60000 ms starts with 10000.
        long timeout = Math.min(waitTimeoutMs, WAITING_CHUNKS_DURATION_MS);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // From here on the permit must be released on every failure path.
        permit.acquire();
        PermitStatus result;
        long elapsed;
        try {
            do {
                result = permit.await(timeout);
                elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);

                // Remaining budget for the next chunk. With 60000 ms, after about 10000 ms elapsed
                // the next chunk is min(50000, 10000) = 10000; near 60000 ms it drops to zero or
                // below and the loop stops.
                timeout = Math.min(waitTimeoutMs - elapsed, WAITING_CHUNKS_DURATION_MS);
                // Keep waiting only while still WAITING and budget remains; any other state, or a
                // spent budget, stops the stopwatch and ends the loop.
                if (PermitStatus.PermitState.WAITING.equals(result.getState()) && timeout > 0) {
                    String waitReason = permit.getWaitReason();
                    logger.infoV("Could not get a permit for a deployment hook kernel for infra %s after %d ms. Will continue to wait %d ms and check. Reason was: %s", infra.id, elapsed, timeout, waitReason);
                } else {
                    stopwatch.stop();
                }
            } while (stopwatch.isRunning());
        } catch (Exception e) {
            // Releases the permit before rethrowing, for example on InterruptedException from
            // await, so an interrupted wait does not keep a slot.
            permit.release();
            throw e;
        }

        // WAITING after the loop means the budget ran out. Any other state goes on to kernel
        // creation.
        if (PermitStatus.PermitState.WAITING.equals(result.getState())) {
            String waitReason = permit.getWaitReason();
            logger.errorV("Could not get a permit for a deployment hook kernel for infra %s after %d ms. Reason was: %s", infra.id, elapsed, waitReason);
            permit.release();
            throw new RuntimeException(waitReason);
        }

        logger.infoV("Waited %d ms before acquiring a permit for a deployment hook kernel", elapsed);
        // Restarted so the runner's stopwatch counts from kernel creation, not including the time
        // spent waiting.
        stopwatch.reset().start();

        logger.infoV("Creating deployment hook kernel for user %s and code env %s", user, infra.deploymentHookSettings.hookCodeEnvName );

        // If kernel preparation fails the catch releases the permit; if it succeeds the runner now
        // owns the permit and must release it.
        try {
            SimplePythonKernel kernel =
                    SimplePythonKernelFactory.prepareKernel(user,
                            "deploymentHooks",
                            GeneralSettingsDAO.CGrouppableProcessType.DEPLOYMENT_HOOK,
                            infra.deploymentHookSettings.hookCodeEnvName,
                            "daltetra.deployer.hooks.server",
                            true,
                            null,
                            null,
                            "deployment_hooks",
                            "deployment_hooks-");
            DeploymentHooksKernelProtocol protocol = new DeploymentHooksKernelProtocol(kernel);
            return new DeploymentHooksRunner(protocol, executionTimeoutMinutes, permit, stopwatch);
        } catch (Exception e) {
            permit.release();
            throw e;
        }
    }



    /**
     * Only DeploymentHook entries, which carry inline code, are compiled; other hook kinds are
     * skipped. Each hook's messages get code positions and a prefix with the hook's name before
     * merging, so one result can tell hooks apart. Both hook lists must be non-null here.
     */
    public InfoMessages checkPythonCompile(AbstractDeploymentInfra infra) throws Exception {
        InfoMessages messages = new InfoMessages();
        for (AbstractDeploymentHook hook : infra.deploymentHookSettings.preDeploymentHooks) {
            if (hook instanceof DeploymentHook) {
                DeploymentHook inlineHook = (DeploymentHook) hook;
                InfoMessages hookMessages = new InfoMessages();
                PythonRecipeStatusComputerBase.checkPythonCompile(hookMessages, inlineHook.code, infra.deploymentHookSettings.hookCodeEnvName, null);
                hookMessages.addCodePositionToDetails();
                hookMessages.prefixMessageDetails(String.format("For pre deployment hook \"%s\" - ", inlineHook.name));
                messages.mergeFrom(hookMessages);
            }
        }
        for (AbstractDeploymentHook hook : infra.deploymentHookSettings.postDeploymentHooks) {
            if (hook instanceof DeploymentHook) {
                DeploymentHook inlineHook = (DeploymentHook) hook;
                InfoMessages hookMessages = new InfoMessages();
                PythonRecipeStatusComputerBase.checkPythonCompile(hookMessages, inlineHook.code, infra.deploymentHookSettings.hookCodeEnvName, null);
                hookMessages.addCodePositionToDetails();
                hookMessages.prefixMessageDetails(String.format("For post deployment hook \"%s\" - ", inlineHook.name));
                messages.mergeFrom(hookMessages);
            }
        }
        return messages;
    }

    /**
     * Check that the code of a deployment hook compiles.
     * @param user the user on which we check. Will be used to check he can write unsafe code.
     * @param code the hook code to check.
     * @param codeEnvName the code env to use for the check.
     * @return an InfoMessages containing compilation warnings or errors.
     */
    public InfoMessages checkCodeCompiles_NT_Check(AuthCtx user, String code, String codeEnvName) throws Exception {
        // Runs outside any transaction, the opposite of getHooksRunningUser_Check. The permission
        // check comes before any compilation.
        TransactionContext.assertNoAttachedTransaction();
        user.failIfNoSafeCode("validate deployment hook code");
        InfoMessages messages = new InfoMessages();
        PythonRecipeStatusComputerBase.checkPythonCompile(messages, code, codeEnvName, null);
        return messages;
    }

    /**
     * Picks the hooks user. With runHooksAsUser empty, the caller's context is cast to DSSAuthCtx
     * and a non-DSS context throws ClassCastException. Otherwise the named user is looked up by
     * login. Either user must pass the safe-code check, and the failure message says whose
     * permission is missing.
     */
    public DSSAuthCtx getHooksRunningUser_Check(AuthCtx authCtx, AbstractDeploymentInfra infra) throws IOException, UnauthorizedException {
        // This is an internal method, it SHOULD never be called outside a API deployer transaction.
        // So we can be pretty strict here and check if there is an attached transaction.
        TransactionContext.assertAttachedTransaction();

        DSSAuthCtx dssAuthCtx;
        String failMsg;
        // isEmpty is true for both null and "".
        if (StringUtils.isEmpty(infra.deploymentHookSettings.runHooksAsUser)) {
            dssAuthCtx = (DSSAuthCtx) authCtx;
            failMsg = "deployment hooks are defined on this infrastructure, so you need the permission to run code. Aborting deployment. Please contact your administrator.";
        } else {
            dssAuthCtx = DSSAuthCtx.forUserLogin(usersService.getInternalMandatoryUnsafe(infra.deploymentHookSettings.runHooksAsUser));
            failMsg = "deployment hooks are defined on this infrastructure, and the user specified to run them does not have the permission to run code. Aborting deployment. Please contact your administrator.";
        }
        dssAuthCtx.failIfNoSafeCode(failMsg);
        return dssAuthCtx;
    }

    public boolean hookSettingAreEmpty(AbstractDeploymentInfra deploymentInfra){
        // True only if both hook lists are null or empty, code env and run-as user are null or
        // empty, and maxHooksKernels is the default; setting just a code env name makes it false.
        return ListUtils.emptyIfNull(deploymentInfra.deploymentHookSettings.preDeploymentHooks).isEmpty() &&
                ListUtils.emptyIfNull(deploymentInfra.deploymentHookSettings.postDeploymentHooks).isEmpty() &&
                StringUtils.isEmpty(deploymentInfra.deploymentHookSettings.hookCodeEnvName) &&
                StringUtils.isEmpty(deploymentInfra.deploymentHookSettings.runHooksAsUser) &&
                deploymentInfra.deploymentHookSettings.maxHooksKernels == AbstractDeploymentInfra.DeploymentHookSettings.DEFAULT_MAX_HOOKS_KERNELS;

    }

}
