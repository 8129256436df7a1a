/*
 * Binds the base infra service to API deployment infrastructures. It supplies the API-node DAO and
 * the API service deployments service, sends API deployer events through PubSubService after the
 * transaction, and tags its error types and log lines as its own. It can also build a new, unsaved
 * K8S or static infra object from a type and basic settings.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiNodeInfrasService extends AbstractInfrasService {

    @Autowired
    private ApiNodeInfrasDAO deploymentInfrasDAO;
    @Autowired
    private APIServiceDeploymentsService apiServiceDeploymentsService;
    @Autowired
    private PubSubService pubSub;

    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
        return apiServiceDeploymentsService;
    }

    @Override
    protected ApiNodeInfrasDAO getDeploymentInfrasDAO() {
        return deploymentInfrasDAO;
    }

    public AbstractAPIDeploymentInfra createDeploymentInfra(
        AbstractAPIDeploymentInfra.ApiDeploymentInfraType type,
        String infraId,
        String stage,
        String userIdentifier,
        AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy
    ) {
        // Any type other than K8S, including null, yields a static infra; the new object is
        // returned without being saved.
        return type == AbstractAPIDeploymentInfra.ApiDeploymentInfraType.K8S
            ? new K8SDeploymentInfra(infraId, stage, userIdentifier, governCheckPolicy)
            : new StaticDeploymentInfra(infraId, stage, userIdentifier, governCheckPolicy);
    }

    @Override
    protected void publishInfraCreationEventAfterTransaction(String id) {
        pubSub.publishAfterTransaction(new APIDeployerInfraCreatedEvent(id));
    }

    @Override
    protected void publishInfraChangedEventAfterTransaction(String id) {
        pubSub.publishAfterTransaction(new APIDeployerInfraChangedEvent(id));
    }

    @Override
    protected void publishInfraDeletedEventAfterTransaction(String id) {
        // The deleted event carries only the id; its second argument is passed as null.
        pubSub.publishAfterTransaction(new APIDeployerInfraDeletedEvent(id, null));
    }

    @Override
    protected String getExceptionTypePrefix() {
        // Combined with the base class's suffix, this gives error types such as
        // mad-infrastructure-action-denied.
        return "mad-";
    }

    @Override
    protected DKULogger getLogger() {
        return DKULogger.getLogger("dku.mad.infras.service");
    }

}
