package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.recipes.common.RecipeStatus;

import java.util.List;

/**
 * StepStatus with additional fields (e.g. to handle name duplicates)
 */
public class ColumnsStepStatus extends RecipeStatus.StepStatus {
    /**
     * Pairs of columns whose names clash, one entry per clash.
     */
    public List<Duplicate> duplicates;
}
