package com.daltetra.dip.shaker;

import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds one loader per processor and later hands each loader back to the processor at the same
 * position, so both methods must see processors in the same order.
 */
public class AdditionalInputsHelper {
    /**
     * Get additional input loaders for the steps
     *
     * Returned list is aligned to StreamPipelineFactory.build(steps, PipelineContext.fakePipelineContext(), false).allProcessors
     * with possible null values (for processors not requiring an additional input)
     * @param localResourceFiles : if not null, consider this map is (file path>file full path) of the already-prepared resources, otherwise the processors gather their own requirements
     */
    public static List<SingleCopyAdditionalInputsLoader> getLoadersForAllProcessors(AdditionalInputAccessor additionalInputsAccessor, List<ScriptStep> steps, Map<String, File> localResourceFiles) throws Exception {
        List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = new ArrayList<SingleCopyAdditionalInputsLoader>();
        // using a fakePipelineContext since getting processors additional inputs loaders and processors
        // requirements does not depend on the context. Using a context here is just to build the processors
        // to get their loaders and files requirements. The context is irremediably lost afterwards.
        StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(steps, BaseProcessorsFactory.PipelineContext.fakePipelineContext(), false);
        // Load the single copy additional inputs from steps that require it
        // and gather the resource requirements for those particular processors
        for (Object o: streamPipeline.allProcessors) {
            // Without a prepared map, each processor computes and stores its own file
            // requirements. With a map, every resource-file processor gets that same shared map.
            if (localResourceFiles == null) {
                if (o instanceof ProcessorWithResourceFiles) {
                    final ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
                    rproc.setRequiredFiles(rproc.gatherRequirements());
                }
                // A processor wrapped in an SRPAdapter gets the same treatment, so wrapped
                // processors are not missed.
                if (o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithResourceFiles) {
                    final ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)((SRPAdapter)o).getProcessor();
                    rproc.setRequiredFiles(rproc.gatherRequirements());
                }
            } else {
                if (o instanceof ProcessorWithResourceFiles) {
                    ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
                    rproc.setRequiredFiles(localResourceFiles);
                }
                if (o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithResourceFiles) {
                    final ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)((SRPAdapter)o).getProcessor();
                    rproc.setRequiredFiles(localResourceFiles);
                }
            }
            // Loading runs synchronously through call(), so any load failure propagates out of
            // this method and no partial list is returned.
            if (o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithSingleCopyAdditionalInputs) {
                SingleRowProcessor srp = ((SRPAdapter)o).getProcessor();
                logger.info("Loading single additional input for " + srp);
                @SuppressWarnings("unchecked")
                SingleCopyAdditionalInputsLoader loader = ((ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader>)srp).buildLoader();
                loader.loadAdditionalInputs(additionalInputsAccessor).call();
                additionalInputLoaders.add(loader);
            } else {
                // The null placeholder keeps the list index aligned with allProcessors, which
                // setAdditionalInputsOnProcessors relies on.
                additionalInputLoaders.add(null);
            }
        }
        return additionalInputLoaders;
    }
    
    /**
     * Precondition: the loaders come from getLoadersForAllProcessors for the same steps, so
     * position i of both lists refers to the same processor.
     */
    public static void setAdditionalInputsOnProcessors(AdditionalInputAccessor additionalInputsAccessor, List<SingleCopyAdditionalInputsLoader> additionalInputLoaders, List<Object> allProcessors) throws Exception {
        int index = 0;
        for (Object o: allProcessors) {
            if (o instanceof SRPAdapter) {
                SingleRowProcessor srp = ((SRPAdapter)o).getProcessor();
                if (srp instanceof ProcessorWithSingleCopyAdditionalInputs) {
                    // This check only runs when assertions are enabled; otherwise a null loader is
                    // passed through unchanged.
                    assert additionalInputLoaders.get(index) != null;
                    @SuppressWarnings("unchecked")
                    ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader> pwscai = (ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader>)srp;
                    pwscai.setAdditionalInputs(additionalInputLoaders.get(index));
                }
            }
            // Incremented for every entry, not only for matching ones, to stay aligned with the
            // null placeholders.
            index++;
        }
    }

    private static Logger logger = Logger.getLogger("dku.shaker.additional");
}
