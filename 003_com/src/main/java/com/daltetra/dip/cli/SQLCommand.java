/*
 * Runs one SQL statement against a named connection and streams any result set to standard output
 * as tab-separated text. It first builds a CSV formatter configured for tabs, then opens a
 * connection and a streamable statement from the connection data. After executing the statement,
 * it derives a schema from the JDBC metadata. Each row is converted cell by cell through the
 * connection's SQL dialect and passed to the formatter between a header and a footer.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.io.BufferedOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Executes a SQL command on a connection and outputs the result in TSV
 */
public class SQLCommand extends CLICommand {

    @Override
    public String usageString() {
        return "dku sql connection [-e EXPRESSION]";
    }

    @Override
    public String description() {
        return "Execute a SQL command to a database";
    }

    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        opts.addOption("e", true, "Query to execute");
        opts.addOption("o", true, "Output to file");
        return opts;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdline = parseAndMiniSetup(args, "sql");

        // The connection name is the first positional argument after the command name; the -e
        // query is checked only after the services are set up.
        if (cmdline.getArgs().length < 2) {
            return usage(-1, "Missing connection");
        }

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
        SpringUtils.getInstance().registerAndAutowire(FilesBasedUsersDAO.class);
        SpringUtils.getInstance().registerAndAutowire(CredentialsService.class);

        String connectionName = cmdline.getArgs()[1];

        String sql = cmdline.getOptionValue("e");
        if (sql == null) {
            return usage(-1, "Missing sql expression");
        }

        // UTF-8, a tab separator, double-quote quoting and backslash escaping make the formatter
        // emit TSV rather than comma-separated output.
        CSVFormatConfig csv = new CSVFormatConfig();
        csv.style = CSVFormatConfig.CSVStyle.UNIX;
        csv.charset = "utf8";
        csv.setSeparatorStr("\t");
        csv.setQuoteStr("\"");
        csv.setEscapeStr("\\");
        csv.parseHeaderRow = true;
        OutputFormatter formatter = FormatFactory.buildFormatter(DSSAuthCtx.newNone(), null, "csv", csv);
        WarningsContext wc = new WarningsContext();
        formatter.setWarningsContext(wc);

        SQLConnectionProvider.SQLConnectionData connectionData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null,
                connectionName);
        SQLDialect dialect = connectionData.getDialect();
        // Output is buffered over standard output and is not closed, so System.out stays usable;
        // the data only appears once the flush after the footer runs.
        BufferedOutputStream bos = new BufferedOutputStream(System.out);

        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.newNone(),
                null); Statement stmt = SQLUtils.getProperlyStreamableStatement(connectionData, conn)) {
            // The echo goes to standard error so that standard output carries only the TSV data.
            System.err.println("Execute " + sql);
            stmt.execute(sql);

            ResultSet resultSet = stmt.getResultSet();
            // A null result set means the statement produced no rows, for example an update or
            // DDL, so nothing is printed and the command still returns 0.
            if (resultSet != null) {
                ResultSetMetaData resultSetMetadata = resultSet.getMetaData();
                // The formatter's schema comes from the JDBC metadata, with temporal columns read
                // as-is, so the header names match the query's column labels.
                Schema dssSchema = SchemaReader.metadataToSchema(connectionData.getDialect(), resultSetMetadata,
                        AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS);
                formatter.setOutputSchema(dssSchema);
                ColumnFactory cf = new StreamColumnFactory();
                RowFactory rf = new StreamRowFactory();
                List<Column> columns = new ArrayList<>();
                List<Type> types = new ArrayList<>();
                // Columns are collected in schema order, which follows the JDBC column order, so
                // list position i-1 matches JDBC index i.
                for (SchemaColumn sc : dssSchema.getColumns()) {
                    columns.add(cf.column(sc.getName()));
                    types.add(sc.getType());
                }
                formatter.header(cf, bos);
                while (resultSet.next()) {
                    Row row = rf.row();
                    // JDBC indices start at 1 and the lists at 0. For a three-column result, i
                    // runs 1..3 and reads columns.get(0)..get(2).
                    for (int i = 1; i <= columns.size(); i++) {
                        // The dialect turns each cell into a string using the JDBC type code and
                        // the schema column, with UTC as the time zone for temporal values.
                        String val = dialect.getValueAsDSSString(resultSet, resultSetMetadata.getColumnType(i), i,
                                dssSchema.getColumns().get(i - 1), true, false, DateTimeZone.UTC);
                        row.put(columns.get(i - 1), val);
                    }
                    formatter.format(row, cf, bos);
                }
                formatter.footer(cf, bos);
                bos.flush();
            }
        }
        return 0;
    }

}
