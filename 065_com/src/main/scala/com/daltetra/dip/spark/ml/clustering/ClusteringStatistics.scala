/*
 * Computes descriptive and quality statistics for a clustered RDD: a heat map of per-cluster
 * numerical means and categorical level proportions, per-variable profiles with histograms and
 * quantiles, inertia, silhouette, random-forest variable importance, a scatter sample and ranked
 * facts. Each result is a lazy val, so its Spark jobs run only on first access, and the nested
 * statistics object holds aggregations that several results share. Most passes read a cached RDD
 * that drops rows with any NaN numerical feature. The last cluster index holds outliers: it is
 * left out of inertia and silhouette, and reports drop it when its count is zero. Caller-supplied
 * functions are copied into local vals before use in Spark closures, so the closures capture only
 * that function and not the enclosing instance.
 */
package com.daltetra.dip.spark.ml.clustering

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext
import com.daltetra.dip.spark.compat._
import com.daltetra.dip.spark.ml.TDigest
import com.daltetra.dip.analysis.model.clustering.HeatMap
import com.daltetra.dip.utils._
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row
import scala.reflect.ClassTag
import scala.collection.JavaConverters._
import org.apache.spark.ml.feature.StringIndexer
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.classification.RandomForestClassificationModel
import org.apache.spark.ml.linalg

object ClusteringStatistics {
  /**
   * Caps how many rows sampleFrom brings to the driver: one million.
   */
  val MaxSampled = 1000L * 1000

  /**
   * Histogram bin count used by the profile bins and by the NumericalDistribution arrays.
   */
  val nBins = 60
  
  private val logger = DKULogger.getLogger("dku.ml.clustering.statistics")

  /**
   * Runs a count job and then a collect job. Small RDDs are collected whole; otherwise it takes a
   * Bernoulli sample without replacement at fraction maxSampled/n, so the result size is only near
   * the cap. For example, n = 4,000,000 gives a fraction of 0.25.
   */
  def sampleFrom[T](rdd: RDD[T], seed: Long, maxSampled: Long = MaxSampled): collection.immutable.IndexedSeq[T] = {
    val n = rdd.count()
    if (n <= maxSampled) {
      rdd.collect().toIndexedSeq
    } else {
      val frac = maxSampled.toDouble / n.toDouble
      rdd.sample(false, frac, seed).collect().toIndexedSeq
    }
  }
  /**
   * Mutable running sum, sum of squares, count, min and max for one variable. It is Serializable
   * so arrays of it can be the zero value and the partial results of RDD.aggregate. The min starts
   * at Double.MaxValue and the max at Double.MinValue (the most negative double), so the first
   * processed value replaces both.
   */
  class StatisticsAggregator(private var x: Double, private var xx: Double, private var n:Long, private var _min: Double, private var _max: Double) extends Serializable {
    
    def this() {
      this(0, 0, 0, Double.MaxValue, Double.MinValue)
    }
    
    /**
     * Combiner for aggregate: folds another aggregator into this one in place and leaves the other
     * unchanged.
     */
    def merge(other: StatisticsAggregator) = {
      this.x += other.x
      this.xx += other.xx
      this.n += other.n
      if (other._min < this._min) {
        this._min = other._min
      }
      if (other._max > this._max) {
        this._max = other._max
      }
    }
    
    /**
     * Adds one observation. NaN would poison the sums, which is why callers feed it from the
     * NaN-free RDD.
     */
    def process(d: Double) = {
      x += d
      xx += d * d
      n += 1
      if (d < _min) {
        _min = d
      }
      if (d > _max) {
        _max = d
      }
    }
    
    /**
     * Computed once on first read, so every process and merge call must happen before any accessor
     * below is used. An empty aggregator reports all zeros. The variance is the population form
     * E[x²] − mean², clamped at 0 because rounding can make it slightly negative. Example: values
     * 1 and 3 give x = 4, xx = 10, n = 2, mean 2, variance 5 − 4 = 1 and sd 1.
     */
    lazy val stats = {
      if (n == 0) {
        (0.0, 0.0, 0L, 0.0, 0.0)
      } else {
        val mean = x / n
        val `var` = math.max(xx / n - mean * mean, 0.0)
        (mean, math.sqrt(`var`), n, _min, _max)
      }
    }

