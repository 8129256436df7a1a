/*
 * Averages every model's probability vector element by element for each row into one probability
 * column, followed by the non-probability columns; fit returns itself without learning anything.
 */
package com.daltetra.dip.spark.ml.prediction.ensembles

import org.apache.spark.ml.linalg.Vector
import com.daltetra.dip.spark.compat.{MLVectorUDT => VectorUDT}
import com.daltetra.dip.spark.compat._
import org.apache.spark.sql._
import org.apache.spark.sql.types.{StructField, StructType}

class ProbaAverageEnsembler() extends EnsemblerModel with Ensembler[ProbaAverageEnsembler] {
  val probaInputs = true

  override def fit(df: DataFrame, target: String): ProbaAverageEnsembler = this

  override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    val probaCols = Ensembler.extractProbaColumns(df)
    val probaColsSet = probaCols.toSet
    val otherCols = df.schema.filter(t => !probaColsSet.contains(t.name)).toList
    val otherColsNames = otherCols.map(_.name)

    // TODO dirty, get rid of toArray
    val rddTransformed = df.rdd.map { row =>
      val vecs = probaCols.map { name => row.getAs[Vector](name).toArray }
      // The vector length comes from the first model, and with no probability columns head throws.
      val size = vecs.head.length
      val avg = Array.fill(size)(0.0)
      for (vec <- vecs; i <- vec.indices)
        avg(i) = avg(i) + vec(i)
      // average over the models
      for (i <- avg.indices)
        // Divides by the number of vectors, not by nModels: [0.2, 0.8] and [0.6, 0.4] give [0.4,
        // 0.6].
        avg(i) /= vecs.length
      println(avg.toList)
      Row((MLVectors.dense(avg) :: otherColsNames.map { name => row.getAs[AnyRef](name) }): _*)
    }

    // The field order matches the Row built above: probability first, then the other columns.
    val schema = StructType(StructField("probability", new VectorUDT) :: otherCols)

    df.sqlContext.createDataFrame(rddTransformed, schema)
  }
}
