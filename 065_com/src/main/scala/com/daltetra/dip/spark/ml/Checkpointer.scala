package com.daltetra.dip.spark.ml

import org.apache.spark.ml.param._
import org.apache.spark.sql._
import com.daltetra.dip.spark.compat._

// Checkpointer is just a break in lineage, useful for long-lineage preprocessings + iterative algos
class Checkpointer(override val uid: String = org.apache.spark.ml.daltetra.defaultUid("DropMissingValues")) 
    extends org.apache.spark.ml.Transformer with NoSchemaChange {

    val local = new Param[Boolean](this, "local", "Local checkpoint instead of reliable checkpoint (faster but not fault-tolerant, not compatible with dynamic allocation)")
    setDefault(local, false)
    def setLocal(value: Boolean) = set(local, value)
    def getLocal = $(local)
    
    override def copy(extra: ParamMap): Checkpointer = defaultCopy(extra)
    /**
     * Returns the input marked for checkpointing, so the schema and rows stay
     * unchanged.
     */
    override def transform(dataset: DataFrameLike): DataFrame = {
        if (getLocal) {
            dataset.toDF.localCheckpoint(false) // only checkpoint when an action is performed
        } else {
            // A reliable checkpoint needs a checkpoint directory set on the SparkContext, or Spark
            // throws.
            dataset.toDF.checkpoint(false) // only checkpoint when an action is performed
        }
    }

    override def toString(): String = s"Checkpointer(local=$getLocal)"

}
