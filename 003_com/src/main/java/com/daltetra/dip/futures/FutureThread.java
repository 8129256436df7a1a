/*
 * Base for futures that run backend code in this process. It holds the owning auth context and,
 * when setScenarioRun has been called, a scenario run, a step run and the shared context that
 * preExecute writes them into, so the future's code sees its scenario. clearScenarioRunContext
 * removes both from that context afterwards. Without setScenarioRun, preExecute and
 * clearScenarioRunContext do nothing.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * A Thread that runs the execution of a future (backend code)
 */
public abstract class FutureThread<T> extends FutureThreadBase<T> {

    protected final DSSAuthCtx owner;

    // scenario run context
    private ScenarioRun scenarioRun;
    private StepRun stepRun;

    private ScenarioRunContext scenarioRunContext;

    public FutureThread(DSSAuthCtx owner) {
        this(owner, null);
    }

    public FutureThread(DSSAuthCtx owner, String jobIdPrefix) {
        super(null, jobIdPrefix);
        this.owner = owner;
    }


    public DSSAuthCtx getOwner() {
        return owner;
    }

    public String getOwnerIdentifier() {
        // Throws NullPointerException if the thread was built with a null owner.
        return owner.getIdentifier();
    }

    @Override
    public Integer getUsedFekPort() {
        // Only a process running as an FEK reports its own port; anywhere else the future is not
        // tied to an FEK port and null is returned.
        if ( RemoteRunNetworkingUtils.getServerKind() == MainLoggingConfigurator.ProcessType.FEK) {
            return RemoteRunNetworkingUtils.getServerPort();
        } else {
            return null;
        }
    }

    public void setScenarioRun(ScenarioRun scenarioRun, StepRun stepRun, ScenarioRunContext scenarioRunContext) {
        this.scenarioRun = scenarioRun;
        this.stepRun = stepRun;
        this.scenarioRunContext = scenarioRunContext;
    }

    public void clearScenarioRunContext() {
        // Clears both the scenario run and the step run from the shared context; whatever it held
        // before preExecute is not restored.
        if (scenarioRunContext != null) {
            scenarioRunContext.clearScenarioRun();
            scenarioRunContext.clearStepRun();
        }
    }

    @Override
    public void preExecute() {
        // set thread context if future thread has run from a scenario
        if (scenarioRunContext != null) {
            scenarioRunContext.setScenarioRun(scenarioRun);
            scenarioRunContext.setStepRun(stepRun);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures");
}
