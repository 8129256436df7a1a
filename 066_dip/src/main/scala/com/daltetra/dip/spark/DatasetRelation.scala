/*
 * Exposes a stored dataset to Spark SQL as a relation whose schema is converted from the dataset's
 * stored schema when the relation is constructed. On each scan it picks a read path from the
 * dataset type and backend compatibility checks: unfiltered HDFS parquet is read directly by
 * Spark, other compatible HDFS formats and S3, GCS or Azure go through Hadoop RDDs, and everything
 * else goes through a remote RDD. Any scan failure is logged and rethrown.
 */
package com.daltetra.dip.spark

import org.apache.log4j.Logger
import org.apache.spark.sql.SQLContext
import scala.collection.JavaConverters._
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.types.StructType
import com.daltetra.dip.coremodel.Dataset
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.sources.PrunedScan
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler
import com.daltetra.dip.datasets.fs.S3DatasetHandler
import com.daltetra.dip.datasets.fs.GCSDatasetHandler
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler
import com.daltetra.dip.input.DatasetHandlerFactory
import com.daltetra.dip.security.DSSAuthCtx

/**
 * Null partitions or filterExpression are passed through unchanged to the readers below.
 * sqlContext and apiTicket sit in a second parameter list, so they are left out of the case class
 * equality, and being transient they are not serialized with the relation.
 */
case class DatasetRelation(
        dataset: Dataset, 
        partitions: List[String] = null, 
        filterExpression: String = null)
   (@transient val sqlContext: SQLContext, @transient val apiTicket: String)
    extends BaseRelation with PrunedScan {

  val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)
  val dsSchemaColumns = dsSchema.getColumns.asScala.toList
  /**
   * This converted schema is what Spark sees, while dsSchemaColumns keeps the stored column order
   * that the row extractors below use to place values.
   */
  override val schema : StructType = dkuToSpark(dsSchemaColumns)

  private val logger = Logger.getLogger("dku.spark.context")

  override def buildScan(requiredColumns: Array[String]): RDD[Row] = {
    try {
      // The direct parquet path is taken only when filterExpression is null. A filtered parquet
      // dataset falls through to the next branch, where extractRows receives the filter.
      val rdd : RDD[Row] = if (dataset.getType == "HDFS" && StorageBackendsSupport.isHDFSDatasetCompatible(dataset)._1 && StdDaltetraSparkContext.isParquetDataset(dataset) && filterExpression == null) {
        // Unfiltered parquet on HDFS: read the files directly with Spark
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSDatasetHandler]
        val paths = HDFSDatasetRDD.listDirectories(dsh, partitions)
        // Keeps only the requested columns, in the requested order, which PrunedScan expects.
        // schema.apply throws if a name is absent.
        val filteredSchema = new StructType(requiredColumns.map(c => schema.apply(c)))
        val df = sqlContext.read.schema(filteredSchema).parquet(paths:_*)
        return df.rdd;
      } else if (dataset.getType == "HDFS" && StorageBackendsSupport.isHDFSDatasetCompatible(dataset)._1 && HadoopFormatsSupport.getUniversalFormatReadUsability(dataset, null)._1) {
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[HDFSDatasetHandler]
        val hadoopRDD = HDFSDatasetRDD.getHadoopRDD(dsh, sqlContext.sparkContext, partitions)
        hadoopRDD.mapPartitions(HDFSDatasetRDD.extractRows(requiredColumns.toList, dsSchemaColumns, filterExpression))
      } else if (dataset.getType == "S3" && StorageBackendsSupport.isS3DatasetCompatible(dataset, DSSAuthCtx.newNone(), false)._1) {
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[S3DatasetHandler]
        val hadoopRDD = HDFSDatasetRDD.getHadoopRDDForHDFSable(dsh, sqlContext.sparkContext, partitions)
        hadoopRDD.mapPartitions(HDFSDatasetRDD.extractRows(requiredColumns.toList, dsSchemaColumns, filterExpression))
      } else if (dataset.getType == "GCS" && StorageBackendsSupport.isGCSDatasetCompatible(dataset, DSSAuthCtx.newNone(), false)._1) {
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[GCSDatasetHandler]
        val hadoopRDD = HDFSDatasetRDD.getHadoopRDDForHDFSable(dsh, sqlContext.sparkContext, partitions)
        hadoopRDD.mapPartitions(HDFSDatasetRDD.extractRows(requiredColumns.toList, dsSchemaColumns, filterExpression))        
      } else if (dataset.getType == "Azure" && StorageBackendsSupport.isAzureDatasetCompatible(dataset, DSSAuthCtx.newNone(), false)._1) {
        val dsh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset).asInstanceOf[AzureBlobDatasetHandler]
        val hadoopRDD = HDFSDatasetRDD.getHadoopRDDForHDFSable(dsh, sqlContext.sparkContext, partitions)
        hadoopRDD.mapPartitions(HDFSDatasetRDD.extractRows(requiredColumns.toList, dsSchemaColumns, filterExpression))
      } else {
        // This is the fallback for any other dataset type or an incompatible backend, and it is
        // the only place apiTicket is used.
        val remoteRDD = new RemoteDatasetRDD(sqlContext.sparkContext, dataset, partitions, requiredColumns.toList, filterExpression, null: String, apiTicket)
        remoteRDD.mapPartitions(RemoteDatasetRDD.extractRows(requiredColumns.toList, dsSchemaColumns))
      }
      rdd
    } catch {
      // Catching Throwable only to log it, then rethrowing, means callers still receive the
      // original error.
      case t : Throwable => {
        logger.error("Failed building relation", t)
        throw t
      }
    }
  }

}
