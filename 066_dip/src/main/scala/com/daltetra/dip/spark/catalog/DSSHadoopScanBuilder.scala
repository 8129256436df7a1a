/*
 * Collects Spark's column-pruning request and builds a scan over only the required columns. If
 * pruneColumns runs before build, the scan reads the pruned schema, and otherwise it reads the
 * full schema.
 */
package com.daltetra.dip.spark.catalog

import com.daltetra.dip.coremodel.SerializedDataset
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.read.{Scan, ScanBuilder, SupportsPushDownRequiredColumns}
import org.apache.spark.sql.execution.datasources.PartitioningUtils
import org.apache.spark.sql.types.StructType

case class DSSHadoopScanBuilder(
                                   session: SparkSession,
                                   schema: StructType,
                                   dataset: SerializedDataset,
                                   clientFactory: DSSIntercomClientFactory
                               ) extends ScanBuilder with SupportsPushDownRequiredColumns {

    /**
     * Starts as the full schema and is replaced on each pruneColumns call, so the last call wins.
     */
    private var prunedSchema: StructType = schema

    override def pruneColumns(requiredSchema: StructType): Unit = {
        val isCaseSensitive = session.sessionState.conf.caseSensitiveAnalysis
        // keep the columns of the full schema that are required, matching names according to the session's case sensitivity
        val requiredCols = requiredSchema.fields.map(PartitioningUtils.getColName(_, isCaseSensitive)).toSet
        val fields = schema.fields.filter { field =>
            val colName = PartitioningUtils.getColName(field, isCaseSensitive)
            requiredCols.contains(colName)
        }
        // Field order follows the full schema, not the request. With a case-insensitive session, a
        // request for ID and name against a schema of name, id and extra gives name, id, and
        // requested names missing from the schema are dropped.
        prunedSchema = StructType(fields)
    }

    override def build(): Scan = {
        new DSSHadoopScan(prunedSchema, dataset, clientFactory)
    }

}
