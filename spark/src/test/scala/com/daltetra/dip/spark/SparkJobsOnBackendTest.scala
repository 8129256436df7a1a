package com.daltetra.dip.spark

import java.io.{File, IOException, InputStreamReader}
import java.net.{CookieManager, ServerSocket, URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.Duration
import java.util.{Base64, Properties}
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import com.daltetra.dip.io.ResponderKernelLink
import com.daltetra.dip.recipes.code.scala.ScalaKernelHandle
import com.daltetra.dip.spark.sparksql.{DkuSparkSQLConnection, DkuSparkSQLExecutionResponse, RemotedSparkSQLHandler}
import com.daltetra.dip.spark.sparksql.RemotedSparkSQLHandler.{ExecuteSQLCommand, NextBatchCommand, PingCommand, RegisterDatasetCommand, StopContextCommand}
import com.daltetra.dip.utils.JSON
import com.google.gson.{JsonObject, JsonParser}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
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

  /** A JVM as the launchers start it; conf holds the job's Spark settings (spark-submit's --conf) */
  private def java(dir: File, env: Map[String, String], log: File, main: String, args: Seq[String] = Nil, conf: Seq[String] = Nil): Process = {
    val cmd = Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-Xmx1g",
      "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens=java.base/java.lang=ALL-UNNAMED",
      "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
      "--add-opens=java.base/sun.util.calendar=ALL-UNNAMED", "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
      "-Dspark.master=local[2]", "-Dspark.app.name=Job", "-Dspark.ui.enabled=false") ++ conf ++ Seq(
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
    val setup = java(home.toFile, Map(), setupLog, "com.daltetra.dip.cli.DKU", Seq("__initial-setup-home"))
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
  private def runJob(main: String, descriptor: String, apiTicket: String = ticket, conf: Seq[String] = Nil, jobExecEnv: String = execEnv): (Path, Int) = {
    val runDir = Files.createTempDirectory(home, "run")
    Files.writeString(runDir.resolve("desc.json"), descriptor)
    (runDir, runIn(runDir, main, Seq(runDir.resolve("desc.json").toString), apiTicket, conf = conf, jobExecEnv = jobExecEnv))
  }

  /** Runs a job with its arguments in a run dir; a job kernel's recipe (jek = true) also gets its flow spec (inputs and outputs) */
  private def runIn(runDir: Path, main: String, args: Seq[String], apiTicket: String = ticket, jek: Boolean = false,
                    flowIn: Seq[String] = Nil, flowOut: Seq[String] = Nil, conf: Seq[String] = Nil, jobExecEnv: String = execEnv): Int = {
    val p = launch(runDir, main, args, apiTicket, jek, flowIn, flowOut, conf, jobExecEnv)
    assertTrue(p.waitFor(300, TimeUnit.SECONDS), log(runDir.resolve("job.log").toFile))
    p.exitValue()
  }

  private val execEnv = """{"dipProperties":{},"global":{"levels":[{}]},"perProject":{"SPK":{"levels":[{}]}}}"""

  private def launch(runDir: Path, main: String, args: Seq[String], apiTicket: String = ticket, jek: Boolean = false,
                     flowIn: Seq[String] = Nil, flowOut: Seq[String] = Nil, conf: Seq[String] = Nil, jobExecEnv: String = execEnv): Process = {
    val env = Map("DKU_API_TICKET" -> apiTicket, "DKU_BACKEND_HOST" -> "127.0.0.1", "DKU_BACKEND_PORT" -> port.toString, "DKU_CURRENT_PROJECT_KEY" -> "SPK") ++
      (if (jek) Map("DKU_SERVER_KIND" -> "JEK", "DKU_SERVER_HOST" -> "127.0.0.1", "DKU_SERVER_PORT" -> port.toString) else Map())
    val envDef = new JsonObject
    val envVars = new JsonObject
    (env + ("DIP_HOME" -> home.toString, "DKUINSTALLDIR" -> root.resolve("003_com/src/main").toString)).foreach { case (k, v) => envVars.addProperty(k, v) }
    envDef.add("env", envVars)
    envDef.add("jobExecEnv", JsonParser.parseString(jobExecEnv))
    def specs(names: Seq[String]) = names.map(n => s"""{"type":"DATASET","fullName":"SPK.$n","smartName":"$n","role":"main"}""").mkString("[", ",", "]")
    if (jek) envDef.add("flowSpec", JsonParser.parseString(s"""{"tintercomAPIBase":"dip/api/tintercom","in":${specs(flowIn)},"out":${specs(flowOut)}}"""))
    Files.writeString(runDir.resolve("remote-run-env-def.json"), envDef.toString)
    java(runDir.toFile, env, runDir.resolve("job.log").toFile, main, args, conf)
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

  /** An unpartitioned output that the descriptor gives no partition is pulled from the element that wrote it */
  @Test def pipelineSavesAnOutputGivenNoPartition(): Unit = {
    dataset("youngest", "city" -> "string", "youngest" -> "bigint")
    val (dir, rc) = runJob("com.daltetra.dip.spark.SparkPipelineJob",
      """{"useGlobalMetastore":false,"inputs":[{"dataset":"SPK.people"}],"outputs":[{"dataset":"SPK.youngest"}],
        |"orderedElts":[{"type":"spark_sql_query","sparkSQL":{"inputs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"}],
        |"outputs":[{"outputFullName":"SPK.youngest","sqlQuery":"SELECT city, min(age) AS youngest FROM people GROUP BY city","writeMode":"OVERWRITE"}],
        |"writeSchema":false}}]}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertEquals(Seq("lyon,45", "paris,27"), rows("youngest"))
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
    dataset("prepared", "town" -> "string", "name" -> "string", "country" -> "string")
    val (dir, rc) = runJob("com.daltetra.dip.shaker.sparkimpl.ShakerSparkEntryPoint",
      """{"recipeProjectKey":"SPK","inputDataset":{"ref":"people","fullName":"SPK.people"},"sparkParams":{"useNativeProcessors":true},
        |"outputDatasetFullName":"SPK.prepared","outputDatasetSchema":{"columns":[{"name":"town","type":"string"},{"name":"name","type":"string"},{"name":"country","type":"string"}]},
        |"expandedSteps":[{"type":"ColumnRenamer","params":{"renamings":[{"from":"city","to":"town"}]}},
        |{"type":"FilterOnValue","params":{"appliesTo":"SINGLE_COLUMN","columns":["town"],"action":"REMOVE_ROW","values":["lyon"],"matchingMode":"FULL_STRING","normalizationMode":"EXACT"}},
        |{"type":"ColumnsSelector","params":{"columns":["town","name"],"keep":true,"appliesTo":"COLUMNS"}},
        |{"type":"SwitchCase","params":{"inputColumn":"town","outputColumn":"country","mapping":[{"from":"paris","to":"FR"}]}}],
        |"resourceMapping":{}}""".stripMargin)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertEquals(Seq("paris,ann,FR", "paris,cid,FR"), rows("prepared"))
  }

  /** A date step that excludes weekends and holidays reads the install's files, named in resourceMapping and shipped as Spark files */
  @Test def prepareRecipeOnSparkReadsTheHolidaysFiles(): Unit = {
    dataset("visits", "day" -> "date", "who" -> "string")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/visits")).resolve("visits.csv"),
      "day,who\n2026-05-01T00:00:00.000Z,ann\n2026-05-11T00:00:00.000Z,bob\n")
    dataset("workdays", "day" -> "date", "who" -> "string", "left" -> "bigint")
    val resources = root.resolve("003_com/src/main/resources")
    val (dir, rc) = runJob("com.daltetra.dip.shaker.sparkimpl.ShakerSparkEntryPoint",
      """{"recipeProjectKey":"SPK","inputDataset":{"ref":"visits","fullName":"SPK.visits"},"sparkParams":{"useNativeProcessors":true},
        |"outputDatasetFullName":"SPK.workdays","outputDatasetSchema":{"columns":[{"name":"day","type":"date"},{"name":"who","type":"string"},{"name":"left","type":"bigint"}]},
        |"expandedSteps":[{"type":"DateDifference","params":{"input1":"day","compareTo":"DATE","refDate":"2026-05-29T00:00:00.000Z","output":"left",
        |"outputUnit":"DAYS","excludeWeekends":true,"excludeHolidays":true,"calendar_id":"FR","timezone_id":"UTC"}}],
        |"resourceMapping":{"dku.holidays.db":"holidays.db","dku.weekends.db":"weekends.db"}}""".stripMargin,
      conf = Seq(s"-Dspark.files=${resources.resolve("holidays.db")},${resources.resolve("weekends.db")}"))
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    // the weekdays before the 29th, less May 1st, 8th, Ascension (14th) and Whit Monday (25th)
    assertEquals(Seq("2026-05-01T00:00:00.000Z,ann,16", "2026-05-11T00:00:00.000Z,bob,12"), rows("workdays"))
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

  private def numFeature(name: String, role: String) =
    s""""$name":{"name":"$name","role":"$role","type":"NUMERIC","missing_handling":"IMPUTE","missing_impute_with":"MEAN","numerical_handling":"REGULAR","rescaling":"NONE"}"""

  /** A model folder as the backend's training runners write it */
  private def modelFolder(files: (String, String)*): Path = {
    val dir = Files.createDirectories(Files.createTempDirectory(home, "model").resolve("split"))
    (Seq("script.json" -> """{"steps":[]}""", "resource_mapping.json" -> "{}") ++ files).foreach { case (f, c) => Files.writeString(dir.getParent.resolve(f), c) }
    dir.getParent
  }

  /** A scoring recipe in a job kernel, on a trained model: the backend takes the kernel's writes with a project API key's ticket */
  private def score(main: String, model: Path, input: String, output: String, prepColumns: String, metrics: Option[String] = None,
                    script: String = """{"steps":[]}"""): Unit = {
    Files.writeString(model.resolve("user_meta.json"), "{}")
    val out = Files.createDirectories(Files.createTempDirectory(home, "run").resolve("out"))
    Seq("script.json" -> script, "resource_mapping.json" -> "{}", "desc.json" -> "{}",
      "preparation_output_schema.json" -> s"""{"columns":$prepColumns}""").foreach { case (f, c) => Files.writeString(out.resolve(f), c) }
    val projectApiKey = JsonParser.parseString(call("api/admin/publicapi/create-project-api-key", Map("key" ->
      """{"label":"scoring","projectKey":"SPK","projectPrivileges":{"readProjectContent":true,"writeProjectContent":true}}"""))).getAsJsonObject.get("key").getAsString
    val projectTicket = JsonParser.parseString(call("publicapi/auth/ticket", Map(), auth = projectApiKey)).getAsJsonObject.get("ticket").getAsString
    val rc = runIn(out.getParent, main, Seq(model.toString, "SPK", input, output) ++ metrics ++ Seq(out.toString),
      apiTicket = projectTicket, jek = true, flowIn = Seq(input), flowOut = Seq(output))
    assertEquals(0, rc, log(out.getParent.resolve("job.log").toFile))
  }

  /** Prediction on Spark: the training job fits the linear model and reports its test error; the scoring and evaluation recipes
   *  write its predictions; the ensembling job averages two models */
  @Test def predictionModelIsTrainedThenScoresADataset(): Unit = {
    val cols = Seq("size" -> "double", "price" -> "double")
    val sizes = 20 until 200 by 7
    dataset("houses", cols: _*); dataset("houses_new", cols: _*); dataset("houses_scored", "size" -> "double", "prediction" -> "double")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/houses")).resolve("h.csv"),
      sizes.map(s => s"$s,${2000 * s + 10000}").mkString("size,price\n", "\n", "\n"))
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/houses_new")).resolve("h.csv"), "size,price\n25,\n150,\n")
    def train(regParam: Double): (Path, Double, Double) = {
      val model = modelFolder(
        "core_params.json" -> """{"prediction_type":"REGRESSION","target_variable":"price"}""",
        "rpreprocessing_params.json" -> s"""{"per_feature":{${numFeature("size", "INPUT")},${numFeature("price", "TARGET")}}}""",
        "split/split.json" -> """{"params":{"ttPolicy":"EXPLICIT_FILTERING_TWO_DATASETS","eftdTrain":{"datasetSmartName":"houses","selection":{"samplingMethod":"FULL"}},
          |"eftdTest":{"datasetSmartName":"houses","selection":{"samplingMethod":"FULL"}}},"schema":{"columns":[{"name":"size","type":"double"},{"name":"price","type":"double"}]}}""".stripMargin,
        "rmodeling_params.json" -> s"""{"algorithm":"MLLIB_LINEAR_REGRESSION","mllib_linreg_grid":{"max_iter":50,"reg_param":{"gridMode":"EXPLICIT","values":[$regParam]},"enet_param":{"gridMode":"EXPLICIT","values":[1.0]}}}""")
      val trainDir = Files.createTempDirectory(home, "run")
      assertEquals(0, runIn(trainDir, "com.daltetra.dip.spark.MLLibPredictionTrainingJob", Seq("SPK", model.toString)), log(trainDir.resolve("job.log").toFile))
      assertEquals("DONE", JsonParser.parseString(Files.readString(model.resolve("train_info.json"))).getAsJsonObject.get("state").getAsString)
      val coefs = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(model.resolve("dss_pipeline_model.gz"))))).getAsJsonObject
      (model, coefs.get("intercept").getAsDouble, coefs.getAsJsonArray("coefficients").get(0).getAsDouble)
    }
    def mae(model: Path) = JsonParser.parseString(Files.readString(model.resolve("perf.json"))).getAsJsonObject.getAsJsonObject("metrics").get("mae").getAsDouble
    val (model, intercept, slope) = train(0.0)
    assertEquals(10000, intercept, 1e-3)
    assertEquals(2000, slope, 1e-6)
    assertEquals(0, mae(model), 1e-3)

    score("com.daltetra.dip.spark.MLLibPredictionScoringJob", model, "houses_new", "houses_scored", """[{"name":"size","type":"double"},{"name":"price","type":"double"}]""")
    val scored = rows("houses_scored").map(_.split(",")).map(r => r(0).toDouble -> math.rint(r(1).toDouble)).sortBy(_._1)
    assertEquals(Seq(25.0 -> 60000.0, 150.0 -> 310000.0), scored)

    // the evaluation recipe scores a labelled dataset with the same model (no metrics dataset)
    dataset("houses_eval", "size" -> "double", "price" -> "double", "prediction" -> "double")
    Files.writeString(home.resolve("managed_datasets/SPK/houses_new/h.csv"), "size,price\n60,130000\n")
    score("com.daltetra.dip.spark.MLLibEvaluationJob", model, "houses_new", "houses_eval", """[{"name":"size","type":"double"},{"name":"price","type":"double"}]""", metrics = Some(""))
    assertEquals(Seq("60.0,130000.0,130000"), rows("houses_eval").map(r => r.substring(0, r.lastIndexOf(',') + 1) + math.rint(r.split(",")(2).toDouble).toLong))

    // the ensembling job averages this model and a regularized one: its error is half the regularized model's
    val (lasso, lassoIntercept, lassoSlope) = train(100.0)
    val session = Files.createTempDirectory(home, "session")
    Seq("core_params.json" -> "core_params.json", "split/split.json" -> "split_desc.json", "script.json" -> "escript.json", "resource_mapping.json" -> "resource_mapping.json")
      .foreach { case (from, to) => Files.copy(model.resolve(from), session.resolve(to)) }
    Files.writeString(lasso.resolve("user_meta.json"), "{}")
    val ensemble = modelFolder("rmodeling_params.json" -> """{"algorithm":"SPARK_ENSEMBLE","ensemble_params":{"method":"AVERAGE"}}""", "train_info.json" -> "{}")
    val ensDir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(ensDir, "com.daltetra.dip.spark.MLLibEnsemblingJob", Seq("SPK", session.toString, ensemble.toString, model.toString,
      Seq(model, lasso).map("\"" + _ + "\"").mkString("[", ",", "]"), Seq(model, model).map("\"" + _ + "\"").mkString("[", ",", "]"))), log(ensDir.resolve("job.log").toFile))
    val expected = sizes.map(x => math.abs(lassoIntercept + lassoSlope * x - (2000 * x + 10000)) / 2).sum / sizes.size
    assertEquals(expected, mae(ensemble), 1e-3)
  }

  /** The scoring recipe writes a column that the model's script makes and the model does not use, from its prepared copy */
  @Test def scoringRecipeWritesTheColumnsOfTheModelScript(): Unit = {
    dataset("rooms", "size" -> "double", "price" -> "double"); dataset("rooms_scored", "size" -> "double", "twice" -> "double", "prediction" -> "double")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/rooms")).resolve("r.csv"),
      (20 until 200 by 7).map(s => s"$s,${2000 * s + 10000}").mkString("size,price\n", "\n", "\n"))
    val model = modelFolder(
      "core_params.json" -> """{"prediction_type":"REGRESSION","target_variable":"price"}""",
      "rpreprocessing_params.json" -> s"""{"per_feature":{${numFeature("size", "INPUT")},${numFeature("price", "TARGET")}}}""",
      "split/split.json" -> """{"params":{"ttPolicy":"EXPLICIT_FILTERING_TWO_DATASETS","eftdTrain":{"datasetSmartName":"rooms","selection":{"samplingMethod":"FULL"}},
        |"eftdTest":{"datasetSmartName":"rooms","selection":{"samplingMethod":"FULL"}}},"schema":{"columns":[{"name":"size","type":"double"},{"name":"price","type":"double"}]}}""".stripMargin,
      "rmodeling_params.json" -> """{"algorithm":"MLLIB_LINEAR_REGRESSION","mllib_linreg_grid":{"max_iter":50,"reg_param":{"gridMode":"EXPLICIT","values":[0.0]},"enet_param":{"gridMode":"EXPLICIT","values":[1.0]}}}""")
    val trainDir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(trainDir, "com.daltetra.dip.spark.MLLibPredictionTrainingJob", Seq("SPK", model.toString)), log(trainDir.resolve("job.log").toFile))
    score("com.daltetra.dip.spark.MLLibPredictionScoringJob", model, "rooms", "rooms_scored",
      """[{"name":"size","type":"double"},{"name":"price","type":"double"},{"name":"twice","type":"double"}]""",
      script = """{"steps":[{"metaType":"PROCESSOR","type":"CreateColumnWithGREL","params":{"column":"twice","expression":"size * 2"}}]}""")
    val scored = rows("rooms_scored").map(_.split(",", -1))
    assertEquals((20 until 200 by 7).size, scored.size)
    assertTrue(scored.forall(r => r(1).nonEmpty && r(1).toDouble == 2 * r(0).toDouble), scored.map(_.mkString(",")).mkString("\n"))
  }

  /** Clustering on Spark: the training job's k-means finds the two groups of points, the scoring recipe labels each point */
  @Test def clusteringModelFindsTheGroupsThenLabelsThePoints(): Unit = {
    dataset("points", "x" -> "double", "y" -> "double")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/points")).resolve("p.csv"),
      (0 until 12).flatMap(i => Seq(s"${i % 4 * 0.1},${i / 4 * 0.1}", s"${10 + i % 4 * 0.1},${10 + i / 4 * 0.1}")).mkString("x,y\n", "\n", "\n"))
    val model = modelFolder(
      "rpreprocessing_params.json" -> s"""{"per_feature":{${numFeature("x", "INPUT")},${numFeature("y", "INPUT")}},"outliers":{"method":"NONE"}}""",
      "split/split.json" -> """{"cparams":{"datasetSmartName":"points","selection":{"samplingMethod":"FULL"}},"schema":{"columns":[{"name":"x","type":"double"},{"name":"y","type":"double"}]}}""",
      "rmodeling_params.json" -> """{"algorithm":"MLLIB_KMEANS","k":2,"max_iterations":20,"seed":42}""")
    val dir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(dir, "com.daltetra.dip.spark.MLLibClusteringTrainingJob", Seq("SPK", model.toString)), log(dir.resolve("job.log").toFile))
    val metrics = JsonParser.parseString(Files.readString(model.resolve("results.json"))).getAsJsonObject.getAsJsonObject("obj").getAsJsonObject("metrics").getAsJsonObject("obj")
    assertEquals(2, metrics.get("nbClusters").getAsInt)
    assertTrue(metrics.get("silhouette").getAsDouble > 0.99, metrics.toString)
    assertTrue(Files.exists(model.resolve("scatter_sample.zip")))

    dataset("points_scored", "x" -> "double", "y" -> "double", "cluster_labels" -> "string")
    score("com.daltetra.dip.spark.MLLibClusteringScoringJob", model, "points", "points_scored", """[{"name":"x","type":"double"},{"name":"y","type":"double"}]""")
    val byCluster = rows("points_scored").map(_.split(",")).groupBy(_(2)).mapValues(_.map(_(0).toDouble < 5).distinct)
    assertEquals(Set("cluster_0", "cluster_1"), byCluster.keySet)
    assertEquals(Set(Seq(true), Seq(false)), byCluster.values.toSet)
  }

  /** The cluster recipe trains and labels in one job: the point far from both groups is found before training and labelled an outlier */
  @Test def clusterRecipeLabelsTheOutlier(): Unit = {
    dataset("spread", "x" -> "double", "y" -> "double"); dataset("spread_clustered", "x" -> "double", "y" -> "double", "cluster_labels" -> "string")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/spread")).resolve("p.csv"),
      (0 until 12).flatMap(i => Seq(s"${i % 4 * 0.1},${i / 4 * 0.1}", s"${10 + i % 4 * 0.1},${10 + i / 4 * 0.1}")).mkString("x,y\n", "\n", "\n500,-500\n"))
    val model = modelFolder(
      "rpreprocessing_params.json" -> s"""{"per_feature":{${numFeature("x", "INPUT")},${numFeature("y", "INPUT")}},"outliers":{"method":"CLUSTER","min_n":2,"min_cum_ratio":0}}""",
      "split/split.json" -> """{"cparams":{"datasetSmartName":"spread","selection":{"samplingMethod":"FULL"}},"schema":{"columns":[{"name":"x","type":"double"},{"name":"y","type":"double"}]}}""",
      "rmodeling_params.json" -> """{"algorithm":"MLLIB_KMEANS","k":2,"max_iterations":20,"seed":42}""")
    val dir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(dir, "com.daltetra.dip.spark.MLLibClusteringClusterJob", Seq("SPK", model.toString, "SPK.spread_clustered")), log(dir.resolve("job.log").toFile))
    val labels = rows("spread_clustered").map(_.split(",")).groupBy(_(2)).mapValues(_.length)
    assertEquals(Map("cluster_0" -> 12, "cluster_1" -> 12, "cluster_outliers" -> 1), labels)
    assertTrue(rows("spread_clustered").contains("500.0,-500.0,cluster_outliers"))
  }

  /** The lab's jobs: a preprocessing set's models trained in their own folders (prediction, clustering), a clustering model rescored */
  @Test def labDoctorJobsTrainThePreprocessingSetModels(): Unit = {
    dataset("lab", "x" -> "double", "y" -> "double")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/lab")).resolve("p.csv"),
      (0 until 12).flatMap(i => Seq(s"$i,${3 * i + 1}", s"${20 + i},${3 * (20 + i) + 1}")).mkString("x,y\n", "\n", "\n"))
    val schema = """"schema":{"columns":[{"name":"x","type":"double"},{"name":"y","type":"double"}]}"""
    def doctor(main: String, preprocessing: String, modeling: String, split: String, extraArgs: String*): (Path, Path, Path) = {
      val session = modelFolder("escript.json" -> """{"steps":[]}""", "split_desc.json" -> split,
        "core_params.json" -> """{"prediction_type":"REGRESSION","target_variable":"y"}""")
      val pps = Files.createTempDirectory(home, "pps")
      val ms = modelFolder("train_info.json" -> "{}", "user_meta.json" -> "{}", "rmodeling_params.json" -> modeling)
      Files.writeString(pps.resolve("preprocessing_set.json"),
        s"""{"preprocessing_params":$preprocessing,"run_folder":"$pps","modelingSets":[{"modelId":"m1","run_folder":"$ms","modelingParams":$modeling}]}""")
      val dir = Files.createTempDirectory(home, "run")
      assertEquals(0, runIn(dir, main, Seq("SPK", session.toString, pps.toString) ++ extraArgs), log(dir.resolve("job.log").toFile))
      assertEquals("DONE", JsonParser.parseString(Files.readString(ms.resolve("train_info.json"))).getAsJsonObject.get("state").getAsString)
      (session, pps, ms)
    }
    val (_, _, regression) = doctor("com.daltetra.dip.spark.MLLibPredictionDoctorJob",
      s"""{"per_feature":{${numFeature("x", "INPUT")},${numFeature("y", "TARGET")}},"target_remapping":[],"feature_selection_params":{}}""",
      """{"algorithm":"MLLIB_LINEAR_REGRESSION","mllib_linreg_grid":{"max_iter":50,"reg_param":{"gridMode":"EXPLICIT","values":[0.0]},"enet_param":{"gridMode":"EXPLICIT","values":[0.0]}}}""",
      s"""{"params":{"ttPolicy":"EXPLICIT_FILTERING_TWO_DATASETS","eftdTrain":{"datasetSmartName":"lab","selection":{"samplingMethod":"FULL"}},
         |"eftdTest":{"datasetSmartName":"lab","selection":{"samplingMethod":"FULL"}}},$schema}""".stripMargin, "[]")
    val coefs = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(regression.resolve("dss_pipeline_model.gz"))))).getAsJsonObject
    assertEquals(3, coefs.getAsJsonArray("coefficients").get(0).getAsDouble, 1e-6)

    val (session, pps, clustering) = doctor("com.daltetra.dip.spark.MLLibClusteringDoctorJob",
      s"""{"per_feature":{${numFeature("x", "INPUT")},${numFeature("y", "INPUT")}},"outliers":{"method":"NONE"}}""",
      """{"algorithm":"MLLIB_KMEANS","k":2,"max_iterations":20,"seed":42}""",
      s"""{"cparams":{"datasetSmartName":"lab","selection":{"samplingMethod":"FULL"}},$schema}""")
    def clusterSizes = JsonParser.parseString(Files.readString(clustering.resolve("heatmap.json"))).getAsJsonObject.get("cluster_sizes").toString
    assertEquals("[12,12]", clusterSizes)
    Files.delete(clustering.resolve("heatmap.json"))
    val rescoreDir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(rescoreDir, "com.daltetra.dip.spark.ClusteringRescoringDoctorJob", Seq("SPK", session.toString, pps.toString, clustering.toString)),
      log(rescoreDir.resolve("job.log").toFile))
    assertEquals("[12,12]", clusterSizes)
  }

  /** The lab's clustering job trains a preprocessing set's models in turn: a model's train info is final before the next one is trained */
  @Test def labClusteringDoctorFinishesEachModelBeforeTheNext(): Unit = {
    dataset("lab_twice", "x" -> "double", "y" -> "double")
    Files.writeString(Files.createDirectories(home.resolve("managed_datasets/SPK/lab_twice")).resolve("p.csv"),
      (0 until 12).flatMap(i => Seq(s"$i,$i", s"${20 + i},${20 + i}")).mkString("x,y\n", "\n", "\n"))
    val session = modelFolder("escript.json" -> """{"steps":[]}""", "split_desc.json" ->
      """{"cparams":{"datasetSmartName":"lab_twice","selection":{"samplingMethod":"FULL"}},"schema":{"columns":[{"name":"x","type":"double"},{"name":"y","type":"double"}]}}""")
    val modeling = """{"algorithm":"MLLIB_KMEANS","k":2,"max_iterations":20,"seed":42}"""
    val models = Seq("m1", "m2").map(_ -> modelFolder("train_info.json" -> "{}", "user_meta.json" -> "{}", "rmodeling_params.json" -> modeling))
    val pps = Files.createTempDirectory(home, "pps")
    Files.writeString(pps.resolve("preprocessing_set.json"),
      s"""{"preprocessing_params":{"per_feature":{${numFeature("x", "INPUT")},${numFeature("y", "INPUT")}},"outliers":{"method":"NONE"}},"run_folder":"$pps",
         |"modelingSets":${models.map { case (id, ms) => s"""{"modelId":"$id","run_folder":"$ms","modelingParams":$modeling}""" }.mkString("[", ",", "]")}}""".stripMargin)
    val dir = Files.createTempDirectory(home, "run")
    assertEquals(0, runIn(dir, "com.daltetra.dip.spark.MLLibClusteringDoctorJob", Seq("SPK", session.toString, pps.toString)), log(dir.resolve("job.log").toFile))
    val first = JsonParser.parseString(Files.readString(models(0)._2.resolve("train_info.json"))).getAsJsonObject
    assertEquals("DONE", first.get("state").getAsString)
    assertTrue(first.get("endTime").getAsLong < Files.getLastModifiedTime(models(1)._2.resolve("model.dss")).toMillis, first.toString)
  }

  /** The Scala kernel that the backend starts to validate recipes: it prints its port between the handle's marker lines and
   *  answers the bearer of the data dir's shared secret alone; a Scala error is placed at the recipe's own line, a Spark SQL
   *  recipe gets the schema of its last select on its input dataset (read through the backend) and an error for a bad column */
  @Test def scalaKernelValidatesRecipes(): Unit = {
    val runDir = Files.createTempDirectory(home, "sek")
    val kernelLog = runDir.resolve("kernel.log").toFile
    // the handle's environment; the kernel exits when its standard input closes, which stays open here
    val kernel = java(runDir.toFile, Map("DKU_BACKEND_PORT" -> port.toString, "DKU_SEK_ID" -> "sek", "DKU_API_TICKET" -> ticket), kernelLog,
      "com.daltetra.dip.sek.ScalaKernelMain")
    try {
      val deadline = System.currentTimeMillis() + 300000
      def kernelPort = new String(Files.readAllBytes(kernelLog.toPath), UTF_8).linesIterator.dropWhile(_.trim != ScalaKernelHandle.LINE_PRECEDING_PORT).drop(1).toSeq.headOption
      while (kernelPort.isEmpty) {
        assertTrue(kernel.isAlive && System.currentTimeMillis() < deadline, "the kernel printed no port:\n" + log(kernelLog))
        Thread.sleep(500)
      }
      val secret = Files.readString(home.resolve("run/shared-secret.txt"))
      def post(path: String, body: String, withSecret: Boolean = true): HttpResponse[String] = {
        val req = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${kernelPort.get.trim}/scala$path")).POST(HttpRequest.BodyPublishers.ofString(body))
        if (withSecret) req.header("X-DKU-IPythonSharedSecret", secret)
        client.send(req.build(), HttpResponse.BodyHandlers.ofString())
      }
      assertEquals(403, post("/ping", "", withSecret = false).statusCode())
      assertEquals("pong", post("/ping", "").body())

      val syntax = JsonParser.parseString(post("/check-syntax?mode=FUNCTION", "val n: Int = \"a\"\ninputDatasets").body()).getAsJsonObject
      val error = syntax.getAsJsonObject("genericCheckResult").getAsJsonArray("messages").get(0).getAsJsonObject
      assertEquals(1, error.get("line").getAsInt, syntax.toString)
      assertTrue(error.get("details").getAsString.contains("type mismatch"), syntax.toString)
      assertEquals(0, JsonParser.parseString(post("/check-syntax?mode=FREE_FORM", "val n = 1 + 1").body()).getAsJsonObject
        .getAsJsonObject("genericCheckResult").getAsJsonArray("messages").size())

      val validation = post("/validate-sparksql",
        s"""{"serializedRecipe":{"projectKey":"SPK","name":"bycity","type":"spark_sql_query"},"apiTicket":"$ticket","execEnv":$execEnv,
           |"sqlStatementsAndOffsets":{"first":["SELECT nope FROM people","SELECT city, count(*) AS n FROM people GROUP BY city"],"second":[0,1]},
           |"inputRefs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"}]}""".stripMargin)
      assertEquals(200, validation.statusCode(), validation.body())
      val result = JsonParser.parseString(validation.body()).getAsJsonObject
      assertEquals("""[{"name":"city","type":"string"},{"name":"n","type":"bigint"}]""", result.getAsJsonObject("queryResultSchema").get("columns").toString)
      val messages = result.getAsJsonObject("messages").getAsJsonArray("messages")
      assertEquals(1, messages.size(), result.toString)
      assertTrue(messages.get(0).getAsJsonObject.get("details").getAsString.contains("`nope`"), result.toString)
    } finally {
      kernel.destroy()
    }
  }

  /** The SQL notebook on Spark: through the backend's socket link, the interactive entry point registers a dataset read through
   *  the backend, answers a query in batches of the fetch size, returns a bad query's error, and exits when its context is stopped */
  @Test def sqlNotebookQueriesARegisteredDataset(): Unit = {
    val link = new ResponderKernelLink()
    val runDir = Files.createTempDirectory(home, "sql")
    val driver = launch(runDir, "com.daltetra.dip.spark.notebook.InteractiveSparkSQLEntryPoint", Seq(link.getPort.toString))
    try {
      try link.waitForConnection(300000) catch { case e: IOException => fail(log(runDir.resolve("job.log").toFile), e) }
      assertEquals("pong", link.execute(new PingCommand, classOf[String]))
      assertEquals("registered", link.execute(new RegisterDatasetCommand("default", "SPK.people", "people", JSON.parse(execEnv, classOf[SparkJobExecEnv])), classOf[String]))

      val first = link.execute(new ExecuteSQLCommand("default", 1, "SELECT city, count(*) AS n FROM people GROUP BY city ORDER BY city"), classOf[DkuSparkSQLExecutionResponse])
      assertNull(first.error)
      assertEquals(Seq("city", "n"), first.schema.columns.asScala.map(_.getName))
      assertEquals("[[lyon, 1]]", first.rows.toString)
      assertTrue(first.hasNext)
      val last = link.execute(new NextBatchCommand(1, first.statementIdentifier), classOf[DkuSparkSQLExecutionResponse])
      assertEquals("[[paris, 2]]", last.rows.toString)
      assertFalse(last.hasNext)
      assertTrue(link.execute(new ExecuteSQLCommand("default", 1, "SELECT nope FROM people"), classOf[DkuSparkSQLExecutionResponse]).error.message.contains("`nope`"))
      // a statement with no result set, through the backend's JDBC statement on this link, reports success and takes effect
      val conn = new DkuSparkSQLConnection(new RemotedSparkSQLHandler(link, null, "SPK") { override protected def closeRemote(): Unit = () }, "default", 10)
      assertEquals(0, conn.createStatement().executeUpdate("CREATE TEMPORARY VIEW parisians AS SELECT name FROM people WHERE city = 'paris'"))
      assertEquals("[[2]]", link.execute(new ExecuteSQLCommand("default", 10, "SELECT count(*) FROM parisians"), classOf[DkuSparkSQLExecutionResponse]).rows.toString)

      // the driver stops its context and exits before it answers, as the backend's close expects
      scala.util.Try(link.execute(new StopContextCommand, classOf[RemotedSparkSQLHandler.DkuSparkSQLStopResponse]))
      assertTrue(driver.waitFor(120, TimeUnit.SECONDS), log(runDir.resolve("job.log").toFile))
      assertEquals(0, driver.exitValue(), log(runDir.resolve("job.log").toFile))
    } finally {
      driver.destroy()
      link.close()
    }
  }

  /** The DSS table catalog, set in a job's Spark settings: a Spark SQL recipe reads a Delta dataset of an HDFS connection on the
   *  local filesystem as dss.PROJECT.DATASET (a Delta table of the catalog), after another one wrote it through the Delta fast path */
  @Test def sqlRecipeReadsADeltaDatasetThroughTheCatalog(): Unit = {
    val hadoop = Files.createTempDirectory(home, "hadoop").toUri.toString
    val connection = s"""{"name":"hadoop_local","type":"HDFS","params":{"root":"$hadoop"}}"""
    call("api/admin/connections/save", Map("creation" -> "true", "data" -> connection))
    Files.writeString(home.resolve("config/projects/SPK/datasets/delta_people.json"),
      """{"projectKey":"SPK","name":"delta_people","type":"HDFS","managed":true,"params":{"connection":"hadoop_local","path":"/delta_people"},
        |"formatType":"delta","formatParams":{},"schema":{"columns":[{"name":"name","type":"string"},{"name":"city","type":"string"},{"name":"age","type":"bigint"}]}}""".stripMargin)
    dataset("delta_bycity", "city" -> "string", "n" -> "bigint")
    // the HDFS connection's details, which the backend gives the jobs that it lets read them
    val jobExecEnv = s"""{"connections":{"hadoop_local":$connection},"dipProperties":{},"global":{"levels":[{}]},"perProject":{"SPK":{"levels":[{}]}}}"""
    val conf = Seq("-Dspark.sql.extensions=io.delta.sql.DeltaSparkSessionExtension",
      "-Dspark.sql.catalog.spark_catalog=org.apache.spark.sql.delta.catalog.DeltaCatalog", "-Dspark.sql.catalog.dss=com.daltetra.dip.spark.catalog.DSSTableCatalog")
    val (writeDir, writeRc) = runJob("com.daltetra.dip.spark.SparkSQLRecipeJob",
      """{"inputs":[{"ref":"people","fullName":"SPK.people","registerAsTempTable":true,"tableName":"people"}],
        |"outputs":[{"outputFullName":"SPK.delta_people","sqlQuery":"SELECT name, city, age FROM people","writeMode":"OVERWRITE"}]}""".stripMargin,
      conf = conf, jobExecEnv = jobExecEnv)
    assertEquals(0, writeRc, log(writeDir.resolve("job.log").toFile))
    val (dir, rc) = runJob("com.daltetra.dip.spark.SparkSQLRecipeJob",
      """{"inputs":[],"outputs":[{"outputFullName":"SPK.delta_bycity","sqlQuery":"SELECT city, count(*) AS n FROM dss.SPK.delta_people GROUP BY city","writeMode":"OVERWRITE"}]}""",
      conf = conf, jobExecEnv = jobExecEnv)
    assertEquals(0, rc, log(dir.resolve("job.log").toFile))
    assertTrue(Files.readString(dir.resolve("job.log")).contains("Built table as DELTA_LAKE"), log(dir.resolve("job.log").toFile))
    assertEquals(Seq("lyon,1", "paris,2"), rows("delta_bycity"))
  }

  /** A continuous sync between two Kafka streaming endpoints: the backend reads the input topic, the job writes the output
   *  topic through Spark's Kafka sink with the endpoint's connection and formats. Kafka's own broker runs in a JVM of its own. */
  @Test def continuousSyncWritesAKafkaStreamingEndpoint(): Unit = {
    def freePort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val (kafkaPort, controllerPort) = (freePort, freePort)
    val kafkaDir = Files.createTempDirectory(home, "kafka")
    val serverConf = Files.writeString(kafkaDir.resolve("server.properties"),
      s"""process.roles=broker,controller
         |node.id=1
         |controller.quorum.voters=1@127.0.0.1:$controllerPort
         |listeners=PLAINTEXT://127.0.0.1:$kafkaPort,CONTROLLER://127.0.0.1:$controllerPort
         |controller.listener.names=CONTROLLER
         |listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
         |log.dirs=${kafkaDir.resolve("logs")}
         |offsets.topic.replication.factor=1
         |transaction.state.log.replication.factor=1
         |transaction.state.log.min.isr=1
         |""".stripMargin).toString
    val format = java(kafkaDir.toFile, Map(), kafkaDir.resolve("format.log").toFile, "kafka.tools.StorageTool",
      Seq("format", "-t", Uuid.randomUuid().toString, "-c", serverConf))
    assertTrue(format.waitFor(120, TimeUnit.SECONDS) && format.exitValue() == 0, log(kafkaDir.resolve("format.log").toFile))
    val broker = java(kafkaDir.toFile, Map(), kafkaDir.resolve("broker.log").toFile, "kafka.Kafka", Seq(serverConf))
    var job: Process = null
    try {
      val clientProps = new Properties()
      clientProps.put("bootstrap.servers", s"127.0.0.1:$kafkaPort")
      clientProps.put("key.serializer", classOf[StringSerializer].getName)
      clientProps.put("value.serializer", classOf[StringSerializer].getName)
      clientProps.put("max.block.ms", "300000")
      val producer = new KafkaProducer[String, String](clientProps)
      Seq("""{"name":"ann","age":31}""", """{"name":"bob","age":45}""").foreach { v =>
        producer.send(new ProducerRecord[String, String]("people_in", v)).get(300, TimeUnit.SECONDS)
      }
      producer.close()

      call("api/admin/connections/save", Map("creation" -> "true", "data" -> s"""{"name":"kafka","type":"Kafka","params":{"bootstrapServers":"127.0.0.1:$kafkaPort"}}"""))
      val schema = """"schema":{"columns":[{"name":"name","type":"string"},{"name":"age","type":"bigint"}]}"""
      val endpoints = Files.createDirectories(home.resolve("config/projects/SPK/streaming-endpoints"))
      Files.writeString(endpoints.resolve("people_in.json"), s"""{"type":"kafka","params":{"connection":"kafka","topic":"people_in",
        |"consumerParams":{"properties":[{"key":"auto.offset.reset","value":"earliest"}]}},$schema}""".stripMargin)
      // the topic is the endpoint's template, expanded with its project and id: SPK-people_out
      Files.writeString(endpoints.resolve("people_out.json"), s"""{"type":"kafka","params":{"connection":"kafka","topic":"$${projectKey}-$${seId}",
        |"keyFormatType":"single","keyFormatParams":{"columnName":"name","columnType":"STRING"}},$schema}""".stripMargin)
      // the Kafka connection's details, which the backend gives the jobs
      val jobExecEnv = s"""{"connections":{"kafka":{"name":"kafka","type":"Kafka","params":{"bootstrapServers":"127.0.0.1:$kafkaPort"}}},
        |"dipProperties":{},"global":{"levels":[{}]},"perProject":{"SPK":{"levels":[{}]}}}""".stripMargin
      val runDir = Files.createTempDirectory(home, "run")
      Files.writeString(runDir.resolve("desc.json"),
        """{"recipeProjectKey":"SPK","input":{"ref":"people_in","fullName":"SPK.people_in"},"outputSE":{"ref":"people_out","fullName":"SPK.people_out"},"useGlobalMetastore":false}""")
      job = launch(runDir, "com.daltetra.dip.spark.recipe.CSyncRecipeEntryPoint", Seq(runDir.resolve("desc.json").toString), jobExecEnv = jobExecEnv)

      clientProps.put("key.deserializer", classOf[StringDeserializer].getName)
      clientProps.put("value.deserializer", classOf[StringDeserializer].getName)
      clientProps.put("group.id", "check")
      clientProps.put("auto.offset.reset", "earliest")
      val consumer = new KafkaConsumer[String, String](clientProps)
      consumer.subscribe(Seq("SPK-people_out").asJava)
      val written = scala.collection.mutable.ArrayBuffer[String]()
      val deadline = System.currentTimeMillis() + 300000
      while (written.size < 2) {
        assertTrue(job.isAlive && System.currentTimeMillis() < deadline, log(runDir.resolve("job.log").toFile))
        consumer.poll(Duration.ofSeconds(1)).asScala.foreach(r => written += r.key + " " + r.value)
      }
      consumer.close()
      assertEquals(Seq("""ann {"name":"ann","age":31}""", """bob {"name":"bob","age":45}"""), written.sorted)
    } finally {
      if (job != null) job.destroyForcibly()
      broker.destroy()
      if (!broker.waitFor(60, TimeUnit.SECONDS)) broker.destroyForcibly()
    }
  }
}
