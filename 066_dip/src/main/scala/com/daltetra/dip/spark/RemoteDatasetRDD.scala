/*
 * Moves dataset rows between a remote server and Spark through HTTP calls made inside Spark tasks.
 * Reading goes through the RemoteDatasetRDD class, whose single partition streams a tab-separated
 * response and turns each record into a list of strings. On task completion it drains the response
 * and asks the server to verify the read. Writing goes through saveToDatasetInternal, which opens
 * a write session and writes the rows as CSV into a pipe. A push thread streams that pipe to the
 * server, a wait thread blocks until the session finishes, and a failure in either thread
 * interrupts the others. extractRows turns string rows into typed Spark Rows.
 */
package com.daltetra.dip.spark

import java.io._
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import com.daltetra.dip.coremodel._
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.dataflow.streaming.DatasetWritingService.SessionId
import com.daltetra.dip.dataflow.streaming.{DatasetWritingService, DatasetWriteRequest}
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser
import com.daltetra.dip.input.stream.InputStreamLineReader
import com.daltetra.dip.output.CSVOutputFormatter
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient
import com.daltetra.dip.utils._
import com.daltetra.dss.shadelib.org.apache.http.entity.InputStreamEntity
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils
import com.daltetra.dss.spark._
import org.apache.log4j.Logger
import org.apache.spark._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.util.TaskCompletionListener

import scala.collection.JavaConverters._

/**
 * The RDD below only ever creates index 0.
 */
case class RemoteDatasetRDDPartition(index: Int) extends Partition {}

object RemoteDatasetRDD extends Serializable {
  private val logger = Logger.getLogger("dku.spark.dataset.remote")

  /**
   * Pairs each cell with its schema column by position and converts it through dkuToSpark. A row
   * with the wrong cell count or a failing conversion is dropped rather than failing the
   * partition. For example, with 3 schema columns a 2-cell row fails the require and yields None.
   */
  def extractRows(columnNames: List[String], schemaColumns: List[SchemaColumn])(rddPartition: Iterator[List[String]]): Iterator[Row] = {
    val nCol = schemaColumns.length
    // Counts failures for this partition as the lazy flatMap is consumed; only the first two
    // failures are logged with their stack trace.
    var failedRows = 0;
    rddPartition.flatMap { dkuRow =>
      try {
        require(dkuRow.length == nCol, s"invalid number of columns in row: ${dkuRow.length} expected $nCol")
        val rowVals = (dkuRow, schemaColumns).zipped.map { (v, t) => dkuToSpark(v, t) }
        Some(Row.fromSeq(rowVals))
      } catch {
        case e: Exception => if (failedRows < 2) { logger.warn(s"Failed to load row", e) }; failedRows += 1; None
      }
    }
  }

  /**
   * Gives the single partition that saveToDatasetInternal demands. With zero partitions it uses
   * repartition(1), since coalesce without a shuffle cannot raise the count. With several it uses
   * coalesce(1), which merges them without a shuffle.
   */
  def resizeToOnePartition(rdd: RDD[List[String]]): RDD[List[String]] = {
    rdd.partitions.length match {
      case 0 => rdd.repartition(1)
      case 1 => rdd
      case n => rdd.coalesce(1)
    }
  }

  /**
   * Takes the name and schema from the Dataset; batchId stays null.
   */
  def saveToDataset(rdd: RDD[List[String]], dataset: Dataset, targetPartition: String = null, writeMode: WriteMode.WriteMode = WriteMode.Overwrite, apiTicket: String) = {
    saveToDatasetInternal(rdd, dataset.getFullName, dataset.getSchema, targetPartition, writeMode, apiTicket = apiTicket)
  }

