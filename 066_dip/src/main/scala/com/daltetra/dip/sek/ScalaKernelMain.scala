/*
 * Runs a local Spark process that serves a small, secret-protected command interface for checking
 * Scala syntax and validating Spark SQL. ScalaKernelMain sets up the application, Hadoop security
 * and a two-thread local Spark session, and reads the shared secret from a file under DIP_HOME. It
 * then starts a server around the servlet logic and prints the bound port between two marker lines
 * on stdout. Each request goes through service, which rejects a wrong or blank secret with 403,
 * dispatches on the path and turns any thrown error into a 500 JSON body. A watcher thread ends
 * the process once stdin closes.
 */
package com.daltetra.dip.sek

import java.io._

import com.daltetra.dip.spark.compat.{ScalaKernelServer, ScalaKernelServletLogic, ScalaKernelServletRequestT, ScalaKernelServletResponseT}
import com.daltetra.dip.recipes.code.scala.{CodeMode, ScalaKernelHandle}
import com.daltetra.common.server.APIError
import com.daltetra.dip.ApplicationConfigurator
import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider
import com.daltetra.dip.futures.GarbageCollectionMonitor
import com.daltetra.dip.hadoop.HadoopLoader
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester.SQLRecipeValidationRequest
import com.daltetra.dip.spark.{LocalMetastoreHiveConfig, StdDaltetraSparkContext, SparkSuicidalApp, setupSparkSession}
import com.daltetra.dip.utils._
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession

import scala.io.Source

/**
 * The request surface service relies on: the secret header, the path used for dispatch, the
 * charset and body for code, and the query string for the mode.
 */
trait ScalaServletRequest {
    def getHeader(contentType: String): String = ???
    def getPathInfo(): String = ???
    def getCharacterEncoding(): String = ???
    def getInputStream(): InputStream = ???
    def getQueryString(): String = ???
}

/**
 * The write helpers and sendError set the status and content type before writing to the writer.
 */
trait ScalaServletResponse {
    def setStatus(status: Int): Unit = ???
    def sendError(status: Int): Unit = ???
    def setContentType(contentType: String): Unit = ???
    def getWriter(): PrintWriter = ???
}

/**
 * ScalaKernelMain calls start, then getLocalPort, then join on an instance of this type.
 */
class ScalaKernelServerBase[Req <: ScalaServletRequest, Resp <: ScalaServletResponse](val logic: ScalaKernelServletLogicBase[Req, Resp]) {
    def start(): Unit = ???
    def getLocalPort(): Int = ???
    def join(): Unit = ???
}

/**
 * sharedSecret is compared with the header of every request; the Spark context, session and
 * isHiveQL reach only the SQL validator.
 */
class ScalaKernelServletLogicBase[Req <: ScalaServletRequest, Resp <: ScalaServletResponse](
        val sharedSecret: String,
        val sparkContext: SparkContext,
        val sparkSession: SparkSession,
        val isHiveQL: Boolean) {

    /**
     * /check-health reports the state of this monitor, and there is one per logic instance.
     */
    val gcMonitor = new GarbageCollectionMonitor()

    // Extracts the value of the "mode" parameter from the query string
    private val CODE_MODE = "(?:^|.*&)mode=(\\w++).*".r

    private val logger = DKULogger.getLogger("dku.sek")

    /**
     * Both validators are lazy, so each is built on the first request that needs it rather than
     * when the logic is constructed.
     */
    private lazy val sparkSQLValidator = new SparkSQLValidator(sparkContext, sparkSession, isHiveQL)
    private lazy val scalaValidator = new ScalaValidator()

    protected def writeJavaObject(resp: Resp, o: Any) = writeAsJSON(resp, JSON.json(o))
    protected def writeJSON(resp: Resp, m: Map[String, Any]) = writeAsJSON(resp, JsonConverters.toJson(m))
    /**
     * The content type is set before getWriter is called, so the UTF-8 charset applies to the text
     * that is written.
     */
    protected def writeAsJSON(resp: Resp, raw: String) = {
        resp.setContentType("application/json; charset=UTF-8")
        resp.getWriter().write(raw)
    }
    protected def writeAsString(resp: Resp, raw: String) = {
        resp.setContentType("text/plain; charset=UTF-8")
        resp.getWriter().write(raw)
    }

    /**
     * Standard output and standard error are flushed first, so text printed while the command ran
     * is not left buffered behind the error.
     */
    protected def sendError(resp: Resp, error: Throwable) {
        logger.error("Call failed", error)
        System.err.flush()
        System.out.flush()
        resp.setStatus(500)
        resp.setContentType("application/json")
        resp.getWriter().write(JSON.json(new APIError(error, true)))
    }

    def service(req: Req, resp: Resp) {
        val receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret")
        // A missing or blank header is refused even before comparison, and any mismatch also gets
        // 403 with no body written by this code.
        if (StringUtils.isBlank(receivedSecretKey) || !StringUtils.equals(sharedSecret, receivedSecretKey)) {
            resp.sendError(403);
        } else {
            val path = req.getPathInfo()
            val startTime = System.currentTimeMillis()
            // Ping requests are not logged on arrival, and they are not timed in the finally block
            // either.
            if (path != "/ping") {
                logger.debug("Received command : " + path );
            }
            try {
                path match {
                    case "/ping" =>
                        writeAsString(resp, "pong")
                    case "/check-health" => 
                        // A collection is forced before the monitor is read, so the reported state
                        // reflects memory after GC.
                        System.gc()
                        writeJavaObject(resp, gcMonitor.getCurrentState())
                    case "/check-syntax" =>
                        // Falls back to UTF-8 when the request declares no charset.
                        val encoding = Option(req.getCharacterEncoding()).getOrElse("UTF-8")
                        val code = Source.fromInputStream(req.getInputStream(), encoding).mkString
                        val queryString = req.getQueryString();
                        // A query string without a mode parameter means FREE_FORM.
                        val mode = queryString match {
                            case CODE_MODE(mode) => CodeMode.valueOf(mode)
                            case _ => CodeMode.FREE_FORM
                        }

                        // The thread's context class loader is pointed at this class's loader
                        // before validation.
                        Thread.currentThread().setContextClassLoader(getClass.getClassLoader)
                        val messages = scalaValidator.validate(code, mode)
                        writeJavaObject(resp, messages)
                    case "/validate-sparksql" => 
                        val request = JSON.parse(req.getInputStream(), classOf[SQLRecipeValidationRequest])

                        // Starts as null so the finally block closes the context only if fetchAs
                        // returned one.
                        var apiTicketCtx : CredentialsRemoteFetchConfigurationProvider.FetchAsApiTicket = null 
                        Thread.currentThread().setContextClassLoader(getClass.getClassLoader)
                        try {
                            apiTicketCtx = CredentialsRemoteFetchConfigurationProvider.fetchAs(request.apiTicket)                       
                            val dkuSparkContext = new StdDaltetraSparkContext(request.apiTicket, request.serializedRecipe.projectKey)
                            
                            val messages = sparkSQLValidator.validate(dkuSparkContext, request)
                            writeJavaObject(resp, messages)
                        } finally {
                            if(apiTicketCtx != null)
                                apiTicketCtx.close();
                        }                        

                    // Unknown paths throw, and the catch below turns that into a 500 response.
                    case somethingElse =>
                        throw new Exception(s"Unknown command $path")
                }
            } catch {
                // Throwable is caught, so errors as well as exceptions become a JSON error
                // response.
                case e: Throwable => sendError(resp, e)
            } finally {
                // Runs on success and on failure, so the logged duration covers failed commands
                // too.
                val endTime = System.currentTimeMillis()
                if (path != "/ping") {
                    logger.debug(s"Command $path processed in ${endTime - startTime}ms");
                }
            }
        }
    }

}

