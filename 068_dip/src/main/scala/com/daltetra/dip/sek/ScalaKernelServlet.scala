/*
 * Serves an HTTP command interface for a Spark kernel: a liveness ping, a health report after
 * requesting garbage collection, Scala syntax checking and Spark SQL validation. Each request must
 * carry the shared secret in a header before its path is dispatched. Command results are written
 * as JSON, except ping, which returns plain text. Any throwable raised while handling a command
 * becomes a 500 JSON error, and every command except ping is timed in the debug log.
 */
package com.daltetra.dip.sek

import com.daltetra.dip.connections.CredentialsRemoteFetchConfigurationProvider
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester.SQLRecipeValidationRequest
import com.daltetra.dip.spark.StdDaltetraSparkContext

import scala.collection.JavaConversions._
import jakarta.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import com.daltetra.dip.futures.GarbageCollectionMonitor
import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.utils.{DKULogger, JSON, JsonConverters}
import com.daltetra.dip.utils.JsonConverters.caseClassType
import org.apache.commons.lang.StringUtils
import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext

class ScalaKernelServlet(sharedSecret : String, sparkContext: SparkContext, sqlContext: SQLContext, isHiveQL: Boolean) extends HttpServlet {

    /**
     * Shared by all requests; only /check-health reads its state.
     */
    val gcMonitor = new GarbageCollectionMonitor()

  /**
   * Extracts the code mode from the "mode" URL parameter of the query string.
   */

  private val CODE_MODE = """(?:^|.*&)mode=(\w++).*""".r

  private val logger = DKULogger.getLogger("dku.sek")

  protected def writeJavaObject(resp: HttpServletResponse, o: Any) {
    writeAsJSON(resp, JSON.json(o))
  }

  protected def writeJSON(resp : HttpServletResponse, m:Map[String, Any]){
    writeAsJSON(resp, JsonConverters.toJson(m))
  }

  protected def writeAsJSON(resp : HttpServletResponse, raw : String){
    resp.setContentType("application/json; charset=UTF-8")
    resp.getWriter().write(raw)
  }

  protected def writeAsString(resp : HttpServletResponse, raw : String){
    resp.setContentType("text/plain; charset=UTF-8")
    resp.getWriter().write(raw)
  }

  /**
   * Stdout and stderr are flushed so output written before the failure reaches its stream before
   * the error response goes out.
   */
  protected def sendError(resp : HttpServletResponse, error : Throwable){
    logger.error("Call failed", error)
    System.err.flush()
    System.out.flush()
    resp.setStatus(500)
    resp.setContentType("application/json")
    resp.getWriter().write(JSON.json(new com.daltetra.common.server.APIError(error, true)))
  }

  /**
   * Both validators are built only when a request first needs one.
   */
  lazy private val sparkSQLValidator = new SparkSQLValidator(sparkContext, sqlContext, isHiveQL)
  lazy private val scalaValidator = new ScalaValidator()

  override protected def service(req: HttpServletRequest, resp: HttpServletResponse) {
    val receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret");
    // A blank header is refused even if the configured secret is also blank, and the check runs
    // before any logging or dispatch.
    if(StringUtils.isBlank(receivedSecretKey) || ! StringUtils.equals(sharedSecret, receivedSecretKey)){
      resp.sendError(403);
      return;
    }

    val path = req.getPathInfo()
    val startTime = System.currentTimeMillis
    if (path != "/ping") {
      logger.debug("Received command : " + path)
    }
    try {
      path match {

        case "/ping" =>
          writeAsString(resp, "pong")

        case "/check-health" =>
          // The collection request comes first so the reported state can reflect a fresh
          // collection, though the JVM may ignore it.
          System.gc()
          writeJavaObject(resp, gcMonitor.getCurrentState());

        case "/check-syntax" =>
          // The body is decoded as UTF-8 when the request declares no encoding.
          val encoding = Option(req.getCharacterEncoding).getOrElse("UTF-8")
          val code = scala.io.Source.fromInputStream(req.getInputStream, encoding).mkString
          val mode = req.getQueryString match {
              case CODE_MODE(mode) => CodeMode.valueOf(mode)
              case _ => CodeMode.FREE_FORM
            }
          writeJavaObject(resp, scalaValidator.validate(code, mode))

        case "/validate-sparksql" =>
          val request = JSON.parse(req.getInputStream(), classOf[SQLRecipeValidationRequest])
          // Starts as null so the finally block can tell whether fetchAs succeeded and there is a
          // context to close.
          var apiTicketCtx : CredentialsRemoteFetchConfigurationProvider.FetchAsApiTicket = null

          try {

              apiTicketCtx = CredentialsRemoteFetchConfigurationProvider.fetchAs(request.apiTicket)

              val dkuSparkContext = new StdDaltetraSparkContext(request.apiTicket, request.serializedRecipe.projectKey)
              writeJavaObject(resp, sparkSQLValidator.validate(dkuSparkContext, request))

          } finally {
            if (apiTicketCtx != null) {
              apiTicketCtx.close()
            }
          }

        case _ =>
          // Unknown paths surface through the catch below as a 500 error.
          throw new Exception("Unknown command " + path);
      }
      
    } catch {
      // Errors as well as exceptions are caught, so every failure gets a JSON response.
      case e: Throwable => sendError(resp, e)
    } finally {
      val endTime = System.currentTimeMillis();
      if (path != "/ping") {
        logger.debug("Command " + path + " processed in " + (endTime - startTime) + "ms")
      }
    }
  }
}
