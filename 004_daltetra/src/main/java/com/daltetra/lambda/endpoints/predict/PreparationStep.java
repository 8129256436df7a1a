/*
 * Applies a saved data-preparation script to a message's in-memory table, changing the table in
 * place. The constructor reads script.json from the model folder and builds one pipeline context
 * from the user-defined meanings; both are kept and reused for every message. For each message,
 * process runs the script's processor steps in order. Each enabled step gets a newly built
 * processor with only resource files, resolved parameters and a subprocess set up, and is then run
 * through the wrapper that matches its row interface. init does nothing, so the object can be used
 * as soon as it is built.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableSISOWrapper;
import com.daltetra.dip.datalayer.memimpl.MemTableSRPWrapper;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.NoOpAdditionalInputAccessor;
import com.daltetra.dip.shaker.server.StepInitException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PreparationStep {
	public PreparationStep(File modelFolder, List<UserDefinedMeaning> userDefinedMeanings) throws IOException {
		pipelineContext = new BaseProcessorsFactory.PipelineContext(userDefinedMeanings);
		script = JSON.parseFile(new File(modelFolder, "script.json"), SerializedShakerScript.class);
	}

	public void init() throws Exception {

	}

	public void process(PipelineMessage message) throws Exception {
		if (logger.isTraceEnabled())
			logger.trace("Data table pre-prepare:\n" + message.table.dumpToString());
		// Steps run in script order, and each one sees the table exactly as the previous step left
		// it.
		for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(script.steps)) {
			initAndRunStep(message.table, step);
		}
		if (logger.isTraceEnabled())
			logger.trace("Data table post-prepare:\n" + message.table.dumpToString());
	}

	/**
	 * Disabled steps are skipped with no log entry. A failure while building the processor is
	 * wrapped in a StepInitException that carries the step type.
	 */
	private void initAndRunStep(MemTable table, ProcessorScriptStep step) throws Exception {
		if (step.disabled)
			return;

		if (logger.isDebugEnabled())
			logger.debug("Executing script step: " + step.type);

		Processor baseProcessor;

		try {
			baseProcessor = BaseProcessorsFactory.build(step, pipelineContext);
		} catch (Exception e) {
			throw new StepInitException(-1, step.type, e);
		}


		// Setup only parts we need from the whole shakergeddon

		if (baseProcessor instanceof ProcessorWithResourceFiles) {
			ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) baseProcessor;
			rproc.setRequiredFiles(rproc.gatherRequirements());
		}

		if (baseProcessor instanceof ProcessorWithResolvedParams) {
			ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) baseProcessor;
			// Parameters are resolved with the auth context from DSSAuthCtx.newNone() and an empty
			// string, so nothing here passes caller credentials or a scope.
			rproc.resolve(DSSAuthCtx.newNone(), "");
		}

		if (baseProcessor instanceof ProcessorWithSubProcess) {
			ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) baseProcessor;
			rproc.spawn(DSSAuthCtx.newNone(), "", false, null);
		}

		// Now we can run

		if (baseProcessor instanceof SingleRowProcessor) {
			SingleRowProcessor srp = (SingleRowProcessor) baseProcessor;
			MemTableSRPWrapper wrapper = new MemTableSRPWrapper(srp);
			// In both branches, additional inputs are loaded before the wrapper touches the table.
			initAdditionalInputs(srp);
			wrapper.process(table);
		} else if (baseProcessor instanceof SingleInputSingleOutputRowProcessor) {
			SingleInputSingleOutputRowProcessor siso = (SingleInputSingleOutputRowProcessor) baseProcessor;

			initAdditionalInputs(siso);

			MemTableSISOWrapper wrapper = new MemTableSISOWrapper(siso);

			wrapper.process(table);
		} else {
			// No way to runnit
			throw new Error("Don't know how to run processor for step type " + step.type + ": " + baseProcessor.getClass());
		}
		if (logger.isTraceEnabled())
			logger.trace("Data table after step:\n" + table.dumpToString());
	}

	/**
	 * Processors that do not implement ProcessorWithSingleCopyAdditionalInputs are left unchanged.
	 * Others build their own loader, fill it through a no-op accessor, and then receive that
	 * loader as their inputs.
	 */
	private void initAdditionalInputs(Processor processor) throws Exception {
		if (processor instanceof ProcessorWithSingleCopyAdditionalInputs) {
			NoOpAdditionalInputAccessor noop = new NoOpAdditionalInputAccessor();

			if (logger.isDebugEnabled())
				logger.debug("Loading additional inputs on processor " + processor);
			// The generic type is not checked at runtime; the cast assumes the processor's loader
			// type is SingleCopyAdditionalInputsLoader.
			ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader> pwscai = (ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader>)processor;
			SingleCopyAdditionalInputsLoader loader = pwscai.buildLoader();

			loader.loadAdditionalInputs(noop);

			pwscai.setAdditionalInputs(loader);
		}
	}

	/**
	 * Parsed once in the constructor and shared by every call to process.
	 */
	private SerializedShakerScript script;
	private BaseProcessorsFactory.PipelineContext pipelineContext;
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.prepare");
}
