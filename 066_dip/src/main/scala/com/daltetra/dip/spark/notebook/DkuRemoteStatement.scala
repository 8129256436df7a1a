/*
 * Supports statements run from a remote notebook against a Spark session. RowIteratorConsumer
 * copies one page of a DataFrame iterator into an execution response, converting values for
 * display. CTASBreaker turns matching CREATE TABLE ... STORED AS PARQUET AS and CREATE VIEW ... AS
 * statements into a temp-table registration of their select part. DkuAddFiles downloads the files
 * named in a JSON mapping through the API and ships each missing one to executors with
 * SparkContext.addFile.
 */
package com.daltetra.dip.spark.notebook

import java.io.File
import com.daltetra.common.server.SerializedError
import com.daltetra.dip.spark._
import com.daltetra.dip.spark.sparksql.{DkuSparkAddFilesResponse, DkuSparkSQLExecutionResponse}
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient
import com.daltetra.dip.utils.JSON
import com.daltetra.dip.utils.registerTempTableProperly
import org.apache.spark.sql._
import DkuSparkSQLContext._
import com.daltetra.dip.spark.compat._
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils
import org.apache.spark.sql.types.StructType
import com.google.common.collect.Lists
import org.apache.commons.lang.StringUtils
import org.apache.spark.{SparkContext, SparkFiles}
import scala.collection.mutable.ArrayBuffer
import collection.JavaConverters._

trait RowIteratorConsumer {

  /**
   * Takes rows until fetchSize is reached or the iterator ends, then reads hasNext so the caller
   * can fetch the next page from the same iterator. With fetchSize 100 and 250 rows left, a call
   * returns 100 rows and sets hasNext to true.
   */
  def consumeRows(dfSchema: StructType, dfIterator: Iterator[Row], fetchSize: Integer, ret: DkuSparkSQLExecutionResponse) {
    ret.schema.columns.addAll(dfSchema.map(f => sparkToDku(f)).asJava)

    val dfRows = ArrayBuffer[Row]()
    while (dfRows.size < fetchSize && dfIterator.hasNext) {
      dfRows.append(dfIterator.next())
    }

    val dfRowsConverted = dfRows.map { dfRow =>
      dfSchema.indices.map { i =>
        try {
          // we don't need precise schema, since it's mostly for display
          if (dfRow(i) != null)
            sparkToDku(dfRow, i, dfSchema(i).dataType, null)
          else null
        } catch {
          // values that cannot be converted are shown as empty strings
          case _: IllegalArgumentException => ""
        }
      }
    }
    ret.hasNext = dfIterator.hasNext
    ret.rows.addAll(dfRowsConverted.map { r => Lists.newArrayList(r.toList.asJava) }.toList.asJava)
  }
}

case class CTASResponseLine(message:String)

/**
 * Splits CREATE TABLE ... AS / CREATE VIEW ... AS queries so that the select part
 * can be run and registered as a temp table.
 * */
trait CTASBreaker {

  def breakIfCTAS(sql: String, sparkSession: SparkSession): (Option[String], String) = {
    // "never" disables splitting and "always" forces it. Any other value, including the default
    // "auto", splits only when the session lacks Hive support or either metastore client factory
    // property names the DSS catalog factory.
    val breakCTASBehavior = sparkSession.conf.get("spark.dku.break_ctas", "auto")

    val neverBreak = (breakCTASBehavior == "never")
    val alwaysBreak = (breakCTASBehavior == "always")

    val propNames = List("spark.hadoop.hive.metastore.client.factory.class", "spark.hadoop.hive.imetastoreclient.factory.class")
    val isDSSAsMetastore = propNames.exists(sparkSession.conf.get(_, "") == "com.daltetra.hive.metastore.DSSCatalogHiveMetaStoreClientFactory")
    val hasHiveSupport = isHiveContext(sparkSession)

    if (!neverBreak && (alwaysBreak || !hasHiveSupport || isDSSAsMetastore)) {
      // break
    } else {
      return (None, sql)
    }

    // (?si) makes matching case-insensitive and lets . cross newlines. The name lands in group 2
    // when backticked or group 3 when bare, and defaultIfBlank prefers group 2. Example: CREATE
    // TABLE `t` STORED AS PARQUET AS SELECT 1 gives (Some(t), SELECT 1).
    val ctasPattern = ("""^(?si)CREATE\s+TABLE\s+(`(.*)`|(.*))\s+STORED\s+AS\s+PARQUET\s+AS\s+(.*)""" + "$").r
    val cvasPattern = ("""^(?si)CREATE\s+VIEW\s+(`(.*)`|(.*))\s+AS\s+(.*)""" + "$").r

    sql match {
      case ctasPattern(x, quotedTableName, unquotedTableName, selectPart) => (Some(StringUtils.defaultIfBlank(quotedTableName, unquotedTableName)), selectPart)
      case cvasPattern(x, quotedTableName, unquotedTableName, selectPart) => (Some(StringUtils.defaultIfBlank(quotedTableName, unquotedTableName)), selectPart)
      case other => (None, sql)
    }
  }

