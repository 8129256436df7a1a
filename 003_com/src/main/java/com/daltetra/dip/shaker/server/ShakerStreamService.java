/*
 * Builds a streaming row pipeline from a shaker script and plugs it between an upstream row source
 * and a given ProcessorOutput. Script steps are expanded with project variables and turned into
 * processors. The last processor is wired to the output, and the first is wrapped in a
 * ProcessorOutputToSIP connector that is returned to the caller. Before returning, every
 * processor, or the processor wrapped inside an SRPAdapter, is prepared: resource files, parameter
 * resolution, sub-process spawning and row/column factories. Additional inputs are then attached
 * inside a transaction.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShakerStreamService {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    public ShakerStreamService() {}

    /**
     * Work happens in a fixed order: expand the script, build the pipeline, plug the output, plug
     * the input, prepare each processor, then load additional inputs. The connector is only
     * returned once all of this has succeeded. A null script yields an empty step list rather than
     * an error at this point.
     */
    public ProcessorOutputToSIP getProcessorOutput(AuthCtx authCtx, String inputDatasetProjectKey, SerializedShakerScript script, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
        List<ScriptStep> steps;
        if (script != null) {
            // Variables come from the script's own context project when it has one, otherwise from
            // the input dataset's project. The later code, including the additional-input loaders,
            // uses the steps of this expanded copy.
            SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesService.getForProject(script.contextProjectKey == null ? inputDatasetProjectKey :  script.contextProjectKey));
            steps = expandedScript.steps;
        } else {
            steps = new ArrayList<>();
        }
        StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(steps, BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);
        Object last = Iterables.getLast(streamPipeline.allProcessors);
        // If the last processor cannot take an output, or the first cannot take input, the method
        // throws before any processor is prepared.
        if (last instanceof SingleOutputRowProcessor) {
            ((SingleOutputRowProcessor)last).setProcessorOutput(out);
            Object first = streamPipeline.allProcessors.get(0);
            if (first instanceof SingleInputRowProcessor) {
                ProcessorOutputToSIP connector = new ProcessorOutputToSIP((SingleInputRowProcessor)first);

                // Processors are prepared in pipeline order. For each one the order is resource
                // requirements, then parameter resolution, then sub-process spawn, then factories.
                // Each check is made both on the processor itself and on the processor held by an
                // SRPAdapter.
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
                        rproc.resolve(authCtx, inputDatasetProjectKey);
                    }

                    if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResolvedParams) {
                        ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
                        rproc.resolve(authCtx, inputDatasetProjectKey);
                    }

                    if (o instanceof ProcessorWithSubProcess) {
                        ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
                        rproc.spawn(authCtx, inputDatasetProjectKey, true, null);
                    }

                    if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithSubProcess) {
                        ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
                        rproc.spawn(authCtx, inputDatasetProjectKey, true, null);
                    }

                    // Single-input/single-output processors get factories and are also
                    // initialised. Other processors that take factories only get the factories,
                    // with no init call, because of the else-if.
                    if (o instanceof SingleInputSingleOutputRowProcessor) {
                        SingleInputSingleOutputRowProcessor sps = (SingleInputSingleOutputRowProcessor)o;
                        sps.setFactories(cf, rf);
                        sps.init();
                    } else if (o instanceof ProcessorWithFactories) {
                        ProcessorWithFactories fproc = (ProcessorWithFactories)o;
                        fproc.setFactories(cf, rf);
                    }
                }

                // When the current context already has a transaction, it is reused. Otherwise a
                // read transaction is opened just for loading additional inputs and is closed by
                // try-with-resources when loading ends.
                if (TransactionContext.hasAttachedTransaction()) {
                    StreamedAdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(authCtx, inputDatasetProjectKey, datasetsDAO);
                    // Loaders are derived from the expanded steps and then assigned to the
                    // matching processors in the built pipeline. The same two calls appear in both
                    // branches.
                    List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, steps, null);
                    AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);
                } else {
                    try (Transaction t = transactionService.beginRead()) {
                        StreamedAdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(authCtx, inputDatasetProjectKey, datasetsDAO);
                        List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, steps, null);
                        AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);
                    }
                }

                // Rows pushed into this connector enter the first processor and come out through
                // the output set on the last one.
                return connector;

            } else {
                throw ErrorContext.iae("Could not plug input");
            }
        } else {
            throw ErrorContext.iae("Could not plug output, no end of pipe");
        }
    }
}
