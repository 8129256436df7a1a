/*
 * Bridges Spark API differences behind one set of names: aliases and values for ml vector types,
 * helpers that create or detect a Hive-backed SQL context, a file reader that may enable recursive
 * lookup, implicit conversions between mllib and ml vectors and labeled points, and thin wrappers
 * over column functions, model coefficients and accumulators. The members hold no shared state and
 * can be called in any order.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.utils.ExceptionUtils
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.ml.classification.{LogisticRegressionModel => SparkLogisticRegressionModel}
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.regression.LinearRegressionModel
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.{Column, DataFrame, DataFrameReader, Dataset, SQLContext, SparkSession}
import org.apache.spark.util.LongAccumulator

import scala.util.Try

class compat_2_11_2_12 {
  /**
   * Root types
   */
  type DataFrameLike = Dataset[_]

  type SQLContextOrSparkSessionForSparklyr = SparkSession

  type MLVector = org.apache.spark.ml.linalg.Vector
  type MLSparseVector = org.apache.spark.ml.linalg.SparseVector
  type MLDenseVector = org.apache.spark.ml.linalg.DenseVector
  type MLVectorUDT = org.apache.spark.ml.daltetra.compat.MLVectorUDT
  type MLLabeledPoint = org.apache.spark.ml.feature.LabeledPoint

  val MLVectors = org.apache.spark.ml.linalg.Vectors
  val mlVectorType: DataType = org.apache.spark.ml.daltetra.compat.mlVectorType

  /**
   * Builds the Hive context reflectively through its SparkContext constructor; a failure there, or
   * any exception other than AnalysisException while setting properties, yields a Failure instead
   * of throwing.
   */
  def instantiateHiveContext(hiveConfig: Map[String, String], sparkContext: SparkContext): Try[SQLContext] = {
    Try {
      val c = Class.forName("org.apache.spark.sql.hive.HiveContext")
          .getDeclaredConstructor(classOf[SparkContext])
          .newInstance(sparkContext).asInstanceOf[SQLContext]
      for ((k, v) <- hiveConfig) {
        // Each property is set on its own so that a rejected key is logged and skipped while the
        // remaining keys still apply.
        try {
          c.setConf(k, v)
        } catch {
          case e: org.apache.spark.sql.AnalysisException =>
            Logger.getLogger("dku.spark.hive").warn(s"Unable to set property $k : ${ExceptionUtils.getMessageWithCauses(e)}")
        }
      }
      c
    }
  }

  /**
   * A direct HiveContext answers at once; otherwise the answer is whether
   * sparkSession.sessionState.catalog belongs to a class named HiveSessionCatalog, and any error
   * during that reflective lookup gives false.
   */
  def isHiveContext(sqlContext: SQLContext): Boolean = {
    sqlContext match {
      case _: HiveContext => true
      case _ => try {
        // Look up the session catalog by reflection and check whether it is Hive's
        val sparkSessionClass = sqlContext.sparkSession.getClass
        val mirror = scala.reflect.runtime.universe.runtimeMirror(sparkSessionClass.getClassLoader)
        val sparkSessionSymbol = mirror.classSymbol(sparkSessionClass)
        val sparkSessionMirror = mirror.reflect(sqlContext.sparkSession)
        val sessionStateSymbol = sparkSessionSymbol.toType.member(scala.reflect.runtime.universe.TermName("sessionState"))
        if (sessionStateSymbol != null && sessionStateSymbol.isMethod) {} else { false }
        val sessionState = sparkSessionMirror.reflectMethod(sessionStateSymbol.asMethod)()

        val sessionStateMirror = mirror.reflect(sessionState)
        val catalogSymbol = mirror.classSymbol(sessionState.getClass).toType.member(scala.reflect.runtime.universe.TermName("catalog"))
        if (catalogSymbol != null && catalogSymbol.isMethod) {} else { false }
        val catalog = sessionStateMirror.reflectMethod(catalogSymbol.asMethod)()

        catalog != null && catalog.getClass.getSimpleName == "HiveSessionCatalog"
      } catch {
        case _: Throwable =>
          false
      }
    }
  }

  def isStreamingDf: DataFrame => Boolean = df => df.isStreaming

  implicit def dataset2DataFrame(ds : Dataset[_]): DataFrame = {
    ds.toDF()
  }

  def getNativeReaderDataframe(dataFrameReader: DataFrameReader, sqlContext: SQLContext, paths: String*): DataFrame = {
    // The version is compared as a string, so "3.1.2" passes and "2.4.8" does not; the setting
    // defaults to true, so only an explicit false turns recursive lookup off.
    if(sqlContext.sparkContext.version >= "3." &&  sqlContext.getConf("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
      // option changes the reader itself, so its return value need not be kept for the load below
      // to see it.
      dataFrameReader.option("recursiveFileLookup", "true")
    }
    dataFrameReader.load(paths: _*)
  }

  def getSQLContextForSparklyr(ssc: SQLContextOrSparkSessionForSparklyr): SQLContext = ssc.sqlContext

  implicit def mllib2mlVector(vector: org.apache.spark.mllib.linalg.Vector): org.apache.spark.ml.linalg.Vector = {
    vector.asML
  }

  implicit def ml2mllibVector(vector: org.apache.spark.ml.linalg.Vector): org.apache.spark.mllib.linalg.Vector = {
    // Only dense and sparse vectors are handled; any other Vector subtype raises a MatchError.
    vector match {
    	case v:org.apache.spark.ml.linalg.DenseVector => org.apache.spark.mllib.linalg.Vectors.dense(v.values)
    	case v:org.apache.spark.ml.linalg.SparseVector => org.apache.spark.mllib.linalg.Vectors.sparse(v.size, v.indices, v.values)
    }
  }

  implicit def mllib2mlLabeledPoint(lp: org.apache.spark.mllib.regression.LabeledPoint): org.apache.spark.ml.feature.LabeledPoint = {
    // lp.features is an mllib vector and is turned into an ml vector here by mllib2mlVector.
    LabeledPoint(lp.label, lp.features)
  }

  def isNull(c: Column): Column = org.apache.spark.sql.functions.isnull(c)

  def getLogitCoefficients(lrm: SparkLogisticRegressionModel): MLVector = lrm.coefficients
  def getLinregCoefficients(lrm: LinearRegressionModel): MLVector = lrm.coefficients

  def dku_to_json(c: Column): Column = org.apache.spark.sql.functions.to_json(c)

  /**
   * The accumulator is created and registered on sc under the given name, so tasks can add to it
   * and the driver can read the total.
   */
  def makeLongAccumulator(name: String, sc: SparkContext): LongAccumulator = sc.longAccumulator(name)
}
