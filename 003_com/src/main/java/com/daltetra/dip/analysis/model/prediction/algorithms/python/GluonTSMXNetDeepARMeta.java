/*
 * Describes, validates and turns into training work the search space of a DeepAR time-series
 * model, then narrows that space to the values a finished training picked. A task's space goes
 * through validateParameters and expandModeling into one pre-train parameter set. The description
 * methods render that set before and after search, and the regridify methods pin the chosen values
 * back into a space and store it on the task. The description, grid-size, check and regridify
 * methods share the full_context flag: when it is set, context length is left out of each of them.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import static com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm.GLUONTS_DEEPAR;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.GluonTSMXNetDeepARParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GluonTSMXNetDeepARSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class GluonTSMXNetDeepARMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "DeepAR - MXNet";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // The pre-search view lists every dimension of the search space, not the values a training
        // chose, headed by the grid length from getSearchSize.
        GluonTSMXNetDeepARSpace space = rpmp.gluonts_deepar_timeseries_grid;
        PreSearchDescription description = new PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Nb. RNN layers", space.num_layers)
                .withMVParam("Nb. cells per layer", space.num_cells)
                .withMVParam("Cell type", space.cell_type)
                .withMVParam("Dropout cell type", space.dropoutcell_type)
                .withMVParam("Dropout rate", space.dropout_rate)
                .withMVParam("Alpha", space.alpha)
                .withMVParam("Beta", space.beta);
        // Context length is listed only when full_context is off, the same condition under which
        // getGridLength counts it and validateParameters checks it.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The flag is read from the pre-train space, not from the trained params, so the
        // context-length row appears after training exactly when it appeared before.
        GluonTSMXNetDeepARSpace space = before.gluonts_deepar_timeseries_grid;
        GluonTSMXNetDeepARParams params = after.gluonts_deepar_timeseries_params;
        // Epochs is reported only here; it is not one of the dimensions shown in the pre-train
        // description.
        PostSearchDescription description = new PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Nb. RNN layers", params.num_layers)
                .withSVParam("Nb. cells per layer", params.num_cells)
                .withSVParam("Cell type", params.cell_type)
                .withSVParam("Dropout cell type", params.dropoutcell_type)
                .withSVParam("Dropout rate", params.dropout_rate)
                .withSVParam("Alpha", params.alpha)
                .withSVParam("Beta", params.beta)
                .withSVParam("Epochs", params.epochs);
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        GluonTSMXNetDeepARSpace deepar = (GluonTSMXNetDeepARSpace) space;
        // Grid size is the product of the candidate counts of the nine dimensions that are always
        // searched. For example, 2 learning rates, 2 output distributions and 1 value for each of
        // the rest give 4.
        int gridLength = deepar.learning_rate.getLength() * deepar.distr_output.getLength() * deepar.num_layers.getLength()
                * deepar.num_cells.getLength() * deepar.cell_type.getLength() * deepar.dropoutcell_type.getLength() * deepar.dropout_rate.getLength()
                * deepar.alpha.getLength() * deepar.beta.getLength();
        // With full_context off and 3 context lengths, the 4 above becomes 12; with full_context
        // on, context length adds no factor.
        if (!deepar.full_context) {
            gridLength *= deepar.context_length.getLength();
        }
        return gridLength;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // Checks run only for a present, enabled space; a null or disabled space is not validated
        // at all.
        if (pmp.gluonts_deepar_timeseries != null && pmp.gluonts_deepar_timeseries.enabled) {
            GluonTSMXNetDeepARSpace deepar = pmp.gluonts_deepar_timeseries;
            // Each categorical dimension needs at least one selected value, since a length of zero
            // would make the product in getGridLength zero.
            checks.checkPositive(deepar.distr_output.getLength(), "At least one output distribution must be selected (DeepAR)");
            checks.checkPositive(deepar.cell_type.getLength(), "At least one cell type must be selected (DeepAR)");
            checks.checkPositive(deepar.dropoutcell_type.getLength(), "At least one dropout cell type must be selected (DeepAR)");
            if (!deepar.full_context) {
                checks.checkNumericalDimension(deepar.context_length, "Context length (DeepAR)");
            }
            checks.checkNumericalDimension(deepar.learning_rate, "Learning rate (DeepAR)");
            checks.checkNumericalDimension(deepar.num_layers, "Number of RNN layers (DeepAR)");
            checks.checkNumericalDimension(deepar.num_cells, "Number of RNN cells for each layer (DeepAR)");
            checks.checkNumericalDimension(deepar.dropout_rate, "Dropout regularization parameter (DeepAR)");
            checks.checkNumericalDimension(deepar.alpha,
                    "Scaling coefficient of the activation regularization (DeepAR)");
            checks.checkNumericalDimension(deepar.beta,
                    "Scaling coefficient of the temporal activation regularization (DeepAR)");
        }
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        // Yields at most one modeling set; a null or disabled space contributes an empty list.
        if (pmp.gluonts_deepar_timeseries != null && pmp.gluonts_deepar_timeseries.enabled) {
            PreTrainPredictionModelingParams trainParams = new PreTrainPredictionModelingParams(GLUONTS_DEEPAR, pmp);
            // The task's space object is placed on the training parameters by reference, so a
            // later change to one is seen through the other.
            trainParams.gluonts_deepar_timeseries_grid = pmp.gluonts_deepar_timeseries;
            trainParams.gridLength = getSearchSize(trainParams.grid_search_params, trainParams.gluonts_deepar_timeseries_grid);
            ModelingSet ms = new ModelingSet(trainParams);
            // For a real search the estimate is one training per grid point per fold plus one,
            // e.g. 4 points and 3 folds give 13. A single-point grid leaves the ModelingSet's own
            // estimate untouched.
            if (trainParams.gridLength > 1) {
                ms.estimatedTrains = trainParams.gridLength * gsFolds + 1;
            }
            return Collections.singletonList(ms);
        }
        return Collections.emptyList();
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        final GluonTSMXNetDeepARParams actual = optimized.gluonts_deepar_timeseries_params;
        // Starts from what getCopyWithGridStrategy returns for the parameters used to train, then
        // pins each dimension of its space to the value the training ended with.
        PreTrainPredictionModelingParams rpm = getCopyWithGridStrategy(usedToTrain);
        GluonTSMXNetDeepARSpace updatedSpace = rpm.gluonts_deepar_timeseries_grid;
        // Context length is pinned only when it was searched; under full_context it is left as it
        // was.
        if (!rpm.gluonts_deepar_timeseries_grid.full_context) {
            updatedSpace.context_length.setToSingleValueGrid(actual.context_length);
        }

        updatedSpace.learning_rate.setToSingleValueGrid(actual.learning_rate);
        // Categorical dimensions are rebuilt with create from the chosen value and an option list
        // written out in this method, rather than narrowed in place like the numerical ones.
        updatedSpace.distr_output = CategoricalHyperparameterDimension.create(actual.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        updatedSpace.num_layers.setToSingleValueGrid(actual.num_layers);
        updatedSpace.num_cells.setToSingleValueGrid(actual.num_cells);
        updatedSpace.cell_type = CategoricalHyperparameterDimension.create(actual.cell_type, "lstm", "gru");
        updatedSpace.dropoutcell_type = CategoricalHyperparameterDimension.create(actual.dropoutcell_type, "ZoneoutCell", "RNNZoneoutCell", "VariationalDropoutCell", "VariationalZoneoutCell");
        updatedSpace.dropout_rate.setToSingleValueGrid(actual.dropout_rate);
        updatedSpace.alpha.setToSingleValueGrid(actual.alpha);
        updatedSpace.beta.setToSingleValueGrid(actual.beta);

        return rpm;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Stores the pinned space on the task and marks it enabled, so a later expandModeling on
        // that task sees only the chosen values.
        PreTrainPredictionModelingParams reGridded = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_deepar_timeseries = reGridded.gluonts_deepar_timeseries_grid;
        target.gluonts_deepar_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the space used to train, unpinned. Because it is the same object, setting
        // enabled here also enables usedToTrain's grid.
        target.gluonts_deepar_timeseries = usedToTrain.gluonts_deepar_timeseries_grid;
        target.gluonts_deepar_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }
}
