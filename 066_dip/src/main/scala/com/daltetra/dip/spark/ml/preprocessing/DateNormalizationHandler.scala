/*
 * Rewrites the date-like columns of a DataFrame according to per-feature preprocessing params.
 * Numeric features of timestamp, no-timezone datetime or date type become whole seconds counted
 * from 1900-01-01 UTC, and categorical ones become formatted strings. The method first checks that
 * every feature absent from the data has the target, reject or weight role. It then builds one
 * select expression per feature that is present, and appends every column whose name starts with
 * "__dku_in_".
 */
package com.daltetra.dip.spark.ml.preprocessing

import java.sql.{Date, Timestamp}
import java.time.{LocalDateTime, ZoneId, ZoneOffset}

import com.daltetra.dip.analysis.model.preprocessing._
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role._
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType._
import com.daltetra.dip.spark.datetimeNoTzDataType
import com.daltetra.dip.utils.DKUtils
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DateType, TimestampType}
import org.apache.spark.sql.DataFrame

object DateNormalizationHandler {

    /**
     * Input columns named by neither the params nor the "__dku_in_" prefix are dropped from the
     * result.
     */
    def normalizeDates(input : DataFrame , params : collection.Map[String, FeaturePreprocessingParams]) = {

        // Number of seconds between January 1, 1900 00:00:00 UTC and the Unix epoch
        val epoch_shift = 2208988800L

        // Each UDF returns None or null for a null cell, so a missing date stays a SQL null.
        val timestampRemapToNumber = udf({ u: Timestamp =>
            if (u == null)
                None
            else
                // The wall-clock time is read in the JVM default zone before the instant is taken,
                // and integer division drops milliseconds.
                Some(epoch_shift + u.toLocalDateTime.atZone(ZoneId.systemDefault()).toInstant.toEpochMilli / 1000)
        })

        val timestampRemapToString = udf({ u: Timestamp =>
            if (u == null) null
            else
                DKUtils.isoFormatReadableByDateFormat(u.getTime)
        })

        val dateRemapToNumber = udf({ u: Date =>
            if (u == null)
                None
            else
                // The date is pinned to midnight UTC, so 1970-01-02 gives 86400 + 2208988800 =
                // 2209075200.
                Some(epoch_shift + u.toLocalDate.atStartOfDay().atZone(ZoneOffset.UTC).toInstant.toEpochMilli / 1000)
        })

        val dateRemapToString = udf({ u: Date =>
            if (u == null) null
            else
                DKUtils.isoFormatReadableByDateOnlyFormat(u.getTime)
        })

        val timestampNtzRemapToNumber = udf({ u: LocalDateTime =>
            if (u == null)
                None
            else
                // The no-timezone value is read as UTC for the number.
                Some(epoch_shift + u.atZone(ZoneOffset.UTC).toInstant.toEpochMilli / 1000)
        })

        val timestampNtzRemapToString = udf({ u: LocalDateTime =>
            if (u == null) null
            else
                // It is read in the JVM default zone for the string.
                DKUtils.isoFormatReadableByDatetimeNoTzFormat(u.atZone(ZoneId.systemDefault()).toInstant.toEpochMilli)
        })

        val inputColumns = input.columns.toSeq

        // Check the parameters of missing columns : they must be rejected features, weights or the target

        for ((fname, fparams) <- params) {
            // Only target, rejected and weight features may be missing from the data.
            if (!inputColumns.contains(fname)) {
                fparams.role match {
                    case TARGET | REJECT | WEIGHT => // ok
                    case _ => throw new IllegalArgumentException(s"The feature $fname doesn't exist in the dataset")
                }
            }
        }

        // Generate the select statement from the params for input (non computed features)

        val exprs = for {
            (fname, fparams) <- params
            if (inputColumns.contains(fname))
        } yield {
                val dataType = input.schema(fname).dataType;

                fparams.role match {
                    // Target columns keep their original type, even when they hold dates.
                    case TARGET => input(fname)
                    case _ =>
                        fparams.`type` match {
                            case NUMERIC if dataType == TimestampType => timestampRemapToNumber(input(fname).cast(TimestampType)).as(fname)
                            case NUMERIC if dataType == datetimeNoTzDataType => timestampNtzRemapToNumber(input(fname).cast(datetimeNoTzDataType)).as(fname)
                            case NUMERIC if dataType == DateType => dateRemapToNumber(input(fname).cast(DateType)).as(fname)
                            case CATEGORY if dataType == TimestampType => timestampRemapToString(input(fname).cast(TimestampType)).as(fname)
                            case CATEGORY if dataType == datetimeNoTzDataType => timestampNtzRemapToString(input(fname).cast(datetimeNoTzDataType)).as(fname)
                            case CATEGORY if dataType == DateType => dateRemapToString(input(fname).cast(DateType)).as(fname)
                            // Other types and feature kinds pass through unchanged under their own
                            // name.
                            case _ => input(fname)
                        }
                }
        }

        val finalExprs = exprs.toSeq ++ input.columns.filter(_.startsWith("__dku_in_")).map(colName => input(colName))
        input.select(finalExprs :_*)
    }

}
