/*
 * Stores API service deployments as files through the generic file-based DAO. It supplies the
 * deployment class, a type label, and the relative directory that holds the deployment files.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.common.deployments.FileBasedDeploymentsDAO;
import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

@Service
public class APIServiceDeploymentsDAO extends FileBasedDeploymentsDAO<AbstractAPIServiceDeployment> {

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
        // The path is relative, and it is resolved by the base DAO.
        return new RelFile("api-deployer", "deployments");
    }

}
