/*
 * Prepares a Spark DataFrame for ML preprocessing by casting each configured column to the form
 * its role and feature type ask for. coerceAndRemap may first drop rows whose target fails the
 * MissingHandler emptiness check, then builds a single select: the target is remapped to class
 * indices, cast to double or passed through, numeric features go through coerceToDouble, and other
 * features become strings. Columns prefixed "__dku_in_" are appended unchanged. When withAll and
 * doubleTarget are both set, rows are filtered again on the coerced target.
 */
package com.daltetra.dip.spark.ml.preprocessing

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType._
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role._
import com.daltetra.dip.spark.compat.isNull
import org.apache.log4j.Logger
import org.apache.spark.ml.attribute.NominalAttribute
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame}

import scala.collection.Map
import com.daltetra.dip.spark.ml.preprocessing.MissingHandler._

object CoercionHandler {
  protected val logger = Logger.getLogger("dku.spark.ml.preproc.coerce")

  /**
   * Dates are routed through TimestampType, so both dates and timestamps become seconds since the
   * epoch as doubles.
   */
  def coerceToDouble(df: DataFrame, fname: String): Column = {
    df.schema(fname).dataType match {
      case TimestampType => df(fname).cast(TimestampType).cast(DoubleType)
      case DateType => df(fname).cast(TimestampType).cast(DoubleType)
      case _ => df(fname).cast(DoubleType)
    }
  }

  def coerceAndRemap(input: DataFrame, params: collection.Map[String, FeaturePreprocessingParams], remap: Option[IndexedSeq[String]], doubleTarget: Boolean, withAll: Boolean): DataFrame = {
    val requireTarget = withAll
    var target: String = null

    /* Prefilter if target is required */
    val df = if (requireTarget) {
      assert(remap.isDefined || doubleTarget, "Target required but neither remapping nor double coercion")
      // The first TARGET entry met while iterating the map is taken, so only one target is
      // expected.
      target = params.find(_._2.role == TARGET).getOrElse(throw new IllegalArgumentException("Target required but not in processing parameters"))._1
      require(input.columns.contains(target), "Target required but not in input dataset")
      if (doubleTarget)
        input.where(udf(isNotEmptyDouble).apply(input(target)))
      else
        input.where(udf(isNotEmptyString).apply(input(target)))
    } else input

    val columns = df.columns

    def getRemappedTarget(fname: String): Column = {
      logger.info("Remapping target: " + remap.get.mkString(", "))
      // map each target value to its index in the remapping
      val remapMap = remap.get.zipWithIndex.toMap
      // With remap ("no", "yes"), "yes" gives 1.0 and true gives 1.0 without a lookup. An unknown
      // value throws and fails the Spark job; null throws only when a target is required.
      val remapFun = udf({ v: Any =>
        if (v == null && requireTarget) {
          throw new IllegalArgumentException("At least a row has no target value")
        }
        v match {
          case null => None
          case b: Boolean => Some(if (b) 1.0 else 0.0)
          case _ =>
            remapMap.get(v.toString) match {
              case Some(x) => Some(x.toDouble)
              case None => throw new IllegalArgumentException(s"Target value '$v' is not a valid value. Please check target mapping")
            }
        }
      })

      // Carries the remap values as nominal metadata, so downstream ML stages can map indices back
      // to labels.
      val meta = NominalAttribute.defaultAttr.withName(fname).withValues(remap.get.toArray).toMetadata()
      remapFun.apply(col(fname)).cast(DoubleType).as(fname, meta)
    }

    // Categories treat an empty string as missing (null), while text below turns null into "".
    val catRemap = udf({ u: String =>
      if (u == null) null
      else if ("" == u) null
      else u
    })

    val textRemap = udf({ u: String =>
      if (u == null) ""
      else u
    })

    // Without withAll, parameters for absent columns are skipped. With it, an absent feature that
    // is neither target nor rejected throws below.
    val res = df.select((params.withFilter{ case (fname, fparams) =>
      withAll || columns.contains(fname)
    }.map {
      case (fname, fparams) => {
        // Pass-through the target variable if it's not numerical. If target is regression, make sure it's numerical
        fparams.role match {
          case TARGET if remap.isDefined => getRemappedTarget(fname)
          case TARGET if doubleTarget => coerceToDouble(df, fname).as(fname)
          case TARGET | REJECT => df(fname)
          case _ => {
            if (!columns.contains(fname)) throw new IllegalArgumentException(s"Feature $fname doesn't exist in the dataset")
            fparams.`type` match {
              case NUMERIC => coerceToDouble(df, fname).as(fname)
              case CATEGORY => catRemap(df(fname).cast(StringType)).as(fname)
              case VECTOR => df(fname).cast(StringType).as(fname)
              case _ => textRemap(df(fname).cast(StringType)).as(fname)
            }
          }
        }
      }
    }).toSeq ++ df.columns.filter(_.startsWith("__dku_in_")).map(colName => df(colName)) : _*)

    // A second filter is needed because casting the target to double can produce null for values
    // that passed the first check.
    if (requireTarget && doubleTarget) {
      res.filter(not(isNull(res(target))) && udf(isNotEmptyDouble).apply(res(target)))
    } else res
  }
}
