/*
 * Turns a list of script steps into a linear chain of row processors held by a StreamPipeline.
 * build threads the current tail through buildOneStep, which flattens groups, skips disabled
 * steps, wraps single-row processors in SRPAdapter and links each new processor to the tail
 * through a ProcessorOutputToSIP connector. The pipeline keeps the chain in allProcessors,
 * upstream first, and its methods plug a sink into the last element, prepare every element and run
 * post-processing in chain order.
 */
package com.daltetra.dip.shaker.streamimpl;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.utils.Forwarder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.MemTableProcessor;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class StreamPipelineFactory {

	public static class StreamPipeline {
		/**
		 * Only the tail of the chain can feed an external output; if the last element cannot emit
		 * rows, an IllegalArgumentException from ErrorContext is thrown instead.
		 */
		public void setPipelineOutput(ProcessorOutput processorOutput) {
			Object lastProc = allProcessors.get(allProcessors.size() - 1);
			if (lastProc instanceof SingleOutputRowProcessor) {
				((SingleOutputRowProcessor) lastProc).setProcessorOutput(processorOutput);
			} else {
				throw ErrorContext.iae("Could not plug output, no end of pipe");
			}
		}

		/**
		 * Per element, in this order: required files are gathered and set, parameters are
		 * resolved, sub-processes are spawned, and factories are set last. Each capability is
		 * checked on the element and, for an SRPAdapter, on the processor it wraps, because the
		 * list holds adapters rather than the raw single-row processors.
		 */
		public void init(AuthCtx authCtx, String projectKey, ColumnFactory cf, RowFactory rf) throws Exception {
			for (Object proc : allProcessors) {
				if (proc instanceof ProcessorWithResourceFiles) {
					ProcessorWithResourceFiles rproc = ((ProcessorWithResourceFiles) proc);
					rproc.setRequiredFiles(rproc.gatherRequirements());
				}
				if (proc instanceof SRPAdapter && ((SRPAdapter) proc).getProcessor() instanceof ProcessorWithResourceFiles) {
					ProcessorWithResourceFiles rproc = ((ProcessorWithResourceFiles) ((SRPAdapter) proc).getProcessor());
					rproc.setRequiredFiles(rproc.gatherRequirements());
				}
				if (proc instanceof ProcessorWithResolvedParams) {
					ProcessorWithResolvedParams rproc = ((ProcessorWithResolvedParams) proc);
					rproc.resolve(authCtx, projectKey);
				}
				if (proc instanceof SRPAdapter && ((SRPAdapter) proc).getProcessor() instanceof ProcessorWithResolvedParams) {
					ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) proc).getProcessor();
					rproc.resolve(authCtx, projectKey);
				}
				if (proc instanceof ProcessorWithSubProcess) {
					ProcessorWithSubProcess rproc = ((ProcessorWithSubProcess) proc);
					rproc.spawn(authCtx, projectKey, true, null);
				}
				if (proc instanceof SRPAdapter && ((SRPAdapter) proc).getProcessor() instanceof ProcessorWithSubProcess) {
					ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) proc).getProcessor();
					rproc.spawn(authCtx, projectKey, true, null);
				}
				
				// A single-input single-output processor gets its factories before its init call;
				// other ProcessorWithFactories elements only receive the factories.
				if (proc instanceof SingleInputSingleOutputRowProcessor) {
					((SingleInputSingleOutputRowProcessor) proc).setFactories(cf, rf);
					((SingleInputSingleOutputRowProcessor) proc).init();
				} else if (proc instanceof ProcessorWithFactories) {
					((ProcessorWithFactories) proc).setFactories(cf, rf);
				}
			}
		}

		public void postProcess() throws Exception {
			for (Object proc : allProcessors) {
				if (proc instanceof SingleRowProcessor) {
					((SingleRowProcessor) proc).postProcess();
				} else if (proc instanceof SingleInputRowProcessor) {
					((SingleInputRowProcessor) proc).postProcess();
				}
			}
		}

		/**
		 * Kept in build order, so the last entry is the tail used by setPipelineOutput.
		 */
		public List<Object> allProcessors = new ArrayList<>();
		
		/**
		 * Set when a MemTableProcessor step is seen; that processor is neither added nor
		 * connected.
		 */
		public boolean hasNonStreamableProcessors = false;
	}
	
	/**
	 * Appends the processors for one step after prevProc and returns the new tail, or prevProc
	 * unchanged when the step adds nothing, such as a disabled step or a disabled group with all
	 * its sub-steps.
	 */
	private static SingleOutputRowProcessor buildOneStep(StreamPipeline pipe, SingleOutputRowProcessor prevProc, ScriptStep step, BaseProcessorsFactory.PipelineContext pipelineContext) throws Exception {
		SingleOutputRowProcessor last = prevProc;
		if (step.disabled) {
			return last;
		}
		switch (step.metaType) {
		case GROUP:
			GroupScriptStep gm = (GroupScriptStep) step;
			for (ScriptStep subStep : gm.steps) {
				last = buildOneStep(pipe, last, subStep, pipelineContext);
			}
			break;
		case PROCESSOR:
			ProcessorScriptStep pss = (ProcessorScriptStep) step;
			Object obj = BaseProcessorsFactory.build(pss, pipelineContext);
			if (last != null) {
				// A SingleInputSingleOutputRowProcessor is also a SingleOutputRowProcessor, so it
				// must be tested first or it would fall into the invalid-processor branch.
				if (obj instanceof SingleInputSingleOutputRowProcessor) {
					connectForwardProcessors(last, (SingleInputSingleOutputRowProcessor) obj);
					last = (SingleInputSingleOutputRowProcessor) obj;
					pipe.allProcessors.add(obj);
				} else if (obj instanceof SingleRowProcessor) {
					SRPAdapter adapter = new SRPAdapter((SingleRowProcessor) obj);
					connectForwardProcessors(last, adapter);
					last = adapter;
					pipe.allProcessors.add(adapter);
				} else if (obj instanceof SingleOutputRowProcessor) {
					// A processor that only produces rows cannot follow another one in the chain.
					throw new Exception("Invalid processor " + obj.getClass().getCanonicalName());
				} else if (obj instanceof MemTableProcessor) {
					pipe.hasNonStreamableProcessors = true;
				}
			} else {
				// With no tail yet, any processor that emits rows may open the chain, including
				// one that only produces rows.
				if (obj instanceof SingleOutputRowProcessor) {
					last = (SingleOutputRowProcessor) obj;
					pipe.allProcessors.add(obj);
				} else if (obj instanceof SingleRowProcessor) {
					SRPAdapter adapter = new SRPAdapter((SingleRowProcessor) obj);
					last = adapter;
					pipe.allProcessors.add(adapter);
				} else if (obj instanceof MemTableProcessor) {
					pipe.hasNonStreamableProcessors = true;
				}
			}
			
			break;
		// Other step meta types add nothing and keep the current tail.
		default:
			break;
		}
		return last;
	}
	
	public static StreamPipeline build(List<ScriptStep> steps, BaseProcessorsFactory.PipelineContext pipelineContext, boolean addForwarderIfEmpty) throws Exception {
		StreamPipeline pipe = new StreamPipeline();
		SingleOutputRowProcessor prevProc = null;
		for (ScriptStep step : steps) {
			prevProc = buildOneStep(pipe, prevProc, step, pipelineContext);
		}		
		
		// With addForwarderIfEmpty, a chain left empty, for example because every step is
		// disabled, still gets one Forwarder.
		if (pipe.allProcessors.isEmpty() && addForwarderIfEmpty) {
			pipe.allProcessors.add(new Forwarder());
		}
		return pipe;
	}
	
	/**
	 * The connector wraps down, so each row that up emits is handed to down's input.
	 */
	private static void connectForwardProcessors(SingleOutputRowProcessor up, SingleInputRowProcessor down) {
		ProcessorOutputToSIP connector = new ProcessorOutputToSIP(down); 
		up.setProcessorOutput(connector);
	}
}
