/*
 * Runs a process without impersonation and can move it into cgroups chosen from an auth context, a
 * project key and a cgroup process type. preStartHook receives a pid and applies the cgroup config
 * to it. It skips this when no type was given, when the context is incomplete outside the dev
 * server, or when cgroups are disabled for that combination.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.processes.AbstractCGroupHelper;
import com.daltetra.dip.security.AuthCtx;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RegularProcess extends AbstractIsolableProcess {
	private final AuthCtx authCtx;
	private final String projectKey;
	private final GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType;

	public RegularProcess(ProcessBuilder def, File runDir, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, AuthCtx authCtx, String projectKey) {
		super(def, runDir);
		this.cgrouppableProcessType = cgrouppableProcessType;
		this.authCtx = authCtx;
		this.projectKey = projectKey;
	}

	/**
	 * Leaves the cgroup type null, so preStartHook returns at once.
	 */
	public RegularProcess(ProcessBuilder def, File runDir) {
		this(def, runDir, null, null, null);
	}

    @Override
    public void preStartHook(int pid) throws IOException {
        // A null type means cgroups were never requested, so nothing is checked or logged.
        if (this.cgrouppableProcessType == null) {
            return;
        }

        // Outside the dev server, only warn (instead of failing) when the context
        // needed to resolve the cgroups is missing
        if (!ApplicationConfigurator.isDevLambdaServer() && (
                this.authCtx == null
                || this.authCtx.getAuthSource() == AuthCtx.AuthSource.NONE
                || this.projectKey == null
                || DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.UNKNOWN)) {
            logger.warn("Cannot apply cgroup type " + this.cgrouppableProcessType + " in this context");
            return;
        }

		// Reached on the dev server even when context is missing, or elsewhere only when the auth
		// context, auth source, project key and process type are all known.
		AbstractCGroupHelper cGroupHelper = AbstractCGroupHelper.getCGroupHelper(this.authCtx, this.projectKey,
				this.cgrouppableProcessType);
        // Cgroups can be switched off for this combination, in which case the pid is left where it
        // is.
        if (!cGroupHelper.isEnabled()) {
            return;
        }

		cGroupHelper.applyCGroupsConfigToProcess(pid);
	}

	private static Logger logger = Logger.getLogger("dku.process");
}
