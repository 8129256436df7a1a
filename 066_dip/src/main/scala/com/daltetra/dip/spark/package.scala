/*
 * Connects a schema and value model to Spark. It builds a SparkContext and SparkSession, using a
 * Hive session when one can be made and a plain session otherwise. It converts schema columns to
 * Spark struct fields and back. It also turns text cells and decoded JSON into either external
 * Spark objects (Row, Timestamp, LocalDateTime) or Catalyst internal values (InternalRow,
 * UTF8String, microseconds, day counts). Every date-without-timezone conversion compares against
 * one lazily resolved Spark type, and the parsing code shares thread-local parser instances. The
 * file also has Java-serialization file helpers and App traits that run a body, clean up and exit.
 */
package com.daltetra.dip

import java.io.{File, PrintWriter, Serializable}
import java.sql.Timestamp
import java.time.chrono.ChronoLocalDateTime
import java.time.{LocalDateTime, ZoneOffset}

import com.daltetra.dip.coremodel.{Schema, SchemaColumn}
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.remoterun.{exitWhenDone, isDatabricks}
import com.daltetra.dip.shaker.types.{Date, DateOnly, DatetimeNoTz}
import com.daltetra.dip.spark.submit.DKUSparkKubernetesEntrypoint
import com.daltetra.dip.utils._
import com.daltetra.dss.shadelib.org.apache.commons.io.input.ClassLoaderObjectInputStream
import org.apache.hadoop.conf
import org.apache.log4j.Logger
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.{SparkConf, SparkContext}
import org.json.{JSONArray, JSONException, JSONObject}

import scala.util.{Failure, Success, Try}

