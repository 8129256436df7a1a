/*
 * Builds JSON summaries of trained Spark models for display and writes them as files into a model
 * folder. `write` takes the first `ColumnRescalerModel` in the pipeline and matches on the model's
 * type. It then dumps one of four summaries: a single tree, a clipped tree ensemble, a Ward
 * cluster hierarchy, or a set of anomaly samples. Tree summaries number nodes heap-style and count
 * training rows per node by sending each vector down the tree. They then flatten the nodes into
 * parallel lists that point to children by list position. Throughout, the optional rescaler turns
 * scaled values back into original units.
 */
package com.daltetra.dip.spark.ml.prediction

import java.io.File
import java.lang

import com.daltetra.dip.analysis.model.clustering.ClusterHierarchy
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary.{TreeDescription, TreeEnsembleSummary}
import com.daltetra.dip.analysis.model.prediction.{DecisionTreeSummary, PreTrainPredictionModelingParams}
import com.daltetra.dip.server.controllers.analysis.MLClusteringController.AnomalyData
import com.daltetra.dip.spark.compat.{MLVector, ml2mllibVector}
import com.daltetra.dip.spark.printToFile
import com.daltetra.dip.spark.ml.clustering.{IsolationForestModel, TwoStepClusteringModel, WardClustering}
import com.daltetra.dip.spark.ml.clustering.WardClustering.{Internal, Leaf}
import com.daltetra.dip.spark.ml.preprocessing.ColumnRescalerModel
import com.daltetra.dip.utils.JSON
import org.apache.spark.ml.classification.{DecisionTreeClassificationModel, RandomForestClassificationModel}
import org.apache.spark.ml.regression.{DecisionTreeRegressionModel, GBTRegressionModel, RandomForestRegressionModel}
import org.apache.spark.ml.tree._
import org.apache.spark.ml.tree.daltetra.toOld
import org.apache.spark.ml.{Model, PipelineStage}
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, desc}

import scala.collection.JavaConverters._

object ModelUIData {
  /**
   * Recursively copies the Ward tree into `ClusterHierarchy` nodes, unscaling each node's
   * representative and sum of squares. It attaches the feature names and the model's active
   * cluster ids.
   */
  def getHierarchy(ts: TwoStepClusteringModel, features: IndexedSeq[String], rescaler: Option[ColumnRescalerModel]) = {
    // Uses the rescaler to unscale the feature
    def rescale(v: IndexedSeq[Double]) = {
      val arr = v.toArray
      // Index i of `v` is unscaled with `features(i)`, so `features` must be at least as long as
      // `v`; with no rescaler the values pass through unchanged.
      for (i <- arr.indices) yield rescaler.map(r => r.unscale(features(i), arr(i))).getOrElse(arr(i))
    }.toArray

    // Uses the rescaler to unscale the feature assuming the input is the square
    def rescaleSquares(squares: IndexedSeq[Double], rep: IndexedSeq[Double], weight: Double) = {
      for (i <- squares.indices) yield {
        // With no rescaler, shift 0 and invScale 1 make the result `sq / 1 + w * 0`, leaving
        // squares unchanged.
        val shift = rescaler.map(_.getShift(features(i))).getOrElse(0d)
        val invScale = rescaler.map(_.getInvScale(features(i))).getOrElse(1d)
        val x = rep(i)
        // If `sq` is a weighted sum of squares and `x` the weighted mean, the result is the sum of
        // squares of `z / invScale + shift`. Example: points 2 and 4 (weight 2, x 3, sq 20),
        // invScale 2, shift 1 give 20/4 + 2*1*(1+3) = 13, matching 2² + 3².
        val sq = squares(i)
        // (x  * costdZ  + shift) ^ 2 + (sqd - x ^2) * cost
        // costdZ^2*x^2 + shift ^2 + 2 * shiftfx + sqd * cost - x^2*cost
        sq / (invScale * invScale) + weight * shift * (shift + 2 * x / invScale)
      }
    }.toArray

    // Recursion depth equals the tree's depth; each leaf and internal node maps to exactly one new
    // node.
    def toJNode(n: WardClustering.Node): ClusterHierarchy.Node = {
      val jn = new ClusterHierarchy.Node
      n match {
        case n: Leaf =>
          val id = n.id
          val r: IndexedSeq[Double] = n.representative
          val sq: IndexedSeq[Double] = n.squares
          val w: Double = n.weight
          jn.id = id
          jn.representative = rescale(r)
          jn.squares = rescaleSquares(sq, r, w)
          jn.weight = w
        case n: Internal =>
          val l = n.left
          val r = n.right
          val id = n.id
          jn.id = id
          jn.representative = rescale(n.representative)
          jn.weight = n.weight
          jn.squares = rescaleSquares(n.squares, n.representative, n.weight)
          jn.left_son = toJNode(l)
          jn.right_son = toJNode(r)
      }
      jn
    }

    val root = toJNode(ts.wardClustering.root)
    val ch = new ClusterHierarchy
    ch.root = root
    ch.variable_names = features.toArray
    ch.active_ids = ts.getActiveIds.toList.map(i => Integer.valueOf(i)).asJava
    ch
  }

