/*
 * Runs a shaker script recipe as a Hadoop MapReduce job over a single HDFS input dataset and a
 * single HDFS output dataset. The caller must call setPayload first, which parses the script. Then
 * init checks both datasets, lists the input file paths and clears the target output partition. It
 * also collects every side file the tasks need into one key-to-file map, then builds the
 * ShakerMRJobRunner. After that, run starts the job and then reads warnings and task errors that
 * the job wrote under the output path. notifyBeforeAborting can arrive at any point and shares the
 * abort flag and runner reference with init and run.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.DatasetDependency;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.contribs.PythonContrib;
import com.daltetra.dip.contribs.PythonContribService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileOutputFormat;
import com.daltetra.dip.shaker.mrimpl.models.SerializedPythonContribs;
import com.daltetra.dip.shaker.mrimpl.models.SerializedThrowableWithContext;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.resources.MapReduceYarnPythonBinResourcesGatherer;
import com.daltetra.dip.shaker.sampleio.SampleWriter;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ShakerMRRecipeRunner implements FlowRunnable, RecipeRunner, AbortableRecipeRunner, RecipeRunnerWithPayload {
    /**
     * Prefix of the resource key for each serialized step-dependency dataset; the full key is this
     * prefix, a dot, and the dataset smart name as written in the step.
     */
    public static final String DATASET_DEPENDENCY = "dku.shaker.dependency";
    /**
     * Resource key under which the JSON list of all contributed Python processors is shipped to
     * the tasks.
     */
    public static final String CONTRIBUTED_PROCESSORS = "dku.shaker.contrib";
    /**
     * Resource key under which the JSON list of user-defined meanings is shipped to the tasks.
     */
    public static final String USER_DEFINED_MEANINGS = "dku.shaker.udm";
    public static final String YARN_PYTHON_BINS = "dku.shaker.yarn.python.bins";

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private VariablesService variablesSevice;
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Written once at the end of init and read by run and by notifyBeforeAborting; volatile so an
     * abort request on another thread sees the assignment.
     */
    private volatile ShakerMRJobRunner runner;
    /**
     * Set only inside the synchronized block of notifyBeforeAborting and never reset, so one abort
     * request also blocks any later run call.
     */
    private volatile boolean abortNotified;

    private final FlowRecipe recipe;
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;

    /**
     * The output path and the two fields after it are filled in init only when the output is on
     * HDFS; run passes all three to DiagnosticsHandler to read what the tasks left under the
     * output path.
     */
    private Path outputPath;
    private String outputRootPathURI;
    private List<SimpleKeyValue> outputFSExtraConf;

    /**
     * Parsed by setPayload; init dereferences it directly, so init fails with a
     * NullPointerException if setPayload was not called first.
     */
    private SerializedShakerScript shakerScript;

    private static Logger logger;

    static {
        ScriptStep.loadClass();
        logger = Logger.getLogger("dku.shaker.mr");
    }

    /**
     * The cast fails with a ClassCastException if the activity's subgraph is not a
     * RecipeRunnableSubgraph.
     */
    public ShakerMRRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    public void setPayload(String payload) {
        logger.info("SET PAYLOAD " + payload);
        // A missing payload raises an Error rather than an Exception, naming the recipe that has
        // no script.
        if (payload == null) {
            throw new Error("shaker script data not found for " + recipe.getName());
        } else {
            shakerScript = JSON.parse(payload, SerializedShakerScript.class);
        }
    }

    public void init() throws Exception {
        ShakerRecipeParams params = RecipeRegistry.getParamsAs(activity, ShakerRecipeParams.class);

        // Everything below works on this copy with the project variables substituted, not on the
        // parsed script itself.
        SerializedShakerScript expandedScript = shakerScript.expandedDeepCopy(variablesSevice.getForProject(recipe.getProjectKey()));

        ShakerUtils.warnDeprecatedPythonVersion(activity.warnContext, recipe.getProjectKey(), expandedScript.steps);

        Map<String, File> allResourceFiles = new HashMap<>();
        List<File> resourceJars = Lists.newArrayList();
        List<SimpleKeyValue> configKeys = Lists.newArrayList();

        // Config keys are gathered in order: the cluster's extra Hadoop conf first, then the
        // recipe's own engine keys, then whatever the format dependency registrations append.
        HadoopSettings hadoopSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey()).getHadoopSettings();
        configKeys.addAll(hadoopSettings.extraConf.getAsSimpleKeyValueList());
        configKeys.addAll(params.engineParams.hadoopConfigKeys);

        // INPUT
        FlowDataset mainFlowDataset = subgraph.getSingleSourceDatasetForRole("main");
        Dataset mainInputDataset = mainFlowDataset.getMandatory(datasetsDAO);

        // A null adapter means the input format has no Hadoop reader, so the job is refused before
        // any work is done.
        if(UniversalFileInputFormat.getFormatAdapter(mainInputDataset.getFormatParams()) == null) {
            throw new RuntimeException("The format of the input dataset " + mainInputDataset.getFullName() + " cannot be used on Hadoop ("+mainInputDataset.getFormatType()+"). Please uncheck \"Run on Hadoop\".");
        }

        // The config key list and jar list are passed in so the input format can add what it needs
        // on the cluster.
        UniversalFileInputFormat.registerDependencies(authCtxService.getAuthCtx(), mainInputDataset, configKeys, resourceJars);

        List<Path> mainInputPaths = new ArrayList<>();

        // The input must be on HDFS; otherwise control falls through to the last else, which
        // throws.
        if(DatasetInspector.canHDFS(mainInputDataset)) {
            // try-with-resources closes the handler once the file list is built; the paths
            // themselves stay valid after that.
            try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), mainInputDataset)) {
                logger.info("Input HDFS root path for dataset " + mainFlowDataset.getFullName());

                // Partitioned inputs list only the files of the source partitions this activity
                // builds; unpartitioned inputs list every file. Each full path is the qualified
                // root string with the relative path appended, and no separator is inserted
                // between them.
                if (mainInputDataset.getPartitioningSchema().isPartitioned()){
                    Preconditions.checkArgument(subgraph.getSourcePartitions(mainFlowDataset) != null, "Source partition is null");

                    for(Partition p: subgraph.getSourcePartitions(mainFlowDataset)) {
                        for (FSPath dssPath : handler.enumeratePartition(p, handler.getEnumerationSettings())) {
                            mainInputPaths.add(new Path(handler.getFullyQualifiedRootPath() + dssPath.path()));
                        }
                    }
                } else {
                    for(FSPath dssPath: handler.enumerateFilesystem()) {
                        mainInputPaths.add(new Path(handler.getFullyQualifiedRootPath() + dssPath.path()));
                    }
                }




            }

            for(Path in: mainInputPaths) {
                logger.info("HDFS input path for " + mainFlowDataset.getFullName() + ": " + in);
            }

            // OUTPUT
            FlowDataset outputFDS = GraphUtils.getSingleTarget(subgraph.getRecipe());
            // getMandatory is used, so a missing output dataset stops init here.
            Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);

            if(UniversalFileOutputFormat.getFormatAdapter(outputDataset.getFormatParams()) == null) {
                throw new RuntimeException("The format of the output dataset " + outputDataset.getFullName() + " cannot be used on Hadoop ("+outputDataset.getFormatType()+"). Please uncheck \"Run on Hadoop\".");
            }

            UniversalFileOutputFormat.registerDependencies(authCtxService.getAuthCtx(), outputDataset, configKeys, resourceJars);

            if(DatasetInspector.canHDFS(outputDataset)) {
                try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)) {
                    // The target partition becomes a relative folder that is appended to the
                    // output root, so each partition is written to its own folder.
                    String partitionOut = FilePartitioner.computePartitionRelPathAsFolder(subgraph.getTargetPartition(outputFDS), outputDataset.getPartitioningSchema());
                    // These are kept for run, which needs the filesystem scheme, authority and
                    // extra settings to read diagnostics back from the output path.
                    outputRootPathURI = handler.getConnectionRootSchemeAndAuthority();
                    outputFSExtraConf = Lists.newArrayList(handler.getFSExtraConf());
                    outputPath = new Path(handler.getFullyQualifiedRootPath() + partitionOut);
                    logger.info("HDFS output path for " + outputDataset.getFullName() + ": " + outputPath);

                    // The target partition is cleared before the job writes into it, so earlier
                    // output for that partition does not sit beside the new files.
                    handler.clearPartitions(Arrays.asList(subgraph.getTargetPartition(outputFDS)));
                }

                //Find out which processors need resource files
                StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(expandedScript.steps, BaseProcessorsFactory.PipelineContext.fakePipelineContext(), false);
                for(Object o: streamPipeline.allProcessors) {
                    // A processor can declare resource files directly or through an SRPAdapter
                    // wrapper, so both forms are checked. Entries with the same key overwrite
                    // earlier ones in the map.
                    if(o instanceof ProcessorWithResourceFiles) {
                        ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)o;
                        allResourceFiles.putAll(rproc.gatherRequirements());
                    }
                    if(o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
                        ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
                        allResourceFiles.putAll(rproc.gatherRequirements());
                    }

                }
                // Serialize the additional datasets the steps depend on into local files
                List<ShakerRecipeService.StepDependency> additionalDeps = ShakerRecipeService.determineAdditionalDependencies(expandedScript.steps);
                // Several steps can depend on the same dataset; the merge keeps one dependency per
                // dataset, so each dataset is serialized once.
                List<DatasetDependency> deduplicatedDeps = ShakerRecipeService.mergeDatasetDependencies(
                        FluentIterable.from(additionalDeps).transform(new Function<ShakerRecipeService.StepDependency, DatasetDependency>() {
                            @Override
                            public DatasetDependency apply(ShakerRecipeService.StepDependency stepDependency) {
                                return stepDependency.dependency;
                            }
                        }).toList());
                for(DatasetDependency dep: deduplicatedDeps) {
                    // The smart name is resolved against the recipe's project, so a bare dataset
                    // name refers to that project.
                    Dataset dataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(recipe.getProjectKey(), dep.datasetSM));
                    logger.info("Gathering additional dataset " + dataset.getFullName());

                    if(dep.columnNames != null) {
                        logger.info("Keep only relevant columns : " + StringUtils.join(dep.columnNames, ", "));
                    } else {
                        logger.info("Keep only relevant columns : they are all required");
                    }
                    Schema schema = dataset.getSchema();
                    // A null column list means the step needs all columns; otherwise the schema is
                    // narrowed to the listed columns before writing.
                    if(dep.columnNames != null) {
                        schema = schema.filter(dep.columnNames);
                    }

                    File tempDatafile = FlowJobUtils.getJobTempFile("shaker-mr", "stepdep_dataset_" + dep.datasetSM, "dss1");
                    // The writer is closed by the try block before the size is logged, so the
                    // logged length is that of the finished file.
                    try(SampleWriter sw = new SampleWriter(tempDatafile, true)) {
                        ColumnFactory cf = new StreamColumnFactory();
                        RowFactory rf = new StreamRowFactory();
                        ProcessorOutput sampleOutput = sw.writeFromProcessor(schema, cf);

                        // The whole dataset is pushed, not a sample, into the writer's output with
                        // the filtered schema.
                        UniversalSingleThreadPusher.push(authCtxService.getAuthCtx(), dataset, StreamableDatasetSelection.full(), sampleOutput, cf, rf);
                    }
                    logger.info("Serialized it to file " + tempDatafile + ", size = " + tempDatafile.length());
                    allResourceFiles.put(DATASET_DEPENDENCY + "." + dep.datasetSM, tempDatafile);
                }

                // Gather the YARN python binaries needed by the steps
                allResourceFiles.putAll(new MapReduceYarnPythonBinResourcesGatherer(codeEnvResolutionService).dumpAndGather(expandedScript.steps, recipe.getProjectKey(), authCtxService.getAuthCtx(), logger));

                // Now serialize the python processors
                List<PythonContrib> contributedProcessors = new ArrayList<>(PythonContribService.getInstance().getContribs());
                logger.info("Serialized " + contributedProcessors.size() +" Python processor(s)");
                File tempDatafile = FlowJobUtils.getJobTempFile("shaker-mr", "contributed_python_processors", "json");
                JSON.prettyToFile(new SerializedPythonContribs(contributedProcessors), tempDatafile);
                allResourceFiles.put(CONTRIBUTED_PROCESSORS, tempDatafile);

                // Now serialize the user defined meanings
                File meaningsDataFile = FlowJobUtils.getJobTempFile("shaker-mr", "meanings", "json");
                MeaningsDAO.MeaningsList ml = new MeaningsDAO.MeaningsList();
                ml.meanings = meaningsDAO.listUnsafe();

                JSON.prettyToFile(ml, meaningsDataFile);
                allResourceFiles.put(USER_DEFINED_MEANINGS, meaningsDataFile);

                // Zip directories and map each resource key to a unique file name
                HashMap<String, String> resourceMapping = new HashMap<>();
                List<File> resourceFiles = new ArrayList<>();
                for(Map.Entry<String, File> entry: allResourceFiles.entrySet()) {
                    logger.info("Job required file " + entry.getKey() + " -> " + entry.getValue());
                    if(entry.getValue().isDirectory()) {
                        logger.info("Adding a directory -> zip it");

                        // The temp file name is used only as a base, and ".zip" is appended to get
                        // the archive path. The key's value is then shipped as that archive
                        // instead of the directory.
                        File zipFileNoExt = FlowJobUtils.getJobTempFile("shaker-mr", "shadoop-zip-" + entry.getKey(), "zip");
                        File zipFile = new File(zipFileNoExt.getAbsolutePath() + ".zip");
                        ZipUnzipDir.zipDirectory(entry.getValue(), zipFile);

                        String filename = zipFile.getName();
                        if (resourceMapping.containsValue(filename)) {
                            throw new RuntimeException("Each resource must be named differently (" + filename + ")");
                        }
                        resourceMapping.put(entry.getKey(), filename);
                        resourceFiles.add(zipFile);
                    } else {
                        String filename = entry.getValue().getName();
                        if (resourceMapping.containsValue(filename)) {
                            throw new RuntimeException("Each resource must be named differently (" + filename + ")");
                        }
                        resourceFiles.add(entry.getValue());
                        resourceMapping.put(entry.getKey(), filename);
                    }
                }

                System.out.println("*************** START CONFIG ************");
                System.out.println(JSON.log(configKeys));

                // The runner is created last, after every file is ready. If an abort arrived
                // during init, notifyBeforeAborting saw no runner, and run then throws on the
                // abort flag instead of starting the job.
                runner = new ShakerMRJobRunner(
                        authCtxService.getAuthCtx(), mainInputDataset, outputDataset,
                        expandedScript,
                        mainInputPaths, outputPath,
                        resourceFiles, resourceJars,
                        resourceMapping,
                        configKeys, recipe.getProjectKey());

            } else {
                // Reached when the input is on HDFS but the output is not; nothing was cleared in
                // that case.
                throw ErrorContext.iaef("The output dataset %s is not stored on HDFS. Please uncheck \"Run on Hadoop\".", outputDataset.getFullName());
            }
        } else {
            // Reached when the input is not on HDFS, before any output work.
            throw ErrorContext.iaef("The input dataset %s is not stored on HDFS. Please uncheck \"Run on Hadoop\".", mainInputDataset.getFullName());

        }
    }

    @Override
    public void run() throws Exception {
        // This check catches an abort that arrived before the runner existed, because then no
        // notifyAbort reached a job.
        if (abortNotified) {
            throw new ActivityAbortedException();
        }

        try {
            runner.run();
        } finally {
            // Diagnostics are read in a finally block, so warnings and task errors are collected
            // whether the job succeeded or threw. The original exception still propagates
            // afterwards.
            WarningsContext mergedWarnings = DiagnosticsHandler.extractMergedWarnings(outputRootPathURI, outputFSExtraConf, outputPath);
            List<SerializedThrowableWithContext> throwables = DiagnosticsHandler.extractErrors(outputRootPathURI, outputFSExtraConf, outputPath);
            activity.warnContext.merge(mergedWarnings.getOutput());
            for(SerializedThrowableWithContext t: throwables) {
                logger.error("Error occurred in task attempt : " + t.attemptId + ":\n" + t.serializedThrowable.stack + "\n");
            }
            // Every task error is logged above, but only the first one's message goes into the
            // activity status.
            if(throwables.size() > 0) {
                SerializedThrowableWithContext t = throwables.get(0);
                activity.setStatusMessage("Failed : " + t.serializedThrowable.message);
            }
        }
    }

    public void notifyBeforeAborting() {
        ShakerMRJobRunner runnerCopy;
        // The lock makes the flag test-and-set atomic, so concurrent abort requests notify the job
        // only once. It also takes a consistent snapshot of the runner.
        synchronized (this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            runnerCopy = runner;
        }
        // notifyAbort is called outside the lock. With no runner yet, the flag alone stops the job
        // when run is called.
        if (runnerCopy != null) {
            logger.info("MR job initialized, notify abort");
            runnerCopy.notifyAbort();
        } else {
            logger.info("MR job not initialized, nothing to abort");
        }
    }
}
