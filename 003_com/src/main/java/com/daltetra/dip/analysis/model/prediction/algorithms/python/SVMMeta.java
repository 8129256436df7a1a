/*
 * Describes the SVM algorithm to the prediction framework, either as a classifier or as a
 * regressor according to the constructor flag. validateParameters checks the task's SVM space.
 * expandModeling wraps an enabled space into one modeling set and estimates its trains from
 * getGridLength, in which only gamma-compatible kernels multiply by the gamma options. The
 * description methods list kernel, C and, when relevant, gamma before and after the search.
 * regridifyToPreTrain narrows the space around the optimized values, and regridifyToMLTask or
 * refreshMLTask copy a space into the task with enabled set.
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
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class SVMMeta extends PyMemoryAlgorithmMeta {

    /**
     * Chooses between the classifier fields (svc_grid, svc_classifier) and the regressor fields
     * (svr_grid, svm_regression) in every method.
     */
    private final boolean isClassification;

    public SVMMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "SVM";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.SVMHyperparametersSpace svm = isClassification ? rpmp.svc_grid : rpmp.svr_grid;

        ModelTrainInfo.PreSearchDescription ret = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, svm))
                .withMVParam("kernel", svm.kernel)
                .withMVParam("C", svm.C);
        // Gamma settings are described only when at least one enabled kernel uses gamma, and the
        // custom values appear only when the custom option is enabled.
        if (svm.countGammaCompatibleKernels() > 0) {
            ret.withMVParam("Gamma", svm.gamma);
            if (svm.gamma.values.containsKey("custom") && svm.gamma.values.get("custom").enabled) {
                ret.withMVParam("Gamma values", svm.custom_gamma);
            }
        }
        return ret;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        ModelTrainInfo.PostSearchDescription postSearchDescription = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("kernel", after.svm.kernel)
                .withSVParam("C", after.svm.C);
        // Gamma is reported only for a gamma-compatible chosen kernel; when the chosen gamma is
        // "custom", the numeric custom_gamma is shown in its place.
        if (PredictionModelingParams.SVMHyperparametersSpace.isGammaCompatibleKernel(after.svm.kernel)) {
            Object usedGamma;
            if ("custom".equals(after.svm.gamma)) {
                usedGamma = after.svm.custom_gamma;
            } else {
                usedGamma = after.svm.gamma;
            }
            postSearchDescription
                    .withSVParam("gamma", usedGamma);
        }
        return postSearchDescription;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // An absent or disabled space skips every check below, including the sparse warning.
        PredictionModelingParams.SVMHyperparametersSpace svm = isClassification ? pmp.svc_classifier : pmp.svm_regression;
        if (svm == null || !svm.enabled)
            return;

        checks.addWarningSparse("SVM");
        checks.checkNumericalDimension(svm.C, "C regularization parameter (SVM)");
        ErrorContext.check(svm.kernel.getLength() > 0, "SVM requires at least one kernel");
        // A gamma is required only when some enabled kernel uses it, so a space with only the
        // linear kernel may leave gamma empty.
        if (svm.countGammaCompatibleKernels() > 0) {
            ErrorContext.check(svm.gamma.getLength() > 0, "SVM requires at least one gamma");
            if (svm.gamma.values.containsKey("custom") && svm.gamma.values.get("custom").enabled) {
                checks.checkNumericalDimension(svm.custom_gamma, "Custom gamma values (SVM)");
            }
        }
        // The tolerance must be strictly positive; 0 fails.
        ErrorContext.check(svm.tol > 0, "SVM tolerance must be positive");
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The linear kernel takes only C, while each gamma-compatible kernel is crossed with C and
        // gamma.
        PredictionModelingParams.SVMHyperparametersSpace svm = (PredictionModelingParams.SVMHyperparametersSpace) space;
        int linearKernelGridLength = 0;
        if (svm.kernel.values.containsKey("linear") && svm.kernel.values.get("linear").enabled) {
            linearKernelGridLength = svm.C.getLength();
        }
        int gammaCompatibleKernelGridLength = 0;
        if (svm.countGammaCompatibleKernels() > 0) {
            int gammaLength = svm.gamma.getLength();
            // the "custom" gamma option expands into its custom values
            if (svm.gamma.values.containsKey("custom") && svm.gamma.values.get("custom").enabled) {
                // The custom entry counts once in gamma.getLength(), so 1 is subtracted as its
                // custom values are added; 2 gamma options including custom with 3 custom values
                // give 2 + 3 - 1 = 4.
                gammaLength += svm.custom_gamma.getLength() - 1;
            }

            // For example, 2 gamma-compatible kernels × 3 C values × 4 gammas = 24; adding linear
            // with the same 3 C values gives a total of 27.
            gammaCompatibleKernelGridLength = svm.countGammaCompatibleKernels() * svm.C.getLength() * gammaLength;
        }
        return linearKernelGridLength + gammaCompatibleKernelGridLength;
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        PreTrainPredictionModelingParams rcmp;
        PredictionModelingParams.SVMHyperparametersSpace svm;

        if (isClassification) {
            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SVC_CLASSIFICATION, pmp);
            svm = pmp.svc_classifier;
            rcmp.svc_grid = svm;
            // An empty C would make both parts of getGridLength 0, so it is filled with 1.0; this
            // writes to the task's own space, because rcmp shares that object.
            if (svm != null && svm.C.getLength() == 0) {
                svm.C.updateValues(1.0);
            }
        } else {
            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SVM_REGRESSION, pmp);
            svm = pmp.svm_regression;
            rcmp.svr_grid = svm;
            if (svm != null && svm.C.getLength() == 0) {
                svm.C.updateValues(1.0);
            }
        }

        // This check comes after the grid assignment and C default, so those changes are made even
        // when the method then returns an empty list.
        if (svm == null || !svm.enabled)
            return ret;

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, svm);
        // With a search size of 27 and 5 folds the estimate is 27×5 + 1 = 136; with a size of 1 or
        // less it is 1.
        ms.estimatedTrains = rcmp.gridLength > 1 ? (rcmp.gridLength * gsFolds + 1) : 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return isClassification;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Works on a copy of the training params, pins C to the optimized value, and rebuilds
        // gamma and kernel from the chosen option over the listed names.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);

        if (isClassification) {
            ret.svc_grid.C.setToSingleValueGrid(optimized.svm.C);
            ret.svc_grid.gamma = CategoricalHyperparameterDimension.create(optimized.svm.gamma, "custom", "scale", "auto");
            double optimizedGammaValue;
            if ("custom".equals(optimized.svm.gamma)) {
                optimizedGammaValue = optimized.svm.custom_gamma;
            } else { // default custom gamma when a non-custom gamma was chosen
                optimizedGammaValue = 0.001;
            }
            // The custom gamma is always collapsed to one value, so the narrowed space holds a
            // single custom gamma whichever gamma option won.
            ret.svc_grid.custom_gamma.setToSingleValueGrid(optimizedGammaValue);
            ret.svc_grid.kernel = CategoricalHyperparameterDimension.create(optimized.svm.kernel, "rbf", "linear", "poly", "sigmoid");
        } else {
            ret.svr_grid.C.setToSingleValueGrid(optimized.svm.C);
            ret.svr_grid.gamma = CategoricalHyperparameterDimension.create(optimized.svm.gamma, "custom", "scale", "auto");
            double optimizedGammaValue;
            if ("custom".equals(optimized.svm.gamma)) {
                optimizedGammaValue = optimized.svm.custom_gamma;
            } else { // default custom gamma when a non-custom gamma was chosen
                optimizedGammaValue = 0.001;
            }
            ret.svr_grid.custom_gamma.setToSingleValueGrid(optimizedGammaValue);
            ret.svr_grid.kernel = CategoricalHyperparameterDimension.create(optimized.svm.kernel, "rbf", "linear", "poly", "sigmoid");
        }

        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The regridded space is installed as the task's space and then enabled.
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification) {
            target.svc_classifier = preTrain.svc_grid;
            target.svc_classifier.enabled = true;
        } else {
            target.svm_regression  = preTrain.svr_grid;
            target.svm_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        if (isClassification) {
            // The task now shares the grid object held by usedToTrain, so enabling it also marks
            // that object as enabled.
            target.svc_classifier = usedToTrain.svc_grid;
            target.svc_classifier.enabled = true;
        } else {
            target.svm_regression  = usedToTrain.svr_grid;
            target.svm_regression.enabled = true;
        }
    }
}
