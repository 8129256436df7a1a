package com.daltetra.dip.hive.massimport;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.PartitionSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.base.Joiner;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Logic for figuring out if a mass-import candidate can be imported
 *
 * A table can be imported in 2 different ways: as Hive dataset, or as HDFS-like dataset
 *
 * For some HDFS-ish formats, we can't really tell from the HDFS side what is the exact format. But Hive tells us from which InputFormat the table was created,
 * so we can disambiguate.
 */
public class  HiveImportabilityChecker {

	private static Logger logger = Logger.getLogger("dku.hive.import.check");

	public HiveImportabilityChecker() {
		SpringUtils.getInstance().autowire(this);
	}

	public static class HiveTablesImportCandidates {
		public List<HiveTableImportCandidate> tables = new ArrayList<>();

		public HiveTablesImportCandidates(List<HiveTableImportCandidate> tables) {
			this.tables = tables;
		}

		public HiveTablesImportCandidates() {

		}
	}

	public static class PossibleConnection {
		public enum Type {
			HIVE,
			FILES
		}

		public Type type;
		public String label ;
		public String id;
		public String connectionName;  // for type==FILES

		public static PossibleConnection hive() {
			final PossibleConnection pc = new PossibleConnection();
			pc.type = Type.HIVE;
			pc.label = "As Hive dataset";
			pc.id = "hive";
			return pc;
		}

		public static PossibleConnection hdfsAble(HDFSAbleConnection connection) {
			final PossibleConnection pc = new PossibleConnection();
			pc.type = Type.FILES;
			pc.connectionName = connection.getName();
			if (connection instanceof HDFSConnection) {
				pc.label = pc.connectionName + " (HDFS dataset)";
			} else if (connection instanceof EC2Connection) {
				pc.label = pc.connectionName + " (S3 dataset)";
			} else if (connection instanceof AzureConnection) {
				pc.label = pc.connectionName + " (Azure Blob dataset)";
			} else if (connection instanceof GCSConnection) {
				pc.label = pc.connectionName + " (GCS dataset)";
			}
			pc.id = pc.connectionName + "_" + connection.getClass().getSimpleName();
			return pc;
		}
	}

	public static class HiveTableImportCandidate {
		public String sourceVirtualConnection;

		public String table;
		public String databaseName;

		public String datasetName;
		public Set<String> existingDatasetsNames;

		public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
		public List<PossibleConnection> possibleConnections = new ArrayList<>();
		public PossibleConnection selectedConnection;
		public transient SerializedDataset newDataset;

		public SerializedDataset dataset;

		/**
		 * Number of columns in the schema (partition + non-partition columns)
		 */
		public int columnCount;

		/**
		 * Number of columns in the partitioning scheme
		 */
		public int partitionColumnCount;

		/**
		 * Number of partitions in the hive table
		 */
		public int hivePartitionCount;

		/**
		 * Whether this hive object is a view
		 */
		public boolean isView;

