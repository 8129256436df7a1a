/*
 * Base for one kind of per-variable analysis in a univariate recipe. A subclass supplies the
 * computation to run for its column and then turns that computation's result into output rows.
 * validate may reject bad settings; by default it accepts everything.
 */
package com.daltetra.dip.recipes.eda.univariate;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.UnivariateRecipePayloadParams;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public abstract class UnivariateAnalysis extends ImmutableValueObject {
    /**
     * Variable whose name the subclasses use as the computed and reported column.
     */
    public Variable column;

    public abstract Computation getComputationPlan(UnivariateRecipePayloadParams payloadParams);

    public abstract List<Row> extractRows(ComputationResult result, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf);

    public void validate(UnivariateRecipePayloadParams payloadParams) {}
}
