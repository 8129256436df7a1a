package com.daltetra.dip.spark.notebook

import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.SparkContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** The notebook's Spark SQL statements: a query answered in batches of fetchSize rows */
class NotebookSparkSQLTest {
  @Test def queryIsServedInBatches(): Unit = {
    SparkLocal.configure()
    com.daltetra.dip.remoterun.getEnvVarsAsJava().put("DKU_API_TICKET", "notebook-ticket")
    val sc = SparkContext.getOrCreate()
    try {
      val sql = "SELECT id, id * 2 AS twice FROM range(5)"
      val first = new DkuRemoteSparkSQLStatement("default", 2, sql).doExecuteSQL(sc)
      assertNull(first.error)
      assertEquals(Seq("id", "twice"), first.schema.columns.asScala.map(_.getName))
      assertEquals(Seq("[0, 0]", "[1, 2]"), first.rows.asScala.map(_.toString))
      assertTrue(first.hasNext)

      val second = new DkuRemoteNextBatch(2, first.statementIdentifier).doNextBatch()
      assertEquals(Seq("[2, 4]", "[3, 6]"), second.rows.asScala.map(_.toString))
      val last = new DkuRemoteNextBatch(2, first.statementIdentifier).doNextBatch()
      assertEquals(Seq("[4, 8]"), last.rows.asScala.map(_.toString))
      assertFalse(last.hasNext)

      assertNotNull(new DkuRemoteSparkSQLStatement("default", 2, "SELECT nope FROM range(1)").doExecuteSQL(sc).error)
    } finally {
      sc.stop()
    }
  }
}
