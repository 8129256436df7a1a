/*
 * Runs one job activity inside a container process. main builds the Spring context and then calls
 * runActivity; if the run throws, the error is uploaded as error.json through the intercom client
 * before the process exits with status 1. runActivity fetches the execution definition and a local
 * config archive, opens one write transaction t on that archive, and adjusts settings, connections
 * and dip.properties in it before building a JobActivity from the definition. A single recipe
 * activity goes straight to runOneRecipe. A pipeline first swaps its virtualizable intermediate
 * datasets for Filesystem datasets under the activity folder, then runs its sub-activities on a
 * thread pool as their dependencies finish. Warnings are uploaded as cde-warnings.json whether or
 * not the run succeeds.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobKernelUtils;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.WithAdditionalRunnables;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeRunner;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeRunner;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeRunner;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeRunner;
import com.daltetra.dip.dataflow.exec.join.ContainerizedJoinExecutor;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeRunner;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeSingleOutputRunner;
import com.daltetra.dip.dataflow.exec.lsfolder.ListFolderContentsRecipeRunner;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeRunner;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeRunner;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeRunner;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeRunner;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeRunner;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeRunner;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipeRunner;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeRunner;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunner;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.PerJobLoggingAppender;
import com.daltetra.dip.dataflow.pipeline.AccessibilityGraph;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.io.DockerSimplePythonKernel;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.export.ExportRecipeRunner;
import com.daltetra.dip.recipes.merge_folder.MergeFolderRecipeRunner;
import com.daltetra.dip.recipes.shaker.ShakerRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeClient;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.impersonation.ImpersonationConfig;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.FixedTicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Holds only static members; the methods share state through the transaction t, JobContext and
 * Spring beans rather than through instance fields.
 */
public class ContainerizedDSSEngineMain {

    /**
     * Prefix of dip.properties keys whose remainder names another key to override; see
     * overrideDipPropertiesWithCDEKeys.
     */
    public static final String CDE_OVERRIDE_PREFIX = "dku.cde.override.";

    public static final int DEFAULT_PIPELINE_ACTIVITIES_PARALLELISM = 4;

    /**
     * Adds one PerJobLoggingAppender to the root logger and to the three Python kernel loggers.
     * Its layout copies the conversion pattern of the root logger's PatternLayout appenders. When
     * several exist, the last one enumerated wins; with none, the default pattern below is kept.
     */
    private static void setupJobLogging() {
        PerJobLoggingAppender appender = new PerJobLoggingAppender(false);

        String pattern = "%-4r [%t] %-5p %c %x - %m%n";
        Enumeration<Appender> enumeration = Logger.getRootLogger().getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Appender a = enumeration.nextElement();
            if (a.getLayout() != null && a.getLayout() instanceof PatternLayout) {
                PatternLayout pl = (PatternLayout) a.getLayout();
                pattern = pl.getConversionPattern();
            }
        }
        appender.setLayout(new PatternLayout(pattern));

        Logger.getRootLogger().addAppender(appender);

