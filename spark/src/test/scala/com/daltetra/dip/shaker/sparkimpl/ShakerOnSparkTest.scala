package com.daltetra.dip.shaker.sparkimpl

import java.nio.file.{Files, Path}

import com.daltetra.dip.coremodel.{Schema, SchemaColumn}
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker.model.{ScriptStep, ScriptUtils}
import com.daltetra.dip.spark.SparkLocal
import com.daltetra.dip.utils.JSON
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.JavaConverters._

/** The prepare recipe on Spark: script steps compiled onto the input dataframe */
class ShakerOnSparkTest {
  @TempDir var dir: Path = _

  @Test def nativeStepsRenameAndDropEmptyRows(): Unit = {
    SparkLocal.configure()
    com.daltetra.dip.utils.initializeApplication()
    ScriptStep.loadClass()
    val csv = dir.resolve("in.csv")
    Files.write(csv, "name,city\nann,Paris\nbob,\ncid,Lyon\n".getBytes("UTF-8"))
    val ss = SparkSession.builder().getOrCreate()
    try {
      val df = ss.read.option("header", "true").csv(csv.toString)
      val steps = List(
        """{"type":"ColumnRenamer","params":{"renamings":[{"from":"city","to":"town"}]}}""",
        """{"type":"RemoveRowsOnEmpty","params":{"appliesTo":"SINGLE_COLUMN","columns":["town"],"keep":false}}"""
      ).map(JSON.parse(_, classOf[ScriptStep]))
      val out = new Schema
      out.addColumn(new SchemaColumn("town", Type.STRING))
      out.addColumn(new SchemaColumn("name", Type.STRING))

      val result = new FullCompiler().apply(ss.sparkContext, ss, df, None, ScriptUtils.getProcessorsFromSteps(steps.asJava).asScala.toList, Map(), out, true, dir.toFile, "__DKU_ANY_PROJECT__")

      assertEquals(Seq("town", "name"), result.columns.toSeq)
      assertEquals(Seq("Lyon,cid", "Paris,ann"), result.collect().map(_.mkString(",")).sorted.toSeq)
      assertTrue(new String(Files.readAllBytes(dir.resolve("shaker_native_steps.json")), "UTF-8").contains("\"natives\": [\n    true,\n    true"))
    } finally {
      ss.stop()
    }
  }
}