  /**
   * Rows the model labels with cluster 0 count as anomalies. Their feature vectors and scores are
   * reported together with ten top-scoring rows from the whole frame, profiling-column values, and
   * per-feature means and standard deviations.
   */
  def getAnomalies(iso: IsolationForestModel, data: DataFrame, features: Array[String], rescaler: Option[ColumnRescalerModel]) = {
    def denorm(x: Array[Double]) = {
      rescaler match {
        case None => x
        case Some(r) => x.indices.map(i => r.unscale(features(i), x(i))).toArray
      }
    }

    val anom = new AnomalyData()
    anom.columns = features
    val fCol = iso.getFeaturesColumn
    val transformed = iso.transform(data)
    val anomalies = transformed.where(col("cluster").equalTo(0))
    // Takes the `getNSamples` anomalies with the lowest scores, in ascending score order.
    val samples = anomalies.select(fCol, "anomaly_score").sort("anomaly_score").take(iso.getNSamples).map(r => (r.getAs[MLVector](fCol).toArray, r.getAs[Double]("anomaly_score")))
    // Draws on every transformed row, anomalies included, and keeps the ten highest scores.
    val regularSamples = transformed.select(fCol, "anomaly_score").sort(col("anomaly_score").desc).take(10).map(r => (r.getAs[MLVector](fCol).toArray, r.getAs[Double]("anomaly_score")))
    anom.scores = samples.map(_._2)
    anom.regular_scores = regularSamples.map(_._2)

    anom.data = samples.map(x => denorm(x._1))
    anom.regular_data = regularSamples.map(_._1).map(x => denorm(x))

    val pCol = iso.getProfilingColumns
    anom.extra_profiling_columns = pCol
    // Profiling rows are sorted the same way as the samples above. Null cells stay null and every
    // other cell becomes its `toString`.
    anom.extra_profiling_data = anomalies.select(pCol ++ Array("anomaly_score") map col: _*).sort("anomaly_score").take(iso.getNSamples).map(r => r.toSeq.toArray.map(x => Option(x).map(_.toString).orNull))
    anom.extra_profiling_regular_data = transformed.select(pCol ++ Array("anomaly_score") map col: _*).sort(desc("anomaly_score")).take(10).map(r => r.toSeq.toArray.map(x => Option(x).map(_.toString).orNull))

    // Column statistics come from the input frame's feature vectors, so the mean and variance are
    // in scaled units.
    val summ = Statistics.colStats(data.rdd.map(r => ml2mllibVector(r.getAs[MLVector](fCol))))

    anom.averages = summ.mean.toArray.zip(features).map {
      case (x, f) =>
        rescaler.map(_.unscale(f, x)).getOrElse(x)
    }

    // A feature the rescaler covers takes the rescaler's own scale value as its standard
    // deviation. Any other feature falls back to the square root of the scaled variance.
    val sd = rescaler.map(r => r.columns.zip(r.scale).toMap).getOrElse(Map.empty[String, Double])
    anom.standard_deviations = summ.variance.toArray.zip(features).map {
      case (v, f) =>
        sd.getOrElse(f, Math.sqrt(v))
    }
    // `count` runs a further Spark job over the filtered frame.
    anom.total_anomalies = anomalies.count()
    anom
  }

