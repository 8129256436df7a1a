package com.daltetra.dip.deployer.common.deployments;

import com.daltetra.dip.dao.IGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;

import java.io.IOException;

/**
 * Common interface for the deployments DAO.
 *
 * @param <D> Deployment type
 */
public interface DeploymentsDAO<D extends AbstractDeployment> extends IGlobalDAO<D> {
    /**
     * Persists the deployment; the file-based implementation requires a non-blank id.
     */
    void save(D deployment) throws IOException;

    void delete(String id) throws IOException;
}
