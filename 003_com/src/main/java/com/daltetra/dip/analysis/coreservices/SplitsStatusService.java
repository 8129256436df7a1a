/*
 * Reports whether an ML task's stored train/test split, or its clustering sample, is up to date
 * and whether its source datasets were rebuilt afterwards. Each status method builds a
 * SplitGenerator for the task and checks whether its splits are up to date. If they are not, it
 * returns early with only the availability (and, for prediction, k-fold) fields set. Otherwise it
 * copies the generation date and row counts from the SplitDesc. It then compares the latest build
 * end time recorded in the jobs database with that generation date. Dataset definitions are loaded
 * inside read transactions from TransactionService.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.extract.ClusteringSampleExtractor;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGeneratorFactory;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.NotImplementedException;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SplitsStatusService implements ISplitsStatusService {
    /**
     * When splitAvailable is false, every other field keeps its default of zero, false or null,
     * except isKFold on the prediction path.
     */
    public static class SplitStatus {
        boolean splitAvailable; // true if the splits are up to date
        long generationDate; // date at which the split was generated

        long trainRows;
        long testRows;
        
        boolean isKFold;
        long fullRows;

        boolean allDatasetsAreManaged; // modifications are only tracked for managed datasets
        boolean anyDatasetModifiedSince; // true if any dataset has been built again 
                                         // since the last split generation
        String modifiedDataset;
        /**
         * Holds the build end time of the last dataset checked. It stays 0 when no build is
         * recorded for any checked dataset.
         */
        long datasetModificationDate;
    }

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDBService;
    
    @Autowired
    private TransactionService transactionService;
    
    /**
     * ret.generationDate must already be set, because the build time is compared against it. For
     * an unmanaged dataset only the managed flag is written. A dataset with no recorded build
     * keeps datasetModificationDate unchanged.
     */
    private void fillDataOneDataset(Dataset dataset, SplitStatus ret) throws SQLException {
        ret.allDatasetsAreManaged = dataset.isManaged();
        if (!ret.allDatasetsAreManaged) return;
        ReadOnlyJobsInternalDB.DatasetBuild build = jobsDBService.getLatestBuildForDataset(dataset.getProjectKey(), dataset.getName());
        if (build != null) {
            ret.datasetModificationDate = build.buildEndTime;
        }
        if (ret.datasetModificationDate > ret.generationDate) {
            ret.anyDatasetModifiedSince = true;
            ret.modifiedDataset = dataset.getFullName();
        }
    }
    
    @Override
    public SplitStatus getSplitStatus_NT(AnalysisCoreParams coreParams, MLTaskLoc loc, PredictionMLTask task, AuthCtx user) throws Exception {
        // Resolved up front because both single-dataset policies fall back to the task's input
        // dataset when their own dataset name is null.
        DatasetLocUtils.DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);
        SplitGenerator generator = task.isPartitioned() 
                ? SplitGeneratorFactory.buildForPartitionedMLTask(coreParams, loc, task.splitParams, user, null, null)
                : SplitGeneratorFactory.buildForMLTask(coreParams, loc, task.splitParams, user);
        SplitStatus ret = new SplitStatus();
        // On a stale split the method returns before any dataset or build lookup.
        ret.splitAvailable = generator.splitsAreUpToDate_NT();
        ret.isKFold = task.splitParams.kfold;
        if (!ret.splitAvailable) {
            return ret;
        }
        SplitDesc splitDesc = generator.getUpToDateSplitDesc();
        
        ret.generationDate = splitDesc.generationDate;
        ret.trainRows = splitDesc.trainRows;
        ret.testRows = splitDesc.testRows;
        // fullRows is copied only for k-fold or when a full path exists; otherwise it stays 0.
        if (splitDesc.params.kfold || null != splitDesc.fullPath) {
            ret.fullRows = splitDesc.fullRows;
        }
        
        // Each policy picks which dataset or datasets to check for rebuilds. Any other policy
        // throws NotImplementedException, even though the split itself was found up to date.
        switch(task.splitParams.ttPolicy) {
        case SPLIT_SINGLE_DATASET:
            DatasetLocUtils.DatasetLoc dloc = task.splitParams.ssdDatasetSmartName == null ? 
                    inputLoc : DatasetLocUtils.resolveSmart(coreParams.projectKey, task.splitParams.ssdDatasetSmartName);
            Dataset splitInputDataset = null;
            // The read transaction only covers loading the dataset definition; the build lookup in
            // fillDataOneDataset runs after it closes.
            try (Transaction t = transactionService.beginRead()) {
                splitInputDataset = datasetAccessService.getMandatory(dloc);
            }
            fillDataOneDataset(splitInputDataset, ret);
            break;
        case EXPLICIT_FILTERING_SINGLE_DATASET:
            dloc = task.splitParams.efsdDatasetSmartName == null ? 
                    inputLoc : DatasetLocUtils.resolveSmart(coreParams.projectKey, task.splitParams.efsdDatasetSmartName);
            splitInputDataset = null;
            try (Transaction t = transactionService.beginRead()) {
                splitInputDataset = datasetAccessService.getMandatory(dloc);
            }
            fillDataOneDataset(splitInputDataset, ret);
            break;
        case EXPLICIT_FILTERING_TWO_DATASETS:
            try (Transaction t = transactionService.beginRead()) {
                Dataset train = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, task.splitParams.eftdTrain.datasetSmartName));
                Dataset test = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, task.splitParams.eftdTest.datasetSmartName));
                // If either dataset is unmanaged, neither build is checked.
                ret.allDatasetsAreManaged = train.isManaged() && test.isManaged();
                if (ret.allDatasetsAreManaged) {
                    ReadOnlyJobsInternalDB.DatasetBuild trainBuild = jobsDBService.getLatestBuildForDataset(train.getProjectKey(), train.getName());
                    if (trainBuild != null) {
                        ret.datasetModificationDate = trainBuild.buildEndTime;
                    }
                    if (ret.datasetModificationDate > ret.generationDate) {
                        ret.anyDatasetModifiedSince = true;
                        ret.modifiedDataset = train.getFullName();
                    }
                    // The test build is read only when the train build is not newer, so
                    // modifiedDataset names the train dataset when both were rebuilt. Example:
                    // generation 100, train built at 90 and test at 120 gives modified, the test
                    // name, and date 120. If the test has no build, the date stays 90 and nothing
                    // is flagged.
                    if (!ret.anyDatasetModifiedSince) {
                        ReadOnlyJobsInternalDB.DatasetBuild testBuild = jobsDBService.getLatestBuildForDataset(test.getProjectKey(), test.getName());
                        if (testBuild != null) {
                            ret.datasetModificationDate = testBuild.buildEndTime;
                        }
                        if (ret.datasetModificationDate > ret.generationDate) {
                            ret.anyDatasetModifiedSince = true;
                            ret.modifiedDataset = test.getFullName();
                        }
                    }
                }
            }
            break;
        default:
            throw new NotImplementedException();
        }
        
        return ret;
    }
    
    @Override
    public SplitStatus getCSplitStatus_NT(AnalysisCoreParams coreParams, MLTaskLoc loc, ClusteringMLTask task, AuthCtx user) throws Exception {
        SplitGenerator generator = new ClusteringSampleExtractor(loc, coreParams, task.sampling, user);
        SplitStatus ret = new SplitStatus();
        ret.splitAvailable = generator.splitsAreUpToDate_NT();
        if (!ret.splitAvailable) {
            return ret;
        }
        SplitDesc splitDesc = generator.getUpToDateSplitDesc();
        
        ret.generationDate = splitDesc.generationDate;
        ret.fullRows = splitDesc.fullRows;
        
        DatasetLocUtils.DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);
        try (Transaction t = transactionService.beginRead()) {
            Dataset splitInputDataset = datasetAccessService.getMandatory(inputLoc);
            fillStatusSingleDataset(splitInputDataset, ret);
        }
        return ret;
    }
    /**
     * Same comparison as fillDataOneDataset, used by the clustering path. Here it is called while
     * the read transaction is still open.
     */
    private void fillStatusSingleDataset(Dataset dataset, SplitStatus ret) throws Exception {
        ret.allDatasetsAreManaged = dataset.isManaged();
        if (!ret.allDatasetsAreManaged) return;
        ReadOnlyJobsInternalDB.DatasetBuild build = jobsDBService.getLatestBuildForDataset(dataset.getProjectKey(), dataset.getName());
        if (build != null) {
            ret.datasetModificationDate = build.buildEndTime;
        }
        if (ret.datasetModificationDate > ret.generationDate) {
            ret.anyDatasetModifiedSince = true;
            ret.modifiedDataset = dataset.getFullName();
        }
    }
}
