/*
 * Connects Spark code to a backend API and moves data between Spark and stored datasets. The
 * companion object reads settings once per process to build the backend URL, and sends
 * ticket-authenticated commands to that backend. The class reads datasets into RDDs or DataFrames
 * and writes DataFrames, RDDs, streams and schemas back. Every instance calls initialize() from
 * its constructor, so the shared URL, path and certificate fields are set before any command is
 * sent. Reads go through a FastPathHandler whose hooks map to native readers for CSV, JSON,
 * Parquet, ORC, Delta, Iceberg, Snowflake, JDBC and Hive SQL, with a backend-fed remote RDD as the
 * fallback. Writes pick a native writer by storage type and format, and otherwise fall back to a
 * remote save in a single partition.
 */
package com.daltetra.dip.spark

import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.{util => ju}

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import com.daltetra.dip.custom.PluginSettingsResolver
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient
import com.daltetra.dip.spark.compat.dataset2DataFrame
import com.daltetra.dss.spark.DaltetraSparkContext

import org.apache.spark.sql.types._
import org.apache.spark.sql.SQLContext
import java.io.InputStream
import com.daltetra.dip.sql.SparkSQLDialect
import com.daltetra.dip.sql.queries.ExpressionUtils

/**
 * Holds process-wide connection settings and stateless helpers shared by every instance.
 * initialize() fills the api* fields once, and the executeCommand family reads them to reach the
 * backend. The sampling and format predicates are pure checks that the class uses to choose
 * between native and remote read and write paths.
 */
object StdDaltetraSparkContext {
	import com.daltetra.dip.remoterun
	import com.daltetra.dip.utils.tryWith
	import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner.FlowSpec
	import scala.reflect.ClassTag

	import org.apache.log4j.Logger

	/**
	 * Process-wide state shared by every StdDaltetraSparkContext. It is written under the object
	 * lock in initialize() but read without it.
	 */
	var initializedHostPort = false
	/**
	 * Set only when DKU_SERVER_KIND is JEK or CAK; otherwise it keeps its previous value, which is
	 * null at start. initialize() then passes flowSpec != null to the plugin settings resolver to
	 * say whether the code runs in a flow.
	 */
	var flowSpec: FlowSpec = null
	/**
	 * Prefix of every command path, because commands are posted to apiPath + "/" + command + "/".
	 * With the non-flow prefix dip/api/tintercom, the command datasets/list-partitions is posted
	 * to dip/api/tintercom/datasets/list-partitions/.
	 */
	var apiPath : String = null
	var apiHost : String = null
	/**
	 * Differs from apiHost only when DKU_*_HOST is unset and the matching _FOR_REMOTE setting is
	 * present. Example: with only DKU_BACKEND_HOST_FOR_REMOTE=r1 set, apiHost is the local
	 * hostname and apiRemoteHost is r1.
	 */
	var apiRemoteHost : String = null
	/**
	 * Stays 0 when no port setting exists. A non-numeric setting makes toInt throw
	 * NumberFormatException inside initialize(), which leaves the flag clear.
	 */
	var apiPort = 0
	var apiProtocol : String  = null
	var apiURL : String = null
	var apiRemoteURL : String = null
	/**
	 * Null when DKU_SERVER_CERT is unset. It is passed unchanged to every API client and to the
	 * plugin settings resolver.
	 */
	var apiServerCert : String = null
	/**
	 * Set from the flow spec in the job branch only, and used there for logging; otherwise it
	 * keeps its old value.
	 */
	var activityId : String = null

	/**
	 * The class imports this logger, so messages from the object and from instances share one log
	 * category.
	 */
	private val logger = Logger.getLogger("dku.spark.context")
	
	/**
	 * Clears only the flag, under the same lock that initialize() takes, so the next initialize()
	 * recomputes every api* field. The fields keep their old values until then. The shared context
	 * reset runs after the lock is released.
	 */
	def uninitialize(): Unit = {
		StdDaltetraSparkContext.synchronized {
			initializedHostPort = false
		}
		DaltetraSparkContext.resetContext()
	}

	/**
	 * The whole body runs under the object lock, so concurrent constructors cannot interleave.
	 * Only the first call that succeeds does the work; later calls see the flag set and return at
	 * once.
	 */
	def initialize(): Unit = StdDaltetraSparkContext.synchronized {
		if (!initializedHostPort) {
			// The flag is set only once all work has succeeded, so a call that threw part-way
			// through leaves it clear and a later call runs again.
			com.daltetra.dip.utils.initializeApplication()

			// Detect whether we run inside a Daltetra Flow or not
			val localHostname = InetAddress.getLocalHost().getHostName()

			// JEK and CAK both select the job branch, which reads DKU_SERVER_* settings and the
			// flow spec. Any other value, including an absent one, selects the backend branch,
			// which uses the fixed dip/api/tintercom prefix and DKU_BACKEND_* settings.
			val serverKind = remoterun.get("DKU_SERVER_KIND")
			serverKind match {
				case Some("JEK") | Some("CAK") =>
					logger.info("Running for job")
					apiHost = remoterun.getOrElse("DKU_SERVER_HOST", localHostname)
					// Lookup order is DKU_SERVER_HOST, then DKU_SERVER_HOST_FOR_REMOTE, then the
					// local hostname. apiHost skips the middle step.
					apiRemoteHost = remoterun.getOrElse("DKU_SERVER_HOST", remoterun.getOrElse("DKU_SERVER_HOST_FOR_REMOTE", localHostname))
					apiPort = remoterun.getOrElse("DKU_SERVER_PORT", "0").toInt
					apiProtocol = remoterun.getOrElse("DKU_SERVER_PROTOCOL", "http")
					// The next line reads a field of flowSpec, so this branch needs getFlowSpec()
					// to return a value. Both the API prefix and the activity id come from that
					// spec.
					flowSpec = remoterun.getFlowSpec().getOrElse(null)
					apiPath = flowSpec.tintercomAPIBase
					activityId = flowSpec.currentActivityId
					logger.info("Init: running in flow, " + serverKind.get
						+ " port = " + apiPort + " activityId = " + activityId)

				case _ =>
					apiPath = "dip/api/tintercom"
					apiHost = remoterun.getOrElse("DKU_BACKEND_HOST", localHostname)
					apiRemoteHost = remoterun.getOrElse("DKU_BACKEND_HOST", remoterun.getOrElse("DKU_BACKEND_HOST_FOR_REMOTE", localHostname))
					apiPort = remoterun.getOrElse("DKU_BACKEND_PORT", "0").toInt
					apiProtocol = remoterun.getOrElse("DKU_BACKEND_PROTOCOL", "http")
					logger.info("Init: not running in flow (type is " + remoterun.get("DKU_SERVER_KIND") + "), backend port = " + apiPort)
			}
			apiServerCert = remoterun.getOrElse("DKU_SERVER_CERT", null)
			// When a ticket setting is present, plugin settings switch to remote resolution. The
			// URL given to the resolver is built from protocol, apiHost and apiPort before the
			// tunnel override below is applied.
			if (remoterun.getOrElse("DKU_API_TICKET", null) != null) {
				// We are in remoteRun mode, need to specify how we plugin settings will be resolved
				PluginSettingsResolver.setupRemoteResolution(flowSpec!=null, apiProtocol + "://" + apiHost + ":" + apiPort, apiServerCert, com.daltetra.dip.remoterun.getTicketFromEnv())
			}

			logger.info("Init: api host = " + apiHost + " port = " + apiPort)

			// Detect whether we have been given a public tunnel host&port, which we'll prefer over our (apparnent hostname:port)
			apiHost = remoterun.getOrElse("DKU_TUNNEL_HOST", apiHost)
			apiRemoteHost = remoterun.getOrElse("DKU_TUNNEL_HOST", apiRemoteHost)
			apiPort = remoterun.getOrElse("DKU_TUNNEL_PORT", apiPort.toString()).toInt

			logger.info("Init: effective api host = " + apiHost + " port = " + apiPort)

			apiURL = apiProtocol + "://" + apiHost + ":"+apiPort
			apiRemoteURL = apiProtocol + "://" + apiRemoteHost + ":"+apiPort
			initializedHostPort = true
		}
	}

