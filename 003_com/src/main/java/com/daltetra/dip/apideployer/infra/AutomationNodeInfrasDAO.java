/*
 * Uses the same file store as the API node variant, but rooted at project-deployer/infras and
 * reporting itself as automation node deployment infrastructure; only these two values differ.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.transactions.fs.RelFile;

import org.springframework.stereotype.Service;

@Service
public class AutomationNodeInfrasDAO extends FilesBasedDeploymentInfrasDAO {

    public static final String PROJECT_DEPLOYER = "project-deployer";

    @Override
    protected String getType() {
        return "Automation node deployment infrastructure";
    }

    @Override
    protected RelFile deploymentInfrasDir() {
        return new RelFile(PROJECT_DEPLOYER, INFRAS);
    }

}
