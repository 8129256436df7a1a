/*
 * Turns a string column of JSON number arrays into a dense ML vector column named prefix followed
 * by the input column name. Fitting filters rows with MissingHandler.isNotEmptyString, parses the
 * first remaining value as a JSON array and keeps only its length. The model parses each row
 * again, requires that same length and numeric elements, and reports one feature name per vector
 * position.
 */
package com.daltetra.dip.spark
package ml.preprocessing

import com.daltetra.dip.spark.compat.DataFrameLike
import org.apache.spark.ml.daltetra._
import org.apache.spark.ml.param._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types._
import org.apache.spark.ml.{Estimator, Model}
import com.daltetra.dip.spark.ml.Interpretable
import com.daltetra.dip.spark.ml.addOutputColumns
import com.daltetra.dip.spark.compat._

class UnfoldVectors(val inputCol: String, val prefix: String, override val uid: String =
                    defaultUid("UnfoldVectors")) extends Estimator[UnfoldVectorsModel] {

  // The vector length is taken from the first non-empty row
  override def fit(dataset: DataFrameLike): UnfoldVectorsModel = {
    val notEmptyString = MissingHandler.isNotEmptyString
    val datasetWithoutEmpty = dataset.where(udf(notEmptyString).apply(dataset(inputCol)))
    // head needs at least one row left after the filter; the value is turned into its string form
    // before it is parsed.
    val firstLine = datasetWithoutEmpty.select(inputCol).head.get(0).toString
    val firstLineVector =
      try {
        new org.json.JSONArray(firstLine)
      } catch { case (error: Exception) =>
        throw new IllegalArgumentException(s"Invalid vector data in column '$inputCol': ${error.getMessage}")
      }

    // For example "[1, 2.5, 3]" gives vectorLength 3; element types are not checked here, only in
    // transform.
    val vectorLength = firstLineVector.length

    new UnfoldVectorsModel(inputCol, prefix, vectorLength, uid).setParent(this)
  }

  override def copy(extra: ParamMap) = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, (outputCol -> mlVectorType))
  }

  /**
   * For example prefix "vec_" and column "emb" give "vec_emb"; the model builds the same name the
   * same way.
   */
  val outputCol = prefix + inputCol
}


class UnfoldVectorsModel(val inputCol: String, val prefix: String, val vectorLength: Int, override val uid: String)
    extends Model[UnfoldVectorsModel] with Interpretable {

  override def copy(extra: ParamMap) = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {

    val buildVector = udf { u: String =>
      val vectorAsArray = new Array[Double](vectorLength)
      val jsonArray =
        try {
          new org.json.JSONArray(u)
        } catch { case (error: Exception) =>
          throw new IllegalArgumentException(s"Invalid vector data in column '$inputCol': ${error.getMessage}")
        }

      val jsonArrayLength = jsonArray.length
      // With vectorLength 3, "[1,2]" is rejected here instead of leaving a trailing 0.0 in the
      // preallocated array.
      if (jsonArrayLength != vectorLength) {
        throw new IllegalArgumentException(s"Size mismatch between different rows when unfolding vector column '$inputCol'. Expected: $vectorLength, found: $jsonArrayLength")
      }

      for (i <- 0 until jsonArray.length) {
        jsonArray.get(i) match {
          // JSON integers and decimals both arrive as Number and are widened to Double, while
          // strings and other values fail below.
          case n: java.lang.Number =>
            vectorAsArray.update(i, n.doubleValue)
          case null =>
            throw new IllegalArgumentException(s"Some elements of vector column '$inputCol' are not numbers (null found)")
          case other =>
            throw new IllegalArgumentException(s"Some elements of vector column '$inputCol' are not numbers ('$other' is a ${other.getClass})")
        }
      }

      MLVectors.dense(vectorAsArray)
    }
    dataset.withColumn(outputCol, buildVector(dataset(inputCol)))
  }

  override def reportFeatures(features: FeaturesMap) = {
    // This local prefix shadows the constructor's prefix, which still names outputCol; with no
    // entry for "emb" and vectorLength 2, the names are "unfold:emb:0" and "unfold:emb:1".
    val ft = features.get(inputCol).flatMap(_.lift(0)).getOrElse(inputCol)
    val prefix = s"unfold:${ft}:"
    features + (outputCol -> ListFeatures((0 until vectorLength).toList.map(prefix + _)))
  }

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, (outputCol -> mlVectorType))
  }

  override def toString = s"UnfoldVectorModel(col=$inputCol, vectorLength=$vectorLength)"

  val outputCol = prefix + inputCol
}
