package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.daltetra.dip.dataflow.kernel.master.locking.ConstrainedLock;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentHook;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHook;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHookResult;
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

/**
 * This service allows to execute the pre- or post-deployment hooks of a deployment infra.
 * These hooks are executed in a {@link com.daltetra.dip.io.SimplePythonKernel}.
 * <p>
 * In order to manage multithreading and parallelism issues, kernels are launched through a
 * {@link ConstrainedLock} of {@link DeploymentHooksRunRequest} instances.
 */
@Service
public class DeploymentHooksService {

    public static final String KERNEL_MAX_PER_INFRA = "dku.deployer.hooks.kernels.defaultMaxPerInfra";
    // maximum number of kernels running at the same time for the same deployment infrastructure
    public static final int KERNEL_DEFAULT_MAX_PER_INFRA = 3;

    public static final String KERNEL_MAX_TOTAL = "dku.deployer.hooks.kernels.maxTotal";
    // maximum number of kernels running at the same time for all infrastructures
    public static final int KERNEL_DEFAULT_MAX_TOTAL = 100;

    public static final String EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY = "dku.deployer.hooks.execute.timeoutMn";
    private static final int EXECUTION_DEFAULT_TIMEOUT_MINUTES = 30;

    public static final String PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY = "dku.deployer.hooks.kernels.preKernelWaitTimeoutSeconds";
    private static final int PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS = 10;

    public static final String POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY = "dku.deployer.hooks.kernels.postKernelWaitTimeoutSeconds";
    private static final int POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS = 60;

    private static final long WAITING_CHUNKS_DURATION_MS = 10 * 1000;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.hooks.service");

    @Autowired
    private UsersService usersService;
    
    /**
     * All limits are read once in the constructor, so later changes to these params are not seen
     * by this instance.
     */
    private final int executionTimeoutMinutes;
    private final long preKernelWaitTimeoutMs;
    private final long postKernelWaitTimeoutMs;

    /**
     * One lock for the whole service, so every acquireRunner call competes for the same kernel
     * slots.
     */
    ConstrainedLock<DeploymentHooksRunRequest> deploymentHookConstrainedLock = new ConstrainedLock<>();

    public DeploymentHooksService() {
        Params p = DKUApp.getParams();

        int kernelMaxTotal = p.getIntParam(KERNEL_MAX_TOTAL, KERNEL_DEFAULT_MAX_TOTAL);
        this.executionTimeoutMinutes = p.getIntParam(EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY, EXECUTION_DEFAULT_TIMEOUT_MINUTES);
        // Seconds are multiplied by a long 1000L so large settings cannot overflow int, e.g. 10 s
        // gives 10000 ms.
        this.preKernelWaitTimeoutMs = 1000L * p.getIntParam(PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY, PRE_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS);
        this.postKernelWaitTimeoutMs = 1000L * p.getIntParam(POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS_CONFIG_KEY, POST_DEPLOYMENT_HOOKS_WAIT_TIMEOUT_SECONDS);

        deploymentHookConstrainedLock.setPrioritizationStrategy(new BalancedPrioritizationStrategy<>(10));
        // The limiter gets the overall cap, 100 kernels unless overridden by KERNEL_MAX_TOTAL.
        deploymentHookConstrainedLock.setSchedulingConstraintPolicy(new DeploymentHooksRunLimiter(kernelMaxTotal));
    }

    public static void registerAdapters() {
        DeploymentHookResult.registerJsonAdapters();
    }

