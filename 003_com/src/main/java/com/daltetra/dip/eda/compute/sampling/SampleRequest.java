/*
 * Bundles what is needed to build or match a sample: the caller context, the project, the loaded
 * dataset, its data spec and the chosen container configuration. The constructor computes the
 * current and legacy basic signatures for the selected partitions. It then rejects a dataset whose
 * location differs from the one the spec's input name resolves to.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.signature.DatasetSignatures;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class SampleRequest {

    public final DSSAuthCtx authCtx;
    public final String projectKey;

    public final Dataset dataset;
    public final DataSpec dataSpec;
    public final String containerConfName;

    /**
     * Both signatures are fixed at construction, so a request reflects the dataset as it was when
     * the request was built.
     */
    public final String basicSignature;
    public final String basicLegacySignature;

    public SampleRequest(DSSAuthCtx authCtx, String projectKey, Dataset dataset, DataSpec dataSpec, String containerConfName) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.dataset = dataset;
        this.dataSpec = dataSpec;
        this.containerConfName = containerConfName;

        this.basicSignature = DatasetSignatures.computeBasicSignature(dataset, dataSpec.datasetSelection.selectedPartitions);
        this.basicLegacySignature = DatasetSignatures.computeLegacyBasicSignature(dataset, dataSpec.datasetSelection.selectedPartitions);

        Preconditions.checkArgument(Objects.equals(dataset.getLoc(),
                                                   DatasetLoc.resolveSmart(projectKey, dataSpec.inputDatasetSmartName)),
                                    "Dataset does not match dataspec");
    }

}
