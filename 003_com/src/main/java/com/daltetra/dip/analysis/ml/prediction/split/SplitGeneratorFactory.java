/*
 * Chooses and autowires the split generator for an ML task from its train/test policy and split
 * mode. It can also wrap that generator for one partition of a partitioned task.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.Collections;

public class SplitGeneratorFactory {

    public static PredictionSplitGenerator buildForMLTask(AnalysisCoreParams acp, MLTaskLoc taskLoc, SplitParams params, AuthCtx user) {

        PredictionSplitGenerator ret = null;

        // Mutates the caller's script so that it runs in the analysis project's context.
        acp.script.contextProjectKey = taskLoc.analysisProjectKey;

        switch (params.ttPolicy) {
        case SPLIT_SINGLE_DATASET:
            // K-fold in random mode, or streaming everything, writes a single full set. Sorted
            // mode with k-fold still goes to the sorted generator.
            if ((params.kfold && params.ssdSplitMode == SplitParams.SplitMode.RANDOM) || params.streamAll) {
                // For k fold, the full set is used since splitting happens later
                ret = new SingleDatasetFullSplitGenerator(taskLoc, acp, params, user);
            } else if (params.ssdSplitMode == SplitParams.SplitMode.RANDOM) {
                ret = new RandomSingleDatasetSplitGenerator(taskLoc, acp, params, user);
            } else if (params.ssdSplitMode == SplitParams.SplitMode.SORTED) {
                ret = new SortedSingleDatasetSplitGenerator(taskLoc, acp, params, user);
            } else {
                throw new NotImplementedException();
            }
            break;
        case EXPLICIT_FILTERING_TWO_DATASETS:
            ret = new EFTDSplitGenerator(taskLoc, acp, params, user);
            break;
        case EXPLICIT_FILTERING_SINGLE_DATASET:
            ret = new EFSDSplitGenerator(taskLoc, acp, params, user);
            break;
        default:
            break;
        }

        // Autowiring must happen before use, since generators depend on injected services such as
        // the schema lookup.
        SpringUtils.getInstance().autowire(ret);
        return ret;
    }

    /**
     * Same as the overload without assertions, the generator also building the masks of the given
     * assertions in updateSplitAndMLAssertionsMasksIfNeeded_NT.
     */
    public static PredictionSplitGenerator buildForMLTask(AnalysisCoreParams acp, MLTaskLoc taskLoc, SplitParams params, AuthCtx user, MLAssertionsParams assertionsParams) {
        // The assertions are set after the base build, on a generator that is already autowired.
        PredictionSplitGenerator ret = buildForMLTask(acp, taskLoc, params, user);
        ret.assertionsParams = assertionsParams;
        return ret;
    }

    public static PredictionSplitGenerator buildForPartitionedMLTask(
            final AnalysisCoreParams acp,
            final MLTaskLoc taskLoc,
            SplitParams params,
            final AuthCtx user,
            final String partition,
            final Schema baseSplitSchema
    ) {
        if (params.ttPolicy != SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET) {
            throw new NotImplementedException("Unsupported train/test policy for partitioned MLTask: " + params.ttPolicy);
        }

        // A deep copy, so narrowing the selection to one partition leaves the caller's params
        // untouched.
        final SplitParams partitionSplitParams = JSON.deepCopy(params);

        // A null partition keeps the full selection, and the wrapper then suffixes the id with
        // -base.
        if (partition != null) {
            partitionSplitParams.ssdSelection.withSelectedPartitionIds(Collections.singletonList(partition));
        }

        // The inner generator is built and autowired by buildForMLTask; the wrapper needs its own
        // autowiring below.
        final PredictionSplitGenerator splitGenerator = new StratifiedSplitGenerator(
                buildForMLTask(acp, taskLoc, partitionSplitParams, user),
                partition,
                baseSplitSchema
        );

        SpringUtils.getInstance().autowire(splitGenerator);
        return splitGenerator;
    }

}