  /**
   * On a match, the select result is registered under the captured name and a one-row "table
   * created" DataFrame replaces the statement's own output. Otherwise the SQL runs unchanged.
   */
  def breakIfCTASAndRun(sql: String, sparkSession: SparkSession) = {
    breakIfCTAS(sql, sparkSession) match {
      case (Some(tableName), sqlPart) => {
        org.apache.log4j.Logger.getLogger("dip.spark.ctas").info("Found CTAS to execute as registertemptable : " + tableName)
        registerTempTableProperly(sparkSession.sql(sqlPart), tableName)
        sparkSession.createDataFrame(sparkSession.sparkContext.parallelize(List(CTASResponseLine("table created"))))
      }
      case _ => sparkSession.sql(sql)
    }
  }
}

class DkuAddFiles(executionId: String, resourceMapping: String) {

  def doAddFiles(sc: SparkContext): DkuSparkAddFilesResponse = {
    val ret = new DkuSparkAddFilesResponse()
    try {
      // This is lazy, so the ticket is read and the client built only when a file must be
      // downloaded. A missing DKU_API_TICKET then throws inside the per-file try and becomes that
      // key's message.
      lazy val apiClient = {
        import com.daltetra.dip.remoterun.get
        val apiTicket = get("DKU_API_TICKET").get
        new TicketBasedIntercomAPIClient(com.daltetra.dip.spark.StdDaltetraSparkContext.apiURL, com.daltetra.dip.spark.StdDaltetraSparkContext.apiServerCert, apiTicket)
      }

      DkuSparkSQLContext.logger.info("Add files in spark : " + resourceMapping)

      val filesToAdd: Map[String, String] = JSON.parse(resourceMapping, new com.google.gson.reflect.TypeToken[java.util.Map[String, String]]() { }).asScala.toMap

      var sparkFilesDir = new File(SparkFiles.getRootDirectory())
      val sparkFilesOverrideLocation = RemoteRunLocalFilesHelper.getSparkFilesEquivalentLocation()
      if (sparkFilesOverrideLocation != null) {
        DkuSparkSQLContext.logger.info("SPC/E using sparkFilesOverride= " + sparkFilesOverrideLocation)
        // SPC/E with modified path
        sparkFilesDir = new File(sparkFilesOverrideLocation)
      }

      // Presence is checked by bare file name only, so a path whose name already exists in the
      // files directory is reported as already present.
      val filenames = (sparkFilesDir.listFiles()).map(_.getName).toSet
      val filesAdded = filesToAdd.map { case (key, path) =>
        val f = new File(path)
        if (!filenames.contains(f.getName)) {
          // The download goes to a relative __dku_temp_add directory, and addFile receives its
          // absolute path.
          val tempFile = new File("__dku_temp_add", f.getName)
          DkuSparkSQLContext.logger.info("Retrieve " + path + " to " + tempFile.getAbsolutePath)
          try {
            val apiPath = com.daltetra.dip.spark.StdDaltetraSparkContext.apiPath
            val stream = apiClient.postFormToStream(apiPath + "/containers/get-file",
              "executionId", executionId, "fileKind", "FILTERED_PATHS", "path", path)

            FileUtils.copyInputStreamToFile(stream.getContent, tempFile)
            DkuSparkSQLContext.logger.info("Add to executors " + tempFile.getAbsolutePath)
            sc.addFile(tempFile.getAbsolutePath)
            key -> "added"
          } catch {
            // A per-file failure is stored as that key's message, and the remaining files are
            // still processed.
            case t: Throwable => key -> t.getMessage
          }
        } else {
          DkuSparkSQLContext.logger.info("File " + path + " already sent to executors")
          key -> "already present"
        }
      }

      filesAdded.foreach { t => ret.added.put(t._1, t._2) }
    } catch {
      // Failures outside the per-file block, such as a JSON parse error before any entry is added,
      // set the serialized error on the response.
      case t: Throwable => {
        DkuSparkSQLContext.logger.error("Failed to add files", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}
