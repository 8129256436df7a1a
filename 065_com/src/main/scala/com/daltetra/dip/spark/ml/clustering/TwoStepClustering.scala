/*
 * Rows get a first-stage cluster id from kMeansModel, and a Ward hierarchy built over those
 * clusters then maps each id to one of a set of active tree nodes. The node's position in the
 * active list becomes the final cluster number. WardClustering builds the tree by repeatedly
 * merging the closest pair under Ward linkage, and it records the active nodes when exactly
 * nClusters remain. WardClusteringModel precomputes lookups from cluster index to leaf, from leaf
 * to active ancestor, and from that ancestor to its final position. setPostProcessing can replace
 * the active set, and each transform call rebuilds the Ward model from the current set.
 */
package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.analysis.model.core.ModelUserMeta
import com.daltetra.dip.spark.compat.DataFrameLike
import com.daltetra.dip.spark.ml.{ClusteringSchema, PostProcessedModel}
import org.apache.spark.ml._
import org.apache.spark.ml.param._
import org.apache.spark.sql.{DataFrame, functions}
import scala.collection.JavaConversions._

class TwoStepClusteringModel(
    override val uid: String,
    val kMeansModel: KMeansModel,
    val wardClustering: WardClusteringModel) extends Model[TwoStepClusteringModel] with TwoStepParameters with PostProcessedModel with ClusteringSchema with HasCustomLabels {

  /**
   * transform and labels both read this list, so its order decides final cluster numbers;
   * setPostProcessing replaces it.
   */
  private var activeIds = wardClustering.activeIds

  override def copy(extra: ParamMap): TwoStepClusteringModel = defaultCopy(extra)

  override def transform(dataset: DataFrameLike): DataFrame = {
    val afterKmeans = kMeansModel.transform(dataset)
    val pruned = wardClustering.withActiveIds(activeIds)
    // predict throws if an incoming id is no leaf's clusterIndex or lies under no active node.
    val remapper = functions.udf { (clusterId: Int) => pruned.predict(clusterId) }
    // Only the "cluster" column is rewritten, keeping its place and name; all other columns pass
    // through unchanged.
    afterKmeans.select(afterKmeans.columns.map {
      case "cluster" => remapper(afterKmeans("cluster")).as("cluster")
      case other => afterKmeans(other)
    }: _*)
  }

  def getActiveIds = activeIds

  override def setPostProcessing(t: ModelUserMeta): this.type = {
    // A null or empty list leaves the current active ids in place.
    if (t.kept_hierarchy_node_ids != null && !t.kept_hierarchy_node_ids.isEmpty) {
      activeIds = t.kept_hierarchy_node_ids.map(_.toInt).toList
    }
    this
  }

  /**
   * For example, activeIds List(7, 3) gives node_7 for cluster 0 and node_3 for cluster 1.
   */
  override def labels: IndexedSeq[String] = activeIds.map { id => s"node_$id" }.toIndexedSeq
}

object WardClustering extends Serializable {
  type Point = IndexedSeq[Double]

  abstract class Node(val id: Int, val clusterIndex: Int, val representative: Point, val squares: Point, val weight: Double) extends Serializable
  case class Leaf(override val representative: Point, override val squares: Point, override val weight: Double, override val clusterIndex: Int, override val id: Int) extends Node(id, clusterIndex, representative, squares, weight)
  /**
   * A merged node averages its children's representatives by weight and sums their squares and
   * weights; its clusterIndex is -1.
   */
  case class Internal(left: Node, right: Node, override val id: Int) extends Node(
    id,
    -1,
    weightedAverage(left.representative, right.representative, left.weight, right.weight),
    sum(left.squares, right.squares),
    left.weight + right.weight
  )

  private def weightedAverage(p1: Point, p2: Point, w1: Double, w2: Double) = {
    // For example, points (0) and (2) with weights 1 and 3 give (0*1 + 2*3)/4 = 1.5.
    p1.zip(p2).map { case (x, y) => (w1 * x + w2 * y) / (w1 + w2) }
  }
  private def sum(p1: Point, p2: Point) = {
    p1.zip(p2).map { case (x, y) => x + y }
  }

  /**
   * This is the Ward merge cost: squared distance times w1*w2/(w1+w2). For example, points 0 and 2
   * with weight 1 each give 4*1/2 = 2.
   */
  def weightedDistance(p1: Point, p2: Point, w1: Double, w2: Double) = {
    val ss = p1.zip(p2).map {
      case (x, y) =>
        val u = x - y
        u * u
    }.sum
    ss * w1 * w2 / (w1 + w2)
  }

  /**
   * Pre-order: each node comes before the nodes of its subtrees.
   */
  def extractNodes(root: Node): List[Node] = {
    root match {
      case n: Leaf => List(n)
      case n @ Internal(left, right, _) => n :: (extractNodes(left) ++ extractNodes(right))
    }
  }

}

class WardClustering(points: IndexedSeq[WardClustering.Point], squares: IndexedSeq[WardClustering.Point], weights: IndexedSeq[Double], nClusters: Int) extends Serializable {
  import WardClustering._

