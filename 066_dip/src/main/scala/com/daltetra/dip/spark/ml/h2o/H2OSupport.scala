/*
 * Keeps one shared H2O context, created lazily from a Spark context that callers must register
 * first, and reaches Sparkling Water methods by reflection, trying several signatures in turn.
 * Data flows from a Spark DataFrame tagged with a row index into an H2O frame, where the feature
 * vector is split into numeric columns and listed columns become categorical. A caller-supplied
 * function then scores that frame, and the predictions are joined back to the input rows on the
 * index. Creating and stopping the context are synchronized on the object.
 */
package com.daltetra.dip.spark.ml.h2o

import com.daltetra.dip.spark.compat
import com.daltetra.dip.spark.ml.Util.RichDataFrame
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.h2o.{H2OConf, H2OContext}
import org.apache.spark.sql.{DataFrame, SQLContext}
import water.fvec.{Frame, H2OFrame}
import water.H2O

import scala.reflect.ClassTag

object H2OSupport {
  @volatile private var h2OContext: H2OContext = null
  @volatile private var sparkContext: SparkContext = null

  /**
   * Must run before getH2OContext, which throws while no Spark context is set.
   */
  def setSparkContext(sc: SparkContext) = synchronized {
    sparkContext = sc
  }

  def getH2OContext: H2OContext = synchronized {
    if (sparkContext == null) {
      throw new IllegalStateException("No Spark Context found for H2OSupport! You must set it first.")
    }
    if (h2OContext == null) {
      // Methods are invoked with a null receiver as static calls: getOrCreate(SparkContext) is
      // tried first, then getOrCreate(H2OConf) with a conf built from the Spark configuration.
      h2OContext = getMethod[H2OContext]("getOrCreate", classOf[SparkContext])
        .map(_.invoke(null, sparkContext))
        .orElse(
          getMethod[H2OContext]("getOrCreate", classOf[H2OConf])
            .map(_.invoke(null, classOf[H2OConf].getConstructor(classOf[SparkConf]).newInstance(sparkContext.getConf)))
        ).getOrElse {
        throw new IllegalArgumentException("Using an unsupported version of Sparkling Water")
      }.asInstanceOf[H2OContext]
    }
    h2OContext
  }

  def stopH2OContext() = synchronized {
    if (h2OContext != null) {
      H2O.orderlyShutdown(1000)
      val config = H2O.embeddedH2OConfig
      if (config != null) config.exit(0)
      // Clearing the field lets a later getH2OContext build a fresh context.
      h2OContext = null
    }
  }

  /**
   * Returns the first public method of T with this name and exactly these parameter classes, or
   * None, which callers use to fall through to the next signature.
   */
  def getMethod[T: ClassTag](name: String, args: Class[_]*) = {
    implicitly[ClassTag[T]].runtimeClass
      .getMethods
      .find(
        m => m.getName == name &&
          m.getParameterTypes.length == args.length &&
          m.getParameterTypes.zip(args).forall { case (c1, c2) => c1 == c2 }
      )
  }

  /**
   * The four signatures are tried in order, and true is passed wherever a Boolean flag is
   * expected.
   */
  def asDataFrame(frame: H2OFrame)(sql: SQLContext): DataFrame = getMethod[H2OContext]("asDataFrame", classOf[Frame], classOf[SQLContext])
      .map(_.invoke(getH2OContext, frame, sql))
      .orElse(
        getMethod[H2OContext]("asDataFrame", classOf[Frame], classOf[Boolean], classOf[SQLContext])
          .map(_.invoke(getH2OContext, frame, true.asInstanceOf[java.lang.Boolean], sql))
      )
      .orElse(
        getMethod[H2OContext]("asDataFrame", classOf[Frame], classOf[Boolean])
          .map(_.invoke(getH2OContext, frame, true.asInstanceOf[java.lang.Boolean]))
      )
      .orElse(
        getMethod[H2OContext]("asSparkFrame", classOf[Frame], classOf[Boolean])
          .map(_.invoke(getH2OContext, frame, true.asInstanceOf[java.lang.Boolean]))
      )
      .getOrElse {
        throw new IllegalArgumentException("Using an unsupported version of Sparkling Water")
      }.asInstanceOf[DataFrame]

  def h2oSparkOptions = Map(
    "spark.ext.h2o.disable.ga" -> "true",
    "spark.ext.h2o.repl.enabled" -> "false",
    "spark.ext.h2o.spark.version.check.enabled" -> "false"
  )

  private def getScorableData(data: DataFrame, featuresColumn: String, categoricalFeatures: IndexedSeq[String], target: Option[String], categoricalTarget: Boolean = false) = {
    val row = data.first
    // The first row's vector length gives the numeric column count, so an empty DataFrame fails
    // here.
    val nNumericVar = row.getAs[org.apache.spark.ml.linalg.Vector](featuresColumn).size
    val zipped = data.zipWithIndex
    val pruned = zipped.select((categoricalFeatures ++ Seq(featuresColumn, "index") ++ target).map(colName => zipped(colName)) : _*)
    val h2oFrame = getH2OContext.asH2OFrame(pruned)
    val numericalNames = compat.h2oNumericalFeatureVectorToNames(featuresColumn, nNumericVar)
    val train = h2oFrame((numericalNames ++ categoricalFeatures ++ target).toArray)
    for (i <- categoricalFeatures.indices) {
      // Categorical columns follow the numeric ones: with 3 numeric features, the first
      // categorical column sits at position 3.
      train.replace(nNumericVar + i, train.vec(categoricalFeatures(i)).toCategoricalVec)
    }
    if (target.isDefined && categoricalTarget) {
      // The target is the last column because it is appended last when train is selected.
      train.replace(train.numCols() - 1, train.lastVec().toCategoricalVec)
    }
    train.update()
    (train, h2oFrame, zipped)
  }

  def getTrainingData(data: DataFrame, features: String, categoricalFeatures: IndexedSeq[String], target: Option[String], categoricalTarget: Boolean): H2OFrame = {
    val (train, h2oFrame, pruned) = getScorableData(data, features, categoricalFeatures, target, categoricalTarget)
    train
  }

  def score(data: DataFrame, features: String, categoricalFeatures: IndexedSeq[String], scoringMethod: (H2OFrame => H2OFrame)): DataFrame = {
    val (train, h2oFrame, pruned) = getScorableData(data, features, categoricalFeatures, None)
    val scoring = scoringMethod(train)
    // The index is copied from the full frame so that predictions can be matched to input rows.
    scoring.add("index", h2oFrame.vec("index"))
    scoring.update()
    val scoringDf = asDataFrame(scoring)(data.sqlContext)
    // Joining on index restores each prediction beside its source row, and the helper column is
    // then dropped.
    pruned.join(scoringDf, "index").drop("index")
  }
}