object ScalaKernelMain extends SparkSuicidalApp {
    override protected val logger = Logger.getLogger("dku.sek")

    initializeApplication(canReadConf = true, multithread = true)
    // Application settings must already be initialized here, because the Hadoop settings are read
    // from them.
    HadoopLoader.initializeSecurity(ApplicationConfigurator.getGeneralSettings().hadoopSettings, true, false)

    /**
     * A local master with two worker threads; no cluster is used.
     */
    val sparkConf = new SparkConf().setAppName(this.getClass.getSimpleName).setMaster("local[2]")
    val (sctx, sparkSession, isHiveCtx) = setupSparkSession(
        LocalMetastoreHiveConfig(new File("."), "SEK"),
        None,
        sparkConf)

    override val sparkContext = sctx

    /**
     * Read once at startup. A missing or unreadable file exits with status 1, and the null after
     * exit only satisfies the expression's type.
     */
    private val secretKey = {
        val ssFile = new File(System.getenv("DIP_HOME") + "/run/shared-secret.txt");
        if (ssFile.isFile()) {
            try {
                DKUFileUtils.readFileToStringUTF8(ssFile);
            } catch {
                case e: IOException =>
                    logger.error("Cannot read shared secret", e);
                    System.exit(1);
                    null
            }
        } else {
            logger.error("Cannot read shared secret, file " + ssFile + " does not exist");
            System.exit(1);
            null
        }
    }

    // Exits as soon as standard input is closed
    new Thread("stdin-watcher") {
        // Blocks on stdin: end of stream exits with status 0 and a read error exits with status 1,
        // so the kernel ends when its parent closes the pipe.
        override def run() = {
            try {
                while (true) {
                    if (System.in.read() == -1) {
                        logger.warn("Standard input closed, exiting");
                        System.exit(0);
                    }
                }
            } catch {
                case e: IOException =>
                    logger.warn("Error reading standard input, exiting", e);
                    System.exit(1);
            }
            
        }
    }.start();

    /**
     * The server is started before the port is printed, so a real port can be reported.
     */
    val ks: ScalaKernelServletLogicBase[ScalaKernelServletRequestT, ScalaKernelServletResponseT] =  new ScalaKernelServletLogic(secretKey, sparkContext, sparkSession, isHiveCtx)
    /**
     * The server wraps the logic, and each incoming request goes to its service method.
     */
    val server = new ScalaKernelServer(ks)
    server.start()
    val port = server.getLocalPort()
    logger.info("Kernel started on port " + port)
    // The handle that started this kernel reads the port between these two lines on stdout.
    System.out.println(ScalaKernelHandle.LINE_PRECEDING_PORT)
    System.out.println(port)
    System.out.println(ScalaKernelHandle.LINE_FOLLOWING_PORT)
    System.out.flush()

    // Blocks the main thread for as long as the server runs.
    server.join()
}
