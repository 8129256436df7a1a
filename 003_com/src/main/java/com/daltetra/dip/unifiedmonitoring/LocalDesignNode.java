package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.nodeclients.IUnifiedMonitoringClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Client that uses the local services directly, when running on the design node.
 * No caching is done.
 */
public class LocalDesignNode implements IUnifiedMonitoringClient {

    private final ProjectsService projectsService;
    private final TransactionService transactionService;
    private final UnifiedMonitoringDesignComputationService unifiedMonitoringDesignComputationService;
    private final AuthCtx authCtx;

    /**
     * The services are fetched from the Spring context here, so the context must be up before this
     * is built. The given AuthCtx is used for every later call.
     */
    public LocalDesignNode(AuthCtx authCtx) {
        this.authCtx = authCtx;
        this.projectsService = SpringUtils.getBean(ProjectsService.class);
        this.transactionService = SpringUtils.getBean(TransactionService.class);
        this.unifiedMonitoringDesignComputationService = SpringUtils.getBean(UnifiedMonitoringDesignComputationService.class);
    }

    @Override
    public ProjectsService.UIProject getProjectSummary(String projectKey) throws Exception {
        // The read transaction covers only the summary lookup and is closed before returning.
        try (Transaction t = transactionService.beginRead()) {
            return projectsService.getSummary(authCtx, projectKey, false, false, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
        }
    }

    /**
     * Get the status of a model, computing it if needed.
     *
     * @param projectKey      the project from which to get the model status
     * @param fullModelId     the id of the model to get the status for
     * @param mesToFilterOn   not applied here
     * @return                the model status
     */
    @Override
    public ModelStatus getModelStatus(@NonNull String projectKey, @NonNull String fullModelId, @Nullable List<String> mesToFilterOn) throws Exception {
        // mesToFilterOn is dropped. The computation always receives null, whatever the caller
        // passes. The id string is parsed into a FullModelId before the lookup.
        return unifiedMonitoringDesignComputationService.getOrComputeModelStatus(projectKey, FullModelId.parse(fullModelId), null);
    }

    @Override
    public List<UnifiedMonitoringProxySMVWithModelStatus> listProxyModelVersionWithModelStatus() throws Exception {
        return unifiedMonitoringDesignComputationService.listProxySmvWithModelStatus();
    }

    @Override
    public void close() throws Exception {
        // nothing to close
    }
}