    def mean = stats._1

    def sd = stats._2

    def count = stats._3

    def min = stats._4

    def max = stats._5

    /**
     * Unlike the accessors above, sum and sumOfSquares read the live fields and not the cached
     * stats.
     */
    def sum = x

    def sumOfSquares = xx
  }

  /**
   * Squared Euclidean distance, with no square root. For example, (1,2) and (4,6) give 9 + 16 =
   * 25. The vectors must have equal length.
   */
  def squareDistance(v1: linalg.Vector, v2: linalg.Vector) = {
    require(v1.size == v2.size)
    (0 until v1.size).view.map { i =>
      v1(i) - v2(i)
    }.map { u => u * u }.sum
  }
  
  /**
   * Silhouette of one point from per-cluster aggregates, with no pairwise pass. The mean squared
   * distance from x to a cluster's points is the sum over dimensions of x² + E[p²] − 2·x·E[p]. a
   * is that value for the point's own cluster and b is the smallest value over the other clusters.
   * The agg row index must equal the cluster id, and at least two rows are needed for minBy.
   * Example: a = 1 and b = 4 give (4 − 1)/4 = 0.75.
   */
  private def pointwiseSilhouette(agg: Array[Array[StatisticsAggregator]], cluster: Int)(x: IndexedSeq[Double]) = {
     val meanDistances = agg.view.map { v =>
        x.indices.map { i =>
          x(i) * x(i) + v(i).sumOfSquares / v(i).count - 2 * x(i) * v(i).sum / v(i).count
        }.sum
      }.zipWithIndex

      val a = meanDistances(cluster)._1
      val b = meanDistances.filter(_._2 != cluster).minBy(_._1)._1
      (b - a) / math.max(a, b)
  }
}

/**
 * Implementation of several statistics for clustering models
 */
