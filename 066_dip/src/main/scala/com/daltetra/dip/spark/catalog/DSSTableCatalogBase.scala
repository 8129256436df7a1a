/*
 * Exposes projects as Spark namespaces and their datasets as tables through Spark's TableCatalog
 * interface, fetching all metadata over an intercom HTTP API. initialize builds a client factory
 * from the URL, certificate, ticket and context project read from DKU_* settings. Each metadata
 * call then gets a client through getClient, which hands back either a shared, lazily built client
 * or, during Spark SQL validation, a fresh one that the caller must close. loadTable fetches a
 * serialized dataset config, and buildTable turns it into a Table: it first caches project
 * variables in the variables service, then a FastPathHandler yields a native file-format, Delta or
 * Iceberg table, or a remote DSSTable. Create, alter, drop and rename of tables and namespaces all
 * throw UnsupportedOperationException.
 */
package com.daltetra.dip.spark.catalog

import java.net.InetAddress
import java.util

import com.daltetra.dip.coremodel.SerializedDataset
import com.daltetra.dip.coremodel.Dataset
import com.daltetra.dip.coremodel.SerializedProject
import com.daltetra.dip.coremodel.SchemaColumn
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler
import com.daltetra.dip.datasets.SamplingParam
import com.daltetra.dip.partitioning.FilePartitioner
import com.daltetra.dip.remoterun._
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.spark._
import com.daltetra.dip.spark.FlowDatasetRef.InputDatasetDataframeReadMode
import com.daltetra.dip.variables.{HierarchicalVariablesContext, ManualVariablesService, ThreadLocalManualVariablesService, VariablesService}
import com.daltetra.dip.sek.SparkSQLValidator
import com.daltetra.dip.fs.FSPath

import org.apache.log4j.Logger.getLogger
import com.daltetra.dip.spark.catalog.DSSTableCatalogBase.logger
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.NoSuchTableException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.daltetra.compat.makeDeltaTable
import org.apache.spark.sql.execution.datasources.{PartitionPath, PartitionSpec}
import org.apache.spark.sql.types._
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import org.apache.spark.unsafe.types.UTF8String

import scala.collection.JavaConverters._

/**
 * Spark creates the catalog and must call initialize before name(), listTables, loadTable or any
 * namespace call, because those use catalogName or clientFactory.
 */
class DSSTableCatalogBase extends TableCatalog {

    /**
     * Set once by initialize; null means not yet initialized, which name() rejects.
     */
    private var catalogName: String = null
    /**
     * Project key from getProjectFromEnv; it drives defaultNamespace and is the project passed to
     * the client factory.
     */
    private var contextProjectKey: String = null
    /**
     * Built in initialize; its apiPath prefixes every request path, and getClient reuses its URL
     * and certificate for validation clients.
     */
    private var clientFactory: DSSIntercomClientFactory = null
    /**
     * Shared client, built on first non-validation use under this object's lock and never closed
     * by this class.
     */
    private var client: TicketBasedIntercomAPIClient = null

    /**
     * Throws IllegalArgumentException through require when initialize has not run.
     */
    override def name() = {
        require(catalogName != null, "The DSS table catalog is not initialed")
        catalogName
    }

    /**
     * The options map is not read: every setting comes from the DKU_* lookups and
     * getProjectFromEnv. The assert rejects a second initialization, so the name cannot change
     * once set.
     */
    override def initialize(name: String, options: CaseInsensitiveStringMap): Unit = {
        assert (catalogName == null, "The DSS table catalog is already initialed")
        catalogName = name
        contextProjectKey = getProjectFromEnv()
        // The ticket stays null when DKU_API_TICKET is unset.
        val apiTicket = getOrElse("DKU_API_TICKET", null)
        val (apiUrl, apiServerCert, apiPath) = getURLCertAndPath
        clientFactory = new DSSIntercomClientFactory(apiUrl, apiServerCert, apiTicket, contextProjectKey, apiPath)
    }

