/*
 * Checks whether a Spark DataFrame's schema fits a dataset's declared columns, adjusts DataFrame
 * column types before a write, and adds literal columns for partition dimensions. checkColumns and
 * checkColumn call each other to descend into arrays, maps and structs. adaptDataFrameColumn
 * handles one field at a time, choosing a cast from the field's Spark type and the dataset schema.
 * addPartitionValues folds one withColumn per dimension over the DataFrame, taking each cast type
 * from sparkTypeForPartitionColumn; the class keeps no state beyond its logger.
 */
package com.daltetra.dip.spark

import java.util.TimeZone

import com.daltetra.dip.coremodel.{Dataset, Schema, SchemaColumn}
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.partitioning._
import com.daltetra.dip.utils._
import org.apache.log4j.Logger
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, functions}
import java.sql.Timestamp
import scala.collection.JavaConverters._

class NativeFormatWriter {
  private val logger = Logger.getLogger("dku.spark.native")

  /**
   * The count check runs first, then each dataset column is looked up in the DataFrame by exact
   * name, so column order does not matter: dataset [a, b] matches DataFrame [b, a] if the types
   * agree. The first failing column stops the scan.
   */
  def checkColumns(dsColumns: java.util.List[SchemaColumn], dfColumns: StructType, inStruct: Boolean) : Boolean = {
      if (dsColumns.size() != dfColumns.length) {
        logger.debug(s"column number differ: dataset=${dsColumns.size()}, dataframe=${dfColumns.length}")
        return false
      }
      for (dsCol <- dsColumns.asScala) {
        val dfCol = dfColumns.find(_.name == dsCol.getName).orNull
        if (dfCol == null) {
          logger.debug(s"dataset column ${dsCol.getName} not found in dataframe")
          return false
        }
        if (!checkColumn(dsCol, dfCol, inStruct)) {
          return false
        }
      }
      true
  }

  /**
   * Integer types may be narrower than the declared type but not wider. ByteType fits TINYINT
   * through BIGINT, while LongType fits only BIGINT. FloatType fits DOUBLE or FLOAT, and
   * DecimalType fits only DOUBLE.
   */
  def checkColumn(dsCol: SchemaColumn, dfCol: StructField, inStruct: Boolean) : Boolean = {
    val dsType = dsCol.getType
    val dfType = dfCol.dataType
    val result =
      dfType match {
        case TimestampType => dsType == Type.DATE
        case dt if dt == datetimeNoTzDataType => dsType == Type.DATETIMENOTZ

        case BooleanType => dsType == Type.BOOLEAN

        case ByteType => dsType == Type.TINYINT || dsType == Type.SMALLINT || dsType == Type.INT || dsType == Type.BIGINT
        case ShortType => dsType == Type.SMALLINT || dsType == Type.INT || dsType == Type.BIGINT
        case IntegerType => dsType == Type.INT || dsType == Type.BIGINT
        case LongType => dsType == Type.BIGINT
        case FloatType => dsType == Type.DOUBLE || dsType == Type.FLOAT
        case DoubleType => dsType == Type.DOUBLE

        // DATE and STRING are accepted here because adaptDataFrameColumn converts a DateType
        // column to a timestamp or a string for those two declared types.
        case DateType =>dsType == Type.DATEONLY || dsType == Type.DATE || dsType == Type.STRING
        case StringType => dsType == Type.STRING

        case _: DecimalType => dsType == Type.DOUBLE

        case ArrayType(elementType, containsNull) => {
          // The element type is checked under a placeholder name with inStruct set to true, so an
          // element type with no case of its own fails instead of falling through to the lenient
          // default.
          dsType == Type.ARRAY && checkColumn(dsCol.arrayContent, StructField("_arraycontent_", elementType), true)
        }
        case MapType(keyType, valueType, valueContainsNull) => {
          // A map whose keys are not strings is rejected whatever the declared dataset type is.
          if (keyType != StringType) {
            false
          } else {
            dsType == Type.MAP && checkColumn(dsCol.mapKeys, StructField("_mapkeys_", keyType), true) && checkColumn(dsCol.mapValues, StructField("_mapvalues_", valueType), true)
          }
        }
        case _: StructType => checkColumns(dsCol.objectFields, dfCol.dataType.asInstanceOf[StructType], true)
        // An unmatched Spark type is accepted only at top level, where adaptDataFrameColumn's
        // final case casts it to string. Inside an array, map or struct it is a mismatch.
        case _ => !inStruct
      }

    if (!result) {
      logger.debug("type mismatch on column " + dsCol.getName + " dsType=" + dsCol.getType + " dfType=" + dfType + " inStruct=" + inStruct)
    }

    return result
  }
  /**
   * The result is either df unchanged or df with this one field replaced by a cast of itself. The
   * four integer cases cast only when the dataset is managed, the schema has the column, and the
   * Spark type that dkuToSpark derives from it differs. For example, an IntegerType column
   * declared BIGINT is cast to that derived type.
   */
  def adaptDataFrameColumn(df: DataFrame, field: StructField, dssSchema: Schema, isManaged: Boolean): DataFrame = {
    field.dataType match {
      case dt if dt == datetimeNoTzDataType => {
        // NOOP
        df
      }
      case ByteType => {
        if (isManaged && dssSchema.hasColumn(field.name)) {
          val expectedDssDataType = dkuToSpark(dssSchema.getColumn(field.name)).dataType
          if (expectedDssDataType != field.dataType) {
            logger.debug(s"saving dataframe column ${field.name} as ${expectedDssDataType}")
            df.withColumn(field.name, df.col(field.name).cast(expectedDssDataType))
          } else {
            df
          }
        } else {
          df
        }
      }
      case ShortType => {
        if (isManaged && dssSchema.hasColumn(field.name)) {
          val expectedDssDataType = dkuToSpark(dssSchema.getColumn(field.name)).dataType
          if (expectedDssDataType != field.dataType) {
            logger.debug(s"saving dataframe column ${field.name} as ${expectedDssDataType}")
            df.withColumn(field.name, df.col(field.name).cast(expectedDssDataType))
          } else {
            df
          }
        } else {
          df
        }
      }
      case IntegerType => {
        if (isManaged && dssSchema.hasColumn(field.name)) {
          val expectedDssDataType = dkuToSpark(dssSchema.getColumn(field.name)).dataType
          if (expectedDssDataType != field.dataType) {
            logger.debug(s"saving dataframe column ${field.name} as ${expectedDssDataType}")
            df.withColumn(field.name, df.col(field.name).cast(expectedDssDataType))
          } else {
            df
          }
        } else {
          df
        }
      }
      case LongType => {
        if (isManaged && dssSchema.hasColumn(field.name)) {
          val expectedDssDataType = dkuToSpark(dssSchema.getColumn(field.name)).dataType
          if (expectedDssDataType != field.dataType) {
            logger.debug(s"saving dataframe column ${field.name} as ${expectedDssDataType}")
            df.withColumn(field.name, df.col(field.name).cast(expectedDssDataType))
          } else {
            df
          }
        } else {
          df
        }
      }
      case BooleanType | FloatType | DoubleType | TimestampType | StringType | ArrayType(_,_) | MapType(_,_,_) | StructType(_) => {
        // Directly supported
        // NOOP
        df
      }
      // Decimals are always cast to double, matching checkColumn, which accepts DecimalType only
      // for DOUBLE.
      case _: DecimalType => {
        logger.debug(s"saving dataframe column ${field.name} as double")
        df.withColumn(field.name, df.col(field.name).cast(DoubleType))
      }
      case _: DateType => {
        // Convert according to the type of the matching DSS column
        val dssCol = dssSchema.getColumn(field.name)
        if (dssCol != null && dssCol.getType == Type.DATE) {
          // Reinterpret as a local timezone, switch to UTC
          val tzId = TimeZone.getDefault.getID
          logger.debug(s"saving dataframe column ${field.name} as datetime with tz switch from ${tzId}")
          df.withColumn(field.name, functions.from_utc_timestamp(df.col(field.name).cast(TimestampType), tzId))
        } else if (dssCol != null && dssCol.getType == Type.STRING) {
          // Turn date columns declared as strings in DSS back into strings
          logger.debug(s"saving dataframe column ${field.name} as string")
          df.withColumn(field.name, df.col(field.name).cast(StringType))
        } else {
          // Other cases are kept as is
          df
        }
      }
      // Every Spark type not matched above, nested or not, is written as its string cast.
      case _ => {
        logger.debug(s"saving dataframe column ${field.name} as string")
        df.withColumn(field.name, df.col(field.name).cast(StringType))
      }
    }
  }

