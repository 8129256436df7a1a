/*
 * Describes the MQ-CNN forecasting algorithm to the prediction pipeline. It checks the task's
 * MQ-CNN settings, turns an enabled hyperparameter space into one modeling set, and builds
 * readable summaries of the search before and after training. getGridLength sets the number of
 * grid points. That count feeds the pre-train description and the estimated number of trains. The
 * regridify methods pin the trained learning rate and context length as single-value grids, and
 * can write that space back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.List;

public class GluonTSMQCNNMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "MQ-CNN";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSMQCNNSpace s = rpmp.gluonts_mqcnn_timeseries_grid;
        // Learning rate and context length are the only searched dimensions, so they are listed as
        // multi-value. The layer sequences are fixed and shown as single values.
        ModelTrainInfo.PreSearchDescription preSearch = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, s))
                .withMVParam("Learning rate", s.learning_rate)
                .withSVParam("MLP layer sizes", s.decoder_mlp_dim_seq)
                .withSVParam("Nb. channels", s.channels_seq)
                .withSVParam("Convolution dilations", s.dilation_seq)
                .withSVParam("Kernel sizes", s.kernel_size_seq);
        // Context length is listed only when it is searched, which matches getGridLength.
        if (!s.full_context) {
            preSearch = preSearch.withMVParam("Context length", s.context_length);
        }
        return preSearch;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(
            ModelTrainInfo.PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSMQCNNSpace s = before.gluonts_mqcnn_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSMQCNNParams o = after.gluonts_mqcnn_timeseries_params;
        // Values come from the trained output, which also reports epochs. Whether to show context
        // length is still decided by the pre-train space's full_context flag.
        ModelTrainInfo.PostSearchDescription postSearch = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", o.learning_rate)
                .withSVParam("MLP layer sizes", o.decoder_mlp_dim_seq)
                .withSVParam("Nb. channels", o.channels_seq)
                .withSVParam("Convolution dilations", o.dilation_seq)
                .withSVParam("Kernel sizes", o.kernel_size_seq)
                .withSVParam("Epochs", o.epochs);
        if (!s.full_context) {
            postSearch = postSearch.withSVParam("Context length", o.context_length);
        }
        return postSearch;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask task, PredictionParameterChecks c) {
        final PredictionModelingParams.GluonTSMQCNNSpace mqCnn = pmp.gluonts_mqcnn_timeseries;
        // An absent or disabled space skips every check below.
        if (mqCnn == null || !mqCnn.enabled) {
            return;
        }
        c.checkNumericalDimension(mqCnn.learning_rate, "Learning rate (MQ-CNN)");
        if (!mqCnn.full_context) {
            c.checkNumericalDimension(mqCnn.context_length, "Context length (MQ-CNN)");
        }
        // Enabling GPU use is accepted only when the GPU list has exactly one entry.
        ErrorContext.check(!pmp.gluonts_gpu_params.useGPU || pmp.gluonts_gpu_params.gpuList.size() == 1,
                "GluonTS can only use one GPU");
        // List sizes are checked before the minimums, because Collections.min throws on an empty
        // list. The equality checks tie the kernel and dilation lists to the channel count.
        c.checkPositive(mqCnn.decoder_mlp_dim_seq.size(), "The size of at least one MLP layer must be specified (MQ-CNN)");
        c.checkPositive(mqCnn.channels_seq.size(),
                "The number of channels must be specified for at least one encoder layer (MQ-CNN)");
        c.checkEquals(mqCnn.channels_seq.size(), mqCnn.kernel_size_seq.size(),
                "Kernel size array should be of same length as number of channels array (MQ-CNN)");
        c.checkEquals(mqCnn.channels_seq.size(), mqCnn.dilation_seq.size(),
                "Convolution dilation array should be of same length as number of channels array (MQ-CNN)");
        c.checkPositive(Collections.min(mqCnn.decoder_mlp_dim_seq),
                "Dimensions of MLP layers must be positive for every layer (MQ-CNN)");
        c.checkPositive(Collections.min(mqCnn.channels_seq),
                "Number of channels must be positive for every layer (MQ-CNN)");
        c.checkPositive(Collections.min(mqCnn.dilation_seq),
                "Dilation of the layer convolution must be positive for every layer (MQ-CNN)");
        // This is a strict bound, unlike the positivity checks. For example, kernels [2, 3] pass,
        // while [1, 3] fail because their minimum is 1.
        c.check(Collections.min(mqCnn.kernel_size_seq) > 1,
                "Kernel size must be strictly greater than 1 for every layer (MQ-CNN)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp,
            PredictionMLTask.TabularPredictionMLTask task, int gsFolds) {
        final PredictionModelingParams.GluonTSMQCNNSpace mqCnn = pmp.gluonts_mqcnn_timeseries;
        if (mqCnn == null || !mqCnn.enabled) {
            return Collections.emptyList();
        }
        // The task-level space is handed over as-is as the grid of a fresh pre-train parameter
        // set, along with the GPU settings.
        PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams(
                PreTrainPredictionModelingParams.Algorithm.GLUONTS_MQCNN, pmp);
        rpmp.gluonts_mqcnn_timeseries_grid = mqCnn;
        rpmp.gridLength = getSearchSize(rpmp.grid_search_params, mqCnn);
        rpmp.gluonts_gpu_params = pmp.gluonts_gpu_params;
        WorkSet.ModelingSet modeling = new WorkSet.ModelingSet(rpmp);

        // For a grid of 6 points and 3 folds, this estimates 6 * 3 + 1 = 19 trains: one per point
        // per fold, plus one more. With a single grid point the field keeps the value the
        // ModelingSet constructor gave it.
        if (rpmp.gridLength > 1) {
            modeling.estimatedTrains = rpmp.gridLength * gsFolds + 1;
        }

        return Collections.singletonList(modeling);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        final PostTrainPredictionModelingParams.GluonTSMQCNNParams o = optimized.gluonts_mqcnn_timeseries_params;
        // Only the two searched dimensions are narrowed to the optimized values. The sequence
        // parameters in the returned params stay as they were.
        final PreTrainPredictionModelingParams rpmp = getCopyWithGridStrategy(usedToTrain);
        final PredictionModelingParams.GluonTSMQCNNSpace s = rpmp.gluonts_mqcnn_timeseries_grid;

        if (!rpmp.gluonts_mqcnn_timeseries_grid.full_context) {
            s.context_length.setToSingleValueGrid(o.context_length);
        }
        s.learning_rate.setToSingleValueGrid(o.learning_rate);

        return rpmp;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams pmp, PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        // Enabling is needed because validateParameters and expandModeling skip any space whose
        // enabled flag is false.
        final PreTrainPredictionModelingParams rpmp = regridifyToPreTrain(optimized, usedToTrain);
        pmp.gluonts_mqcnn_timeseries = rpmp.gluonts_mqcnn_timeseries_grid;
        pmp.gluonts_mqcnn_timeseries.enabled = true;
        pmp.gluonts_gpu_params = rpmp.gluonts_gpu_params;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams pmp, PreTrainPredictionModelingParams rpmp) {
        // The same write-back as regridifyToMLTask, but without pinning values: the pre-train grid
        // goes into the task unchanged.
        pmp.gluonts_mqcnn_timeseries = rpmp.gluonts_mqcnn_timeseries_grid;
        pmp.gluonts_mqcnn_timeseries.enabled = true;
        pmp.gluonts_gpu_params = rpmp.gluonts_gpu_params;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Reports probabilities for every parameter set, whatever it contains.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace hyperparametersSpace) {
        PredictionModelingParams.GluonTSMQCNNSpace mqCnn = (PredictionModelingParams.GluonTSMQCNNSpace) hyperparametersSpace;
        // For example, 3 learning rates and 2 context lengths give 6 points. With full_context
        // set, the same space gives 3, since the context length dimension is ignored.
        return mqCnn.learning_rate.getLength() * (mqCnn.full_context ? 1 : mqCnn.context_length.getLength());
    }
}
