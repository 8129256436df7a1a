/*
 * Turns each Spark input row into zero or more output rows by running the processor steps in a
 * per-executor context obtained through getOrCreate. Non-null input fields go into the context's
 * row via sparkToDku, and the head processor consumes that row. Undeleted rows from the context's
 * output buffer are then converted back with dkuToSpark in outSchema order.
 */
package com.daltetra.dip.shaker.sparkimpl

import com.daltetra.dip.meanings.MeaningsDAO
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper.PluginsWithJythonState
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper.PluginsWithJavaState
import com.daltetra.dip.shaker.model._
import com.daltetra.dip.spark._
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

class SimplePipelineUDFFunc(udfId: Option[String],
                            steps: List[ProcessorScriptStep],
                            inSchema: StructType,
                            outSchema: StructType,
                            resourceMapping: Map[String, String],
                            sparkFilesOverrideLocation: String,
                            meanings: MeaningsDAO.MeaningsList,
                            pwjs: PluginsWithJavaState,
                            pwjys: PluginsWithJythonState,
                            vcJson: String,
                            projectKey: String,
                            isJek: Boolean,
                            remoteURL: String,
                            remoteCert: String,
                            apiTicket: String,
                            sparkConf: Map[String, String]) extends Serializable with UDF1[Row, Array[Row]] with (Row => Array[Row]) {

  // Not serialized: rebuilt lazily on each executor
  @transient lazy val pipelineCtx: SimplePipelineExecutorContext = SimplePipelineExecutorContext.getOrCreate(udfId,
    steps,
    outSchema,
    resourceMapping,
    sparkFilesOverrideLocation,
    meanings,
    pwjs,
    pwjys,
    vcJson,
    projectKey,
    isJek,
    remoteURL,
    remoteCert,
    apiTicket,
    sparkConf)

  /**
   * The Scala function form delegates to the Java UDF1 call, so both give identical results.
   */
  override def apply(row: Row): Array[Row] = call(row)

  override def call(row: Row): Array[Row] = {
    val skRow = pipelineCtx.rf.row
    // Null input fields are skipped rather than put, leaving that column unset in skRow.
    inSchema.indices.foreach { i =>
      if (row(i) != null) {
        val inField = inSchema(i)
        skRow.put(pipelineCtx.cf.column(inField.name), sparkToDku(row, i, inField.dataType, null))
      }
    }
    // The buffer lives in the shared context across calls, so without clearing, the previous row's
    // outputs would be returned again.
    pipelineCtx.pipelineOutputBuffer.clear()
    pipelineCtx.headProcessor.processRow(skRow)
    // Rows a step marked deleted are dropped, so one input can yield an empty array.
    pipelineCtx.pipelineOutputBuffer.filter(!_.isDeleted).map { row => Row.fromSeq(
      outSchema.fields.map { field =>
        // Each value is converted using the type derived from its Spark output field.
        dkuToSpark(row.get(pipelineCtx.cf.column(field.name)), sparkToDku(field))
      }
    )}.toArray
  }
}
