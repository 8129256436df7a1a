package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handles the loading to H2 of a series of columns from a dataset, through a CSV file
 */

public class DatasetToH2ConnectionLoader implements AutoCloseable {

    private volatile boolean abortNotified;
    private Statement runningStatement;

    public final SQLConnectionProvider.SQLConnectionWrapper connectionWrapper;
    final AuthCtx authCtx;
    final CSVFormatConfig csvConfig;
    final String csvOpts;
    final StreamColumnFactory cf;
    final H2SQLDialect dialect;
    final WarningsContext warningsContext;
    final String projectKey;
    File folder;

    public DatasetToH2ConnectionLoader(AuthCtx authCtx, WarningsContext warningsContext, String projectKey, SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, H2SQLDialect dialect, File folder) {
        this(authCtx, warningsContext, projectKey, connectionWrapper, dialect, folder, false);
    }

    public DatasetToH2ConnectionLoader(AuthCtx authCtx, WarningsContext warningsContext, String projectKey, SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, H2SQLDialect dialect, File folder, boolean preserveWhiteSpace) {
        this.folder = folder;
        this.connectionWrapper = connectionWrapper;
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.warningsContext = warningsContext;

        this.csvConfig = new CSVFormatConfig();
        this.csvConfig.style = CSVFormatConfig.CSVStyle.UNIX;
        this.csvConfig.charset = "utf8";
        this.csvConfig.setSeparatorStr(",");
        this.csvConfig.setQuoteStr("\"");
        this.csvConfig.setEscapeStr("\\");
        this.csvConfig.parseHeaderRow = false;
        this.csvConfig.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
        this.csvConfig.arrayItemSeparator = "\u0002";
        this.csvConfig.mapKeySeparator = "\u0003";
        this.csvConfig.dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.ISO_STRICT;
        boolean verifyInput = ApplicationConfigurator.getParams().getBoolParam("dku.recipes.visual.h2based.verifyInput", true);
        if (verifyInput) {
            this.csvConfig.writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.ERROR;
        } else {
            this.csvConfig.writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.IGNORE_SILENT;
        }
        this.csvConfig.normalizeBooleans = true;
        this.csvConfig.normalizeDoubles = true;
        this.cf = new StreamColumnFactory();
        this.dialect = dialect;
        csvOpts = "charset=UTF-8 escape=\\\\ fieldSeparator=, fieldDelimiter=\"" + (preserveWhiteSpace ? " preserveWhitespace=true" : "");
    }

    public void notifyAbort() {
        Statement stmtToKill;
        synchronized (this) {
            if (abortNotified) return;
            abortNotified = true;
            stmtToKill = this.runningStatement;
        }
        if (stmtToKill != null) {
            try {
                logger.info("Cancelling create table statement...");
                stmtToKill.cancel();
            } catch (SQLException e) {
                logger.error("Unable to cancel statement:" + e.getMessage(),e);
            }
        }
    }

    private Schema dumpToCSV(File file, Dataset dataset, StreamableDatasetSelection selection, List<String> requiredColumnNames, @Nullable ColumnAdderFilteringProcessorOutput filteringProcessor) throws Exception {
        final long before = System.currentTimeMillis();

        Schema inputSchema = dataset.getSchema();

        final OutputFormatter formatter = FormatFactory.buildFormatter(this.authCtx, this.projectKey, "csv", this.csvConfig);
        Schema csvFileSchema = new Schema();

        if (requiredColumnNames != null){
            for (String column : requiredColumnNames) {
                csvFileSchema.addColumn(inputSchema.getColumn(column));
            }
        } else {
            for (SchemaColumn column: inputSchema.getColumns()) {
                csvFileSchema.addColumn(column);
            }
        }
        if(filteringProcessor != null){
            for (SchemaColumn newColumn: filteringProcessor.addedColumns()) {
                csvFileSchema.addColumn(newColumn);
            }
        }

        formatter.setOutputSchema(csvFileSchema);
        formatter.setWarningsContext(new WarningsContext());

        OutputStream stdoutStream = new FileOutputStream(file);
        try {

        final StreamOutputWriter osow = new StreamOutputWriter(stdoutStream, formatter);
        osow.init(this.cf);

        ProcessorOutput abortableOutput;
        if(filteringProcessor != null){
            filteringProcessor.withColumnFactory(this.cf);
            filteringProcessor.setDownstream(osow);
            abortableOutput = new AbortableProcessorOutput(filteringProcessor);
        } else {
            abortableOutput = new AbortableProcessorOutput(osow);
        }

        final UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(
                this.authCtx, dataset, abortableOutput, this.cf, new StreamRowFactory());
        pusher.setDatasetSelection(selection);
        if (warningsContext != null) {
            pusher.setWarningsContext(warningsContext);
        }
        logger.info("Dumping dataset to CSV for H2...");
        pusher.push();
        osow.lastRowEmitted();
        } catch (Exception e) {
            stdoutStream.close();
            throw e;
        }

        final long after = System.currentTimeMillis();
        logger.info("Done: " + (after - before) + "ms");
        return csvFileSchema;
    }

