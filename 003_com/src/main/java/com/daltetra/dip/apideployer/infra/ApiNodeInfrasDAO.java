/*
 * Stores API node deployment infrastructures as JSON files under the api-deployer/infras
 * directory, reusing all read, list, save and delete logic from FilesBasedDeploymentInfrasDAO.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

@Service
public class ApiNodeInfrasDAO extends FilesBasedDeploymentInfrasDAO {

    public static final String API_DEPLOYER = "api-deployer";

    @Override
    protected String getType() {
        return "API node deployment infrastructure";
    }

    @Override
    protected RelFile deploymentInfrasDir() {
        return new RelFile(API_DEPLOYER, INFRAS);
    }

}
