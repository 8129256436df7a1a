/*
 * Groups the merge-folder executors under one abortable runner type, so the runner can hold either
 * one.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;

public interface MergeFolderRecipeExecutor extends AbortableRecipeRunner {
}
