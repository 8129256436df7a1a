package com.daltetra.dip.spark.ml.prediction.ensembles

import com.daltetra.dip.spark.compat.{MLVectorUDT => VectorUDT}
import com.daltetra.dip.spark.compat._
import org.apache.spark.sql._
import org.apache.spark.sql.types.{StructField, StructType}

class VotingEnsembler(nClasses: Int) extends EnsemblerModel with Ensembler[VotingEnsembler] {
   val probaInputs = false

   override def fit(df: DataFrame, target: String): VotingEnsembler = this

   override def ensemble(df: DataFrame, nModels: Int): DataFrame = {
    val predCols = Ensembler.extractPredColumns(df)
    val predColsSet = predCols.toSet
    val otherCols = df.schema.filter(t => !predColsSet.contains(t.name)).toList
    val otherColsNames = otherCols.map(_.name)

    val rddTransformed = df.rdd.map { row =>
      // Predictions are class indices stored as doubles, converted to Int for counting.
      val counts = predCols.map { name => row.getAs[Double](name).toInt } // count the 0s, 1s, etc. of the predictions
         .groupBy(identity).mapValues(_.size.toDouble) // tricky way to count the number of times each prediction occurs
      // Build the array class by class so that everything is ordered properly; classes never predicted get 0
      val probas = (0 until nClasses).map { i => counts.getOrElse(i, 0.0) / nModels }.toArray
      // Row order must match the schema below: probability vector first, then the other columns.
      Row((MLVectors.dense(probas) :: otherColsNames.map { name => row.getAs[AnyRef](name) }): _*)
    }

    val schema = StructType(StructField("probability", new VectorUDT) :: otherCols)
    df.sqlContext.createDataFrame(rddTransformed, schema)
   }
 }
