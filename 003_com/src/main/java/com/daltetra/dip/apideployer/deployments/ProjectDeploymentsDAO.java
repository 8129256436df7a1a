package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

/**
 * Spring service that stores project deployments as files.
 */
@Service
public class ProjectDeploymentsDAO extends FileBasedDeploymentsDAO<ProjectDeployment> {

	@Override
	protected String getType() {
		return "Project deployment";
	}

	@Override
	public Class<ProjectDeployment> getDeploymentClass() {
		return ProjectDeployment.class;
	}

	@Override
	protected RelFile deploymentsDir() {
		// Deployment files live in this relative folder, project-deployer/deployments.
		return new RelFile("project-deployer", "deployments");
	}

}