		public static HiveTableImportCandidate ofError(String database, String table, Throwable e) {
			final HiveTableImportCandidate ret = new HiveTableImportCandidate();
			ret.table = table;
			ret.databaseName = database;
			ret.datasetName = ret.table;
			ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_IMPORTABILITY_CHECK_FAILED, ExceptionUtils.getMessageWithCauses(e)));
			return ret;
		}
	}

	public HiveTableImportCandidate computeTableImportCandidate(String projectKey, String clusterId, AuthCtx authCtx,
																String database, String table,
																PossibleConnection selectedConnection,
																TableSchema tableSchema,
																StringTransmogrifier st,
																List<HDFSAbleConnection> connections,
																Map<String, SQLUtils.SQLTable> alreadyImported) throws Exception {
		logger.debug("Computing import candidate db="+database+" table="+table+" selectedConnection=" + JSON.json(selectedConnection));
		HiveTableImportCandidate ret = new HiveTableImportCandidate();

		ret.table = table;
		ret.databaseName = database;

		if (alreadyImported != null) {
			final Set<String> existingDatasetNames = new HashSet<>();
			for (Map.Entry<String, SQLUtils.SQLTable> e : alreadyImported.entrySet()) {
				if (table.equals(e.getValue().getTable()) && database.equals(e.getValue().getSchemaNullIfBlank())) {
					existingDatasetNames.add(e.getKey());
				}
			}
			ret.existingDatasetsNames = existingDatasetNames;
		}


		try {
			if (selectedConnection != null && selectedConnection.type == PossibleConnection.Type.HIVE) {
				logger.info("Preparing an import as Hive dataset");
				if (!HiveConfigurator.hiveAvailable(authCtx, projectKey)) {
					ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED, "Cannot import as Hive dataset because Hive is not enabled"));
					return ret;
				}

				ret.newDataset = tableSchemaToHiveserver2Dataset(tableSchema, database, table, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS);

				if (tableSchema.partitionColumns != null && tableSchema.partitionColumns.size() > 1) {
					ret.messages.addMessage(InfoMessage.warning(ImportCodes.ERR_IMPORT_TABLE_PARTITIONING, "The table '" + table
							+ "' has more than 1 partitioning column, not importing the partitioning scheme"));
				}

				if (ret.newDataset.partitioning != null && ret.newDataset.partitioning.isPartitioned()) {
					//try to fill partition info
					tableSchema.location = "/";
					for (PartitionSchema partition : tableSchema.partitions) {
						partition.location = "/" + Joiner.on("/").join(partition.keys);
					}

					tryGetPartitioning(table, tableSchema, ret);
				}
			} else if (selectedConnection != null && selectedConnection.type == PossibleConnection.Type.FILES) {
				logger.info("Preparing an import as files-based dataset");
				final SerializedDatasetOrHiveDataset sdh = tableSchemaToHDFSAbleDataset(authCtx, database, table, tableSchema, connections, clusterId);
				if (sdh.mustParseAsHiveDataset) {
					logger.warn(" --> But must import as Hive: " + sdh.forcedHiveDatasetReason.message);
					ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_IMPORTABILITY_CHECK_FAILED, "The table '" + table + "' can only be imported as Hive, not files-based: " + sdh.forcedHiveDatasetReason.message));
					return ret;
				}
				ret.newDataset = sdh.dataset;

				if (tableSchema.partitionColumns.size() > 0) {
					tryGetPartitioning(table, tableSchema, ret);
				}

			} else if (selectedConnection == null) {
				logger.info("Preparing an import as any-possible");
				final SerializedDatasetOrHiveDataset sdh = tableSchemaToHDFSAbleDataset(authCtx, database, table, tableSchema, connections, clusterId);
				if (sdh.mustParseAsHiveDataset) {
					logger.info(" --> Must import as Hive: " + sdh.forcedHiveDatasetReason.message);
					ret.newDataset = sdh.dataset;
				} else {
					ret.newDataset = sdh.dataset;
					ret.possibleConnections.addAll(sdh.possibleFileConnections);
				}

				if (tableSchema.partitionColumns.size() > 0) {
					tryGetPartitioning(table, tableSchema, ret);
				}

				if (HiveConfigurator.hiveAvailable(authCtx, projectKey)) {
					ret.possibleConnections.add(PossibleConnection.hive());
				}

				if (ret.possibleConnections.size() > 0) {
					ret.selectedConnection = ret.possibleConnections.get(0);
				}
			}
			ret.columnCount = ret.newDataset.getSchema().getColumns().size();
			ret.hivePartitionCount = tableSchema.partitions.size();
			if (ret.newDataset.partitioning != null) {
				ret.partitionColumnCount = ret.newDataset.partitioning.getDimensionNames().size();
			}

			if (st != null) {
				ret.newDataset.name = st.transmogrify(table);
				ret.datasetName = ret.newDataset.name;
			}
		} catch (Throwable t) {
			logger.error("Import check failed", t);
			ret.datasetName = ret.table;
			ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_IMPORTABILITY_CHECK_FAILED, ExceptionUtils.getMessageWithCauses(t)));
		}
		return ret;
	}

	private void tryGetPartitioning(String table, TableSchema tableSchema, HiveTableImportCandidate ret) {
		try {
			fillPartitionInfo(ret.newDataset, tableSchema);
		} catch (Exception ex) {
			logger.warn("Table is partitioned but the partitioning scheme was not detected. Falling back to non-partitioned.", ex);
			/* Fall back to non-partitioned: partitioning columns become regular columns */
			StringBuilder columnList = new StringBuilder();
			for (ColumnSchema column : tableSchema.partitionColumns) {
				if (!"hiveserver2".equals(ret.newDataset.type)) {
					ret.newDataset.getSchema().addColumn(HiveSchemaHandler.dssColumnFromHiveColumnDef(column.name, column.type, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING).withComment(column.comment));
				}
				if (columnList.length() > 0) {
					columnList.append(", ");
				}
				columnList.append(column.name);
			}
			if ("hiveserver2".equals(ret.newDataset.type)) {
				ret.newDataset.partitioning = new PartitioningScheme();
			}
			ret.messages.addMessage(InfoMessage.warning(ImportCodes.WARN_IMPORT_PARTITION_DETECTION_FAILED, "The following columns are partitioning columns in the Hive table '" + table + "': " + columnList.toString() + ". Error : \n" + ExceptionUtils.getMessageWithCauses(ex)));
		}
	}

	private void fillPartitionInfo(SerializedDataset newDataset, TableSchema tableSchema) throws Exception {
		PartitioningScheme partitioning = new HivePartitionGuesser().guessPatternAndTypes(tableSchema);
		if (partitioning == null) {
			throw new Exception("Unable to detect the partitions' file path pattern");
		}
		newDataset.partitioning = partitioning;
	}

	public static class SerializedDatasetOrHiveDataset {
		public SerializedDataset dataset;
		public InfoMessage forcedHiveDatasetReason;
		public boolean mustParseAsHiveDataset;

		public List<PossibleConnection> possibleFileConnections = new ArrayList<>();
	}

	public static SerializedDatasetOrHiveDataset tableSchemaToHDFSAbleDataset(AuthCtx authCtx, String database, String table, TableSchema tableSchema, List<HDFSAbleConnection> connections, String clusterId) throws Exception {
		SerializedDatasetOrHiveDataset sdh = new SerializedDatasetOrHiveDataset();
		SerializedDataset ret = new SerializedDataset();
		sdh.dataset = ret;

		if (tableSchema.tableType != null && tableSchema.tableType.toLowerCase().contains("view")) {
			sdh.mustParseAsHiveDataset = true;
			sdh.forcedHiveDatasetReason = InfoMessage.warning("The table '" + table + "' has type " + tableSchema.tableType + ", it cannot be imported as a files-based dataset");
			ret.type = "HDFS";
		} else {

			String serDe = tableSchema.serde;
			SortedMap<String, String> serDeProps = new TreeMap<>(tableSchema.serdeProps);
			SortedMap<String, String> tblProps = new TreeMap<>(tableSchema.parameters);
			String inputFormat = tableSchema.inputFormat;
			String hdfsLocation = tableSchema.location;

			if (StringUtils.isEmpty(serDe)) {
				logger.warn("Failed tableSchema is " + JSON.pretty(tableSchema));
				throw new IllegalArgumentException("Failed to gather required information from Hive data : no serDe");
			}

			if (StringUtils.isEmpty(inputFormat) && !"delta".equals(serDe)) {
				logger.warn("Failed tableSchema is " + JSON.pretty(tableSchema));
				throw new IllegalArgumentException("Failed to gather required information from Hive data : no input format");
			}

			if (StringUtils.isEmpty(hdfsLocation)) {
				logger.warn("Failed tableSchema is " + JSON.pretty(tableSchema));
				throw new IllegalArgumentException("Failed to gather required information from Hive data : no location on HDFS");
			}


			HadoopSettings hadoopSettings  = new ClusterSelector().selectForCluster(authCtx, clusterId, "__builtin__").getHadoopSettings();
			Configuration configuration = new Configuration();
			for (ClusterProperty kv: hadoopSettings.extraConf) {
				configuration.set(kv.key, kv.value);
			}
			String defaultFs = StringUtils.defaultIfBlank(configuration.get("fs.defaultFS"), "hdfs://");
			URI defaultFsURI = new URIBuilder(defaultFs).build();

			URI hdfsURI = new URI(hdfsLocation);
			hdfsURI = fillURIWithDefaultFS(defaultFsURI, hdfsURI);

			String pathToMatch = hdfsURI.getPath();

			HDFSAbleConnection foundConnection = null;
			for (HDFSAbleConnection connection : connections) {
				try {
					String recRoot = connection.getResolvedHDFSRoot(authCtx, null);
					if (StringUtils.isNotBlank(recRoot)) {
						URI connectionRootURI = new URI(recRoot);
						connectionRootURI = fillURIWithDefaultFS(defaultFsURI, connectionRootURI);

						boolean schemeMatch = (hdfsURI.getScheme() == null && connectionRootURI.getScheme() == null)
								|| (hdfsURI.getScheme() != null && hdfsURI.getScheme().equals(connectionRootURI.getScheme()));
						boolean hostMatch = (hdfsURI.getHost() == null && connectionRootURI.getHost() == null)
								|| (hdfsURI.getHost() != null && hdfsURI.getHost().equals(connectionRootURI.getHost()));
						boolean portMatch = (hdfsURI.getPort() < 0 ? 8020 : hdfsURI.getPort()) == (connectionRootURI.getPort() < 0 ? 8020 : connectionRootURI.getPort());
						String rootPath = connectionRootURI.getPath();
						boolean pathMatch = hdfsURI.getPath().equals(rootPath) || hdfsURI.getPath().startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
						if (!schemeMatch && hostMatch && portMatch && pathMatch  && isMapRFSConfusion(hdfsURI, connectionRootURI)) {
							logger.info("Considering that scheme matches between table=" + hdfsURI + " connection=" + connectionRootURI);
							schemeMatch = true;
						}
						if (!schemeMatch && hostMatch && portMatch && pathMatch  && isS3S3AConfusion(hdfsURI, connectionRootURI)) {
							logger.info("Considering that scheme matches between table=" + hdfsURI + " connection=" + connectionRootURI);
							schemeMatch = true;
						}

						if (schemeMatch && hostMatch && portMatch && pathMatch) {
							foundConnection = connection;
							sdh.possibleFileConnections.add(PossibleConnection.hdfsAble(connection));
						}
						logger.info("Compare hdfsURI: " + hdfsURI + " vs: " + connectionRootURI + " s=" + schemeMatch + " h=" + hostMatch + " p=" + portMatch + " pp=" + pathMatch);
					}
				} catch (Exception e) {
					logger.warn("Cannot import into connection " + connection.getName(), e);
					logger.warn("Failed tableSchema is " + JSON.pretty(tableSchema));
					/* Continue */
				}
			}

			if (foundConnection == null) {
				sdh.mustParseAsHiveDataset = true;
				sdh.forcedHiveDatasetReason = InfoMessage.warning("No HDFS connection contains table location: " + hdfsLocation);
				ret.type = "HDFS";
			} else {
				String recRoot = foundConnection.getResolvedHDFSRoot(authCtx, null);


				AbstractFSDatasetHandler.AbstractFSConfig dsParams;
				switch (((DSSConnection) foundConnection).getType()) {
					case "HDFS": {
						ret.type = "HDFS";
						final HDFSDatasetHandler.Config hdfsParams = new HDFSDatasetHandler.Config();
						hdfsParams.metastoreSynchronizationEnabled = false;
						dsParams = hdfsParams;
						break;
					}
					case "EC2": {
						ret.type = "S3";
						final BuiltinFSDatasets.S3DatasetConfig s3Params = new BuiltinFSDatasets.S3DatasetConfig();
						s3Params.metastoreSynchronizationEnabled = false;
						s3Params.bucket = hdfsURI.getHost();
						dsParams = s3Params;
						break;
					}
					case "GCS": {
						ret.type = "GCS";
						final BuiltinFSDatasets.GCSDatasetConfig gcsParams = new BuiltinFSDatasets.GCSDatasetConfig();
						gcsParams.metastoreSynchronizationEnabled = false;
						gcsParams.bucket = hdfsURI.getHost();
						dsParams = gcsParams;
						break;
					}
					case "Azure": {
						ret.type = "Azure";
						final BuiltinFSDatasets.AzureBlobDatasetConfig azureParams = new BuiltinFSDatasets.AzureBlobDatasetConfig();
						azureParams.metastoreSynchronizationEnabled = false;
						azureParams.container = hdfsURI.getUserInfo();
						dsParams = azureParams;
						break;
					}
					default:
						throw new IllegalStateException("Unexpected connection type " + ((DSSConnection) foundConnection).getType());
				}
				URI connectionRootURI = new URI(recRoot);


				dsParams.connection = foundConnection.getName();
				String connectionRootURIPath = connectionRootURI.getPath();
				dsParams.path = pathToMatch.substring(connectionRootURIPath.length());

				ret.setParams(dsParams);

				if ("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe".equals(serDe)
						&& "org.apache.hadoop.mapred.SequenceFileInputFormat".equals(inputFormat)) {
					final SequenceFileFormatConfig config = new SequenceFileFormatConfig();
					config.setSerdeClass(serDe);
					config.setSerdeProperties(serDeProps);
					ret.formatType = SequenceFileFormatMeta.META.getType();
					ret.setFormatParams(config);
				} else if ("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe".equals(serDe)
						&& "org.apache.hadoop.mapred.TextInputFormat".equals(inputFormat)) {
					ret.formatType = CSVFormatExtractor.META.getType();

					CSVFormatConfig cf = new CSVFormatConfig();

					cf.style = CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE;
					if (serDeProps.containsKey("field.delim")) {
						cf.setSeparatorStr(serDeProps.get("field.delim"));
					} else {
						cf.setSeparatorStr("\\u0001");
					}

					// Without escape.delim, no escaping is used
					if (serDeProps.containsKey("escape.delim")) {
						cf.setEscapeStr(serDeProps.get("escape.delim").replace("\\\\", "\\"));
					} else {
						cf.style = CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE;
					}

					cf.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.hive;

					cf.dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.HIVE;

					ret.setFormatParams(cf);
				} else if ("org.apache.hadoop.hive.ql.io.RCFileInputFormat".equals(inputFormat)) {
					final RCFileFormatConfig config = new RCFileFormatConfig();
					config.setSerdeClass(serDe);
					config.setSerdeProperties(serDeProps);
					ret.formatType = RCFileFormatMeta.META.getType();
					ret.setFormatParams(config);
				} else if ("org.apache.hadoop.hive.ql.io.orc.OrcSerde".equals(serDe)) {
					final ORCFileFormatConfig config = new ORCFileFormatConfig();
					config.setSerdeProperties(serDeProps);
					ret.formatType = ORCFileFormatMeta.META.getType();
					ret.setFormatParams(config);
					String compressionStr = tblProps.containsKey("orc.compress") ? tblProps.get("orc.compress").toUpperCase() : null;
					if (StringUtils.isNotBlank(compressionStr)) {
						try {
							config.compressionMethod = ORCFileFormatConfig.CompressionMethod.valueOf(compressionStr);
						} catch (IllegalArgumentException e) {
							logger.info("ORC compression " + compressionStr + " not handled by DSS, ignoring (re-synchronizing the table will drop the compression setting)");
						}
					}
				} else if ("org.apache.hadoop.hive.serde2.avro.AvroSerDe".equals(serDe)) {
					ret.formatType = AvroFormatMeta.META.getType();
					ret.setFormatParams(new AvroFormatConfig());
				} else if ("org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe".equals(serDe)) {
					ret.formatType = ParquetFormatMeta.META.getType();
					ParquetFormatConfig config = new ParquetFormatConfig();
					ret.setFormatParams(config);
					String compressionStr = tblProps.containsKey("parquet.compression") ? tblProps.get("parquet.compression").toUpperCase() : null;
					if (StringUtils.isNotBlank(compressionStr)) {
						try {
							config.parquetCompressionMethod = ParquetFormatConfig.CompressionMethod.valueOf(compressionStr);
						} catch (IllegalArgumentException e) {
							logger.info("Parquet compression " + compressionStr + " not handled by DSS, ignoring (re-synchronizing the table will drop the compression setting)");
						}
					}
				} else if ("delta".equals(serDe)) {
					ret.formatType = DeltaFormat.META.getType();
					ret.setFormatParams(new DeltaFormat.Config());
				}

				// Bind the dataset to the Hive table
				if (ret.getParams() instanceof HDFSDatasetHandler.Config) {
					HDFSDatasetHandler.Config hdfsConfig = ret.getParamsAs(HDFSDatasetHandler.Config.class);
					hdfsConfig.hiveDatabase = database;
					hdfsConfig.hiveTableName = table;
				} else if (ret.getParams() instanceof AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig) {
					AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig hdfsConfig = ret.getParamsAs(AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig.class);
					hdfsConfig.metastoreDatabaseName = database;
					hdfsConfig.metastoreTableName = table;
				} else {
					throw new IllegalStateException("Unexpected dataset type " + ret.type);
				}

			}
		}




		{
			ret.setSchema(new Schema());

			// Making schema user modified
			ret.getSchema().userModified = true;

			for (ColumnSchema cs : tableSchema.columns) {
				ret.getSchema().addColumn(HiveSchemaHandler.dssColumnFromHiveColumnDef(cs.name, cs.type, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING).withComment(cs.comment));
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("From table schema " + tableSchema.name + ", built dataset: " + JSON.pretty(ret));
		}

		return sdh;
	}

	public static SerializedDataset tableSchemaToHiveserver2Dataset(TableSchema tableSchema, String database, String table, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
		SerializedDataset ret = new SerializedDataset();

		ret.type = "hiveserver2";
		final AbstractSQLDatasetHandler.AbstractSQLConfig dsParams = new AbstractSQLDatasetHandler.AbstractSQLConfig();
		dsParams.mode = "table";
		dsParams.table = table;
		dsParams.schema = database;
		dsParams.connection = "@virtual(hive-jdbc):" + dsParams.schema;

		{
			ret.setSchema(new Schema());

			// Making schema user modified
			ret.getSchema().userModified = true;

			for (ColumnSchema cs : tableSchema.columns) {
				ret.getSchema().addColumn(
						HiveSchemaHandler.dssColumnFromHiveColumnDef(cs.name, cs.type, datetimenotzReadMode, dateonlyReadMode).withComment(cs.comment)
				);
			}
		}

		ret.partitioning = new PartitioningScheme();

		if (tableSchema.partitionColumns != null && !tableSchema.partitionColumns.isEmpty()) {
			for (ColumnSchema column : tableSchema.partitionColumns) {
				ret.getSchema().addColumn(
						HiveSchemaHandler.dssColumnFromHiveColumnDef(column.name, column.type, datetimenotzReadMode, dateonlyReadMode).withComment(
								column.comment)
				);
			}

			if (tableSchema.partitionColumns.size() >= 1) {
				dsParams.partitioningType = "custom";

				for (ColumnSchema cs : tableSchema.partitionColumns) {
					ret.partitioning.addDimension(new ExactValueDimension(cs.name));
				}
			}
		}

		ret.setParams(dsParams);

		if (logger.isTraceEnabled()) {
			logger.trace("From table schema " + tableSchema.name + ", built dataset: " + JSON.pretty(ret));
		}

		return ret;
	}

	private static URI fillURIWithDefaultFS(URI defaultFsURI, URI hdfsURI) throws URISyntaxException {
		if (hdfsURI.getScheme() == null) {
			if (hdfsURI.getHost() == null) {
				logger.info("No scheme nor host, taking what's in default fs");
				return new URIBuilder(hdfsURI)
						.setHost(defaultFsURI.getHost())
						.setPort(defaultFsURI.getPort())
						.setScheme(defaultFsURI.getScheme())
						.build();
			} else {
				logger.info("No scheme, taking what's in default fs");
				return new URIBuilder(hdfsURI)
						.setScheme(defaultFsURI.getScheme())
						.build();
			}
		} else {
			if (hdfsURI.getHost() == null) {
				logger.info("No host, taking what's in default fs");
				return new URIBuilder(hdfsURI)
						.setHost(defaultFsURI.getHost())
						.setPort(defaultFsURI.getPort())
						.build();
			}
		}
		return hdfsURI;
	}

	private static boolean isMapRFSConfusion(URI hdfsURI, URI connectionRootURI) {
		String hdfs = hdfsURI.getScheme();
		String root = connectionRootURI.getScheme();
		return "maprfs".equals(hdfs) && "hdfs".equals(root) || "hdfs".equals(hdfs) && "maprfs".equals(root);
	}

	private static boolean isS3S3AConfusion(URI firstUri, URI secondUri) {
		String firstScheme = firstUri.getScheme();
		String secondScheme = secondUri.getScheme();
		return "s3".equals(firstScheme) && "s3a".equals(secondScheme)
				|| "s3a".equals(firstScheme) && "s3".equals(secondScheme);
	}

	public enum ImportCodes implements InfoMessage.MessageCode {
		INFO_IMPORT_SUCCESS("Table imported", null),
		INFO_IMPORT_INDEX_SUCCESS("Index or alias imported", null),
		ERR_IMPORT_FAILED("Could not import table", InfoMessage.FixabilityCategory.UNKNOWN),
		ERR_IMPORT_INDEX_FAILED("Could not import index or alias", InfoMessage.FixabilityCategory.UNKNOWN),
		ERR_IMPORT_TABLE_IS_VIEW("Hive table is a view, not files", InfoMessage.FixabilityCategory.USER_CONFIG),
		ERR_IMPORT_TABLE_PARTITIONING("Cannot import partitioning columns of Hive table/view", InfoMessage.FixabilityCategory.UNKNOWN),
		ERR_IMPORT_IMPORTABILITY_CHECK_FAILED("Could not check importability of table", InfoMessage.FixabilityCategory.UNKNOWN),
		WARN_IMPORT_PARTITION_DETECTION_FAILED("Could not detect the partitioning scheme", InfoMessage.FixabilityCategory.UNKNOWN);

		private ImportCodes(String title, InfoMessage.FixabilityCategory fixability) {
			this.title = title;
			this.fixability = fixability;
		}

		@Override
		public String getCode() {
			return name();
		}

		@Override
		public String getCodeTitle() {
			return title;
		}

		public InfoMessage.FixabilityCategory getFixability() {
			return fixability;
		}

		private final String title;
		private final InfoMessage.FixabilityCategory fixability;
	}

}
