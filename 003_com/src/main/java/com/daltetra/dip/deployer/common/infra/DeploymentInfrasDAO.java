/*
 * Storage contract for one infrastructure kind, adding save, delete by id and a type subdirectory
 * name to the global DAO reads.
 */
package com.daltetra.dip.deployer.common.infra;

import com.daltetra.dip.dao.IGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

import java.io.IOException;

public interface DeploymentInfrasDAO<T extends AbstractDeploymentInfra> extends IGlobalDAO<T> {
    void save(T deploymentInfra) throws IOException;

    void delete(String id) throws IOException;

    String getTypeSubdirectoryString();
}
