/*
 * Runs a Spark driver that connects back to a backend socket, builds a SparkContext from the job
 * execution environment, then answers JSON commands from that backend one at a time until it
 * closes the link or asks for a stop. Each command's "type" selects a handler object built from
 * the parsed command; the handler works on the shared SparkContext and its result goes back on the
 * same link. A backend-side close ends the loop and then calls exitWhenDoneIfNeeded, while
 * stopContext skips that call. Any Throwable is logged, passed to storeError and ends the process
 * with status 1.
 */
package com.daltetra.dip.spark.notebook

import java.net.{InetAddress, Socket}

import com.daltetra.dip.io.JavaBlockLink
import com.daltetra.dip.spark.sparksql.RemotedSparkSQLHandler.{NextBatchCommand, _}
import com.daltetra.dip.spark.submit.DKUSparkKubernetesEntrypoint
import com.daltetra.dip.spark.{SparkSuicidalApp, addRemoteRunEnvDefForExecutors}
import com.daltetra.dip.utils._
import com.google.gson.JsonObject
import org.apache.log4j.Logger
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.JavaConverters._

object InteractiveSparkSQLEntryPoint extends SparkSuicidalApp {
  // Exactly one argument, the backend port, is required; anything else exits with status 1 before
  // a connection is attempted.
  if (args.length != 1) {
    System.err.println("usage: InteractiveSparkSQLEntryPoint port")
    System.exit(1)
  }

