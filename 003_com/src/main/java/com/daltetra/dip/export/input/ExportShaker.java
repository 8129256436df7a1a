/*
 * Runs a shaker script over a dataset and streams the transformed rows out as an export.
 * initialize runs the whole script once in memory through DataService only to infer the output
 * schema. stream expands the script with project variables and builds a streaming pipeline from
 * its steps. It then connects the export output to the last processor and a connector to the
 * first, prepares every processor, and pushes the selected input rows through the connector. The
 * no-arg constructor only autowires the services and leaves the script, dataset and description
 * unset.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.StreamedAdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Iterables;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ExportShaker extends RemotableExportInput {

	@Autowired
	private transient DataService dataService;

	@Autowired
	private transient TransactionService transactionService;

	@Autowired
	private transient VariablesService variablesService;

	@Autowired
	private transient DatasetsDAO datasetsDAO;

	/**
	 * Set in initialize and used by stream, so initialize must come first.
	 */
	private transient ColumnFactory cf;

	private InputDescription description;

	private SerializedShakerScript script;
	private Dataset inputDataset;
	private Schema schema;
	/**
	 * The constructor casts the given AuthCtx to DSSAuthCtx, so any other implementation fails
	 * with a ClassCastException.
	 */
	public DSSAuthCtx user;
	private StreamableDatasetSelection selection;

	public ExportShaker() {
		SpringUtils.getInstance().autowire(this);
	}

	public ExportShaker(Dataset inputDataset, SerializedShakerScript ss, String name, AuthCtx user) {
		SpringUtils.getInstance().autowire(this);
		this.script = ss;
		this.inputDataset = inputDataset;
		this.user = (DSSAuthCtx) user;
		this.description = new InputDescription();
		description.name = inputDataset.getName();
		description.projectKey = inputDataset.getProjectKey();
		// The description counts processors as the number of script steps, before variable
		// expansion.
		description.description = "Apply shaker script \"" + name + "\" on dataset \"" + inputDataset.getFullName() + "\" (" + ss.steps.size() + " processors)";
	}

	@Override
	public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
		// The in-memory run is passed script.deepCopy() rather than the script itself. Its table
		// only serves to infer the export schema.
		MemScriptRunner.TableWithReport tableWithReport = dataService.get_NOTRANSACTION(inputDataset, script.deepCopy(), null , null, true, user);
		MemTable table = tableWithReport.table;
		this.cf = cf;
		this.schema = TableToSchema.inferSchemaSimple(table, true);
		this.selection = selection;
	}

	@Override
	public Schema getSchema() throws Exception {
		return schema;
	}

	@Override
	public InputDescription describe() {
		return description;
	}

	@Override
	public long getInputSize() {
		// No size is computed for this input.
		return -1;
	}

	@Override
	public void close() {

	}

	@Override
	public void stream(ProcessorOutput outputStream) throws Exception {
		// The status text in the shared description is updated as the stream progresses.
		description.status = "Initializing script...";

		RowFactory rf = new StreamRowFactory();
		// Project variables are expanded into a copy of the script. Both the pipeline and the
		// additional-input loaders below are built from this expanded copy es.
		SerializedShakerScript es = script.expandedDeepCopy(variablesService.getForProject(inputDataset.getProjectKey()));

		StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(es.steps, BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);

		Object last = Iterables.getLast(streamPipeline.allProcessors);
		// Without a processor that accepts an output at the end, no rows could reach outputStream,
		// so the method fails before any processor is prepared.
		if (!(last instanceof SingleOutputRowProcessor)) {

			throw ErrorContext.iae("Could not plug output, no end of pipe");
		}
		((SingleOutputRowProcessor)last).setProcessorOutput(outputStream);

		Object first = streamPipeline.allProcessors.get(0);
		if (!(first instanceof SingleInputRowProcessor)) {
			throw ErrorContext.iae("Could not plug input");
		}
		// The connector adapts a ProcessorOutput onto the first processor, so rows pushed into it
		// enter the pipeline.
		ProcessorOutputToSIP connector = new ProcessorOutputToSIP((SingleInputRowProcessor) first);

		// Each capability is checked both on the processor itself and, when it is wrapped in an
		// SRPAdapter, on the inner processor, and one processor can match several checks.
		// Subprocesses are spawned here before any row flows. Single-input single-output
		// processors get factories and init(); others that only implement ProcessorWithFactories
		// get just the factories.
		for (Object o : streamPipeline.allProcessors) {
			if (o instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
				rproc.setRequiredFiles(rproc.gatherRequirements());
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
				rproc.setRequiredFiles(rproc.gatherRequirements());
			}
			if (o instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) o;
				rproc.resolve(user, inputDataset.getProjectKey());
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
				rproc.resolve(user, inputDataset.getProjectKey());
			}
			if (o instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
				rproc.spawn(user, inputDataset.getProjectKey(), true, null);
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
				rproc.spawn(user, inputDataset.getProjectKey(), true, null);
			}
			if (o instanceof SingleInputSingleOutputRowProcessor) {
				((SingleInputSingleOutputRowProcessor) o).setFactories(cf, rf);
				((SingleInputSingleOutputRowProcessor) o).init();
			} else if (o instanceof ProcessorWithFactories) {
				((ProcessorWithFactories) o).setFactories(cf, rf);
			}
		}

		// Additional inputs are loaded inside a read transaction, which is closed before any row
		// is pushed.
		try (Transaction t = transactionService.beginRead()) {
			StreamedAdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(user, inputDataset.getProjectKey(), datasetsDAO);
			List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, es.steps, null);
			AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);
		}

		description.status = "Executing script...";

		// Rows of the input dataset under the stored selection are pushed into the connector on
		// this thread, using the same column and row factories as the processors.
		UniversalSingleThreadPusher.push(user, inputDataset, selection, connector, cf, rf);

		// After all rows are pushed, the end of input is signalled to the first processor through
		// the connector.
		connector.lastRowEmitted();
	}

	@Override
	public FuturePayload.FuturePayloadTarget getSource() {
		// The export source is the input dataset, narrowed to its "script" part.
		return DSSFuturePayloadUtils.forDataset(inputDataset).withPart("script");
	}

	public TableColoring getColoring() {
		// This returns null when there is no script, as after the no-arg constructor.
		return this.script != null ? ExportUtils.convertColoring(this.script.coloring) : null;
	}

	public SerializedDataset getSerializedDataset() {
		return inputDataset.serialize();
	}
}
