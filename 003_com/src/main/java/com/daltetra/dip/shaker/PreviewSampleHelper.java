package com.daltetra.dip.shaker;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;

public final class PreviewSampleHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.preview");

    /**
     * Tries to reuse the existing EXPLORE sample to answer a preview request. Null means no reuse
     * is possible, including after any exception, and the caller must produce the preview some
     * other way.
     */
    public static SampleBuilder.SampleMeta findNonPreviewSampleForPreview(
            final AuthCtx authCtx,
            final Dataset dataset,
            final String previewSampleId,  // must be in CachingUseCase.PREVIEW
            final DatasetSelectionToMemTable previewSelection) {
        try {
            // decompose previewSampleId
            final ShakerSamplingUtils.SampleIdDecomposition previewSampleIdDecomposition = ShakerSamplingUtils.decomposeSampleId(previewSampleId);
            // An id that cannot be decomposed cannot be compared, so reuse is not attempted.
            if(previewSampleIdDecomposition == null) {
                return null;
            }

            // get and decompose first non preview sampleId
            final String nonPreviewSampleId = SampleBuilder.sampleId(authCtx, dataset, CachingUseCase.EXPLORE);
            if(nonPreviewSampleId == null) {
                return null;
            }
            final ShakerSamplingUtils.SampleIdDecomposition nonPreviewSampleIdDecomposition = ShakerSamplingUtils.decomposeSampleId(nonPreviewSampleId);
            if(nonPreviewSampleIdDecomposition == null) {
                return null;
            }
            // first step of check: reject if basic, content, trigger and shaker-steps signatures of non preview and preview are not compatible
            boolean isCompatibleNonSelectionSignatures = isNonPreviewCompatibleWithPreviewNonSelectionSignatures(
                    nonPreviewSampleIdDecomposition,
                    previewSampleIdDecomposition);
            if(!isCompatibleNonSelectionSignatures) {
                return null;
            }

            // get and check first non preview sample metadata file
            final SampleMetadata nonPreviewSampleMetadata = SampleBuilder.getSampleMetadata(
                    SampleBuilder.metadataFile(authCtx, dataset, nonPreviewSampleId, CachingUseCase.EXPLORE));
            if(nonPreviewSampleMetadata == null) {
                return null;
            }
            // second step of check: reject if non preview selection does not contains preview selection
            boolean isCompatibleSelection = isNonPreviewCompatibleWithPreviewSelection(
                    nonPreviewSampleIdDecomposition.selectionSignature,
                    nonPreviewSampleMetadata,
                    previewSampleIdDecomposition.selectionSignature,
                    previewSelection);
            if(!isCompatibleSelection) {
                return null;
            }

            // check non sample file is here
            final File nonPreviewSampleFile = SampleBuilder.sampleFile(authCtx, dataset, nonPreviewSampleId, CachingUseCase.EXPLORE);
            // The metadata can be present while the sample file itself is gone, so the file is
            // checked before it is reused.
            if(!nonPreviewSampleFile.isFile()) {
                return null;
            }

            // build a non preview sample meta from preview compatible non preview sample(id)
            final SampleBuilder.SampleMeta nonPreviewSampleMeta = new SampleBuilder.SampleMeta();
            nonPreviewSampleMeta.id = nonPreviewSampleId;
            // The file modification time stands in for when the sample was computed.
            nonPreviewSampleMeta.computeTime = nonPreviewSampleFile.lastModified();
            nonPreviewSampleMeta.metadata = nonPreviewSampleMetadata;
            nonPreviewSampleMeta.warnings = SampleBuilder.getSampleWarning(SampleBuilder.warningFile(authCtx, dataset, nonPreviewSampleId, CachingUseCase.EXPLORE));
            return nonPreviewSampleMeta;
        } catch (Exception e) {
            logger.warn("Failed to find a non-preview sample for preview request", e);
            return null;
        }
    }

    @VisibleForTesting
    static boolean isNonPreviewCompatibleWithPreviewNonSelectionSignatures(ShakerSamplingUtils.SampleIdDecomposition nonPreviewSampleIdDecomposition, ShakerSamplingUtils.SampleIdDecomposition previewSampleIdDecomposition) {
        // A preview content signature of "NA" or a refresh trigger of "0" matches any non-preview
        // value. Basic and steps signatures must be equal, and a non-preview sample with a
        // meanings signature is never reused.
        return nonPreviewSampleIdDecomposition.basicSignature.equals(previewSampleIdDecomposition.basicSignature) &&
                (previewSampleIdDecomposition.contentSignature.equals("NA") || nonPreviewSampleIdDecomposition.contentSignature.equals(previewSampleIdDecomposition.contentSignature)) &&
                (previewSampleIdDecomposition.refreshTrigger.equals("0") || nonPreviewSampleIdDecomposition.refreshTrigger.equals(previewSampleIdDecomposition.refreshTrigger)) &&
                nonPreviewSampleIdDecomposition.stepsSignature.equals(previewSampleIdDecomposition.stepsSignature) &&
                nonPreviewSampleIdDecomposition.meaningsSignature == null;
    }

    @VisibleForTesting
    static boolean isNonPreviewCompatibleWithPreviewSelection(
            final String nonPreviewSelectionSignature,
            final SampleMetadata nonPreviewSampleMetadata,
            final String previewSelectionSignature,
            final DatasetSelectionToMemTable previewSelection) {
        // Identical selection signatures are accepted without looking at the metadata.
        if(nonPreviewSelectionSignature.equals(previewSelectionSignature)) {
            return true;
        } else {
            boolean isSufficient;
            // Only FULL and HEAD_SEQUENTIAL previews can be served from a differing selection;
            // every other sampling method is rejected.
            switch(previewSelection.samplingMethod) {
                case FULL:
                    // if full selection matching non-full sample => reject
                    isSufficient = nonPreviewSampleMetadata.sampleIsWholeDataset;
                    break;
                case HEAD_SEQUENTIAL:
                    // if head selection must be matched by a head selection if the whole dataset is not handled by non-preview sample
                    // else the sample is not compatible
                    isSufficient =
                            nonPreviewSampleMetadata.sampleIsWholeDataset
                            || (
                                    // non-preview sample must also be a head sample
                                    nonPreviewSampleMetadata.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL &&
                                    // clearly not compatible if sample does not contains enough selected rows
                                    nonPreviewSampleMetadata.maxRecords >= previewSelection.maxRecords &&
                                    // rejected if no limit at all, i.e. full
                                    previewSelection.maxRecords > 0
                            );
                    break;
                default:
                    isSufficient = false;
                    break;
            }
            // if memory limit reached by non preview sample
            // check if it is sufficient
            isSufficient &= (
                    !nonPreviewSampleMetadata.memoryLimitReached ||
                    // (or if selection limits matches non-preview sample actual count)
                    // rejected if no limit at all, i.e. full
                    nonPreviewSampleMetadata.sampleRecordCount >= previewSelection.maxRecords &&
                    previewSelection.maxRecords > 0
            );
            if(isSufficient) {
                // check DatasetSelectionToMemTable merged with non-preview sample limits has a matching signature
                final DatasetSelectionToMemTable previewSelectionForged = (DatasetSelectionToMemTable) JSON.deepCopy(previewSelection);
                previewSelectionForged.maxRecords = nonPreviewSampleMetadata.maxRecords;
                previewSelectionForged.samplingMethod = nonPreviewSampleMetadata.samplingMethod;
                // Example: 100 MB gives 104857600 bytes; a value of 0 or below gives -1.
                previewSelectionForged.maxStoredBytes = nonPreviewSampleMetadata.memoryLimitInMB > 0 ? nonPreviewSampleMetadata.memoryLimitInMB * 1024 * 1024 : -1;
                final String previewSelectionSignatureForged = DigestUtils.md5Hex(JSON.json(previewSelectionForged));
                return nonPreviewSelectionSignature.equals(previewSelectionSignatureForged);
            } else {
                return false;
            }
        }
    }
    /**
     * Selection settings come from the preview request, while dataset counts and approximation
     * come from the reused non-preview sample.
     */
    public static SampleMetadata buildPreviewSampleMetadataFromNonPreview(
            final SampleMetadata nonPreviewSampleMetadata,
            final DatasetSelectionToMemTable previewSelection,
            final int previewSampleRowCount) {
        // build a preview sample metadata according to current preview selection and found non preview sample
        final SampleMetadata previewSampleMetadata = new SampleMetadata();
        previewSampleMetadata.samplingMethod = previewSelection.samplingMethod;
        previewSampleMetadata.maxRecords = previewSelection.maxRecords;
        previewSampleMetadata.targetRatio = previewSelection.targetRatio;
        previewSampleMetadata.hasFilter = previewSelection.hasFilter();
        previewSampleMetadata.partitionCount = previewSelection.getRequestedPartitionCount();
        // Example: dataset of 1000 rows; a whole-dataset sample with 1000 preview rows stays
        // whole, but 500 rows does not.
        previewSampleMetadata.sampleIsWholeDataset = nonPreviewSampleMetadata.sampleIsWholeDataset && previewSampleRowCount == nonPreviewSampleMetadata.datasetRecordCount;
        previewSampleMetadata.sampleRecordCount = previewSampleRowCount;
        previewSampleMetadata.datasetRecordCount = nonPreviewSampleMetadata.datasetRecordCount;
        previewSampleMetadata.recordCountIsApproximate = nonPreviewSampleMetadata.recordCountIsApproximate;
        return previewSampleMetadata;
    }

    private PreviewSampleHelper() {
    }
}
