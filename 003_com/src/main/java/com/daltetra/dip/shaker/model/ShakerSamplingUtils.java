/*
 * Builds and takes apart sample ids, the strings that fingerprint an exploration sample so a
 * cached sample is reused only while its source and settings stay the same. Each computeSampleId
 * variant joins a basic signature of the source, an optional content signature (only when
 * auto-refresh is on), an MD5 of the serialized selection followed by the refresh trigger, and an
 * MD5 of the steps; the MemTable variant adds an MD5 of column meanings. decomposeSampleId parses
 * that layout back with a regex, and the legacy helpers keep everything after the first '-' while
 * swapping in a legacy basic signature.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.LatestPartitionsSelector;
import com.daltetra.dip.datasets.signature.DatasetSignatures;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stateless static helpers; the only field besides the logger is the compiled id pattern, which is
 * shared by all calls.
 */
public class ShakerSamplingUtils {
    public static String computeSampleId(AuthCtx authCtx, Dataset dataset, SerializedShakerScript.ShakerExplorationSampleSettings sampling) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // Passes an empty steps list, so the steps part is the MD5 of an empty serialized list.
        return computeSampleId(authCtx, dataset, sampling, Collections.emptyList());
    }

    public static String computeSampleId(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, SerializedShakerScript.ShakerExplorationSampleSettings sampling) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return computeSampleId(authCtx, streamingEndpoint, sampling, Collections.emptyList());
    }

    /**
     * Normalizes the selection first, so selections that differ only in filter or ordering form,
     * or in a partition list ignored under ALL, give the same id.
     */
    private static String computeSampleId(AuthCtx authCtx, Dataset dataset, SerializedShakerScript.ShakerExplorationSampleSettings sampling, List<ScriptStep> steps) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        String basicSignature = null;
        String contentSignature = null;
        DatasetSelection selection = normalizeSelection(sampling.selection);

        // Any partition method other than ALL, LATEST_N included, is signed by selectedPartitions
        // here; unpartitioned datasets and ALL sign the whole dataset.
        if(dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned() && selection.partitionSelectionMethod != DatasetSelection.PartitionSelectionMethod.ALL) {
            basicSignature = DatasetSignatures.computeBasicSignature(dataset, selection.selectedPartitions);
            if(sampling.autoRefreshSample) {
                contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset, selection.selectedPartitions);
            }
        } else {
            basicSignature = DatasetSignatures.computeBasicSignature(dataset, null);
            if(sampling.autoRefreshSample) {
                contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset);
            }
        }
        // The refresh trigger is appended with no separator; decomposition relies on the MD5 being
        // exactly 32 characters, so an MD5 followed by trigger 7 gives a 33-character part split
        // back into the hash and "7".
        String samplingSignature = DigestUtils.md5Hex(JSON.json(selection)) + sampling._refreshTrigger;
        String stepsSignature = DigestUtils.md5Hex(JSON.json(steps));
        // Layout is basic-content-sampling--steps, with NA standing for the content part when
        // auto-refresh is off, e.g. "<basic>-NA-<md5>7--<md5>".
        return basicSignature + "-" + (contentSignature == null ? "NA" : contentSignature) + "-" + samplingSignature + "--" + stepsSignature;
    }

    /**
     * Streaming variant: the selection is not normalized and there is no partition handling; the
     * endpoint alone feeds the basic and content signatures.
     */
    private static String computeSampleId(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, SerializedShakerScript.ShakerExplorationSampleSettings sampling, List<ScriptStep> steps) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        String basicSignature = null;
        String contentSignature = null;
        DatasetSelection selection = sampling.selection;

        basicSignature = DatasetSignatures.computeBasicSignature(streamingEndpoint);
        if(sampling.autoRefreshSample) {
            contentSignature = DatasetSignatures.computeContentSignature(authCtx, streamingEndpoint);
        }
        String samplingSignature = DigestUtils.md5Hex(JSON.json(selection)) + sampling._refreshTrigger;
        String stepsSignature = DigestUtils.md5Hex(JSON.json(steps));
        return basicSignature + "-" + (contentSignature == null ? "NA" : contentSignature) + "-" + samplingSignature + "--" + stepsSignature;
    }

    /**
     * Build sampleId based on the dataset itself (with selected partitioning),
     * the selection settings, 
     * the steps defining the in-memory DataFrame 
     * and its schema (column names and meanings)
     */
    public static String computeSampleId(AuthCtx authCtx, Dataset dataset, SerializedShakerScript.RefreshableStreamableSelection sampling, List<ScriptStep> steps, MemTable memTable) throws Exception {
        String basicSignature = null;
        String contentSignature = null;
        // Uses the selection as given, without normalizeSelection, unlike the settings-based
        // overloads.
        DatasetSelection selection = sampling.selection;

        if(dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
            // Unlike the settings-based overloads, each partition method gets its own case; other
            // values leave basicSignature null.
            switch(selection.partitionSelectionMethod) {

            case ALL :
                basicSignature = DatasetSignatures.computeBasicSignature(dataset, null);
                if(sampling.autoRefreshSample) {
                    contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset);
                }
                break;

            case SELECTED :
                basicSignature = DatasetSignatures.computeBasicSignature(dataset, selection.selectedPartitions);
                if(sampling.autoRefreshSample) {
                    contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset, selection.selectedPartitions);
                }
                break;

            case LATEST_N:
                basicSignature = DatasetSignatures.computeBasicSignature(dataset, null);
                // The basic signature records only the count N, e.g. "-plast3"; which partitions
                // are the latest is looked up only when a content signature is wanted.
                basicSignature += "-plast" + selection.latestPartitionsN;
                if(sampling.autoRefreshSample) {
                    // Resolves the current latest N partitions so that the content signature
                    // changes when new partitions arrive.
                    List<Partition> partitions= LatestPartitionsSelector.select(authCtx, dataset, selection.latestPartitionsN);
                    contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset, PartitioningUtils.toIds(partitions));
                }
            }
        } else {
            basicSignature = DatasetSignatures.computeBasicSignature(dataset, null);
            if(sampling.autoRefreshSample) {
                contentSignature = DatasetSignatures.computeContentSignature(authCtx, dataset);
            }
        }
        // Concatenated without separators in the iteration order of memTable.columns; a column "a"
        // with meaning id "Text" and an untyped column "b" give "a=Textb=??", so renaming a column
        // or changing its meaning yields a new id.
        String meanings = "";
        for(MemColumn c: memTable.columns.values()) {
            meanings += c.getName() + "=" + (c.selectedType == null ? "??" : c.selectedType.type.getMeaningId());
        }

        if (logger.isTraceEnabled()) logger.trace("Compute sample id: " + JSON.log(selection) + " refresh=" + sampling._refreshTrigger + " m="+ meanings);
        
        //nullify parameters that are not used if corresponding sampling method is selected so that changes in those don't cause rerun
        DatasetSelection cleanSelection = JSON.deepCopy(selection);
        // A null sampling method skips the cleanup and the selection is hashed as is.
        if(cleanSelection.samplingMethod != null) {
            switch(cleanSelection.samplingMethod) {
                case CLASS_REBALANCE_TARGET_NB_APPROX:
                    cleanSelection.targetRatio = 0;
                    break;
                case CLASS_REBALANCE_TARGET_RATIO_APPROX:
                    cleanSelection.maxRecords = 0;
                    break;
                case COLUMN_BASED:
                    cleanSelection.targetRatio = 0;
                    break;
                case FULL:
                    cleanSelection.maxRecords = 0;
                    cleanSelection.column = null;
                    cleanSelection.targetRatio = 0;
                    break;
                case HEAD_SEQUENTIAL:
                    cleanSelection.column = null;
                    cleanSelection.targetRatio = 0;
                    break;
                case RANDOM_FIXED_NB:
                case RANDOM_FIXED_NB_EXACT:
                    cleanSelection.column = null;
                    cleanSelection.targetRatio = 0;
                    break;
                case RANDOM_FIXED_RATIO:
                case RANDOM_FIXED_RATIO_EXACT:
                    cleanSelection.column = null;
                    cleanSelection.maxRecords = 0;
                    break;
                case STRATIFIED_TARGET_NB_EXACT:
                    cleanSelection.targetRatio = 0;
                    break;
                case STRATIFIED_TARGET_RATIO_EXACT:
                    cleanSelection.maxRecords = 0;
                    break;
                case TAIL_SEQUENTIAL:
                    cleanSelection.column = null;
                    cleanSelection.targetRatio = 0;
                    break;
                // Methods not listed keep all their parameters in the hash.
                default:
                    break;
            }
        }
        // A disabled filter's uiData is dropped, so editing it in the UI alone does not change the
        // id; an enabled filter keeps it.
        if(cleanSelection.filter != null && !cleanSelection.filter.enabled) {
            cleanSelection.filter.uiData = null;
        }
        
        String samplingSignature = DigestUtils.md5Hex(JSON.json(cleanSelection)) + sampling._refreshTrigger;
        String stepsSignature = DigestUtils.md5Hex(JSON.json(steps));
        String meaningsSignature = DigestUtils.md5Hex(meanings);
        // Same layout as the other overloads with a sixth, dash-separated MD5 of the meanings
        // string appended.
        return basicSignature + "-" + (contentSignature == null ? "NA" : contentSignature) + "-" + samplingSignature + "--" + stepsSignature + "-" + meaningsSignature;
    }

    /**
     * Groups: 1 basic signature (32 word characters or 22 base64 characters, optional "s~"), 2
     * content MD5 or NA, 3 selection MD5, 4 the digits of the refresh trigger, 5 steps MD5, 6 the
     * optional meanings MD5; the ^ and $ anchors make the whole id match or nothing.
     */
    private static final Pattern SIGNATURE_PARTS_PATTERN = Pattern.compile("^((?:s~)?(?:\\w{32}|[A-Za-z0-9+/]{22}))-(\\w{32}|NA)-(\\w{32})(\\d+)--(\\w{32})(?:-(\\w{32}))?$");

    /**
     * Decomposes the sample id into its parts.
     * The different parts are separated by '-'.
     * The first part is the basic signature. It is either a 32-char long word string or a 22-char long base 64 string, optionally prefixed by 's~'.
     * The second part is the content signature. It is either 32-char long hex string (MD5) or 'NA' when the content signature is not used.
     * The third part is the selection signature, which is composed of two parts:
     * - a 32-char long hex string (MD5) of the JSON-serialized selection
     * - the refresh trigger
     * The fourth part is the fingerprint of the steps (32-char long hex string (MD5))
     * The fifth part (optional) is the fingerprint of the meanings in the sample (32-char long hex string (MD5))
     * 
     * @return the decomposition of the sample Id or null if the sample Id is not in the expected format
     */
    public static SampleIdDecomposition decomposeSampleId(String sampleId) {
        // Because the pattern is anchored, find succeeds only when the entire string has the
        // expected layout; otherwise null is returned.
        Matcher signaturePartsMatcher = SIGNATURE_PARTS_PATTERN.matcher(sampleId);
        if (signaturePartsMatcher.find() && (signaturePartsMatcher.groupCount() == 5 || signaturePartsMatcher.groupCount() == 6)) {
            return new SampleIdDecomposition(
                    signaturePartsMatcher.group(1), 
                    signaturePartsMatcher.group(2), 
                    signaturePartsMatcher.group(3), 
                    signaturePartsMatcher.group(4),
                    signaturePartsMatcher.group(5),
                    signaturePartsMatcher.groupCount() == 6 ? signaturePartsMatcher.group(6): null);
        }
        return null;
    }
    
    /**
     * Immutable holder of the parts captured by SIGNATURE_PARTS_PATTERN; refreshTrigger is kept as
     * the digit string, and meaningsSignature is null when the id has no sixth part.
     */
    public static class SampleIdDecomposition {
        public final String basicSignature;
        public final String contentSignature;
        public final String selectionSignature;
        public final String refreshTrigger;
        public final String stepsSignature;
        public final String meaningsSignature;
        
        public SampleIdDecomposition(String basicSignature, String contentSignature, String selectionSignature, String refreshTrigger, String stepsSignature, String meaningsSignature) {
            this.basicSignature = basicSignature;
            this.contentSignature = contentSignature;
            this.selectionSignature = selectionSignature;
            this.refreshTrigger = refreshTrigger;
            this.stepsSignature = stepsSignature;
            this.meaningsSignature = meaningsSignature;
        }
    }

    /**
     * Returns the "legacy" sampleId, i.e. the given sampleId with its basic signature replaced by the legacy one
     * (also see {@link DatasetSignatures#computeLegacyBasicSignature(Dataset, List)}).
     */
    @Nullable
    public static String deriveLegacySampleId(String sampleId, Dataset dataset, SerializedShakerScript.ShakerExplorationSampleSettings sampling) {
        // Applies the same normalization and partition test as the settings-based computeSampleId,
        // so the legacy signature covers the partitions the current one was computed over.
        DatasetSelection selection = normalizeSelection(sampling.selection);
        boolean hasSelectedPartitions = dataset.getPartitioningSchema() == null 
                || !dataset.getPartitioningSchema().isPartitioned() 
                || selection.partitionSelectionMethod == DatasetSelection.PartitionSelectionMethod.ALL;
        // Null partitions are passed when the dataset is unpartitioned or the method is ALL;
        // otherwise the selected partition list is used.
        java.util.List<String> partitions = hasSelectedPartitions ? null : selection.selectedPartitions;
        return replaceBasicSignature(sampleId, DatasetSignatures.computeLegacyBasicSignature(dataset, partitions));
    }

    /**
     * Returns the "legacy" sampleId, i.e. the given sampleId with its basic signature replaced by the legacy one
     * (also see {@link DatasetSignatures#computeLegacyBasicSignature(StreamingEndpoint)}).
     */
    @Nullable
    public static String deriveLegacySampleId(String sampleId, StreamingEndpoint streamingEndpoint) {
        // Streaming endpoints have no selection input; only the endpoint feeds the legacy basic
        // signature.
        return replaceBasicSignature(sampleId, DatasetSignatures.computeLegacyBasicSignature(streamingEndpoint));
    }

    @Nullable
    private static String replaceBasicSignature(String sampleId, String basicSignature) {
        // The basic signature is assumed to hold no '-', so the first '-' marks its end;
        // "abc-NA-..." becomes the legacy signature followed by "-NA-...".
        int separator = sampleId.indexOf('-');
        if (separator < 0) {
            // A string with no '-' cannot be a sample id, so null is returned instead of a
            // rewritten id.
            return null;
        }
        return basicSignature + sampleId.substring(separator);
    }

    
    /**
     * Returns the same instance when nothing needs normalizing and a copy otherwise, so callers
     * can hash the result.
     */
    @VisibleForTesting
    static DatasetSelection normalizeSelection(DatasetSelection selection) {
        boolean isNormalizedFiltering = FilterDescUtils.isNormalized(selection.filter);
        boolean isNormalizedOrdering = selection.ordering == null || selection.ordering.isNormalized();
        // A partition list under ALL is ignored when sampling, so it counts as unnormalized and is
        // cleared to keep it out of the hash.
        boolean isNormalizedPartitioning = selection.partitionSelectionMethod != DatasetSelection.PartitionSelectionMethod.ALL || selection.selectedPartitions == null;
        if (isNormalizedFiltering && isNormalizedOrdering && isNormalizedPartitioning) {
            return selection;
        } else {
            DatasetSelection selectionCopy = JSON.deepCopy(selection);
            // Filter and ordering are normalized on the copy even when only the partition part
            // needed it.
            FilterDescUtils.normalize(selectionCopy.filter);
            if (selectionCopy.ordering != null) {
                selectionCopy.ordering.normalize();
            }
            if (!isNormalizedPartitioning) {
                selectionCopy.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
                selectionCopy.selectedPartitions = null;
            }
            return selectionCopy;
        }
    }
    /**
     * Used only for the trace message in computeSampleId, logger name "dku.shaker.sample".
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.sample");
}
