/*
 * Plain data for a job's output: entries pairing a pivotIndex with modalities, each modality a
 * list of strings; both lists start empty.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import java.util.ArrayList;
import java.util.List;

public class PivotRecipeModalityCollectionJobResult {
    public List<PivotRecipeModalityCollectionResult> modalityCollectionResults = new ArrayList<PivotRecipeModalityCollectionResult>();

    public static class PivotRecipeModalityCollectionResult {
        public List<List<String>> modalities = new ArrayList<List<String>>();
        public int pivotIndex;
    }    
}
