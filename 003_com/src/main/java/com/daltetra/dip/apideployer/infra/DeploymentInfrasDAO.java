/*
 * Contract for deployment infrastructure storage: the global DAO lookups plus a save that may fail
 * with IOException.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.dao.IGlobalDAO;

import java.io.IOException;

public interface DeploymentInfrasDAO extends IGlobalDAO<AbstractDeploymentInfra> {

    void save(AbstractDeploymentInfra deploymentInfra) throws IOException;
}
