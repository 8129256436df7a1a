/*
 * Keeps project deployments as files under project-deployer/deployments. It reuses the generic
 * file-based deployments DAO with AbstractProjectDeployment as the stored class and "Project
 * deployment" as its type label. As a Spring service, it is created and injected by the container.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.dip.deployer.common.deployments.FileBasedDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

@Service
public class ProjectDeploymentsDAO extends FileBasedDeploymentsDAO<AbstractProjectDeployment> {

    @Override
    protected String getType() {
        return "Project deployment";
    }

    @Override
    public Class<AbstractProjectDeployment> getDeploymentClass() {
        return AbstractProjectDeployment.class;
    }

    @Override
    protected RelFile deploymentsDir() {
        return new RelFile("project-deployer", "deployments");
    }
}