    /**
     * Returns the client plus a flag saying whether the caller owns it. Callers close it in a
     * finally block only when the flag is true, so the shared client outlives each call while
     * validation clients are closed after one request.
     */
    private def getClient(): (TicketBasedIntercomAPIClient, Boolean) = {
        val sparkSqlValCtx = SparkSQLValidator.context.get()
        // A validation context overrides the ticket and project key, so a new client is built each
        // time instead of reusing the shared one bound to the catalog's own ticket.
        if (sparkSqlValCtx != null) { // during Spark SQL validation, use the validation context's ticket and project
            val valClientFactory = new DSSIntercomClientFactory(clientFactory.apiUrl, clientFactory.apiServerCert, sparkSqlValCtx.apiTicket, sparkSqlValCtx.projectKey, clientFactory.apiPath)
            return (valClientFactory.build(), true)
        }
        // Locking makes concurrent first calls build a single shared client rather than racing to
        // assign it.
        this.synchronized {
            if (client == null) { // on first call, initiate client
                client = clientFactory.build()
            }
        }
        return (client, false)
    }

    private def getURLCertAndPath: (String, String, String) = {
        val (apiProtocol, apiHost, apiPort, apiPath) = get("DKU_SERVER_KIND") match {
            // For kind JEK, the API path comes from the flow spec rather than a fixed value.
            case Some("JEK") =>
                logger.info(s"Catalog for job")
                // finds JEK host and port from env var
                val apiHost = getOrElse("DKU_SERVER_HOST", InetAddress.getLocalHost.getHostName)
                // Defaults to port 0 when unset; a non-numeric value throws NumberFormatException
                // from toInt.
                val apiPort = getOrElse("DKU_SERVER_PORT", "0").toInt
                val apiProtocol = getOrElse("DKU_SERVER_PROTOCOL", "http")
                val flowSpec = getFlowSpec().getOrElse(null)
                val apiPath = flowSpec.tintercomAPIBase
                val activityId = flowSpec.currentActivityId
                logger.info(s"Init: running in flow, JEK port = $apiPort activityId = $activityId")
                (apiProtocol, apiHost, apiPort, apiPath)
            // Any other kind, including none, uses the backend's fixed intercom path and the
            // DKU_BACKEND_* host and port.
            case _ =>
                // otherwise, talk to the backend
                val apiPath = "dip/api/tintercom"
                val (apiHost, apiPort) = {
                    val apiHost = getOrElse("DKU_BACKEND_HOST", InetAddress.getLocalHost.getHostName)
                    val apiPort = getOrElse("DKU_BACKEND_PORT", "0").toInt
                    (apiHost, apiPort)
                }
                val apiProtocol = getOrElse("DKU_SERVER_PROTOCOL", "http")
                logger.info(s"Init: not running in flow (type is ${get("DKU_SERVER_KIND")}), backend port = ${apiPort.toString}")
                (apiProtocol, apiHost, apiPort, apiPath)
        }
        // tunnel host and port, when set, override the computed ones
        val (effectiveApiHost, effectiveApiPort) = (getOrElse("DKU_TUNNEL_HOST", apiHost), getOrElse("DKU_TUNNEL_PORT", apiPort.toString).toInt)
        logger.info(s"Init: effective api $effectiveApiHost:${effectiveApiPort.toString}/basePath")
        // The certificate stays null when DKU_SERVER_CERT is unset.
        val apiServerCert = getOrElse("DKU_SERVER_CERT", null)
        (s"$apiProtocol://$effectiveApiHost:${effectiveApiPort.toString}", apiServerCert, apiPath)
    }

    /**
     * Empty when no context project was found, otherwise a single-level namespace naming that
     * project, matching the one-level namespaces from listNamespaces.
     */
    override def defaultNamespace(): Array[String] = {
        if (contextProjectKey == null || contextProjectKey.isEmpty) {
            Array.empty
        } else {
            Array(contextProjectKey)
        }
    }

    /**
     * Only namespace(0) is sent as the project key, yet each returned Identifier keeps the full
     * namespace array as given.
     */
    override def listTables(namespace: Array[String]): Array[Identifier] = {
        if (namespace == null || namespace.isEmpty) {
            throw new UnsupportedOperationException("Can't list all tables, a non-empty namespace is required")
        } else {
            logger.info(s"List tables in ${namespace.mkString(", ")}")
            val projectKey = namespace(0)
            val (client, doClose) = getClient()
            try {
                // GET request with projectKey as a form parameter; the response is read as a list
                // of dataset names.
                val datasetNames = client.getForm(s"${clientFactory.apiPath}/datasets/list", classOf[java.util.List[String]], "projectKey", projectKey)
                datasetNames.asScala.map(Identifier.of(namespace, _)).toArray
            } finally {
                // Closes only a validation client; the shared client stays open.
                if (doClose) client.close();
            }
        }
    }

