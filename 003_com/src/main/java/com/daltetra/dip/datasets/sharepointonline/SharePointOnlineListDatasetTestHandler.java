package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SharePointOnlineListDatasetTestHandler implements DatasetTestHandler {

    @Autowired private DatasetsDAO dao;
    @Autowired private TransactionService transactionService;
    @Autowired ConnectionsDAO connectionsDAO;

    private SharePointOnlineListDatasetHandler handler;
    private AuthCtx authCtx;
    private NameSuggester nameSuggester;

    public SharePointOnlineListDatasetTestHandler(AuthCtx authCtx, SharePointOnlineListDatasetHandler handler) {
        this.authCtx = authCtx;
        this.handler = handler;
        this.nameSuggester = new DefaultNameSuggester();
    }

    @VisibleForTesting
    void setDependenciesForTest(DatasetsDAO dao, TransactionService transactionService, ConnectionsDAO connectionsDAO, NameSuggester nameSuggestionFacade) {
        this.dao = dao;
        this.transactionService = transactionService;
        this.connectionsDAO = connectionsDAO;
        this.nameSuggester = nameSuggestionFacade;
    }

    interface NameSuggester {
        public String suggestName(AuthCtx authCtx, Dataset dataset, String projectKey, DatasetsDAO dao,
                TransactionService transactionService) throws IOException, CodedException, DKUSecurityException;
    }

    private static class DefaultNameSuggester implements NameSuggester {
        @Override
        public String suggestName(AuthCtx authCtx, Dataset dataset, String projectKey, DatasetsDAO dao,
                TransactionService transactionService) throws IOException, CodedException, DKUSecurityException {
            try (DatasetHandler dhForName = DatasetHandlerFactory.build(authCtx, dataset)) {
                return DatasetInspector.slufigyAndUnicize(projectKey, dhForName.suggestName(), dao, transactionService);
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (handler != null) {
            try {
                handler.close();
            } finally {
                handler = null;
            }
        }
    }

    public static class TestResult {
        public boolean testedConnectionOnly;
        public String suggestedName;
        public boolean connectionOK;
        public String connectionErrorMsg;
        public boolean operationError;
        public String operationErrorMsg;
        public List<SharePointOnlineConnection.CustomSite> sharePointSites;
        public List<SharePointOnlineConnection.CustomList> sharePointLists;
        public boolean collectionExists;
        public boolean listExists;
        public String sharePointSite;
        public String previewErrorMsg;
        public SchemaDetection.SchemaDetectionResult schemaDetection;
        public SerializedMemTableSimple preview;
    }

    public TestResult getSites(String projectKey, Dataset dataset) throws Exception {
        TestResult result = new TestResult();
        return result;
    }

    public TestResult getLists(String projectKey, Dataset dataset, String siteId) throws Exception {
        TestResult result = new TestResult();
        return result;
    }

    public TestResult test(String projectKey, Dataset dataset, boolean connectionOnly, boolean forConsistencyCheck,
            boolean inferStorageTypes) throws Exception {
        
        assert SharePointOnlineListDatasetHandler.META.getType().equals(dataset.getType());
        
        logger.info("Testing, dataset = " + dataset.getName() + " connectionOnly = " + connectionOnly);
        TestResult result = new TestResult();
        result.testedConnectionOnly = true;
        result.sharePointSites = new ArrayList<>();
        result.sharePointLists = new ArrayList<>();
        
        result.suggestedName = nameSuggester.suggestName(authCtx, dataset, projectKey, dao, transactionService);
        SharePointOnlineListDatasetHandler.Config config = dataset
                .getParamsAs(SharePointOnlineListDatasetHandler.Config.class);
        
        String siteSearch = config.siteSearch;
        if (StringUtils.isBlank(config.connection)) {
            throw new IllegalArgumentException("missing connection name");
        }
        SharePointOnlineConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, config.connection,
                SharePointOnlineConnection.class);
        
        ProxySettings proxySettings = conn.getProxySettings();
        
        try (SharePointOnlineConnection.SharePointOnlineClient sharePointClient = conn
                .getSharePointOnlineClient(authCtx, proxySettings)) {
            result.connectionOK = true;
            
            List<SharePointOnlineConnection.CustomSite> sites = new ArrayList<>();
            
            
            // Neither site search nor site ID is provided
            if (StringUtils.isBlank(siteSearch) && StringUtils.isBlank(config.siteId)) {
                result.sharePointSites = sites;
                return result;
            }
            // Site Search is empty AND site ID is explicitly provided
            else if (StringUtils.isBlank(siteSearch) && StringUtils.isNotBlank(config.siteId)) {
                SharePointOnlineConnection.CustomSite site;
                try {
                    site = sharePointClient.getSiteById(config.siteId);
                }catch(SharePointOnlineConnection.SharepointConnectorException e) {
                    result.operationError = true;
                    result.operationErrorMsg = e.getMessage();
                    result.connectionErrorMsg = e.getMessage();
                    return result;
                }
                if(site != null) {
                    sites.add(site);
                }
                result.sharePointSites = sites;
            }
            // Site Search is defined, we verify if there are any site that matches that string
            else {
                try {
                    sites = sharePointClient.getSites(siteSearch);
                } catch(SharePointOnlineConnection.SharepointConnectorException e) {
                    result.operationError = true;
                    result.operationErrorMsg = e.getMessage();
                    result.connectionErrorMsg = e.getMessage();
                    return result;
                } catch (Exception e) {
                    String errorMessage = "Error listing sites in sharepoint connection: " + ExceptionUtils.getMessageWithCauses(e);
                    logger.error(errorMessage, e);
                    result.operationError = true;
                    result.operationErrorMsg = errorMessage;
                    result.connectionErrorMsg = errorMessage;
                    return result;
                }
                result.sharePointSites = sites;
            }

            //If sites are accessible and a site Id is given in param
            if (!sites.isEmpty() && config.siteId != null && !config.siteId.isBlank()) {
                SharePointOnlineConnection.CustomList list = null;
                List<SharePointOnlineConnection.CustomList> lists;
                try {
                    lists = sharePointClient.getLists(config.siteId);
                }catch(SharePointOnlineConnection.SharepointConnectorException e) {
                    result.operationError = true;
                    result.operationErrorMsg = e.getMessage();
                    result.connectionErrorMsg = e.getMessage();
                    return result;
                }
                catch (Exception e) {
                    String errorMessage = "Could not retrieve Sharepoint Lists :" + ExceptionUtils.getMessageWithCauses(e);
                    logger.error(errorMessage, e);
                    result.operationError = true;
                    result.operationErrorMsg = errorMessage;
                    result.connectionErrorMsg = errorMessage;
                    return result;
                }
                result.sharePointLists = lists;

                // If a list name is defined, we check if it exists
                if (config.sharePointList != null) {
                    list = lists.stream().filter(l -> l.name.equals(config.sharePointList)).findFirst().orElse(null);
                    result.listExists = list != null;
                }
                if (list != null) {
                    // suggest a name based on the display name of the list
                    result.suggestedName = DatasetUtils.makeValidName(list.displayName, "list");
                }
            }
            
            // if testing only the connection or list doesn't exist, nothing more to do
            if (connectionOnly || !result.listExists) {
                return result;
            }
            
            result.testedConnectionOnly = false;
            
            logger.info("Gathering list preview");
            // Gather preview
            try {
                Pair<SchemaDetection.SchemaDetectionResult, MemTable> res = null;
                if (inferStorageTypes) {
                    res = DatasetUtils.detectSchemaWithStorageTypeInference(authCtx, dataset, forConsistencyCheck);
                } else {
                    res = DatasetUtils.simpleDetectSchema(authCtx, dataset, forConsistencyCheck);
                }
                res.first.makesSenseToInferStorageTypes = true;
                result.schemaDetection = res.first;
                
                SerializedMemTableSimple smt = new SerializedMemTableSimple();
                smt.fromMemTable(res.second, 0, res.second.nrows());
                result.preview = smt;
                result.collectionExists = res.second.nrows() > 0;
            } catch (Exception e) {
                logger.warn("Error getting preview for list " + config.sharePointList, e);
                result.previewErrorMsg = ExceptionUtils.getMessageWithCauses(e);
            }
            return result;
        } catch (Exception e) {
            if (result.connectionOK) {
                throw e;
            }
            result.connectionErrorMsg = "Could not connect to SharePoint Online: " + ExceptionUtils.getMessageWithCauses(e);
            logger.warn("Could not connect to SharePoint Online", e);
            return result;
        }
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        SchemaConsistencyResult ret = new SchemaConsistencyResult();
        TestResult result = test(handler.getDataset().getProjectKey(), handler.getDataset(), false, true, false);
        ret.empty = !result.collectionExists;
        ret.result = result.schemaDetection;
        return ret;
    }

    private static final Pattern startWithAlphanumOrUnderscore = Pattern.compile("^[a-zA-Z_]{1}");

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        if (StringUtils.isBlank(newDatasetName)) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name is empty");
            return ret;
        }

        if (newDatasetName.contains("$")) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain '$'");
        }

        if (newDatasetName.contains("\u0000")) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name should not contain a null character");
        }

        String newName = newDatasetName.toLowerCase();
        if (newName.startsWith("system.")) {
            ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should not start with 'system'");
        }

        if (!(startWithAlphanumOrUnderscore.matcher(newDatasetName).find())) {
            ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME,
                    "Dataset name should start with a letter or '_'");
        }

        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.sharepointonline");


}
