/*
 * Loads a serialized preparation script from "script.json" in the model folder and applies its
 * processor steps, in order, to one in-memory table, which is changed in place. For each step,
 * process builds a processor through the factory, using a pipeline context made from the
 * user-defined meanings. It then wraps the processor according to its row-processing kind,
 * initializes it, loads any single-copy additional inputs through a no-op accessor, and runs it on
 * the table. The script, variables context and pipeline context are set once in the constructor
 * and shared by every later call.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableSISOWrapper;
import com.daltetra.dip.datalayer.memimpl.MemTableSRPWrapper;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.NoOpAdditionalInputAccessor;
import com.daltetra.dip.shaker.server.StepInitException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

/*
 * Applies the model's preparation script, step by step, on a single in-memory table.
 */
public class PreparationStep {

    public PreparationStep(File modelFolder, List<UserDefinedMeaning> userDefinedMeanings, VariablesContext vc) throws IOException {
        this.pipelineContext = new BaseProcessorsFactory.PipelineContext(userDefinedMeanings);

        // The script is parsed once here, and each process call reuses the same step list.
        script = JSON.parseFile(new File(modelFolder, "script.json"), SerializedShakerScript.class);
        variablesContext = vc;
    }

    public void init() throws Exception {

    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.prepare");

    public void process(MemTable data) throws Exception {
        logger.trace(() -> "Data table pre-prepare:\n" + data.dumpToString());

        // run preparation script steps
        int stepIndex = 0;
        // Steps run in the order this list returns them, and each one sees the table as left by
        // the step before it.
        for (ProcessorScriptStep step: ScriptUtils.getProcessorsFromSteps(script.steps)) {
            initAndRunStep(data, step, stepIndex);
            // The index also advances past disabled steps, so it stays equal to the step's
            // position in the list; for example, the third step gets index 2 even when the first
            // is disabled.
            stepIndex++;
        }
        logger.trace(() -> "Data table post-prepare:\n" + data.dumpToString());
    }

    private void initAndRunStep(MemTable data, ProcessorScriptStep step, int stepIndex) throws Exception {
        if (step.disabled) {
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("Executing script step: " + step.type);

        // With no variables context, steps are built exactly as stored in the script.
        if (variablesContext != null) {
            // Expansion happens before the factory call, so the built processor works from the
            // expanded step.
            step.expand(variablesContext, stepIndex);
        }

        Processor base;
        try {
            base = BaseProcessorsFactory.build(step, pipelineContext);
        } catch (Exception e) {
            // Any failure while building the processor is rethrown as StepInitException carrying
            // the step type.
            throw new StepInitException(-1, step.type, e);
        }

        // This type is checked first, so a processor implementing both row interfaces takes the
        // single-row path.
        if (base instanceof SingleRowProcessor) {
            SingleRowProcessor singleRowProcessor = (SingleRowProcessor) base;
            MemTableSRPWrapper srpWrapper = new MemTableSRPWrapper(singleRowProcessor);
            srpWrapper.init();
            // Additional inputs are set after the wrapper's init and before process, so they are
            // in place when rows are handled.
            this.initAdditionalInputs(singleRowProcessor);
            srpWrapper.process(data);
        } else if (base instanceof SingleInputSingleOutputRowProcessor) {
            SingleInputSingleOutputRowProcessor sisoRowProcessor = (SingleInputSingleOutputRowProcessor) base;
            MemTableSISOWrapper sisoWrapper = new MemTableSISOWrapper(sisoRowProcessor);
            sisoWrapper.init();
            this.initAdditionalInputs(sisoRowProcessor);
            sisoWrapper.process(data);
        } else {
            // Any other processor kind throws an Error rather than an Exception, which aborts the
            // whole preparation.
            throw new Error("Don't know how to run processor for step type " + step.type + ": " + base.getClass());
        }
        logger.trace(() -> "Data table after step:\n" + data.dumpToString());
    }


    /**
     * Processors that do not declare single-copy additional inputs pass through untouched;
     * otherwise the processor builds its own loader, the loader is filled through the accessor,
     * and the loader is handed back to the processor.
     */
    private void initAdditionalInputs(Processor p) throws Exception {
        if (p instanceof ProcessorWithSingleCopyAdditionalInputs) {
            NoOpAdditionalInputAccessor aiAccessor = new NoOpAdditionalInputAccessor();
            if (logger.isDebugEnabled()){
                logger.debug("Loading additional inputs on processor "+ p);
            }
            ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader> pwscai = (ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader>) p;
            SingleCopyAdditionalInputsLoader loader = pwscai.buildLoader();
            loader.loadAdditionalInputs(aiAccessor);
            pwscai.setAdditionalInputs(loader);
        }
    }

    // model specifics
    private final VariablesContext variablesContext;

    private SerializedShakerScript script;

    /**
     * Built once from the user-defined meanings and passed to the factory for every step.
     */
    private BaseProcessorsFactory.PipelineContext pipelineContext;
}
