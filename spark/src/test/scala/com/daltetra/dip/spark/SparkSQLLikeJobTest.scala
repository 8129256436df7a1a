package com.daltetra.dip.spark

import java.nio.file.{Files, Path}

import com.daltetra.dip.SparkSQLLikeJob
import com.daltetra.dip.output.Output
import com.daltetra.dss.spark.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** How the SQL jobs save a query's result: schema first when asked, append only for APPEND */
class SparkSQLLikeJobTest {
  @TempDir var dir: Path = _

  object Job extends SparkSQLLikeJob {
    override protected val logger = Logger.getLogger("test")
    override def run(descFilePath: String): SparkContext = ???
    def save(dsc: LocalRecipeContext, ss: SparkSession, sql: String, name: String, writeSchema: Boolean, mode: Output.WriteMode): Unit =
      saveOutputDataset(dsc, ss.sql(sql), name, null, writeSchema, mode)
  }

  @Test def outputsAreSavedWithTheirSchemaAndMode(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val dsc = new LocalRecipeContext(Map(), Seq())
      Job.save(dsc, ss, "SELECT id FROM range(3) WHERE id > 0", "PROJ.a", writeSchema = true, Output.WriteMode.APPEND)
      Job.save(dsc, ss, "SELECT 'x' AS s", "PROJ.b", writeSchema = false, Output.WriteMode.OVERWRITE)
      Job.save(dsc, ss, "SELECT 'y' AS s", "PROJ.c", writeSchema = false, null)

      assertEquals((Seq("1", "2"), null, WriteMode.Append), dsc.saved("PROJ.a"))
      assertEquals(Seq("id"), dsc.schemas("PROJ.a").fieldNames.toSeq)
      assertEquals(WriteMode.Overwrite, dsc.saved("PROJ.b")._3)
      assertEquals(WriteMode.Overwrite, dsc.saved("PROJ.c")._3)
      assertFalse(dsc.schemas.contains("PROJ.b"))
    } finally {
      ss.stop()
    }
  }
}
