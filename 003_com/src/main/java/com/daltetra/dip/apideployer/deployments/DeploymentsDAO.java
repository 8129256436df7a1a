/*
 * Extends the generic global DAO contract for deployment types with a save operation that can fail
 * with IOException.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.dao.IGlobalDAO;

import java.io.IOException;

public interface DeploymentsDAO<D extends AbstractDeployment> extends IGlobalDAO<D> {
    void save(D deploymentItem) throws IOException;
}
