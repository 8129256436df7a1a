package com.daltetra.dip.spark.notebook

import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.SparkContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** The notebook's Spark SQL statements: a query answered in batches of fetchSize rows, a view created as a temp table */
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

      // A view is created as a temp table, and answered with one line
      val created = new DkuRemoteSparkSQLStatement("default", 10, "CREATE VIEW nums AS SELECT id FROM range(2)").doExecuteSQL(sc)
      assertNull(created.error)
      assertEquals(Seq("message"), created.schema.columns.asScala.map(_.getName))
      assertEquals(Seq("[table created]"), created.rows.asScala.map(_.toString))
      assertEquals(Seq("[0]", "[1]"), new DkuRemoteSparkSQLStatement("default", 10, "SELECT id FROM nums").doExecuteSQL(sc).rows.asScala.map(_.toString))
    } finally {
      sc.stop()
    }
  }
}
