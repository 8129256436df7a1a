/*
 * Runs a serialized row-processing script as a Hadoop mapper, passing each input row through a
 * chain of processors and writing what the last processor emits to the task context. `setup`
 * prepares temp folders, the environment, a Spring context and plugins. It then maps
 * distributed-cache files to resource IDs, registers contributed processors and reads meanings,
 * the script and the project key. The pipeline is built lazily on the first `map` call, or in
 * `cleanup` if no row arrived, so it can reuse the first row's column and row factories. `cleanup`
 * flushes the pipeline with `postProcess` and then records warnings and row counts.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.contribs.PythonContrib;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper;
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper;
import com.daltetra.dip.plugins.HadoopPluginSettingsHelper;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories;
import com.daltetra.dip.shaker.mrimpl.models.ContextType;
import com.daltetra.dip.shaker.mrimpl.models.SerializedPythonContribs;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.udf.PythonContribProcessor;
import com.daltetra.dip.shaker.resources.YarnPythonBinsSetup;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Keys are unused; each value carries a row together with the factories that produced it.
 */
public class ShakerScriptMapper extends Mapper<Void, RowWithFactories, Void, RowWithFactories> {
	private static Logger logger = Logger.getLogger("dku.shaker.mr");
	
	private StreamPipelineFactory.StreamPipeline streamPipeline;
	/**
	 * First processor of the pipeline; every input row and the final `postProcess` go through it.
	 */
	private SingleInputRowProcessor headProcessor;
	private RowFactory rf;
	private ColumnFactory cf;
	/**
	 * Counts rows whose processing completed without an exception.
	 */
	private long readRows;
	/**
	 * Shared by every single-input-single-output processor and saved as diagnostics in `cleanup`.
	 */
	private WarningsContext warningsContext = new WarningsContext();
	private SerializedShakerScript shakerScript;
	/**
	 * Resource ID to local file, or to an extracted directory for zip archives; filled in `setup`
	 * before any pipeline is built.
	 */
	private HashMap<String, File> localResourceFiles;
	private Map<String, String> pythonlibs;
	/**
	 * Stays null until the pipeline is initialized, which is why `cleanup` reports zero output
	 * rows in that case.
	 */
	private MRProcessorOutput pipelineOutput;
	private BaseProcessorsFactory.PipelineContext pipelineContext;
	private String recipeProjectKey;

	/**
	 * `cf` doubles as the initialized flag, so this body runs at most once per successful
	 * initialization and later calls return at once.
	 */
	private void lazyPipelineInit(Context context, RowWithFactories firstRow) throws IOException {
		if (cf == null) {
			logger.info("Initializing pipeline...");
			// A null row only comes from `cleanup` when the mapper received no input, so default
			// stream factories are used instead.
			if (firstRow != null) {
				cf = firstRow.getColumnFactory();
				rf = firstRow.getRowFactory();
			} else {
				cf = new StreamColumnFactory();
				rf = new StreamRowFactory();
			}

			pipelineOutput = new MRProcessorOutput(context, cf, rf);
			try {
				// Load side files from the resources, to possibly feed UDF
				AdditionalInputAccessor accessor = new MRAdditionalInputsLoader(localResourceFiles);

				// Both the pipeline and the additional-input loaders below are derived from this
				// same copy `sss`.
				SerializedShakerScript sss = shakerScript.deepCopy();
				streamPipeline = StreamPipelineFactory.build(sss.steps, pipelineContext, true);
				// An empty step list makes `get(0)` throw, which surfaces as the wrapped "Failed
				// to init mapper" error.
				headProcessor = (SingleInputRowProcessor) streamPipeline.allProcessors.get(0);
				Object last = streamPipeline.allProcessors.get(streamPipeline.allProcessors.size() - 1);
				// Output is plugged only into the last processor; if it cannot emit rows,
				// initialization fails.
				if (last instanceof SingleOutputRowProcessor) {
					((SingleOutputRowProcessor) last).setProcessorOutput(pipelineOutput);
				} else {
					throw ErrorContext.iae("Could not plug output, no end of pipe");
				}

				// Loaders are computed now but only attached at the end, after every processor has
				// been initialized.
				List<SingleCopyAdditionalInputsLoader> loaders = AdditionalInputsHelper.getLoadersForAllProcessors(accessor, sss.steps, localResourceFiles);

				// set required files for UDF
				for (Object o : streamPipeline.allProcessors) {
					if (o instanceof ProcessorWithResourceFiles) {
						ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
						rproc.setRequiredFiles(localResourceFiles);
					}
					// Processors wrapped in an `SRPAdapter` are checked too, so a wrapped
					// processor also receives the resource files.
					if(o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithResourceFiles){
						ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
						rproc.setRequiredFiles(localResourceFiles);
					}
				}

				// resolve parameters for UDF
				for (Object o : streamPipeline.allProcessors) {
					if (o instanceof ProcessorWithResolvedParams) {
						ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) o;
						// Resolution uses an empty auth context and the project key read in
						// `setup`.
						rproc.resolve(DSSAuthCtx.newNone(), recipeProjectKey);
					}
					if(o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithResolvedParams){
						ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
						rproc.resolve(DSSAuthCtx.newNone(), recipeProjectKey);
					}
				}

				// spawn python subprocesses
				for (Object o : streamPipeline.allProcessors) {
					if (o instanceof ProcessorWithSubProcess) {
						ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
						// Subprocesses start only after files are set and parameters resolved,
						// using a fixed project name and the Python libraries prepared in `setup`.
						rproc.spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs);
					}
					if(o instanceof SRPAdapter && ((SRPAdapter)o).getProcessor() instanceof ProcessorWithSubProcess){
						ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
						rproc.spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs);
					}
				}