  def saveToDatasetInternal(rdd: RDD[List[String]], datasetFullName: String, datasetSchema: Schema, targetPartition: String = null, writeMode: WriteMode.WriteMode = WriteMode.Overwrite, batchId: String = null, apiTicket: String) = {
    logger.info(s"Saving RDD to dataset: $datasetFullName, targetPartition=$targetPartition rdd.partitions.length=${rdd.partitions.length}")
    // One partition means the foreachPartition below opens exactly one write session.
    if (rdd.partitions.length != 1) {
      throw new IllegalArgumentException("RDD must contain only 1 partition")
    }

    // copies of the StdDaltetraSparkContext fields, used inside the partition closure
    val apiURL = StdDaltetraSparkContext.apiRemoteURL
    val apiServerCert = StdDaltetraSparkContext.apiServerCert
    val apiPath = StdDaltetraSparkContext.apiPath
    val activityId = StdDaltetraSparkContext.activityId
    val fullName = datasetFullName
    val schema = datasetSchema
    val nCols = schema.getColumns.size
    val schemaJson = JSON.json(schema)

    rdd.foreachPartition { rddPartition =>

      // Built inside the task, so each partition gets its own client authenticated by apiTicket.
      val apiClient = new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)

      val writeRequest = new DatasetWriteRequest()
      writeRequest.fullDatasetName = fullName
      writeRequest.partitionSpec = targetPartition
      writeRequest.activityId = activityId
      writeRequest.dataSchema = JSON.parse(schemaJson, classOf[Schema])
      writeRequest.method = DatasetWriteRequest.Method.STREAM
      // Converts by enum name; valueOf throws if the Scala enumeration has a name the Java enum
      // lacks.
      writeRequest.writeMode = com.daltetra.dip.output.Output.WriteMode.valueOf(writeMode.toString)
      writeRequest.fixedId = batchId

      logger.info("Opening write session")
      // The returned session id keys the push-data and wait-write-session calls.
      val sessionId = apiClient
        .postFormToJSON(s"$apiPath/datasets/init-write-session/", classOf[SessionId], "request", JSON.json(writeRequest))
        .id
      logger.info(s"sessionId=$sessionId")

      // The task thread writes into this pipe and the push thread reads it as the request body. A
      // piped writer blocks once the buffer is full, so the push must run concurrently.
      val pipeIn = new PipedInputStream()
      val pipeOut = new OutputStreamWriter(new PipedOutputStream(pipeIn), UTF_8)

      // push thread
      val enumThread = Thread.currentThread
      // Set by the push thread and read only after pushThread.join(), which makes the write
      // visible to this thread.
      var pushFailed: Throwable = null
      val pushThread = new Thread() {
        override def run() {
          try {
            logger.info("Pushing dataset data, sessionId=" + sessionId)
            // Length -1 marks the body as of unknown length, so the request streams until the pipe
            // reaches end of stream.
            apiClient.postAnyToJSON(s"$apiPath/datasets/push-data/?id=$sessionId", classOf[Void], new InputStreamEntity(pipeIn, -1))
            logger.info("Done pushing dataset data, sessionId=" + sessionId)
          } catch {
            case t: Throwable =>
              pushFailed = t
              logger.error("Error pushing dataset, sessionId=" + sessionId, t)
              enumThread.interrupt()
              throw t
          } finally {
            // After the reader closes, further writes to pipeOut throw, so the task thread fails
            // instead of blocking forever.
            pipeIn.close()
          }
        }
      }

      // wait thread (wait for DSS-side job completion)
      var waitFailed: Throwable = null
      // A result with ok false is turned into an exception. Any failure interrupts both the task
      // thread and the push thread.
      val waitThread = new Thread() {
        override def run() {
          try {
            logger.info("Waiting for push session to complete, sessionId=" + sessionId)
            val result = apiClient.get(s"$apiPath/datasets/wait-write-session/?id=$sessionId", classOf[DatasetWritingService.WriteSessionResult])
            if (result.ok) {
              logger.info("Push session complete, writtenRows=" + result.writtenRows)
            } else {
              throw new Exception(s"Push session failed: " + result.message)
            }
          } catch {
            case t: Throwable =>
              waitFailed = t
              logger.error("Error waiting for push session to complete, sessionId=" + sessionId, t)
              enumThread.interrupt()
              pushThread.interrupt()
              throw t
          }
        }
      }

      // Both helper threads are started before any row is written, so the pipe has a reader from
      // the start.
      try {
        logger.info("Starting wait thread")
        waitThread.start()
        logger.info("Starting push thread")
        pushThread.start()

        logger.info("Enumerating RDD");
        {
          var writtenRecords = 0
          try {
            val sep = ','
            val quote = '"'
            rddPartition.foreach { row =>
              // Interrupted only when a helper fails; this stops writing between rows and clears
              // the flag.
              if (Thread.interrupted()) {
                throw new InterruptedException()
              }

              // A mismatch throws, which closes the pipe through the finally and fails the task.
              require(row.size == nCols, s"Trying to save $nCols columns but RDD contains ${row.size}")

              {
                var first = true
                row.foreach { cell =>
                  if (first) first = false else pipeOut.write(sep)
                  CSVOutputFormatter.appendExcelStyle(pipeOut, cell, sep, quote)
                }
                // The byte is widened to the character code 10, so a newline ends each record.
                pipeOut.write('\n'.toByte)

                writtenRecords += 1;
                if (writtenRecords % 100000 == 0) {
                  logger.info(s"dataset=$fullName written $writtenRecords records")
                }
              }
            }
          } finally {
            // Closing the writer gives the push request its end of stream; without this the push
            // thread would never finish.
            pipeOut.close()
          }
        }

        logger.info("Waiting for push thread to complete")
        // Each failure is rethrown only after its thread has ended, wrapped with the thread's own
        // cause.
        pushThread.join()
        if (pushFailed != null) {
          throw new Exception("Push thread failed", pushFailed)
        }

        logger.info("Waiting for wait thread to complete")
        waitThread.join()
        if (waitFailed != null) {
          throw new Exception("Wait thread failed", waitFailed)
        }

        logger.info("Done saving RDD partition")
      } catch {
        // Interrupts both helpers so they do not outlive the failed task, then rethrows so Spark
        // fails it.
        case t: Throwable =>
          logger.error("Error saving RDD to dataset", t)
          pushThread.interrupt()
          waitThread.interrupt()
          throw t
      }
    }
  }
}