    /**
     * Any failure is logged and rethrown as NoSuchTableException, with the original cause not
     * attached. This includes an empty namespace, which fails on namespace()(0), a request error
     * or a buildTable error.
     */
    override def loadTable(identifier: Identifier): Table = {
        logger.info(s"Get table ${identifier.name} in ${identifier.namespace().mkString(", ")}")
        val datasetName = identifier.name

        try {
            val projectKey = identifier.namespace()(0)
            val (client, doClose) = getClient()
            try {
                // Fetches the dataset's serialized config by project key and dataset name;
                // buildTable runs while the client is still open.
                val sd = client.getForm(s"${clientFactory.apiPath}/datasets/read-config/", classOf[SerializedDataset], "projectKey", projectKey, "datasetName", datasetName)
                buildTable(identifier, sd)
            } finally {
                if (doClose) client.close();
            }
        } catch {
            case t: Throwable =>
                logger.error("Failed to load table", t)
                throw new NoSuchTableException(identifier)
        }
    }

    /**
     * Rebuilds the dataset from its serialized form, makes sure its project variables are loaded,
     * and lets a FastPathHandler return the table with its read mode. Only the table is returned;
     * the mode is only logged.
     */
    def buildTable(identifier: Identifier,
                   sd: SerializedDataset):Table = {
        val dataset = Dataset.fromSerialized(sd)
        // These four are passed to the handler as null, so the catalog never asks for sampling,
        // partition, filter or column restrictions.
        val sampling: SamplingParam = null
        val partitions: List[String] = null
        val filterExpression: String = null
        val columnNames: List[String] = null
        // Throws NoSuchElementException when the current thread has no active Spark session.
        val sparkSession = SparkSession.getActiveSession.get

        {
            // Finds the per-project variables map behind the variables service. The thread-local
            // service gets an empty map on first use in each thread. Any other service type gives
            // null, which skips the loading below with a warning.
            val perProjectVariables: util.Map[String, HierarchicalVariablesContext] = SpringUtils.getBean(classOf[VariablesService]) match {
                case ms: ManualVariablesService => ms.perProject
                case ms: ThreadLocalManualVariablesService =>
                    if (ms.perProject.get() == null) {
                        ms.perProject.set(new java.util.HashMap[String, HierarchicalVariablesContext])
                    }
                    ms.perProject.get
                case serviceClass@_ =>
                    logger.warn(s"Can't set project variables for the table, variables service is a ${serviceClass.getClass.getCanonicalName}")
                    null
            }
            // Variables are fetched only when the map has no entry for the project, so an entry
            // already loaded is never refreshed by this catalog.
            if (perProjectVariables != null && !perProjectVariables.containsKey(sd.projectKey)) {
                val (client, doClose) = getClient()
                try {
                    logger.info(s"Load project variables for ${sd.projectKey}")
                    // POST request whose JSON reply is parsed as the project's variables context
                    // and stored under sd.projectKey.
                    perProjectVariables.put(sd.projectKey, client.postFormToJSON(s"${clientFactory.apiPath}/variables/get-context-for-project", classOf[HierarchicalVariablesContext], "projectKey", sd.projectKey))
                } finally {
                    if (doClose) client.close();
                }
            }
        }

        // The anonymous handler's overrides each return a table and a read mode. Its get call on
        // this dataset yields the pair destructured here.
        val (table, mode) = new FastPathHandler[Table]("table") {
            // Remote reads wrap the dataset in a DSSTable that reaches the data through the same
            // client factory.
            override def getAsRemote(sparkSession: SparkSession,
                                     dataset: Dataset,
                                     sampling: SamplingParam = null,
                                     partitions: List[String] = null,
                                     columnNames: List[String] = null,
                                     filterExpression: String = null): (Table, InputDatasetDataframeReadMode) = {
                (new DSSTable(identifier, sd, clientFactory), InputDatasetDataframeReadMode.REMOTE)
            }

            // Hive tables get no fast path here and fall back to the remote DSSTable, with a
            // warning that the read won't be distributed.
            override def getAsHiveserver2(sparkSession: SparkSession,
                                          dataset: Dataset,
                                          sampling: SamplingParam = null,
                                          partitions: List[String] = null,
                                          columnNames: List[String] = null,
                                          filterExpression: String = null): (Table, InputDatasetDataframeReadMode) = {
                logger.warn(s"get ${dataset.getFullName}: Reading a Hive table as a remote dataframe. Computation will not be distributed: no fast-path from DSS catalog")
                (new DSSTable(identifier, sd, clientFactory), InputDatasetDataframeReadMode.REMOTE)
            }

            // File datasets without a native Spark format are read through DSSHadoopTable in
            // HADOOP_RDD mode; the filter expression is not used.
            override def getAsHadoopFromHDFSable(sparkSession: SparkSession,
                                                 dataset: Dataset,
                                                 dsh: HDFSableDatasetHandler,
                                                 sampling: SamplingParam,
                                                 columnNames: List[String] = null,
                                                 partitions: List[String] = null,
                                                 filterExpression: String = null): (Table, InputDatasetDataframeReadMode) = {
                // TODO support filters
                logger.warn("Access to a HDFS dataset via the DSS catalog without native format.")
                (new DSSHadoopTable(identifier, sd, clientFactory), InputDatasetDataframeReadMode.HADOOP_RDD)
            }

            // Adds a Spark PartitionSpec built from the dataset's own partitioning schema, so
            // partition values come from it rather than from Spark's discovery. Example: root
            // "/d/" and path "/d//p1//a.csv" give the in-root path "/p1/a.csv" and clean path
            // "/d/p1/a.csv". Unpartitioned datasets get None and their paths unchanged.
            def makeTableWithDSSPartitionSpecIfNeeded(handler: HDFSableDatasetHandler, paths: Seq[String], makeTable: (Option[PartitionSpec], Seq[String]) => Table): Table = {
                val partitioning = handler.getDataset.getPartitioningSchema
                if (partitioning != null && partitioning.isPartitioned) {
                    val rootPathNT = {
                        val rootPath = handler.getFullyQualifiedRootPath()
                        // Dropping one trailing slash keeps the leading slash on each in-root
                        // path, so rootPathNT plus that path rebuilds a full path.
                        if (rootPath.endsWith("/")) rootPath.substring(0, rootPath.length - 1) else rootPath
                    }

                    // Assumes every path starts with the root path; substring only cuts off that
                    // many characters and checks nothing.
                    val cleanPathsWithinRoot = paths
                        .map(_.substring(rootPathNT.length))
                        .map(_.replaceAll("/+", "/"))

                    val cleanPaths = cleanPathsWithinRoot
                        .map(rootPathNT + _)

                    val partitioner = new FilePartitioner(partitioning)
                    val partitions = partitioner.getPartitionsFromFiles(cleanPathsWithinRoot.map(p => new FSPath(p, 0, 0)).asJava).asScala

                    val partitionPaths = partitions.map(p => {
                        // Dimension ids are taken in getDimensionNames order, the same order used
                        // for partitionColumns, so each row value lines up with its column.
                        val dimensionIds = partitioning.getDimensionNames.asScala
                            .map(n => p.getDimensionValues.get(n).id())
                            .map(UTF8String.fromString)

                        p.getAllPaths.asScala.map(path => {
                            // Each file of a partition becomes its own PartitionPath with that
                            // partition's values, so one partition may produce several entries.
                            PartitionPath(InternalRow.fromSeq(dimensionIds.toSeq), new org.apache.hadoop.fs.Path(rootPathNT + path.path))
                        }).toArray
                    }).flatten.toArray

                    // Every partition column is typed as a string, whatever the dimension's
                    // values.
                    val partitionColumns = StructType(partitioning.getDimensionNames.asScala.map(StructField(_, StringType)).toSeq)

                    val partitionSpec = PartitionSpec(partitionColumns, partitionPaths)

                    makeTable(Some(partitionSpec), cleanPaths)
                } else {
                    // Without partitioning the original paths are passed through, slashes
                    // included.
                    makeTable(None, paths)
                }
            }

            // The schema comes from the dataset definition via dkuToSpark, not from the schema
            // argument.
            override def getAsCsv(sparkSession: SparkSession,
                                  handler: HDFSableDatasetHandler,
                                  partitions: List[String],
                                  schema: StructType,
                                  sampling: SamplingParam,
                                  schemaColumns: List[SchemaColumn],
                                  options: Map[String, String],
                                  paths: Seq[String]): (Table, InputDatasetDataframeReadMode) = {
                // Caller options are copied into a mutable Java map so recursive lookup can be
                // added before wrapping.
                val optionsMap = new java.util.HashMap[String, String]()
                optionsMap.putAll(options.asJava)
                // Recursive lookup is on unless spark.dku.use.recursiveFileLookup is set to false;
                // any value other than true or false makes toBoolean throw.
                if (sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
                    optionsMap.put("recursiveFileLookup", "true")
                }

                val table = makeTableWithDSSPartitionSpecIfNeeded(handler, paths, (dssSpecifiedPartitionSpec, cleanPaths) =>
                    new DSSCSVTable("CSV " + sd.getFullName, SparkSession.getActiveSession.get, new CaseInsensitiveStringMap(optionsMap), cleanPaths, Some(dkuToSpark(dataset.getSchema)), dssSpecifiedPartitionSpec)
                )
                (table, InputDatasetDataframeReadMode.CSV_FAST_PATH)
            }

            // Same as CSV, but the result is a DSSJsonTable in JSON_FAST_PATH mode.
            override def getAsJson(sparkSession: SparkSession,
                                  handler: HDFSableDatasetHandler,
                                  partitions: List[String],
                                  schema: StructType,
                                  sampling: SamplingParam,
                                  schemaColumns: List[SchemaColumn],
                                  options: Map[String, String],
                                  paths: Seq[String]): (Table, InputDatasetDataframeReadMode) = {
                val optionsMap = new java.util.HashMap[String, String]()
                optionsMap.putAll(options.asJava)
                if (sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
                    optionsMap.put("recursiveFileLookup", "true")
                }
                // Sets multiLine when HadoopFormatsSupport reports multiline JSON input for this
                // session.
                if (HadoopFormatsSupport.isJsonInputMultiline(sparkSession)) {
                    optionsMap.put("multiLine", "true")
                }
                val table = makeTableWithDSSPartitionSpecIfNeeded(handler, paths, (dssSpecifiedPartitionSpec, cleanPaths) =>
                    new DSSJsonTable("Json " + sd.getFullName, SparkSession.getActiveSession.get, new CaseInsensitiveStringMap(optionsMap), cleanPaths, Some(dkuToSpark(dataset.getSchema)), dssSpecifiedPartitionSpec)
                )
                (table, InputDatasetDataframeReadMode.JSON_FAST_PATH)
            }

            // Caller options are not copied here; only the recursive lookup flag is set.
            override def getAsParquet(sparkSession: SparkSession,
                                      handler: HDFSableDatasetHandler,
                                      partitions: List[String],
                                      schema: StructType,
                                      sampling: SamplingParam,
                                      schemaColumns: List[SchemaColumn],
                                      inferSchema: Boolean,
                                      paths: Seq[String]): (Table, InputDatasetDataframeReadMode) = {
                val optionsMap = new java.util.HashMap[String, String]()
                if (sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
                    optionsMap.put("recursiveFileLookup", "true")
                }
                // With inferSchema the schema is None, so it comes from the files; otherwise the
                // dataset schema is forced.
                val userDefinedSchema = if (inferSchema) None else Some(dkuToSpark(dataset.getSchema))
                val table = makeTableWithDSSPartitionSpecIfNeeded(handler, paths, (dssSpecifiedPartitionSpec, cleanPaths) =>
                    new DSSParquetTable("Parquet " + sd.getFullName, SparkSession.getActiveSession.get, new CaseInsensitiveStringMap(optionsMap),
                        cleanPaths, userDefinedSchema,
                        dssSpecifiedPartitionSpec))
                (table, InputDatasetDataframeReadMode.PARQUET_FAST_PATH)
            }

            // Same as Parquet, but the result is a DSSOrcTable in ORC_FAST_PATH mode.
            override def getAsORC(sparkSession: SparkSession,
                                  handler: HDFSableDatasetHandler,
                                  partitions: List[String],
                                  schema: StructType,
                                  sampling: SamplingParam,
                                  schemaColumns: List[SchemaColumn],
                                  inferSchema: Boolean,
                                  paths: Seq[String]): (Table, InputDatasetDataframeReadMode) = {
                val optionsMap = new java.util.HashMap[String, String]()
                if (sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
                    optionsMap.put("recursiveFileLookup", "true")
                }
                val userDefinedSchema = if (inferSchema) None else Some(dkuToSpark(dataset.getSchema))
                val table = makeTableWithDSSPartitionSpecIfNeeded(handler, paths, (dssSpecifiedPartitionSpec, cleanPaths) =>
                    new DSSOrcTable("ORC " + sd.getFullName, SparkSession.getActiveSession.get, new CaseInsensitiveStringMap(optionsMap),
                        cleanPaths, userDefinedSchema,
                        dssSpecifiedPartitionSpec))
                (table, InputDatasetDataframeReadMode.ORC_FAST_PATH)
            }

            // Builds the Delta table from the dataset path alone, with empty options and the
            // active session.
            override def getAsDelta(sparkSession: SparkSession, handler: HDFSableDatasetHandler,
                                    path: String, partitions: List[String],
                                    schema: StructType, sampling: SamplingParam,
                                    schemaColumns: List[SchemaColumn]): (Table, InputDatasetDataframeReadMode) = {
                // TODO: handle partitioning
                val table = makeDeltaTable(SparkSession.getActiveSession.get, CaseInsensitiveStringMap.empty(), new org.apache.hadoop.fs.Path(path))
                (table, InputDatasetDataframeReadMode.DELTA_LAKE)
            }

            // Tells the handler that JSON unnesting is not available from this catalog.
            override def canUnnestJson(): Boolean = false

            // Snowflake datasets fall back to the remote DSSTable.
            override def getAsSnowflake(sparkSession: SparkSession,
                                        datasetHandler: AbstractSQLTableDatasetHandler,
                                        schema: StructType,
                                        partitions: List[String],
                                        sampling: SamplingParam,
                                        schemaColumns: List[SchemaColumn],
                                        filterExpression: String,
                                        inferSchema: Boolean,
                                        options: Map[String, String],
                                        sql: String): (Table, InputDatasetDataframeReadMode) = {
                logger.warn(s"get ${dataset.getFullName}: Reading a Snowflake dataset as a remote dataframe. Computation will not be distributed: no fast-path from DSS catalog")
                (new DSSTable(identifier, sd, clientFactory), InputDatasetDataframeReadMode.REMOTE)
            }

            // SQL datasets fall back to the remote DSSTable; the JDBC URL, driver and options are
            // not used.
            override def getAsSQL(sparkSession: SparkSession,
                                  datasetHandler: AbstractSQLTableDatasetHandler,
                                  schema: StructType,
                                  partitions: List[String],
                                  sampling: SamplingParam,
                                  schemaColumns: List[SchemaColumn],
                                  filterExpression: String,
                                  inferSchema: Boolean,
                                  jdbcUrl: String,
                                  jdbcDriver: String,
                                  jdbcOptions: Map[String, String],
                                  sql: String): (Table, InputDatasetDataframeReadMode) = {
                logger.warn(s"get ${dataset.getFullName}: Reading a SQL dataset as a remote dataframe. Computation will not be distributed: no fast-path from DSS catalog")
                (new DSSTable(identifier, sd, clientFactory), InputDatasetDataframeReadMode.REMOTE)
            }

            // qualifiedTable holds the catalog name, then namespace parts, then the table name.
            // For example, ["ice","db","t"] resolves catalog "ice" and Identifier(["db"], "t").
            // The Iceberg class is reached by name, so it only has to be on the runtime classpath.
            override def getAsIceberg(sparkSession: SparkSession,
                                      datasetHandler: IcebergDatasetHandler,
                                      qualifiedTable: List[String],
                                      schema: StructType,
                                      partitions: List[String],
                                      sampling: SamplingParam,
                                      schemaColumns: List[SchemaColumn],
                                      filterExpression: String,
                                      inferSchema: Boolean,
                                      options: Map[String, String]): (Table, InputDatasetDataframeReadMode) = {
                val (catalog, remoteIdentifier) = {
                    val catalogManager = sparkSession.sessionState.catalogManager
                    val catalogName = qualifiedTable(0)
                    // The catalog must already be registered in this session; it is not created
                    // here.
                    if (!catalogManager.isCatalogRegistered(catalogName))
                        throw new Exception(s"No Iceberg catalog registered under the name $catalogName")
                    val catalog = catalogManager.catalog(catalogName)
                    // Rejects a catalog of another type under that name before the reflective
                    // call, which would otherwise fail on invoke.
                    if (!Class.forName("org.apache.iceberg.spark.SparkCatalog").isInstance(catalog))
                        throw new Exception(s"Catalog $catalogName is not an Iceberg catalog, but a ${catalog.getClass.getCanonicalName}")
                    catalog -> Identifier.of(qualifiedTable.slice(1, qualifiedTable.length - 1).toArray, qualifiedTable(qualifiedTable.length - 1))
                }
                val loadTableMethod = Class.forName("org.apache.iceberg.spark.SparkCatalog").getDeclaredMethod(
                    "loadTable",
                    classOf[Identifier]);
                // Reflective invoke wraps any error thrown by Iceberg's loadTable in
                // InvocationTargetException.
                val table = loadTableMethod.invoke(catalog, remoteIdentifier).asInstanceOf[Table]
                (table, InputDatasetDataframeReadMode.ICEBERG)
            }
        }.get(sparkSession, dataset,
            sampling = sampling,
            partitions = partitions,
            columnNames = columnNames,
            filterExpression = filterExpression)
        // The read mode is only logged; callers get just the table.
        logger.info(s"Built table as $mode")
        table
    }