  /**
   * Only the matched model types produce a file; any other model falls to the empty case and
   * writes nothing.
   */
  def write(m: Model[_], data: DataFrame, features: Array[String], pipeline: List[PipelineStage], modelingParams: PreTrainModelingParams, modelFolder: File) = {

    // Only the first rescaler in pipeline order is used.
    val rescaler = pipeline.collect {
      case c: ColumnRescalerModel => c
    }.headOption

    def dump(path: String, t: AnyRef): Unit = {
      printToFile(new File(modelFolder, path)) { pw =>
        pw.write(
          JSON.prettyNoNaN(t))
      }
    }

    m match {
      case m: DecisionTreeRegressionModel =>
        // Tree models read their features from this fixed vector column of `data`.
        dump("tree.json", getTreeSummary(m, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler))
      case m: WrappedDecisionTreeClassificationModel =>
        dump("tree.json", getTreeSummary(m.treeModel, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler))
      case m: WrappedGBTClassificationModel =>
        dump("trees.json", getEnsembleSummary(m.gbtModel, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler, modelingParams))
      case m: GBTRegressionModel =>
        dump("trees.json", getEnsembleSummary(m, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler, modelingParams))
      case m: RandomForestRegressionModel =>
        dump("trees.json", getEnsembleSummary(m, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler, modelingParams))
      case m: RandomForestClassificationModel =>
        dump("trees.json", getEnsembleSummary(m, data.rdd.map(_.getAs[MLVector]("__dku_features")), features, rescaler, modelingParams))
      case m: TwoStepClusteringModel =>
        dump("hierarchy.json", getHierarchy(m, features, rescaler))
      case m: IsolationForestModel =>
        dump("anomalies.json", getAnomalies(m, data, features, rescaler))
      case _ =>
    }

  }

  /**
   * Counts every node by converting to the older mllib node form. `.get` on a child throws if an
   * internal node lacks one.
   */
  private def getNodeCount(dt: org.apache.spark.ml.tree.Node): Int = {
    def countMllibNodes(n: org.apache.spark.mllib.tree.model.Node): Int = {
      if (n.isLeaf) 1
      else countMllibNodes(n.leftNode.get) + countMllibNodes(n.rightNode.get) + 1
    }

    countMllibNodes(toOld(dt))
  }

  // Nodes are numbered heap-style: the children of node id are 2 * id and 2 * id + 1
  private def getPath(n: Node, v: MLVector, id: Int): List[Int] = n match {
    case n: LeafNode => List(id)
    case n: InternalNode =>
      // The cast throws `ClassCastException` on a categorical split.
      val sp = n.split.asInstanceOf[ContinuousSplit]
      // Values equal to the threshold go left.
      val (son, sonId) = if (v(sp.featureIndex) <= sp.threshold)
        (n.leftChild, 2 * id)
      else
        (n.rightChild, 2 * id + 1)
      id :: getPath(son, v, sonId)
  }