package object spark {
  /**
   * Builds a new SparkConf, optionally loading defaults, and applies every jconf entry to it. A
   * non-empty hiveDB selects the global metastore config. Null or empty selects the local one,
   * built from this same conf. Returns the Java wrapper of the context, the session, and whether a
   * Hive-backed session was obtained.
   */
  def startSparkContextAndSetupSQLContext(jconf : java.util.Map[String, String], hiveDB : String, loadDefaults: Boolean) = {
    import collection.JavaConverters._
    val sparkConf = new SparkConf(loadDefaults)
    // jconf is applied here, before setupSparkSession applies the Hive config, so a Hive key that
    // also appears in jconf ends up with the Hive value.
    sparkConf.setAll(jconf.asScala.toMap)

    val (sc, ss, isHive) = if (hiveDB != null && hiveDB.length > 0) {
      setupSparkSession(GlobalMetastoreHiveConfig("ExternalDSSJob"), Some(hiveDB), sparkConf)
    } else {
      setupSparkSession(LocalMetastoreHiveConfig(sparkConf, "ExternalDSSJob"), None, sparkConf)
    }

    val jsc = JavaSparkContext.fromSparkContext(sc)
    (jsc, ss, isHive)
  }

  /**
   * Variant for an already running context. A null or empty hiveDB becomes None plus a local
   * metastore config built from the context's conf.
   */
  def createSparkSession(jconf: java.util.Map[String, String], hiveDB: String, jsc: JavaSparkContext): (SparkSession, Boolean) = {
    import collection.JavaConverters._
    val (hiveDBOption, hiveConfig) = if (hiveDB != null && hiveDB.length > 0) {
      (Some(hiveDB), GlobalMetastoreHiveConfig("ExternalDSSJob"))
    } else {
      (None, LocalMetastoreHiveConfig(jsc.getConf, "ExternalDSSJob"))
    }
    // The order of ++ matters: jconf comes on the right, so on a duplicate key the jconf value
    // wins over the Hive config, which is the reverse of the precedence in
    // startSparkContextAndSetupSQLContext.
    createSparkSession(hiveConfig ++ jconf.asScala.toMap, hiveDBOption, jsc.sc)
  }

  /**
   * Applies the Hive config to conf before any context is built. Outside Databricks it creates a
   * fresh SparkContext from that conf. On Databricks it reuses the existing context, so conf is
   * not used to build it. The session is then chosen by the other createSparkSession, and the
   * remote-run env file, if present, is shipped to executors last.
   */
  def setupSparkSession(hiveConfig: Map[String, String], hiveDB: Option[String], conf: SparkConf = new SparkConf()) = {
    import collection.JavaConverters._
    conf.setAll(hiveConfig)
    val databricks = isDatabricks()

    val sc = if (!databricks) {
      val sc = new SparkContext(conf)
      // Distribute the files listed in the Kubernetes fetch request
      val fr = DKUSparkKubernetesEntrypoint.getFetchRequest
      // A null fetch request means no files are distributed. Otherwise each listed path is added
      // with addFile, in list order.
      if (fr != null) {
        fr.pathsToDistribute.asScala.toList.foreach { path =>
          sc.addFile(path)
        }
      }
      sc
    } else {
      SparkContext.getOrCreate()
    }

    val (ss, isHive) = createSparkSession(hiveConfig, hiveDB, sc)

    addRemoteRunEnvDefForExecutors(sc)

    (sc, ss, isHive)
  }

  /**
   * Returns the session and true only when a Hive context was built and, if a DB name was given,
   * the USE on it succeeded. When the catalog implementation is "in-memory", Hive is not attempted
   * at all. Example: hiveDB Some("sales") with no working Hive gives a logged and rethrown
   * exception. hiveDB None in the same setup gives the builder's session and false.
   */
  def createSparkSession(hiveConfig: Map[String, String], hiveDB: Option[String], sc: SparkContext): (SparkSession, Boolean) = {
    val logger = Logger.getLogger("dku.spark.sql")
    sc.getConf.setAll(hiveConfig)
    // Null when the key is unset, which never equals "in-memory", so an unset key leads to a Hive
    // attempt.
    val currentCatalogImplementation = sc.getConf.get("spark.sql.catalogImplementation", null)
    import com.daltetra.dip.spark.compat._
    if ("in-memory" == currentCatalogImplementation) {
      (SparkSession.builder().getOrCreate(), false)
    } else {
      instantiateHiveContext(hiveConfig, sc) match {
        case Success(hiveContext) =>
          Try {
            // filterNot drops Some(""), so an empty name skips the USE statement but still counts
            // as a Hive session.
            hiveDB.filterNot(_.isEmpty).foreach { hiveDB =>
              logger.info(s"Hive metastore DB: $hiveDB")
              hiveContext.sql(s"USE $hiveDB")
            }
            hiveContext.sparkSession
          } match {
            // A failure after the Hive context exists, such as an unknown database in USE, does
            // not propagate. It falls back to a plain session and reports false.
            case Failure(e: Exception) =>
              try {
                // Restore the previous catalog implementation, which the failed attempt may have changed
                if (currentCatalogImplementation != null)
                  sc.getConf.set("spark.sql.catalogImplementation", currentCatalogImplementation)
              }
              logger.warn(s"Could not instantiate HiveContext with desired db, falling back to SparkSession", e)
              (SparkSession.builder().getOrCreate(), false)
            case Success(ss) => (ss, true)
          }
        case Failure(e: Exception) =>
          // isDefined is true for Some("") as well, so any explicitly passed name makes a failed
          // Hive setup fatal. Only None falls back.
          if (hiveDB.isDefined) {
            logger.error("Could not instantiate HiveContext, is Spark properly set up for Hadoop?", e)
            throw e
          } else {
            try {
              // Restore the previous catalog implementation, which the failed attempt may have changed
              if (currentCatalogImplementation != null)
                sc.getConf.set("spark.sql.catalogImplementation", currentCatalogImplementation)
            }
            logger.warn(s"Could not instantiate HiveContext, falling back to SparkSession: ${ExceptionUtils.getMessageWithCauses(e)}")
            (SparkSession.builder().getOrCreate(), false)
          }
      }
    }
  }

  /**
   * Looks for remote-run-env-def.json relative to the process's working directory. If it is found,
   * its absolute path is registered with addFile so executors receive a copy. If it is absent,
   * nothing happens.
   */
  def addRemoteRunEnvDefForExecutors(sc: SparkContext) = {
    val remoteRunEnvDefForExecutors = new File("remote-run-env-def.json")
    if (remoteRunEnvDefForExecutors.exists()) {
      Logger.getLogger("dku").info("passing env def to executors")
      sc.addFile(remoteRunEnvDefForExecutors.getAbsolutePath)
    }
  }

  // Hack to gain access to Spark Hadoop configuration
  def getSparkHadoopUtilConf: conf.Configuration = {
    // Reflection on Spark's SparkHadoopUtil: it finds the class by name, opens its declared conf
    // field, and reads that field from the instance returned by the static get (hence
    // invoke(null)). A missing class or field surfaces as the usual reflection exception.
    val sparkHadoopUtilClass = Class.forName("org.apache.spark.deploy.SparkHadoopUtil")
    val sparkHadoopUtilConfField = sparkHadoopUtilClass.getDeclaredField("conf")
    sparkHadoopUtilConfField.setAccessible(true)

    val sparkHadoopUtilInstance = sparkHadoopUtilClass.getMethod("get").invoke(null)
    sparkHadoopUtilConfField.get(sparkHadoopUtilInstance).asInstanceOf[org.apache.hadoop.conf.Configuration]
  }

  /**
   * Maps one column to a StructField with Spark's default nullable = true. DATE becomes
   * TimestampType, DATEONLY becomes DateType, and DATETIMENOTZ becomes whatever
   * datetimeNoTzDataType resolved to. ARRAY, MAP and OBJECT recurse into their nested column
   * descriptions. Example: ARRAY whose content is INT gives ArrayType(IntegerType), which allows
   * null elements. GEOPOINT, GEOMETRY and nested types lacking a type throw
   * UnsupportedOperationException naming the column.
   */
  def dkuToSpark(c: SchemaColumn): StructField = {
    import com.daltetra.dip.datasets.{Type => DSSTypes}
    import scala.collection.JavaConverters._

    val name = c.getName
    val colType = c.getType
    val t : DataType = colType match {
      case DSSTypes.DOUBLE => DoubleType
      case DSSTypes.BOOLEAN => BooleanType
      case DSSTypes.FLOAT => FloatType
      case DSSTypes.BIGINT => LongType
      case DSSTypes.INT => IntegerType
      case DSSTypes.SMALLINT => ShortType
      case DSSTypes.TINYINT => ByteType
      case DSSTypes.STRING => StringType
      case DSSTypes.DATE => TimestampType
      case DSSTypes.DATEONLY => DateType
      case DSSTypes.DATETIMENOTZ => datetimeNoTzDataType
      case DSSTypes.GEOPOINT => throw new UnsupportedOperationException(s"Spark schema: GEOPOINT columns are not supported (in column '$name')")
      case DSSTypes.GEOMETRY => throw new UnsupportedOperationException(s"Spark schema: GEOMETRY columns are not supported (in column '$name')")
      case DSSTypes.ARRAY =>
        if (c.arrayContent == null || c.arrayContent.getType == null) {
          throw new UnsupportedOperationException(s"Spark schema: Cannot handle an ARRAY without specified content type (in '$name')")
        }
        val sparkInnerType = dkuToSpark(c.arrayContent).dataType
        ArrayType(sparkInnerType)
      case DSSTypes.MAP =>
        if (c.mapKeys == null || c.mapKeys.getType == null) {
          throw new UnsupportedOperationException(s"Spark schema: Cannot handle a MAP without specified key type (in '$name')")
        }
        val keyType = c.mapKeys.getType
        // Only STRING keys are accepted, so a converted MAP is always MapType(StringType,
        // valueType), matching the require in sparkToDku(StructField).
        if (keyType != DSSTypes.STRING) {
          throw new UnsupportedOperationException(s"Spark schema: cannot handle a MAP with non-string keys (in '$name')")
        }
        if (c.mapValues == null || c.mapValues.getType == null) {
          throw new UnsupportedOperationException(s"Spark schema: Cannot handle a MAP without specified value type (in '$name')")
        }
        val sparkKeyType = dkuToSpark(c.mapKeys).dataType
        val sparkValueType = dkuToSpark(c.mapValues).dataType
        MapType(sparkKeyType, sparkValueType)
      case DSSTypes.OBJECT =>
        if (c.objectFields == null || c.objectFields.size == 0)
          throw new UnsupportedOperationException(s"Spark schema: Cannot handle an OBJECT without specified fields (in '$name')")
        // Nested fields keep the order of objectFields, which the positional Row and InternalRow
        // builders in dkuToSparkObj and dkuToSparkInternalObj rely on.
        StructType(c.objectFields.asScala.map(dkuToSpark).toSeq)
    }
    StructField(name, t)
  }

  def dkuToSpark(cols: List[SchemaColumn]): StructType = {
    // Column order in the list becomes field order in the StructType.
    StructType(cols.map(dkuToSpark))
  }

  def dkuToSpark(schema : Schema) : StructType = {
    import scala.collection.JavaConverters._
    dkuToSpark(schema.columns.asScala.toList)
  }

  // Resolved at runtime: TimestampNTZType is only looked up when the Spark version is 3.4 or more
  lazy val datetimeNoTzDataType = {
    // DKU_SPARK_VERSION, when set, overrides the version of the Spark library on the classpath.
    val sparkVersion = System.getenv().getOrDefault("DKU_SPARK_VERSION", org.apache.spark.SPARK_VERSION)
    // Only major and minor are read. "3.4.1" gives true, "3.3.2" gives false and "4.0.0" gives
    // true. Blank text gives false. Text that fails to parse, such as "3" with no minor part, also
    // gives false.
    val is34OrMore: Boolean = if (!sparkVersion.isBlank)
      try {
        val parts = sparkVersion.split('.')
        val major = parts(0).toInt
        val minor = parts(1).toInt
        major > 3 || (major == 3 && minor >= 4)
      } catch {
        case _: Throwable => false
      }
    else false

    if (is34OrMore)
      try {
        // The object is found by name through the Scala runtime mirror of Spark's class loader, so
        // no direct reference to TimestampNTZType appears here. Any failure during lookup yields
        // TimestampType, exactly as for versions below 3.4.
        val runtimeMirror = scala.reflect.runtime.universe.runtimeMirror(classOf[DataType].getClassLoader)
        val module = runtimeMirror.staticModule("org.apache.spark.sql.types.TimestampNTZType")
        val obj = runtimeMirror.reflectModule(module)
        obj.instance.asInstanceOf[DataType]
      } catch {
        case _: Throwable => TimestampType
      }
    else
      TimestampType
  }

  /**
   * Produces Catalyst internal values. DATE and DATETIMENOTZ become microseconds since epoch,
   * DATEONLY becomes Int days, text becomes UTF8String, arrays become IndexedSeq, maps become
   * Scala Maps with UTF8String keys, and objects become InternalRow. Integer parse failures give
   * null, while FLOAT and DOUBLE failures give NaN. A null input, or an empty string for any
   * non-STRING column, gives null.
   */
  def dkuStringToSparkInternal(v: String, colSchema : SchemaColumn): Any = {
    import com.daltetra.dip.datasets.{Type => DSSTypes}
    if (v == null) {
      null
    } else if (v.isEmpty && (colSchema.getType != DSSTypes.STRING)) {
      null // empty strings are null for all non-string types (including dates)
    } else {
      colSchema.getType match {
        case DSSTypes.BOOLEAN => booleanMeaning.parse(v)
        case DSSTypes.TINYINT => try {
          v.toByte // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.SMALLINT => try {
          v.toShort // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.INT => try {
          v.toInt // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.BIGINT => try {
          v.toLong // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.FLOAT => try {
          v.toFloat // return type is numeric
        } catch {
          case _ : NumberFormatException => Float.NaN
        }
        case DSSTypes.DOUBLE => try {
          v.toDouble // return type is numeric
        } catch {
          case _ : NumberFormatException => Double.NaN
        }
        case DSSTypes.DATE =>
          val timestamp = dateMeaning.msSinceEpoch(v)
          // Long.MaxValue from msSinceEpoch is taken as "could not parse" and becomes null.
          // Otherwise milliseconds are scaled to microseconds: 1500 ms becomes 1500000.
          if (timestamp == Long.MaxValue) {
            null
          } else {
            timestamp * 1000
          }
        case DSSTypes.DATEONLY =>
          val timestamp = dateOnlyMeaning.msSinceEpoch(v)
          if (timestamp == Long.MaxValue)
            null
          else {
            (timestamp / (1000 * 3600 * 24)).toInt
          }
        // When the no-timezone parse fails, a retry with the plain date parser happens only if the
        // resolved type is TimestampType. With the NTZ type in use, a failed parse is null. Both
        // successful paths scale milliseconds to microseconds.
        case DSSTypes.DATETIMENOTZ =>
          val timestamp = datetimeNoTzMeaning.msSinceEpoch(v)
          if (timestamp == Long.MaxValue) {
            // Handle input date which was parsed as a date by date parsing, but was expected to
            // be a datetime
            if (datetimeNoTzDataType == TimestampType) {
              val timestamp = dateMeaning.msSinceEpoch(v)
              if (timestamp == Long.MaxValue) {
                null
              } else {
                timestamp * 1000
              }
            } else {
              null
            }
          } else {
            timestamp * 1000
          }
        case DSSTypes.GEOPOINT => throw new UnsupportedOperationException("GEOPOINT columns are not supported on Spark")
        case DSSTypes.GEOMETRY => throw new UnsupportedOperationException("GEOMETRY columns are not supported on Spark")
        // The text must be a JSON array. Malformed JSON, or an element of the wrong JSON kind
        // (which raises ClassCastException in the element conversion), makes the whole cell null
        // rather than failing the row.
        case DSSTypes.ARRAY => try {
          dkuToSparkInternalArray(new JSONArray(v), colSchema)
        } catch {
          case _ : JSONException => null
          case _ : ClassCastException => null
        }
        // MAP and OBJECT both start from a JSON object. The column type then decides whether it
        // becomes a keyed Map or a positional InternalRow.
        case DSSTypes.MAP | DSSTypes.OBJECT => try {
          dkuToSparkInternalObj(new JSONObject(v), colSchema)
        } catch {
          case _ : JSONException => null
          case _ : ClassCastException => null
        }
        case _ =>
          // STRING, and any type not matched above, is passed through as UTF8String, including the
          // empty string.
          UTF8String.fromString(v)
      }
    }
  }

  /**
   * Same parsing and null rules as dkuStringToSparkInternal, but it returns external Row-level
   * objects: java.sql.Timestamp for DATE, java.sql.Date for DATEONLY, Timestamp or LocalDateTime
   * for DATETIMENOTZ, and the plain String for text. Nested types go through dkuToSparkArray and
   * dkuToSparkObj.
   */
  def dkuToSpark(v: String, colSchema : SchemaColumn): Any = {
    import com.daltetra.dip.datasets.{Type => DSSTypes}
    if (v == null) {
      null
    } else if (v.isEmpty && (colSchema.getType != DSSTypes.STRING)) {
      null // empty strings are null for all non-string types (including dates)
    } else {
      colSchema.getType match {
        case DSSTypes.BOOLEAN => booleanMeaning.parse(v)
        case DSSTypes.TINYINT => try {
          v.toByte // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.SMALLINT => try {
          v.toShort // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.INT => try {
          v.toInt // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.BIGINT => try {
          v.toLong // return type is numeric
        } catch {
          case _ : NumberFormatException => null
        }
        case DSSTypes.FLOAT => try {
          v.toFloat // return type is numeric
        } catch {
          case _ : NumberFormatException => Float.NaN
        }
        case DSSTypes.DOUBLE => try {
          v.toDouble // return type is numeric
        } catch {
          case _ : NumberFormatException => Double.NaN
        }
        case DSSTypes.DATE =>
          val timestamp = dateMeaning.msSinceEpoch(v)
          if (timestamp == Long.MaxValue) {
            null
          } else {
            new Timestamp(timestamp)  // in millis since UTC
          }
        case DSSTypes.DATEONLY =>
          val timestamp = dateOnlyMeaning.msSinceEpoch(v)
          if (timestamp == Long.MaxValue) {
            null
          } else {
            new java.sql.Date(timestamp) // in millis since UTC
          }
        case DSSTypes.DATETIMENOTZ =>
          // The branch is chosen by the resolved Spark type, not by the input text. TimestampType
          // needs a Timestamp, with a retry through the date parser. The NTZ type needs a
          // LocalDateTime and has no retry.
          if (datetimeNoTzDataType == TimestampType) {
            val timestamp = datetimeNoTzMeaning.msSinceEpoch(v)
            if (timestamp == Long.MaxValue) {
              // Handle input date which was parsed as a date by date parsing, but was expected to
              // be a datetime
              val timestamp = dateMeaning.msSinceEpoch(v)
              if (timestamp == Long.MaxValue) {
                null
              } else {
                new Timestamp(timestamp)
              }
            } else {
              new Timestamp(timestamp)
            }
          } else {
            // in millis since epoch without TZ
            val timestamp = datetimeNoTzMeaning.msSinceEpoch(v)
            if (timestamp == Long.MaxValue)
              null
            else
              // floorDiv and floorMod keep the nanosecond part non-negative. Example: -1 ms gives
              // second -1 with 999000000 nanos, one millisecond before the epoch, whereas plain /
              // and % would give a negative nano value that ofEpochSecond rejects.
              LocalDateTime.ofEpochSecond(Math.floorDiv(timestamp, 1000L), (Math.floorMod(timestamp, 1000L) * 1000000).toInt, ZoneOffset.UTC)
          }
        case DSSTypes.GEOPOINT => throw new UnsupportedOperationException("GEOPOINT columns are not supported on Spark")
        case DSSTypes.GEOMETRY => throw new UnsupportedOperationException("GEOMETRY columns are not supported on Spark")
        case DSSTypes.ARRAY => try {
          dkuToSparkArray(new JSONArray(v), colSchema)
        } catch {
          case _ : JSONException => null
          case _ : ClassCastException => null
        }
        case DSSTypes.MAP | DSSTypes.OBJECT => try {
          dkuToSparkObj(new JSONObject(v), colSchema)
        } catch {
          case _ : JSONException => null
          case _ : ClassCastException => null
        }
        case _ => v
      }
    }
  }

  // JSONObject.NULL equals null, so it is treated like a missing value
  def dkuToSparkArray(a: JSONArray, colSchema : SchemaColumn): Any = {
    // Each element is read with opt(i) and converted with the arrayContent column. The for/yield
    // over a Range returns an IndexedSeq in element order. JSON null elements become null entries.
    if (a != null && !a.equals(null)) {
      for (i <- 0 until a.length()) yield dkuToSparkObj(a.opt(i), colSchema.arrayContent)
    } else null
  }

  def dkuToSparkInternalArray(a: JSONArray, colSchema : SchemaColumn): Any = {
    // Same walk as dkuToSparkArray, but each element goes through the internal-value converter.
    if (a != null && !a.equals(null)) {
      for (i <- 0 until a.length()) yield dkuToSparkInternalObj(a.opt(i), colSchema.arrayContent)
    } else null
  }

  /**
   * Converts a value already decoded by org.json. Numbers are narrowed through Number methods, so
   * 300 in a TINYINT column becomes byteValue 44 (300 - 256). Date kinds must be JSON strings and
   * reuse the string parser. OBJECT follows the schema's field order, and a key absent from the
   * JSON gives a null field. A value of the wrong JSON kind raises ClassCastException, which the
   * string-level callers turn into a null cell.
   */
  def dkuToSparkObj(o: Object, colSchema : SchemaColumn): Any = {
    if (o != null && !o.equals(null)) {
      import scala.collection.JavaConverters._
      import com.daltetra.dip.datasets.{Type => DSSTypes}
      colSchema.getType match {
        case DSSTypes.BOOLEAN => o.asInstanceOf[Boolean]
        case DSSTypes.TINYINT => o.asInstanceOf[Number].byteValue
        case DSSTypes.SMALLINT => o.asInstanceOf[Number].shortValue
        case DSSTypes.INT => o.asInstanceOf[Number].intValue
        case DSSTypes.BIGINT => o.asInstanceOf[Number].longValue
        case DSSTypes.FLOAT => o.asInstanceOf[Number].floatValue
        case DSSTypes.DOUBLE => o.asInstanceOf[Number].doubleValue
        case DSSTypes.DATE | DSSTypes.DATEONLY | DSSTypes.DATETIMENOTZ => dkuToSpark(o.asInstanceOf[String], colSchema)
        case DSSTypes.GEOPOINT => throw new UnsupportedOperationException("GEOPOINT columns are not supported on Spark")
        case DSSTypes.GEOMETRY => throw new UnsupportedOperationException("GEOMETRY columns are not supported on Spark")
        case DSSTypes.ARRAY => dkuToSparkArray(o.asInstanceOf[JSONArray], colSchema)
        case DSSTypes.MAP =>
          val jObj = o.asInstanceOf[JSONObject]
          // Each key maps to its value converted with mapValues. The Map's iteration order need
          // not match the JSON text.
          jObj.keys().asScala.map { case k: String => (k, dkuToSparkObj(jObj.opt(k), colSchema.mapValues)) }.toMap
        case DSSTypes.OBJECT =>
          val jObj = o.asInstanceOf[JSONObject]
          val seq = for (sc <- colSchema.objectFields.asScala) yield dkuToSparkObj(jObj.opt(sc.getName), sc)
          org.apache.spark.sql.Row.fromSeq(seq.toSeq)
        // STRING and unmatched types take toString, so a JSON number in a string column becomes
        // its text, such as "12".
        case _ => o.toString
      }
    } else null
  }

  /**
   * Internal-value twin of dkuToSparkObj. Map keys and text become UTF8String, objects become
   * InternalRow, and date kinds become microseconds or day counts via dkuStringToSparkInternal.
   */
  def dkuToSparkInternalObj(o: Object, colSchema : SchemaColumn): Any = {
    if (o != null && !o.equals(null)) {
      import scala.collection.JavaConverters._
      import com.daltetra.dip.datasets.{Type => DSSTypes}
      colSchema.getType match {
        case DSSTypes.BOOLEAN => o.asInstanceOf[Boolean]
        case DSSTypes.TINYINT => o.asInstanceOf[Number].byteValue
        case DSSTypes.SMALLINT => o.asInstanceOf[Number].shortValue
        case DSSTypes.INT => o.asInstanceOf[Number].intValue
        case DSSTypes.BIGINT => o.asInstanceOf[Number].longValue
        case DSSTypes.FLOAT => o.asInstanceOf[Number].floatValue
        case DSSTypes.DOUBLE => o.asInstanceOf[Number].doubleValue
        case DSSTypes.DATE | DSSTypes.DATEONLY | DSSTypes.DATETIMENOTZ => dkuStringToSparkInternal(o.asInstanceOf[String], colSchema)
        case DSSTypes.GEOPOINT => throw new UnsupportedOperationException("GEOPOINT columns are not supported on Spark")
        case DSSTypes.GEOMETRY => throw new UnsupportedOperationException("GEOMETRY columns are not supported on Spark")
        case DSSTypes.ARRAY => dkuToSparkInternalArray(o.asInstanceOf[JSONArray], colSchema)
        case DSSTypes.MAP =>
          val jObj = o.asInstanceOf[JSONObject]
          jObj.keys().asScala.map { case k: String => (UTF8String.fromString(k), dkuToSparkInternalObj(jObj.opt(k), colSchema.mapValues)) }.toMap
        case DSSTypes.OBJECT =>
          val jObj = o.asInstanceOf[JSONObject]
          val seq = for (sc <- colSchema.objectFields.asScala) yield dkuToSparkInternalObj(jObj.opt(sc.getName), sc)
          org.apache.spark.sql.catalyst.InternalRow.fromSeq(seq.toSeq)
        case _ => UTF8String.fromString(o.toString)
      }
    } else null
  }

  /**
   * One parser instance per thread. The getter creates it on the first call in each thread and
   * returns that same instance afterwards, so no instance is shared between threads.
   */
  private lazy val _booleanMeaning = new ThreadLocal[com.daltetra.dip.shaker.types.Boolean]()
  protected def booleanMeaning = {
    if (_booleanMeaning.get() == null) {
      _booleanMeaning.set(new com.daltetra.dip.shaker.types.Boolean())
    }
    _booleanMeaning.get()
  }

  /**
   * Same per-thread pattern for the DATE parser used by both value converters.
   */
  private lazy val _dateMeaning = new ThreadLocal[Date]()
  protected def dateMeaning = {
    if (_dateMeaning.get() == null) {
      _dateMeaning.set(new Date())
    }
    _dateMeaning.get()
  }

  /**
   * Same per-thread pattern for the DATEONLY parser.
   */
  private lazy val _dateOnlyMeaning = new ThreadLocal[DateOnly]()
  protected def dateOnlyMeaning = {
    if (_dateOnlyMeaning.get() == null) {
      _dateOnlyMeaning.set(new DateOnly())
    }
    _dateOnlyMeaning.get()
  }

  /**
   * Same per-thread pattern for the DATETIMENOTZ parser.
   */
  private lazy val _datetimeNoTzMeaning = new ThreadLocal[DatetimeNoTz]()
  protected def datetimeNoTzMeaning = {
    if (_datetimeNoTzMeaning.get() == null) {
      _datetimeNoTzMeaning.set(new DatetimeNoTz())
    }
    _datetimeNoTzMeaning.get()
  }

  /**
   * Reverse of dkuToSpark(SchemaColumn). TimestampType is tested first, so it always maps to DATE.
   * This includes the case where datetimeNoTzDataType fell back to TimestampType, in which no
   * Spark type maps back to DATETIMENOTZ. Any DecimalType becomes DOUBLE, and types not listed,
   * such as binary, become STRING.
   */
  def sparkToDku(f : StructField) : SchemaColumn = {
    import com.daltetra.dip.datasets.{Type => DSSTypes}
    if (f.dataType == TimestampType)
      new SchemaColumn(f.name, DSSTypes.DATE)
    else if (f.dataType == datetimeNoTzDataType)
      new SchemaColumn(f.name, DSSTypes.DATETIMENOTZ)
    else f.dataType match {
      case BooleanType => new SchemaColumn(f.name, DSSTypes.BOOLEAN)
      case ByteType => new SchemaColumn(f.name, DSSTypes.TINYINT)
      case ShortType => new SchemaColumn(f.name, DSSTypes.SMALLINT)
      case IntegerType => new SchemaColumn(f.name, DSSTypes.INT)
      case LongType => new SchemaColumn(f.name, DSSTypes.BIGINT)
      case FloatType => new SchemaColumn(f.name, DSSTypes.FLOAT)
      case _: DecimalType => new SchemaColumn(f.name, DSSTypes.DOUBLE)
      case DoubleType => new SchemaColumn(f.name, DSSTypes.DOUBLE)
      case TimestampType => new SchemaColumn(f.name, DSSTypes.DATE)
      case DateType => new SchemaColumn(f.name, DSSTypes.DATEONLY)
      case t : ArrayType =>
        val outerType = new SchemaColumn(f.name, DSSTypes.ARRAY)

        // The nested column gets the placeholder name "_arraycontent_". Only its type matters to
        // the converters above.
        val innerType = sparkToDku(StructField("_arraycontent_", t.elementType))
        outerType.arrayContent = innerType
        outerType

      case map : MapType =>
        // A non-string key type fails with IllegalArgumentException from require, before any
        // column is built.
        require(map.keyType == StringType, "map with non-string keys not supported")
        val outerType = new SchemaColumn(f.name, DSSTypes.MAP)
        val keyType = sparkToDku(StructField("_mapkeys_", map.keyType))
        val valueType = sparkToDku(StructField("_mapvalues_", map.valueType))
        outerType.mapKeys = keyType
        outerType.mapValues = valueType
        outerType

      case st : StructType =>
        val outerType = new SchemaColumn(f.name, DSSTypes.OBJECT)
        import scala.collection.JavaConverters._
        // Fields are converted in struct order, matching the positional conversions of OBJECT
        // values.
        val fields = st.fields.map(sparkToDku(_)).toList.asJava
        outerType.objectFields = fields
        outerType

      case _ => new SchemaColumn(f.name, DSSTypes.STRING)
    }
  }

  /**
   * Renders one Row cell as text. Timestamps are formatted from epoch milliseconds. A no-timezone
   * value is read as a LocalDateTime pinned to UTC before formatting. A DateType cell written to a
   * DATE column gets T00:00:00.000Z appended to its text. Arrays, maps and structs become JSON
   * text. Other types use toString, keeping null as null.
   */
  def sparkToDku(row : org.apache.spark.sql.Row, colIdx : Int, colType : DataType, dsType: Type): String = {
    import com.daltetra.dip.datasets.{Type => DSSTypes}
    colType match {
      case BooleanType => if(row.getBoolean(colIdx)) "true" else "false"
      case TimestampType => DKUtils.isoFormatReadableByDateFormat(row.getAs[Timestamp](colIdx).getTime)
      case x if x == datetimeNoTzDataType =>
        DKUtils.isoFormatReadableByDatetimeNoTzFormat(row.getAs[ChronoLocalDateTime[_]](colIdx).toInstant(ZoneOffset.UTC).toEpochMilli)
      case DateType =>
        if (dsType == DSSTypes.DATE)
          row.getAs[java.sql.Date](colIdx).toString + "T00:00:00.000Z"
        else
          row.getAs[java.sql.Date](colIdx).toString
      case ArrayType(_,_) => sparkToDkuObj(row.get(colIdx)).toString
      case MapType(_,_,_) => sparkToDkuObj(row.get(colIdx)).toString
      case StructType(_) => sparkToDkuObj(row.get(colIdx)).toString
      case _ => Option(row(colIdx)).map(_.toString).orNull
    }
  }

  /**
   * Variant for a bare value. A null boolean becomes "false". For the no-timezone type it accepts
   * Timestamp, epoch milliseconds as Long, LocalDateTime or null, and falls back to toString
   * otherwise.
   */
  def sparkToDku(x: Any, colType : DataType): String = {
    colType match {
      case BooleanType => if(x != null && x.asInstanceOf[Boolean]) "true" else "false"
      case TimestampType => if (x == null) null else DKUtils.isoFormatReadableByDateFormat(x.asInstanceOf[Timestamp].getTime)
      case t if t == datetimeNoTzDataType => x match {
        case dt: Timestamp => DKUtils.isoFormatReadableByDatetimeNoTzFormat(dt.getTime);
        case dt: Long => DKUtils.isoFormatReadableByDatetimeNoTzFormat(dt);
        case dt: LocalDateTime => DKUtils.isoFormatReadableByDatetimeNoTzFormat(dt.toInstant(ZoneOffset.UTC).toEpochMilli)
        case null => null
        case _ => x.toString
      }
      case DateType => if (x == null) null else x.asInstanceOf[java.sql.Date].toString
      // A null nested value becomes JSONObject.NULL, whose toString is the text "null" rather than
      // a null string.
      case ArrayType(_,_) => sparkToDkuObj(x).toString
      case MapType(_,_,_) => sparkToDkuObj(x).toString
      case StructType(_) => sparkToDkuObj(x).toString
      case _ => Option(x).map(_.toString).orNull
    }
  }

  /**
   * Recursively builds org.json values. Null becomes JSONObject.NULL, Seq becomes JSONArray, Map
   * becomes JSONObject with stringified keys, and Row becomes JSONObject keyed by its schema's
   * field names. Boolean is matched before Number. Everything else, such as Timestamp or
   * UTF8String, becomes its toString.
   */
  def sparkToDkuObj(v : Any) : Any = {
    v match {
      case null => JSONObject.NULL
      case b : Boolean => b
      case n : Number => n
      case s : scala.collection.Seq[_] => {
        val result = new JSONArray()
        s.foreach(v => result.put(sparkToDkuObj(v)))
        result
      }
      case m : scala.collection.Map[_,_] => {
        val result = new JSONObject()
        m.foreach { case(k,v) => result.put(k.toString, sparkToDkuObj(v))}
        result
      }
      case r : org.apache.spark.sql.Row => {
        val schema = r.schema
        val result = new JSONObject()
        for (i <- 0 until r.length) {
          result.put(schema.apply(i).name, sparkToDkuObj(r.get(i)))
        }
        result
      }
      case _ => v.toString
    }
  }

  /**
   * With null names it returns every column in schema order. Otherwise it returns the requested
   * columns in the requested order, keeping duplicates. A null schema or an unknown name fails
   * with IllegalArgumentException from require.
   */
  def getSchemaColumns(schema: Schema, columnNames: List[String]): List[SchemaColumn] = {
    import scala.collection.JavaConverters._

    require(schema != null, "Dataset has no schema")
    if (columnNames == null) {
      // no column selection was specified so use the whole schema instead
      schema.getColumns.asScala.toList
    } else {
      // use column selection
      columnNames.map { c =>
        val col = schema.getColumn(c)
        require(col != null, s"Dataset schema does not contain required column $c")
        col
      }
    }
  }

  /**
   * Java-serializes one object into f, replacing any existing content. The file stream is closed
   * even when writing throws.
   */
  def objToFile(f : File, obj : Serializable) = {
    val fos = new java.io.FileOutputStream(f)
    try {
      new java.io.ObjectOutputStream(fos).writeObject(obj);
    } finally {
      fos.close()
    }
  }

  /**
   * Reads one object, resolving its classes through this class's loader. The cast to T is erased,
   * so a wrong type only fails where the result is used. The file stream is always closed.
   */
  def objFromFile[T](f : File, klass : Class[T]) = {
    val fis = new java.io.FileInputStream(f)
    try {
      new ClassLoaderObjectInputStream(getClass.getClassLoader, fis).readObject().asInstanceOf[T]
    } finally {
      fis.close()
    }
  }

  /**
   * Logs the target, then gives op a UTF-8 writer that replaces the file's content. The writer is
   * closed even if op throws.
   */
  def printToFile(f: File)(op: PrintWriter => Unit) {
    Logger.getLogger("dku").info(s"Writing to file : $f")
    val p = new PrintWriter(f, "UTF-8")
    try { op(p) } finally { p.close() }
  }
}

