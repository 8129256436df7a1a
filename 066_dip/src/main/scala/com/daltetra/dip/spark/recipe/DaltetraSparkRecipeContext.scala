/*
 * Limits a Spark context's dataset reads and writes to the inputs and outputs declared in the
 * shared flow spec, and fills in default partitions and write mode from that spec. The trait
 * lazily converts the spec's entries with the companion object's builders and groups them by role.
 * Reads or writes of undeclared datasets throw IllegalArgumentException.
 */
package com.daltetra.dip.spark.recipe

import org.apache.spark.sql._

import scala.collection.JavaConverters._

import com.daltetra.dss.spark._
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec
import com.daltetra.dip.spark.StdDaltetraSparkContext

trait DaltetraSparkRecipeContext extends DaltetraSparkContext {
  lazy val flowSpec = StdDaltetraSparkContext.flowSpec
  
  /**
   * groupBy yields a map from role to entries, so lookups flatten its values to search every role
   * at once.
   */
  lazy val inputsByRole = flowSpec.in.asScala.toList.map(DaltetraSparkRecipeContext.makeFlowInput(_)).groupBy(_.role)
  lazy val outputsByRole = flowSpec.out.asScala.toList.map(DaltetraSparkRecipeContext.makeFlowOutput(_)).groupBy(_.role)
                
  override def getDataFrame(sqlContext : Any, datasetSmartName : String, partitions : Option[List[String]], columnNames : List[String], filterExpression : String) = {
    // Unqualified names are resolved against the current project
    val fullName = if (datasetSmartName.contains(".")) datasetSmartName else (projectKey + "." + datasetSmartName)
    // Only Dataset-kind entries can match; for example "sales" in project P is looked up as
    // "P.sales".
    val dataset = inputsByRole.values.flatten.filter(_.kind == FlowComputableType.Dataset).find(_.fullName == fullName).getOrElse {
      throw new IllegalArgumentException(s"Dataset '${datasetSmartName}' is not in this recipe's inputs")
    }
    
    // Explicit partitions win; otherwise the declared partitions are passed, which are null when
    // the spec lists none.
    super.getDataFrame(sqlContext, datasetSmartName, Some(partitions.getOrElse(dataset.partitions)), columnNames, filterExpression)
  }
  
  override def save(datasetSmartName : String, df : DataFrame, targetPartition : Option[String], writeMode : Option[WriteMode.WriteMode], writeSchema : Boolean) = {
    val fullName = if (datasetSmartName.contains(".")) datasetSmartName else (projectKey + "." + datasetSmartName)
    val dataset = outputsByRole.values.flatten.filter(_.kind == FlowComputableType.Dataset).find(_.fullName == fullName).getOrElse {
      throw new IllegalArgumentException(s"Dataset '${datasetSmartName}' is not in this recipe's outputs")
    }
    // Caller values override; otherwise the declared partition and the write mode built from the
    // output's append flag apply.
    super.save(datasetSmartName, df, Some(targetPartition.getOrElse(dataset.partition)), Some(writeMode.getOrElse(dataset.writeMode)), writeSchema)
  }
}

object DaltetraSparkRecipeContext {
  def makeFlowInput(in : FlowSpec.SpecInput) = {
    // A null type defaults to Dataset, and a null box label falls back to the model label.
    new FlowInput(in.fullName, in.smartName,
        if (in.`type` != null) FlowComputableType.withName(in.`type`.name()) else FlowComputableType.Dataset,
            if (in.partitions == null) null else in.partitions.asScala.toList,
                if (in.boxLabel != null) in.boxLabel else in.modelLabel,
                    in.role)    
  }
  
  def makeFlowOutput(out : FlowSpec.SpecOutput) = {
    new FlowOutput(out.fullName, out.smartName, if (out.`type` != null) FlowComputableType.withName(out.`type`.name()) else FlowComputableType.Dataset,
        out.partition, out.boxLabel,
            out.role,   
                WriteMode.forAppend(out.appendMode))
  }
}
