package com.daltetra.dip.nodeclients;

import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * IUnifiedMonitoringClient is intended for sharing, for some of its methods, a common signature between the unifiedMonitorClient of both AutomationClient and DesignClient
 */
public interface IUnifiedMonitoringClient extends AutoCloseable {

    ProjectsService.UIProject getProjectSummary(String projectKey) throws Exception;

    /**
     * mesToFilterOn may be null; implementations decide whether to forward it.
     */
    ModelStatus getModelStatus(@NonNull String projectKey, @NonNull String modelId, @Nullable List<String> mesToFilterOn) throws Exception;

    /**
     * Declared to throw Exception so implementations can narrow it, as DesignNodeClient does to
     * IOException.
     */
    List<UnifiedMonitoringProxySMVWithModelStatus> listProxyModelVersionWithModelStatus() throws Exception;
}
