/*
 * Each constant pairs one builder instance, created once with the enum, with the set of task kinds
 * it accepts, and supports answers membership in that set. No constant lists
 * MULTI_TARGET_REGRESSION or CLUSTERING, so supports returns false for those two on every
 * constant.
 */
package com.daltetra.scoring.builders;

import java.util.EnumSet;
import java.util.Set;

/**
 * The algorithms whose exported models can be imported, named as in the algorithm_name of the
 * pipeline meta, each with its importer and the tasks it supports.
 */
public enum AlgorithmBuilding {
    LINEAR(new AlgorithmBuilder.LinearBuilder(), AlgorithmType.REGRESSION),
    LOGISTIC(new AlgorithmBuilder.LogisticRegressionBuilder(), AlgorithmType.CLASSIFICATION_ONLY, AlgorithmType.PROBABILISTIC),
    DECISION_TREE(new AlgorithmBuilder.DecisionTreeBuilder(), AlgorithmType.REGRESSION, AlgorithmType.CLASSIFICATION_ONLY, AlgorithmType.PROBABILISTIC),
    FOREST_REGRESSOR(new AlgorithmBuilder.ForestRegressorBuilder(), AlgorithmType.REGRESSION),
    FOREST_CLASSIFIER(new AlgorithmBuilder.ForestClassifierBuilder(), AlgorithmType.CLASSIFICATION_ONLY, AlgorithmType.PROBABILISTIC),
    GRADIENT_BOOSTING_REGRESSOR(new AlgorithmBuilder.GradientBoostingRegressorBuilder(), AlgorithmType.REGRESSION),
    GRADIENT_BOOSTING_CLASSIFIER(new AlgorithmBuilder.GradientBoostingClassifierBuilder(), AlgorithmType.CLASSIFICATION_ONLY, AlgorithmType.PROBABILISTIC),
    MLP(new AlgorithmBuilder.MLPBuilder(), AlgorithmType.REGRESSION, AlgorithmType.CLASSIFICATION_ONLY, AlgorithmType.PROBABILISTIC);

    public enum AlgorithmType {
        REGRESSION,
        MULTI_TARGET_REGRESSION,
        CLASSIFICATION_ONLY,
        PROBABILISTIC,
        CLUSTERING
    }

    public final AlgorithmBuilder<?> builder;
    private final Set<AlgorithmType> supported;

    /**
     * Taking a first type plus varargs means each constant names at least one type. EnumSet.of
     * merges duplicates.
     */
    AlgorithmBuilding(AlgorithmBuilder<?> builder, AlgorithmType first, AlgorithmType... others) {
        this.builder = builder;
        this.supported = EnumSet.of(first, others);
    }

    public boolean supports(AlgorithmType type) {
        return supported.contains(type);
    }
}
