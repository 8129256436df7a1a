package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.utils.SmartLogTail;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
FullDeploymentUpdate is a DeploymentUpdate which holds directly the logs associated with the update
in memory. The use of logs in it has been dissociated from that of DeploymentUpdate to ensure
memory is used only when useful.
 */
public class FullDeploymentUpdate extends DeploymentUpdate {
	protected @Nullable SmartLogTail logs;
	protected @Nullable AbstractDeploymentHeavyStatus heavyStatus;

	// only used for json conversion
	private FullDeploymentUpdate() {
		super();
	}

	public FullDeploymentUpdate(DeploymentUpdate other, List<String> logs, @Nullable AbstractDeploymentHeavyStatus heavyStatus) {
		// Copies the light update's fields first, then adds the logs and heavy status held only by
		// the full variant.
		super(other);
		setLogs(logs);
		this.heavyStatus = heavyStatus;
	}

	/**
	 * The status computer is chosen per call from the dku.deployer.log4jStatus.enabled param,
	 * false by default. Lines are appended in list order, and logs must not be null.
	 */
	private void setLogs(@NonNull List<String> logs) {
		SmartLogTail smartLogTail;
		if (DKUApp.getParams().getBoolParam("dku.deployer.log4jStatus.enabled", false)) {
			smartLogTail = new SmartLogTail(SmartLogTail.log4jStatusComputer());
		} else {
			smartLogTail = new SmartLogTail();
		}

		for (String log : logs) {
			smartLogTail.appendLine(log);
		}
		this.logs = smartLogTail;
	}

	@Override
	public FullDeploymentUpdate withoutAdminInfo() {
		// Also drops the in-memory logs on this same instance. heavyStatus is kept.
		super.withoutAdminInfo();
		this.logs = null;
		return this;
	}

}
