/*
 * Turns one input column into a 0/1 indicator of whether each row's value is non-null. The
 * indicator is a Double column named after the input, placed before the original columns. The
 * input's feature description is renamed to match.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.{HasInputCol, Interpretable}
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import com.daltetra.dip.spark.ml._

class PresenceFlagger(override val uid: String = Identifiable.randomUID("presence_flagger")) extends Model[PresenceFlagger] with HasInputCol with Interpretable {

  override def copy(extra: ParamMap): PresenceFlagger = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    // Taking Any lets the flag accept every input type; only a null value yields 0.0.
    val mapper = udf {(a:Any) =>
      if (a == null) 0.0 else 1.0
    }

    val column = mapper(dataset(getInputCol)).as(outputName)
    // The flag column comes first, followed by every original column in its original order, so the
    // input column itself is kept.
    dataset.select(column :: dataset.columns.toList.map {cl => dataset(cl)} : _*)
  }

  def outputName = "flag:" + getInputCol

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, outputName -> DoubleType)
  }

  /**
   * Only the input column's entry is replaced: its key becomes the output name and its label
   * becomes its first entry plus a suffix. Other entries pass through unchanged.
   */
  override def reportFeatures(features: FeaturesMap): FeaturesMap = {
    features.map { case(cname, f) =>
      if(cname == getInputCol) {
        (outputName, ListFeatures(List(f(0) + " (Flag)")))
      } else {
        (cname, f)
      }
    }
  }

  override def toString() = s"PresenceFlagger(col=" + getInputCol + ")"
}