class ClusteringStatistics[T:ClassTag](
  data: RDD[T],
  numericalFeatures: T => linalg.Vector,
  categoricalFeatures: T => Array[Int],
  transformedFeatures: T => linalg.Vector,
  profilingFeatures: T => linalg.Vector,
  numericalFeaturesNames: IndexedSeq[String],
  categoricalFeaturesNames: IndexedSeq[String],
  transformedFeaturesNames: IndexedSeq[String],
  profilingFeaturesNames: IndexedSeq[String],
  categoriesMapping: IndexedSeq[Int => String],
  clustering: T => Int, clusterNames: IndexedSeq[String]) {

 import ClusteringStatistics._
  
  // Feature dimensions are read from the first row, so every row is assumed to have the same
  // sizes. first on an empty RDD throws.
  private lazy val (nNumericVar, nCategoricalVar, nTransformedVar, nProfilingVar) = {
    val f = data.first
    (numericalFeatures(f).size, categoricalFeatures(f).length, transformedFeatures(f).size, profilingFeatures(f).size)
  }
  
  private lazy val nPoints = data.count()
  
  // Only the numerical features are checked for NaN. The result is cached because most statistics
  // below scan it again.
  private lazy val noNaNData = {
    val numerical = numericalFeatures
    data.filter { t => numerical(t).toArray.forall { x => !x.isNaN } }.cache()
  }
  
  private lazy val noNaNNPoints = noNaNData.count()
  
  // A driver-side sample with fixed seed 42, taken from all rows including ones with NaN.
  // distributionStats drops NaN values one variable at a time.
  private lazy val sampledData = sampleFrom(data, 42)
  
  /* The last cluster holds the outliers */
  private lazy val noNaNNoOutliers = {
    // Excludes the outlier cluster, which is always the last index, nClusters − 1.
    val clus = clustering
    val nClus = nClusters
    noNaNData.filter { l => clus(l) != nClus - 1 }
  }

  
  private def getCategory(feature: Int, level: Int) : String = categoriesMapping(feature)(level)
  

  // Counts the outlier cluster too. It is a strict val, but the lazy members above read it only
  // after construction.
  private val nClusters = clusterNames.size
  
  // Builds the heat map from the shared statistics. Sizes and counts come from NaN-free rows,
  // while total_size is the raw row count.
  lazy val heatMap: HeatMap = {
    val hm = new HeatMap
    val trainNbOutliers = statistics.nPerCluster(nClusters -1)
    // When no point falls in the outlier cluster, it is dropped from every per-cluster list. For
    // example, 4 names with 0 outliers report 3 clusters.
    val actualClusters = if (trainNbOutliers == 0) nClusters - 1 else nClusters
    hm.total_size = nPoints
    hm.cluster_sizes = statistics.nPerCluster.take(actualClusters).toList.map { i => i.asInstanceOf[java.lang.Long] }.asJava
    hm.cluster_labels = clusterNames.take(actualClusters).asJava
    hm.num_names = numericalFeaturesNames.asJava
    hm.cat_names = categoricalFeaturesNames.asJava
    hm.num_averages = statistics.meansPerVariable.toList.map { d => d.asInstanceOf[java.lang.Double] }.asJava
    hm.num_std_devs = statistics.sdsPerVariable.toList.map { d => d.asInstanceOf[java.lang.Double] }.asJava
    
    hm.cluster_num_averages = statistics.meansPerClusterVariable.take(actualClusters).toList.map { _.toList.map { d => d.asInstanceOf[java.lang.Double] }.asJava }.asJava
    hm.cluster_num_std_devs = statistics.sdsPerClusterVariable.take(actualClusters).toList.map { _.toList.map { d => d.asInstanceOf[java.lang.Double] }.asJava }.asJava

    // Global level proportions divide by the NaN-free row count, the same base used to build
    // levelSizes.
    hm.proportions = statistics.levelSizes
                          .map { _.map { x => x.toDouble / noNaNNPoints } }
                          .toList.map { _.toList.map { d => d.asInstanceOf[java.lang.Double] }.asJava }.asJava
    val sizes = statistics.clusterLevelSizes
    println("SIZES DEBUG cluster 0 : " + sizes(0).toIndexedSeq.map {_.toIndexedSeq })
    println("CLUSTER SIZE : " + statistics.nPerCluster(0))
    // Per-cluster proportions divide each level count by that cluster's NaN-free size.
    hm.cluster_proportions =
      sizes.indices.take(actualClusters)
          .map { i => sizes(i)
                          .map { _.map { s => (s.toDouble / statistics.nPerCluster(i)).asInstanceOf[java.lang.Double] }.toList.asJava } 
          .toList.asJava }.toList.asJava
      
    // Level names per categorical feature, in feature-index order.
    hm.levels = statistics.levels.map { _.toList.asJava }.toList.asJava
      
    hm
  }
  
    
  // Builds one ProfilingElement per numerical variable and then one per categorical variable. Each
  // holds a global profile, a display scale and per-cluster profiles. Histograms are counted on
  // sampledData, while quantiles and moments come from the full NaN-free statistics.
  lazy val profile = {
    class DistributionStats(
        val variable: Int,
        val mapping: Map[Int, Int]) {
      /**
       * total is the number of sampled values kept; ratios and maxRatio are shares of that total.
       */
      val total = mapping.values.sum
      val ratios = mapping.mapValues(_.toDouble / total)
      val maxRatio = if (mapping.isEmpty) 0.0 else ratios.values.max
    }

    // Groups the sampled rows, optionally limited to one cluster, by histogram bin for numerical
    // variables or by level index for categorical ones, and counts each group.
    def distributionStats(variable: Int, cluster: Option[Int], numerical: Boolean) = {
      /* Points whose value of a numerical variable is NaN are left out */
      def filter(t: T) =
        if (cluster.isDefined)
          clustering(t) == cluster.get && (!numerical || !numericalFeatures(t)(variable).isNaN)
        else
          !numerical || !numericalFeatures(t)(variable).isNaN

      // Uses 60 equal-width bins over [min, max]. With min 0 and max 10, the value 5 goes to bin
      // 30 and the value 10 goes to the last bin, 59. When max equals
      // min, 0/0 is NaN, and NaN.toInt puts every value in bin 0.
      def bin(d: Double, i: Int) =
        math.min(nBins - 1, (nBins * (d - statistics.mins(i)) / (statistics.maxes(i) - statistics.mins(i))).toInt)
        
      def group(t: T) =
        if (numerical)
          bin(numericalFeatures(t)(variable), variable)
        else
          categoricalFeatures(t)(variable)

      // The keys of mapping are bin indices or level indices, and empty groups are absent.
      new DistributionStats(
          variable,
          sampledData.view.filter(filter).groupBy(group).mapValues(_.size))
    }

    /* Sort categories by decreasing size (max 30 modalities) */
    val orderings = for (i <- 0 until nCategoricalVar) yield
      // The ordering comes from the global sample. Cluster profiles reuse it, so every cluster
      // lists the same categories in the same order, and levels missing from the sample never
      // appear.
      distributionStats(i, None, false).mapping.toIndexedSeq.sortBy(- _._2).take(30).map(_._1)

    def getDistribution(ds: DistributionStats, numerical: Boolean) =
      if (numerical)
        // Fills empty bins with 0 so the array always has nBins entries.
        Profiles.NumericalDistribution(for (b <- 0 until nBins) yield ds.mapping.getOrElse(b, 0))
      else
        // Counts and ratios missing in this cluster default to 0.
        Profiles.CategoricalDistribution(orderings(ds.variable).map { i => 
          Profiles.CategoricalDistributionElement(getCategory(ds.variable, i), ds.mapping.getOrElse(i, 0), ds.ratios.getOrElse(i, 0.0))
        })

    // Returns (profile, scale). dist.total counts sampled non-NaN values, while nPoints is the
    // full row count.
    def profileGlobal(variable: Int, numerical: Boolean) = {
      val dist = distributionStats(variable, None, numerical)
      val global = if (numerical)
        Profiles.NumericalProfiling(
            None,
            statistics.maxes(variable), statistics.mins(variable),
            dist.maxRatio,
            statistics.globalQ75(variable), statistics.globalQ25(variable),
            statistics.globalQ9(variable), statistics.globalQ91(variable),
            statistics.globalMedians(variable),
            dist.total, nPoints,
            statistics.sdsPerVariable(variable),
            getDistribution(dist, true))
        else
        Profiles.CategoricalProfiling(
            None,
            nPoints,
            dist.total, dist.maxRatio,
            getDistribution(dist, false))
            
        // The numerical scale spans the global min and max. The categorical scale lists the
        // category names in the global ordering.
        val scale = if (numerical) 
          Profiles.NumericalScale(statistics.maxes(variable), dist.maxRatio, statistics.mins(variable))
        else
          Profiles.CategoricalScale(dist.maxRatio, orderings(variable).map(getCategory(variable, _)))
        
        (global, scale)    
    }

    // Returns None for a cluster with no NaN-free points. Such clusters have no entry in the
    // per-cluster quantile maps, so the lookups below would fail for them.
    def profileCluster(variable: Int, cluster: Int, numerical: Boolean) = {
      val dist = distributionStats(variable, Some(cluster), numerical)
      if (statistics.nPerCluster(cluster) <= 0) None else Some(
        if (numerical)
          Profiles.NumericalProfiling(
              Some(clusterNames(cluster)),
              statistics.clusterMaxes(cluster)(variable), statistics.clusterMins(cluster)(variable),
              dist.maxRatio,
              statistics.clusterQ75(cluster)(variable), statistics.clusterQ25(cluster)(variable),
              statistics.clusterQ9(cluster)(variable), statistics.clusterQ91(cluster)(variable),
              statistics.clusterMedians(cluster)(variable),
              dist.total,
              statistics.nPerCluster(cluster),
              statistics.sdsPerClusterVariable(cluster)(variable),
              getDistribution(dist, true))
        else
          Profiles.CategoricalProfiling(
              Some(clusterNames(cluster)),
              statistics.nPerCluster(cluster),
              dist.total, dist.maxRatio,
              getDistribution(dist, false))
          )
    }
      
    def numericalProfilingElement(i: Int) = {
      val (global, scale) = profileGlobal(i, true)
      new Profiles.ProfilingElement(
          numericalFeaturesNames(i),
          global,
          scale,
          "numerical",
          (0 until nClusters).flatMap { c => profileCluster(i, c, true) })
    }

    def categoricalProfilingElement(i: Int) = {
      val (global, scale) = profileGlobal(i, false)
      new Profiles.ProfilingElement(
          categoricalFeaturesNames(i),
          global,
          scale,
          "categorical",
          (0 until nClusters).flatMap { c => profileCluster(i, c, false) })
    }
    
    // Numerical elements come first, then categorical ones, each in feature-index order.
    new Profiles((for (i <- 0 until nNumericVar) yield numericalProfilingElement(i)) ++ (for (i <- 0 until nCategoricalVar) yield categoricalProfilingElement(i)))
  }
  
  // Within-cluster sum of squared distances on the transformed features, over NaN-free non-outlier
  // rows, measured to each cluster's mean point.
  lazy val inertia: Double = {
    val transformed = transformedFeatures
    val clus = clustering
    /* 1 - Compute pseudo-centroids (mean of the points of each cluster) */
    val pseudoCentroids = noNaNNoOutliers.map { l =>
      (clus(l), (transformed(l).toArray, 1L))
    }.reduceByKey { (a, b) =>
      ((a._1, b._1).zipped.map(_ + _), a._2 + b._2)
    }.collectAsMap().map { case (k, (v, n)) => (k, MLVectors.dense(v.map(_ / n))) }

    /* 2 - Compute distance to the pseudo-centroid of the point's cluster */
    val inert = noNaNNoOutliers.map { t =>
      // The centroid map is built from the same RDD, so every cluster seen here has an entry.
      ClusteringStatistics.squareDistance(transformed(t), pseudoCentroids(clus(t)))
    }.sum
    
    // The NaN check covers only the numerical features, so a NaN in a transformed feature makes
    // the sum NaN, which is reported as 0.
    if (inert.isNaN) {
      0
    } else {
      inert
    }
  }
  
  // With two names, only one real cluster remains beside the outliers and no "nearest other
  // cluster" exists, so the result is fixed at −1.
  lazy val silhouette = {
    if (nClusters == 2) {
      -1.0
    } else {
      val clus = clustering
      val transformed = transformedFeatures
      val nClus = nClusters
      val nTrans = nTransformedVar
      /* 1 - Gather some stats per cluster */
      val agg0 = Array.fill(nClus - 1, nTrans)(new StatisticsAggregator())
      // Spark gives each partition its own deserialized copy of the zero value, so mutating it in
      // place inside seqOp and combOp is confined to that partition's copy.
      val agg = noNaNNoOutliers.aggregate(agg0)({ (agg, l) =>
        val a = agg(clus(l))
        val ft = transformed(l)
        for (i <- a.indices) a(i).process(ft(i))
        agg
      }, {(u1, u2) =>
        for (i <- 0 until nClus - 1; j <- 0 until nTrans) u1(i)(j).merge(u2(i)(j))
        u1
      })
  
      // Mean of the per-point silhouettes. An empty RDD or a degenerate cluster yields NaN or
      // infinity, which maps to −1.
      val sil = noNaNNoOutliers.map { l =>
        pointwiseSilhouette(agg, clus(l))(transformed(l).toArray)      
      }.mean()
      
      
      if (sil.isNaN || sil.isInfinite) -1.0 else sil
    }
  }
  
  // Fits a 100-tree random forest that predicts the cluster id from the transformed features. It
  // uses at most 100,000 NaN-free rows, outliers included, in one partition. It returns a map from
  // feature name to importance.
  lazy val variableImportance = {
    val sql = new SQLContext(data.context)
         
    val schema = new StructType()
        .add("category", StringType)
        .add("features", mlVectorType)
    val clus = clustering
    val transformed = transformedFeatures
    // The cluster id becomes a string so StringIndexer can turn it into the numeric label column.
    val smallRdd = data.context.parallelize(noNaNData.takeSample(false, 100000, 1337), 1).map { l => Row(clus(l).toString, transformed(l)) }
    val dataFrame = sql.createDataFrame(smallRdd, schema)
    val indexer = new StringIndexer().setInputCol("category").setOutputCol("label")
    val rf = new RandomForestClassifier().setNumTrees(100)
    val pipeline = new Pipeline().setStages(Array(indexer, rf))
    // Stage 1 of the fitted pipeline is the forest model; stage 0 is the indexer.
    val imps = pipeline.fit(dataFrame).stages(1)
        .asInstanceOf[RandomForestClassificationModel].featureImportances
    // The importance vector is aligned by position with transformedFeaturesNames.
    transformedFeaturesNames.zip(imps.toArray).toMap
  }
    
  // Takes up to 1000 NaN-free rows with seed 1337 and transposes them into one value list per
  // transformed or profiling feature, alongside cluster ids and names. The local data shadows the
  // constructor parameter.
  lazy val scatterSample = {
    val clus = clustering
    val transformed = transformedFeatures
    val profiling = profilingFeatures
    val data = noNaNData.takeSample(false, 1000, 1337).toList
    val cluster = data.map { v => clus(v) }
    new ScatterSample(
      transformedFeaturesNames.toList ++ profilingFeaturesNames.toList,
      data.map { v => transformed(v).toArray }.transpose ++ data.map { v => profiling(v).toArray }.transpose,
      cluster.map(_.toDouble),
      cluster.map { i => clusterNames(i) })
  }
  
  // Builds the top 10 facts overall and the top 3 per cluster. Categorical facts compare a level's
  // share in a cluster with its global share; numerical facts compare cluster and global means.
  lazy val facts = {
    val clus = clustering
    // Sizes include the outlier cluster; total is the NaN-free row count.
    val clusterSizes = noNaNData.map { l => (clus(l), 1L) }.reduceByKey(_+_).collectAsMap()
    val total = clusterSizes.values.sum
    
    val allCategoryFacts = if (nCategoricalVar == 0) Nil
    else {
      // A driver-side reduceByKey for plain collections, backed by a HashMap.
      implicit class KVOps[K, V](c: Iterable[(K, V)]) {
        def reduceByKey(op: (V, V) => V) = {
          val map = new collection.mutable.HashMap[K, V]
          c.foreach { case (k, v) =>
            map.get(k) match {
              case None => map.put(k, v)
              case Some(vp) => map.put(k, op(v, vp))
            }
          }
          map.toMap
        }
      }

      /* A category is only kept when the cluster has enough points both in and out of it */
      def admissible(k: Long, n: Long) = k * (1 - k.toDouble / n) > 10

      val cats = categoricalFeatures
      // Counts each (feature, level, cluster) triple across NaN-free rows.
      val categoryStatsCluster = noNaNData.flatMap { l =>
        cats(l).zipWithIndex.map {
          case (lev, ft) => ((ft, lev, clus(l)), 1L)  
        }
      }.reduceByKey(_+_).collectAsMap()
      // Summing over clusters gives each level's global count.
      val categoryStats = categoryStatsCluster.view.map {
        case ((ft, lev, c), v) => (ft, lev) -> v  
      }.reduceByKey(_+_)
      val categoryFacts = categoryStatsCluster.collect { case ((ft, lev, c), v) if admissible(v, clusterSizes(c)) =>
        val globalRatio = categoryStats((ft, lev)).toDouble / total
        val currentRatio = v.toDouble / clusterSizes(c)
       
        val currentImpact = (v + 10 * currentRatio) / (clusterSizes(c) + 10)
        
        // Relative gap to the global share. For example, a global share of 0.1 and a cluster share
        // of 0.3 give (0.1 − 0.3)/0.1 = −2.
        val diff = (globalRatio - currentRatio) / globalRatio

        ClusterFacts.CategoricalFact(categoricalFeaturesNames(ft), categoriesMapping(ft)(lev), clusterNames(c), globalRatio, currentRatio, currentImpact, diff)
      }.toList
      categoryFacts
    }
    // Numerical facts cover every cluster index, the outlier cluster included, for every numerical
    // variable.
    val allFacts = allCategoryFacts ++ (
        for {
          i <- 0 until nClusters
          j <- 0 until nNumericVar
        } yield {
          ClusterFacts.NumericalFact(
              numericalFeaturesNames(j),
              clusterNames(i),
              statistics.meansPerVariable(j),
              statistics.sdsPerVariable(j),
              statistics.meansPerClusterVariable(i)(j),
              statistics.sdsPerClusterVariable(i)(j),
              statistics.diffsPerClusterVariable(i)(j))
        })
    // Both lists sort by descending interest.
    ClusterFacts(
        ClusterFacts.Facts(None, total, allFacts.sortBy(-_.interest).take(10)),
        {
          // Clusters with no NaN-free rows get size 0 and no facts.
          val clusterSizesByName = clusterSizes.map { case (c,v) => clusterNames(c) -> v }
          val factsGrouped = allFacts.groupBy { _.cluster_label }.mapValues { _.sortBy(- _.interest).take(3) }
          val trainNbOutliers = statistics.nPerCluster(nClusters -1)
          val actualClusters = if (trainNbOutliers == 0) nClusters - 1 else nClusters
          clusterNames.take(actualClusters).map { name =>
            ClusterFacts.Facts(Some(name), clusterSizesByName.getOrElse(name, 0L), factsGrouped.getOrElse(name, Nil))
            }.toList
        })
  }
  
  // Assembles the Results model. The cluster count excludes the outlier cluster when it is empty.
  lazy val results = {
    val trainNbOutliers = statistics.nPerCluster(nClusters -1)
    // Splits the importance map into parallel lists of names and values.
    val importance = variableImportance.toList.unzip
    
    val actualClusters = if (trainNbOutliers == 0) nClusters - 1 else nClusters
    
    def clusterDescription(name: String) = Results.ClusterDescription(name, 0.0, (0 until actualClusters).map { clus => Results.ClusterDescriptionElement(clusterNames(clus), clus, 0.0) }.toList) 
      
    new Results(
        Results.Metrics(actualClusters, silhouette, inertia),
        List(),
        transformedFeaturesNames.size,
        nPoints,
        trainNbOutliers,
        Results.VariablesImportance(importance._1, importance._2),
        (0 until nTransformedVar).map { i => clusterDescription(transformedFeaturesNames(i)) }.toList ++
        (0 until nProfilingVar).map { i => clusterDescription(profilingFeaturesNames(i)) }.toList)
  }
  
  // Shared aggregations over the NaN-free rows. Each lazy val runs its own Spark jobs once, on
  // first use.
  object statistics {
    /**
     * One aggregate pass gives the population mean, sd, min and max of each numerical variable.
     * The min and max also set the histogram ranges.
     */
    lazy val (meansPerVariable, sdsPerVariable, mins, maxes) = {
      logger.info(s"Computing numerical stats per variable (nnumericvar=${nNumericVar})")
      val nVar = nNumericVar
      val nF = numericalFeatures
      val aggs = noNaNData.aggregate(Array.fill(nVar)(new StatisticsAggregator()))({ (stats, v) =>
          for (i <- 0 until nVar) {
            stats(i).process(nF(v)(i))
          }
          stats
        }, {(s1,s2) =>
          for (i <- 0 until nVar) {
            s1(i).merge(s2(i))
          }
          s1
        })
      (aggs.map(_.mean), aggs.map(_.sd), aggs.map(_.min), aggs.map(_.max))
    }  
    
    /**
     * NaN-free counts indexed 0 to nClusters − 1, with 0 for clusters that have no rows.
     */
    lazy val nPerCluster = {
      val countMap = noNaNData.map(clustering).countByValue()
      for (i <- 0 until nClusters) yield countMap.getOrElse(i, 0L)
    }

    /**
     * Statistics per cluster and numerical variable. Every cluster id must lie in [0, nClusters),
     * or the array lookup throws.
     */
    lazy val (meansPerClusterVariable, sdsPerClusterVariable, diffsPerClusterVariable, clusterMins, clusterMaxes) = {
      logger.info(s"Computing numerical stats per cluster/variable (nclusters=${nClusters} nnumericvar=${nNumericVar})")
      val clus = clustering
      val nClus = nClusters
      val nVar = nNumericVar
      val nF = numericalFeatures
      val aggs = Array.fill(nClusters, nVar)(new StatisticsAggregator())
      val statsPerCluster = 
        noNaNData.aggregate(aggs)({ (stats, v) =>
          val nums = nF(v)
          val cluster = clus(v)
          for (i <- 0 until nVar) {
            stats(cluster)(i).process(nums(i))
          }
          stats
        }, {(s1,s2) =>
          for (i <- 0 until nClus; j <- 0 until nVar) {
            s1(i)(j).merge(s2(i)(j))
          }
          s1
        })
    
      val meansPerCluster = statsPerCluster.map { aggs => aggs.map { agg => agg.mean}}  
      val sdsPerCluster = statsPerCluster.map { aggs => aggs.map { agg => agg.sd}}  
      /* Difference to the global mean, in global standard deviations */
      val diffs = for (i <- sdsPerCluster.indices) yield
         for (j <- sdsPerCluster(i).indices) yield
           // Example: a global mean of 5, a cluster mean of 8 and a global sd of 2 give 1.5. A
           // variable with zero sd gives 0.
           if (sdsPerVariable(j) == 0)
             0.0
           else
             (meansPerCluster(i)(j) - meansPerVariable(j)) / sdsPerVariable(j)
  
      val mins = statsPerCluster.map { aggs => aggs.map { agg => agg.min}}
      val maxes = statsPerCluster.map { aggs => aggs.map { agg => agg.max}}
      (meansPerCluster, sdsPerCluster, diffs, mins, maxes)
    }  
  
    lazy val (
        globalMedians,
        globalQ75, globalQ25,
        globalQ9, globalQ91,
        clusterMedians,
        clusterQ75, clusterQ25,
        clusterQ9, clusterQ91) = {
      logger.info(s"Computing quantile per variable/cluster (nclusters=${nClusters} nnumericvar=${nNumericVar})")
      val nF = numericalFeatures
      // One TDigest per numerical column over all NaN-free rows.
      val globalTdigest = TDigest.byColumn(noNaNData.map(r => nF(r).toArray.toIndexedSeq),50)
      val clus = clustering
      // Runs a filter and a digest job per cluster. Empty clusters are left out of the map, so
      // callers must check nPerCluster first.
      val tdigestByCluster = (0 until nClusters).flatMap { i =>
        val filtered = noNaNData.filter(r => clus(r) == i)
        if (filtered.isEmpty)
          None
        else
          Some(i -> TDigest.byColumn(filtered.map(r => nF(r).toArray.toIndexedSeq),50))
      }.toMap
      
      /* map(identity) turns the lazy mapValues views into plain maps */
      (
        globalTdigest.map(_.median),
        globalTdigest.map(_.quantile(0.75)), globalTdigest.map(_.quantile(0.25)),
        globalTdigest.map(_.quantile(0.09)), globalTdigest.map(_.quantile(0.91)),
        tdigestByCluster.mapValues(_.map(_.median)).map(identity),
        tdigestByCluster.mapValues(_.map(_.quantile(0.75))).map(identity), tdigestByCluster.mapValues(_.map(_.quantile(0.25))).map(identity),
        tdigestByCluster.mapValues(_.map(_.quantile(0.09))).map(identity), tdigestByCluster.mapValues(_.map(_.quantile(0.91))).map(identity)
      )
    }
    
    /**
     * Counts rows per (cluster, feature, level) in one job and then builds dense arrays on the
     * driver.
     */
    lazy val (levelSizes, clusterLevelSizes, levels) = {
      logger.info("Computing categorical features info per variable/cluster")
      val clus = clustering
      val categorical = categoricalFeatures
      val stats = noNaNData.flatMap { t =>
        val c = clus(t)
        val cats = categorical(t)
        cats.indices.map { i => ((c, i, cats(i)), 1L) }
      }.reduceByKey(_+_).collect()

      // A feature's level count is its largest observed level index plus 1.
      val nLevels =
        stats.groupBy { case ((c, ft, l), n) => ft }
        .mapValues { _.map { case ((c, ft, l), n) => l }.max + 1 }

      val levelSizes = Array.ofDim[Array[Long]](nCategoricalVar)
      val clusterLevelSizes = Array.ofDim[Array[Long]](nClusters, nCategoricalVar)
      for (i <- 0 until nCategoricalVar) {
        levelSizes(i) = Array.fill(nLevels(i))(0L)
        for (j <- 0 until nClusters) {
          clusterLevelSizes(j)(i) = Array.fill(nLevels(i))(0L)
        }
      }

      // The keys are unique after reduceByKey, so the per-cluster cell is assigned directly, while
      // the global cell sums over clusters.
      for (((c, ft, lev), n) <- stats) {
        levelSizes(ft)(lev) += n
        clusterLevelSizes(c)(ft)(lev) = n
      }

      // Level names for indices 0 to nLev − 1, in feature-index order.
      val levels = nLevels.toIndexedSeq.sortBy { _._1 }.map { case (i, nLev) => for (t <- 0 until nLev) yield categoriesMapping(i)(t) }
      
      (levelSizes, clusterLevelSizes, levels)
    }
  }
}
