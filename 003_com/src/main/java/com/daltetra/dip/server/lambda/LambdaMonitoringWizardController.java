/*
 * Backs the deployment monitoring wizard, which creates, lists and deletes monitoring
 * configurations for deployment endpoints of a project. Each handler resolves the user and checks
 * a project privilege: WRITE_CONF to create or delete, READ_CONF to list. Create collects the app
 * configuration under a read transaction and refuses to run when no event server is enabled. List
 * builds its whole result inside a read transaction. Delete runs inside a write transaction and
 * commits with a message naming the deployment.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.lambda.mgmt.LambdaMonitoringWizardService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.lambda.model.studioconfig.DeploymentMonitoringConfig;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/api/lambda-services/monitoring")
@Controller
public class LambdaMonitoringWizardController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private LambdaMonitoringWizardService lambdaMonitoringWizardService;
    @Autowired
    private GeneralSettingsService generalSettingsService;

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @ResponseBody
    public DeploymentMonitoringConfig createMonitoring(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String projectKey, @RequestParam String deploymentId,
                                                       @RequestParam String endpointId) throws Exception {
        AuthCtx user=null;
        GeneralSettingsService.AppConfig appConfig=null;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The app configuration is read while the transaction is open, because the
            // event-server check below runs after the transaction has closed.
            appConfig = generalSettingsService.getConfigurationInternal(req, resp);
        }

        // Fails with IllegalArgumentException before anything is created when the event server is
        // disabled.
        if (!appConfig.eventServerEnabled) {
            throw new IllegalArgumentException("No event-server has been enabled on your DSS instance. Please contact your administrator.");
        }

        // Runs after the read transaction has closed; the returned config becomes the response
        // body through @ResponseBody.
        return lambdaMonitoringWizardService.createMonitoring_NT(projectKey, deploymentId, endpointId, user);
    }

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, DeploymentMonitoringConfig> getMonitoring(HttpServletRequest req, HttpServletResponse resp,
                                                              @RequestParam String projectKey,
                                                              @RequestParam List<String> deploymentIds,
                                                              @RequestParam String endpointId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Each requested id yields one config, keyed by that config's own deployment id.
            // Collectors.toMap rejects duplicate keys with IllegalStateException, so a list such
            // as ["a","a"] fails instead of returning one entry.
            return deploymentIds.stream().map(deploymentId -> {
                try {
                    return lambdaMonitoringWizardService.getDeploymentMonitoringMandatoryUnsafe(projectKey, deploymentId, endpointId, user);
                } catch (Exception e) {
                    // The lookup throws checked exceptions, which a stream lambda cannot rethrow
                    // directly, so they are wrapped in RuntimeException and propagate out of the
                    // handler.
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.<DeploymentMonitoringConfig, String, DeploymentMonitoringConfig>toMap(DeploymentMonitoringConfig::getDeploymentId, Function.identity()));
        }
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public void deleteMonitoring(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam String deploymentId, @RequestParam String endpointId,
                                 @RequestParam boolean deleteObjects) throws Exception {
        // The only handler that uses a write transaction. The privilege check runs inside it,
        // before the delete.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // deleteObjects is passed through unchanged to the service.
            lambdaMonitoringWizardService.deleteDeploymentMonitoringMandatoryUnsafe(projectKey, deploymentId, endpointId, deleteObjects, user);

            // Reached only if the permission check and the delete both complete without an
            // exception; the commit message names the deployment id.
            t.commit("Monitoring for deployment " + deploymentId + " deleted");
        }
    }
}
