/*
 * Plain data describing a modality-collection job: an input dataset with its read parameters,
 * per-query definitions and metastore settings. All fields are public and mutable; the lists start
 * empty, while input and metastoreDatabase start null.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import java.util.ArrayList;
import java.util.List;

public class PivotRecipeModalityCollectionJobDef {
    public FlowDatasetRef input;
    public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
    public List<PivotRecipeModalityCollectionDef> modalityCollectionDefs = new ArrayList<PivotRecipeModalityCollectionDef>();
    
    public boolean useGlobalMetastore;
    public String metastoreDatabase;
    
    public static class PivotRecipeModalityCollectionDef {
        public String sqlQuery;
        /**
         * Unlike the outer list, this one has no initializer and stays null until assigned.
         */
        public List<String> keyColumns;
        public int pivotIndex;
    }
}
