package com.daltetra.dip.spark

import java.io.File
import java.nio.file.{Files, Path}

import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.spark.recipe.SparkScalaRecipeExecutor
import com.daltetra.dss.spark.{DaltetraSparkContext, WriteMode}
import org.apache.spark.SparkContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import org.junit.jupiter.api.io.TempDir

/** The Scala recipe on Spark local: user code compiled, run on the flow's inputs, outputs saved */
class SparkScalaRecipeJobTest {
  @TempDir var dir: Path = _

  @AfterEach def stop(): Unit = { SparkContext.getOrCreate().stop(); DaltetraSparkContext.resetContext() }

  private def run(code: String, outputs: Seq[String]): LocalRecipeContext = {
    SparkLocal.configure()
    val csv = dir.resolve("people.csv").toFile
    Files.write(csv.toPath, "name,n\nann,1\nbob,2\ncid,3\n".getBytes("UTF-8"))
    val compileDir = Files.createDirectory(dir.resolve("compile")).toFile
    val mainClass = SparkScalaRecipeExecutor.compile(compileDir, new File(dir.toFile, "recipe.jar"), code, CodeMode.FUNCTION)
    val dsc = new LocalRecipeContext(Map("people" -> csv), outputs)
    DaltetraSparkContext.setContext(dsc)
    SparkScalaRecipeExecutor.executeFunction(dsc, mainClass, dir.toFile, None)
    dsc
  }

  @Test def recipeFunctionWritesItsOutputs(): Unit = {
    val dsc = run("""Map("big" -> inputDatasets("people").filter("n > 1").selectExpr("name", "n * 10 AS n10"))""", Seq("big"))
    assertEquals(Seq("bob,20", "cid,30"), dsc.saved("big")._1)
    assertEquals(WriteMode.Overwrite, dsc.saved("big")._3)
    assertEquals(Seq("name", "n10"), dsc.schemas("big").fieldNames.toSeq)
  }

  @Test def inputsAreTempTablesAndUndeclaredOutputsAreRefused(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () =>
      run("""Map("other" -> sqlContext.sql("SELECT name FROM people"))""", Seq("big")))
    assertEquals("Cannot write to other, not specified as recipe output", e.getMessage)
  }
}

/** The Scala recipe's entry point started as the launcher starts it: code file, mode, metastore flags */
class SparkScalaRecipeEntryPointTest {
  @TempDir var dir: Path = _

  @Test def freeFormRecipeRunsInItsOwnJvm(): Unit = {
    Files.write(dir.resolve("in.csv"), "name,n\nann,1\nbob,2\ncid,3\n".getBytes("UTF-8"))
    Files.write(dir.resolve("recipe.scala"), Seq(
      "val sc = org.apache.spark.SparkContext.getOrCreate()",
      "com.daltetra.dss.spark.DaltetraSparkContext.getContext(sc)",
      "val ss = org.apache.spark.sql.SparkSession.builder().getOrCreate()",
      "ss.read.option(\"header\", \"true\").csv(\"in.csv\").filter(\"n > 1\").write.option(\"header\", \"true\").csv(\"out\")"
    ).mkString("\n").getBytes("UTF-8"))
    val javaBin = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd = Seq(javaBin, "-Xmx1g", "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens=java.base/java.lang=ALL-UNNAMED",
      "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
      "-Dspark.master=local[2]", "-Dspark.app.name=ScalaRecipe", "-Dspark.ui.enabled=false", "-Dspark.sql.catalogImplementation=in-memory",
      "-cp", System.getProperty("java.class.path"), "com.daltetra.dip.spark.recipe.SparkScalaRecipeEntryPoint",
      "recipe.scala", "FREE_FORM", "false", "")
    val pb = new ProcessBuilder(cmd: _*).directory(dir.toFile).redirectErrorStream(true).redirectOutput(dir.resolve("job.log").toFile)
    pb.environment().put("DKU_API_TICKET", "recipe-ticket")
    val p = pb.start()
    assertTrue(p.waitFor(180, java.util.concurrent.TimeUnit.SECONDS))
    assertEquals(0, p.exitValue())
    val out = dir.resolve("out").toFile.listFiles().filter(_.getName.endsWith(".csv"))
    val rows = out.flatMap(f => Files.readAllLines(f.toPath).toArray.map(_.toString).drop(1)).sorted.toSeq
    assertEquals(Seq("bob,2", "cid,3"), rows)
  }
}

/** Spark local[2] for the jobs under test, as spark-submit would set it */
object SparkLocal {
  def configure(): Unit = {
    System.setProperty("spark.master", "local[2]")
    System.setProperty("spark.app.name", "test")
    System.setProperty("spark.ui.enabled", "false")
    System.setProperty("spark.sql.catalogImplementation", "in-memory")
  }
}
