/*
 * Trains a multinomial logistic regression with Spark MLlib's L-BFGS solver and exposes it through
 * the spark.ml Estimator and Model interfaces. The estimator turns each (label, features) row into
 * a LabeledPoint, runs the solver, and wraps the flattened weight vector in a model. The model
 * shares the estimator's parameter trait. It scores a row by computing one margin per class after
 * class 0, whose margin is fixed at 0. The predicted class and the probability vector both come
 * from those margins.
 */
package com.daltetra.dip.spark.ml.prediction

import org.apache.spark.daltetra.foreachActive
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.param._
import org.apache.spark.sql.Row
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.StructType
import org.apache.spark.storage.StorageLevel

import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS

import com.daltetra.dip.spark.ml._
import com.daltetra.dip.spark.compat._
import org.apache.spark.ml.daltetra

trait MulticlassLogisticRegressionParams extends Params  {
  val featuresCol = new Param[String](this, "featuresCol", "Features column name", (s: String) => !s.isEmpty)
  setDefault(featuresCol, "features")
  def setFeaturesCol(v: String): this.type = set(featuresCol, v)
  def getFeaturesCol = $(featuresCol)

  val labelCol = new Param[String](this, "labelCol", "Label column name", (s: String) => !s.isEmpty)
  setDefault(labelCol, "label")
  def setLabelCol(v: String): this.type = set(labelCol, v)
  def getLabelCol = $(labelCol)

  val regParam = new Param[Double](this, "regParam", "Regularization parameter", ParamValidators.gtEq(0))
  setDefault(regParam, 0.1)
  def setRegParam(v: Double): this.type = set(regParam, v)
  def getRegParam = $(regParam)

  val maxIter = new Param[Int](this, "maxIter", "Maximum number of iterations", ParamValidators.gt(0))
  setDefault(maxIter, 100)
  def setMaxIter(v: Int): this.type = set(maxIter, v)
  def getMaxIter = $(maxIter)

  /**
   * No default is set, so this must be set before fit or transform read it. Labels are expected to
   * be whole doubles in 0 until numClasses.
   */
  val numClasses = new Param[Int](this, "numClasses", "Number of classes (labels must range from 0 to numClasses - 1)", ParamValidators.gtEq(2))
  def setNumClasses(v: Int): this.type = set(numClasses, v)
  def getNumClasses = $(numClasses)
}

class MulticlassLogisticRegression(override val uid: String = daltetra.defaultUid("MulticlassLogisticRegression"))
    extends Estimator[MulticlassLogisticRegressionModel] with MulticlassLogisticRegressionParams {

  override def fit(dataset: DataFrameLike): MulticlassLogisticRegressionModel = {
    // Rows whose label is not a Double, or whose features are not a vector, fail with a MatchError
    // when the RDD is evaluated.
    val oldDataset = dataset.select($(labelCol), $(featuresCol)).rdd.map {
      case Row(label: Double, features: MLVector) => LabeledPoint(label, features)
    }
    // The solver makes many passes over the data. The converted RDD is therefore cached only when
    // the input reports no storage level, and it is released after training.
    val handlePersistence =
      if (dataset.rdd.getStorageLevel == StorageLevel.NONE) true
      else false
    if (handlePersistence) {
      oldDataset.persist(StorageLevel.MEMORY_AND_DISK)
    }

    val lr = new LogisticRegressionWithLBFGS().setNumClasses($(numClasses))
    lr.optimizer.setRegParam($(regParam)).setNumIterations($(maxIter))
    val oldModel = lr.run(oldDataset)
    // copyValues carries this estimator's params, including numClasses, onto the model, whose
    // margins method needs them.
    val lrm = copyValues(new MulticlassLogisticRegressionModel(oldModel.weights, oldModel.intercept, uid)).setParent(this)

    if (handlePersistence) {
      oldDataset.unpersist()
    }
    lrm
  }

  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, "prediction" -> DoubleType, "probability" -> mlVectorType)
  }

  override def copy(extra: ParamMap): MulticlassLogisticRegression = defaultCopy(extra)
}

class MulticlassLogisticRegressionModel(
    val weights: MLVector,
    val intercept: Double,
    override val uid: String = daltetra.defaultUid("MulticlassLogisticRegressionModel"))
    extends Model[MulticlassLogisticRegressionModel]
    with MulticlassLogisticRegressionParams {

  override def copy(extra: ParamMap): MulticlassLogisticRegressionModel = {
    copyValues(new MulticlassLogisticRegressionModel(weights, intercept, uid).setParent(parent), extra)
  }

  def margins(features: MLVector): IndexedSeq[Double] = {
    val nClasses = $(numClasses)
    // Weights hold nClasses - 1 consecutive blocks, one per class after class 0. With 3 classes, 4
    // features and 10 weights, each block has 5 entries, and entries 4 and 9 are the intercepts.
    val dataWithBiasSize = weights.size / (nClasses - 1)
    (0 until nClasses - 1).map { i =>
      var margin = 0.0
      foreachActive(features, (index: Int, value: Double) => {
        // Only nonzero feature values add to the margin, and index is the position inside the
        // current class's block.
        if (value != 0.0) margin += value * weights(i * dataWithBiasSize + index)
      })
      // Intercept is required to be added into margin.
      if (features.size + 1 == dataWithBiasSize) {
        margin += weights(i * dataWithBiasSize + features.size)
      }
      margin
    }
  }

  def probas(features: MLVector): MLVector = {
    probas(margins(features))
  }

  def probas(margins: IndexedSeq[Double]): MLVector = {
    // Class 0's margin of 0 takes part in the max, so every shifted exponent is at most 0. Margins
    // (1, 2) give probabilities (1, e, e²) / (1 + e + e²).
    val maxMargin = math.max(0.0, margins.max)
    val moved = if (maxMargin > 0) margins.map(_ - maxMargin) else margins
    val denominator = math.exp(-maxMargin) + moved.map(math.exp(_)).sum
    val probas = moved.map(math.exp(_) / denominator)
    // Class 0's probability comes first, computed from its shifted margin 0 - maxMargin.
    MLVectors.dense(math.exp(-maxMargin) / denominator, probas: _*)
  }

  def predict(features: MLVector): Int = predict(margins(features))

  /**
   * Starts from class 0's implicit margin of 0 and uses a strict greater-than, so ties keep the
   * lower class. Margins (0.0, 0.0) give class 0, and (-1.0, 0.5) give class 2.
   */
  def predict(margins: IndexedSeq[Double]): Int = {
    var bestClass = 0
    var maxMargin = 0.0
    var i = 0
    while (i < margins.size) {
      if (margins(i) > maxMargin) {
        maxMargin = margins(i)
        bestClass = i + 1
      }
      i += 1
    }
    bestClass
  }

  override def transform(dataset: DataFrameLike): DataFrame = {
    // Each UDF computes the margins on its own, so they are evaluated twice per row. withColumn
    // replaces any existing prediction or probability column.
    val predictUdf = udf { (features: MLVector) => predict(features).toDouble }
    val probasUdf = udf { (features: MLVector) => MLVectors.dense(probas(features).toArray) }
    val features = dataset($(featuresCol))
    dataset
      .withColumn("prediction", predictUdf(features))
      .withColumn("probability", probasUdf(features))
  }

  /**
   * Declares the same two columns that transform adds, so the planned schema matches the model's
   * output.
   */
  override def transformSchema(schema: StructType): StructType = {
    addOutputColumns(schema, "prediction" -> DoubleType, "probability" -> mlVectorType)
  }
}
