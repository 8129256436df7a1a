package com.daltetra.dip.spark

import java.io.File
import java.net.{CookieManager, ServerSocket, URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.Base64
import java.util.concurrent.TimeUnit

import com.google.gson.{JsonObject, JsonParser}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._

/**
 * The Spark jobs as the backend's launcher starts them: each in its own JVM and run dir, with the
 * environment (backend address, API ticket, env def) through which it reads and writes the
 * filesystem datasets of a project on a running backend. Setup and backend run in child JVMs as
 * the README starts them; the ticket is the one an API client gets for a personal API key.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SparkJobsOnBackendTest {
  val root: Path = Iterator.iterate(Path.of("").toAbsolutePath)(_.getParent).find(p => Files.isDirectory(p.resolve("003_com"))).get
  val home: Path = Files.createTempDirectory("spark-jobs-home")
  val port: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  val client: HttpClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build()
  var backend: Process = _
  var ticket: String = _

  private def java(dir: File, env: Map[String, String], log: File, main: String, args: String*): Process = {
    val cmd = Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-Xmx1g",
      "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens=java.base/java.lang=ALL-UNNAMED",
      "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
      "--add-opens=java.base/sun.util.calendar=ALL-UNNAMED", "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
      "-Dspark.master=local[2]", "-Dspark.app.name=Job", "-Dspark.ui.enabled=false",
      "-cp", System.getProperty("java.class.path").split(File.pathSeparator).map(new File(_).getAbsolutePath).mkString(File.pathSeparator), main) ++ args
    val pb = new ProcessBuilder(cmd.asJava).directory(dir).redirectErrorStream(true).redirectOutput(log)
    pb.environment().putAll((env + ("DIP_HOME" -> home.toString, "DKUINSTALLDIR" -> root.resolve("003_com/src/main").toString)).asJava)
    pb.start()
  }

  private def log(f: File) = new String(Files.readAllBytes(f.toPath), UTF_8).linesIterator.filterNot(_.contains(" DEBUG ")).toSeq.takeRight(60).mkString("\n")

  private def call(path: String, form: Map[String, String], auth: String = null): String = {
    val body = form.map { case (k, v) => k + "=" + URLEncoder.encode(v, UTF_8) }.mkString("&")
    val req = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/dip/$path"))
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))
    if (auth != null) req.header("Authorization", "Basic " + Base64.getEncoder.encodeToString((auth + ":").getBytes(UTF_8)))
    val resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString())
    assertEquals(200, resp.statusCode(), resp.body())
    resp.body()
  }

  private def dataset(name: String, columns: (String, String)*): Unit = {
    val cols = columns.map { case (n, t) => s"""{"name":"$n","type":"$t"}""" }.mkString(",")
    Files.writeString(Files.createDirectories(home.resolve("config/projects/SPK/datasets")).resolve(name + ".json"),
      s"""{"projectKey":"SPK","name":"$name","type":"Filesystem","managed":true,
         |"params":{"connection":"filesystem_managed","path":"/SPK/$name","filesSelectionRules":{"mode":"ALL"}},
         |"formatType":"csv","formatParams":{"style":"excel","charset":"utf8","separator":",","quoteChar":"\\"","escapeChar":"\\\\","parseHeaderRow":true},
         |"schema":{"columns":[$cols],"userModified":true}}""".stripMargin)
  }

  @BeforeAll def start(): Unit = {
    Files.createDirectories(home.resolve("config"))
    Files.writeString(home.resolve("config/dip.properties"), "")
    Files.writeString(home.resolve("install.ini"), "[general]\nnodetype = design\n\n[git]\nmode = global\n")
    val setupLog = home.resolve("setup.log").toFile
    val setup = java(home.toFile, Map(), setupLog, "com.daltetra.dip.cli.DKU", "__initial-setup-home")
    assertTrue(setup.waitFor(300, TimeUnit.SECONDS) && setup.exitValue() == 0, log(setupLog))

    val backendLog = home.resolve("backend.log").toFile
    backend = java(home.toFile, Map("DKU_BACKEND_PORT" -> port.toString, "DKU_NO_XSRF" -> "1", "JAVA_TOOL_OPTIONS" -> "-Xmx2g"),
      backendLog, "com.daltetra.dip.DSSBackendMain")
    val deadline = System.currentTimeMillis() + 300000
    while (scala.util.Try(client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/dip/api/ping")).build(),
      HttpResponse.BodyHandlers.ofString()).statusCode()).getOrElse(0) != 200) {
      assertTrue(backend.isAlive && System.currentTimeMillis() < deadline, "the backend does not answer:\n" + log(backendLog))
      Thread.sleep(1000)
    }
    call("api/login", Map("login" -> "admin", "password" -> "admin"))
    call("api/projects/create", Map("projectKey" -> "SPK", "name" -> "SPK"))
    val key = JsonParser.parseString(call("api/publicapi/create-personal-api-key", Map("label" -> "spark", "description" -> "spark jobs"))).getAsJsonObject.get("key").getAsString
    ticket = JsonParser.parseString(call("publicapi/auth/ticket", Map(), auth = key)).getAsJsonObject.get("ticket").getAsString

    dataset("people", "name" -> "string", "city" -> "string", "age" -> "bigint")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/people")).resolve("people.csv"),
      "name,city,age\nann,paris,31\nbob,lyon,45\ncid,paris,27\n")
  }

  @AfterAll def stop(): Unit = {
    if (backend != null) {
      backend.destroy()
      if (!backend.waitFor(60, TimeUnit.SECONDS)) backend.destroyForcibly()
    }
    org.apache.commons.io.FileUtils.deleteQuietly(home.toFile)
  }

  /** Runs a job in a fresh run dir holding its descriptor and the env def the launcher writes; returns the run dir and exit code */
  private def runJob(main: String, descriptor: String, apiTicket: String = ticket): (Path, Int) = {
    val runDir = Files.createTempDirectory(home, "run")
    val env = Map("DKU_API_TICKET" -> apiTicket, "DKU_BACKEND_HOST" -> "127.0.0.1", "DKU_BACKEND_PORT" -> port.toString, "DKU_CURRENT_PROJECT_KEY" -> "SPK")
    val envDef = new JsonObject
    val envVars = new JsonObject
    (env + ("DIP_HOME" -> home.toString, "DKUINSTALLDIR" -> root.resolve("003_com/src/main").toString)).foreach { case (k, v) => envVars.addProperty(k, v) }
    envDef.add("env", envVars)
    envDef.add("jobExecEnv", JsonParser.parseString("""{"dipProperties":{},"global":{"levels":[{}]},"perProject":{"SPK":{"levels":[{}]}}}"""))
    Files.writeString(runDir.resolve("remote-run-env-def.json"), envDef.toString)
    Files.writeString(runDir.resolve("desc.json"), descriptor)
    val jobLog = runDir.resolve("job.log").toFile
    val p = java(runDir.toFile, env, jobLog, main, runDir.resolve("desc.json").toString)
    assertTrue(p.waitFor(300, TimeUnit.SECONDS), log(jobLog))
    (runDir, p.exitValue())
  }

  private def rows(name: String): Seq[String] =
    Files.list(home.resolve("managed_datasets/SPK/" + name)).iterator().asScala.toSeq
      .flatMap(f => Files.readAllLines(f).asScala.drop(1)).sorted

  @Test def sqlRecipeWritesTheQueryRows(): Unit = {
    dataset("bycity", "city" -> "string", "n" -> "bigint", "total" -> "bigint")
    val (dir, rc) = runJob("com.daltetra.dip.spark.SparkSQLRecipeJob",
      """{"inputs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"}],
        |"outputs":[{"outputFullName":"SPK.bycity","sqlQuery":"SELECT city, count(*) AS n, sum(age) AS total FROM people GROUP BY city","writeMode":"OVERWRITE"}],
        |"writeSchema":false,"useGlobalMetastore":false}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertEquals(Seq("lyon,1,45", "paris,2,58"), rows("bycity"))
  }

  @Test def pipelineRunsItsSqlElementAndWritesItsOutput(): Unit = {
    dataset("oldest", "city" -> "string", "oldest" -> "bigint")
    val (dir, rc) = runJob("com.daltetra.dip.spark.SparkPipelineJob",
      """{"useGlobalMetastore":false,"inputs":[{"dataset":"SPK.people","partition":"NP"}],"outputs":[{"dataset":"SPK.oldest","partition":"NP"}],
        |"orderedElts":[{"type":"spark_sql_query","sparkSQL":{"inputs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people","partitions":["NP"]}],
        |"outputs":[{"outputFullName":"SPK.oldest","outputPartition":"NP","sqlQuery":"SELECT city, max(age) AS oldest FROM people GROUP BY city","writeMode":"OVERWRITE"}],
        |"writeSchema":false}}]}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertEquals(Seq("lyon,45", "paris,31"), rows("oldest"))
  }

  @Test def pivotJobCollectsTheModalities(): Unit = {
    val (dir, rc) = runJob("com.daltetra.dip.spark.PivotRecipeModalityCollectionJob",
      """{"input":{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"},
        |"modalityCollectionDefs":[{"sqlQuery":"SELECT city, count(*) AS c FROM people GROUP BY city ORDER BY c DESC","keyColumns":["city"],"pivotIndex":3}]}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    val result = JsonParser.parseString(Files.readString(dir.resolve("results.json"))).getAsJsonObject.getAsJsonArray("modalityCollectionResults").get(0).getAsJsonObject
    assertEquals(3, result.get("pivotIndex").getAsInt)
    assertEquals("""[["paris"],["lyon"]]""", result.get("modalities").toString)
  }

  @Test def prepareRecipeOnSparkWritesTheScriptOutput(): Unit = {
    dataset("prepared", "town" -> "string", "name" -> "string")
    val (dir, rc) = runJob("com.daltetra.dip.shaker.sparkimpl.ShakerSparkEntryPoint",
      """{"recipeProjectKey":"SPK","inputDataset":{"ref":"people","fullName":"SPK.people"},"sparkParams":{"useNativeProcessors":true},
        |"outputDatasetFullName":"SPK.prepared","outputDatasetSchema":{"columns":[{"name":"town","type":"string"},{"name":"name","type":"string"}]},
        |"expandedSteps":[{"type":"ColumnRenamer","params":{"renamings":[{"from":"city","to":"town"}]}},
        |{"type":"FilterOnValue","params":{"appliesTo":"SINGLE_COLUMN","columns":["town"],"action":"REMOVE_ROW","values":["lyon"],"matchingMode":"FULL_STRING","normalizationMode":"EXACT"}},
        |{"type":"ColumnsSelector","params":{"columns":["town","name"],"keep":true,"appliesTo":"COLUMNS"}}],
        |"resourceMapping":{}}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertEquals(Seq("paris,ann", "paris,cid"), rows("prepared"))
  }

  /** The launcher reads a failed job's error.json: a ticket the backend did not issue, an output schema without the query's columns */
  @Test def jobFailuresAreStoredForTheLauncher(): Unit = {
    val pivot = """{"input":{"ref":"people","fullName":"SPK.people"},"modalityCollectionDefs":[]}"""
    val (noTicketDir, noTicketRc) = runJob("com.daltetra.dip.spark.PivotRecipeModalityCollectionJob", pivot, apiTicket = "not-issued")
    assertEquals(1, noTicketRc)
    assertTrue(Files.readString(noTicketDir.resolve("error.json")).contains("Ticket not given or unrecognized"), log(noTicketDir.resolve("job.log").toFile))

    dataset("narrow", "city" -> "string")
    val (dir, rc) = runJob("com.daltetra.dip.spark.SparkSQLRecipeJob",
      """{"inputs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"}],
        |"outputs":[{"outputFullName":"SPK.narrow","sqlQuery":"SELECT city, age FROM people","writeMode":"OVERWRITE"}]}""".stripMargin)
    assertEquals(1, rc)
    assertTrue(Files.readString(dir.resolve("error.json")).contains("does not contain dataframe column age"), log(dir.resolve("job.log").toFile))
    assertFalse(Files.exists(home.resolve("managed_datasets/SPK/narrow")))
  }
}