	/**
	 * Creates a new ticket-authenticated client for each call, posts the arguments as form fields
	 * to apiPath/command/ and decodes the JSON reply into T. Decoding uses the ClassTag's runtime
	 * class, so a generic type such as ju.List[String] is decoded by its erased class only.
	 */
	def executeCommand[T](command : String, args: Map[String, String], apiTicket : String)(implicit ct: ClassTag[T]) : T = {
		logger.info("executeCommand: command=" + command + " classTag=" + ct + " on " + apiURL)
		// Form arguments are flattened into alternating names and values: Map("a" -> "1", "b" ->
		// "2") gives Seq("a", "1", "b", "2"). A null map sends no fields.
		val formArgs = if (args == null) Seq() else args.flatMap{case (k,v) => Seq(k,v)}.toSeq
		tryWith(new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)) { apiClient =>
			apiClient.postFormToJSON[T]((apiPath + "/" + command + "/"), ct.runtimeClass.asInstanceOf[Class[T]], formArgs:_*)
		}
	}

	/**
	 * Uses the same path and argument flattening as the plain variant, but the request also
	 * carries the byte array as a file part named fileName.
	 */
	def executeCommand[T](command : String, args: Map[String, String], file: Array[Byte], fileName: String, apiTicket : String)(implicit ct: ClassTag[T]) : T = {
		logger.info("executeCommand: command=" + command + " classTag=" + ct + " on " + apiURL)
		val formArgs = if (args == null) Seq() else args.flatMap{case (k,v) => Seq(k,v)}.toSeq
		tryWith(new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)) { apiClient =>
			apiClient.postFormAndFileToJSON[T]((apiPath + "/" + command + "/"), ct.runtimeClass.asInstanceOf[Class[T]], file, fileName, formArgs:_*)
		}
	}

	/**
	 * Unlike the other variants, the client must outlive this call. The returned stream wraps the
	 * response content and closes the client after closing that content, so the caller owns the
	 * stream and must close it to release the client.
	 */
	def executeCommandToStream(command : String, args: Map[String, String], apiTicket : String) : InputStream = {
		logger.info("executeCommand: command=" + command + " on " + apiURL)
		val formArgs = if (args == null) Seq() else args.flatMap{case (k,v) => Seq(k,v)}.toSeq
		val apiClient = new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)
		// If the post or getContent throws, no stream reaches the caller. The client is therefore
		// closed here before the exception is rethrown.
		try {
			val entity = apiClient.postFormToStream((apiPath + "/" + command + "/"), formArgs:_*)
			new java.io.FilterInputStream(entity.getContent) {
				override def close(): Unit = try super.close() finally apiClient.close()
			}
		} catch {
			case t: Throwable =>
				apiClient.close()
				throw t
		}
	}

	/**
	 * Arguments travel in the query string because the request body is the raw input stream.
	 * Values are URL-encoded as UTF-8 but names are not, so Map("path" -> "a b") gives ?path=a+b.
	 * A null map gives no query string, and an empty map gives a bare ?.
	 */
	def executeCommandFromStream(command : String, args: Map[String, String], data: InputStream, apiTicket : String): Unit = {
		logger.info("executeCommand: command=" + command + " on " + apiURL)
		val formArgs = if (args == null) "" else "?"+args.flatMap{case (k,v) => Seq(k+"="+URLEncoder.encode(v,"utf-8"))}.toSeq.mkString("&")
		tryWith(new TicketBasedIntercomAPIClient(apiURL, apiServerCert, apiTicket)) { apiClient =>
			// A content length of -1 means the length is unknown, so the stream is sent without a
			// declared size. The reply is decoded as Void and not returned.
			apiClient.postAnyToJSON((apiPath + "/" + command + "/" + formArgs), classOf[Void], new com.daltetra.dss.shadelib.org.apache.http.entity.InputStreamEntity(data, -1))
		}
	}

	/**
	 * True for no sampling, FULL or RANDOM_FIXED_RATIO, which are exactly the cases sampleHDFS
	 * handles without throwing. Any other method, such as HEAD_SEQUENTIAL, gives false.
	 */
	def isHDFSCompatible(sampling: SamplingParam) = {
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL &&
			sampling.samplingMethod != SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
			false
		} else true
	}

	/**
	 * Accepts HEAD_SEQUENTIAL as well as the HDFS set. This matches the limit() branch of the
	 * Delta and Iceberg readers in the class.
	 */
	def isDeltaCompatible(sampling: SamplingParam) = {
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL
			&& sampling.samplingMethod != SamplingParam.SamplingMethod.HEAD_SEQUENTIAL
			&& sampling.samplingMethod != SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
			false
		} else true
	}

	/**
	 * Samples without replacement, using the target ratio as a per-row probability: a ratio of 0.1
	 * keeps about a tenth of the rows, not an exact count. Null sampling or FULL returns the RDD
	 * unchanged, and any other method throws UnsupportedOperationException.
	 */
	def sampleHDFS[M](rdd: RDD[M], sampling: SamplingParam) = {
		if (sampling != null) {
			if (sampling.samplingMethod == SamplingParam.SamplingMethod.FULL){
				rdd
			} else if (sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
				rdd.sample(false, sampling.targetRatio)
			} else {
				throw new UnsupportedOperationException(s"${sampling.samplingMethod} sampling not supported on HDFS")
			}
		} else {
			rdd
		}
	}

	/**
	 * Each is*Dataset predicate compares the dataset's format type with one format's META type.
	 * The write dispatch uses these predicates to try each native writer in turn.
	 */
	def isCsvDataset(dataset: com.daltetra.dip.coremodel.Dataset) = {
		com.daltetra.dip.input.formats.csv.CSVFormatExtractor.META.getType() == dataset.getFormatType
	}

	def isJsonDataset(dataset: com.daltetra.dip.coremodel.Dataset) = {
		com.daltetra.dip.input.formats.JSONFormatExtractor.META.getType() == dataset.getFormatType
	}

	def isParquetDataset(dataset: com.daltetra.dip.coremodel.Dataset) = {
		com.daltetra.dip.input.formats.parquet.ParquetFormatMeta.META.getType() == dataset.getFormatType
	}

	def isORCDataset(dataset: com.daltetra.dip.coremodel.Dataset) = {
		com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta.META.getType() == dataset.getFormatType
	}

	def isDeltaDataset(dataset: com.daltetra.dip.coremodel.Dataset) = {
		com.daltetra.dip.formats.delta.DeltaFormat.META.getType() == dataset.getFormatType
	}

	/**
	 * Defaults to false when the key is absent. The value is read from the SparkContext
	 * configuration, so a key set only on the session at runtime is not seen.
	 */
	def isSnowflakeInputSchemaInferrenceEnabled(sparkSession: org.apache.spark.sql.SparkSession) = {
		val key = "spark.dku.allow.native.snowflake.reader.infer"
		val value = sparkSession.sparkContext.getConf.getBoolean(key, false)
		if (value) {
			logger.info("Native Snowflake reader schema inferrence enabled")
		}
		value
	}

	def isIcebergInputSchemaInferrenceEnabled(sparkSession: org.apache.spark.sql.SparkSession) = {
		val key = "spark.dku.allow.native.iceberg.reader.infer"
		val value = sparkSession.sparkContext.getConf.getBoolean(key, false)
		if (value) {
			logger.info("Native Iceberg reader schema inferrence enabled")
		}
		value
	}

	def isSQLInputSchemaInferrenceEnabled(sparkSession: org.apache.spark.sql.SparkSession, connectionName: String) = {
		val key = "spark.dku.allow.native.sql.reader.infer"
		// Uses get(...).toBoolean instead of getBoolean, so any value other than true or false, in
		// any letter case, throws IllegalArgumentException.
		val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
		if (value) {
			logger.info("Native SQL reader schema inferrence enabled")
			true
		} else {
			// The per-connection key is checked only when the global key is false. It is built by
			// inserting the connection name before .reader.infer.
			val keyByConn = s"spark.dku.allow.native.sql.$connectionName.reader.infer"
			val valueByConn = sparkSession.sparkContext.getConf.get(keyByConn, "false").toBoolean
			if (valueByConn) {
				logger.info(s"Native SQL reader schema inferrence enabled for connection $connectionName")
			}
			valueByConn
		}
	}

	def isParquetInputSchemaInferrenceEnabled(sparkSession: org.apache.spark.sql.SparkSession) = {
		val key = "spark.dku.allow.native.parquet.reader.infer"
		// Same parsing rule as the SQL flag: absent means false, and an unparsable value throws.
		// The ORC flag below behaves the same way.
		val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
		if (value) {
			logger.info("Native Parquet reader schema inferrence enabled")
		}
		value
	}

	def isORCInputSchemaInferrenceEnabled(sparkSession: org.apache.spark.sql.SparkSession) = {
		val key = "spark.dku.allow.native.orc.reader.infer"
		val value = sparkSession.sparkContext.getConf.get(key, "false").toBoolean
		if (value) {
			logger.info("Native ORC reader schema inferrence enabled")
		}
		value
	}

	/**
	 * Fails fast with IllegalArgumentException, naming the dataset, when no schema is stored. The
	 * class's readers call it before building a Spark schema.
	 */
	def datasetStoredSchema(dataset: com.daltetra.dip.coremodel.Dataset) = {
		val dsSchema = dataset.getSchema()
		require(dsSchema != null, "dataset " + dataset.getFullName() + " does not have a schema")
		dsSchema
	}

	/**
	 * Spark versions are compared as strings. Version 2.2.1 is >= "2." and < "2.3", so its paths
	 * are checked, while 3.1.2 and 2.4.8 return true at once. In the checked range the dataset
	 * handler must be an HDFSDatasetHandler, or the cast throws ClassCastException.
	 */
	def arePathsOrcCompatible(sparkSession: org.apache.spark.sql.SparkSession,
							  dataset: com.daltetra.dip.coremodel.Dataset, partitions : List[String]) =
		// Native Orc read is disabled for paths with special characters on Spark versions in [2.0, 2.3[
		if (sparkSession.sparkContext.version >= "2." && sparkSession.sparkContext.version < "2.3") {
			val handler = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSDatasetHandler]
			val paths = HDFSDatasetRDD.listDirectories(handler, partitions)
			// A path counts as special when its Hadoop URI form differs from the raw string; for
			// example, /data/a b becomes /data/a%20b. One such path among the listed directories
			// is enough to return false.
			val hasPathsWithSpecialChars = !paths.filter(p => (p != new org.apache.hadoop.fs.Path(p).toUri.toString)).isEmpty
			if (hasPathsWithSpecialChars) logger.info("Some paths of the dataset contain special characters, and Spark versions is in [2.0, 2.3[, deactivating native Orc read")
			!hasPathsWithSpecialChars
		} else true

}

/**
 * Each instance carries one API ticket for all its backend calls and a default project used to
 * resolve dataset names. Read methods return RDDs or DataFrames, and save methods dispatch on
 * dataset type. Every call reaches the backend through the object's shared URL and path.
 */
class StdDaltetraSparkContext(val apiTicket : String, defaultProject: String) extends DaltetraSparkContext {
	import StdDaltetraSparkContext.logger
	
	// Runs on every construction. After the first success it only takes the lock and returns, but
	// a failure here makes the constructor throw.
	StdDaltetraSparkContext.initialize()

	override val projectKey: String = defaultProject

	/**
	 * The no-argument form takes both the ticket and the project from the remoterun environment
	 * helpers.
	 */
	def this() = this(com.daltetra.dip.remoterun.getTicketFromEnv(), com.daltetra.dip.remoterun.getProjectFromEnv())
	
	/**
	 * Resolves the name against projectKey, asks the backend for the dataset's serialized
	 * configuration and rebuilds a Dataset under the resolved full name. Each call costs one round
	 * trip, and every read and save by name starts here.
	 */
	def getDataset(datasetSmartName:String) = {
		
		val loc = com.daltetra.dip.util.DatasetLocUtils.resolveSmart(projectKey, datasetSmartName)
		logger.debug("getDataset apiURL=" + StdDaltetraSparkContext.apiURL)

		val apiPath = StdDaltetraSparkContext.apiPath
		
		val sd = com.daltetra.dip.utils.tryWith(new TicketBasedIntercomAPIClient(StdDaltetraSparkContext.apiURL, StdDaltetraSparkContext.apiServerCert, apiTicket)) { apiClient =>
			apiClient.postFormToJSON((apiPath + "/datasets/read-config/"), classOf[com.daltetra.dip.coremodel.SerializedDataset], "projectKey", loc.getProjectKey(), "datasetName", loc.getId())
		}
		com.daltetra.dip.coremodel.Dataset.fromSerialized(loc.getFullName(), sd)
	}

	/**
	 * Same lookup pattern as getDataset, but it posts to the streaming-endpoint config command and
	 * returns the decoded endpoint directly.
	 */
	def getStreamingEndpoint(streamingEndpointRef:String) = {
		val loc = com.daltetra.dip.util.DatasetLocUtils.resolveSmart(projectKey, streamingEndpointRef)

		val apiPath = StdDaltetraSparkContext.apiPath

		com.daltetra.dip.utils.tryWith(new TicketBasedIntercomAPIClient(StdDaltetraSparkContext.apiURL, StdDaltetraSparkContext.apiServerCert, apiTicket)) { apiClient =>
			apiClient.postFormToJSON((apiPath + "/streaming-endpoints/read-config/"), classOf[com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint],
				"projectKey", loc.getProjectKey(), "name", loc.getId())
		}
	}
	
	/**
	 * A full read that delegates with null sampling, which every downstream check treats the same
	 * as FULL.
	 */
	def getAsList(sc: SparkContext,
			datasetSmartName: String,
			partitions: List[String] = null,
			columnNames : List[String] = null,
			filterExpression: String = null) = {
		getAsSampledList(sc, datasetSmartName, null, partitions, columnNames, filterExpression)
	}

	/**
	 * The native Hadoop RDD is used only when the dataset type is HDFS and three checks pass: the
	 * storage is reachable, the universal format is readable with this sampling, and sampleHDFS
	 * can apply the sampling method. Otherwise a RemoteDatasetRDD reads through the backend with
	 * the same partitions, columns, filter and sampling.
	 */
	def getAsSampledList(sc: SparkContext,
			datasetSmartName: String,
			sampling: SamplingParam,
			partitions: List[String] = null,
			columnNames : List[String] = null,
			filterExpression: String = null) = {

		val dataset = getDataset(datasetSmartName)
		
		logger.info("Loading dataset as list: " + dataset.getFullName())
		
		val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)
		
		// prune fields
		val schemaColumns = getSchemaColumns(dsSchema, columnNames)
	