class RemoteDatasetRDD(sc: SparkContext,
                       @transient val dataset: Dataset,
                       partitions: List[String],
                       columnNames: List[String],
                       filterExpression: String,
                       sampling: String,
                       apiTicket: String)
  extends RDD[List[String]](sc, Nil) {

  import RemoteDatasetRDD._

  def this(sc: SparkContext,
           dataset: Dataset,
           partitions: List[String],
           columnNames: List[String],
           filterExpression: String,
           sampling: SamplingParam,
           apiTicket: String) {

    // A null sampling or FULL sampling becomes null, so compute sends an empty sampling argument;
    // any other sampling is sent as JSON.
    this(
      sc, dataset, partitions, columnNames, filterExpression,
      if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL)
        JSON.json(sampling)
      else null,
      apiTicket
    )
  }

  // copies of the StdDaltetraSparkContext fields, used on the executors
  val apiURL = StdDaltetraSparkContext.apiRemoteURL
  val apiServerCert = StdDaltetraSparkContext.apiServerCert
  val apiPath = StdDaltetraSparkContext.apiPath

  /**
   * Read on the driver, because the transient dataset is null after deserialization on an
   * executor.
   */
  val projectKey = dataset.getProjectKey
  val datasetName = dataset.getName

  override def getPartitions: Array[Partition] = {
    // A fixed single partition, which compute checks with assume.
    Array(RemoteDatasetRDDPartition(0))
  }

  override def compute(split: Partition, context: TaskContext): Iterator[List[String]] = {
    assume(split.index == 0)

    val columnsArg = if (columnNames == null) "" else columnNames.mkString(",")
    // Null and Nil both give an empty columns argument, but only Nil sets zeroColumns. For
    // example, Nil makes every record come back as an empty list.
    val zeroColumns = columnNames != null && columnNames.length == 0
    val partitionsArg = if (partitions == null) "" else partitions.mkString(",")
    val filterArg = if (filterExpression == null) "" else filterExpression
    val samplingArg = if (sampling == null) "" else sampling
    logger.info(s"compute: dataset=$projectKey.$datasetName columns=$columnsArg partitions=$partitionsArg filter=$filterArg")

    new Iterator[List[String]] {
      val apiClient = new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)
      // A random id ties this read to the verify-read call made in close().
      val readSessionId = UUID.randomUUID().toString

      val entity = apiClient.postFormToStream(s"$apiPath/datasets/read-data/",
        "projectKey", projectKey,
        "datasetName", datasetName,
        "format", "tsv-excel-noheader",
        "columns", columnsArg,
        "partitions", partitionsArg,
        "filter", filterArg,
        "sampling", samplingArg,
        "readSessionId", readSessionId
      )
      // Runs close() when the task ends, whether or not the iterator was fully consumed.
      context.addTaskCompletionListener(new TaskCompletionListener {
        override def onTaskCompletion(context: TaskContext): Unit = {
          close()
        }
      })

      private[this] val reader = new InputStreamLineReader(entity.getContent, UTF_8)
      private[this] val parser = new RFC4180CSVParser(reader, '\t')
      private[this] val out = new java.util.ArrayList[String]
      // hasNext reads one record ahead into out; consumed marks that next() has taken it, so
      // repeated hasNext calls do not skip records.
      private[this] var consumed = true
      private[this] var eof = false
      private[this] var readRecords = 0;

      override def hasNext: Boolean = {
        if (consumed && !eof) {
          // parser.next fills out and returns false at end of stream.
          eof = !parser.next(out)
          consumed = false
          if (!eof) {
            readRecords += 1
          }
          if (readRecords % 100000 == 0) {
            logger.info(s"dataset=$projectKey.$datasetName: read $readRecords records")
          }
        }
        !eof
      }

      override def next(): List[String] = {
        if (!hasNext) {
          throw new NoSuchElementException("End of stream")
        }
        consumed = true
        // The buffer out is reused, so each record is copied into an immutable list. Empty strings
        // become null, so the cells "a", "" and "c" give List("a", null, "c").
        if (zeroColumns) Nil else {
          def nullify(x: String) = if (x != null && x.length == 0) null else x
          out.asScala.toList.map(nullify)
        }
      }

      // Called through the task completion listener.
      def close() {
        logger.info("closing dataset stream")
        // drain the HTTP entity, then let the server verify the read session
        EntityUtils.consume(entity)
        apiClient.postFormToStringV(s"$apiPath/datasets/verify-read/", "readSessionId", readSessionId)
      }
    }
  }
}
