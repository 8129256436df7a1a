/*
 * Fits and applies per-column numeric rescaling on Spark DataFrames. ColumnRescaler.fit packs the
 * listed columns into one vector and gathers running statistics over it in a single pass. It then
 * derives a scale and offset for each column from that column's method. ColumnRescalerModel writes
 * (x - offset) times the inverse scale into a new prefixed column that sits right after its source
 * column. It also offers per-column rescale, unscale and lookup helpers, which act as identity for
 * columns it was not fitted on. columns, method, scale and offset are parallel sequences that
 * share positions.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.spark.ml.Interpretable
import org.apache.spark.sql.functions._
import org.apache.log4j.Logger
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.daltetra.defaultUid
import org.apache.spark.ml.param._
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame
import org.apache.spark.ml.{Estimator, Model}
import com.daltetra.dip.spark.compat._
import com.daltetra.dip.analysis.model.preprocessing.{NumFeaturePreprocessingParams => NFPP}


class ColumnRescaler(
  val columns: IndexedSeq[String],
  val method: IndexedSeq[NFPP.RescalingMethod],
  val prefix: String,
  override val uid: String = defaultUid("Rescaler"))
  extends Estimator[ColumnRescalerModel]  {

  val outputNames = columns.map(prefix + _)

  protected val logger = Logger.getLogger("dku.spark.mllib.pipeline.rescaler")

  override def fit(dataset: DataFrameLike): ColumnRescalerModel = {
    // With no columns, no pass over the data is made and the model gets empty scale and offset
    // arrays.
    val (scales, offsets) =  if (columns.nonEmpty) {
      // assemble the columns into a single vector for the summarizer
      val vectors = new VectorAssembler()
      .setInputCols(columns.toArray).setOutputCol("assembled")
      .transform(dataset).rdd.map(_.getAs[Vector]("assembled"))
      logger.info(s"Fitting rescaler on columns=$columns methods=$method")

      // treeAggregate folds rows into a summarizer per partition and then merges them, giving
      // mean, variance, min and max for every position i.
      val summaries = vectors.treeAggregate(new MultivariateOnlineSummarizer())(
        (aggregator, data) => aggregator.add(data),
        (aggregator1, aggregator2) => aggregator1.merge(aggregator2))
      (columns.indices.map(i =>
        method(i) match {
          // AVGSTD yields standard scores: mean 10 and variance 4 give scale 2 and offset 10, so
          // 14 maps to 2.
          case NFPP.RescalingMethod.AVGSTD => (math.sqrt(summaries.variance(i)), summaries.mean(i))
          // MINMAX maps min to 0 and max to 1: min 5 and max 15 give scale 10 and offset 5, so 10
          // maps to 0.5.
          case NFPP.RescalingMethod.MINMAX => (summaries.max(i) - summaries.min(i), summaries.min(i))
          case _ => ??? //should never happen
        }
      )).unzip
    } else
      (IndexedSeq.empty[Double], IndexedSeq.empty[Double])
    val mod = new ColumnRescalerModel(columns, method, scales.toArray, offsets.toArray, prefix, uid)
    // setParent returns the model itself, so it is fit's result.
    mod.setParent(this)
  }

  override def copy(extra: ParamMap): Estimator[ColumnRescalerModel] = defaultCopy(extra)

  /**
   * Each fitted column's output is inserted as a DoubleType field right after its source field.
   */
  override def transformSchema(schema: StructType): StructType = {
    val names = columns.toSet
    StructType(schema.fields.flatMap {
      case s if names(s.name) => Seq(s, StructField(prefix + s.name, DoubleType))
      case s => Seq(s)
    })
  }

  override def toString = s"ColumnRescaler(cols=${columns.mkString(", ")})"
}


class ColumnRescalerModel(
  val columns: IndexedSeq[String],
  val method: IndexedSeq[NFPP.RescalingMethod],
  val scale: IndexedSeq[Double],
  val offset: IndexedSeq[Double],
  val prefix: String,
  override val uid: String)
  extends Model[ColumnRescalerModel] with Interpretable  {

  override def copy(extra: ParamMap): ColumnRescalerModel = defaultCopy(extra)

  /**
   * A zero scale, from a constant column or min equal to max, uses inverse 1.0, so values are only
   * shifted; a constant 7 maps to 0.
   */
  val invScales = scale.map(s => if (s == 0) 1.0 else 1.0 / s)
  val indexMapper = columns.zipWithIndex.toMap
  val outputNames = columns.map(prefix + _)

  override def transform(dataset: DataFrameLike): DataFrame = {
    // One udf per column captures that column's offset and inverse scale.
    val rescalings = columns.indices.map(i => {
      val s = invScales(i)
      val o = offset(i)
      udf { x: Double => (x - o) * s}
    })
    // Keeps the dataset's column order, adding prefix+c after each fitted column c and passing
    // other columns through.
    dataset.select(
      dataset.columns.flatMap(c =>
        indexMapper.get(c) match {
          case Some(i) => Seq(dataset(c), rescalings(i)(dataset(c)).as(prefix + c))
          case None => Seq(dataset(c))
        }
      ) : _*)
  }

  def rescale(col: String, d: Double) = {
    indexMapper.get(col) match {
      case Some(i) => (d - offset(i)) * invScales(i)
      case None => d
    }
  }

  /**
   * Undoes rescale for a nonzero scale: with scale 2 and offset 10, 2 maps back to 14.
   */
  def unscale(col: String, d: Double) = {
    indexMapper.get(col) match {
      case Some(i) => d * scale(i) + offset(i)
      case None => d
    }
  }

  /**
   * Unfitted columns get 1.0, the identity factor.
   */
  def getInvScale(col: String) = {
    indexMapper.get(col) match {
      case Some(i) => invScales(i)
      case None => 1.0
    }
  }

  /**
   * Unfitted columns get 0.0, the identity shift.
   */
  def getShift(col: String) = {
    indexMapper.get(col) match {
      case Some(i) => offset(i)
      case None => 0.0
    }
  }

  override def transformSchema(schema: StructType): StructType = {
    val names = columns.toSet
    StructType(schema.fields.flatMap {
      case s if names(s.name) => Seq(s, StructField(prefix + s.name, DoubleType))
      case s => Seq(s)
    })
  }

  /**
   * Renames features of fitted columns to their prefixed output names and leaves the others
   * unchanged.
   */
  override def reportFeatures(features: FeaturesMap) : FeaturesMap = {
    val names = columns.toSet
    features.map {
      case (name, ft) if names(name) => (prefix + name, ft)
      case any => any
    }
  }

    override def toString = s"ColumnRescalerModel(cols=${columns.mkString(", ")})"
}