  /**
   * The type is resolved in this order: an existing DataFrame column, then the dataset schema
   * column, then the path pattern for time dimensions. A pattern containing "=%Y-%M-%D/" gives
   * DateType; any other time pattern gives TimestampType, and non-time values give StringType.
   */
  def sparkTypeForPartitionColumn(df:DataFrame, dataset: Dataset, dimensionName: String, dimensionValue: DimensionValue) = {
    if (df.schema.find(_.name.equals(dimensionName)).isDefined) {
      df.schema.apply(dimensionName).dataType
    } else {
      val sc = dataset.getSchema.getColumn(dimensionName)
      if (sc != null) dkuToSpark(sc).dataType
      else {
        dimensionValue match {
          case tdv: TimeDimensionValue => {
            val pattern = dataset.getPartitioningSchema.getFilePathPattern
            if (pattern.contains("=%Y-%M-%D/") || pattern.contains("=%Y-%0M-%0D/")) {
              DateType
            } else {
              TimestampType
            }
          }
          case other => StringType
        }
      }
    }
  }

  def addPartitionValues(df: DataFrame, dataset: Dataset, dssPartition: Partition) = {
    // The NP and ALL partitions add no columns.
    if (dssPartition.isNP || dssPartition.isAll) {
      df
    } else {
      logger.info(s"Write to partition ${dssPartition.id} with scheme ${JSON.log(dataset.getPartitioningSchema)}")
      dssPartition.getDimensionValues.entrySet().asScala.map{ e =>
        val sparkType = sparkTypeForPartitionColumn(df, dataset, e.getKey, e.getValue)
        e.getValue match {
          case tdv: TimeDimensionValue => {
            // The time value is taken as UTC epoch milliseconds and then cast to the resolved
            // type, which may be DateType, TimestampType or a type taken from a schema.
            val timestamp = new Timestamp(tdv.getUTCCalendar.getTimeInMillis)
            (e.getKey, functions.lit(timestamp).cast(sparkType))
          }
          case other => (e.getKey, functions.lit(other.id).cast(sparkType))
        }
      }.foldLeft(df) { (df, t) =>
        df.withColumn(t._1, t._2)
      }
    }
  }

}