  val logger = Logger.getLogger("dku.spark.interactive.sparkSQL")
  try {
    com.daltetra.dip.utils.initializeApplication()
    // The DKU_BACKEND_HOST value from remoterun wins; the local host name is used only when it is
    // absent.
    val backendHost = com.daltetra.dip.remoterun.getOrElse("DKU_BACKEND_HOST", InetAddress.getLocalHost.getHostName)
    // A non-numeric port throws here and reaches the outer catch, so the process exits with status
    // 1.
    val port = args(0).toInt
    logger.info("Using host for backend " + backendHost)
    logger.info("Using port for backend " + port)

    val link = new JavaBlockLink()
    link.setSocket(new Socket(backendHost, port))

    logger.info("Connected.")

    try {
      logger.info("Creating Spark context")

      val conf = new SparkConf()

      import com.daltetra.dip.remoterun
      val execEnv = remoterun.getJobExecEnv()
      // Extra settings must be on the SparkConf before the SparkContext is built from it.
      execEnv.additionalSparkConf.asScala.foreach { cdp =>
        conf.set(cdp.name, cdp.value)
      }

      val sc = new SparkContext(conf)

      // The fetch request can be null; when present, each listed path is registered with addFile.
      val fr = DKUSparkKubernetesEntrypoint.getFetchRequest()
      if (fr != null) {
        fr.pathsToDistribute.asScala.toList.foreach{ path =>
          sc.addFile(path)
        }
      }

      // This needs the SparkContext, so it runs only after the context is built.
      addRemoteRunEnvDefForExecutors(sc)

      var running = true
      // Set only by stopContext, so exitWhenDoneIfNeeded is skipped for a context that doStop has
      // already handled.
      var stopped = false
      while (running) {
        logger.info("Waiting for command")
        val commandJson = link.receiveJsonResponse(classOf[JsonObject])
        // A null message means the backend closed its side, which ends the loop without throwing.
        if (commandJson == null) {
          logger.info("Closed from backend side")
          running = false
        } else {
          logger.info("Received command " + commandJson.get("type").getAsString)
          commandJson.get("type").getAsString match {
            case "ping" =>
              // The reply to ping is a bare string, sent with sendStringRequest rather than
              // sendRequest.
              link.sendStringRequest("pong")
            case "registerDataset" =>
              val registerDatasetCommand = JSON.parse(commandJson, classOf[RegisterDatasetCommand])
              // "ALL" entries are dropped, and a null or all-"ALL" list becomes None, passed on as
              // null; for example ["ALL","a"] gives Some(List("a")), while ["ALL"] gives None.
              val partitions : Option[List[String]] = if (registerDatasetCommand.partitions == null) {
                None
              } else {
                val filteredPartitions = registerDatasetCommand.partitions.asScala.toList.collect {
                  case p if p != "ALL" => p
                }
                if (filteredPartitions.nonEmpty) {
                  Some(filteredPartitions)
                } else {
                  None
                }
              }
              val registerer = new DkuRegisterDataset(
                registerDatasetCommand.database,
                registerDatasetCommand.datasetFullName,
                registerDatasetCommand.tableName,
                JSON.json(registerDatasetCommand.datasetEnv),
                partitions.orNull
              )
              link.sendStringRequest(registerer.doRegisterDataset(sc))

            case "readDataset" =>
              val readDatasetCommand = JSON.parse(commandJson, classOf[ReadDatasetCommand])
              // Null partition or column lists stay null rather than becoming empty lists.
              val executor = new DkuRemoteDatasetRead(
                readDatasetCommand.dataset,
                JSON.json(readDatasetCommand.datasetEnv),
                readDatasetCommand.sampling,
                if (readDatasetCommand.partitions == null) null else readDatasetCommand.partitions.asScala.toList,
                if (readDatasetCommand.columnNames == null) null else readDatasetCommand.columnNames.asScala.toList,
                readDatasetCommand.filterExpression
              )
              link.sendRequest(executor.doReadDataset(sc))

            case "prepareSQL" =>
              val prepareSQLCommand = JSON.parse(commandJson, classOf[PrepareSQLCommand])
              val executor = new DkuRemoteSparkSQLPreparedStatement(prepareSQLCommand.database, prepareSQLCommand.sql)
              link.sendRequest(executor.doPrepareSQL(sc))
            case "executeSQL" =>
              val executeSQLCommand = JSON.parse(commandJson, classOf[ExecuteSQLCommand])
              val executor = new DkuRemoteSparkSQLStatement(executeSQLCommand.database, executeSQLCommand.fetchSize, executeSQLCommand.sql)
              link.sendRequest(executor.doExecuteSQL(sc))
            case "executeSQLAndScript" =>
              val executeSQLAndScriptCommand = JSON.parse(commandJson, classOf[ExecuteSQLAndScriptCommand])
              val executor = new DkuRemoteSparkSQLAndScriptStatement(executeSQLAndScriptCommand.database, executeSQLAndScriptCommand.fetchSize,
                executeSQLAndScriptCommand.sql,
                JSON.json(executeSQLAndScriptCommand.scriptSteps),
                JSON.json(executeSQLAndScriptCommand.scriptOutputSchema),
                executeSQLAndScriptCommand.reportLocation,
                JSON.json(executeSQLAndScriptCommand.resourceMapping)
              )
              link.sendRequest(executor.doExecuteSQL(sc))
            case "nextBatch" =>
              val nextBacthCommand = JSON.parse(commandJson, classOf[NextBatchCommand])
              // This handler is the only one that does not take the SparkContext.
              val executor = new DkuRemoteNextBatch(nextBacthCommand.fetchSize, nextBacthCommand.sql)
              link.sendRequest(executor.doNextBatch)
            case "addFiles" =>
              val addFilesCommand = JSON.parse(commandJson, classOf[AddFilesCommand])
              val executor = new DkuAddFiles(addFilesCommand.executionId, JSON.json(addFilesCommand.resourceMapping))
              link.sendRequest(executor.doAddFiles(sc))
            case "stopContext" =>
              val executor = new DkuStopContext()
              // The stop result is sent before the loop flag is cleared, so the backend gets a
              // reply first.
              link.sendRequest(executor.doStop(sc))
              running = false
              stopped = true;

            // An unknown type throws, which runs the finally block and then the outer catch, so
            // the process exits with status 1.
            case _ => throw new IllegalArgumentException("Unexpected command " + commandJson.get("type").getAsString)
          }
        }
      }

      if (!stopped) {
        com.daltetra.dip.remoterun.exitWhenDoneIfNeeded(sc)
      }
    } finally {
      // This runs on a normal end and on failure alike, so the backend is sent a null command
      // before the socket closes.
      if (link.hasSocket) {
        link.sendNullCommand()
        link.close()
      }
    }
  } catch {
    // Any Throwable, including one raised during connection or context setup, is logged and stored
    // before the process exits with status 1.
    case t: Throwable =>
      logger.error("Failure while evaluating sparksql", t)
      com.daltetra.dip.remoterun.storeError(t)
      System.exit(1)
  }
}
