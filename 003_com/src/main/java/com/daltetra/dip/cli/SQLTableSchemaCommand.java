/*
 * Prints the CREATE TABLE statement for a dataset that is a SQL table. It registers the
 * data-access beans it needs and loads the dataset inside a read transaction. It then checks that
 * the dataset is a SQL table, resolves the dataset's connection, and asks that connection's SQL
 * dialect to render the table definition on standard output.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SQLTableSchemaCommand extends CLICommand {
    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    @Override
    public String usageString() {
        return "dku sql-table-schema [OPTS] DATASET";
    }

    @Override
    public String description() {
        return "Prints the table schema (as a SQL command) for a SQL Table dataset";
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "sql-table-schema");
        // A length of 1 means only the command name was given and the dataset argument is missing.
        if (cmdLine.getArgs().length == 1) {
            return usage(1, "Missing argument: dataset");
        }

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
        SpringUtils.getInstance().registerAndAutowire(FilesBasedUsersDAO.class);
        SpringUtils.getInstance().registerAndAutowire(CredentialsService.class);
        // These beans are registered before DatasetAccessService is fetched below, which obtains
        // its instance from the same SpringUtils registry.
        SpringUtils.getInstance().registerAndAutowire(FilesBasedProjectVersionTagsDAO.class);
        SpringUtils.getInstance().registerAndAutowire(FilesBasedDatasetsDAO.class);
        SpringUtils.getInstance().registerAndAutowire(DatasetAccessService.class);

        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        DatasetAccessService datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
        Dataset ds;
        try (Transaction t = ts.beginRead()) {
            // The dataset name is resolved with the environment default, then the dataset is
            // loaded; the read transaction closes as soon as it is loaded, and the remaining steps
            // use the loaded object.
            ds = datasetAccessService.getMandatory(DatasetLocUtils.resolveWithEnvDefault(cmdLine.getArgs()[1]));
        }
        // This check is what lets the params be cast to AbstractSQLConfig on the next line; other
        // dataset types end with an error and no stack trace.
        if (!DatasetInspector.isSQLTable(ds)) {
            return fatalErrorNoStack("Dataset '%s' is not a SQL Table", cmdLine.getArgs()[1]);
        }
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null, ((AbstractSQLDatasetHandler.AbstractSQLConfig) ds.getParams()).connection);
        // The statement is rendered by the connection's own dialect, so its SQL syntax follows
        // that database.
        System.out.println(connData.getDialect().getCreateTableStatementSQL(connData.getConnection(), ds, new InfoMessage.InfoMessages(), false));
        return 0;
    }
}