        // These loggers get the appender directly, because a logger whose additivity is off does
        // not pass events on to the root logger's appenders.
        LocalSimplePythonKernel.loggerNotAdditive.addAppender(appender);
        DockerSimplePythonKernel.loggerNotAdditive.addAppender(appender);
        KubernetesSimplePythonKernel.loggerNotAdditive.addAppender(appender);
    }

    /**
     * Exit status 0 means the activity ran; 1 means the context could not start or the run threw.
     * System.exit is called on every path, which ends the JVM even while non-daemon threads such
     * as pool workers are still alive.
     */
    public static void main(String[] args) {
        logger.info("Begin CDE run");

        AnnotationConfigApplicationContext appContext = null;

        // Init context
        try {
            appContext = initAppContext();
        } catch (IOException e) {
            // Exits before runActivity, so no error.json is uploaded for a setup failure.
            logger.error("Could not init CDE context", e);
            System.exit(1);
        }
        try {
            runActivity();
        } catch (Throwable t) {
            // Catches Throwable rather than just Exception, so errors such as OutOfMemoryError are
            // reported too.
            logger.error("Run failed", t);

            // Something went wrong during the run, send the error to the JEK
            SerializedError error = new SerializedError(t, true);
            // The error goes into the execution directory named by DKU_EXECUTION_ID, the same id
            // runActivity used to fetch its definition.
            String executionId = System.getenv("DKU_EXECUTION_ID");
            try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                RemoteRunFileExchangeClient rrfec = new RemoteRunFileExchangeClient(apiClient, "tintercom", executionId);
                rrfec.uploadSingleFile(new ByteArrayInputStream(JSON.prettyToBytesAsFile(error)),
                        "error.json", RemoteRunFileExchangeService.FileKind.EXECUTION_DIR, "error.json");
                logger.info("Error sent to JEK");
            } catch (Exception e) {
                // An upload failure is only logged, so the process still exits with status 1
                // below.
                logger.error("Failed to send error to JEK", e);
            }
            // appContext is non-null here because a failed init has already exited.
            appContext.close();
            System.exit(1);
        }
        appContext.close();
        logger.info("Finish CDE run");
        System.exit(0);
    }


    /**
     * Steps run in a fixed order: DIP_HOME is published as a system property before autoconfigure,
     * and the process type is set before logging and cluster selection are configured. Builtins
     * load before job logging and before the CLI setup that creates the Spring context. main owns
     * the returned context and closes it.
     */
    public static AnnotationConfigApplicationContext initAppContext() throws IOException {
        // If DIP_HOME is absent from the environment, System.setProperty throws
        // NullPointerException, which main's IOException handler does not catch.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.CDE);
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.CDE);
        ClusterSelector.setContext(MainLoggingConfigurator.ProcessType.CDE);

        // Prevent H2 from binding on *everything*
        System.setProperty("h2.bindAddress", "127.0.0.1");

        logger.info("CDE kernel starting, process: " + ManagementFactory.getRuntimeMXBean().getName());
        logger.info("CDE process Xmx set to: " + Runtime.getRuntime().maxMemory());

        CDEProcessUtils.setupFromEnvironmentVariables();

        BuiltinsLoader.load();

        // Runs before the Spring context is created, so the per-job appender captures log lines
        // from context creation onward.
        setupJobLogging();

        AnnotationConfigApplicationContext appContext = CLISetup.doCDESetup();
        return appContext;
    }


    /**
     * Runs the activity of the execution that DKU_EXECUTION_ID names. It needs the Spring context
     * from initAppContext, since it looks up beans through SpringUtils. Exceptions propagate to
     * main, but the finally block at the end still uploads whatever warnings the activity
     * collected.
     */
    public static void runActivity() throws Exception {
        logger.info("Classes loaded, starting server");

        MainLoggingConfigurator.configureLimits();

        HadoopSettings hadoopSettings = new ClusterSelector().selectGlobal(DSSAuthCtx.internalAdminAuth()).getHadoopSettings();
        hadoopSettings.kerberosLoginEnabled = false; // no! You're already logged in
        HadoopLoader.initializeSecurity(hadoopSettings, true, false);

        if (BuiltinsLoader.apachePoiAvailable()) {
            PoiUtils.initializePoi(); // heavy
        }

        JobKernelUtils.preloadStuffWithExpensiveInitsAfterServerIsReady(Lists.newArrayList());

        logger.info("Getting execution specs");
        String executionId = System.getenv("DKU_EXECUTION_ID");

        RemoteRunsRegistry.Execution execution;
        try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
            // Requests the definition for this execution id and the running product version; its
            // payload is JSON parsed into the engine definition below.
            execution = apiClient.getForm("/tintercom/containers/get-execution", RemoteRunsRegistry.Execution.class,
                    "executionId", executionId,
                    "version", DKUApp.getDSSVersion().product_version);
        }
        ContainerizedDSSEngineDef cdeDef = JSON.parse(execution.payload, ContainerizedDSSEngineDef.class);

        // Registered as the APITicketService singleton, so later bean lookups use the ticket and
        // auth context of this execution.
        FixedTicketService ticketService = new FixedTicketService(cdeDef.authCtx, CDEProcessUtils.getAPITicket(), "mother_api_ticket");
        SpringUtils.getInstance().registerSingletonBean(APITicketService.class, ticketService);

        // Download the local config
        File localConfigZipFile = ApplicationConfigurator.getFile(FlowJobUtils.LOCALCONFIG_ARCHIVE_NAME);
        // Any archive left from an earlier run is deleted first, so a failed download leaves no
        // stale file for the transaction below to open.
        if (localConfigZipFile.exists()) {
            DKUFileUtils.delete(localConfigZipFile);
        }
        try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient();
             InputStream is = apiClient.getFormToInputStream("/tintercom/containers/download-local-config", "executionId", executionId)) {
            FileUtils.copyInputStreamToFile(is, localConfigZipFile);
        }

        // Writes the execution's environment resource to remote-run-env-def.json in the working
        // directory.
        JSON.prettyToFile(execution.envResource, new File("remote-run-env-def.json"));
        SingleWriteTransactionTransactionService transactionService =
                SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        // t is the single write transaction for the rest of the run, opened over the downloaded
        // archive. Config reads and writes below attach it to their thread with
        // TransactionContext.attach and detach it in a finally block.
        RWTransaction t = transactionService.beginTheSingleTransactionOnArchive(localConfigZipFile, FlowJobUtils.LOCALCONFIG_FOLDER_NAME, cdeDef.authCtx);

        // Disable impersonation, the default container config for exporters and cgroups in this container
        GeneralSettingsDAO generalSettingsDAO = SpringUtils.getBean(GeneralSettingsDAO.class);
        // These changes are saved before dip.properties is rewritten. The impersonation resolver
        // reads them back later in this method, so it gets the new default ImpersonationConfig set
        // here.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        generalSettings.impersonation = new ImpersonationConfig();
        generalSettings.containerSettings.defaultExecutionConfigForExporters = null;
        generalSettings.cgroupSettings.enabled = false;
        generalSettingsDAO.save(generalSettings);
        overwriteDipPropertiesWithDownloadedConfig(t);

        // Get the properties of the processing container (if present)
        List<SimpleKeyValue> containerProperties = new ArrayList<>();
        // Looks for the execution config whose name equals the definition's containerConf;
        // StringUtils.equals also matches two nulls. Without a match, containerProperties stays
        // empty and each cde.pipeline setting below keeps its default.
        for (ContainerExecRuntimeConfig containerConfig : generalSettings.containerSettings.executionConfigs) {
            if (StringUtils.equals(cdeDef.containerConf, containerConfig.name)) {
                containerProperties = containerConfig.properties;
                break;
            }
        }

        logger.info("Starting heartbeat thread");
        // The failure limit and the delay come from dku.cde.heartbeat.maxFailures and
        // dku.cde.heartbeat.delayMS, defaulting to 6 and 10000 milliseconds.
        CDEHeartbeatThread thread = new CDEHeartbeatThread(
                DKUApp.getParams().getIntParam("dku.cde.heartbeat.maxFailures", 6),
                DKUApp.getParams().getIntParam("dku.cde.heartbeat.delayMS", 10_000)
        );

        // As a daemon, the heartbeat thread does not by itself keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        IBasicMeaningsService meaningService = SpringUtils.getBean(IBasicMeaningsService.class);
        meaningService.invalidateCache(); // force reload in the right transaction

        RegularPasswordEncryptionService symetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
        // Reinitialised only after the downloaded general settings have been saved into t.
        symetricCryptoService.reinit();
        TransactionContext.attach(t);
        try {
            ConnectionsDAO connectionsDAO = ConnectionsDAO.get();
            Map<String, DSSConnection> connections = connectionsDAO.list();

            // Tracks whether any connection was rewritten, so the list is written back only when
            // something changed.
            boolean changed = false;

            for (DSSConnection connection : connections.values()) {
                // Only SQL connections with a non-blank jarsDirectory are touched; every other
                // connection keeps its params.
                if (connection instanceof AbstractSQLConnection) {
                    AbstractSQLConnection.AbstractSQLParams params = ((AbstractSQLConnection) connection).getParams();
                    if (StringUtils.isNotBlank(params.jarsDirectory)) {
                        changed = true;
                        // The new path depends only on the old value: the same jarsDirectory
                        // always maps to /home/daltetra/drivers/jdbc-<32 hex chars of its MD5>.
                        String jarsDirectoryHash = DigestUtils.md5Hex(params.jarsDirectory.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        params.jarsDirectory = "/home/daltetra/drivers/jdbc-" + jarsDirectoryHash;
                    }
                }
            }

            if (changed) {
                logger.info("Write connection with updated jars directories");
                connectionsDAO.writeList(connections);
            }
        } finally {
            TransactionContext.detach(t);
        }

        RunnableSubgraph runnableSubgraph;

        // The definition decides the subgraph shape. A non-null pipeline yields a
        // CDEPipelineRunnableSubgraph wrapping a recipe activity; otherwise a plain
        // RecipeRunnableSubgraph is used. toNative then fills the activity from the definition.
        if (cdeDef.activityObj.pipeline != null) {
            runnableSubgraph = new CDEPipelineRunnableSubgraph(new JobActivity(new RecipeRunnableSubgraph(new FlowRecipe(null))));
        } else {
            // Single recipe activity
            runnableSubgraph = new RecipeRunnableSubgraph(new FlowRecipe(null));
        }

        // Build the activity and fill it from the definition
        JobActivity activityObj = new JobActivity(runnableSubgraph);

        TransactionContext.attach(t);
        try {
            // Attached so that any lookups toNative makes through ComputableFromRefService read
            // the downloaded config.
            cdeDef.activityObj.toNative(activityObj, SpringUtils.getBean(ComputableFromRefService.class));
        } finally {
            TransactionContext.detach(t);
        }

        activityObj.startTime = System.currentTimeMillis();

        // Schema auto-update is switched off on the job definition before the Job is built from
        // it.
        cdeDef.def.autoUpdateSchemaBeforeEachRecipeRun = false;

        Job jobObj = new Job(cdeDef.def, activityObj);

        // Register the job and the current activity in the JobContext
        JobContext.setJob(cdeDef.projectKey, cdeDef.jobId, jobObj);

        JobContext.setCurrentActivityInThread(activityObj);

        if (cdeDef.scenarioRun != null) {
            ScenarioRunContext scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);
            scenarioRunContext.setScenarioRun(cdeDef.scenarioRun);
        }

        // Sets the usage context only when the thread has none yet. runOneRecipe gives each
        // runnable thread its own context, built from the same ids.
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forCDE(cdeDef.authCtx, cdeDef.projectKey, cdeDef.jobId, activityObj.id()));
        ImpersonationResolverService impersonationResolverService = SpringUtils.getBean(ImpersonationResolverService.class);
        // Reads back the settings saved earlier, so impersonation resolves with the fresh
        // ImpersonationConfig set there.
        impersonationResolverService.setImpersonationConfig(generalSettingsDAO.getUnsafeAutoTXN().impersonation);

        // The LicenseStatusService bean must be a ContainerizedDSSLicenseStatusService, or this
        // cast throws ClassCastException. A definition without licensing status falls back to a
        // new default LicensingStatus.
        ContainerizedDSSLicenseStatusService licensingService = (ContainerizedDSSLicenseStatusService) SpringUtils.getBean(LicenseStatusService.class);
        licensingService.setLicensingStatus(cdeDef.licensingStatus != null ? cdeDef.licensingStatus : new LicenseStatusService.LicensingStatus());

        // The activity folder sits inside the current job folder under the activity's name;
        // virtualized datasets are stored beneath it.
        File activityFolder = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), cdeDef.activity);
        DKUFileUtils.mkdirs(activityFolder);

        logger.info("Start self-monitoring");
        // The monitor is closed when the run ends, normally or by exception, before the warnings
        // upload in the finally block runs.
        try (CDEResourceMonitor monitor = new CDEResourceMonitor(cdeDef, activityObj)) {
            if (activityObj.getSubgraph() instanceof CDEPipelineRunnableSubgraph) {
                CDEPipelineRunnableSubgraph pipelineRunnableSubgraph = (CDEPipelineRunnableSubgraph) activityObj.getSubgraph();
                TransactionContext.attach(t);
                try {
                    // Know the targets of the pipeline
                    Set<String> pipelineTargets = new HashSet<>();
                    // Targets are compared by full id, so a sub-activity output counts as final
                    // only if its full id matches one of the pipeline's targets.
                    for (FlowComputable target : pipelineRunnableSubgraph.getTargets()) {
                        pipelineTargets.add(target.getFullId());
                    }
                    logger.info("Pipeline targets are : " + String.join(", ", pipelineTargets));

                    DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
                    // Collect the virtualizable intermediary datasets of the pipeline
                    Set<Dataset> virtualizableDatasets = new HashSet<>();
                    for (JobActivity subActivityObj : pipelineRunnableSubgraph.getAllIncludedActivitiesWithRoot()) {
                        for (FlowComputable target : subActivityObj.getSubgraph().getTargets()) {
                            // An intermediate dataset is one produced by some sub-activity that is
                            // not a pipeline target; only those flagged virtualizable are
                            // replaced.
                            if (target instanceof FlowDataset && !pipelineTargets.contains(target.getFullId())) {
                                Dataset dataset = ((FlowDataset) target).getMandatoryUnsafe(datasetsDAO);
                                if (dataset.getFlowOptions().virtualizable) {
                                    virtualizableDatasets.add(dataset);
                                }
                            }
                        }
                    }

                    if (!virtualizableDatasets.isEmpty()) {
                        logger.info("Virtualize " + virtualizableDatasets.size() + " datasets");

                        // Defaults are lz4 compression, no verification on read and verification
                        // on write; the container properties below can change each one.
                        String virtualizedDatasetCompression = "lz4";
                        boolean skipVerifyOnRead = true;
                        boolean skipVerifyOnWrite = false;
                        try {
                            for (SimpleKeyValue prop : containerProperties) {
                                if ("cde.pipeline.virtualized.compression".equals(prop.key)) {
                                    virtualizedDatasetCompression = prop.value;
                                    logger.info("Using " + virtualizedDatasetCompression + " to compress virtualized datasets");
                                }
                                if ("cde.pipeline.virtualized.verificationOnRead".equals(prop.key)) {
                                    // The property says whether to verify, so its value is
                                    // inverted: verificationOnRead=true sets skipVerifyOnRead to
                                    // false.
                                    skipVerifyOnRead = !Boolean.parseBoolean(prop.value);
                                    logger.info("Verifying data of virtualized datasets upon read : " + prop.value);
                                }
                                if ("cde.pipeline.virtualized.verificationOnWrite".equals(prop.key)) {
                                    skipVerifyOnWrite = !Boolean.parseBoolean(prop.value);
                                    logger.info("Verifying data of virtualized datasets upon write : " + prop.value);
                                }
                            }
                        } catch (Exception e) {
                            // If reading the properties throws, values read before the failure are
                            // kept and the rest stay at their defaults.
                            logger.warn("Unable to get desired compression for virtualized datasets from container config properties", e);
                        }

                        ConnectionsDAO connectionsDAO = ConnectionsDAO.get();
                        Map<String, DSSConnection> connections = connectionsDAO.list();

                        // A filesystem connection rooted at the activity folder's
                        // virtualized-datasets directory is added to the connection list inside t,
                        // so the replacement datasets below can point at it.
                        FsConnection virtualizedDatasetsConnection = new FsConnection();
                        virtualizedDatasetsConnection.name = "@virtual(job-tmp):na"; // no name, virtual
                        virtualizedDatasetsConnection.params.root = new File(activityFolder, "virtualized-datasets").getAbsolutePath();
                        connections.put(virtualizedDatasetsConnection.name, virtualizedDatasetsConnection);
                        connectionsDAO.writeList(connections);

                        // Replace each virtualizable dataset by a Filesystem dataset in the activity folder
                        for (Dataset dataset : virtualizableDatasets) {
                            // Each replacement keeps the original's full name, project, schema and
                            // partitioning, but is a managed Filesystem dataset in CSV format
                            // saved into t. For example, dataset d of project P is stored at
                            // <activityFolder>/virtualized-datasets/P/d.
                            Dataset outputDataset = new Dataset();
                            outputDataset.setFullName(dataset.getFullName());
                            outputDataset.getModel().name = dataset.getName();
                            outputDataset.getModel().projectKey = dataset.getProjectKey();
                            outputDataset.setManaged(true);
                            outputDataset.setType("Filesystem");
                            FilesystemDatasetConfig config = new FilesystemDatasetConfig();
                            config.connection = virtualizedDatasetsConnection.name;
                            config.path = new File(
                                    new File(
                                            new File(activityFolder, "virtualized-datasets"),
                                            outputDataset.getProjectKey()
                                    ),
                                    outputDataset.getName()
                            ).getAbsolutePath();
                            outputDataset.setParams(config);
                            ManagedDatasetsHelper.setStandardCSVExcel(outputDataset);
                            // The compression and verification flags are set on the CSV format
                            // params created by setStandardCSVExcel, so that call must come first.
                            outputDataset.getFormatParamsAs(CSVFormatConfig.class).compress = virtualizedDatasetCompression;
                            outputDataset.getFormatParamsAs(CSVFormatConfig.class).skipVerifyOnRead = skipVerifyOnRead;
                            outputDataset.getFormatParamsAs(CSVFormatConfig.class).skipVerifyOnWrite = skipVerifyOnWrite;
                            outputDataset.setSchema(dataset.getSchema());
                            outputDataset.setPartitioningScheme(dataset.getPartitioningSchema());
                            datasetsDAO.save(outputDataset.serialize());
                        }
                    }
                } finally {
                    TransactionContext.detach(t);
                }


                // Sub-activities, root included, in depth-first order. The list shrinks as
                // activities are submitted; whatever is left at the end was never started.
                List<JobActivity> orderedActivities = new AccessibilityGraph(pipelineRunnableSubgraph.getAllIncludedActivitiesWithRoot()).orderDepthFirst();

                // These three lists are written from pool threads, hence synchronizedList.
                // runningActivities and orderedActivities are touched only by this thread.
                List<JobActivity> doneActivities = Collections.synchronizedList(new ArrayList<>());
                List<Future<?>> runningActivities = new ArrayList<>();
                List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
                List<WarningsContext> warnings = Collections.synchronizedList(new ArrayList<>());

                // The default of 4 is replaced by a positive cde.pipeline.activityParallelism
                // value. A zero or negative value, or a non-integer that makes parseInt throw
                // NumberFormatException, is logged and the default kept. For example, "8" gives
                // eight pool threads and "0" gives four.
                int runParallelism = 4;
                try {
                    for (SimpleKeyValue prop : containerProperties) {
                        if ("cde.pipeline.activityParallelism".equals(prop.key)) {
                            int desiredParallelism = Integer.parseInt(prop.value);
                            if (desiredParallelism > 0) {
                                runParallelism = desiredParallelism;
                            } else {
                                throw new Exception("Invalid parallelism value : " + desiredParallelism);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Unable to get desired parallelism from container config properties, using default", e);
                }
                logger.info("Running up to " + runParallelism + " activities of the pipeline in parallel");

                ExecutorService executorService = Executors.newFixedThreadPool(runParallelism);
                while (!orderedActivities.isEmpty()) {
                    List<JobActivity> started = new ArrayList<>();
                    for (JobActivity subActivityObj : orderedActivities) {
                        // An activity is ready when every dependency is in doneActivities. A
                        // failed activity is never added there, so nothing that depends on it ever
                        // starts.
                        if (subActivityObj.dependencies.isEmpty() || subActivityObj.dependencies.stream().allMatch(d -> doneActivities.contains(d))) {
                            started.add(subActivityObj);
                        }
                    }
                    // Every ready activity is submitted at once; the fixed pool runs at most
                    // runParallelism of them and queues the rest.
                    for (JobActivity subActivityObj : started) {
                        orderedActivities.remove(subActivityObj);

                        Future<?> future = executorService.submit(() -> {
                            try {
                                runOneRecipe(cdeDef.authCtx, cdeDef.projectKey, cdeDef.jobId, cdeDef.extraDef, subActivityObj, t);
                                doneActivities.add(subActivityObj);
                            } catch (Throwable e) {
                                // Any Throwable is recorded. One that is not an Exception is
                                // wrapped so the pipeline still reports the activity as failed.
                                failures.add(e instanceof Exception ? (Exception) e : new Exception(e));
                            }

                            // Warnings are collected whether the recipe succeeded or failed.
                            warnings.add(subActivityObj.warnContext);
                        });

                        runningActivities.add(future);
                    }

                    // Nothing running and nothing ready means the remaining activities wait on a
                    // failed or unmet dependency; the loop stops and the checks below report it.
                    if (runningActivities.isEmpty()) {
                        logger.warn("No activity left can be started");
                        break;
                    }

                    // Wait for at least one run to finish before starting again
                    int futureCount = runningActivities.size();
                    while (runningActivities.size() == futureCount) {
                        List<Future<?>> done = runningActivities.stream().filter(Future::isDone).toList();
                        done.stream().forEach(runningActivities::remove);
                        if (done.isEmpty()) {
                            // Nothing finished yet, wait before polling again
                            Thread.sleep(100);
                        }
                    }
                }
                // The loop can end while futures from the last rounds are still running, so
                // shutdown plus awaitTermination waits for them before warnings and failures are
                // read.
                executorService.shutdown();
                executorService.awaitTermination(10, TimeUnit.DAYS);

                // Gather all warnings into the CDE activity
                for (WarningsContext warning : warnings) {
                    // Merged only after the pool has stopped, so the root activity's warnings
                    // include those of every sub-activity that recorded any.
                    activityObj.warnContext.merge(warning.getOutput());
                }

                if (!failures.isEmpty()) {
                    logger.error("Pipeline has " + failures.size() + " failed activities");
                    failures.stream().forEach(e -> logger.error("Activity failed", e));
                    // Every failure is logged, but only the first one recorded, in completion
                    // order, is rethrown to main.
                    throw failures.get(0);
                }
                // Reached only when nothing failed; leftovers then mean some activity's
                // dependencies were never all met.
                if (!orderedActivities.isEmpty()) {
                    throw new Exception("Unable to run all activities, " + orderedActivities.size() + " left");
                }
            } else {
                // A single recipe activity runs on the calling thread, with no pool.
                runOneRecipe(cdeDef.authCtx, cdeDef.projectKey, cdeDef.jobId, cdeDef.extraDef, activityObj, t);
            }
        } finally {
            // Send warnings to the JEK
            try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                // Uploads the root activity's warnings to the execution directory. An upload
                // failure is only logged, so it cannot replace the run's own exception.
                RemoteRunFileExchangeClient rrfec = new RemoteRunFileExchangeClient(apiClient, "tintercom", executionId);
                rrfec.uploadSingleFile(new ByteArrayInputStream(JSON.prettyToBytesAsFile(activityObj.warnContext.getOutput())),
                        "cde-warnings.json", RemoteRunFileExchangeService.FileKind.EXECUTION_DIR, "cde-warnings.json");
                logger.info("Warnings sent to JEK");
            } catch (Exception e) {
                logger.warn("Failed to send warnings to JEK", e);
            }
        }
    }

    /**
     * Maps the activity's recipe type to a runner, then, with t attached, wires and initialises
     * the runner and runs its FlowRunnables through a CDEActivityThreadsRunner. The subgraph must
     * be a RecipeRunnableSubgraph, or the cast below throws ClassCastException. For pipelines this
     * is called on pool threads, so each call attaches t itself.
     */
    private static void runOneRecipe(AuthCtx authCtx, String projectKey, String jobId, Map<String, JsonObject> cdeExtraDef, JobActivity activityObj, TransactionRef t) throws Exception {
        RecipeRunner runner;

        logger.info("Run recipe");
        // We only execute CDE-compatible recipes
        String recipeType = ((RecipeRunnableSubgraph) activityObj.getSubgraph()).getRecipe().getType();

        switch (recipeType) {
            case "sampling":
                runner = new SamplingRecipeRunner(activityObj);
                break;
            case "sync":
                runner = new SyncRecipeRunner(activityObj);
                break;
            case "shaker":
                runner = new ShakerRecipeRunner(activityObj);
                break;
            case "topn":
                runner = new TopNRecipeRunner(activityObj);
                break;
            case "split":
                runner = new SplitRecipeRunner(activityObj);
                break;
            case "pivot":
                runner = new PivotRecipeRunner(activityObj);
                break;
            case "list_folder_contents":
                runner = new ListFolderContentsRecipeRunner(activityObj);
                break;
            case "merge_folder":
                runner = new MergeFolderRecipeRunner(activityObj);
                break;
            case "join":
                // For join, the extra definition stored under this activity's id may carry a role.
                // With a role, a single-output runner is built for it; otherwise the regular join
                // runner is used.
                ContainerizedJoinExecutor.ContainerizedJoinExtraDef extraDef = JSON.parse(cdeExtraDef.get(activityObj.id()), ContainerizedJoinExecutor.ContainerizedJoinExtraDef.class);
                if (extraDef != null && extraDef.role != null) {
                    runner = new JoinRecipeSingleOutputRunner(activityObj, extraDef.role);
                } else {
                    runner = new JoinRecipeRunner(activityObj);
                }
                break;
            case "grouping":
                runner = new GroupingRecipeRunner(activityObj);
                break;
            case "extract_failed_rows":
                runner = new ExtractFailedRowsRecipeRunner(activityObj);
                break;
            case "upsert":
                runner = new UpsertRecipeRunner(activityObj);
                break;
            case "distinct":
                runner = DistinctRecipeMeta.META.buildRunner(activityObj);
                break;
            case "sort":
                runner = new SortRecipeRunner(activityObj);
                break;
            case "window":
                runner = new WindowRecipeRunner(activityObj);
                break;
            case "vstack":
                runner = new VStackRecipeRunner(activityObj);
                break;
            case "geojoin":
                runner = new GeoJoinRecipeRunner(activityObj);
                break;
            case "fuzzyjoin":
                runner = new FuzzyJoinRecipeRunner(activityObj);
                break;
            case "export":
                runner = new ExportRecipeRunner(activityObj);
                break;
            default:
                // Any type not listed fails the activity before the transaction is attached.
                throw new Exception("Recipe type can't run in container: " + recipeType);
        }

        TransactionContext.attach(t);
        try {
            // Each runner built above must implement ContainerizedDSSEngineAble, or the cast after
            // autowiring throws ClassCastException.
            SpringUtils.getInstance().autowire(runner);

            ((ContainerizedDSSEngineAble) runner).setIsRunningInContainer();

            // Runners with a payload receive the recipe's stored payload, or null when
            // getPayloadOrNull finds none.
            if (runner instanceof RecipeRunnerWithPayload) {
                RecipesDAO dao = SpringUtils.getBean(RecipesDAO.class);
                RecipeRunnableSubgraph rsubgraph = (RecipeRunnableSubgraph) activityObj.getSubgraph();
                FlowRecipe recipe = rsubgraph.getRecipe();
                ((RecipeRunnerWithPayload) runner).setPayload(dao.getPayloadOrNull(recipe.getProjectKey(), recipe.getName()));
            }

            // Runnables are gathered only after init: the additional ones first, then the runner
            // itself if it is a FlowRunnable. A runner that is neither yields an empty list.
            runner.init();
            List<FlowRunnable> runnables = Lists.newArrayList();
            if (runner instanceof WithAdditionalRunnables) {
                runnables.addAll(((WithAdditionalRunnables) runner).getRunnables());
            }
            if (runner instanceof FlowRunnable) {
                runnables.add((FlowRunnable) runner);
            }
            CDEActivityThreadsRunner arunner = new CDEActivityThreadsRunner();
            for (FlowRunnable runnable : runnables) {
                logger.info("Prepare thread for " + runnable);
                ActivityRunner.FlowRunnableThread flowRunnableThread = new ActivityRunner.FlowRunnableThread(t, runnable, activityObj);
                // Each thread gets its own usage context, built from the same ids as the one set
                // in runActivity.
                flowRunnableThread.setComputeResourceUsageContext(ComputeResourceUsageContext.forCDE(authCtx, projectKey, jobId, activityObj.id()));
                arunner.addRunnableThreads(flowRunnableThread);
            }
            // The holder is registered before run starts the threads.
            CDEActivityThreadsRunner.setCurrentActivityRunnableThreadsHolder(arunner);
            arunner.run();
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Reads dip.properties from the downloaded archive through t, applies the override keys, and
     * writes the result over the base folder's config/dip.properties. Properties.load drops the
     * archive file's comments, and store adds its own date comment line, in hash-table key order.
     */
    private static void overwriteDipPropertiesWithDownloadedConfig(RWTransaction t) throws IOException {
        TransactionContext.attach(t);
        try (InputStream is = t.readStream("dip.properties");
             OutputStream os = Files.newOutputStream(Paths.get(ApplicationConfigurator.getBaseFolder() + "/config/dip.properties"))) {
            Map<String, String> properties = overrideDipPropertiesWithCDEKeys(is);
            logger.info("Overriding dip.properties from downloaded local config");
            // Properties.store escapes keys and values and flushes before returning. Only os is
            // closed by the try.
            Properties output = new Properties();
            output.putAll(properties);
            output.store(os, null);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Returns every key of the stream with overrides applied: a key dku.cde.override.X sets X to
     * its value, replacing any existing X. For example, a=1 with dku.cde.override.a=2 gives a=2,
     * and the prefixed key stays in the result too. replace removes every occurrence of the prefix
     * in the key, not just the leading one.
     */
    static Map<String, String> overrideDipPropertiesWithCDEKeys(InputStream is) throws IOException {
        Properties config = new Properties();
        config.load(is);
        Map<String, String> properties = new HashMap<>(Maps.fromProperties(config));
        Map<String, String> overridenProperties = new HashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().startsWith(CDE_OVERRIDE_PREFIX)) {
                String keyToOverride = entry.getKey().replace(CDE_OVERRIDE_PREFIX, "");
                logger.info(String.format("Will override dip.properties '%s' with '%s'", keyToOverride, entry.getValue()));
                overridenProperties.put(keyToOverride, entry.getValue());
            }
        }
        // Overrides are collected first and applied after the loop, so the map is not changed
        // while it is iterated, and an override wins whatever order the keys came in.
        properties.putAll(overridenProperties);
        return properties;
    }

    /**
     * Declared last, but static fields are initialised before any static method of the class runs.
     */
    private final static Logger logger = Logger.getLogger("dku.cde");
}
