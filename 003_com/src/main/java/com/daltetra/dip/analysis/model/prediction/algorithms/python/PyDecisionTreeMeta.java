/*
 * Handles the settings for a decision tree, either classification or regression as fixed at
 * construction: it checks them, turns them into one modeling set, describes the search before and
 * after training, and rebuilds a fixed grid from the best result. The constructor flag decides
 * which of the task's two decision-tree spaces is read and written. On the pre-train side, the
 * chosen space always travels in dtc_classifier_grid, whichever flavour it is. expandModeling
 * stores the space there, and the description and regridify methods read it back later. After a
 * search, regridifyToPreTrain pins each dimension to its optimized value, and regridifyToMLTask or
 * refreshMLTask write a grid back into the task and enable it.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class PyDecisionTreeMeta extends PyMemoryAlgorithmMeta {

    /**
     * Chosen once and never changed. It selects the task slot, decides hasProbabilities, and
     * decides whether regridifyToPreTrain resets the criterion dimension.
     */
    private final boolean isClassification;

    public PyDecisionTreeMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Decision Tree";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.DecisionTreeHyperparametersSpace dtp = rpmp.dtc_classifier_grid;
        // Precondition: expandModeling must have filled dtc_classifier_grid. The assert only runs
        // with assertions enabled; otherwise a null space fails on the first field read below.
        assert dtp != null;

        // The grid length comes from the inherited getSearchSize, which is given the search
        // settings and this space. The multi-value parameters list the candidate values being
        // searched.
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, dtp))
                .withMVParam("max_depth", dtp.max_depth)
                .withMVParam("min_samples", dtp.min_samples_leaf)
                .withMVParam("criterion", dtp.criterion);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The winning values are read from after.dt for both flavours. The splitter is searched
        // but is not part of this summary.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("criterion", after.dt.criterion)
            .withSVParam("max_depth", after.dt.max_depth)
            .withSVParam("min_samples", after.dt.min_samples_leaf)
            ;

    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task,
            PredictionParameterChecks checks) {
        // A missing or disabled space means the algorithm is not used, so validation is skipped
        // without raising any error.
        PredictionModelingParams.DecisionTreeHyperparametersSpace dtp = isClassification ? pmp.decision_tree_classification : pmp.decision_tree_regression;
        if (dtp == null || !dtp.enabled) {
            return;
        }

        checks.addWarningSparse("Decision Tree");
        checks.checkNumericalDimension(dtp.max_depth, "Maximum depth of tree (Decision tree)");
        checks.checkNumericalDimension(dtp.min_samples_leaf, "Min samples per leaf (Decision tree)");
        // Criterion and splitter must each have at least one value. An empty dimension would make
        // the product in getGridLength zero.
        ErrorContext.check(dtp.criterion.getLength() > 0,
                "Decision tree requires a criterion: Gini or Entropy");
        ErrorContext.check(dtp.splitter.getLength() > 0,
                "Decision tree requires a split strategy: best or random");
    }

    @Override
    public boolean isJavaCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.DecisionTreeHyperparametersSpace dtp = (PredictionModelingParams.DecisionTreeHyperparametersSpace) space;
        // The grid size is the product of the four dimension lengths. For example, 3 depths × 2
        // leaf sizes × 2 criteria × 1 splitter gives 12 combinations.
        return
            dtp.max_depth.getLength() *
            dtp.min_samples_leaf.getLength() *
            dtp.criterion.getLength() *
            dtp.splitter.getLength();
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.DecisionTreeHyperparametersSpace dtp = isClassification ? pmp.decision_tree_classification : pmp.decision_tree_regression;
        List<WorkSet.ModelingSet> out = new ArrayList<>();
        if (dtp == null || !dtp.enabled) {
            return out;
        }

        // The enum value is chosen by the same flag that picked dtp above, so the algorithm and
        // the space always agree.
        PreTrainPredictionModelingParams.Algorithm algo = isClassification
                ? PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_CLASSIFICATION
                : PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_REGRESSION;
        final PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(algo, pmp);
        // This assigns the task's own space object, not a copy, so any later change to it is seen
        // through both references.
        rcmp.dtc_classifier_grid = dtp;

        final WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, dtp);
        // A grid with more than one point is estimated at one train per point per fold, plus one
        // more. For example, 12 points × 3 folds + 1 = 37. A one-point grid counts as a single
        // train.
        ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1;
        out.add(ms);

        return out;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return isClassification;
    }

    @Override
    public boolean isSQLCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The copy keeps the grid strategy. Each searched dimension is then narrowed to the
        // optimized value, so a later run trains only that point.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);

        ret.dtc_classifier_grid.max_depth.setToSingleValueGrid(optimized.dt.max_depth);
        ret.dtc_classifier_grid.min_samples_leaf.setToSingleValueGrid(optimized.dt.min_samples_leaf);
        // For regression the criterion dimension is left as copied. Only classification rebuilds
        // it from the optimized value, with the options gini and entropy.
        if (isClassification) {
            ret.dtc_classifier_grid.criterion = CategoricalHyperparameterDimension.create(optimized.dt.criterion, "gini", "entropy");
        }
        ret.dtc_classifier_grid.splitter = CategoricalHyperparameterDimension.create(optimized.dt.splitter, "best", "random");

        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The pinned grid replaces the flavour's slot in the target task and is marked enabled, so
        // the task will train this algorithm again.
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);

        if (isClassification) {
            target.decision_tree_classification = preTrain.dtc_classifier_grid;
            target.decision_tree_classification.enabled = true;
        } else {
            target.decision_tree_regression = preTrain.dtc_classifier_grid;
            target.decision_tree_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        if (isClassification) {
            // The target now shares usedToTrain's grid object. Setting enabled on the next line
            // therefore also enables usedToTrain.dtc_classifier_grid.
            target.decision_tree_classification = usedToTrain.dtc_classifier_grid;
            target.decision_tree_classification.enabled = true;
        } else {
            target.decision_tree_regression = usedToTrain.dtc_classifier_grid;
            target.decision_tree_regression.enabled = true;
        }
    }

}
