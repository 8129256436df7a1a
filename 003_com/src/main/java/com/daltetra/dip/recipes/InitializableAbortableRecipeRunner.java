/*
 * Marker interface joining the abortable and plain recipe runner contracts, adding no methods of
 * its own.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;

public interface InitializableAbortableRecipeRunner extends AbortableRecipeRunner, RecipeRunner {
}
