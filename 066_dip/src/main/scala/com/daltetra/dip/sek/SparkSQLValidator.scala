/*
 * Validates SQL recipe statements by running them in a fresh Spark session and collecting the
 * schema of the last SELECT plus any errors as positioned messages. Each validation registers the
 * flagged inputs as temp views, executes every statement in order, then cleans up in a finally
 * block. For HiveQL, a uniquely numbered database is created and selected first and is dropped
 * during cleanup. A companion inheritable thread-local holds the project context only while
 * validate runs.
 */
package com.daltetra.dip.sek

import java.util.concurrent.atomic.AtomicLong

import com.daltetra.dip.coremodel.{InfoMessage, Schema}
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester.{SQLQuerySimpleValidationResult, SQLRecipeValidationRequest}
import com.daltetra.dip.recipes.consistency.RecipeCodes
import com.daltetra.dip.spark.{StdDaltetraSparkContext, sparkToDku}
import com.daltetra.dip.sql.{SQLUtils, SparkSQLDialect}
import com.daltetra.dip.sql.queries.Splitter
import com.daltetra.dip.utils.{DKULogger, registerTempTableProperly}
import org.apache.spark.SparkContext
import org.apache.spark.sql.{AnalysisException, Encoders, SparkSession, functions}

import scala.collection.JavaConverters._

class SparkSQLValidator(val sparkContext: SparkContext, val rootSparkSession: SparkSession, val isHiveQL: Boolean ) {

  val DB_NAME_BASE = "dkuTmpDb"
  /**
   * Suffix for temp database names, so successive validations get dkuTmpDb0, dkuTmpDb1, and so on;
   * atomic so concurrent calls never reuse a name.
   */
  private val counter = new AtomicLong
  private val logger = DKULogger.getLogger("dku.sek.sparksql")

  /**
   * Returns Some(db) only for HiveQL when both CREATE and USE succeed; on failure it logs and
   * returns None, so cleanup skips the database drop.
   */
  protected def setupSparkSession(sparkSession: SparkSession): Option[String] = {
    if (isHiveQL) {
      val db = DB_NAME_BASE + counter.getAndIncrement()
      try {
        sparkSession.sql(s"CREATE DATABASE ${db}")
        sparkSession.sql(s"USE ${db}")
        Some(db)
      } catch {
        case e: Exception => logger.error("Could not create new temp DB", e)
          None
      }
    } else {
      None
    }
  }

  /**
   * Drops the temp views named like the current database's tables, then, if a temp database was
   * created, its tables and the database itself; every exception is logged rather than thrown, so
   * validate still returns its result.
   */
  protected def cleanupSparkSession(sparkSession: SparkSession, dbName: Option[String]) = {
    // Cleaning up 
    try {
      logger.info(s"Cleanup in ${sparkSession.catalog.currentDatabase}")
      val tableNames = sparkSession.catalog.listTables(sparkSession.catalog.currentDatabase).select(functions.col("name")).as(Encoders.STRING).collect()
      logger.info(s"Drop views ${tableNames.mkString(", ")}")
      tableNames.foreach(t => sparkSession.catalog.dropTempView(t))
      logger.info(s"Drop tables via SQL")
      dbName match {
        case None => 
        case Some(db) =>
          try {
            tableNames.foreach(t => sparkSession.sql(s"DROP TABLE IF EXISTS ${dialect.quoteIdentifier(t)}"))
            // Switches away from the temp database before dropping it.
            sparkSession.sql(s"USE default")
            sparkSession.sql(s"DROP DATABASE ${db}")
          } catch {
            case e: Exception => logger.error("Error while dropping database", e)
          }
      }
      sparkSession.catalog.clearCache()
    } catch {
      case e: Exception => logger.error("Error while cleaning SparkSession", e)
    }
  }



  def validate(dkuSparkContext: StdDaltetraSparkContext, request: SQLRecipeValidationRequest): SQLQuerySimpleValidationResult = {
    try {
        // Set for the whole validation and removed in the outer finally, so a reused thread never
        // sees stale context.
        SparkSQLValidator.context.set(SparkSQLValidationContext(dkuSparkContext.projectKey, dkuSparkContext.apiTicket))
        val ret = new SQLQuerySimpleValidationResult()
        ret.queryResultSchema = new Schema()

        request.execEnv.loadInDriverMultithread()

        // A new session keeps temp views and the current database apart from the root session and
        // from other validations.
        val sparkSession = rootSparkSession.newSession()
        sparkSession.synchronized {
          val db = setupSparkSession(sparkSession)
          try {
            for (fdr <- request.inputRefs.asScala) {
              if (fdr.registerAsTempTable) {
                val df = dkuSparkContext.getDataFrame(sparkSession, fdr.fullName)
                registerTempTableProperly(df, fdr.tableName)
              }
            }

            val statementsAndOffsets = request.sqlStatementsAndOffsets
            val statements = statementsAndOffsets.first
            // Only the schema of this statement is reported, but the earlier statements still run
            // so the objects they create are visible to it.
            val selectStatementIndex = SQLUtils.findLastSelectStatement(statements, splitter)
            logger.info(s"Found ${statements.size} parts and the index of the select is $selectStatementIndex")

            for (((statement, offset), i) <- statements.zip(statementsAndOffsets.second).zipWithIndex) {
              try {
                val df = sparkSession.sql(statement)
                if (i == selectStatementIndex) {
                  // the last select statement gives the result schema
                  ret.queryResultSchema.columns = df.schema.map(f => sparkToDku(f)).asJava
                }
              } catch {
                // Missing line or column in the exception defaults to 1.
                case ae: AnalysisException =>
                  val msg = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ae.message)
                    .withPos(ae.line.getOrElse(1) + offset, ae.startPosition.getOrElse(1))
                  ret.messages.addMessage(msg)
                // Other runtime errors have their position parsed out of the message text.
                case re: RuntimeException =>
                  ret.messages.addMessage(makeSparkSQLError(re.getMessage, offset))
              }
            }
          } finally {
            cleanupSparkSession(sparkSession, db)
          }
        }
        ret
    } finally {
      SparkSQLValidator.context.remove()
    }
  }

  // Proper error messages
  lazy val SPARKSQL_ERROR_PREFIX = """^(?s)\[(\d+)\.(\d+)\] (.+?)\n\n *\^$""".r

  /** Extracts proper location markers in the errors produced by Spark's SQL parser/planner */
  protected def makeSparkSQLError(error: String, lineOffset: Int = 0) = {
    error match {
      case SPARKSQL_ERROR_PREFIX(lineNum, colNum, msg) =>
        InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, msg).withPos(lineNum.toInt + lineOffset, colNum.toInt)
      // Unrecognised messages are placed at column 1 of the statement's first line.
      case msg => InfoMessage.fatal(msg).withPos(1 + lineOffset, 1)
    }
  }

  private lazy val dialect = new SparkSQLDialect
  private lazy val splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders)
}

object SparkSQLValidator {
  /**
   * Inheritable, so threads started during a validation also see the context.
   */
  val context = new InheritableThreadLocal[SparkSQLValidationContext]
}
case class SparkSQLValidationContext(projectKey: String, apiTicket: String)
