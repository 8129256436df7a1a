/*
 * Keeps the design-node list of proxy saved model versions that unified monitoring shows, and
 * serves model status for those versions. On startup on a design node it may first wipe the design
 * base directory. It then scans every project listed with the internal admin auth for proxy saved
 * models and expands each into its usable versions. Each version is paired with its external
 * endpoint identifier, or null, and the full list is saved through the design CRUD service. Later
 * calls rebuild the entries of one saved model, drop a single version, or read the cached list and
 * attach a status to entries that are the active version. Saved model reads run inside short read
 * transactions that are closed before the CRUD service is called.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringDesignComputationService {

    private static final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringDesignComputationService");

    @Autowired private TransactionService transactionService;
    @Autowired private UnifiedMonitoringDesignCRUDService unifiedMonitoringDesignCRUDService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired private NodesService nodesService;
    @Autowired private UnifiedMonitoringModelStatusComputationService unifiedMonitoringModelStatusComputationService;

    @PostConstruct
    public void init() {
        // Any exception, including one from the initial listing, is caught and logged as fatal, so
        // bean creation does not fail because of it.
        try {
            // Only design nodes keep this listing; on any other node nothing is cleared or
            // computed.
            if (!nodesService.isDesignNode()) {
                return;
            }
            // Unless the flag is on, the whole design base directory is deleted. On a design node
            // the model status CRUD service also stores its files there, so those statuses are
            // cleared as well.
            if (!FeatureFlags.isEnabled("unifiedMonitoring.preserveDataOnStartup")) {
                logger.infoV("Starting up, clearing Unified Monitoring design directory");
                File unifiedMonitoringDesignDirectory = UnifiedMonitoringPaths.getDesignBaseDir();
                // A failed delete is only logged; startup goes on and the listing is still
                // recomputed.
                try {
                    DKUFileUtils.deleteDirectory(unifiedMonitoringDesignDirectory);
                } catch (IOException e) {
                    logger.errorV(e, "Unable to clear directory: %s", unifiedMonitoringDesignDirectory);
                }
            }
            computeInitialProxySMVListing();
        } catch (Exception e) {
            logger.fatal("UnifiedMonitoringDesignComputationService could not be initialized properly", e);
        }
    }

    public ModelStatus getOrComputeModelStatus(String projectKey, FullModelId fullModelId,
                                               @Nullable List<String> mesToFilterOn) throws Exception {

        return unifiedMonitoringModelStatusComputationService.getOrComputeModelStatus(projectKey, fullModelId, mesToFilterOn);
    }

    private void computeInitialProxySMVListing() throws Exception {
        // Runs with the internal admin auth context, since no user request is attached at startup.
        AuthCtx auth = DSSAuthCtx.internalAdminAuth();
        // Get list of proxy SM's from all accessible projects
        List<SavedModel> proxySavedModels = new ArrayList<>();
        // Projects and their saved models are read in one read transaction; version listing below
        // happens after it closes.
        try (Transaction t = transactionService.beginRead()) {
            List<String> projectKeys = projectsService.listAccessibleUnsafe(auth, false)
                    .stream()
                    .map(project -> project.projectKey)
                    .collect(Collectors.toList());
            for (String projectKey : projectKeys) {
                proxySavedModels.addAll(savedModelsCRUDService
                        .list(projectKey)
                        .stream()
                        .filter(sm -> SavedModel.SavedModelType.PROXY_MODEL.equals(sm.savedModelType))
                        .collect(Collectors.toList()));
            }
        }
        // From the Proxy SM's, find all Proxy SMVs
        List<FullModelId> proxySavedModelVersions = new ArrayList<>();
        for (SavedModel savedModel : proxySavedModels) {
            proxySavedModelVersions.addAll(predictionSMMgmtService.listUsableVersions(savedModel));
        }

        List<UnifiedMonitoringProxySMV> unifiedMonitoringProxySMVS = new ArrayList<>();
        // From the Proxy SMVs, get external model identifiers and create UnifiedMonitoringProxySMV's
        for (FullModelId fmi : proxySavedModelVersions) {
            MLFlowModelVersionInfo mvi = fmi.getMLflowImportedModelMetadata();
            ExternalEndpointIdentifier externalEndpointIdentifier;
            // Each level of the MLflow metadata is null-checked. If any level is missing, the
            // version is still listed with a null identifier instead of being skipped.
            if (mvi != null &&
                mvi.proxyModelVersionConfiguration != null &&
                mvi.proxyModelVersionConfiguration.proxyModelConfiguration != null) {
                externalEndpointIdentifier = fmi.getMLflowImportedModelMetadata().getExternalEndpointIdentifier();
            } else {
                logger.infoV("Could not retrieve proxy model configuration for SMV %s; "
                        + "it will be listed for unified monitoring without external model identifier", fmi.toString());
                externalEndpointIdentifier = null;
            }

            // Also catches a configuration that exists but yields a null identifier, so both paths
            // warn before adding the entry.
            if (externalEndpointIdentifier == null) {
                logger.warnV("No external model identifier has been found for proxy model %s", fmi.toString());
            }
            unifiedMonitoringProxySMVS.add(new UnifiedMonitoringProxySMV(externalEndpointIdentifier, fmi));
        }
        // The list is saved once, after every version has been processed.
        unifiedMonitoringDesignCRUDService.save(unifiedMonitoringProxySMVS);
    }

    /**
     * Rebuilds the entries of one saved model: read its usable versions, drop every cached entry
     * with this project key and saved model id, append the new ones, and save. Example: cache
     * P1/SM1 v1, P1/SM1 v2, P2/SM1 v1; calling with P1, SM1 whose only usable version is v3 saves
     * P2/SM1 v1 and P1/SM1 v3. If the saved model is gone, the list stays empty and its entries
     * are just removed.
     */
    public void updateProxyModelListing(String projectKey, String savedModelId) throws IOException {
        List<FullModelId> proxySmvs = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            SavedModel sm = savedModelsCRUDService.getOrNull(projectKey, savedModelId);
            if (sm != null) {
                proxySmvs = predictionSMMgmtService.listUsableVersions(sm);
            }
        }
        List<UnifiedMonitoringProxySMV> proxySmvsWithConfig = new ArrayList<>();
        for (FullModelId proxySmv : proxySmvs) {
            // Unlike the startup scan, a version without MLflow metadata makes requireNonNull
            // throw NullPointerException instead of being listed with a null identifier.
            proxySmvsWithConfig.add(new UnifiedMonitoringProxySMV(Objects.requireNonNull(proxySmv.getMLflowImportedModelMetadata()).getExternalEndpointIdentifier(), proxySmv));
        }

        // The read transaction above is closed by now; this asserts nothing is still attached
        // before the cached list is read and saved.
        TransactionContext.assertNoAttachedTransaction();
        List<UnifiedMonitoringProxySMV> preProxyModelVersions = unifiedMonitoringDesignCRUDService.getCachedProxyModelVersionsList();
        // An entry is kept when either its saved model id or its project key differs, so only this
        // saved model in this project is dropped.
        List<UnifiedMonitoringProxySMV> postProxyModelVersions = preProxyModelVersions.stream().filter(proxyConfig -> (!proxyConfig.fullModelId.getSavedModelID().equals(savedModelId)) ||  !proxyConfig.fullModelId.getProjectKey().equals(projectKey)).collect(Collectors.toList());
        postProxyModelVersions.addAll(proxySmvsWithConfig);
        unifiedMonitoringDesignCRUDService.save(postProxyModelVersions);
        // Logs only the newly added versions, not the whole saved list.
        logger.infoV("The proxy model versions will be listed for unified monitoring : %s", proxySmvs.stream().map(FullModelId::toString).collect(Collectors.toList()));
    }

    /**
     * Does nothing unless the id is of type SAVED and its saved model still exists as a proxy
     * model.
     */
    public void deleteProxyModelVersionListing(FullModelId fmi) throws IOException {
        if (fmi.type == FullModelId.Type.SAVED) {
            SavedModel savedModel;
            try(Transaction t = transactionService.beginRead()) {
                savedModel = savedModelsCRUDService.getOrNullUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
            }
            if (savedModel != null && savedModel.savedModelType.equals(SavedModel.SavedModelType.PROXY_MODEL)) {
                unifiedMonitoringDesignCRUDService.deleteProxyModelVersionListing(fmi);
            }
        }
    }

    /**
     * Gives one entry per cached proxy version, in cache order. isActiveProxySmv opens its own
     * read transaction for each entry. If the status cannot be computed, the status is left unset
     * but the entry is still returned.
     */
    public List<UnifiedMonitoringProxySMVWithModelStatus> listProxySmvWithModelStatus() throws Exception {
        List<UnifiedMonitoringProxySMVWithModelStatus> resp = new ArrayList<>();
        List<UnifiedMonitoringProxySMV> proxySMVs = unifiedMonitoringDesignCRUDService.getCachedProxyModelVersionsList();
        for (UnifiedMonitoringProxySMV proxySmv : proxySMVs) {
            UnifiedMonitoringProxySMVWithModelStatus umProxySMVWithModelStatus = new UnifiedMonitoringProxySMVWithModelStatus(proxySmv);
            // only retrieve model status if we are sure the smv correspond to the active version of the proxy saved model
            if (isActiveProxySmv(proxySmv.fullModelId)) {
                try {
                    // A null MES filter asks for the status over all MES.
                    umProxySMVWithModelStatus.modelStatus = getOrComputeModelStatus(proxySmv.fullModelId.getProjectKey(), proxySmv.fullModelId, null);
                } catch (Exception e) {
                    logger.info(String.format("Failure trying to get the model status of proxy smv %s", proxySmv.fullModelId.toString()), e);
                }
            }
            resp.add(umProxySMVWithModelStatus);
        }

        return resp;
    }

    /**
     * True only when the saved model loads and its active version id equals this version id;
     * Objects.equals counts two null ids as equal. Any exception, such as a missing saved model,
     * gives false.
     */
    private boolean isActiveProxySmv(FullModelId fullModelId) {
        try (Transaction t = transactionService.beginRead()) {
            SavedModel sm = savedModelsCRUDService.getMandatoryUnsafe(fullModelId.getProjectKey(), fullModelId.getSavedModelID());
            return Objects.equals(sm.getActiveVersion(), fullModelId.getSavedModelVersionID());
        }
        catch(Exception e) {
            logger.info(String.format("Could not find the proxy sm of smv %s, skipping its listing for unified monitoring", fullModelId), e);
            return false;
        }
    }
}
