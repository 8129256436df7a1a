/*
 * Describes, validates and turns into training work the search space of an MQ-CNN time-series
 * model, then pins that space to the values a finished training picked. Only learning rate is
 * searched, plus context length when full_context is off. The decoder MLP sizes, channel counts,
 * dilations and kernel sizes are fixed sequences: they are described and checked, but they never
 * multiply the grid and are never pinned. A task's space goes through validateParameters and
 * expandModeling into one pre-train parameter set, and the regridify methods write the narrowed
 * space back onto the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import static com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm.GLUONTS_MQCNN;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.GluonTSMXNetMQCNNParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GluonTSMXNetMQCNNSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class GluonTSMXNetMQCNNMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "MQ-CNN";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        GluonTSMXNetMQCNNSpace space = rpmp.gluonts_mqcnn_timeseries_grid;
        // Learning rate is shown as a searched dimension, while the four layer sequences are shown
        // as single values because getGridLength does not count them.
        PreSearchDescription description = new PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withSVParam("MLP layer sizes", space.decoder_mlp_dim_seq)
                .withSVParam("Nb. channels", space.channels_seq)
                .withSVParam("Convolution dilations", space.dilation_seq)
                .withSVParam("Kernel sizes", space.kernel_size_seq);
        // Context length shows only when full_context is off, the same condition getGridLength and
        // validateParameters use.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The flag comes from the pre-train space, so the context-length row after training
        // matches the one shown before.
        GluonTSMXNetMQCNNSpace space = before.gluonts_mqcnn_timeseries_grid;
        GluonTSMXNetMQCNNParams params = after.gluonts_mqcnn_timeseries_params;
        // Epochs appears only in this post-training view.
        PostSearchDescription description = new PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("MLP layer sizes", params.decoder_mlp_dim_seq)
                .withSVParam("Nb. channels", params.channels_seq)
                .withSVParam("Convolution dilations", params.dilation_seq)
                .withSVParam("Kernel sizes", params.kernel_size_seq)
                .withSVParam("Epochs", params.epochs);
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        GluonTSMXNetMQCNNSpace mqcnn = (GluonTSMXNetMQCNNSpace) space;
        // Only two dimensions count toward the size. For example, 3 learning rates and 2 context
        // lengths give 6, or 3 with full_context on; the layer sequences never change the size.
        return mqcnn.learning_rate.getLength() * (mqcnn.full_context ? 1 : mqcnn.context_length.getLength());
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // Nothing is checked when the space is null or disabled.
        if (pmp.gluonts_mqcnn_timeseries != null && pmp.gluonts_mqcnn_timeseries.enabled) {
            GluonTSMXNetMQCNNSpace mqcnn = pmp.gluonts_mqcnn_timeseries;
            checks.checkNumericalDimension(mqcnn.learning_rate, "Learning rate (MQ-CNN)");
            if (!mqcnn.full_context) {
                checks.checkNumericalDimension(mqcnn.context_length, "Context length (MQ-CNN)");
            }
            // The MLP and channel sequences must both be non-empty, and kernel sizes and dilations
            // need one entry per channel layer. For example, channels [32, 32] needs two kernel
            // sizes and two dilations.
            checks.checkPositive(mqcnn.decoder_mlp_dim_seq.size(), "The size of at least one MLP layer must be specified (MQ-CNN)");
            checks.checkPositive(mqcnn.channels_seq.size(), "The number of channels must be specified for at least one encoder layer (MQ-CNN)");
            checks.checkEquals(mqcnn.channels_seq.size(), mqcnn.kernel_size_seq.size(),
                    "Kernel size array should be of same length as number of channels array (MQ-CNN)");
            checks.checkEquals(mqcnn.channels_seq.size(), mqcnn.dilation_seq.size(),
                    "Convolution dilation array should be of same length as number of channels array (MQ-CNN)");
            // Collections.min picks the smallest entry, so a single non-positive value anywhere in
            // a sequence fails the check.
            checks.checkPositive(Collections.min(mqcnn.decoder_mlp_dim_seq), "Dimensions of MLP layers must be positive for every layer (MQ-CNN)");
            checks.checkPositive(Collections.min(mqcnn.channels_seq), "Number of channels must be positive for every layer (MQ-CNN)");
            checks.checkPositive(Collections.min(mqcnn.dilation_seq), "Dilation of the layer convolution must be positive for every layer (MQ-CNN)");
            // Kernel sizes have a stricter bound than the other sequences: the smallest must
            // exceed 1. A kernel size of 1 is rejected while a dilation of 1 passes.
            checks.check(Collections.min(mqcnn.kernel_size_seq) > 1l,
                    "Kernel size must be strictly greater than 1 for every layer (MQ-CNN)");
        }
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        // Produces at most one modeling set, and none when the space is null or disabled.
        if (pmp.gluonts_mqcnn_timeseries != null && pmp.gluonts_mqcnn_timeseries.enabled) {
            PreTrainPredictionModelingParams trainParams = new PreTrainPredictionModelingParams(GLUONTS_MQCNN, pmp);
            // The task's space object is shared by reference with the training parameters.
            trainParams.gluonts_mqcnn_timeseries_grid = pmp.gluonts_mqcnn_timeseries;
            trainParams.gridLength = getSearchSize(trainParams.grid_search_params, trainParams.gluonts_mqcnn_timeseries_grid);
            ModelingSet ms = new ModelingSet(trainParams);
            // With a grid of more than one point the estimate is points times folds plus one, e.g.
            // 6 points and 5 folds give 31. Otherwise the ModelingSet's own value is kept.
            if (trainParams.gridLength > 1) {
                ms.estimatedTrains = trainParams.gridLength * gsFolds + 1;
            }
            return Collections.singletonList(ms);
        }
        return Collections.emptyList();
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        GluonTSMXNetMQCNNParams actual = optimized.gluonts_mqcnn_timeseries_params;
        // Only learning rate, and context length when it was searched, are pinned to the trained
        // values. The sequences stay as getCopyWithGridStrategy returned them.
        final PreTrainPredictionModelingParams rpm = getCopyWithGridStrategy(usedToTrain);
        GluonTSMXNetMQCNNSpace updatedSpace = rpm.gluonts_mqcnn_timeseries_grid;
        if (!rpm.gluonts_mqcnn_timeseries_grid.full_context) {
            updatedSpace.context_length.setToSingleValueGrid(actual.context_length);
        }

        updatedSpace.learning_rate.setToSingleValueGrid(actual.learning_rate);
        return rpm;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The narrowed space replaces the task's MQ-CNN space and is marked enabled.
        PreTrainPredictionModelingParams reGridded = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_mqcnn_timeseries = reGridded.gluonts_mqcnn_timeseries_grid;
        target.gluonts_mqcnn_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Restores the training space unpinned. It is the same object as usedToTrain's grid, so
        // enabling it here enables that one too.
        target.gluonts_mqcnn_timeseries = usedToTrain.gluonts_mqcnn_timeseries_grid;
        target.gluonts_mqcnn_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }
}