    private void checkAbort() {
        synchronized (this) {
            if (abortNotified) {
                throw new ActivityAbortedException();
            }
        }
    }

    private void failOnBadH2Identifier(String columnName) {
        if (StringUtils.isBlank(columnName)) {
            throw ErrorContext.iae("Column name can not be empty");
        }
        if (columnName.contains(",") || columnName.contains("'") || columnName.trim().length() != columnName.length()) {
            throw ErrorContext.iae("Column name can not contain comma, quotation mark, leading or trailing white spaces with DSS engine (when using H2).");
        }
    }

    public AutoDelete tableFile(String tableName) {
        return new AutoDelete(DKUFileUtils.getWithin(folder, tableName + ".csv"));
    }

    public void loadInDB(Dataset dataset, StreamableDatasetSelection selection, String targetTable, List<String> requiredColumnNames, ColumnAdderFilteringProcessorOutput filteringProcessor) throws Exception {
        loadInDB(dataset, selection, targetTable, requiredColumnNames, filteringProcessor, tableFile(targetTable), true);
    }

    public static Type downcastToSupportedTypeIfRequired(Type type) {
        if (!type.isPrimitive() || type.isGeo()) {
            return Type.STRING;
        } else {
            return type;
        }
    }

    Dataset loadInDB(Dataset dataset, StreamableDatasetSelection selection, String targetTable, List<String> requiredColumnNames, @Nullable ColumnAdderFilteringProcessorOutput columnsAdder, AutoDelete intermediateFile, boolean deleteH2TableBeforeLoad) throws Exception {
        try {

            final Schema inputSchema = dataset.getSchema();

            if (inputSchema == null) {
                throw ErrorContext.iaef("Dataset '%s' has no schema", dataset.getName());
            }

            if (inputSchema.columns.size() == 0) {
                throw ErrorContext.iaef("Dataset '%s' has an empty schema", dataset.getName());
            }

            final Schema csvFileSchema = dumpToCSV(intermediateFile, dataset, selection, requiredColumnNames, columnsAdder);
            checkAbort();

            final Schema h2Schema = JSON.deepCopy(csvFileSchema);

            for (SchemaColumn column: h2Schema.getColumns()) {
                column.setType(downcastToSupportedTypeIfRequired(column.getType()));
            }

            List<String> columnNamesQuoted = new ArrayList<>();
            for(SchemaColumn column: h2Schema.columns){
                failOnBadH2Identifier(column.getName());
                columnNamesQuoted.add(this.dialect.quoteIdentifier(column.getName()));
            }

            AbstractSQLDatasetHandler.AbstractSQLConfig fakeConfig = new H2TemporarySQLConfig();
            fakeConfig.table = targetTable;

            Dataset h2Dataset = new Dataset();
            // The H2 dataset keeps the full name of the dataset it was read from
            h2Dataset.setFullName(dataset.getFullName());
            h2Dataset.setParams(fakeConfig);
            h2Dataset.setSchema(h2Schema);

            this.dialect.setDefaultLengthForSchemaColumnInternalDB(h2Dataset.getSchema(), Collections.emptyList(), new InfoMessage.InfoMessages());
            if (deleteH2TableBeforeLoad) {
                this.dialect.tryDeleteTable(connectionWrapper, null, null, targetTable);
            }
            String sql = this.dialect.createCreateTableFromCsvStatementSQL(h2Dataset, h2Schema.getColumns(), intermediateFile.getAbsolutePath(), csvConfig, csvOpts);

            try (Statement stmt = connectionWrapper.createStatement()) {
                try {
                    synchronized (this) {
                        checkAbort();
                        this.runningStatement = stmt;
                    }
                    logger.info("Creating H2 table from CSV. Statement:");
                    logger.info(sql);
                    final long before = System.currentTimeMillis();
                    stmt.execute(sql);
                    final long after = System.currentTimeMillis();
                    logger.info("Done: " + (after - before) + "ms");
                } finally {
                    synchronized (this) {
                        this.runningStatement = null;
                        checkAbort();
                    }
                }
            }

            return h2Dataset;
        } catch(Exception e) {
            close();
            throw e;
        } finally{
            logger.info("Deleting intermediate file");
            intermediateFile.close();
        }
    }

    private class AbortableProcessorOutput extends FilteringProcessorOutput {

        public AbortableProcessorOutput(ProcessorOutput wrapped) {
            super(wrapped);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            if (abortNotified) {
                throw new ActivityAbortedException();
            }
            downstream.emitRow(row);
        }

    }

    @Override
    public void close() throws Exception {
        // Nothing to do since we don't hold any resources
    }

    private static DKULogger logger = DKULogger.getLogger("dku.h2loader");
}
