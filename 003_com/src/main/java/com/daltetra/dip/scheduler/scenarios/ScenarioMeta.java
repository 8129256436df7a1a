/*
 * Contract for one scenario type: it names the type, gives its params class, builds a runner,
 * adjusts a scenario before save, and rejects saves the caller may not make by throwing
 * DKUSecurityException.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

public interface ScenarioMeta extends IPluginifiedHolderMeta {
    public String getType();

    public Class<? extends ScenarioParams> paramsClass();

    public ScenarioRunner buildRunner(Scenario scenario);

    public Scenario prepareForSave(AuthCtx authCtx, Scenario scenario);

    public void checkSaveSecurity(Scenario scenario, Scenario oldScenario, CodeEnvPermissionsService permissionsService, AuthCtx authCtx) throws DKUSecurityException;
}
