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

  /** Date steps that take each row's timezone from a column, where one is unknown, and a substring replaced by a dollar sign */
  @Test def nativeStepsWithRowTimezonesAndLiteralReplacements(): Unit = {
    SparkLocal.configure()
    com.daltetra.dip.utils.initializeApplication()
    ScriptStep.loadClass()
    val csv = dir.resolve("in.csv")
    Files.write(csv, ("day,tz,price\n1969-12-31T23:59:59.250Z,UTC,10 USD\n"
      + "2020-01-01T12:00:00.000Z,Mars/Base,20 USD\n2020-01-01T12:00:00.000Z,Mars/Base,30 USD\n").getBytes("UTF-8"))
    val ss = SparkSession.builder().getOrCreate()
    try {
      val df = ss.read.option("header", "true").csv(csv.toString).coalesce(1)
      val steps = List(
        """{"type":"DateComponentsExtractor","params":{"column":"day","timezone_id":"extract_from_column","timezone_src":"tz","outHourColumn":"hour","outMSColumn":"ms"}}""",
        """{"type":"DateFormatter","params":{"inCol":"day","outCol":"local_hour","format":"HH","lang":"en_US","timezone_id":"extract_from_column","timezone_src":"tz"}}""",
        """{"type":"FindReplace","params":{"appliesTo":"SINGLE_COLUMN","columns":["price"],"matching":"SUBSTRING","normalization":"EXACT","mapping":[{"from":"USD","to":"$"}]}}"""
      ).map(JSON.parse(_, classOf[ScriptStep]))
      val out = new Schema
      Seq("day", "tz", "price", "hour", "ms", "local_hour").foreach(c => out.addColumn(new SchemaColumn(c, Type.STRING)))

      val result = new FullCompiler().apply(ss.sparkContext, ss, df, None, ScriptUtils.getProcessorsFromSteps(steps.asJava).asScala.toList, Map(), out, true, dir.toFile, "__DKU_ANY_PROJECT__")

      // the unknown zone gives no value on either of its rows, and the millisecond of a date before 1970 counts up from its second
      assertEquals(Seq("10 $,23,250,23", "20 $,null,null,null", "30 $,null,null,null"),
        result.select("price", "hour", "ms", "local_hour").collect().map(_.mkString(",")).sorted.toSeq)
    } finally {
      ss.stop()
    }
  }
}