    /**
     * The catalog is read-only for tables: create, alter, drop and rename always throw.
     */
    override def createTable(identifier: Identifier,
                    structType: StructType,
                    transforms: Array[Transform],
                    map: util.Map[String, String]): Table =
        throw new UnsupportedOperationException("Create not allowed")

    override def alterTable(identifier: Identifier, tableChanges: TableChange*): Table =
        throw new UnsupportedOperationException("Alter not allowed")

    override def dropTable(identifier: Identifier): Boolean =
        throw new UnsupportedOperationException("Drop not allowed")

    override def renameTable(identifier: Identifier, identifier1: Identifier): Unit =
        throw new UnsupportedOperationException("Rename not allowed")

    /**
     * Each accessible project key becomes a one-level namespace, e.g. ["A","B"] becomes
     * [["A"],["B"]].
     */
    def listNamespaces(): Array[Array[String]] = {
        logger.info(s"List namespaces ")
        val (client, doClose) = getClient()
        try {
            val projectKeys: util.List[String] = client.getForm(s"${clientFactory.apiPath}/projects/list-accessible", classOf[java.util.List[String]])
            projectKeys.asScala.map(Array(_)).toArray
        } finally {
            if (doClose) client.close();
        }
    }

    /**
     * Namespaces are a single level, so listing children always throws.
     */
    def listNamespaces(strings: Array[String]): Array[Array[String]] =
        throw new UnsupportedOperationException("No namespace nesting")

