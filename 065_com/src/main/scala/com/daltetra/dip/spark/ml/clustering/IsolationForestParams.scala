package com.daltetra.dip.spark.ml.clustering

import com.daltetra.dip.spark.ml.ClusteringSchema
import org.apache.spark.ml.param._

/**
 * Settings of the isolation forest, shared by the estimator and the model it fits, which outputs
 * a cluster column like the other clustering models.
 */
trait IsolationForestParams extends Params with ClusteringSchema {
  final val nTrees = new IntParam(this, "nTrees", "Number of isolation trees")
  final val nSamples = new IntParam(this, "nSamples", "Number of rows sampled to grow each tree")
  final val maxDepth = new IntParam(this, "maxDepth", "Maximum depth of a tree")
  final val anomalyProportion = new DoubleParam(this, "anomalyProportion", "Share of rows flagged as anomalies")
  final val seed = new LongParam(this, "seed", "Random seed")
  final val featuresColumn = new Param[String](this, "featuresColumn", "Features column")
  final val profilingColumns = new StringArrayParam(this, "profilingColumns", "Columns reported with each anomaly")

  def getNTrees: Int = $(nTrees)
  def setNTrees(v: Int): this.type = set(nTrees, v)
  def getNSamples: Int = $(nSamples)
  def setNSamples(v: Int): this.type = set(nSamples, v)
  def getMaxDepth: Int = $(maxDepth)
  def setMaxDepth(v: Int): this.type = set(maxDepth, v)
  def getAnomalyProportion: Double = $(anomalyProportion)
  def setAnomalyProportion(v: Double): this.type = set(anomalyProportion, v)
  def getSeed: Long = $(seed)
  def setSeed(v: Long): this.type = set(seed, v)
  def getFeaturesColumn: String = $(featuresColumn)
  def setFeaturesColumn(v: String): this.type = set(featuresColumn, v)
  def getProfilingColumns: Array[String] = $(profilingColumns)
  def setProfilingColumns(v: Array[String]): this.type = set(profilingColumns, v)
}
