/*
 * Feeds records from a remote streaming endpoint into Spark Structured Streaming as a Source.
 * Construction posts a read request and starts a daemon thread that reads the response line by
 * line, appending each "record:" payload to an in-memory buffer and advancing the current offset.
 * Spark polls getOffset, fetches a range with getBatch, which slices the buffer relative to the
 * last committed offset and parses the lines as JSON against the converted schema, then calls
 * commit to drop delivered rows. The buffer and both offsets are shared by the reader thread and
 * Spark's calls and are guarded by the instance monitor; stop releases the response entity and the
 * client.
 */
package com.daltetra.dip.spark.compat

import java.io.IOException
import java.nio.charset.StandardCharsets
import scala.collection.mutable.ListBuffer
import org.apache.log4j.Logger
import org.apache.spark.internal.Logging
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import com.daltetra.dip.spark.{StdDaltetraSparkContext, dkuToSpark}
import com.daltetra.dip.rpc._
import com.daltetra.dip.coremodel._
import scala.reflect.runtime.universe
import org.apache.spark.unsafe.types.UTF8String
import com.daltetra.dss.shadelib.com.google.gson.Gson
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils
import com.daltetra.dip.input.stream.InputStreamLineReader
import org.apache.spark.sql.execution.streaming.{LongOffset, Offset, Source}

class RemoteStreamingSource(projectKey: String, streamingEndpointId: String, dssSchema: Schema, apiTicket: String, sparkSession: SparkSession) extends Source with Logging {
  private val sparkSchema: StructType = dkuToSpark(dssSchema)

  private var readThread : Thread = null
  private var apiClient: TicketBasedIntercomAPIClient = null
  private var entity : HttpEntity = null

  private var internalCreateDataFrameMethod : universe.MethodMirror = null

  /**
   * Holds only rows after lastOffsetCommitted, so its length stays equal to currentOffset minus
   * lastOffsetCommitted.
   */
  protected val rows = new ListBuffer[String]()

  // Offset of latest generated row
  protected var currentOffset = new LongOffset(-1)

  // Offset of latest committed row
  protected var lastOffsetCommitted = new LongOffset(-1)

  // Runs after the fields above are initialized; the reader thread it starts needs rows and
  // currentOffset to be set already.
  initialize()

  private def initialize() = {
    this.synchronized {
      // Version strings are compared as strings; below "2.4" the method mirror stays null and
      // getBatch takes the read.json path instead.
      if (sparkSession.version.compareTo("2.4") >= 0) {
        // From Spark 2.4 on, internalCreateDataFrame is looked up and called through reflection
        val sparkSessionClass = sparkSession.getClass
        val mirror = universe.runtimeMirror(sparkSessionClass.getClassLoader)
        val sparkSessionSymbol = mirror.classSymbol(sparkSessionClass)
        val sparkSessionMirror = mirror.reflect(sparkSession)

        val internalCreateDataFrameSymbol = sparkSessionSymbol.toType.member(universe.stringToTermName("internalCreateDataFrame")).asMethod
        internalCreateDataFrameMethod = sparkSessionMirror.reflectMethod(internalCreateDataFrameSymbol)
      }

      val apiPath = StdDaltetraSparkContext.apiPath
      val settings = Map(
        "columns" -> List(),
        "previousState" -> null
      );

      this.apiClient = new TicketBasedIntercomAPIClient(StdDaltetraSparkContext.apiURL, StdDaltetraSparkContext.apiServerCert, apiTicket)
      // The response entity is kept so that stop can release the open stream.
      this.entity = apiClient.postFormToStream(apiPath + "/streaming-endpoints/read-data", "projectKey", projectKey, "name", streamingEndpointId, "settings", new Gson().toJson(settings))
      val reader = new InputStreamLineReader(entity.getContent(), StandardCharsets.UTF_8);

      this.readThread = new Thread(s"RemoteStreamingSource(${StdDaltetraSparkContext.apiURL})") {
        // Daemon status keeps the blocking read from holding the JVM open.
        setDaemon(true)
        override def run(): Unit = {
        while (true) {
          try {
            val line = reader.readLine()
            // A null line marks end of stream: the thread exits, offsets stop advancing, and rows
            // already buffered can still be served.
            if (line == null) {
              logger.warn("Stream closed by backend")
              return
            } else if (line.startsWith("record:")) {
              val record = line.substring("record:".length);
              // Incrementing the offset and appending under the same lock keeps buffer length and
              // offsets in step for getBatch and commit.
              RemoteStreamingSource.this.synchronized {
                currentOffset = currentOffset + 1
                rows.append(record)
              }
            } else if (line.startsWith("state:")) {
              val state = line.substring("state:".length);
            } else {
              logger.warn(s"Incorrect line header: ${line}")
            }
          } catch {
            // An IOException ends the reader, and no further rows arrive.
            case e: IOException =>
              logger.error("Reading from endpoint stream failed", e)
              return;
          }
        }
        }
      }
      this.readThread.start()
    }
  }