    /**
     * Only namespace(0) is used. The result is a two-entry map of the project key and the owner
     * from the fetched project.
     */
    def loadNamespaceMetadata(namespace: Array[String]): util.Map[String, String] = {
        if (namespace == null || namespace.isEmpty) {
            throw new UnsupportedOperationException("Can't get namespace metadata, a non-empty namespace is required")
        } else {
            logger.info(s"Get namespace metadata for ${namespace.mkString(", ")}")
            val projectKey = namespace(0)
            val (client, doClose) = getClient()
            try {
                val sp = client.getForm(s"${clientFactory.apiPath}/projects/get", classOf[SerializedProject], "projectKey", projectKey)
                Map("projectKey" -> projectKey, "owner" -> sp.owner).asJava
            } finally {
                if (doClose) client.close();
            }
        }
    }

    /**
     * Namespaces cannot be created, altered or dropped; each call throws.
     */
    def createNamespace(strings: Array[String], map: util.Map[String, String]): Unit =
        throw new UnsupportedOperationException("Create namespace not allowed")

    def alterNamespace(strings: Array[String], namespaceChanges: NamespaceChange*): Unit =
        throw new UnsupportedOperationException("Alter namespace not allowed")

    def dropNamespace(strings: Array[String], b: Boolean): Boolean =
        throw new UnsupportedOperationException("Drop namespace not allowed")

}

/**
 * Holds the logger shared by all catalog instances; it is imported at the top so methods use it
 * unqualified.
 */
object DSSTableCatalogBase {
    val logger = getLogger("dip.spark.catalog")
}