    /**
     * This method acquires a runner for a deployment infrastructure and orchestrates Python kernel creation to
     * ensure that the kernel can be acquired in a reasonable time.
     * - If the permit is acquired within the allowed wait time, a kernel is created and a runner is returned to the caller.
     * - If not, the permit is released and an exception is thrown.
     *
     * @param user      the user requesting to acquire the runner
     * @param infra     the infrastructure for which the kernel will be created
     * @param preHooks  true if the kernel should be acquired for running the pre-deployment hooks, false for the post-deployment hooks
     * @return the created runner
     * @throws InterruptedException if the wait is interrupted
     * @throws IOException if an error prevents from communicating with the kernel
     * @throws CodedException if an error occurs while creating the runner
     * @throws DKUSecurityException if a security error prevents from executing the code
     */
    public DeploymentHooksRunner acquireRunner(DSSAuthCtx user, AbstractDeploymentInfra infra, boolean preHooks)
            throws InterruptedException, CodedException, IOException, DKUSecurityException {
        long waitTimeoutMs = preHooks ? preKernelWaitTimeoutMs : postKernelWaitTimeoutMs;
        logger.infoV("Requesting a permit to create a deployment hook kernel for infra %s, will wait at most %d ms",
                infra.id,
                waitTimeoutMs);
        DeploymentHooksRunRequest request = new DeploymentHooksRunRequest(infra);
        Permit<DeploymentHooksRunRequest> permit = deploymentHookConstrainedLock.newPermit(request);

        // The wait is split into chunks of at most WAITING_CHUNKS_DURATION_MS so progress and the
        // wait reason get logged between awaits. With the defaults, post-hooks wait up to six
        // chunks of 10 s (60 s), and pre-hooks wait a single 10 s chunk.
        long timeout = Math.min(waitTimeoutMs, WAITING_CHUNKS_DURATION_MS);
        Stopwatch stopwatch = Stopwatch.createStarted();

        // From here on, the permit must be released on every path that does not hand it to a
        // runner.
        permit.acquire();
        PermitStatus result;
        long elapsed;

        // Each pass recomputes the remaining budget. The loop ends when the state is no longer
        // WAITING or when the budget is spent (timeout <= 0). Stopping the stopwatch is what ends
        // the loop; elapsed keeps the value measured after the last await.
        try {
            do {
                result = permit.await(timeout);
                elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                timeout = Math.min(waitTimeoutMs - elapsed, WAITING_CHUNKS_DURATION_MS);
                if(PermitStatus.PermitState.WAITING.equals(result.getState()) && timeout > 0) {
                    String waitReason = permit.getWaitReason();
                    logger.infoV("Could not get a permit for a deployment hook kernel for infra %s after %d ms. Will continue to wait %d ms and check. Reason was: %s",
                            infra.id,
                            elapsed,
                            timeout,
                            waitReason);
                } else {
                    // we exit the loop also when we have the permit
                    stopwatch.stop();
                }
            } while (stopwatch.isRunning());
        } catch (Exception e) {
            permit.release();
            throw e;
        }
        // Only a state still WAITING counts as failure; any other state goes on to kernel
        // creation. The permit is released before throwing so this request does not keep its place
        // in the lock.
        if(PermitStatus.PermitState.WAITING.equals(result.getState())) {
            String waitReason = permit.getWaitReason();
            logger.errorV("Could not get a permit for a deployment hook kernel for infra %s after %d ms. Reason was: %s",
                    infra.id,
                    elapsed,
                    waitReason);
            permit.release();

            throw new RuntimeException(waitReason); 
        }
        logger.infoV("Waited %d ms before acquiring a permit for a deployment hook kernel", elapsed);

        // The same stopwatch is restarted and passed to the runner. From here it measures time
        // since the permit was obtained, not the time spent waiting.
        stopwatch.reset().start();
        logger.infoV("Creating deployment hook kernel for user %s and code env %s", user,
                infra.deploymentHookSettings.hookCodeEnvName);

        // If the runner cannot be created, the permit is released here.
        // Otherwise the runner is responsible for releasing the permit when its life cycle ends.
        try {
            SimplePythonKernel kernel = SimplePythonKernelFactory.builder(user, "deployment_hooks")
                    .projectKey("deploymentHooks")
                    .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.DEPLOYMENT_HOOK)
                    .pythonPackage("daltetra.deployer.hooks.server")
                    .envName(infra.deploymentHookSettings.hookCodeEnvName)
                    .impersonateKernel()
                    .build();

            DeploymentHooksKernelProtocol protocol = new DeploymentHooksKernelProtocol(kernel);

            return new DeploymentHooksRunner(
                    protocol, this.executionTimeoutMinutes, permit, stopwatch
            );
        } catch (Throwable t) {
            // Throwable covers unchecked exceptions and errors too, so a failed kernel or protocol
            // creation never keeps the permit. The rethrow keeps the original exception type.
            permit.release();
            throw t;
        }
    }

    /**
     * Only inline DeploymentHook entries are compiled; other hook types are skipped. Both hook
     * lists must be non-null, since they are iterated directly.
     */
    public InfoMessage.InfoMessages checkPythonCompile(AbstractDeploymentInfra infra) throws Exception {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        for (AbstractDeploymentHook hook : infra.deploymentHookSettings.preDeploymentHooks) {
            if (hook instanceof DeploymentHook) {
                DeploymentHook inlineHook = (DeploymentHook) hook;
                // Each hook gets its own message set so the prefix names only that hook before the
                // messages are merged.
                InfoMessage.InfoMessages hookMessages = new InfoMessage.InfoMessages();
                PythonRecipeStatusComputerBase.checkPythonCompile(hookMessages, inlineHook.code, infra.deploymentHookSettings.hookCodeEnvName, null);
                hookMessages.addCodePositionToDetails();
                hookMessages.prefixMessageDetails(String.format("For pre deployment hook \"%s\" - ", inlineHook.name));
                messages.mergeFrom(hookMessages);
            }
        }
        for (AbstractDeploymentHook hook : infra.deploymentHookSettings.postDeploymentHooks) {
            if (hook instanceof DeploymentHook) {
                DeploymentHook inlineHook = (DeploymentHook) hook;
                InfoMessage.InfoMessages hookMessages = new InfoMessage.InfoMessages();
                PythonRecipeStatusComputerBase.checkPythonCompile(hookMessages, inlineHook.code, infra.deploymentHookSettings.hookCodeEnvName,  null);
                hookMessages.addCodePositionToDetails();
                hookMessages.prefixMessageDetails(String.format("For post deployment hook \"%s\" - ", inlineHook.name));
                messages.mergeFrom(hookMessages);
            }
        }
        return messages;
    }

    /**
     * Checks that the given hook code compiles.
     *
     * Must be called without an attached transaction.
     */
    public InfoMessage.InfoMessages checkCodeCompiles_NT_Check(AuthCtx user, String code, String codeEnvName) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        // The permission check comes before any user code is compiled.
        user.failIfNoSafeCode("validate deployment hook code");
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        PythonRecipeStatusComputerBase.checkPythonCompile(messages, code, codeEnvName,  null);
        return messages;
    }

    /**
     * This method returns the user to be used to run the hooks according to the value of settings stored for the
     * given deployment infrastructure. If there is no user to run the hooks, then the provided current user is returned.
     *
     * Methods that call this method have to own an attached transaction to be able to read the users.
     *
     * This method returns a user allowed to run code, and it throws an exception in any other case.
     *
     * @param currentUser the current user (which may need to be returned)
     * @param infra the infrastructure for which we need the hook user
     * @return the provided user or the hook user, depending on the infrastructure settings
     */
    public DSSAuthCtx getHooksRunningUser_Check(AuthCtx currentUser, AbstractDeploymentInfra infra) throws IOException, UnauthorizedException {
        TransactionContext.assertAttachedTransaction();
        DSSAuthCtx hooksRunningUser;
        String failMsg;
        // isEmpty treats null and "" alike. A whitespace-only user name is not empty and goes to
        // the user lookup.
        if(StringUtils.isEmpty(infra.deploymentHookSettings.runHooksAsUser)) {
            // currentUser must actually be a DSSAuthCtx here, or the cast throws
            // ClassCastException.
            hooksRunningUser = (DSSAuthCtx) currentUser;
            failMsg = "deployment hooks are defined on this infrastructure, so you need the permission to run code. Aborting deployment. Please contact your administrator." ;
        } else {
            // Reading the configured user is why this method needs an attached transaction.
            hooksRunningUser = DSSAuthCtx.forUserLogin(usersService.getInternalMandatoryUnsafe(infra.deploymentHookSettings.runHooksAsUser));
            failMsg = "deployment hooks are defined on this infrastructure, and the user specified to run them does not have the permission to run code. Aborting deployment. Please contact your administrator.";
        }
        // Both branches end in the same check. Only the message differs, telling whether the
        // current or the configured user lacks the permission.
        hooksRunningUser.failIfNoSafeCode(failMsg);

        return hooksRunningUser;
    }

    /**
     * True only when every hook setting is at its default. A null list counts as empty, a null
     * string counts as "", and maxHooksKernels must equal DEFAULT_MAX_HOOKS_KERNELS.
     */
    public boolean hookSettingAreEmpty(AbstractDeploymentInfra deploymentInfra) {
        return ListUtils.emptyIfNull(deploymentInfra.deploymentHookSettings.preDeploymentHooks).isEmpty() &&
                ListUtils.emptyIfNull(deploymentInfra.deploymentHookSettings.postDeploymentHooks).isEmpty() &&
                StringUtils.isEmpty(deploymentInfra.deploymentHookSettings.hookCodeEnvName) &&
                StringUtils.isEmpty(deploymentInfra.deploymentHookSettings.runHooksAsUser) &&
                (deploymentInfra.deploymentHookSettings.maxHooksKernels == AbstractDeploymentInfra.DeploymentHookSettings.DEFAULT_MAX_HOOKS_KERNELS);
    }
    
}
