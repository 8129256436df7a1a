/*
 * Prints a dataset's schema as a pretty JSON array with one {name, type} object per column, in
 * schema order, after reading the serialized dataset inside a read transaction.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class DatasetDumpSchemaCommand extends CLICommand {

	@Override
	public Options opts() {
		Options opts = new Options();
		DKU.addGlobalOptions(opts);
		return opts;
	}

	@Override
	public String usageString() {
		return "dku dataset-dump-schema [OPTS] DATASET";
	}

	@Override
	public String description() {
		return "Dump a dataset schema in JSON format\n";
	}

	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmdLine = parseAndMiniSetup(args, "dataset-dump-schema");
		// getArgs()[0] is the command name itself, so fewer than two positional arguments means no
		// dataset was given and the command returns 1 through usage.
		if (cmdLine.getArgs().length < 2) {
			return usage(1, "Missing 'dataset' argument");
		}

		// try-with-resources closes the inner read transaction first and then the service, also on
		// the return of 0 below.
		try (DKUTransactionService transactionService = new DKUTransactionService()) {
			String dataset = cmdLine.getArgs()[1];
			try (Transaction t = transactionService.beginRead()) {
			    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveWithEnvDefault(dataset);
				SerializedDataset sd = CLISetup.getDatasetsDAO().getMandatoryUnsafe(loc);
                Schema schema = sd.getSchema();

                List<JsonObject> columnTypes = new ArrayList<>();

                for (SchemaColumn column : schema.getColumns()) {
                    JsonObject columnType = new JsonObject();
                    columnType.addProperty("name", column.getName());
                    // The type is its toString lowercased, so a type printing as STRING is written
                    // as 'string'.
                    columnType.addProperty("type", column.getType().toString().toLowerCase());
                    columnTypes.add(columnType);
                }

                System.out.println(JSON.prettyLog(columnTypes));
				return 0;
			}
		}
	}

}
