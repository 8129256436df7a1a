/*
 * Reads project deployment infrastructures stored as files under project-deployer/infras and
 * exposes them as a Spring service on top of the files-based infra DAO. Each infra is read as its
 * abstract type and gets its id from the lookup.
 */
package com.daltetra.dip.deployer.projectdeployer.infra;

import com.daltetra.dip.deployer.common.infra.FilesBasedDeploymentInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class AutomationNodeInfrasDAO extends FilesBasedDeploymentInfrasDAO<AbstractProjectDeploymentInfra> {

	/**
	 * Serves both as the root of the infras directory and as the type subdirectory string.
	 */
	public static final String PROJECT_DEPLOYER = "project-deployer";

	@Override
	protected AbstractProjectDeploymentInfra readDeploymentInfra(TransactionRef tr, RelFile file, boolean unsafe, String id) throws IOException {
		AbstractProjectDeploymentInfra di;
		// The unsafe flag only picks readObjectUnsafe over readObject; both read the abstract
		// infra type.
		if (unsafe) {
			di = (AbstractProjectDeploymentInfra) tr.readObjectUnsafe(file, AbstractProjectDeploymentInfra.class);
		} else {
			di = (AbstractProjectDeploymentInfra) tr.readObject(file, AbstractProjectDeploymentInfra.class);
		}
		// The id comes from the argument rather than the file content, so a loaded infra always
		// carries the id it was requested by.
		di.id = id;
		return di;
	}

	@Override
	protected String getType() {
		return "Automation node deployment infrastructure";
	}

	@Override
	protected RelFile deploymentInfrasDir() {
		return new RelFile(PROJECT_DEPLOYER, "infras");
	}

	@Override
	public String getTypeSubdirectoryString() {
		return PROJECT_DEPLOYER;
	}
}