package spark {
  /**
   * App whose body runs inside delayedInit. On success it runs cleanup and then exit(0). On any
   * Throwable it tries cleanup (a cleanup failure is only logged), stores the error through
   * remoterun, and calls exit(1).
   */
  trait SuicidalApp extends App {
    /**
     * Lazy and overridable. When false, exit only logs the status and the JVM keeps running.
     */
    protected lazy val exitWhenDone = true
    protected val logger: org.apache.log4j.Logger
    /**
     * With exitWhenDone true, System.exit does not return, so the warning is logged only when
     * exiting is disabled.
     */
    protected def exit(status: Int) {
      if (exitWhenDone) System.exit(status)
      logger.warn("Not exiting with status: " + status)
    }
    def cleanup() {}

    private def serializeAndExit(t: Throwable) { com.daltetra.dip.remoterun.storeError(t); exit(1) }

    override def delayedInit(body: => Unit) {
      super.delayedInit {
        // failed keeps the success path from running cleanup a second time after the catch has
        // already done so.
        var failed = false
        try {
          body
        } catch {
          case t: Throwable =>
            failed = true
            try {
              logger.info("Cleaning up.")
              cleanup()
            } catch {
              case t: Throwable =>
                logger.error("Failed to cleanup jobs due to error.")
            }
            serializeAndExit(t)
        }

        // A Throwable from cleanup or exit on the success path is handled like a body failure: the
        // error is stored and status 1 is used.
        if (!failed) try {
          logger.info("Cleaning up.")
          cleanup()
          exit(0)
        } catch {
          case t: Throwable =>
            serializeAndExit(t)
        }
      }
    }
  }

  /**
   * Defers the exit decision to remoterun.exitWhenDone for the current context. When that is true,
   * the context is stopped before the parent exit. When it is false, a zero status returns quietly
   * and leaves the context running, while a non-zero status still reaches the parent exit.
   */
  trait SparkSuicidalApp extends SuicidalApp {
    /**
     * getOrCreate returns the active context, creating one from the default configuration if none
     * exists.
     */
    def sparkContext: SparkContext = SparkContext.getOrCreate()
    override protected def exit(status: Int): Unit = {
      if (com.daltetra.dip.remoterun.exitWhenDone(sparkContext)) {
        sparkContext.stop()
        super.exit(status)
      } else if (status != 0) {
        super.exit(status)
      }
    }
  }
}
