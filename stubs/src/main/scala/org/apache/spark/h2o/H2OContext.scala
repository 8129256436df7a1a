// Stand-in for the Sparkling Water (H2O on Spark) context, which the registries do not serve for this Spark version.
package org.apache.spark.h2o

import org.apache.spark.SparkConf
import org.apache.spark.sql.DataFrame
import water.Key
import water.fvec.{Frame, H2OFrame}

/**
 * Stand-in for the Sparkling Water configuration: it holds the Spark configuration it is built from.
 */
class H2OConf(val sparkConf: SparkConf)

/**
 * Stand-in for the Sparkling Water context. The H2O engine is not rebuilt here: this class offers
 * no getOrCreate, so the callers that look one up (H2OSupport) report an unsupported Sparkling
 * Water, and no frame is ever converted.
 */
class H2OContext private () {
  def asH2OFrame(df: DataFrame): H2OFrame =
    throw new UnsupportedOperationException("The H2O engine is not available in this build")

  /** The conversions that let a frame stand where an H2O setting takes its key. */
  object implicits {
    implicit def toH2OFrameKey(fr: Frame): Key[Frame] = new Key[Frame](fr.toString)
  }
}