				// set the factories
				for (Object o : streamPipeline.allProcessors) {
					// These processors get factories, the shared warnings context and then `init`;
					// the cast to `ProcessorWithFactories` assumes they implement it, and a
					// `ClassCastException` here is wrapped like any other failure.
					if (o instanceof SingleInputSingleOutputRowProcessor) {
						((ProcessorWithFactories) o).setFactories(cf, rf);
						((SingleInputSingleOutputRowProcessor) o).setWarningsContext(warningsContext);
						((SingleInputSingleOutputRowProcessor) o).init();
					}
					else if (o instanceof ProcessorWithFactories) {
						((ProcessorWithFactories) o).setFactories(cf, rf);
					}
				}
				// Attached last so each processor is already initialized when it receives its
				// additional inputs.
				AdditionalInputsHelper.setAdditionalInputsOnProcessors(accessor, loaders, streamPipeline.allProcessors);
			} catch (Exception e) {
				// Any init failure, checked or not, reaches Hadoop as an `IOException`.
				throw new IOException("Failed to init mapper", e);
			}
			logger.info("Pipeline successfully initialized");
		}
	}

	@Override
	protected void map(Void key, RowWithFactories value, Context context) throws IOException, InterruptedException {
		try {
			// Only the first row's factories matter; later rows reuse the pipeline built here.
			lazyPipelineInit(context, value);
			Row row = value.getRow();
			headProcessor.processRow(row);
		} catch (Exception e) {
			// The error is stored in the task diagnostics before rethrowing, so the cause is kept
			// even though the task fails.
			DiagnosticsHandler.saveFatalError(ContextType.SHAKER, e, context);
			throw new IOException("Failed to map row", e);
		}
		// Skipped when the row fails, since the exception is rethrown above.
		readRows++;
	}

	@Override
	protected void cleanup(Context context) throws IOException {
		try {
			// With no input rows the pipeline is still built here, so `postProcess` runs on every
			// task.
			lazyPipelineInit(context, null);
			// Flushes the chain; rows emitted during this step also reach `pipelineOutput`.
			headProcessor.postProcess();
		} catch (Exception e) {
			DiagnosticsHandler.saveFatalError(ContextType.SHAKER, e, context);
			// Null when initialization failed before the head processor was assigned, in which
			// case there is nothing to cancel.
			if (headProcessor != null) {
				// In case we get an issue during postProcess,
				// trigger cancel on the pipeline.
				try {
					headProcessor.cancel();
				} catch (Exception e2) {
					// Best effort.
					logger.error("Failure during processor cleanup", e2);
				}
			}

			throw new IOException("Failed to cleanup", e);
		} finally {

			// Save warnings
			DiagnosticsHandler.saveWarningsContext(ContextType.SHAKER, context, warningsContext);
			logger.info("Mapper task terminated");
			logger.info("Nb input rows : " + readRows);
			logger.info("Nb output rows : " + (pipelineOutput == null ? 0 : pipelineOutput.getWrittenRows()));
		}
	}

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		logger.info("Setup shaker configuration");
		// Both folders sit in the task's working directory and are created if absent.
		File tempFolder = new File(".", "__dku_temp");
		tempFolder.mkdirs();

		File tempiFolder = new File(".", "__dku_tempi");
		tempiFolder.mkdirs();

		logger.info("Setting temp folders at " + tempFolder.getAbsolutePath() + " and " + tempiFolder.getAbsolutePath());

		ApplicationConfigurator.configureNoConfig(tempFolder.getAbsolutePath(), tempiFolder.getAbsolutePath());

		ShakerEnvironment.setup();

		// The Spring context is refreshed before plugins are loaded and before any processor is
		// built.
		AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
		appContext.register(SpringUtils.class);
		appContext.refresh();

		Configuration hadoopJobConfiguration = context.getConfiguration();

		logger.info("Load plugins");
		HadoopJavaPluginsHelper.PluginsWithJavaState jstate = ShakerJobConfigurator.getPluginsState(hadoopJobConfiguration);
		HadoopJythonPluginsHelper.PluginsWithJythonState jystate = ShakerJobConfigurator.getPluginStepsState(hadoopJobConfiguration);
		// Java plugins are loaded before Jython plugin steps.
		HadoopJavaPluginsHelper.load(jstate);
		HadoopJythonPluginsHelper.load(jystate);

		ShakerJobConfigurator.ResourceMapping resourceMapping = ShakerJobConfigurator.getJobResourceMapping(hadoopJobConfiguration);
		localResourceFiles = new HashMap<>();
		Path[] localFiles = DistributedCache.getLocalCacheFiles(hadoopJobConfiguration);

		// rewrap the resources
		for (Map.Entry<String, String> entry : resourceMapping.resourceFiles.entrySet()) {
			String filename = entry.getValue();
			String resourceID = entry.getKey();
			Path path = null;
			for (Path currentFile : localFiles) {
				if (StringUtils.equals(currentFile.getName(), filename)) {
					path = currentFile;
					break;
				}
			}
			if (path == null) {
				// A missing file throws an `Error` rather than an `IOException`, aborting setup
				// outright.
				throw new Error("Did not find resource file " + filename);
			}
			logger.info("Distributed cache has file : " + path);

			// A zip archive is extracted next to itself into a directory named after the archive
			// plus the resource ID, e.g. `a.zip` with ID `r1` becomes `a.zip__r1`, and that
			// directory is what the ID maps to.
			if (path.toString().endsWith(".zip")) {
				File newPath = new File(path.toString() + "__" + entry.getKey());
				logger.info("unzip temporary file to " + newPath);
				ZipUnzipDir.extractFolder(new File(path.toString()), newPath);
				logger.info("Reassign file " + resourceID + " to path " + newPath);
				localResourceFiles.put(resourceID, newPath);
			} else {
				logger.info("Reassign file " + resourceID + " to path " + path);
				localResourceFiles.put(resourceID, new File(path.toString()));
			}

		}

		// Optional file; each contribution is registered as a builtin processor so the pipeline
		// factory can build its steps later.
		File contributedProcessorsFile = localResourceFiles.get("dku.shaker.contrib");
		if (contributedProcessorsFile != null) {
			SerializedPythonContribs contributedProcessors = JSON.parseFile(contributedProcessorsFile, SerializedPythonContribs.class);
			for (PythonContrib contrib : contributedProcessors.contribs) {
				BaseProcessorsFactory.addBuiltinProcessor(new PythonContribProcessor(contrib, null).getMeta());
			}
		}

		// Must follow the resource loop, since it reads from `localResourceFiles`.
		pythonlibs = YarnPythonBinsSetup.setup(localResourceFiles);

		// Meanings are optional; without the file the pipeline context gets an empty list.
		File meaningsFile = localResourceFiles.get("dku.shaker.udm");
		if (meaningsFile != null) {
			MeaningsDAO.MeaningsList ml = JSON.parseFile(meaningsFile, MeaningsDAO.MeaningsList.class);
			pipelineContext = new BaseProcessorsFactory.PipelineContext(ml.meanings);
		} else {
			pipelineContext = new BaseProcessorsFactory.PipelineContext(Lists.newArrayList());
		}

		shakerScript = ShakerJobConfigurator.getJobScript(hadoopJobConfiguration);
		// Stored for parameter resolution during pipeline initialization.
		recipeProjectKey = HadoopPluginSettingsHelper.loadAndGetProjectKey(ShakerJobConfigurator.getPluginSettingsState(hadoopJobConfiguration));
		logger.info("Setup done!");
	}
}
