/*
 * Manages the single local API dev-server used by the API Designer. It relies on
 * LambdaDevserverKernelManager for the process and deploys a service by generating a package and
 * pushing it through the dev-server's admin endpoints. deployService_NT checks permissions, starts
 * package generation inside a read transaction, then polls the job until it ends. deployPackage
 * then deletes, recreates, imports and switches the service. Errors during generation or
 * deployment come back inside DeploymentResponse, while earlier ones, such as a missing service or
 * a refused user, are thrown.
 */
package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.IPackagesMgmtService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonObject;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DevserverService {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LambdaServicesCRUDService crudService;
    @Autowired
    private IPackagesMgmtService packagerService;
    @Autowired
    private FutureService futureService;

    /**
     * All kernel access goes through this manager, whose public methods are synchronized, so only
     * one dev-server process exists per service instance.
     */
    LambdaDevserverKernelManager kernelManager = new LambdaDevserverKernelManager();

    public void prepareDevserverConfig() {
    }

    /**
     * Uses a null project, so a kernel held for a project is replaced by one bootstrapped without
     * one.
     */
    public void startDevserver(AuthCtx user) throws Exception {
        kernelManager.getKernel(user, null);
    }

    public void stopDevserver() {
        logger.info("Stopping the devserver");
        kernelManager.stopKernel();
    }

    /**
     * port stays 0 when no kernel is held, and logTail is set only while running.
     */
    public static class DevserverState {
        public LambdaDevserverKernelManager.KernelState state;
        public int port;
        SmartLogTail logTail;
    }

    public static class DeploymentResponse {
        public DevserverState devserverState;
        public SerializedError error;
    }

    /**
     * Calls to getKernel with a null user never start a process, but each one pings the held
     * kernel and drops it if it does not answer.
     */
    public DevserverState getState() throws Exception {
        DevserverState state = new DevserverState();
        state.state = kernelManager.getState();
        
        if (state.state == LambdaDevserverKernelManager.KernelState.RUNNING){
            // get the log only if running
            state.logTail = kernelManager.getKernel(null, null).getLogTail();
        }
        
        if(kernelManager.getKernel(null, null) != null){
            state.port = kernelManager.getKernel(null, null).getPort();
        }
        return state;
    }
    
    

    /* Deploys the config of the API service from the API Designer into the dev-server.
     */
    public DeploymentResponse deployService_NT(String projectKey, String id, AuthCtx liu) throws Exception {
        logger.info("Starting Lambda service deployment to dev");
        FutureResponse<InfoMessage.InfoMessages> response = null;
        // The temporary package folder is deleted when this block exits, which happens after
        // deployPackage has finished importing from it.
        try (AutoDelete destdir = DSSTempUtils.getTempFolder("apinode-devserver-package", id)) {
            try (Transaction t = transactionService.beginRead()) {
                LambdaService config = crudService.getMandatory(projectKey, id);

                logger.info("Performing security checks");
                // Users without the unsafe-code permission are refused if any endpoint is
                // code-based, and this check runs before any package is generated.
                if (!((DSSAuthCtx) liu).getPermissions().mayWriteUnsafeCode()) {
                    for (DSSLambdaEndpointConfig epConfig : config.endpoints) {
                        switch (epConfig.type) {
                        case CUSTOM_PREDICTION:
                        case CUSTOM_R_PREDICTION:
                        case PY_FUNCTION:
                        case R_FUNCTION:
                            throw new UnauthorizedException("This API service contains code-based endpoints. You are not authorized to test them in the development server. Use the API deployer to deploy them to a testing infrastructure", "apidesigner-forbidden-endpoint");
                        default:
                            break;
                        }
                    }
                }

                response = packagerService.startGeneratingPackage(destdir, projectKey, config, liu, true);
            }
            logger.info("Waiting for package");
            try {
                // Polls the job every 100 ms until it reports a result; an exception while polling
                // becomes an error response instead of propagating.
                while (!response.hasResult) {
                    response = futureService.getUpdate(response.jobId);
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                logger.error("Failed to generate package", ex);
                DeploymentResponse ret = new DeploymentResponse();
                ret.error = new SerializedError(ex, true);
                return ret;
            }

            // Only the first fatal message is reported.
            if (response.result.anyFatal()) {
                DeploymentResponse ret = new DeploymentResponse();
                ret.error = new SerializedError(response.result.firstFatal().asCodedException(), true);
                return ret;
            }
            logger.info("Have package, deploying it");
            // Now we have a package in destdir.
            return deployPackage(id, destdir, liu, projectKey);
        }
    }

    /**
     * The held kernel, or null when none runs.
     */
    public LambdaDevserverKernel getOrCreateKernel() throws Exception {
        return kernelManager.getKernel(null, null);
    }

    public LambdaDevserverKernel getOrCreateKernel(AuthCtx user, String projectKey) throws Exception {
        return kernelManager.getKernel(user, projectKey);
    }

    /**
     * The order of steps matters: delete any existing service (a failure is ignored, e.g. when it
     * does not exist yet), create it, import the generated package, then switch to that newest
     * generation. The client carries the built-in admin key. A failure in any later step returns
     * an error response, and devserverState is filled in on every path.
     */
    private DeploymentResponse deployPackage(String serviceId, File packageDir, AuthCtx user, String projectKey) throws Exception {
        DeploymentResponse ret = new DeploymentResponse();
        try {
            LambdaDevserverKernel kernel = kernelManager.getKernel(user, projectKey);
            LambdaDevserverKernel.LambdaDevserverClient client = kernel.createAPIClient();
            logger.info("Deploying package for " + serviceId + " from " + packageDir);
            logger.info("Destroying service");
            try {
                client.delete("/admin/api/services/" + serviceId, Void.class);
            } catch (Exception e) {
                logger.warn("Destroy failed, ignoring. " + ExceptionUtils.getMessageWithCauses(e));
            }
            logger.info("Creating service");
            client.postObject("/admin/api/services", Void.class, JF.obj().with("serviceId", serviceId).get());
            logger.info("Importing generation");
            String importPath = "/admin/api/services/" + serviceId + "/generations/actions/importFromDirectory";
            client.postFormToJSON(importPath, Void.class, "dirPath", packageDir.getAbsolutePath());
            logger.info("Switch to it");
            String switchPath = "/admin/api/services/" + serviceId + "/actions/switchToNewest";
            client.postObject(switchPath, Void.class, new JsonObject());
        } catch (Exception e) {
            ret.error = new SerializedError(e, true);
            return ret;
        } finally {
            ret.devserverState = getState();
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.devserver");
}
