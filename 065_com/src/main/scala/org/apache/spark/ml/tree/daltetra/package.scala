/*
 * Converts a Spark ML decision tree into the older mllib node form by recursing down from the
 * root. Internal nodes carry their converted split, both converted children and gain statistics.
 * Leaves carry only a prediction and impurity.
 */
package org.apache.spark.ml.tree

import org.apache.spark.ml.{tree=>NewML}
import org.apache.spark.mllib.tree.model.{
  InformationGainStats => OldInformationGainStats, Node => OldNode, Predict => OldPredict}

package object daltetra {

  def toOld(root : NewML.Node) : OldNode = {
    toOldHelper(root, id=0)
  }

  private def toOldHelper(node : NewML.Node, id : Int): OldNode = {
    node match {
      case n: NewML.InternalNode => toOldInternal(n, id)
      case l: NewML.LeafNode => toOldLeaf(l, id)
    }
  }

  private def toOldInternal(node: NewML.InternalNode, id : Int) : OldNode = {

    // The probability is the predicted label's share in the impurity statistics, or 0.0 when no
    // statistics are kept.
    val predict = new OldPredict(
      node.prediction,
      if (node.impurityStats != null) node.impurityStats.prob(node.prediction) else 0.0)

    new OldNode(
      id,
      predict,
      node.impurity,
      false,
      Some(node.split.toOld),
      Some(toOldHelper(node.leftChild, OldNode.leftChildIndex(id))),
      Some(toOldHelper(node.rightChild, OldNode.rightChildIndex(id))),
      Some(new OldInformationGainStats(
        node.gain,
        node.impurity,
        node.leftChild.impurity,
        node.rightChild.impurity,
        new OldPredict(node.leftChild.prediction, 0d),
        new OldPredict(node.rightChild.prediction, 0d)
      )))
  }

  private def toOldLeaf(leaf : NewML.LeafNode, id : Int) : OldNode = {

    val predict =
        new OldPredict(
          leaf.prediction,
          if (leaf.impurityStats != null) leaf.impurityStats.prob(leaf.prediction) else 0.0)

        new OldNode(
          id,
          predict,
          leaf.impurity,
          true,
          None, None, None, None
        )
  }
}