  override def schema: StructType = sparkSchema

  /**
   * Offsets start at -1, so the first record gets offset 0, and None is reported until that record
   * arrives.
   */
  override def getOffset: Option[Offset] = this.synchronized {
    if (currentOffset.offset == -1) None else Some(currentOffset)
  }

  override def getBatch(start: Option[Offset], end: Offset): DataFrame = this.synchronized {
    // Find offsets of requested range
    val (startOrdinal, endOrdinal) = offsetObjectsToOffsets(start, end)

    // Internal buffer only holds the batches after lastOffsetCommitted
    val rawList = RemoteStreamingSource.this.synchronized {
      // Buffer index 0 holds offset lastOffsetCommitted + 1; with lastOffsetCommitted 4 and
      // ordinals 5 and 8, this slices buffer indices 0 to 3, exclusive.
      val sliceStart = startOrdinal - lastOffsetCommitted.offset.toInt - 1
      val sliceEnd = endOrdinal - lastOffsetCommitted.offset.toInt - 1
      rows.slice(sliceStart, sliceEnd)
    }

    val rawRDD = RemoteStreamingSource.this.sparkSession.sparkContext.parallelize(rawList.toSeq)

    if (sparkSession.version.compareTo("2.4") >= 0) {
      // Spark 2.4+: wrap the raw JSON lines in a single string column, then parse it
      val internalRDD = rawRDD.map(l => InternalRow(UTF8String.fromString(l)))

      // The RDD of single-string rows is turned into a DataFrame through the reflected method,
      // with one "value" column.
      val df = internalCreateDataFrameMethod(internalRDD, StructType(StructField("value", StringType) :: Nil), true).asInstanceOf[DataFrame]
      // The parsed struct is expanded so that each schema field becomes a top-level column.
      df.select(functions.from_json(functions.col("value"), sparkSchema).alias("_parsed_value"))
        .select(functions.col("_parsed_value.*"))
    } else {
      sparkSession.read
        .schema(sparkSchema)
        .json(rawRDD)
    }
  }

  override def commit(end: Offset) : Unit = {
    this.synchronized {
      val newOffset = commitOffsetToOffset(end)
      // With lastOffsetCommitted 4 and a new offset of 7, offsetDiff is 3, dropping the rows for
      // offsets 5, 6 and 7.
      val offsetDiff = (newOffset.offset - lastOffsetCommitted.offset).toInt

      if (offsetDiff < 0) {
        throw new Exception("Unordered offsets")
      }

      // A zero difference trims nothing, so committing the same offset twice leaves the buffer
      // unchanged.
      rows.trimStart(offsetDiff)
      lastOffsetCommitted = newOffset

    }
  }

  override def stop(): Unit = {
    this.synchronized {
      if (entity != null) {
        logger.info("closing endpoint stream")
        try {
          // Failures here are only logged, so the client below is still closed.
          EntityUtils.consume(entity)
        } catch {
          case e: Exception => 
            logger.warn("Failed to properly consume entity " + e.getMessage)
        }
        // Nulling both references makes a repeated stop call skip the cleanup.
        entity = null
      }
      if (apiClient != null) {
        logger.info("closing endpoint stream client")
        apiClient.close()
        apiClient = null
      }
    }
  }

  override def toString(): String = s"RemoteStreamingSource[projectKey: ${projectKey}, streamingEndpointId: ${streamingEndpointId}]"
  
  /**
   * Being lazy, the logger is created on first use, including by the reader thread started during
   * construction.
   */
  private lazy val logger = Logger.getLogger("dku.spark.stream.remote.source")
}
