/*
 * Fills in the three settings the generic file-based deployment store needs for API service
 * deployments: a label, the class to load, and the storage directory.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

@Service
public class APIServiceDeploymentsDAO extends FileBasedDeploymentsDAO<AbstractAPIServiceDeployment>{

	@Override
	protected String getType() {
		return "API node deployment";
	}

	@Override
	public Class<AbstractAPIServiceDeployment> getDeploymentClass() {
		return AbstractAPIServiceDeployment.class;
	}

	@Override
	protected RelFile deploymentsDir() {
		// Relative path api-deployer/deployments.
		return new RelFile("api-deployer", "deployments");
	}
	
}
