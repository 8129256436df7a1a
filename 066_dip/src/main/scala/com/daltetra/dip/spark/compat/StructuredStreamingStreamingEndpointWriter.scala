package com.daltetra.dip.spark.compat

import java.io.File

import com.daltetra.dip.connections.{ConnectionsDAO, KafkaConnection}
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry
import com.daltetra.dip.streaming.endpoints.kafka.{JSONKafkaFormat, KafkaFormatsFactory, KafkaStreamingEndpointMeta, KafkaStreamingEndpointParams, SingleValueKafkaFormat}
import com.daltetra.dip.streaming.endpoints.kafka.SingleValueKafkaFormat.KeyType
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint
import com.google.gson.JsonObject
import org.apache.kafka.common.serialization.{DoubleSerializer, IntegerSerializer, LongSerializer}
import org.apache.log4j.Logger
import org.apache.spark.sql.streaming.{DataStreamWriter, StreamingQuery}
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StringType}
import org.apache.spark.sql.{Column, DataFrame, Row, functions => F}

import scala.collection.JavaConverters._

/**
 * Writes a streaming dataframe to a streaming endpoint through the Spark sink of its type, with the endpoint's own
 * connection settings (as the driver's exec env holds them). Kafka is the only type with such a sink.
 */
object StructuredStreamingStreamingEndpointWriter {

  private val logger = Logger.getLogger("dku.spark.stream.endpoint")

  def saveStreaming(se: StreamingEndpoint, df: DataFrame, outputMode: String, apiTicket: String, useRaw: Boolean): StreamingQuery = {
    var dsw = se.`type` match {
      case KafkaStreamingEndpointMeta.TYPE => saveStreamingToKafka(se, df, useRaw)
      case _ => throw new UnsupportedOperationException(s"Writing to a streaming endpoint of type ${se.`type`} is not supported from Spark")
    }
    // The session-wide checkpointLocation when set, else one of the endpoint's own in the working directory.
    dsw = if (df.sparkSession.conf.get("spark.sql.streaming.checkpointLocation", "").length == 0) {
      dsw.option("checkpointLocation", "file://" + new File(".", s"_spark_checkpoint_${se.projectKey}.${se.id}").getAbsolutePath())
    } else dsw
    dsw.queryName(s"streamToSE.${se.projectKey}.${se.id}").outputMode(outputMode).start()
  }

  /**
   * Raw frames already hold the sink's columns (key, value, and optionally topic, partition, headers). Otherwise the key
   * and value are made from the rows with the endpoint's formats, as its Kafka serializers write them.
   */
  def saveStreamingToKafka(se: StreamingEndpoint, df: DataFrame, useRaw: Boolean): DataStreamWriter[Row] = {
    val authCtx = DSSAuthCtx.newNone()
    val params = StreamingEndpointsRegistry.getMeta(se).getExpandedParams(authCtx, se.projectKey, se, classOf[KafkaStreamingEndpointParams])
    val connection = ConnectionsDAO.get.getConnection(authCtx, params.connection).asInstanceOf[KafkaConnection]
    val records = if (useRaw) df else df.select(
      kafkaColumn(df, params.keyFormatType, params.keyFormatParams).alias("key"),
      kafkaColumn(df, params.formatType, params.formatParams).alias("value"))
    logger.info(s"Writing stream to Kafka topic ${params.topic} of connection ${params.connection}")
    connection.buildBasicProperties(authCtx, se.projectKey).asScala.foldLeft(records.writeStream.format("kafka").option("topic", params.topic)) {
      case (w, (k, v)) => w.option("kafka." + k, v)
    }
  }

  private def kafkaColumn(df: DataFrame, formatType: String, formatParams: JsonObject): Column = formatType match {
    case "json" =>
      val p = KafkaFormatsFactory.getParamsAs[JSONKafkaFormat.JSONKafkaFormatParams](formatType, formatParams, classOf[JSONKafkaFormat.JSONKafkaFormatParams])
      val names = if (p.columnNames == null || p.columnNames.isEmpty) df.columns.toSeq else df.columns.toSeq.filter(p.columnNames.contains)
      F.to_json(F.struct(names.map(F.col): _*))
    case "single" =>
      val p = KafkaFormatsFactory.getParamsAs[SingleValueKafkaFormat.SingleValueKafkaFormatParams](formatType, formatParams, classOf[SingleValueKafkaFormat.SingleValueKafkaFormatParams])
      if (p.columnName == null || p.columnName.trim.isEmpty) F.lit(null).cast(StringType)
      else {
        val c = F.col(p.columnName)
        p.columnType match {
          case KeyType.STRING => c.cast(StringType)
          case KeyType.BYTEARRAY => F.unbase64(c.cast(StringType))
          case KeyType.LONG => F.udf((v: java.lang.Long) => new LongSerializer().serialize(null, v)).apply(c.cast(LongType))
          case KeyType.INTEGER => F.udf((v: java.lang.Integer) => new IntegerSerializer().serialize(null, v)).apply(c.cast(IntegerType))
          case KeyType.DOUBLE => F.udf((v: java.lang.Double) => new DoubleSerializer().serialize(null, v)).apply(c.cast(DoubleType))
        }
      }
    case _ => throw new UnsupportedOperationException(s"Kafka format $formatType not supported for SS")
  }
}
