/*
 * Adds one derived column per configured ConditionalOutput, computed by applying that output to
 * the numeric value of its input column. transform checks that every input column exists before
 * adding any column, and transformSchema declares each output column as a string.
 */
package com.daltetra.dip.spark.ml

import com.daltetra.dip.coremodel.ConditionalOutput
import org.apache.spark.ml.{Transformer, daltetra}
import org.apache.spark.ml.param._
import org.apache.spark.sql.{DataFrame, functions}
import com.daltetra.dip.spark.compat.{DataFrameLike, dataset2DataFrame}
import org.apache.spark.sql.types.{StringType, StructType}

class ConditionalOutputTransformer(override val uid: String = daltetra.defaultUid("ConditionalOutputTransformer")) extends Transformer {

  val outputs: Param[Array[ConditionalOutput]] = new Param(this, "output", "Conditional outputs")

  def setOutputs(o : Array[ConditionalOutput]) = set(outputs, o)
  def getOutputs = $(outputs)

  override def transform(dataset: DataFrameLike): DataFrame = {
    // With no outputs configured the dataset is returned unchanged.
    if ($(outputs) == null || $(outputs).isEmpty) return dataset.asInstanceOf[DataFrame]
    val names = $(outputs).map(_.input)
    val missingColumns = names.filterNot(dataset.columns.contains)
    // Lists every absent input at once, e.g. inputs "a" and "b" with only "a" present fails with
    // "Missing columns: b".
    require(missingColumns.isEmpty, s"Missing columns: ${missingColumns.mkString(", ")}")

    var out = dataset2DataFrame(dataset)
    $(outputs).foreach {
      // Null inputs reach co.apply as NaN; outputs are added in array order, so a repeated name
      // keeps the last one.
      co => out = out.withColumn(co.name, functions.udf{ in: Number => co.apply(if (in == null) Double.NaN else in.doubleValue())}.apply(dataset(co.input)))
    }
    out
  }

  override def copy(extra: ParamMap): Transformer = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, $(outputs).map(co => (co.name -> StringType)): _*)
  }
}
