package com.daltetra.dip.spark.compat

import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Opens a streaming endpoint as a streaming dataframe. The records come from the backend, which
 * reads the endpoint and streams them to RemoteStreamingSource.
 */
object StructuredStreamingReader {
  def getStreamingReader(se: StreamingEndpoint, apiTicket: String): DataFrame = {
    SparkSession.builder().getOrCreate().readStream
      .format(classOf[RemoteStreamingSourceProvider].getName)
      .option("projectKey", se.projectKey)
      .option("streamingEndpointId", se.id)
      .option("apiTicket", apiTicket)
      .option("streamingEndpointSchema", JSON.json(se.schema))
      .load()
  }
}
