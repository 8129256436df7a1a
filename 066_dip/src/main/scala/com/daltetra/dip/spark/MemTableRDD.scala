/*
 * Exposes an in-memory MemTable to Spark as a one-partition RDD, mapping each row to T with a
 * function that also gets the ColumnFactory. The default mapping yields column-name-to-value maps,
 * while createDataFrame maps rows to Spark SQL Rows under a string-only schema.
 */
package com.daltetra.dip.spark

import org.apache.spark.Partition
import org.apache.spark.SparkContext
import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import com.daltetra.dip.datalayer._
import scala.collection.JavaConverters._
import com.daltetra.dip.datalayer.memimpl.MemTable
import scala.reflect.ClassTag
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StringType

class MemTableRDD[T](sc: SparkContext, mt: MemTable, 
    mapRow: (ColumnFactory, Row) => T = MemTableRDD.mapRowToStringMap _
    )(implicit ct: ClassTag[T]) extends RDD[T](sc, Nil) {

    // The whole table is served as a single partition
    override def getPartitions: Array[Partition] = {
      Array(new MemTablePartition(0))
    }
    
    /**
     * Ignores split because partition 0 is the only one; each call starts a new MemTableIterator,
     * so every recomputation rereads mt.
     */
    override def compute(split: Partition, context: TaskContext): Iterator[T] = {
      new MemTableIterator(mapRow, mt)
    }
}

object MemTableRDD extends Serializable {
    /**
     * Identity mapping that yields the table's own rows.
     */
    def rowIterator(mt: MemTable) = new MemTableIterator(mapRow = {(cf: ColumnFactory,row: Row) => row}, mt = mt)
 
    /**
     * Duplicate column names collapse in toMap, and the later column wins.
     */
    def mapRowToStringMap(cf: ColumnFactory, row: Row) : Map[String, String] = {
      cf.columns.asScala.map{ c =>
        c.getName -> row.get(c)
      }.toMap
    }
    
    def createDataFrame(mt: MemTable, sqlContext: SQLContext) = {
      // Row values follow cf.columns order.
      val rowRDD = new MemTableRDD(sqlContext.sparkContext, mt, {(cf: ColumnFactory,row: Row) =>
        org.apache.spark.sql.Row.fromSeq(cf.columns.asScala.map{ cd => 
          row.get(cd)
        }.toSeq)
      })
      val structType = StructType(mt.columns.asScala.values.map{c =>
        // TODO: handle data types, all columns are typed as strings for now
        StructField(c.getName, StringType)
      }.toList)
      sqlContext.createDataFrame(rowRDD, structType)
    }
}
