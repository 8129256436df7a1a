package com.daltetra.dip.spark

import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.RelationProvider

object DefaultSource {
  val DatasetNameProperty = "name" // Name of the dataset in the Daltetra flow
  val PartitionsProperty = "partitions" // Optional list of partitions to retrieve (comma-separated list)
  val FilterProperty = "filter" // Optional filter expression

  // Runs once, when the companion object is first accessed.
  com.daltetra.dip.utils.initializeApplication()
  private val logger = Logger.getLogger("dku.spark.datasource")
}

class DefaultSource extends RelationProvider {

  val dsc = DaltetraSparkContextBuilder.build()

  /**
   * Creates a new relation for data store in Daltetra given input parameters.
   * Expects 'name' in the parameters. (Optional: 'partitions' and 'filter' in the parameters)
   */
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]) = {
    // Throws NoSuchElementException when 'name' is missing.
    val name =  parameters(DefaultSource.DatasetNameProperty)
    val partitions = parameters.get(DefaultSource.PartitionsProperty) match {
      // No trimming: "a, b" gives " b", and an empty value gives one empty partition name.
      case Some(spec) => spec.split(',').toList
      case None => null
    }
    // A missing filter stays null, which keeps the direct parquet read available.
    val filterExpression = parameters.getOrElse(DefaultSource.FilterProperty, null)
    DefaultSource.logger.info(s"creating relation: dataset=$name partitions=$partitions filter=$filterExpression")
    val dataset = dsc.getDataset(name)
    new DatasetRelation(dataset, partitions, filterExpression)(sqlContext, dsc.apiTicket)
  }
}