  /**
   * Flattens a tree into parallel lists indexed by position in heap-id order. Child pointers are
   * positions, with -1 marking a leaf. Class probabilities or predictions are attached depending
   * on `isRegression`.
   */
  private def getSummary(rootNode: Node, data: RDD[MLVector], features: Array[String], rescaler: Option[ColumnRescalerModel], isRegression: Boolean) = {

    def extract(n: Node, id: Int): Map[Int, Node] = n match {
      case n: LeafNode => Map[Int, Node](id -> n)
      case n: InternalNode => extract(n.leftChild, 2 * id) ++ extract(n.rightChild, 2 * id + 1) + (id -> n)
    }

    def getProbas(leaf: Node) = {
      // `impurityStats` and its `stats` are reached by reflection. `.get` throws if either method
      // is absent.
      val impurityStats = leaf.getClass.getMethods.find(_.getName == "impurityStats").get.invoke(leaf)
      val raw = impurityStats.getClass.getMethods.find(_.getName == "stats").get.invoke(impurityStats).asInstanceOf[Array[Double]].toList
      // A zero total divides to NaN for every class.
      val norm = raw.sum
      raw.map(_ / norm)
    }

    val summary = new DecisionTreeSummary()

    val tree = new TreeDescription()
    summary.tree = tree

    // Each row adds one to every node on its path, so the root's count equals the row count.
    val countsPerNode = data.flatMap(v => getPath(rootNode, v, 1)).map(_ -> 1L).reduceByKey(_ + _).collectAsMap()

    // Sorting by heap id puts the root at position 0. Example: ids 1, 2, 3, 6, 7 map to positions
    // 0–4, giving leftChild [1, -1, 3, -1, -1].
    val nodes = extract(rootNode, 1).toList.sortBy(_._1)
    val indexMapper = nodes.map(_._1).zipWithIndex.toMap
    val leftChildren = nodes.map {
      case (i, n: LeafNode) =>
        -1
      case (i, n) => indexMapper(2 * i)
    }
    val rightChildren = nodes.map {
      case (i, n: LeafNode) =>
        -1
      case (i, n) => indexMapper(2 * i + 1)
    }

    tree.rightChild = rightChildren.map(Integer.valueOf).asJava
    tree.leftChild = leftChildren.map(Integer.valueOf).asJava
    tree.impurity = nodes.map(_._2.impurity).map(lang.Double.valueOf).asJava
    tree.threshold = nodes.map {
      _._2 match {
        case n: LeafNode =>
          0.0
        case n: InternalNode =>
          val sp = n.split.asInstanceOf[ContinuousSplit]
          // Thresholds are unscaled with the split feature's name; leaves get 0.0.
          rescaler.map(_.unscale(features(sp.featureIndex), sp.threshold)).getOrElse(sp.threshold)
      }
    }.map(x => java.lang.Double.valueOf(x)).asJava

    // Nodes that no row reached are reported with 1 sample, not 0.
    tree.nSamples = nodes.map(p => countsPerNode.getOrElse(p._1, 1L).toDouble).map(java.lang.Double.valueOf).asJava

    tree.feature = nodes.map(_._2 match {
      case n: LeafNode =>
        // -2 marks a leaf in the feature list, alongside -1 in the child lists.
        -2
      case n: InternalNode =>
        n.split.featureIndex
    }).map(u => Integer.valueOf(u)).asJava

    if (isRegression) {
      tree.predict = nodes.map(_._2.prediction).map(x => java.lang.Double.valueOf(x)).asJava
    } else {
      tree.probas = nodes.map(_._2).map(n => getProbas(n).toArray).asJava
    }

    summary.featureNames = features.toList.asJava
    summary
  }

  def getTreeSummary(dt: DecisionTreeRegressionModel, data: RDD[MLVector], features: Array[String], rescaler: Option[ColumnRescalerModel]): DecisionTreeSummary = {
    getSummary(dt.rootNode, data, features, rescaler, true)

  }

  def getTreeSummary(dt: DecisionTreeClassificationModel, data: RDD[MLVector], features: Array[String], rescaler: Option[ColumnRescalerModel]): DecisionTreeSummary = {
    getSummary(dt.rootNode, data, features, rescaler, false)
  }

  /**
   * Structural-type implicits let GBT and random forest models share this path. Each selected tree
   * is summarised separately, and `was_clipped` records whether trees were dropped.
   */
  def getEnsembleSummary[EnsembleType, TreeType](gb: EnsembleType, data: RDD[MLVector], features: Array[String], rescaler: Option[ColumnRescalerModel], modelingParams: PreTrainModelingParams)(implicit getTrees: EnsembleType => { def trees: Array[TreeType] }, getNode: TreeType => { def rootNode: org.apache.spark.ml.tree.Node }): TreeEnsembleSummary = {
    // Any other subtype of modeling params makes this cast throw.
    val maxNodes = modelingParams.asInstanceOf[PreTrainPredictionModelingParams].max_ensemble_nodes_serialized
    // Number of trees that fit in the node budget, keeping at least one
    val taken = gb.trees.map(_.rootNode).map(getNodeCount).scanLeft(0)(_ + _).drop(1).takeWhile(_ < maxNodes).length
    // Each tree summary rescans `data`, so it is cached once; `finally` unpersists it even when a
    // summary fails.
    val cached = data.cache()
    // A tree that is neither a regression nor a classification tree raises `MatchError`.
    val trees = try gb.trees.take(Math.max(1, taken)).map {
      case t: DecisionTreeRegressionModel =>
        getTreeSummary(t, cached, features, rescaler)
      case t: DecisionTreeClassificationModel =>
        getTreeSummary(t, cached, features, rescaler)
    } finally cached.unpersist()
    val summary = new TreeEnsembleSummary()
    // True whenever the budget kept fewer trees than the ensemble has.
    summary.was_clipped = gb.trees.length != trees.length
    summary.trees = trees.map(_.tree).toList.asJava
    summary.featureNames = features.toList.asJava
    summary
  }
}
