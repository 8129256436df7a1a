/*
 * Rebuilds one or more Python code environments from their specs for the CDE image build, running
 * each rebuild as a task on a fixed-size thread pool. The command reads the required
 * comma-separated env names and an optional thread count, then builds a Spring context with mostly
 * no-op services to obtain a DesignNodeCodeEnvsService. Every task shares that service, the auth
 * context and the update settings. Any failed rebuild halts the whole JVM with status 1, so a
 * normal return of 0 means every submitted rebuild reported no error.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.DSSCodeEnvSettingsProvider;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.codestudio.template.NoOpCodeStudioTemplatesService;
import com.daltetra.dip.dataflow.cde.NoopCDEImageBuilderService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.NoopFutureKernelsManager;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.imagerebuild.ImageBuildTaskQueueService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.FakePermissionsService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.NoopJupyterService;
import com.daltetra.dip.server.services.NoopPubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class BuildCDEPluginCodeEnv extends CLICommand {

    /**
     * Each task appends the env name to this prefix, so a log line reads like "Failed to rebuild
     * code-env myenv".
     */
    public static final String ERROR_CDE_REBUILD_CODE_ENV = "Failed to rebuild code-env";

    @Override
    public String usageString() {
        return "__build_cde_plugin_code_env -names <name1>,<name2>,<name3>";
    }

    @Override
    public String description() {
        return "Build a code-env. Specific for CDE image build, no other usage expected";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        // "names" is required, so parsing rejects a command line without it; "threads" is optional
        // and reads as null when absent.
        options.addOption(Option.builder("names").longOpt("names").hasArg().required().type(String.class).build());
        options.addOption(Option.builder("threads").longOpt("threads").hasArg().type(String.class).build());
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "__build_cde_plugin_code_env", true);
        String names = cmdLine.getParsedOptionValue("names");
        String threadCount = cmdLine.getParsedOptionValue("threads");

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);

        DesignNodeCodeEnvsService service = getDesignNodeCodeEnvsService();
        CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();
        // Forces a full rebuild, even when the existing env already matches its spec.
        updateSettings.forceRebuildEnv = true;
        DSSAuthCtx authCtx = DSSAuthCtx.newNone();
        CodeEnvModel.EnvLang envLang = CodeEnvModel.EnvLang.PYTHON;
        int tCount;
        if (StringUtils.isNotBlank(threadCount)) {
            // A non-numeric value throws NumberFormatException here, and zero or a negative count
            // makes newFixedThreadPool throw IllegalArgumentException.
            tCount = Integer.parseInt(threadCount);
            logger.info("Thread count is overridden: " + tCount);
        } else {
            // With 8 processors this gives 7 threads; with 1 processor, 1 - 1 = 0 is raised to 1.
            tCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 1); // at least 1-core for ourselves
            logger.info("Thread count is computed: " + tCount);
        }
        ExecutorService es = Executors.newFixedThreadPool(tCount);
        // String.split drops trailing empty strings, so "a,b," yields two names, but "a,,b" yields
        // an empty middle name that is still submitted.
        for(String name: names.split(",")) {
            logger.info("Updating packages of " + name + " of type " + envLang);
            es.submit(() -> {
                String error = ERROR_CDE_REBUILD_CODE_ENV + " " + name;
                try {
                    // Each task gets its own SmartLogTailBuilder, so concurrent rebuilds do not
                    // write into one shared tail.
                    EnvUpdateResult ret = service.updateEnvAccordingToSpec(authCtx, envLang, name, updateSettings,
                            null, new DKUtils.SmartLogTailBuilder(), true, true);
                    if(ret.messages.error) {
                        logger.error(error + "\n" + ret.messages.report());
                        // halt stops the JVM at once without running shutdown hooks, abandoning
                        // the other running and queued rebuilds.
                        Runtime.getRuntime().halt(1);
                    }
                } catch (Throwable t) {
                    // The returned Future is discarded, so an exception not caught here would be
                    // stored in it and never seen. Catching Throwable turns every failure into a
                    // logged error and an exit status of 1.
                    logger.error(error, t);
                    Runtime.getRuntime().halt(1);
                }
            });
        }

        // shutdown only stops new submissions; tasks already queued still run before termination.
        es.shutdown();
        // If the rebuilds have not all finished within 3 hours, the command fails with this
        // exception while the pool threads are left running.
        if(!es.awaitTermination(3, TimeUnit.HOURS)) {
            throw new RuntimeException("Code env executor has terminated in a timeout!!");
        }
        return 0;
    }

    /**
     * Package-private rather than private so tests can replace the Spring setup and supply their
     * own service.
     */
    @VisibleForTesting
    DesignNodeCodeEnvsService getDesignNodeCodeEnvsService() {
        // This heavyweight setup is necessary to provide services with no-op implementations that are unused during the build
        // Changes in the DesignNodeCodeEnvsService chain might need some NoOps update
        AnnotationConfigApplicationContext appContext = CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        // additional services specific for cde img build (noop)
        appContext.register(NoopImpersonationResolverService.class);
        appContext.register(DSSCodeEnvSettingsProvider.class);
        appContext.register(NoopCDEImageBuilderService.class);
        appContext.register(NoopPubSubService.class);
        appContext.register(FakePermissionsService.class);
        appContext.register(RegularPluginsRegistryService.class);
        appContext.register(NoopJupyterService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(FutureService.class);
        appContext.register(NoopFutureKernelsManager.class);

        // additional services specific for cde img build (actual implementation)
        appContext.register(ImageBuildTaskQueueService.class);
        appContext.register(CodeEnvImageBuildService.class);

        // additional services to retrieve the code-env
        appContext.register(DesignNodeCodeEnvsAccessService.class);
        appContext.register(AvailablePythonInterpretersService.class);
        appContext.register(NoOpCodeStudioTemplatesService.class);
        appContext.register(DesignNodeCodeEnvsService.class);
        // The service is fetched through SpringUtils after every class it depends on has been
        // registered on the context above.
        return SpringUtils.getBean(DesignNodeCodeEnvsService.class);
    }

    /**
     * One static logger, shared by all rebuild tasks across the pool threads.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.internalcmd.codeenv");
}
