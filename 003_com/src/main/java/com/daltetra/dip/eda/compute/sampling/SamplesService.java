package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service is the way to access samples, and to build them if necessary.
 */
@Service
public class SamplesService {

    @Autowired
    DatasetAccessService datasetAccessService;
    @Autowired
    FutureService futureService;
    @Autowired
    SampleManager sampleManager;
    @Autowired
    SampleMappingService sampleMappingService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    PermissionsService permissionsService;
    @Autowired
    ProjectsService projectsService;

    /**
     * Returns the sample currently associated to the given key if it can fulfill the data spec, or null.
     */
    public Sample getCurrentSample_NT(DSSAuthCtx authCtx, TaggableObjectRef key, DataSpec dataSpec) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // Must run with no attached transaction: building the request opens its own read
        // transaction.
        TransactionContext.assertNoAttachedTransaction();

        // The sample request carries the full signature used to check the associated sample
        SampleRequest sampleRequest = buildSampleRequest_NT(authCtx, key.projectKey, dataSpec);

        // This lookup refreshes lastAccess even if the sample is then rejected below.
        Sample associatedSample = sampleMappingService.getAssociatedSample(key);
        logger.traceV("Sample %s found with sample request %s", associatedSample != null ? associatedSample.id : "null", JSON.prettyLog(sampleRequest));
        if (associatedSample != null && associatedSample.canFulfillRequest(sampleRequest)) {
            // The staleness check runs only when autoRefreshSample is set. Returning null here
            // makes getOrRebuildCurrentSample_NT build a new sample.
            if (dataSpec.autoRefreshSample && sampleManager.isProvablyOutdated_NT(authCtx, associatedSample)) {
                logger.infoV("Sample %s is outdated", associatedSample.id);
                return null;
            }
            else {
                return associatedSample;
            }
        }
        else {
            if (null != associatedSample) {
                logger.infoV("Sample %s can not fulfill request", associatedSample.id);
            }
            return null;
        }
    }

    /**
     * Gets the current sample for the known object (worksheet or dashboard) if exists.
     * If there is none, build a sample and associate it to the object.
     */
    public Sample getOrRebuildCurrentSample_NT(DSSAuthCtx authCtx, TaggableObjectRef key, DataSpec dataSpec) throws Exception {
        Sample sample = getCurrentSample_NT(authCtx, key, dataSpec);
        if (sample == null) {
            // Building re-associates the key, which deletes the previously mapped sample.
            sample = buildSample_NT(authCtx, key, dataSpec);
        }
        return sample;
    }

    /**
     * Retrieve a cached sample by sample id, and check that user can access it
     */
    public Sample getSampleIfAccessibleByUser(AuthCtx authCtx, String sampleId) throws CodedException, IOException, DKUSecurityException {
        // An unknown id throws instead of returning null. Access needs READ_CONF on the sample's
        // project plus read/use access to its dataset.
        Sample sample = sampleManager.findSample(sampleId);
        if (sample == null) {
            throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_NO_SUCH_SAMPLE, "Sample not found: " + sampleId);
        }
        
        permissionsService.checkProjectPrivileges(authCtx, sample.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        projectsService.failIfNoDatasetReadUseAccess(authCtx, sample.getDatasetLoc(), sample.getProjectKey());

        return sample;
    }

    /**
     * Runs {@link #buildSample_NT} in a future
     */
    public FutureResponse<Sample> buildSampleInFuture(final DSSAuthCtx authCtx, final TaggableObjectRef key, final DataSpec dataSpec) throws Exception {
        return futureService.runFuture(new SimpleFutureThread<Sample>(authCtx) {

            @Override
            public FuturePayload getPayload() {
                String displayName = "Build sample for " + key + " for dataset " + dataSpec.inputDatasetSmartName + " with dataset selection " + dataSpec.datasetSelection.toString();
                FuturePayload fp = FuturePayload.newSimple("eda_build_sample", "Build EDA sample");

                // The future is listed against the key's project and object id.
                fp.targets.add(new FuturePayload.FuturePayloadTarget(key.projectKey, key.id, displayName, null));

                return fp;
            }

            @Override
            protected Sample compute() throws Exception {
                return buildSample_NT(authCtx, key, dataSpec);
            }

        }, 0, new TypeToken<FutureResponse<Sample>>() {
            /* no-op */
        });
    }

    /**
     * Build a sample in the cache FS and associates it to the given object.
     * If a previous sample is associated to this object, it is removed.
     */
    public Sample buildSample_NT(DSSAuthCtx authCtx, TaggableObjectRef key, DataSpec dataSpec) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        SampleRequest sampleRequest = buildSampleRequest_NT(authCtx, key.projectKey, dataSpec);

        // The sample is created first and only then mapped. Mapping it removes any sample
        // previously associated to the key.
        Sample newSample = sampleManager.createSample_NT(sampleRequest);
        sampleMappingService.setAssociatedSample(key, newSample);
        return newSample;
    }

    public SampleRequest buildSampleRequest_NT(DSSAuthCtx authCtx, String projectKey, DataSpec dataSpec) throws IOException, DKUSecurityException {
        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, projectKey, dataSpec.containerSelection);

        // The dataset is resolved against the key's project, the same resolution the SampleRequest
        // constructor checks against.
        Dataset dataset = getDataset(DatasetLoc.resolveSmart(projectKey, dataSpec.inputDatasetSmartName));
        return new SampleRequest(authCtx, projectKey, dataset, dataSpec, containerConfName);
    }

    /**
     * Remove the associated sample for an object reference
     */
    public void removeByRef(TaggableObjectRef key) throws IOException {
        sampleMappingService.removeSample(key);
    }

    /**
     * Helper to load the dataset within a read transaction.
     */
    private Dataset getDataset(AnyLoc datasetLoc) throws IOException {
        logger.infoV("Loading dataset from loc %s", datasetLoc.getFullName());
        // The read transaction is closed when this returns, so the dataset is used outside it.
        try (Transaction t = transactionService.beginRead()) {
            return datasetAccessService.getMandatory(datasetLoc);
        }
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.eda.samples");
}
