/*
 * Adds a string-cast copy of each listed column, named with the prefix in front, after all
 * original columns, which stay unchanged; with prefix "s_", column "age" gives "s_age".
 * transformSchema mirrors this by appending one StringType field per column, and reportFeatures
 * links each prefixed name to the source column's features.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.Interpretable
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql._
import org.apache.spark.sql.types._

class StringCaster(val columns: List[String], prefix: String) extends Transformer
    with Interpretable {
  val prefixedNames = columns.map(x => s"$prefix$x")
  override val uid = Identifiable.randomUID("string_caster")
  override def transform(dataset: DataFrameLike): DataFrame = {
    dataset.select(
      dataset.columns.map(c => dataset(c)) ++
        columns.map { name => dataset(name).cast(StringType).as(s"$prefix$name") }: _*)
  }
  override def copy(extra: ParamMap): Transformer = defaultCopy(extra)
  override def transformSchema(schema: StructType): StructType =
    new StructType(schema.fields ++ columns.map { name => StructField(s"$prefix$name", StringType) })
  /**
   * When the source column has no entry, a fresh Features built from its plain name is used
   * instead.
   */
  override def reportFeatures(features: FeaturesMap): FeaturesMap = features ++ prefixedNames.zip(columns)
    .map { case (prefName, name) => prefName -> features.getOrElse(name, Features(name)) }
  override def toString = s"StringCaster(cols=${columns.mkString(", ")})"
}
