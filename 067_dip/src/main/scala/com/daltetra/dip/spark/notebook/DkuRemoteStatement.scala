/*
 * Livy jobs that run Spark SQL statements, scripted SQL and dataset reads in the remote driver,
 * and return their results to the caller in batches of rows. Each DataFrame is stored in
 * DkuSparkSQLContext.sharedIterators under a statement identifier, together with its schema and a
 * row iterator. The execute jobs create that iterator at once and send back the first batch. The
 * prepare and read jobs store a null iterator and send back only the schema. DkuRemoteNextBatch
 * looks the entry up, creates the iterator on its first call, and keeps consuming from it; every
 * job turns any Throwable into the response's error field.
 */
package com.daltetra.dip.spark.notebook

import com.daltetra.dip.coremodel.Schema
import com.daltetra.dip.spark.SparkJobExecEnv
import com.daltetra.dip.spark.sparksql.{DkuSparkSQLExecutionResponse, RemotedSparkSQLHandler}
import com.daltetra.dip.shaker.model.ScriptStep

import scala.collection.JavaConverters._

import com.daltetra.dip.utils.JSON

import com.daltetra.dip.datasets.SamplingParam

import com.daltetra.dip.coremodel.{SerializedDataset, Dataset}

import com.daltetra.common.server.SerializedError
import com.daltetra.dip.remoterun

import org.apache.livy.{JobContext, Job}

import com.daltetra.dip.shaker.sql._
import org.apache.spark.SparkContext

/**
 * Runs the SQL immediately and returns the first batch, using the SQL text itself as the key for
 * later batches.
 */