  def fit = {
    val (root, terminalIds) = clustering
    new WardClusteringModel(root, terminalIds.toList)
  }

  private def clustering: (Node, Set[Int]) = {
    val leaves = points.zip(squares).zip(weights).zipWithIndex.map {
      case (((pt, sq), w), i) => Leaf(pt, sq, w, i, i)
    }
    // Leaf ids equal their input indices, so merged nodes take ids from points.size upward.
    var nextId = points.size
    // Both orderings of each pair are stored, so the update below can look up (n1, n) and (n2, n)
    // directly.
    var distances: Map[(Node, Node), Double] = (for (l1 <- leaves; l2 <- leaves if l1 != l2) yield (l1, l2) -> weightedDistance(l1.representative, l2.representative, l1.weight, l2.weight)).toMap
    var activeNodes: List[Node] = leaves.toList
    var activeLeafIds:Set[Int] = Set()
    // With no more points than nClusters, all leaves stay active, since the check in the loop can
    // never match.
    if (activeNodes.size <= nClusters) activeLeafIds = activeNodes.map(_.id).toSet
    // With no points at all, the loop still runs and minBy on the empty map throws.
    while (activeNodes.size != 1) {
      val best = distances.minBy(_._2)._1 // Expensive !
      val parent = Internal(best._1, best._2, nextId) //using nextId breaks referential transparency but it is still correct
      nextId += 1

      val newActive = parent :: activeNodes.filter(n => n != best._1 && n != best._2)
      val d = distances(best)
      def keep(n: Node) = n != best._1 && n != best._2
      // Ward linkage update of the distances to the merged node
      val newDistances = distances.filterKeys { case (n1, n2) => keep(n1) && keep(n2) } ++
        newActive.tail.flatMap { n =>
          val (n1, n2) = best
          val denom = n.weight + n1.weight + n2.weight
          val d1 = distances((n1, n))
          val d2 = distances((n2, n))
          // Lance–Williams update for Ward: ((w1+wn)d1 + (w2+wn)d2 - wn*d)/(wn+w1+w2). Its result
          // equals weightedDistance between the merged node and n.
          val dist = ((n1.weight + n.weight) * d1 + (n2.weight + n.weight) * d2 - n.weight * d) / denom
          List(((parent, n), dist), ((n, parent), dist))
        }
       activeNodes = newActive
       distances = newDistances
       // Snapshots the ids at the moment exactly nClusters nodes remain.
       if (activeNodes.size == nClusters) activeLeafIds = activeNodes.map(_.id).toSet
    }
    (activeNodes.head, activeLeafIds)
  }

}

class WardClusteringModel(val root: WardClustering.Node, val activeIds: List[Int]) extends Serializable {
  import WardClustering._

  val activeIdSet = activeIds.toSet

  private val clusterToNodeId: Map[Int, Int] = {
    def toClusterMap(n: Node): Map[Int, Int] = n match {
      case Leaf(_, _, _, cid, id) => Map(cid -> id)
      case Internal(left, right, _) => toClusterMap(left) ++ toClusterMap(right)
    }
    toClusterMap(root)
  }

  /**
   * Walks down from the root and stops at the first active node. Each leaf below it maps to that
   * node's id; a leaf reached without one throws.
   */
  private val nodeIdToFinalCluster: Map[Int, Int] = {
    // maps every leaf below n to the given active node id
    def mappify(n: Node, id: Int): Map[Int, Int] = n match {
      case Leaf(_, _, _, _, leafId) => Map(leafId -> id)
      case Internal(left, right, _) => mappify(left, id) ++ mappify(right, id)
    }

    def clusterify(n: Node): Map[Int, Int] = {
      if (activeIdSet.contains(n.id)) mappify(n, n.id)
      else n match {
        case Internal(left, right, _) => clusterify(left) ++ clusterify(right)
        case _ => throw new IllegalStateException("tree incorrectly labelled with active clusters")
      }
    }
    clusterify(root)
  }

  /**
   * Active node id to its index in activeIds, which is the final cluster number.
   */
  private val intrinsicClustering: Map[Int, Int] = activeIds.zipWithIndex.toMap

  {
    println(s"CLUSTER TO NODE ID : ${clusterToNodeId.mkString("\n")}")
    println(s"NODE TO FINAL CLUSTER : ${nodeIdToFinalCluster.mkString("\n")}")
    println(s"INTRINSIC CLUS : ${intrinsicClustering.mkString("\n")}")
  }

  /**
   * For example, cluster 4 maps to leaf 4, then to its active ancestor, say 9, then to the
   * position of 9 in activeIds.
   */
  def predict(clusterId: Int): Int = {
    val nodeId = clusterToNodeId(clusterId)
    val activeNodeId = nodeIdToFinalCluster(nodeId)
    intrinsicClustering(activeNodeId)
  }

  /**
   * Same tree, but all lookup maps are rebuilt for the new active set.
   */
  def withActiveIds(activeNodeIds: List[Int]) = new WardClusteringModel(root, activeNodeIds)
}
