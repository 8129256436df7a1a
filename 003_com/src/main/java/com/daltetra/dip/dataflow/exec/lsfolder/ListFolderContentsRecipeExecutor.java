/*
 * Marker interface that adds nothing to AbortableRecipeRunner, so that both the stream and the
 * containerized executor fit the runner's single executor field.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;

public interface ListFolderContentsRecipeExecutor extends AbortableRecipeRunner {
}