		if ("HDFS" == dataset.getType() && StorageBackendsSupport.isHDFSDatasetCompatible(dataset)._1 &&
				HadoopFormatsSupport.getUniversalFormatReadUsability(dataset, sampling)._1 && StdDaltetraSparkContext.isHDFSCompatible(sampling)) {
			val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSDatasetHandler]
			val hadoopRDD = StdDaltetraSparkContext.sampleHDFS(HDFSDatasetRDD.getHadoopRDD(dsh, sc, partitions), sampling)
			// Column pruning and the filter expression run per partition on the executors, after
			// sampling, using both the requested names and the matching stored columns.
			hadoopRDD.mapPartitions({ rddPartition =>
				HDFSDatasetRDD.filterRows(columnNames, schemaColumns, filterExpression)(rddPartition)
			})
		} else {
			new RemoteDatasetRDD(sc, dataset, partitions, columnNames, filterExpression, sampling, apiTicket)
		}
	}
	
	/**
	 * Reads the full dataset; the read-mode half of the returned tuple is dropped.
	 */
	override def internalGetDataFrame(sparkSession: org.apache.spark.sql.SparkSession, datasetSmartName:String, partitions: List[String] = null,
																							columnNames : List[String] = null,
																							filterExpression: String = null) = {
		getAsSampledDataFrame(sparkSession, datasetSmartName, null, partitions, columnNames, filterExpression)._1
	}

	/**
	 * ctx is untyped so callers can pass anything asSparkSession accepts. The dataset lookup runs
	 * before the session conversion, so a bad dataset name fails first.
	 */
	def getAsSampledDataFrame(ctx: Any, datasetSmartName:String, sampling: SamplingParam = null, partitions: List[String] = null,
																		 columnNames : List[String] = null,
																		 filterExpression: String = null) = {
		val dataset = getDataset(datasetSmartName)
		val sparkSession = asSparkSession(ctx)
		getAsSampledDataFrameInternal(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
	}

	def getAsSampledDataFrameInternal(sparkSession: org.apache.spark.sql.SparkSession, dataset: com.daltetra.dip.coremodel.Dataset, sampling: SamplingParam = null, partitions: List[String] = null,
																						columnNames : List[String] = null,
																						filterExpression: String = null)  = {
		// Requiring the stored schema up front makes a dataset without one fail before
		// FastPathHandler chooses any reader.
		val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)
		val schemaColumns = getSchemaColumns(dsSchema, columnNames) // prune fields
		val schema = dkuToSpark(schemaColumns)

		val logPrefix = s"getAsDataFrame ${dataset.getFullName()}: "
		logger.info(logPrefix + "Loading dataset as Spark dataframe type=" + dataset.getType())

		// The anonymous FastPathHandler supplies one hook per storage or format, and its get call
		// chooses which hook runs for this dataset. Each hook returns the DataFrame paired with
		// the read mode it used; canUnnestJson is fixed to true here.
		new FastPathHandler[org.apache.spark.sql.DataFrame]("table") {
			override def canUnnestJson(): Boolean = {
				true
			}

			override def getAsRemote(sparkSession: org.apache.spark.sql.SparkSession,
									 dataset: com.daltetra.dip.coremodel.Dataset, sampling: SamplingParam = null, partitions: List[String] = null,
			                         columnNames : List[String] = null,
			                         filterExpression: String = null): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsRemoteDataFrame(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
			}

			// Uses a SparkSQL query only when getHiveDatasetUsability passes. Otherwise it logs
			// the reason and falls back to the remote DataFrame, so the read still succeeds but is
			// not distributed.
			override def getAsHiveserver2(sparkSession: org.apache.spark.sql.SparkSession,
										  dataset: com.daltetra.dip.coremodel.Dataset, sampling: SamplingParam = null, partitions: List[String] = null,
			                              columnNames : List[String] = null,
			                              filterExpression: String = null): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				val hiveDatasetUsability = getHiveDatasetUsability(sparkSession, dataset, sampling, filterExpression)
				if (hiveDatasetUsability._1) {
					logger.info(logPrefix + "Use SparkSQL fast-path")
					val partitioningSchema = dataset.getPartitioningSchema()
					// Null partitions mean no restriction and become an empty list. Each
					// identifier is parsed against the dataset's partitioning schema, so a
					// malformed identifier fails here.
					val partitionList =
						if (partitions == null) {
							Nil
						} else {
							partitions.map(p => com.daltetra.dip.partitioning.PartitionFactory.fromIdentifier(partitioningSchema, p))
						}
					// getDatasetAsSelect turns the stored schema, partition list, sampling and
					// filter into one HiveQL SELECT. sparkSession.sql then plans and runs it as a
					// distributed query.
					val query = com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils.getDatasetAsSelect(dataset, dsSchema, partitionList.asJava, sampling, filterExpression)
					val df = sparkSession.sql(query)
					(df, FlowDatasetRef.InputDatasetDataframeReadMode.HIVE_TABLE)
				} else {
					logger.warn(logPrefix + "Cannot read Hive dataset using SparkSQL fast-path, " + hiveDatasetUsability._2)
					logger.warn(logPrefix + "Reading Hive dataset as remote dataframe. Computation will not be distributed: " + hiveDatasetUsability._2)
					getAsRemoteDataFrame(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
				}
			}

			// This hook takes columnNames before partitions, unlike the other hooks, and the call
			// below keeps that same order.
			override def getAsHadoopFromHDFSable(sparkSession: org.apache.spark.sql.SparkSession,
												 dataset: com.daltetra.dip.coremodel.Dataset, dsh: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
			                                     sampling: SamplingParam, columnNames : List[String] = null, partitions: List[String] = null,
			                                     filterExpression: String = null): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsHadoopRDDDataFrameFromHDFSable(sparkSession, dataset, dsh, sampling, columnNames, partitions, filterExpression)
			}

			override def getAsCsv(sparkSession: org.apache.spark.sql.SparkSession,
								  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
			                      partitions: List[String], schema: StructType,
			                      sampling: SamplingParam, schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
			                      options: Map[String, String], paths: Seq[String]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsCsvDataFrame(sparkSession, handler, partitions, schema, sampling, schemaColumns, options, paths)
			}

			override def getAsJson(sparkSession: org.apache.spark.sql.SparkSession,
								   handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
			                       partitions: List[String], schema: StructType,
			                       sampling: SamplingParam, schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
			                       options: Map[String, String], paths: Seq[String]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsJsonDataFrame(sparkSession, handler, partitions, schema, sampling, schemaColumns, options, paths)
			}

			override def getAsParquet(sparkSession: org.apache.spark.sql.SparkSession,
									  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
			                          partitions: List[String], schema: StructType, sampling: SamplingParam,
			                          schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn], inferSchema: Boolean,
									  paths: Seq[String]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsParquetDataFrame(sparkSession, handler, partitions, schema, sampling, schemaColumns, inferSchema, paths)
			}

			override def getAsORC(sparkSession: org.apache.spark.sql.SparkSession,
								  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
			                      partitions: List[String], schema: StructType, sampling: SamplingParam,
			                      schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn], inferSchema: Boolean,
								  paths: Seq[String]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsORCDataFrame(sparkSession, handler, partitions, schema, sampling, schemaColumns, inferSchema, paths)
			}

			// The Delta hook receives a single table path and the Iceberg hook a qualified table
			// name, rather than the file list that the CSV, JSON, Parquet and ORC hooks get.
			override def getAsDelta(sparkSession: org.apache.spark.sql.SparkSession,
									handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler, path: String,
			                        partitions: List[String], schema: StructType, sampling: SamplingParam,
			                        schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsDeltaDataFrame(sparkSession, handler, path, partitions, schema, sampling, schemaColumns)
			}

			override def getAsIceberg(sparkSession: org.apache.spark.sql.SparkSession,
									  handler: com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler,
			                          qualifiedTable:List[String], schema: StructType, partitions: List[String], sampling: SamplingParam,
			                          schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn], filterExpression: String,
			                          inferSchema: Boolean, options: Map[String, String]): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsIcebergDataFrame(sparkSession, handler, qualifiedTable, partitions, schema, sampling, schemaColumns)
			}

			// The SQL text comes from the hook's caller. Snowflake passes it as the query option,
			// and the JDBC hook passes it as dbtable.
			override def getAsSnowflake(sparkSession: org.apache.spark.sql.SparkSession,
										datasetHandler: com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler,
			                            schema: StructType, partitions: List[String], sampling: SamplingParam,
			                            schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn], filterExpression: String,
			                            inferSchema: Boolean, options: Map[String, String],
			                            sql: String): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsSnowflakeDataFrame(sparkSession, datasetHandler, schema, partitions, sampling, schemaColumns, filterExpression, inferSchema, options, sql)
			}

			override def getAsSQL(sparkSession: org.apache.spark.sql.SparkSession,
								  datasetHandler: com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler,
			                      schema: StructType, partitions: List[String], sampling: SamplingParam,
			                      schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn], filterExpression: String,
			                      inferSchema: Boolean, jdbcUrl: String, jdbcDriver: String,
			                      jdbcOptions: Map[String, String], sql: String): (org.apache.spark.sql.DataFrame, FlowDatasetRef.InputDatasetDataframeReadMode) = {
				getAsSQLDataframe(sparkSession, datasetHandler, schema, partitions, sampling, schemaColumns, filterExpression, inferSchema, jdbcUrl, jdbcDriver, jdbcOptions, sql)
			}
		}.get(sparkSession, dataset, sampling, partitions, columnNames, filterExpression)
	}

	/**
	 * Builds a RemoteDatasetRDD fed by the backend, turns its records into Spark Rows per
	 * partition via extractRows with the pruned columns, and applies the pruned Spark schema. Both
	 * come from the same schemaColumns, so row shape and schema list the same columns in the same
	 * order.
	 */
	def getAsRemoteDataFrame(sparkSession: org.apache.spark.sql.SparkSession, dataset: com.daltetra.dip.coremodel.Dataset,
							 sampling: SamplingParam = null,
							 partitions: List[String] = null,
							 columnNames : List[String] = null,
							 filterExpression: String = null) = {

		val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)

		// prune fields
		val schemaColumns = getSchemaColumns(dsSchema, columnNames)
		val schema = dkuToSpark(schemaColumns)
		val remoteRDD = new RemoteDatasetRDD(sparkSession.sparkContext, dataset, partitions, columnNames, filterExpression, sampling, apiTicket)
		val mappedRDD = remoteRDD.mapPartitions({ rddPartition =>
			RemoteDatasetRDD.extractRows(columnNames, schemaColumns)(rddPartition)
		})
		(sparkSession.createDataFrame(mappedRDD, schema), FlowDatasetRef.InputDatasetDataframeReadMode.REMOTE)
	}


	/**
	 * A HiveContext instance wins first. Otherwise a hive catalogImplementation in the session
	 * conf is enough, which covers sessions built with Hive support that have no HiveContext.
	 */
	def isHiveContext(sparkSession: org.apache.spark.sql.SparkSession) = {
		val catalogImplementation = sparkSession.conf.getOption("spark.sql.catalogImplementation")
		if (sparkSession.sqlContext.isInstanceOf[org.apache.spark.sql.hive.HiveContext]) {
			logger.info("Sql context is a hive context: " + sparkSession.sqlContext.getClass.getCanonicalName)
			true
		} else if (catalogImplementation.isDefined && catalogImplementation.get == "hive") {
			logger.info("Sql context is a not a pure hive context but uses a hive catalog (so it's spark2)")
			true
		} else {
			logger.info("Sql context is a not a hive context")
			false
		}
	}

	/**
	 * Lookup order is session conf, then SparkContext conf, then hive.metastore.uris from a new
	 * HiveConf. In the first two, only the value local counts as local. In the last, a blank or
	 * missing URI list means local, and any non-blank list gives false.
	 */
	def isLocalMetastore(sparkSession: org.apache.spark.sql.SparkSession) = {
		val flag = sparkSession.conf.getOption("dku.metastore.type")
		if (!flag.isDefined && !sparkSession.sparkContext.getConf.contains("dku.metastore.type")) {
			// Cannot detect using configuration flags, fallback on another config variable
			val hiveConf = new HiveConf()
			val metastoreUris = hiveConf.get("hive.metastore.uris", "")
			logger.info(s"Cannot tell whether metastore is global from sqlContext nor sparkContext, checking hive.metastore.uris: $metastoreUris")
			org.apache.commons.lang.StringUtils.isBlank(metastoreUris)
		} else if (!flag.isDefined) {
			val scFlag = sparkSession.sparkContext.getConf.get("dku.metastore.type")
			logger.info(s"Metastore is flagged as $scFlag in sparkContext")
			scFlag == "local"
		} else {
			logger.info(s"Metastore is flagged as ${flag.get}")
			flag.get == "local"
		}
	}

	/**
	 * Returns the first failing reason in check order: Hive-aware context, non-local metastore,
	 * then whether the dataset fits a simple SELECT. The reason is empty on success, and a missing
	 * stored schema throws before any check.
	 */
	def getHiveDatasetUsability(sparkSession: org.apache.spark.sql.SparkSession,
								dataset: com.daltetra.dip.coremodel.Dataset,
		                        sampling: SamplingParam,
		                        filterExpression: String) : (Boolean, String) = {
		val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)
		if (!isHiveContext(sparkSession)) {
			(false, "passed SQLContext is not Hive-aware")
		} else if (isLocalMetastore(sparkSession)) {
			(false, "passed SQLContext is in 'local metastore mode'")
		} else if (!com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils.canGetDatasetAsSelect(dataset, dsSchema, sampling, filterExpression)) {
			(false, "cannot read this dataset as a simple SELECT query")
		} else {
			(true, "")
		}
	}

	def getAsHadoopRDDDataFrameFromHDFSable(sparkSession: org.apache.spark.sql.SparkSession,
											dataset: com.daltetra.dip.coremodel.Dataset,
		                                    dsh: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
		                                    sampling: SamplingParam,
		                                    columnNames : List[String] = null,
		                                    partitions: List[String] = null,
		                                    filterExpression: String = null) = {
		val dsSchema = StdDaltetraSparkContext.datasetStoredSchema(dataset)

		// prune fields
		val schemaColumns = getSchemaColumns(dsSchema, columnNames)
		val schema = dkuToSpark(schemaColumns)
		// An HDFSDatasetHandler gets the dedicated HDFS RDD builder, and any other HDFSable
		// handler gets the generic one. Sampling is applied before row extraction, and an
		// unsupported method throws from sampleHDFS.
		val hadoopRDD = StdDaltetraSparkContext.sampleHDFS(dsh match {
			case h: com.daltetra.dip.datasets.fs.HDFSDatasetHandler => HDFSDatasetRDD.getHadoopRDD(h, sparkSession.sparkContext, partitions)
			case dsh => HDFSDatasetRDD.getHadoopRDDForHDFSable(dsh, sparkSession.sparkContext, partitions)
		}, sampling)
		// extractRows applies column pruning and the filter expression, yielding Rows that match
		// schema.
		val mappedRDD = hadoopRDD.mapPartitions({ rddPartition =>
			HDFSDatasetRDD.extractRows(columnNames, schemaColumns, filterExpression)(rddPartition)
		})
		(sparkSession.createDataFrame(mappedRDD, schema), FlowDatasetRef.InputDatasetDataframeReadMode.HADOOP_RDD)
	}

	def getAsCsvDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
						  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
		                  partitions: List[String], schema: StructType,
		                  sampling: SamplingParam,
		                  schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
		                  options: Map[String, String],
						  paths: Seq[String]) = {
		// The stored schema is always imposed, so CSV reads never infer types here. The options
		// come from the hook's caller.
		val dfBuilder = sparkSession.read.schema(schema).options(options)
		val df = com.daltetra.dip.spark.compat.getNativeReaderDataframe(dfBuilder.format("csv"), sparkSession, paths: _*)
		// Only RANDOM_FIXED_RATIO may reach this branch; any other non-full method fails the
		// assert with AssertionError. The ratio is a per-row probability, so 0.2 returns roughly a
		// fifth of the rows. The JSON, Parquet, ORC, Snowflake and SQL readers sample the same
		// way.
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.CSV_FAST_PATH)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.CSV_FAST_PATH)
		}
	}

	def getAsJsonDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
						   handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
		                   partitions: List[String], schema: StructType,
		                   sampling: SamplingParam,
		                   schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
		                   options: Map[String, String],
						   paths: Seq[String]) = {
		val dsProps = handler.getDataset().getDkuPropertiesAsParams
		val dfBuilder = sparkSession.read
		// DataFrameReader.option changes the reader in place and returns it, so ignoring the
		// result still turns on multi-line parsing for the load below.
		if (com.daltetra.dip.spark.HadoopFormatsSupport.isJsonInputMultiline(sparkSession)) {
			dfBuilder.option("multiLine", "true")
		}
		// When the forceDatasetSchema parameter is true, the stored schema is applied at load time
		// and no cast follows. Otherwise types are inferred from the data and then cast.
		val df = if (dsProps.getBoolParam("dku.schema.forceDatasetSchema", false)) {
			dfBuilder.schema(schema)
			com.daltetra.dip.spark.compat.getNativeReaderDataframe(dfBuilder.format("json"), sparkSession, paths: _*)
		} else {
			val df = com.daltetra.dip.spark.compat.getNativeReaderDataframe(dfBuilder.format("json"), sparkSession, paths: _*)
			// The schema is inferred from the data, then each column of the dataset schema is cast to its declared type.
			// "dku.schema.columnExpressionMap" can give, per column, the expression to select instead of the column name.
			val overrideStr = dsProps.getParam("dku.schema.columnExpressionMap", "{}")
			// An absent parameter parses as the empty JSON object, which gives no overrides.
			val columnExpressionOverrides = com.daltetra.dip.utils.JSON.parse(overrideStr, new com.google.gson.reflect.TypeToken[ju.Map[String,String]](){}).asInstanceOf[ju.Map[String,String]].asScala
			// Example: with the override price -> raw.price and a declared double type, output
			// column price is col("raw.price") cast to double, and columns without an override
			// cast themselves. Output has exactly the schema's fields in schema order, so inferred
			// extra columns are dropped. A schema field absent from the data makes select throw an
			// analysis error.
			df.select(schema.fields.map(f => org.apache.spark.sql.functions.col(columnExpressionOverrides.getOrElse(f.name, f.name)).cast(f.dataType).as(f.name)).toList:_*)
		}

		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.JSON_FAST_PATH)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.JSON_FAST_PATH)
		}
	}

	def getAsParquetDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
							  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
		                      partitions: List[String], schema: StructType,
		                      sampling: SamplingParam,
		                      schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
		                      inferSchema: Boolean,
							  paths: Seq[String]) = {
		val dataFrameReader = sparkSession.read
		// Versions compare as strings, so 3.x qualifies and 2.4 does not. On 3.x,
		// recursiveFileLookup is on unless the session's runtime conf sets the key to false, so
		// Parquet files in nested directories are included.
		if (sparkSession.sparkContext.version >= "3." && sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
			dataFrameReader.option("recursiveFileLookup", "true")
		}
		// inferSchema lets the Parquet files define the types; otherwise the stored schema is
		// imposed on read.
		val df = if (inferSchema) {
			dataFrameReader.parquet(paths: _*)
		} else {
			dataFrameReader.schema(schema).parquet(paths: _*)
		}
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.PARQUET_FAST_PATH)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.PARQUET_FAST_PATH)
		}
	}

	def getAsORCDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
						  handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
	                      partitions: List[String], schema: StructType,
	                      sampling: SamplingParam,
	                      schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
	                      inferSchema: Boolean,
						  paths: Seq[String]) = {
		// Same choice as Parquet, without the recursive lookup: either inferred types or the
		// stored schema, read through the native ORC source.
		val df = if (inferSchema) {
			com.daltetra.dip.spark.compat.getNativeReaderDataframe(sparkSession.read.format("orc"), sparkSession, paths: _*)
		} else {
			com.daltetra.dip.spark.compat.getNativeReaderDataframe(sparkSession.read.schema(schema).format("orc"), sparkSession, paths: _*)
		}
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.ORC_FAST_PATH)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.ORC_FAST_PATH)
		}
	}

	def getAsDeltaDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
							handler: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
							path: String, partitions: List[String], schema: StructType,
	                        sampling: SamplingParam,
	                        schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn]) = {
		// Loads the whole table, then narrows it. Null, empty, or any NP entry reads the full
		// table; the check looks at every entry, so a list such as NP, p1 is also read in full.
		val fullDf = sparkSession.read.format("delta").load(path)
		val df = if (partitions == null || partitions.isEmpty || partitions.exists(p => "NP" == p)) {
			fullDf
		} else {
			val partitionList = partitions.map(p => com.daltetra.dip.partitioning.PartitionFactory.fromIdentifier(handler.getDataset.getPartitioningSchema, p))

			// The partition identifiers become a filesystem-style filter over the partition
			// columns. A null result means no partitioning dimension maps to a column, and that is
			// raised as an error rather than read unfiltered.
			val partitionFilterExpr = ExpressionUtils.getFSLikePartitionFilterClauseForSpark(handler.getDataset.getPartitioningSchema, handler.getDataset, partitionList.asJava, handler.getDataset.isManaged)

			if (partitionFilterExpr == null) throw new IllegalArgumentException(
				"Cannot filter delta dataset, no corresponding column(s) found for partitioning dimension(s)."
			)

			// The expression is rendered in the Spark SQL dialect and applied as a string filter
			// on the loaded table.
			val partitionFilter = partitionFilterExpr.toSQL(new SparkSQLDialect())
			StdDaltetraSparkContext.logger.info(s"Filtering delta dataset with $partitionFilter")
			fullDf.filter(partitionFilter)
		}
		// HEAD_SEQUENTIAL keeps the first maxRecords rows through limit, so 10000 gives
		// limit(10000). RANDOM_FIXED_RATIO samples by ratio, and any other method fails the
		// assert.
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			if (sampling.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
				(df.limit(sampling.maxRecords.toInt), FlowDatasetRef.InputDatasetDataframeReadMode.DELTA_LAKE)
			} else {
				assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
				// exact count not supported, use ratio
				(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.DELTA_LAKE)
			}
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.DELTA_LAKE)
		}
	}

	def getAsIcebergDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
							  handler: com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler,
	                          qualifiedTable: List[String],
	                          partitions: List[String], schema: StructType,
	                          sampling: SamplingParam,
	                          schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn]) = {
		// Each name part is wrapped in backticks and the parts are joined with dots: List("cat",
		// "db", "t") gives `cat`.`db`.`t`.
		val quotedQualifiedTable = qualifiedTable.map(x => "`" + x + "`").mkString(".")
		logger.info("Load Iceberg table " + quotedQualifiedTable)
		// The JDBC driver is preloaded before any catalog access, including the optional debug
		// load just below.
		com.daltetra.dip.spark.StorageBackendsSupport.preloadDriverForIcebergJDBC(handler)

		tryGetIcebergDataframeWithDebugIfRequested(sparkSession, qualifiedTable)

		val fullDf = sparkSession.read.format("iceberg").load(quotedQualifiedTable)
		// Same partition rule as the Delta reader: null, empty or any NP entry reads the whole
		// table, and otherwise a partition filter that cannot be built throws.
		val df = if (partitions == null || partitions.isEmpty || partitions.contains("NP")) {
			fullDf
		} else {
			val partitionList = partitions.map(p => com.daltetra.dip.partitioning.PartitionFactory.fromIdentifier(handler.getDataset.getPartitioningSchema, p))

			val partitionFilterExpr = ExpressionUtils.getFSLikePartitionFilterClauseForSpark(handler.getDataset.getPartitioningSchema, handler.getDataset, partitionList.asJava, handler.getDataset.isManaged)

			if (partitionFilterExpr == null) throw new IllegalArgumentException(
				"Cannot filter iceberg dataset, no corresponding column(s) found for partitioning dimension(s)."
			)

			val partitionFilter = partitionFilterExpr.toSQL(new SparkSQLDialect())
			StdDaltetraSparkContext.logger.info(s"Filtering iceberg dataset with $partitionFilter")
			fullDf.filter(partitionFilter)
		}
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL) {
			// Same sampling rule as the Delta reader: limit for HEAD_SEQUENTIAL, ratio sample for
			// RANDOM_FIXED_RATIO, and an assert for anything else.
			if (sampling.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
				(df.limit(sampling.maxRecords.toInt), FlowDatasetRef.InputDatasetDataframeReadMode.ICEBERG)
			} else {
				assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
				// exact count not supported, use ratio
				(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.ICEBERG)
			}
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.ICEBERG)
		}
	}

	/**
	 * When the Spark conf `spark.dku.test.showIcebergLoad` is true, loads the table through the Iceberg catalog
	 * and logs each step. Failures are only logged.
	 */
	private def tryGetIcebergDataframeWithDebugIfRequested(sparkSession: org.apache.spark.sql.SparkSession,
														   qualifiedTable: List[String]) = {
		if (sparkSession.sparkContext.getConf.get("spark.dku.test.showIcebergLoad", "false") == "true") {
			try {
				// The first element is the catalog, the last the table and the middle ones the
				// namespace: List("cat", "ns1", "ns2", "t") gives catalog cat, namespace ns1.ns2
				// and table t. An empty list throws IndexOutOfBoundsException, which the catch
				// below logs.
				val catalogName = qualifiedTable(0)
				val namespaceLevels = qualifiedTable.slice(1,  qualifiedTable.length - 1)
				val tableName = qualifiedTable(qualifiedTable.length - 1)

				logger.info(s"Attempt to get table $tableName from $catalogName in namespace ${namespaceLevels.mkString(".")}")

				val catalog = sparkSession.sessionState.catalogManager.catalog(catalogName)
				logger.info(s"Catalog is a ${catalog.getClass.getCanonicalName}")

				// Reads the private icebergCatalog field by reflection, so a catalog class without
				// that field throws NoSuchFieldException, which is caught below.
				val icebergCatalogField = catalog.getClass.getDeclaredField("icebergCatalog")
				icebergCatalogField.setAccessible(true)
				val icebergCatalog = icebergCatalogField.get(catalog)
				logger.info(s"Iceberg catalog is a ${icebergCatalog.getClass.getCanonicalName}")

				// The Iceberg Namespace and TableIdentifier classes are loaded by name, so this
				// code compiles without referring to them; a missing class is logged like any
				// other failure.
				val namespaceClass = getClass.getClassLoader.loadClass("org.apache.iceberg.catalog.Namespace")
				val namespaceCtor = namespaceClass.getDeclaredConstructor(classOf[Array[String]])
				namespaceCtor.setAccessible(true)
				val namespace = namespaceCtor.newInstance(namespaceLevels.toArray).asInstanceOf[AnyRef]

				val tableIdentifierClass = getClass.getClassLoader.loadClass("org.apache.iceberg.catalog.TableIdentifier")
				val tableIdentifierCtor = tableIdentifierClass.getDeclaredConstructor(namespaceClass, classOf[String])
				tableIdentifierCtor.setAccessible(true)
				val tableIdentifier = tableIdentifierCtor.newInstance(namespace, tableName).asInstanceOf[AnyRef]
				logger.info(s"Using table identifier $tableIdentifier")

				val loadTableMethod = icebergCatalog.getClass.getDeclaredMethod("loadTable", tableIdentifierClass)
				val table = loadTableMethod.invoke(icebergCatalog, tableIdentifier)
				logger.info(s"Got table $table")
			} catch {
				// Catches every Throwable and only logs it, so the normal Iceberg load that
				// follows still runs.
				case t: Throwable => logger.warn("Failed to load iceberg table",  t);
			}
		}
	}

	def getAsSnowflakeDataFrame(sparkSession: org.apache.spark.sql.SparkSession,
								datasetHandler: com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler,
	                            schema: StructType,
	                            partitions: List[String], sampling: SamplingParam,
	                            schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
								filterExpression: String,
	                            inferSchema: Boolean,
	                            options: Map[String, String], sql: String) = {
		// Reads through the Snowflake source using the pre-built SQL as its query option.
		// inferSchema lets the source choose types; otherwise the stored schema is imposed.
		val reader = sparkSession.read.format(com.daltetra.dip.spark.SnowflakeFastpathSupport.SnowflakeSourceFormat).options(options).option("query", sql)
		val df = if (inferSchema) reader.load() else reader.schema(schema).load()
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL){
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.SNOWFLAKE)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.SNOWFLAKE)
		}
	}

	def getAsSQLDataframe(sparkSession: org.apache.spark.sql.SparkSession,
						  datasetHandler: com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler,
	                      schema: StructType,
	                      partitions: List[String], sampling: SamplingParam,
	                      schemaColumns: List[com.daltetra.dip.coremodel.SchemaColumn],
						  filterExpression: String,
	                      inferSchema: Boolean,
	                      jdbcUrl: String, jdbcDriver: String, jdbcOptions: Map[String, String], sql: String) = {
		// the dbtable option can be just a query wrapped as a sub-query
		val reader = sparkSession.read.format("jdbc")
			.option("url", jdbcUrl)
			.option("driver", jdbcDriver)
			.option("dbtable", sql)
			.options(jdbcOptions)
		// Same inference choice as the Snowflake reader: the JDBC source's own types, or the
		// stored schema imposed on load.
		val df = if (inferSchema) reader.load() else reader.schema(schema).load()
		if (sampling != null && sampling.samplingMethod != SamplingParam.SamplingMethod.FULL){
			assert(sampling.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO)
			// exact count not supported, use ratio
			(df.sample(false, sampling.targetRatio), FlowDatasetRef.InputDatasetDataframeReadMode.SQL)
		} else {
			(df, FlowDatasetRef.InputDatasetDataframeReadMode.SQL)
		}
	}

	def getAsDataFrame(sparkSession: org.apache.spark.sql.SparkSession, datasetSmartName: String,
										 selection: com.daltetra.dip.datasets.DatasetSelection,
										 filter: com.daltetra.dip.dataflow.exec.filter.FilterDesc,
										 columnNames: List[String]) = {
		// Null or FULL sampling becomes null so downstream readers skip sampling. Any other method
		// passes the whole selection, which is typed as a SamplingParam.
		val selection1 =
			if (selection.samplingMethod == null || selection.samplingMethod == SamplingParam.SamplingMethod.FULL)
				null
			else
				selection
		// Partitions are passed only when the selection method is SELECTED; any other method reads
		// all partitions. The filter becomes a GREL expression only when willFilter reports that
		// it filters something.
		getAsSampledDataFrame(
				sparkSession,
				datasetSmartName,
				selection1,
				if (selection.partitionSelectionMethod == com.daltetra.dip.datasets.DatasetSelection.PartitionSelectionMethod.SELECTED) selection.selectedPartitions.asScala.toList else null,
				columnNames, // prune columns
				if (com.daltetra.dip.dataflow.exec.filter.FilterDescUtils.willFilter(filter)) com.daltetra.dip.dataflow.exec.filter.FilterDescUtils.getGrelExpression(filter) else null // prepare filter
		)._1
	}
	
	/**
	 * Overload for callers holding a SQLContext; it forwards that context's SparkSession.
	 */
	def getPyDataFrame(sqlContext: SQLContext, datasetFullName: String,
			partitions:java.util.List[String]) : org.apache.spark.sql.DataFrame = {
		getPyDataFrame(sqlContext.sparkSession, datasetFullName, partitions)
	}

	def getPyDataFrame(sparkSession: org.apache.spark.sql.SparkSession, datasetFullName: String,
			partitions:java.util.List[String]) : org.apache.spark.sql.DataFrame = {
		logger.info("getPyDataFrame, dataset=" + datasetFullName + " partitions=" + partitions)
		// Errors are logged before being rethrown, so they appear in this JVM's log as well as
		// reaching the caller.
		try {
			getAsSampledDataFrame(sparkSession, datasetFullName, null, if (partitions==null) null else partitions.asScala.toList, null, null)._1
		} catch {
			case t:Throwable =>
				logger.error("Failed getPyDataFrame",t);
				throw t;
		}
	}
	
	/**
	 * Null arguments become None. A non-null writeMode is looked up with WriteMode.withName, so an
	 * unknown name throws before anything is written.
	 */
	def savePyDataFrame(datasetSmartName: String, df: org.apache.spark.sql.DataFrame, targetPartition: String = null, writeMode: String = null, writeSchema: Boolean = true) = {
		logger.info("savePyDataFrame, dataset=" + datasetSmartName + " targetPartition=" + targetPartition)
		save(datasetSmartName, df, Option(targetPartition), Option(writeMode).map(com.daltetra.dss.spark.WriteMode.withName), writeSchema)
	}
	/**
	 * Partitions arrive as one comma-separated string: "p1,p2" becomes List("p1", "p2"), and a
	 * blank or null string reads all partitions. Spaces around commas stay in the ids.
	 */
	def getRDataFrame(sqlContext: SQLContext, datasetFullName: String, partitions: String) : org.apache.spark.sql.DataFrame = {
		logger.info("getRDataFrame, dataset=" + datasetFullName + " partitions=" + partitions)
		getAsSampledDataFrame(sqlContext.sparkSession, datasetFullName, null,
				if (org.apache.commons.lang.StringUtils.isBlank(partitions)) null else partitions.split(',').toList,
				null, null)._1
	}
	/**
	 * Same as getRDataFrame, but it first turns the sparklyr handle into a SQLContext through the
	 * compat helper.
	 */
	def getRDataFrameForSparklyr(sssc: com.daltetra.dip.spark.compat.SQLContextOrSparkSessionForSparklyr, datasetFullName: String, partitions: String) : org.apache.spark.sql.DataFrame = {
		logger.info("getRDataFrame, dataset=" + datasetFullName + " partitions=" + partitions)
		getAsSampledDataFrame(com.daltetra.dip.spark.compat.getSQLContextForSparklyr(sssc).sparkSession, datasetFullName, null,
				if (org.apache.commons.lang.StringUtils.isBlank(partitions)) null else partitions.split(',').toList,
				null, null)._1
	}

		// Looks up the endpoint definition from the backend, then builds the structured streaming
		// reader for it with this context's ticket.
		override def getStream(streamingEndpointRef: String) = {
				val se = getStreamingEndpoint(streamingEndpointRef)

				com.daltetra.dip.spark.compat.StructuredStreamingReader.getStreamingReader(se, apiTicket)

		}

	/**
	 * Same argument conversion as savePyDataFrame, applied to a DataFrameLike.
	 */
	def saveRDataFrame(datasetSmartName: String, df: com.daltetra.dip.spark.compat.DataFrameLike, targetPartition: String = null, writeMode: String = null, writeSchema: Boolean = true) = {
		logger.info("saveRDataFrame, dataset=" + datasetSmartName + " targetPartition=" + targetPartition)
		save(datasetSmartName, df, Option(targetPartition), Option(writeMode).map(com.daltetra.dss.spark.WriteMode.withName), writeSchema)
	}

	/**
	 * Writes only the schema of the given frame, through the StructType overload of writeSchema.
	 */
	def writeRSchema(datasetSmartName: String, df: com.daltetra.dip.spark.compat.DataFrameLike) = {
		logger.info(s"writeRSchema, dataset=$datasetSmartName")
		writeSchema(datasetSmartName, df.schema)
	}

	/**
	 * Writes an RDD of positional rows whose values line up with the columns that getSchemaColumns
	 * returns for columnNames. Without a writeMode it overwrites.
	 */
	def saveRDD(datasetSmartName: String, rdd : RDD[List[Any]],
			columnNames:List[String] = null,
			targetPartition:String = null, writeMode:Option[com.daltetra.dss.spark.WriteMode.WriteMode] = None) = {
		val dataset = getDataset(datasetSmartName)
		
		logger.info("Saving RDD to dataset " + dataset.getFullName())

		val _writeMode = writeMode.getOrElse(com.daltetra.dss.spark.WriteMode.Overwrite)

		val dsSchema = dataset.getSchema()
		require(dsSchema != null, "dataset " + dataset.getFullName() + " does not have a schema")

		val schemaColumns = dsSchema.getColumns()
		val colNames = getSchemaColumns(dsSchema, columnNames).map(_.getName)

		dataset.getType() match {
			// The checks are guards on the case patterns, so an HDFS dataset that fails either
			// check falls through to the final remote case instead of failing. The same holds for
			// the S3, GCS and Azure cases.
			case "HDFS" if StorageBackendsSupport.isHDFSDatasetCompatible(dataset)._1 && HadoopFormatsSupport.getUniversalFormatWriteUsability(dataset)._1 =>

				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSDatasetHandler]

				// Column and row factories are created once per partition on the executor, and
				// every row of that partition reuses them.
				val dkuRDD = rdd.mapPartitions({ rddPart =>
					val outputCF = new com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory
					val outputRF = new com.daltetra.dip.datalayer.streamimpl.StreamRowFactory

					val columns = colNames.map(name => outputCF.column(name))

					rddPart.map { rddRow =>
						// A row of the wrong width fails its task with IllegalArgumentException.
						// Null values are skipped and leave the cell unset; other values are
						// stored through toString.
						require(rddRow.size == columns.size, "Trying to save " + columns.size + " columns but RDD contains " + rddRow.size)
						val dsRow = outputRF.row()
						rddRow.zip(columns).foreach { case(rddVal, col) =>
							if (rddVal != null) {
								dsRow.put(col, rddVal.toString())
							}
						}
						new com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories(outputCF, outputRF, dsRow)
					}

				})

				HDFSDatasetRDD.saveHadoopRDD(dsh, dkuRDD, targetPartition, _writeMode, apiTicket)
			case "S3" if HadoopFormatsSupport.getUniversalFormatWriteUsability(dataset)._1 && StorageBackendsSupport.isS3DatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)._1 =>
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.S3DatasetHandler]
				saveRDDHDFSable(rdd, colNames, dsh, targetPartition, _writeMode)
			case "GCS" if HadoopFormatsSupport.getUniversalFormatWriteUsability(dataset)._1 && StorageBackendsSupport.isGCSDatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)._1 =>
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.GCSDatasetHandler]
				saveRDDHDFSable(rdd, colNames, dsh, targetPartition, _writeMode)
			case "Azure" if HadoopFormatsSupport.getUniversalFormatWriteUsability(dataset)._1 && StorageBackendsSupport.isAzureDatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)._1 =>
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler]
				saveRDDHDFSable(rdd, colNames, dsh, targetPartition, _writeMode)
			// The remote path rebuilds each row as strings in stored-schema order. With stored
			// columns a, b, c, columnNames c, a and row (1, null), c is 1 and a is skipped, giving
			// List("", "", "1").
			case _ =>
				val dkuRDD = rdd.map { rddRow =>
					require(rddRow.size == colNames.size, "Trying to save " + colNames.size + " columns but RDD contains " + rddRow.size)
					val colValues = mutable.HashMap[String, String]()
					rddRow.zip(colNames).foreach { case(rddVal, colName) =>
						if (rddVal != null) {
							colValues += (colName->rddVal.toString)
						}
					}
					schemaColumns.asScala.map { col =>
						colValues.getOrElse(col.getName(), "")
					}.toList
				}
				// All rows are moved into one partition before the backend save, so this write is
				// not distributed.
				RemoteDatasetRDD.saveToDataset(RemoteDatasetRDD.resizeToOnePartition(dkuRDD), dataset, targetPartition, _writeMode, apiTicket)
		}
	}

	/**
	 * Same per-partition row conversion as the HDFS branch of saveRDD, then the generic HDFSable
	 * save, which takes no API ticket.
	 */
	def saveRDDHDFSable(rdd : RDD[List[Any]], colNames:List[String],
						dsh: com.daltetra.dip.datasets.fs.HDFSableDatasetHandler,
						targetPartition:String, writeMode:com.daltetra.dss.spark.WriteMode.WriteMode) = {
		val dkuRDD = rdd.mapPartitions( { rddPart =>
			val outputCF = new com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory
			val outputRF = new com.daltetra.dip.datalayer.streamimpl.StreamRowFactory

			val columns = colNames.map(name => outputCF.column(name))

			rddPart.map { rddRow =>
				require(rddRow.size == columns.size, "Trying to save " + columns.size + " columns but RDD contains " + rddRow.size)
				val dsRow = outputRF.row()
				rddRow.zip(columns).foreach { case(rddVal, col) =>
					if (rddVal != null) {
						dsRow.put(col, rddVal.toString())
					}
				}
				new com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories(outputCF, outputRF, dsRow)
			}

		})
		HDFSDatasetRDD.saveHadoopRDDForHDFSable(dsh, dkuRDD, targetPartition, writeMode)
	}

	/**
	 * Dispatches on dataset type. The four file storages try format fast paths after a storage
	 * check, and Snowflake and Iceberg use their own writers. SQL datasets try a direct write,
	 * then an auto fast-write through a staging dataset. Every other type, and every failed check,
	 * goes to the remote single-partition save.
	 */
	override def internalSave(datasetSmartName: String, df: org.apache.spark.sql.DataFrame, targetPartition: String, writeMode : com.daltetra.dss.spark.WriteMode.WriteMode): Unit = {
		val dataset = getDataset(datasetSmartName)

		val logPrefix = s"saveDataFrame ${dataset.getFullName()}: "
		logger.info(logPrefix + "Saving dataframe to dataset type=" + dataset.getType())

		val partition = if ("" == targetPartition) null else targetPartition // transform empty string to null

		val dsSchema = dataset.getSchema()
		require(dsSchema != null, "dataset " + dataset.getFullName() + " does not have a schema")

		val dfSchema = df.schema
		// Every dataframe column must exist in the stored schema. Stored columns missing from the
		// dataframe are allowed: the remote path writes them as empty strings and the HDFSable
		// path leaves them unset.
		dfSchema.foreach { field =>
			require(dsSchema.getColumn(field.name) != null, "Schema of output dataset " + dataset.getFullName() + " does not contain dataframe column " + field.name)
		}

		dataset.getType() match {
			case "HDFS" =>
				// On a failed storage check, the return ends internalSave after the remote save
				// and skips the fast-path call. S3, Azure and GCS repeat this pattern.
				val hdfsAccessibility = StorageBackendsSupport.isHDFSDatasetCompatible(dataset)
				if (!hdfsAccessibility._1) {
					logger.warn(logPrefix + "Direct write to HDFS dataset is not supported: " + hdfsAccessibility._2)
					logger.warn(logPrefix + "Writing HDFS dataset as remote dataframe. Computation will not be distributed: " + hdfsAccessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
					return
				}
				saveHDFSableWithFastPathIfPossible(dataset, df, partition, writeMode)

			case "S3" =>
				val s3Accessibility = StorageBackendsSupport.isS3DatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)
				if (!s3Accessibility._1) {
					logger.warn(logPrefix + "Direct write to S3 dataset is not supported: " + s3Accessibility._2)
					logger.warn(logPrefix + "Writing S3 dataset as remote dataframe. Computation will not be distributed: " + s3Accessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
					return
				}
				saveHDFSableWithFastPathIfPossible(dataset, df, partition, writeMode)

			case "Azure" =>
				val azureAccessibility = StorageBackendsSupport.isAzureDatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)
				if (!azureAccessibility._1) {
					logger.warn(logPrefix + "Direct write to Azure dataset is not supported: " + azureAccessibility._2)
					logger.warn(logPrefix + "Writing Azure dataset as remote dataframe. Computation will not be distributed: " + azureAccessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
					return
				}
				saveHDFSableWithFastPathIfPossible(dataset, df, partition, writeMode)

			case "GCS" =>
				val gcsAccessibility = StorageBackendsSupport.isGCSDatasetCompatible(dataset, com.daltetra.dip.security.DSSAuthCtx.newNone(), true)
				if (!gcsAccessibility._1) {
					logger.warn(logPrefix + "Direct write to GCS dataset is not supported: " + gcsAccessibility._2)
					logger.warn(logPrefix + "Writing GCS dataset as remote dataframe. Computation will not be distributed: " + gcsAccessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
					return
				}
				saveHDFSableWithFastPathIfPossible(dataset, df, partition, writeMode)

			case "Snowflake" =>
				val snowflakeAccessibility = StorageBackendsSupport.isSnowflakeDatasetCompatible(dataset)
				if (snowflakeAccessibility._1) {
					logger.info(logPrefix + "Using Snowflake write fast-path")
					val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler]
					com.daltetra.dip.spark.SnowflakeFastpathSupport.saveSnowflakeDataset(dsh, df, partition, writeMode, apiTicket)
				} else {
					logger.warn(logPrefix + "Direct write to Snowflake dataset is not supported: " + snowflakeAccessibility._2)
					logger.warn(logPrefix + "Writing Snowflake dataset as a remote dataframe. Computation will not be distributed: " + snowflakeAccessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
				}
			case "iceberg" =>
				val icebergAccessibility = StorageBackendsSupport.isIcebergDatasetCompatible(dataset)
				if (icebergAccessibility._1) {
					logger.info(logPrefix + "Using Iceberg write fast-path")
					val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler]
					com.daltetra.dip.spark.IcebergWriter.saveIcebergDataset(dsh, df, partition, writeMode, apiTicket)
				} else {
					logger.warn(logPrefix + "Direct write to Iceberg dataset is not supported: " + icebergAccessibility._2)
					logger.warn(logPrefix + "Writing Iceberg dataset as a remote dataframe. Computation will not be distributed: " + icebergAccessibility._2)
					internalSaveRemote(dataset, df, targetPartition, writeMode)
				}
			// Reached only after the named types above, this guard catches any remaining dataset
			// whose params are an SQL config.
			case _ if dataset.getParams().isInstanceOf[com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig] =>
				val sqlAccessibility = StorageBackendsSupport.isSQLWriteCompatible(dataset)

				if (sqlAccessibility._1) {
					logger.info(logPrefix + "Using SQL write fast-path")
					val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler]
					com.daltetra.dip.spark.SQLFastpathSupport.saveSQLDataset(dsh, df, partition, writeMode, apiTicket)
				} else {
					// Asks the backend whether an auto fast-write is available for this dataset.
					// If it is, three steps run in order: prepare a location under a uniqueId,
					// write the dataframe to the staging dataset it describes, then complete the
					// write. If the staging write throws, the completion call is never made.
					val fastPathInfo = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.DatasetFastPathFullInfo](
						"datasets/get-fast-path-info/",
						Map(
							"projectKey" -> dataset.getProjectKey(),
							"datasetName" -> dataset.getName(),
							"usage" -> "WRITE"
						),
						apiTicket)

					if (fastPathInfo.autoFastWrite != null && fastPathInfo.autoFastWrite.detailsReadable) {
						// The uniqueId links the prepare and complete calls; it comes from the
						// staging dataset's custom metadata.
						val uniqueId = fastPathInfo.autoFastWrite.dataset.customMeta.kv.get("uniqueId").getAsString
						// partitions is sent as a one-element JSON list, such as ["p1"], or [null]
						// when there is no partition.
						val fastPathLocationInfo = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.DatasetFastPathLocationInfo](
							"datasets/prepare-fast-path-location-info/",
							Map(
								"projectKey" -> dataset.getProjectKey(),
								"datasetName" -> dataset.getName(),
								"usage" -> "WRITE",
								"uniqueId" -> uniqueId,
								"partitions" -> com.daltetra.dip.utils.JSON.json(List(partition).asJava),
								"writeMode" -> writeMode.toString
							),
							apiTicket)

						logger.info(logPrefix + "Using SQL auto fast-write")

						val virtualDataset = com.daltetra.dip.coremodel.Dataset.fromSerialized(fastPathInfo.autoFastWrite.dataset);

						// Partitioning columns are cleared from the dataframe for the staging
						// write, and the staging dataset's temporary write mode replaces the
						// caller's. The caller's mode goes to the backend in the prepare and
						// complete calls instead.
						val fixedDf = com.daltetra.dip.spark.SQLFastpathSupport.clearPartitioningColumn(dataset, df)
						saveHDFSableWithFastPathIfPossible(virtualDataset, fixedDf, partition, com.daltetra.dip.spark.SQLFastpathSupport.getTemporaryWriteMode(virtualDataset))

						StdDaltetraSparkContext.executeCommand[java.lang.Boolean](
							"datasets/complete-sql-auto-fast-path-write/",
							Map(
								"projectKey" -> dataset.getProjectKey(),
								"datasetName" -> dataset.getName(),
								"partition" -> partition,
								"writeMode" -> writeMode.toString,
								"uniqueId" -> uniqueId
							),
							apiTicket)
					} else {
						logger.warn(logPrefix + "Direct write to SQL dataset is not supported: " + sqlAccessibility._2)
						logger.warn(logPrefix + "Writing SQL dataset as a remote dataframe. Computation will not be distributed: " + sqlAccessibility._2)
						internalSaveRemote(dataset, df, targetPartition, writeMode)
					}
				}
			case _ =>
				logger.warn(logPrefix + "Writing dataset as a remote dataframe. Computation will not be distributed: Output dataset type " + dataset.getType() + " cannot be written directly from Spark")
				internalSaveRemote(dataset, df, targetPartition, writeMode)
		}
	}

	/**
	 * Tries native writers in a fixed order: CSV, JSON, Parquet, ORC, Delta. The first format that
	 * matches the dataset and passes its usability check writes the data and returns. A failed
	 * check only logs and falls through, ending in the universal Hadoop write or, failing that
	 * too, the remote save.
	 */
	def saveHDFSableWithFastPathIfPossible(dataset : com.daltetra.dip.coremodel.Dataset,
												   df: org.apache.spark.sql.DataFrame,
												   partition : String,
												   writeMode : com.daltetra.dss.spark.WriteMode.WriteMode): Unit = {
		val logPrefix = s"saveDataFrameHDFSable ${dataset.getFullName()}: "
		val dfSchema = df.schema

		if (StdDaltetraSparkContext.isCsvDataset(dataset)) {
			// A dataframe with zero RDD partitions takes the CSV fast path even when the usability
			// check fails. Zero partitions is not the same as zero rows, so partitions that hold
			// no rows still go through the usual check.
			val isEmpty = df.rdd.partitions.length == 0
			val csvUsability = HadoopFormatsSupport.getCsvWriteUsability(dataset, df);
			if (isEmpty || csvUsability._1) {
				val emptyNote = if (isEmpty) "for an empty dataset" else ""
				logger.info(logPrefix + s"Using Csv write fast-path $emptyNote")
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
				com.daltetra.dip.spark.CsvWriter.saveCsvDataset(dsh, df, partition, writeMode, apiTicket)
				// Each successful fast path returns at once, so later formats and the universal
				// write are never tried for the same dataset.
				return
			} else
				logger.warn(logPrefix + s"Cannot use Csv write fast-path for Csv-${dataset.getType()} dataset: " + csvUsability._2)
		}

		if (StdDaltetraSparkContext.isJsonDataset(dataset)) {
			val jsonUsability = HadoopFormatsSupport.getJsonWriteUsability(dataset, df);
			if (jsonUsability._1) {
				logger.info(logPrefix + "Using Json write fast-path")
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
				com.daltetra.dip.spark.JsonWriter.saveJsonDataset(dsh, df, partition, writeMode, apiTicket)
				return
			} else
				logger.warn(logPrefix + s"Cannot use Json write fast-path for Json-${dataset.getType()} dataset: " + jsonUsability._2)
		}

		if (StdDaltetraSparkContext.isParquetDataset(dataset)) {
			val parquetUsability = HadoopFormatsSupport.getParquetWriteUsability(dataset, df);
			if (parquetUsability._1) {
				logger.info(logPrefix + "Using Parquet write fast-path")
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
				com.daltetra.dip.spark.ParquetWriter.saveParquetDataset(dsh, df, partition, writeMode, apiTicket)
				return
			} else
				logger.warn(logPrefix + s"Cannot use Parquet write fast-path for Parquet-${dataset.getType()} dataset: " + parquetUsability._2)
		}

		if (StdDaltetraSparkContext.isORCDataset(dataset)) {
			val orcUsability = HadoopFormatsSupport.getORCWriteUsability(dataset, df);
			if (orcUsability._1) {
				logger.info(logPrefix + "Using ORC write fast-path")
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
				com.daltetra.dip.spark.ORCWriter.saveORCDataset(dsh, df, partition, writeMode, apiTicket)
				return
			} else
				logger.warn(logPrefix + s"Cannot use ORC write fast-path for ORC-${dataset.getType()} dataset: " + orcUsability._2)
		}

		if (StdDaltetraSparkContext.isDeltaDataset(dataset)) {
			val deltaUsability = HadoopFormatsSupport.getDeltaWriteUsability(dataset, df)
			if (deltaUsability._1) {
				logger.info(logPrefix + "Using Delta write fast-path")
				val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
				// Unlike the other format writers, the Delta writer is called without the API
				// ticket.
				com.daltetra.dip.spark.DeltaWriter.saveDeltaDataset(dsh, df, partition, writeMode)
				return
			} else
				logger.warn(logPrefix + s"Cannot use Delta write fast-path for Delta-${dataset.getType()} dataset: " + deltaUsability._2)
		}

		// Used when no format fast path applied. It converts rows through internalSaveHDFSable,
		// or, when the universal format is not writable, falls back to the remote save.
		val universalFormatUsability = HadoopFormatsSupport.getUniversalFormatWriteUsability(dataset);
		if (universalFormatUsability._1) {
			logger.info(logPrefix + "Using regular Universal write")
			val dsh = com.daltetra.dip.input.DatasetHandlerFactory.build(com.daltetra.dip.security.DSSAuthCtx.newNone(), dataset).asInstanceOf[com.daltetra.dip.datasets.fs.HDFSableDatasetHandler]
			internalSaveHDFSable(df, dsh, partition, writeMode)
		} else {
			logger.warn(logPrefix + "Cannot use regular Universal write on " + dataset.getType() + " dataset: " + universalFormatUsability._2)
			logger.warn(logPrefix + "Writing " + dataset.getType() + " dataset as remote dataframe. Computation will not be distributed: " + universalFormatUsability._2)
			internalSaveRemote(dataset, df, partition, writeMode)
		}
	}

	/**
	 * Checks the schema again because saveHDFSableWithFastPathIfPossible can call this method
	 * directly for any dataset it receives.
	 */
	def internalSaveRemote(dataset : com.daltetra.dip.coremodel.Dataset, df: org.apache.spark.sql.DataFrame, targetPartition : String, writeMode : com.daltetra.dss.spark.WriteMode.WriteMode) = {
		val dsSchema = dataset.getSchema()
		require(dsSchema != null, "dataset " + dataset.getFullName() + " does not have a schema")

		val dfSchema = df.schema
		dfSchema.foreach { field =>
			require(dsSchema.getColumn(field.name) != null, "Schema of output dataset " + dataset.getFullName() + " does not contain dataframe column " + field.name)
		}

		// Each row becomes a list of strings in stored-schema order, converted by sparkToDku using
		// the stored column type. Null cells and stored columns that the dataframe lacks become
		// empty strings.
		val schemaColumns = dsSchema.columns
		val dkuRDD = df.rdd.map { dfRow =>
			// A row whose width differs from the dataframe schema fails its task with
			// IllegalArgumentException.
			require(dfRow.size == dfSchema.size, "Trying to save " + dfSchema.size + " columns but DataFrame row contains " + dfRow.size)
			schemaColumns.asScala.map { col =>
				try {
					val i = dfRow.fieldIndex(col.getName());
					if (dfRow.get(i) ==null) "" else sparkToDku(dfRow, i, dfSchema(i).dataType, col.getType)
				} catch {
					// fieldIndex throws IllegalArgumentException for a name the row does not have;
					// that case is turned into an empty cell.
					case ex : IllegalArgumentException => "" // fields not in dfRow are let empty
				}
			}.toList
		}
		// The backend save takes a single partition, so all rows are moved into one before
		// writing.
		RemoteDatasetRDD.saveToDataset(RemoteDatasetRDD.resizeToOnePartition(dkuRDD), dataset, targetPartition, writeMode, apiTicket)

	}

	/**
	 * Converts each Spark row into a row object keyed by column name, putting only non-null cells.
	 * Unlike the remote path, nulls and stored columns absent from the dataframe are left unset
	 * rather than written as empty strings.
	 */
	def internalSaveHDFSable(df: org.apache.spark.sql.DataFrame, dsh : com.daltetra.dip.datasets.fs.HDFSableDatasetHandler, partition : String, writeMode : com.daltetra.dss.spark.WriteMode.WriteMode) = {
		val dfSchema = df.schema

		// The schema travels to executors as a JSON string, and each partition parses its own copy
		// once before converting rows.
		val dsSchemaStr = com.daltetra.dip.utils.JSON.json(dsh.getDataset().getSchema())

		val dkuRDD = df.rdd.mapPartitions( { dfPart =>
			val outputCF = new com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory
			val outputRF = new com.daltetra.dip.datalayer.streamimpl.StreamRowFactory
			val dsSchema = com.daltetra.dip.utils.JSON.parse(dsSchemaStr, classOf[com.daltetra.dip.coremodel.Schema])

			dfPart.map { dfRow =>
				require(dfRow.size == dfSchema.size, "Trying to save " + dfSchema.size + " columns but DataFrame row contains " + dfRow.size)
				val dsRow = outputRF.row()
				for (i <- 0 until dfSchema.size) {
					if (dfRow.get(i) != null) {
						val dfField = dfSchema(i)
						// The column type comes from the dataset schema
						val col = dsSchema.getColumn(dfField.name)
						// Every dataframe field must exist in the stored schema, because
						// col.getType is read without a null check; internalSave checks this
						// before dispatch for the dataset it was given.
						dsRow.put(outputCF.column(dfField.name), sparkToDku(dfRow, i, dfField.dataType, col.getType))
					}
				}
				new com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories(outputCF, outputRF, dsRow)
			}

		})

		// An HDFSDatasetHandler saves through the HDFS-specific call with the ticket; any other
		// HDFSable handler uses the generic save.
		dsh match {
			case dsh : com.daltetra.dip.datasets.fs.HDFSDatasetHandler => HDFSDatasetRDD.saveHadoopRDD(dsh, dkuRDD, partition, writeMode, apiTicket)
			case _ => HDFSDatasetRDD.saveHadoopRDDForHDFSable(dsh, dkuRDD, partition, writeMode)
		}
	}

	/**
	 * Checks that the dataset has a schema covering every dataframe column, as internalSave does,
	 * then hands off to the structured streaming writer, which returns the running query wrapper.
	 */
	override def internalSaveStreaming(datasetSmartName: String, df: org.apache.spark.sql.DataFrame, outputMode: String): com.daltetra.dip.spark.streamCompat.DSSStreamingQuery = {
		val dataset = getDataset(datasetSmartName)

		logger.info("Saving STREAMING dataframe to dataset " + dataset.getFullName())

		val dsSchema = dataset.getSchema()
		require(dsSchema != null, "dataset " + dataset.getFullName() + " does not have a schema")

		val dfSchema = df.schema
		dfSchema.foreach { field =>
			require(dsSchema.getColumn(field.name) != null, "Schema of output dataset " + dataset.getFullName() + " does not contain dataframe column " + field.name)
		}

		com.daltetra.dip.spark.compat.StructuredStreamingDatasetWriter.saveStreaming(dataset, df, outputMode, apiTicket)

	}

	/**
	 * Only the presence of the endpoint's schema is checked here; dataframe columns are not
	 * matched against it.
	 */
	override def internalSaveStreamingToStreamingEndpoint(streamingEndpointRef: String, df: org.apache.spark.sql.DataFrame, outputMode: String, useRaw : Boolean = false): com.daltetra.dip.spark.streamCompat.DSSStreamingQuery = {
		val streamingEndpoint = getStreamingEndpoint(streamingEndpointRef)

		logger.info("Saving STREAMING dataframe to streaming endpoint ")

		val streamingEndpointSchema = streamingEndpoint.schema
		require(streamingEndpointSchema != null, "Streaming endpoint " + streamingEndpointRef + " does not have a schema")

		com.daltetra.dip.spark.compat.StructuredStreamingStreamingEndpointWriter.saveStreaming(streamingEndpoint, df, outputMode, apiTicket, useRaw)

	}

	/**
	 * Sends the schema as JSON with origin spark to the set-schema command. The method returns
	 * Unit, so the decoded reply is discarded.
	 */
	def writeSchema(datasetSmartName : String, schema : com.daltetra.dip.coremodel.Schema): Unit = {
		val loc = com.daltetra.dip.util.DatasetLocUtils.resolveSmart(projectKey, datasetSmartName)
		StdDaltetraSparkContext.executeCommand[Nothing](
				"datasets/set-schema",
				Map(
					"fullDatasetName" -> loc.getFullName(),
					"schemaData" -> com.daltetra.dip.utils.JSON.json(schema),
					"origin" -> "spark"
				),
				apiTicket)
	}

	/**
	 * Same as writeSchema but for a streaming endpoint, identified by its resolved full id and
	 * sent without an origin field.
	 */
	def writeStreamingEndpointSchema(streamingEndpointRef : String, schema : com.daltetra.dip.coremodel.Schema): Unit = {
		val loc = com.daltetra.dip.util.DatasetLocUtils.resolveSmart(projectKey, streamingEndpointRef)
		StdDaltetraSparkContext.executeCommand[Nothing](
			"streaming-endpoints/set-schema",
			Map(
				"streamingEndpointFullId" -> loc.getFullName(),
				"schemaData" -> com.daltetra.dip.utils.JSON.json(schema)
			),
			apiTicket)
	}

	/**
	 * Converts each Spark field with sparkToDku in field order, so the stored column order matches
	 * the StructType. writeSchema below does the same for datasets.
	 */
	override def writeStreamingEndpointSchema(streamingEndpointRef:String, schema: StructType) = {
		val dsSchema = new com.daltetra.dip.coremodel.Schema
		schema.foreach { field =>
			dsSchema.addColumn(sparkToDku(field))
		}
		writeStreamingEndpointSchema(streamingEndpointRef, dsSchema)
	}

	override def writeSchema(datasetSmartName: String, schema: StructType) = {
		val dsSchema = new com.daltetra.dip.coremodel.Schema
		schema.foreach { field =>
			dsSchema.addColumn(sparkToDku(field))
		}
		writeSchema(datasetSmartName, dsSchema)
	}

	/**
	 * Asks the backend for the folder's location. It requires the answer to be a managed folder
	 * and the reported path to be non-blank, and throws IllegalArgumentException otherwise.
	 */
	override def getManagedFolderRoot(managedFolderId: String, projectKey: String) : File = {
		val location = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo](
			"managed-folders/get-info",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId
			),
			apiTicket)

		require(location.locationInfoType == com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfoType.MANAGEDFOLDER, s"${managedFolderId} in ${projectKey} is not a Folder")
		val path : String = location.info.get("path").toString
		require(!org.apache.commons.lang.StringUtils.isBlank(path), s"Unknown path for Folder ${managedFolderId} in ${projectKey}")
		new File(path)
	}

	/**
	 * Every field of the reply is optional: missing keys give null, or false for
	 * directoryBasedPartitioning. Present values are cast to the expected type, so a value of
	 * another type throws ClassCastException.
	 */
	override def getManagedFolderInfo(managedFolderId: String, projectKey: String) : com.daltetra.dss.spark.ManagedFolderInfo = {
		val location = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo](
			"managed-folders/get-info",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId
			),
			apiTicket)

		require(location.locationInfoType == com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfoType.MANAGEDFOLDER, s"${managedFolderId} in ${projectKey} is not a Folder")
		val folderProjectKey : String = if (location.info.containsKey("projectKey")) location.info.get("projectKey").asInstanceOf[String] else null
		val folderId : String = if (location.info.containsKey("id")) location.info.get("id").asInstanceOf[String] else null
		val folderName : String = if (location.info.containsKey("name")) location.info.get("name").asInstanceOf[String] else null
		val directoryBasedPartitioning : Boolean = if (location.info.containsKey("directoryBasedPartitioning")) location.info.get("directoryBasedPartitioning").asInstanceOf[Boolean] else false
		val fsType : String = if (location.info.containsKey("type")) location.info.get("type").asInstanceOf[String] else null
		val path : String = if (location.info.containsKey("path")) location.info.get("path").asInstanceOf[String] else null
		val accessInfo : Map[String, Object] = if (location.info.containsKey("accessInfo")) location.info.get("accessInfo").asInstanceOf[ju.Map[String, Object]].asScala.toMap else null

		return new com.daltetra.dss.spark.ManagedFolderInfo(folderProjectKey, folderId, folderName, directoryBasedPartitioning, fsType, path, accessInfo)
	}

	/**
	 * Converts recursively: each child is converted the same way, so the whole tree returned by
	 * the backend is copied into Scala lists.
	 */
	def fromJavaFSBrowsePath(j: com.daltetra.dip.fs.FSBrowsePath): com.daltetra.dss.spark.FSBrowsePath = {
		new com.daltetra.dss.spark.FSBrowsePath(j.truncated, j.name, j.fullPath, j.pathElts.asScala.toList,
			j.exists, j.directory, j.size, j.children.asScala.map(fromJavaFSBrowsePath(_)).toList)
	}

	/**
	 * Resolves the name against projectKey, then returns the backend's partition id list as an
	 * array; the JSON list is decoded by its erased class.
	 */
	override def listDatasetPartitions(datasetSmartName: String) : Array[String] = {
		val loc = com.daltetra.dip.util.DatasetLocUtils.resolveSmart(projectKey, datasetSmartName)
		val partitionsList = StdDaltetraSparkContext.executeCommand[ju.List[String]](
				"datasets/list-partitions",
				Map(
					"fullDatasetName" -> loc.getFullName()
				),
				apiTicket)
		partitionsList.asScala.toArray
	}

	override def getManagedFolderPathDetails(managedFolderId: String, projectKey: String, path : String) : com.daltetra.dss.spark.FSBrowsePath = {
		val details = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.fs.FSBrowsePath](
			"managed-folders/get-path-details",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"path" -> path
			),
			apiTicket)
		fromJavaFSBrowsePath(details)
	}

	/**
	 * The default is the context's own projectKey. Inside the body the parameter shadows the
	 * field, so the map sends the argument. The other folder methods below follow the same rule.
	 */
	override def listManagedFolderPartitions(managedFolderId: String, projectKey: String = projectKey) : Array[String] = {
		val partitionsList = StdDaltetraSparkContext.executeCommand[ju.List[String]](
			"managed-folders/list-partitions",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId
			),
			apiTicket)
		partitionsList.asScala.toArray
	}

	override def listManagedFolderPartitionPaths(managedFolderId: String, projectKey: String = projectKey, partition:String) : Array[String] = {
		val location = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo](
			"managed-folders/get-partition-paths",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"partition" -> partition
			),
			apiTicket)
		// The reply's info map must hold a paths list; its entries are returned as an array.
		val pathsList = location.info.get("paths").asInstanceOf[ju.List[String]]
		pathsList.asScala.toArray
	}

	/**
	 * The returned stream holds an open API client until it is closed, so the caller must close
	 * it.
	 */
	override def getManagedFolderDownloadStream(managedFolderId: String, projectKey: String = projectKey, path : String) : InputStream = {
		val stream = StdDaltetraSparkContext.executeCommandToStream(
			"managed-folders/download-path",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"path" -> path
			),
			apiTicket)
		stream
	}

	/**
	 * Streams the caller's data as the request body, with the folder, project and path sent as URL
	 * query parameters.
	 */
	override def uploadManagedFolderPathData(managedFolderId: String, projectKey: String = projectKey, path : String, data: InputStream) : Unit = {
		StdDaltetraSparkContext.executeCommandFromStream(
			"managed-folders/upload-path",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"path" -> path
			),
			data, apiTicket)
	}

	/**
	 * Sends an empty partition id to the same clear-partition command that
	 * clearManagedFolderPartition uses. The decoded reply is not used.
	 */
	override def clearManagedFolder(managedFolderId: String, projectKey: String = projectKey) : Unit = {
		val emptyBrowsePath = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.fs.FSBrowsePath](
			"managed-folders/clear-partition",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"partition" -> ""
			),
			apiTicket)
	}

	override def clearManagedFolderPartition(managedFolderId: String, projectKey: String = projectKey, partition:String) : Unit = {
		val emptyBrowsePath = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.fs.FSBrowsePath](
			"managed-folders/clear-partition",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"partition" -> partition
			),
			apiTicket)
	}

	/**
	 * Clears a single path through the clear-path command; the decoded reply is not used.
	 */
	override def clearManagedFolderPath(managedFolderId: String, projectKey: String = projectKey, path:String) : Unit = {
		val emptyBrowsePath = StdDaltetraSparkContext.executeCommand[com.daltetra.dip.fs.FSBrowsePath](
			"managed-folders/clear-path",
			Map(
				"projectKey" -> projectKey,
				"lookup" -> managedFolderId,
				"path" -> path
			),
			apiTicket)
	}

}