class DkuRemoteSparkSQLStatement(
    hiveDB : String,
    fetchSize : Integer,
    sql : String) extends Job[DkuSparkSQLExecutionResponse] with RowIteratorConsumer with CTASBreaker {

  /**
   * Livy supplies a JobContext; the underlying SparkContext is unwrapped so that doExecuteSQL can
   * also be called without Livy.
   */
  override def call(jobContext: JobContext): DkuSparkSQLExecutionResponse = doExecuteSQL(jobContext.sc.sc)

  def doExecuteSQL(sc: SparkContext): DkuSparkSQLExecutionResponse = {
    val ret = new DkuSparkSQLExecutionResponse

    try {
      DkuSparkSQLContext.logger.info(s"Execute on db ${hiveDB}, sql= ${sql}")
      // Must come before reading DkuSparkSQLContext.ss, which is taken from the shared context on
      // the next line.
      DkuSparkSQLContext.init(sc, true, Option(hiveDB))
      val sqlContext = DkuSparkSQLContext.ss
      val df = breakIfCTASAndRun(sql, sqlContext)
      val dfSchema = df.schema
      // Spark's toLocalIterator brings partitions to the driver one at a time, so rows are
      // streamed rather than collected all at once.
      val dfIterator = df.rdd.toLocalIterator
      // Stored before the first batch is consumed, so DkuRemoteNextBatch resumes from the very
      // iterator this call advanced.
      DkuSparkSQLContext.sharedIterators.put(sql, SparkSQLStatementInProgress(df, dfSchema, dfIterator))
      // ret is passed in, so the first batch of at most fetchSize rows travels back in this same
      // response.
      consumeRows(dfSchema, dfIterator, fetchSize, ret)
      // Set only after everything above succeeds; on failure the caller gets just the error.
      ret.statementIdentifier = sql
      ret.iteratorIsReady = true
    } catch {
      // Catching Throwable returns even fatal errors as a SerializedError in the response instead
      // of failing the Livy job.
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to execute", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}

/**
 * Prepare a SQL statement, meaning that we get the schema only, without running the query
 */
class DkuRemoteSparkSQLPreparedStatement(
    hiveDB : String,
    sql : String) extends Job[DkuSparkSQLExecutionResponse] with RowIteratorConsumer with CTASBreaker {

  /**
   * Unwraps the SparkContext as the other jobs do.
   */
  override def call(jobContext: JobContext): DkuSparkSQLExecutionResponse = doPrepareSQL(jobContext.sc.sc)

  def doPrepareSQL(sc: SparkContext): DkuSparkSQLExecutionResponse = {
    val ret = new DkuSparkSQLExecutionResponse

    try {
      DkuSparkSQLContext.logger.info(s"Execute on db ${hiveDB}, sql= ${sql}")
      DkuSparkSQLContext.init(sc, true, Option(hiveDB))
      val sqlContext = DkuSparkSQLContext.ss
      val df = breakIfCTASAndRun(sql, sqlContext)
      val dfSchema = df.schema
      // The null iterator marks the query as not yet run; DkuRemoteNextBatch tests for null and
      // starts execution on the first fetch.
      DkuSparkSQLContext.sharedIterators.put(sql, SparkSQLStatementInProgress(df, dfSchema, null))
      ret.iteratorIsReady = false
      ret.statementIdentifier = sql
      // Each Spark field is converted with sparkToDku, so the caller learns the column types
      // without any rows being computed.
      ret.schema.columns.addAll(dfSchema.map{f => com.daltetra.dip.spark.sparkToDku(f)}.asJava)
    } catch {
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to prepare", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}

/**
 * Prepare a dataset read, meaning that we get the schema only, without actually reading all the data
 */
class DkuRemoteDatasetRead(
    sd : SerializedDataset,
    datasetEnv : String,
    sampling : SamplingParam,
    partitions : List[String],
    columnNames : List[String],
    filterExpression : String) extends Job[DkuSparkSQLExecutionResponse] with RowIteratorConsumer {

  override def call(jobContext: JobContext): DkuSparkSQLExecutionResponse = doReadDataset(jobContext.sc.sc)

  def doReadDataset(sc: SparkContext): DkuSparkSQLExecutionResponse = {
    val ret = new DkuSparkSQLExecutionResponse
    try {
      DkuSparkSQLContext.logger.info(s"Read dataset ${sd.getFullName()}")
      // The database is fixed to "default" here, unlike the SQL jobs, which take it as a
      // parameter.
      DkuSparkSQLContext.init(sc, true, Option("default"))
      // The execution environment arrives as JSON and is loaded into the driver before the dataset
      // is rebuilt from its serialized form.
      JSON.parse(datasetEnv, classOf[SparkJobExecEnv]).loadInDriver

      val dataset = Dataset.fromSerialized(sd)

      val dfWithMode = DkuSparkSQLContext.dsc.getAsSampledDataFrameInternal(DkuSparkSQLContext.ss, dataset, sampling, partitions,
        columnNames, filterExpression)

      // Only the DataFrame element of the returned pair is used.
      val df = dfWithMode._1
      val dfSchema = df.schema
      // A dataset named PROJ.orders gets the key "datasetRead:PROJ.orders"; the prefix keeps it
      // apart from keys that are raw SQL text.
      val statementIdentifier = "datasetRead:" + dataset.getFullName()
      DkuSparkSQLContext.sharedIterators.put(statementIdentifier, SparkSQLStatementInProgress(df, dfSchema, null))
      ret.iteratorIsReady = false
      ret.statementIdentifier = statementIdentifier
      ret.schema.columns.addAll(dfSchema.map{f => com.daltetra.dip.spark.sparkToDku(f)}.asJava)
    } catch {
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to prepare read", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}

/**
 * Runs SQL, applies a chain of script steps to the result, and returns the first batch of the
 * transformed rows.
 */
class DkuRemoteSparkSQLAndScriptStatement(
    hiveDB : String,
    fetchSize : Integer,
    sql : String,
    scriptStepsData : String,
    scriptOutputSchemaData : String,
    reportLocation : String,
    resourceMapping : String) extends Job[DkuSparkSQLExecutionResponse] with RowIteratorConsumer {

  override def call(jobContext: JobContext): DkuSparkSQLExecutionResponse = doExecuteSQL(jobContext.sc.sc)

  def doExecuteSQL(sc: SparkContext): DkuSparkSQLExecutionResponse = {
    val ret = new DkuSparkSQLExecutionResponse

    try {
      ScriptStep.loadClass()

      // The anonymous TypeToken subclass preserves the generic Map type, which Gson needs in order
      // to deserialize into Map[String,String].
      val resourceMappingMap = JSON.parse[java.util.Map[String,String]](resourceMapping, new com.google.gson.reflect.TypeToken[java.util.Map[String,String]]() {}).asScala.toMap

      val rawScriptSteps = JSON.parse[java.util.List[ScriptStep]](scriptStepsData, new com.google.gson.reflect.TypeToken[java.util.List[ScriptStep]]() {})
      // Nested steps are flattened, and only enabled processors are kept before compilation.
      val scriptSteps = AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(rawScriptSteps)
      // A null or empty schema string yields a null output schema, which is passed on to the
      // compiler unchanged.
      val scriptOutputSchema = if (scriptOutputSchemaData != null && scriptOutputSchemaData.length() != 0) (JSON.parse(scriptOutputSchemaData, classOf[Schema])) else null

      DkuSparkSQLContext.logger.info(s"Execute on db ${hiveDB}, sql= ${sql}")
      DkuSparkSQLContext.init(sc, true, Option(hiveDB))

      // Plain ss.sql is used here, without the CTAS handling that the other SQL jobs apply.
      val df = DkuSparkSQLContext.ss.sql(sql)

      val reportLocationFile = if (reportLocation != null) new java.io.File(reportLocation) else null
      // Falls back to "__DKU_ANY_PROJECT__" when the Spark conf has no project key.
      val projectKey = sc.getConf.get("dku.spark.sql.projectKey", "__DKU_ANY_PROJECT__")

      // The schema and the iterator below come from the scripted DataFrame, not from the raw SQL
      // result.
      val scripted = new com.daltetra.dip.shaker.sparkimpl.FullCompiler().apply(sc, DkuSparkSQLContext.ss, df, None, scriptSteps.asScala.toList, resourceMappingMap, scriptOutputSchema, true, reportLocationFile, projectKey  )
      val dfSchema = scripted.schema
      val dfIterator = scripted.rdd.toLocalIterator

      // Keyed by the SQL text, so it shares a key space with DkuRemoteSparkSQLStatement entries
      // for the same SQL.
      DkuSparkSQLContext.sharedIterators.put(sql, SparkSQLStatementInProgress(scripted, dfSchema, dfIterator))
      consumeRows(dfSchema, dfIterator, fetchSize, ret)
      ret.statementIdentifier = sql
      ret.iteratorIsReady = true
    } catch {
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to execute and shake", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}

/**
 * Fetches the next batch for a statement that an earlier job stored under statementIdentifier.
 */
class DkuRemoteNextBatch(fetchSize : Integer, statementIdentifier : String) extends Job[DkuSparkSQLExecutionResponse] with RowIteratorConsumer {

  override def call(jobContext: JobContext): DkuSparkSQLExecutionResponse = doNextBatch()

  def doNextBatch(): DkuSparkSQLExecutionResponse = {
    val ret = new DkuSparkSQLExecutionResponse

    try {
      DkuSparkSQLContext.logger.info(s"Next batch of rows for iterator= ${statementIdentifier}")

      val statementInProgress = DkuSparkSQLContext.sharedIterators.get(statementIdentifier)
      val df = statementInProgress.df
      val dfSchema = statementInProgress.schema

      // A null iterator comes from the prepare or dataset-read jobs.
      if (statementInProgress.iterator == null) {
        /**
         * First iteration, will trigger an execution of the full pipeline
         */
        val dfIterator = df.rdd.toLocalIterator
        // The entry is replaced so that it holds the new iterator, and later calls take the else
        // branch and continue from it.
        DkuSparkSQLContext.sharedIterators.put(statementIdentifier, SparkSQLStatementInProgress(df, dfSchema, dfIterator))
        consumeRows(dfSchema, dfIterator, fetchSize, ret)
      } else {
        // Continues from wherever the previous batch stopped; an exhausted iterator is still
        // handed to consumeRows.
        val dfIterator = statementInProgress.iterator
        consumeRows(dfSchema, dfIterator, fetchSize, ret)
      }

      ret.statementIdentifier = statementIdentifier
      ret.iteratorIsReady = true
    } catch {
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to iterate", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}

class DkuStopContext() extends Job[RemotedSparkSQLHandler.DkuSparkSQLStopResponse] with RowIteratorConsumer {

  override def call(jobContext: JobContext): RemotedSparkSQLHandler.DkuSparkSQLStopResponse = doStop(jobContext.sc.sc)

  /**
   * The shared context is not initialized here; the call only asks remoterun whether the driver
   * should exit and lets it act.
   */
  def doStop(sc: SparkContext): RemotedSparkSQLHandler.DkuSparkSQLStopResponse = {
    val ret = new RemotedSparkSQLHandler.DkuSparkSQLStopResponse

    try {
      remoterun.exitWhenDoneIfNeeded(sc)
    } catch {
      case t : Throwable => {
        DkuSparkSQLContext.logger.error(s"Failed to iterate", t)
        ret.error = new SerializedError(t, true)
      }
    }
    ret
  }
}
