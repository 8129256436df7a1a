package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.SymetricCryptoService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.DSSTypeSQLMapping;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Single-input, single-output recipe executor whose work is all done inside run; it exposes no
 * flow runnables.
 */
public class AzureBlobToSQLServer extends SISORecipeExecutor {

    /**
     * Used in run to decrypt the input Azure connection's fields before the access key is read.
     */
    @Autowired private SymetricCryptoService symetricCryptoService;
    
    /**
     * Unchecked error raised when the input format cannot be expressed as an external file format;
     * setCompatible catches it to explain why the recipe is unavailable.
     */
    public static class AzureBlobToSQLServerException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        AzureBlobToSQLServerException(String message) {
            super(message);
        }

    }
    
    /**
     * Starts as selectable and then marks the status non-selectable for the first failing check:
     * input not on Azure, output not SQL Server, unsupported CSV settings, or a connection without
     * the azureDWH flag.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        status.isSelectable = true;
        if (inputMeta != BuiltinFSDatasets.AZURE_META) {
            status.markAsNonSelectable("Input dataset is not in Azure Blob Storage", RecipeEngineStatus.WarningLevel.ERROR);
        } else if (outputMeta != BuiltinSQLDatasets.SQLSERVER_META) {
            status.markAsNonSelectable("Output dataset is not in Azure SQL Server Data Warehouse", RecipeEngineStatus.WarningLevel.ERROR);
        } else {
            try {
                // Called only for its exceptions, so the same CSV rules that run applies also
                // decide selectability.
                getCopyMode(inputDS);
            } catch (AzureBlobToSQLServerException e) {
                logger.info("Could not prepare copy mode", e);
                status.markAsNonSelectable(ExceptionUtils.getMessageWithCauses(e), RecipeEngineStatus.WarningLevel.ERROR);
            }
            // A failed connection lookup leaves this false, so the check after the catch also
            // marks the status.
            boolean azureDWH = false;
            try {
            	azureDWH = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(DSSAuthCtx.newNone(), outputDS.getParams().getConnection(), SQLServerConnection.class).params.azureDWH;
            } catch (Exception e) {
            	logger.info("Output dataset is not in Azure SQL Server Data Warehouse", e);
            	status.markAsNonSelectable("Output dataset is not in Azure SQL Server Data Warehouse", RecipeEngineStatus.WarningLevel.ERROR);
            }
            if (!azureDWH){
            	status.markAsNonSelectable("Output dataset is not in Azure SQL Server Data Warehouse", RecipeEngineStatus.WarningLevel.ERROR);
            }
        }
    }

    @Override
    public void run() throws Exception {
        // Resolves the input partitions to concrete file paths before any connection is opened.
        FilePartitioner.ResolvedFilesFilterResult filterResult = FSSubgraphHelper.getInputFiles(authCtx, inputPartitions, inputDS);
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS)) {
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            SQLUtils.SQLTable table = vti.getResolvedTable();
            String connectionName = inputDS.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).connection;
            AzureConnection azure = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AzureConnection.class);
            // Fields are decrypted in place, so accessKey below holds the usable secret.
            azure.decryptFields(symetricCryptoService);
            String accessKey = azure.params.accessKey;
            String storageAccount = azure.params.storageAccount;
            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(storageAccount)) {
                throw ErrorContext.iae("No AzureBlobStorage access credentials for input connection");
            }
            List<String> urlsToCopy;
            // The input handler is needed only to build the URL list and is closed before any SQL
            // runs.
            try (AzureBlobDatasetHandler abdh = (AzureBlobDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS)) {
                urlsToCopy = listUrlsToCopy(abdh, filterResult.getAllPaths());
            }
            boolean isDWH;
			// The output connection is checked again here because run does not rely on
			// setCompatible having been called.
			try {
				SQLServerConnection copyConnData = (SQLServerConnection) connData.getConnection();
				isDWH = copyConnData.getParams().azureDWH;
			} catch (Exception e) {
				throw new CodedIOException(RecipeCodes.ERR_RECIPE_ENGINE_NOT_DWH, "Failed to sync data ", e);
			}
			if (!isDWH) {
				throw new CodedIOException(RecipeCodes.ERR_RECIPE_ENGINE_NOT_DWH, "Failed to sync data ");
			}
			// Only the first URL may drop or create the target table; later URLs append into it.
			boolean isFirst = true;
			for (String url : urlsToCopy) {
				executeCopy(vti, connData, table, azure, url, isFirst);
                isFirst = false;
            }
        }
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        // Returns an empty list because the copy is not split into separate flow runnables.
        return Collections.emptyList();
    }

    @Override
    public void onInterval() throws IOException {
    }

    @Override
    public void onEnd(boolean isSuccess) throws IOException {
    }

    private static List<String> listUrlsToCopy(AzureBlobDatasetHandler abdh, List<FSPath> paths) throws IOException, DKUSecurityException, CodedException {
        List<String> result = new ArrayList<>();
        if (abdh.isSingleFile()) {
            result.add(abdh.getInformationalRootPath());
        } else {
            String address = abdh.getInformationalRootPath();
            // The trailing slash is removed because the root and path are joined directly.
            if (address.endsWith("/")){
                address = address.substring(0, address.length() - 1);
            }
            for (FSPath p : paths) {
                result.add(address + p.path());
            }
        }
        return result;
    }

    /**
     * CSV settings read from the input format; the delimiter, quote and header-skip count reach
     * the external file format.
     */
    private static class CopyMode {
        /**
         * Field terminator of the external file format; getSeparatorChar only lets through values
         * 1 to 127.
         */
        char delimiter;
        /**
         * True only for the EXCEL style, and then the quote character becomes STRING_DELIMITER.
         */
        boolean csv;
        char quote;
        boolean escape;
        /**
         * Count of leading lines to skip; buildSqlSequence turns it into FIRST_ROW = ignoreHeader
         * + 1.
         */
        int ignoreHeader;
    }
    
    /**
     * Entries 0 to 3 create, in order, a credential, an external data source, an external file
     * format and an external table; entry 4 copies into the target. buildDropSequence uses the
     * same indexes, which connectToDatabase relies on to undo only what succeeded.
     */
    private SQLCommandList buildSqlSequence(AzureConnection azure, CopyMode copyMode, Pair<String, String> azureBlobStorageLocation,
			boolean partitioned, String targetTableName, String sqlServerColumnNames, String selectColumnNames, String insertColumnNames, String sqlServerColumnNamesTypes,
			String uuid) {
		// Begin Execution, set up a sequence of statements
		String azureBlobStorageIdentity = escapeSqlLiteral(azure.params.storageAccount);
	    String azureBlobStorageSecret = escapeSqlLiteral(azure.params.accessKey);
        SQLCommandList sqlSequence = new SQLCommandList();
        // The second string is the logged form, identical except that the secret is masked.
        sqlSequence.add(String.format("CREATE DATABASE SCOPED CREDENTIAL DKU_DSS_CRED_%s WITH IDENTITY = '%s', SECRET = '%s';",
                uuid, azureBlobStorageIdentity, azureBlobStorageSecret),
                String.format("CREATE DATABASE SCOPED CREDENTIAL DKU_DSS_CRED_%s WITH IDENTITY = '%s', SECRET = '********';",
                        uuid, azureBlobStorageIdentity)); // do not display secret key on job log
        sqlSequence.add(
                String.format("CREATE EXTERNAL DATA SOURCE DKU_DSS_AST_%s WITH (        TYPE = HADOOP,        LOCATION ='wasbs://%s@%s.blob.core.windows.net',        CREDENTIAL = DKU_DSS_CRED_%1$s );",
                        uuid, azureBlobStorageLocation.first, azureBlobStorageIdentity));
        String extraFormatOptions = "";
        if (copyMode.csv) {
            extraFormatOptions += String.format("STRING_DELIMITER = '%s',          ", escapeSqlLiteral(String.valueOf(copyMode.quote)));
        }
        // Example: a parsed header after one skipped line gives ignoreHeader 2, so FIRST_ROW = 3.
        if (copyMode.ignoreHeader > 0) {
            extraFormatOptions += String.format("FIRST_ROW = %d,          ", copyMode.ignoreHeader + 1);
        }
        sqlSequence.add(
                String.format(
                        "CREATE EXTERNAL FILE FORMAT DKU_DSS_TFF_%s WITH (       FORMAT_TYPE = DELIMITEDTEXT,        FORMAT_OPTIONS (         FIELD_TERMINATOR ='%s',          %sUSE_TYPE_DEFAULT = FALSE        ),        DATA_COMPRESSION = 'org.apache.hadoop.io.compress.GzipCodec' );",
                        uuid, escapeSqlLiteral(String.valueOf(copyMode.delimiter)), extraFormatOptions));
        // The external table's LOCATION is the path inside the container, and its columns are
        // those getSqlServerColumnTypes could map.
        sqlSequence.add(
                String.format(
                        "CREATE EXTERNAL TABLE [dbo].[DKU_DSS_TMP_%s] ( %s )WITH (LOCATION='%s',        DATA_SOURCE = DKU_DSS_AST_%1$s,        FILE_FORMAT = DKU_DSS_TFF_%1$s);",
                        uuid, sqlServerColumnNamesTypes, escapeSqlLiteral(azureBlobStorageLocation.second)));
        // Unpartitioned targets receive the input's mappable columns by the same names on both
        // sides.
        if (!partitioned) {
            sqlSequence.add(
                    String.format("INSERT INTO %s ( %s ) SELECT %s FROM [dbo].[DKU_DSS_TMP_%s]", targetTableName, sqlServerColumnNames, sqlServerColumnNames, uuid));
        } else {
            // Partitioned targets receive every output column, with partition columns filled from
            // literals built by getSelectColumnNames.
            sqlSequence.add(String.format("INSERT INTO %s ( %s ) SELECT %s FROM [dbo].[DKU_DSS_TMP_%s]", targetTableName, insertColumnNames, selectColumnNames, uuid));
        }
		return sqlSequence;
	}
	
	/**
	 * Doubles single quotes so a value fits inside a SQL string literal: it's becomes it''s. Null
	 * stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Indexes 0 to 3 undo entries 0 to 3 of buildSqlSequence; there is no entry for the INSERT.
	 */
	private static SQLCommandList buildDropSequence(String uuid){
		SQLCommandList dropSequence = new SQLCommandList();
		
        dropSequence.add(String.format("DROP DATABASE SCOPED CREDENTIAL [DKU_DSS_CRED_%s]", uuid));
        dropSequence.add(String.format("DROP EXTERNAL DATA SOURCE [DKU_DSS_AST_%s]", uuid));
        dropSequence.add(String.format("DROP EXTERNAL FILE FORMAT [DKU_DSS_TFF_%s]", uuid));
        dropSequence.add(String.format("DROP EXTERNAL TABLE [dbo].[DKU_DSS_TMP_%s]", uuid));
		
		return dropSequence;
	}
	
	/**
	 * Lists every output schema column in double quotes, comma-joined, as the INSERT target
	 * columns.
	 */
	private String getInsertColumnNames(){
		List<String> insertColumnNamesL = new ArrayList<>();
        for (SchemaColumn col : outputDS.getSchema().columns) {
            insertColumnNamesL.add("\"" + col.getName() + "\"");
        }
        return Joiner.on(",").join(insertColumnNamesL);
	}
	
	/**
	 * Follows output schema order so positions match getInsertColumnNames. Columns present in the
	 * input are selected by name; any other is taken to be a partition column and replaced by its
	 * value. Example: an output column "day" missing from the input with partition value x gives
	 * 'x' as "day".
	 */
	private String getSelectColumnNames(){
		List<SchemaColumn> inputColumnNames = inputDS.getSchema().columns;
        List<String> selectColumnNamesL = new ArrayList<>();
        for (SchemaColumn col : outputDS.getSchema().columns) {
            if (FastpathUtils.containsColumn(inputColumnNames, col.getName())) {
                selectColumnNamesL.add("\"" + col.getName() + "\"");
            } else {
                String partitionValue = FastpathUtils.getPartitionValue(col.getName(), outputPartition);
                // quotes in the value are doubled to keep the SQL literal intact
                selectColumnNamesL.add("'" + (partitionValue == null ? null : partitionValue.replace("'", "''")) + "' as \"" + col.getName() + "\"");
            }
        }
        return Joiner.on(",").join(selectColumnNamesL);
	}
	
	/**
	 * Skips input columns the dialect cannot type, using the same test as getSqlServerColumnTypes,
	 * so the INSERT columns line up with those declared on the external table.
	 */
	private String getSqlServerColumnNames(SQLDialect dialect){
		List<String> sqlServerColumnNamesL = new ArrayList<>();
        for (SchemaColumn col : inputDS.getSchema().columns) {
            try {
                dialect.getSQLType(col, inputDS);
            } catch (IllegalArgumentException e) {
                logger.warn("Ignoring column " + col, e);
                continue;
            }
            sqlServerColumnNamesL.add(dialect.quoteIdentifier(col.getName()));
        }
        return Joiner.on(",").join(sqlServerColumnNamesL);
	}
	
	/**
	 * Builds the external table's column definitions from the input schema.
	 */
	private String getSqlServerColumnTypes(SQLDialect dialect){
		List<String> sqlServerColumnNamesTypesL = new ArrayList<>();
        for (SchemaColumn col : inputDS.getSchema().columns) {
            try {
                dialect.getSQLType(col, inputDS);
            } catch (IllegalArgumentException e) {
                logger.info("Ignoring column " + col, e);
                continue;
            }
            // DATE columns are declared as nvarchar(4000) on the external table, so the file text
            // is read as a string instead of being parsed as a date.
            if (col.getType() == Type.DATE) {
                sqlServerColumnNamesTypesL.add(
                        dialect.quoteIdentifier(col.getName()) + " " + new DSSTypeSQLMapping(Type.STRING, Types.NVARCHAR, "nvarchar(4000)").toString());
            } else {
                sqlServerColumnNamesTypesL.add(dialect.quoteIdentifier(col.getName()) + " " + dialect.getSQLType(col, inputDS).toString());
            }
        }
        return Joiner.on(",").join(sqlServerColumnNamesTypesL);
	}
	
    public static Pair<String, String> getAzureBlobStorageLocation(String url) {
        Pattern pattern = Pattern.compile("^azure://([a-z0-9-]+)/(.*)$");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return new Pair<>(matcher.group(1), matcher.group(2));
        } else {
            return null;
        }
    }

	/**
	 * Each call makes a fresh uuid, so the temporary objects of different URLs have distinct
	 * names. Column lists and copy mode are worked out again for every URL.
	 */
	private void executeCopy(AbstractSQLTableDatasetHandler vti, SQLConnectionProvider.SQLConnectionData connData, SQLUtils.SQLTable table,
			AzureConnection azure, String url, boolean isFirst) throws Exception {
        Pair<String, String> azureBlobStorageLocation = getAzureBlobStorageLocation(url);
        if (azureBlobStorageLocation == null || azureBlobStorageLocation.second.isEmpty()) {
            // a URL naming only the container leaves the path part empty
            throw new IllegalArgumentException("Incorrect file path or container name missing : " + url);
        }
        SQLDialect dialect = connData.getDialect();
        String targetTableName = table.getTable();
        String insertColumnNames = getInsertColumnNames();
        String selectColumnNames = getSelectColumnNames();
        String sqlServerColumnNames = getSqlServerColumnNames(dialect);
        String sqlServerColumnNamesTypes = getSqlServerColumnTypes(dialect);
        String uuid = SecretKeyGenerator.generateSmall();
        CopyMode copyMode = getCopyMode(inputDS);
        // The partition-aware INSERT is used only for a partitioned output with a specific
        // partition, not for a null, all or non-partitioned one.
        boolean partitioned = outputDS.getPartitioningSchema().isPartitioned() && outputPartition != null && !outputPartition.isAll() && !outputPartition.isNP();
        SQLCommandList sqlSequence = buildSqlSequence(azure, copyMode, azureBlobStorageLocation, partitioned, targetTableName, sqlServerColumnNames,
				selectColumnNames, insertColumnNames, sqlServerColumnNamesTypes, uuid);
        SQLCommandList dropSequence = buildDropSequence(uuid);
		connectToDatabase(vti, connData, isFirst, dialect, sqlSequence, dropSequence);
	}

	/**
	 * Runs one URL's copy on a new connection. The first URL prepares the target table, then
	 * pre-write statements, the create/insert sequence, the reverse-order drops, post-write
	 * statements and the commit follow. Any exception rolls back and closes the connection and is
	 * rethrown.
	 */
	private void connectToDatabase(AbstractSQLTableDatasetHandler vti, SQLConnectionProvider.SQLConnectionData connData, boolean isFirst,
			SQLDialect dialect, SQLCommandList sqlSequence, SQLCommandList dropSequence) throws Exception {
		SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();

        boolean initialAutocommitMode = connData.getConnection().getParams().autocommitMode; 
        
        try {
        	logger.info("Deleting SQLServer output partition : " + outputPartition.id());

            if (isFirst) {
                // OVERWRITE drops and recreates the table or partition; other write modes only
                // ensure the table exists.
                if (writeMode == Output.WriteMode.OVERWRITE) {
                    logger.info(String.format("Clearing SQLServer output partition %s / %s", outputPartition, outputPartition));
                    dropAndRecreateTableOrPartition(connData, dialect, conn, outputDS, outputPartition);
                } else {
                    createTableIfNeeded(connData, dialect, conn, outputDS);
                }
            }
            
            SQLUtils.executePreWriteStatements(connData, conn, outputDS);
            try (Statement statement = conn.createStatement()) {
                // With autocommit off, implicit transactions are turned off and any open
                // transaction committed before the external-object statements run. The finally
                // block turns them back on.
                if (!initialAutocommitMode) {
                    logger.info("Setting auto commit off");
                    statement.execute("SET IMPLICIT_TRANSACTIONS OFF; COMMIT TRANSACTION;");
                }
                // After k successful commands this equals k - 1, the index of the last one that
                // succeeded.
                int stageReached = -1;
                try {
                    for (SQLCommand sqlCommand: sqlSequence) {
                    	executeStatement(statement, sqlCommand);
                        stageReached++;
                    }
                } catch (Exception copyException) {
                    // the finally below drops whatever was created before the failure
                    logger.error("Copy from external table to target table failed", copyException);
                    throw copyException;
                } finally {
                    // Cleanup of temp credentials, external file format, external data source, and external table
                    for(int sequencePointer = stageReached; sequencePointer >= 0; sequencePointer--) {
                        if (sequencePointer < dropSequence.size()) {
                        	SQLCommand sqlCommand = dropSequence.get(sequencePointer);
                        	executeStatement(statement, sqlCommand);
                        }
                    }
                    if (!initialAutocommitMode) {
                        logger.info("Setting auto commit back on");
                        statement.execute("SET IMPLICIT_TRANSACTIONS ON;");
                    }
                }
                
                
            } catch (Exception statementException) {
                logger.error("SQLServer statement failed", statementException);
                throw statementException;
            }
            
            // Post-write statements run before the commit so they share its transaction.
            logger.info("Committing SQLServer transaction");
            SQLUtils.executePostWriteStatements(connData, conn, outputDS);
            
            conn.commit();
            conn.close();
        } catch (Exception e) {
            logger.error("SQLServer load failed", e);
            SQLUtils.unsafeRollbackAndClose(conn);
            throw e;
        }
	}
    /**
     * Pairs the SQL to execute with the text to log, so secrets can be left out of job logs.
     */
    private static class SQLCommand {
        public final String sql;
        public final String sqlForLog;
		public SQLCommand(String sql, String sqlForLog) {
			super();
			this.sql = sql;
			this.sqlForLog = sqlForLog;
		}

    }

    /**
     * Convenience list: the single-argument add logs the same text it executes.
     */
    private static class SQLCommandList extends ArrayList<SQLCommand> {
    	public void add(String sql) {
    		add(new SQLCommand(sql, sql));
    	}
		public void add(String sql, String sqlForLog) {
			add(new SQLCommand(sql, sqlForLog));
		}

    }

	/**
	 * Logs the masked form and then runs the real statement, so the log line comes before any SQL
	 * error.
	 */
	private void executeStatement(Statement statement, SQLCommand sqlCommand) throws SQLException {
		logger.info("sequence Executing SQL: " + sqlCommand.sqlForLog);
		statement.execute(sqlCommand.sql);
	}

	/**
	 * Static synchronized, so table creation from every instance in the JVM is serialized on the
	 * class lock.
	 */
	private static synchronized void createTableIfNeeded(SQLConnectionProvider.SQLConnectionData connData, SQLDialect dialect, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset outputDS)
            throws Exception {
		dialect.createTableIfNeeded(connData, conn, outputDS, false);
    }

    /**
     * Also locks the class, so it never runs at the same time as createTableIfNeeded.
     */
    private static synchronized void dropAndRecreateTableOrPartition(SQLConnectionProvider.SQLConnectionData connData, SQLDialect dialect, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset outputDS, Partition outputPartition)
            throws Exception {
		dialect.dropAndRecreateTableOrPartition(connData, conn, outputDS, outputPartition, false);
    }

    /**
     * Only the csv format type has a copy mode; any other type throws.
     */
    private static CopyMode getCopyMode(Dataset inputDS) {
        switch (inputDS.getFormatType()) {
            case "csv":
                return getCsvCopyMode(inputDS);
            default:
                throw new AzureBlobToSQLServerException("input format not supported: " + inputDS.getFormatType());
        }
    }

    /**
     * EXCEL needs a quote character from 1 to 255. ESCAPE_ONLY_NO_QUOTE accepts only a backslash
     * escape. Other styles leave csv and escape false.
     */
    private static CopyMode getCsvCopyMode(Dataset inputDS) {
        CopyMode mode = new CopyMode();
        CSVFormatConfig config = inputDS.getFormatParamsAs(CSVFormatConfig.class);
        mode.delimiter = getSeparatorChar(config);
        switch (config.style) {
            case EXCEL:
                if (config.getQuoteChar() == '\0' || config.getQuoteChar() > 255) {
                    throw new AzureBlobToSQLServerException("input quoting character not supported: '" + config.getQuoteChar() + "'");
                }
                mode.csv = true;
                mode.quote = config.getQuoteChar();
                break;
            case ESCAPE_ONLY_NO_QUOTE:
                if (config.getEscapeChar() != '\\') {
                    throw new AzureBlobToSQLServerException("'\\' is the only escape character supported");
                }
                mode.escape = true;
                break;
            default:
                break;
        }
        // Example: two rows skipped before the header, none after, and a parsed header give 3.
        mode.ignoreHeader = config.skipRowsAfterHeader + config.skipRowsBeforeHeader;
        if (config.parseHeaderRow) {
            mode.ignoreHeader++;
        }
        return mode;
    }

    /**
     * Rejects a missing separator and any above 127; the message shows the configured separator
     * string.
     */
    private static char getSeparatorChar(CSVFormatConfig config) {
        char separatorChar = config.getSeparatorChar();
        if (separatorChar == '\0' || separatorChar > 127) {
            throw new AzureBlobToSQLServerException("input separator not supported: '" + config.getSeparatorStr() + "'");
        }
        return separatorChar;
    }

    /**
     * Static, so the static setCompatible can log as well.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azureblobtosqlserver");
}
