/*
 * Writes trained Spark ML models, and a few wrapped variants of them, into a folder as a gzipped
 * JSON model description plus a JSON metadata file. `dump` matches the concrete model type and
 * turns it into a small case class made only of numbers and lists. It then hands that data and an
 * algorithm name to `dumpModel`, which does all the file output. The tree extractors share
 * `nodeMap`, which numbers nodes by position, and `buildThresholdRemapper`, which adjusts split
 * thresholds. Reflection reaches model internals that the library does not expose as ordinary
 * members.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.ml.Model
import org.apache.spark.ml.classification.{DecisionTreeClassificationModel, GBTClassificationModel, LogisticRegressionModel, RandomForestClassificationModel}
import org.apache.spark.ml.regression.{DecisionTreeRegressionModel, GBTRegressionModel, LinearRegressionModel, RandomForestRegressionModel}
import org.apache.spark.ml.tree.{ContinuousSplit, InternalNode, LeafNode, Node}
import java.io.{File, FileOutputStream, OutputStreamWriter}
import java.util.zip.GZIPOutputStream

import com.daltetra.dip.spark.ml.h2o.RegressionH2OModel
import com.daltetra.dip.spark.ml.prediction.{MulticlassLogisticRegressionModel, WrappedDecisionTreeClassificationModel, WrappedGBTClassificationModel}
import com.daltetra.dip.spark.printToFile
import com.daltetra.scoring.builders.AlgorithmBuilding
import com.daltetra.dip.utils.JsonConverters._
import hex.deeplearning.{DeepLearningModel, Storage}

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

object ModelResources {
  /**
   * The field is looked up on the class taken from the ClassTag, which is the static type `T` at
   * the call site, not the runtime class of `o`. `Class.getField` only finds public fields and
   * throws NoSuchFieldException when no field has that name.
   */
  def getField[T: ClassTag](o: T, name: String): Any = {
    val field = implicitly[ClassTag[T]].runtimeClass.getField(name)
    if (!field.isAccessible) {
      field.setAccessible(true)
      val r = field.get(o)
      field.setAccessible(false)
      r
    } else null
  }

  def dump(file: File, model: Model[_], featureNames: List[String], classes: Option[List[String]]) {
    // These three implicits fill `dumpModel`'s second parameter list. `names` is bound to its
    // `columns` parameter.
    implicit val folder = file
    implicit val names = featureNames
    implicit val clazzes = classes
    model match {
      case m: LinearRegressionModel => dumpModel(linearRegressionData(m), AlgorithmBuilding.LINEAR)
      case m: DecisionTreeRegressionModel => dumpModel(decisionTreeRegressorData(m), AlgorithmBuilding.DECISION_TREE)
      // The wrapped types are unwrapped to their inner Spark model before extraction, so both
      // forms produce the same JSON layout.
      case m: WrappedDecisionTreeClassificationModel => dumpModel(decisionTreeClassifierData(m.treeModel), AlgorithmBuilding.DECISION_TREE)
      case m: RandomForestRegressionModel => dumpModel(forestRegressorData(m), AlgorithmBuilding.FOREST_REGRESSOR)
      case m: RandomForestClassificationModel => dumpModel(forestClassifierData(m), AlgorithmBuilding.FOREST_CLASSIFIER)
      case m: GBTRegressionModel => dumpModel(gbtRegressionData(m), AlgorithmBuilding.GRADIENT_BOOSTING_REGRESSOR)
      case m: WrappedGBTClassificationModel => dumpModel(gbtClassifierData(m.gbtModel), AlgorithmBuilding.GRADIENT_BOOSTING_CLASSIFIER)
      case m: LogisticRegressionModel => dumpModel(binaryLogisticRegressionData(m), AlgorithmBuilding.LOGISTIC)
      case m: MulticlassLogisticRegressionModel => dumpModel(multiclassLogisticRegressionData(m), AlgorithmBuilding.LOGISTIC)
      case m: RegressionH2OModel[_] => dumpH2ORegressor(m)
      // A model type with no case here writes no files at all.
      case _ => Unit
    }
  }

  /**
   * Both output files are opened with FileOutputStream, which replaces any files already present
   * in the folder under those names.
   */
  private def dumpModel(model: Product with Serializable, name: AlgorithmBuilding)( implicit folder: File, columns: List[String], classes: Option[List[String]]) {
    val fos = new FileOutputStream(new File(folder, "dss_pipeline_model.gz"))
    val gz = new GZIPOutputStream(fos)
    val os = new OutputStreamWriter(gz)
    os.write(toJson(model))
    // Closing the writer first flushes its buffered text into the gzip stream and lets the gzip
    // stream write its trailer. Closing `fos` first would leave a truncated archive.
    os.close()
    gz.close()
    fos.close()

    // The field names of this local case class become the keys of the metadata JSON. `backend` is
    // always "MLLIB" because no caller overrides the default.
    case class DssPipelineMeta(algorithm_name: String, columns: List[String], classes: List[String], backend: String = "MLLIB")

    // When `classes` is None, as for regressors, the metadata carries an empty class list.
    val meta = DssPipelineMeta(name.toString, columns, classes.getOrElse(Nil))
    printToFile(new File(folder, "dss_pipeline_meta.json")) { writer =>
      writer.write(toJson(meta))
    }
  }

  private def dumpH2ORegressor(model: RegressionH2OModel[_])(implicit folder: File, featureNames: Seq[String], classes: Option[List[String]]) {
    val h2oModel = model.serializableModel.getModel
  }

  case class DeepLearningInfo(activation: String,
                              lossType: String,
                              biases: List[List[Double]],
                              weights: List[List[List[Double]]]
                             )

  private def deepLearningData(model: DeepLearningModel) = {
    val info = model.model_info()
    val activation = info.parameters._activation.toString
    val lossType = info.parameters._loss.toString
    // Each layer's bias vector becomes one list of raw values, read through `getField` from a
    // field the model info does not expose.
    val biases = getField(info, "biases").asInstanceOf[Array[Storage.DenseVector]].map(_.raw().toList).toList
    val weights = getField(info, "dense_row_weights").asInstanceOf[Array[Storage.DenseRowMatrix]]
      .map(mat => mat.raw().map(_.toDouble).grouped(mat.rows()).toList.map(_.toList)).toList
    DeepLearningInfo(activation, lossType, biases, weights)
  }

  private case class LinearRegressionData(intercept: Double, coefficients: List[Double])

  private def linearRegressionData(l: LinearRegressionModel) = {
    LinearRegressionData(l.intercept, com.daltetra.dip.spark.compat.getLinregCoefficients(l).toArray.toList)
  }

  private case class DecisionTreeRegressorData(node_id: List[Long], feature: List[Int], threshold: List[Double], leaf_id: List[Long], label: List[Double])

  /**
   * Nodes are numbered in heap order: the root is 0, and the children of node i are 2i+1 and 2i+2.
   * So the root's children are 1 and 2, and node 1's children are 3 and 4. The map holds every
   * internal node and every leaf.
   */
  private def nodeMap(index: Long, n: Node): Map[Long, Node] = {
    n match {
      case i: InternalNode => nodeMap(2 * index + 1, i.leftChild) ++ nodeMap(2 * index + 2, i.rightChild) + (index -> i)
      case l: LeafNode => Map(index -> l)
    }
  }
  /**
   * The cast to ContinuousSplit fails for a categorical split. Each distinct threshold is raised
   * by 0.0001, but never past the next larger threshold, and the largest is raised by the full
   * 0.0001. For example, 0.5, 0.50005 and 2.0 map to 0.50005, 0.50015 and 2.0001. A tree that is a
   * single leaf has no thresholds and gets an empty map.
   */
  private def buildThresholdRemapper(allNodes: List[Node]) = {
    val thresholds = allNodes.collect{ case i: InternalNode => i.split.asInstanceOf[ContinuousSplit].threshold }.distinct.sorted
    if (thresholds.isEmpty)
      Map[Double,Double]()
    else if (thresholds.size == 1)
      Map(thresholds.head -> (thresholds.head + 0.0001))
    else
      thresholds.sliding(2).map{case List(x,y) => (x, x + math.min(y -x, 0.0001))}.toMap + (thresholds.last -> (thresholds.last + 0.0001))
  }
  private def decisionTreeRegressorData(d: DecisionTreeRegressionModel) = {
    val map = nodeMap(0, d.rootNode)
    val thresholdRemapper = buildThresholdRemapper(map.values.toList)
    // Iteration order over the map is unspecified. Still, `node_id`, `feature` and `threshold` all
    // come from this one list, so they stay aligned index by index, and `leaf_id` and `label` stay
    // aligned through `leaves`.
    val nodes = map.collect{case (index, n: InternalNode) => (index, n)}.toList
    val leaves = map.collect{case (index, n: LeafNode) => (index, n)}.toList
    val node_id = nodes.map(_._1)
    val leaf_id = leaves.map(_._1)
    // `featureIndex` is a position in the feature vector, which matches the order of the `columns`
    // list written to the metadata.
    val feature = nodes.map(_._2.split.featureIndex)
    val threshold = nodes.map(n => thresholdRemapper(n._2.split.asInstanceOf[ContinuousSplit].threshold))
    val label = leaves.map(_._2.prediction)
    DecisionTreeRegressorData(node_id, feature, threshold, leaf_id, label)
  }

  private case class ForestRegressorData(trees: List[DecisionTreeRegressorData])

  private def forestRegressorData(d: RandomForestRegressionModel) = {
    // Each tree is converted separately, so each tree gets its own threshold remapping.
    ForestRegressorData(d.trees.toList.map(decisionTreeRegressorData))
  }

  private case class DecisionTreeClassifierData(node_id: List[Long], feature: List[Int], threshold: List[Double], leaf_id: List[Long], label: List[List[Double]])

  private def decisionTreeClassifierData(t: DecisionTreeClassificationModel) = {
    def getProbas(leaf: LeafNode): List[Double] = {
      // `impurityStats` and `stats` are called by reflection. `.get` throws NoSuchElementException
      // if the method cannot be found on the runtime class.
      val impurityStats = leaf.getClass().getMethods.find(_.getName == "impurityStats").get.invoke(leaf)
      val raw = impurityStats.getClass.getMethods.find(_.getName == "stats").get.invoke(impurityStats).asInstanceOf[Array[Double]].toList
      // The raw per-class statistics are scaled to sum to one. For example, [3, 1] becomes [0.75,
      // 0.25], and an all-zero vector gives NaN.
      val norm = raw.sum
      raw.map(_ / norm)
    }
    val map = nodeMap(0, t.rootNode)
    val thresholdRemapper = buildThresholdRemapper(map.values.toList)
    val nodes = map.collect{case (index, n: InternalNode) => (index, n)}.toList
    val leaves = map.collect{case (index, n: LeafNode) => (index, n)}.toList
    val node_id = nodes.map(_._1)
    val leaf_id = leaves.map(_._1)
    val feature = nodes.map(_._2.split.featureIndex)
    val threshold = nodes.map(n => thresholdRemapper(n._2.split.asInstanceOf[ContinuousSplit].threshold))
    val label = leaves.map(n => getProbas(n._2))
    DecisionTreeClassifierData(node_id, feature, threshold, leaf_id, label)
  }

  private case class ForestClassifierData(trees: List[DecisionTreeClassifierData])

  private def forestClassifierData(d: RandomForestClassificationModel) = {
    ForestClassifierData(d.trees.toList.map(decisionTreeClassifierData))
  }

  private case class GradientBoostingData(baseline: Double, shrinkage: Double, trees: List[DecisionTreeRegressorData])

  private def gbtRegressionData(d: GBTRegressionModel) = {
    val trees = d.trees.toList.map(decisionTreeRegressorData)
    // For example, a tree weight of 0.1 and a leaf value of 5.0 give 0.5. Because of this folding,
    // the baseline is 0 and the shrinkage is 1.
    val treesRemapped = trees.zip(d.treeWeights).map{case (t, w) => DecisionTreeRegressorData(t.node_id, t.feature, t.threshold, t.leaf_id, t.label.map(_ * w))}  // Tree weights are folded into the leaf labels
    GradientBoostingData(0.0, 1.0, treesRemapped)
  }

  private case class GBTClassifierData(shrinkage: Double, baseline: List[Double], trees: List[List[DecisionTreeRegressorData]])

  private def gbtClassifierData(d: GBTClassificationModel) = {
    // The GBT classifier's member trees are regression trees in Spark, so the regressor extractor
    // applies to them.
    val trees = d.trees.toList.map(decisionTreeRegressorData)
    val treesRemapped = trees.zip(d.treeWeights).map{case (t, w) => DecisionTreeRegressorData(t.node_id, t.feature, t.threshold, t.leaf_id, t.label.map(_ * w))}  // Tree weights are folded into the leaf labels
    // The baseline and each tree are wrapped as one-element lists, so the classifier is written
    // with a single output. Shrinkage 2 carries the factor two of the library's logistic loss.
    GBTClassifierData(2.0, List(0.0), treesRemapped.map(t => List(t)))
  }

  private case class LogisticRegressionData(policy: String, intercept: List[Double], coefficients: List[List[Double]])

  private def binaryLogisticRegressionData(model: LogisticRegressionModel) = {
    val modelCoef = com.daltetra.dip.spark.compat.getLogitCoefficients(model).toArray.toList
    // The negative class gets an extra class of coefficients 0.
    val dummyCoef = modelCoef.map(_ => 0.0)
    // A softmax over the scores (0, z) equals the sigmoid of z, so this two-class multinomial form
    // gives the same probability as the binary model.
    LogisticRegressionData("MULTINOMIAL", List(0.0, model.intercept), List(dummyCoef, modelCoef))
  }

  private def multiclassLogisticRegressionData(model: MulticlassLogisticRegressionModel) = {
    // The weights are split into one block per non-pivot class. For example, 3 classes and 8
    // weights give a block size of 4, so two coefficient lists are read, and the zero pivot added
    // below makes three.
    val groupSize = model.weights.size / (model.getNumClasses - 1)
    val coefsGrouped = model.weights.toArray.toList.grouped(groupSize).toList
    val dummyCoefs = coefsGrouped.head.map(_ => 0.0) // The first class is used as pivot so its coefficients are 0
    val coefs = dummyCoefs :: coefsGrouped
    // One zero intercept is written for each class, the pivot included.
    val intercepts = (0 until model.getNumClasses).map(_ => 0.0).toList
    LogisticRegressionData("MULTINOMIAL", intercepts, coefs)
  }
}
