/*
 * Plugs API node deployment infrastructures into the shared file-based DAO by supplying how a
 * stored file is read, the type label, and the relative directory api-deployer/infras that holds
 * the files.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.FilesBasedDeploymentInfrasDAO;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class ApiNodeInfrasDAO extends FilesBasedDeploymentInfrasDAO<AbstractAPIDeploymentInfra> {
    public static final String API_DEPLOYER = "api-deployer";

    @Override
    protected AbstractAPIDeploymentInfra readDeploymentInfra(TransactionRef tr, RelFile file, boolean unsafe, String id) throws IOException {
        AbstractAPIDeploymentInfra di;
        // The unsafe flag only chooses readObjectUnsafe over readObject, and both read the file as
        // AbstractAPIDeploymentInfra.
        if (unsafe) {
            di = tr.readObjectUnsafe(file, AbstractAPIDeploymentInfra.class);
        } else {
            di = tr.readObject(file, AbstractAPIDeploymentInfra.class);
        }
        // The id argument replaces any id held in the file, so the caller's id always wins.
        di.id = id;
        return di;
    }

    @Override
    protected String getType() {
        return "API node deployment infrastructure";
    }

    @Override
    protected RelFile deploymentInfrasDir() {
        // The same API_DEPLOYER constant is also returned as the type subdirectory below.
        return new RelFile(new String[]{API_DEPLOYER, "infras"});
    }

    @Override
    public String getTypeSubdirectoryString() {
        return API_DEPLOYER;
    }
}
