package com.daltetra.dip.cli;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.BackendTranslationService;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DatasetDumpCommand extends CLICommand {

	@Override
	public Options opts() {
		Options opts = new Options();
		opts.addOption(null, "header", false, "Print Header");
		opts.addOption("s", "separator", true, "CSV separator (default \t)");
		opts.addOption("d", "delimiter", true, "Alias for -s");
		opts.addOption("l", "limit", true, "Limit the number of rows");
		opts.addOption("c", "columns", true, "Column list");
		opts.addOption(null, "sampling", true, "");
		opts.addOption(null, "style", true, "CSV Style (default UNIX)");
		opts.addOption(null, "charset", true, "Charset (default UTF8)");
		opts.addOption(null,  "arrayMapFormat", true, "Format for maps and array. Default JSON");
		opts.addOption(null,  "arrayItemSeparator", true, "Separator for array items. Default \\u0002");
		opts.addOption(null,  "mapKeySeparator", true, "Separator between key and values in maps. Default \\u0003");
		opts.addOption("p", "partitions", true, "Partition or partition-range to read (multi-valued)");
		DKU.addGlobalOptions(opts);
		return opts;
	}

	@Override
	public String usageString() {
		return "dku dataset-dump [OPTS] DATASET[=PARTITION]";
	}

	@Override
	public String description() {
		return "Dump a dataset in CSV format";
	}

	private static Logger logger = Logger.getLogger("dku");
	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmdLine = parseAndMiniSetup(args, "dataset-dump");
		if (cmdLine.getArgs().length < 2) {
			return usage(1, "Missing 'dataset' argument");
		}
		CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
		SpringUtils.getInstance().registerAndAutowire(FilesBasedUsersDAO.class);
		SpringUtils.getInstance().registerAndAutowire(CredentialsService.class);
    	SpringUtils.getInstance().registerAndAutowire(FilesBasedProjectVersionTagsDAO.class);
    	SpringUtils.getInstance().registerAndAutowire(FilesBasedDatasetsDAO.class);
    	SpringUtils.getInstance().registerAndAutowire(DatasetAccessService.class);
    	SpringUtils.getInstance().registerAndAutowire(BackendTranslationService.class);

		try (DKUTransactionService transactionService = new DKUTransactionService()) {

			String dataset_partition = cmdLine.getArgs()[1];
			String[] splits = dataset_partition.split("=", 2);

			final String datasetName = splits[0];

			List<String> partitionSpecs = new ArrayList<>();

			if (splits.length>1) {
				partitionSpecs.add(splits[1]);
			}
			if (cmdLine.hasOption('p')) {
				for (String p:cmdLine.getOptionValues('p')) {
					partitionSpecs.add(p);
				}
			}

			Dataset dataset;
			try (Transaction t = transactionService.beginRead()) {
				SerializedDataset sd = CLISetup.getDatasetsDAO().getMandatory(DatasetLocUtils.resolveWithEnvDefault(datasetName));
				dataset = Dataset.fromSerialized(sd);
			}
			SamplingParam samplingParam = null;
			if (cmdLine.hasOption("sampling")) {
				String samplingJson = cmdLine.getOptionValue("sampling");
				samplingParam = JSON.parse(samplingJson, SamplingParam.class);
			} else {
				samplingParam = new SamplingParam();
			}

			if (cmdLine.hasOption("l")) {
				try {
					long limit = Long.parseLong(cmdLine.getOptionValue("l"));
					samplingParam.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
					samplingParam.maxRecords = limit;
				} catch (Exception e) {
					return usage(1, "Invalid 'limit' argument");
				}
			}

			CSVFormatConfig csv = new CSVFormatConfig();

			csv.style = CSVFormatConfig.CSVStyle.UNIX;
			csv.charset = "utf8";
			csv.setSeparatorStr("\t");
			csv.setQuoteStr("\"");
			csv.setEscapeStr("\\");
			csv.parseHeaderRow = false;
			csv.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.json;
			csv.arrayItemSeparator = "\u0002";
			csv.mapKeySeparator = "\u0003";

			if (cmdLine.hasOption("separator")) {
				csv.setSeparatorStr(cmdLine.getOptionValue("separator"));
			}
			if (cmdLine.hasOption("style")) {
				csv.style = CSVFormatConfig.CSVStyle.valueOf(cmdLine.getOptionValue("style").toUpperCase());
			}
			if (cmdLine.hasOption("charset")) {
				csv.charset = cmdLine.getOptionValue("charset");
			}
			if (cmdLine.hasOption("arrayMapFormat")) {
				csv.arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.valueOf(cmdLine.getOptionValue("arrayMapFormat"));
			}
			if (cmdLine.hasOption("arrayItemSeparator")) {
				csv.arrayItemSeparator = cmdLine.getOptionValue("arrayItemSeparator");
			}
			if (cmdLine.hasOption("mapKeySeparator")) {
				csv.mapKeySeparator = cmdLine.getOptionValue("mapKeySeparator");
			}
			if (cmdLine.hasOption("header")) {
				csv.parseHeaderRow = true;
			}
			if (cmdLine.hasOption("d")) {
				csv.setSeparatorStr(cmdLine.getOptionValue("d"));
			}

			List<String> columns = null;

			if (cmdLine.hasOption("columns")) {
				String columnsString = cmdLine.getOptionValue("c");

				columns = Arrays.asList(StringUtils.split(columnsString, ','));
			}

			WarningsContext wc = new WarningsContext();

			StreamColumnFactory cf = new StreamColumnFactory();
			OutputFormatter formatter = FormatFactory.buildFormatter(DSSAuthCtx.newNone(), dataset.getProjectKey(), "csv", csv);
			Schema inputSchema = dataset.getSchema();
			if (inputSchema != null) {
				if (columns != null) {
					Schema outputSchema = inputSchema.filter(columns);
					formatter.setOutputSchema(outputSchema);
				} else {
					formatter.setOutputSchema(inputSchema);
				}
			}
			formatter.setWarningsContext(wc);

			OutputStream stdoutStream = new FileOutputStream(FileDescriptor.out);

			StreamOutputWriter osow = new StreamOutputWriter(stdoutStream, formatter);
			osow.init(cf);

			UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(DSSAuthCtx.newNone(), dataset, osow, cf, new StreamRowFactory());
			StreamableDatasetSelection selection = StreamableDatasetSelection.fromSamplingParam(samplingParam);

			if (partitionSpecs.size() > 0) {
				for (String spec:partitionSpecs) {
					selection.withSelectedPartitions(PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), spec));
				}
			}

			pusher.setDatasetSelection(selection);
			final InputSplitProgressListener listener = pusher.getListener(new FutureProgressState("dumping dataset",0));

			Thread t = new Thread() {
				@Override
				public void run() {
					while (true) {
						synchronized(listener) {
							System.err.println(" Progress : " + JSON.log(listener));
						}
						DKUtils.unsafeSleep(200);
					}
				};
			};
			t.setDaemon(true);
			t.start();

			pusher.push();

			if (System.getenv("DKU_FLOW") != null) {
				File f = new File("dku_warnings_"+SecretKeyGenerator.generate(8));
				JSON.prettyToFile(wc.getOutput(), f);
			}

			osow.lastRowEmitted();
			return 0;
		}
	}

}
