/*
 * Plugs a RemoteStreamingSource into Spark's v1 streaming source API. Spark gets the source name
 * and schema from sourceSchema and the Source itself from createSource. Both methods read the
 * endpoint schema as JSON from the "streamingEndpointSchema" option.
 */
package com.daltetra.dip.spark.compat

import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.spark.dkuToSpark
import com.daltetra.dip.utils.JSON
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.streaming.Source
import org.apache.spark.sql.sources.StreamSourceProvider
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SQLContext

/**
  * An adapter from Spark source API v1 to our RemoteStreamingSource
  */
class RemoteStreamingSourceProvider extends StreamSourceProvider with Logging {

    override def sourceSchema(sqlContext: SQLContext, schema: Option[StructType], providerName: String, parameters: Map[String, String]): (String, StructType) = {
        val schema = JSON.parse(parameters("streamingEndpointSchema"), classOf[Schema])
        ("dss", dkuToSpark(schema))
    }

    /**
     * Every option is read with Map.apply, so a missing projectKey, streamingEndpointId, apiTicket
     * or streamingEndpointSchema throws NoSuchElementException. The parsed schema is passed on as
     * the internal Schema type, not converted to Spark's.
     */
    override def createSource(sqlContext: SQLContext, metadataPath: String, schema: Option[StructType], providerName: String, parameters: Map[String, String]): Source = {
        val projectKey = parameters("projectKey")
        val streamingEndpointId = parameters("streamingEndpointId")
        val apiTicket = parameters("apiTicket")
        val schema = JSON.parse(parameters("streamingEndpointSchema"), classOf[Schema])
        new RemoteStreamingSource(projectKey, streamingEndpointId, schema, apiTicket, sqlContext.sparkSession)
    }
}
