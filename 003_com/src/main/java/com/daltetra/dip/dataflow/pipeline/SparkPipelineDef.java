/*
 * Describes one Spark pipeline as plain public data. It holds the dataset partitions read and
 * written, a metastore flag, and the recipe steps in run order. Each step carries a type string
 * and one slot per supported recipe kind.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionScoringJobDef;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeJobDef;
import com.daltetra.dip.dataflow.utils.DatasetPartition;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeJobDef;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeJobDef;
import com.daltetra.dip.shaker.sparkimpl.ShakerSparkRecipeDef;

import java.util.ArrayList;
import java.util.List;

public class SparkPipelineDef {

    public boolean useGlobalMetastore;
    public List<DatasetPartition> inputs = new ArrayList<>();
    public List<DatasetPartition> outputs = new ArrayList<>();
    /**
     * List order is the order in which the steps run; it starts empty.
     */
    public List<SparkPipelineElt> orderedElts = new ArrayList<>();

    /**
     * The shown code does not limit how many recipe slots are set, so readers should not assume
     * exactly one.
     */
    public static class SparkPipelineElt {
        public String type;

        public SparkSQLQueryRecipeJobDef sparkSQL;
        public ShakerSparkRecipeDef shaker;
        public SparkScalaRecipeJobDef scala;
        public SplitRecipeJobDef split;
        public PredictionScoringJobDef scoring;
    }
}
