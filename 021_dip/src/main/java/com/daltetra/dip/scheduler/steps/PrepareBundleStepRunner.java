/*
 * Runs the scenario step that exports a project bundle and can then publish it to a deployer. META
 * registers the step type, builds a runner around the stored params and derives a display name and
 * id. The run method resolves the bundle id, starts the export and waits for it, then records a
 * MadeBundle report item. Only after that export succeeds does run call publishOnDeployer, which
 * sends the exported zip to a local or remote deployer and records its own PublishedBundle item,
 * so export and publishing each get a separate outcome in the job database.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.ProjectBundleExporter;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PrepareBundleStepRunner implements StepRunner {

    /**
     * Step configuration read from the stored step through getParamsAs. A blank bundleId makes run
     * fall back to "<projectKey>-bundle". A non-blank targetVariable receives the final bundle id.
     * A blank publishedProjectKey makes publishing target the design project key.
     */
    public static class PrepareBundleStepParams implements StepParams {
        public String bundleId;
        public boolean transmogrify;
        public String targetVariable;

        public String publishedProjectKey;
        public boolean publishOnDeployer;
    }

    /**
     * Registers this runner under the type "prepare_bundle"; each method reads the params again
     * from the Step it is given, not from a runner instance.
     */
    public static final StepMeta META = new StepMeta() {

        @Override
        public String getType() {
            return "prepare_bundle";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return PrepareBundleStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PrepareBundleStepRunner(scenario, step, step.<PrepareBundleStepParams>getParamsAs(PrepareBundleStepParams.class));
        }

        // Shows "Make bundle" alone when bundleId is blank, otherwise the raw configured id
        // without substitution, e.g. "Make bundle for ${release}".
        @Override
        public String buildName(Step step) {
            PrepareBundleStepParams params = step.<PrepareBundleStepParams>getParamsAs(PrepareBundleStepParams.class);
            String name = "Make bundle";
            if (StringUtils.isNotBlank(params.bundleId)) {
                name += " for " + params.bundleId;
            }
            return name;
        }

        // Also built from the raw configured bundleId, before any variable substitution or
        // transmogrify pass.
        @Override
        public String buildId(Step step) {
            PrepareBundleStepParams params = step.<PrepareBundleStepParams>getParamsAs(PrepareBundleStepParams.class);
            return "bundle " + params.bundleId;
        }

        // Leaves the step unchanged before save; the params hold only plain strings and flags.
        @Override
        public void prepareForSave(AuthCtx authCtx, Step step, PasswordEncryptionService cryptoService,
                GeneralSettingsDAO.SecuritySettings security) {
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                                                                       PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };
    /**
     * The constructor stores only these three values and does not set the autowired services
     * below, so run and publishOnDeployer depend on those services being injected after
     * construction.
     */
    private final PrepareBundleStepParams params;
    private final Step step;
    private final Scenario scenario;

    @Autowired
    private DesignBundlesService bundlesServices;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;

    public PrepareBundleStepRunner(Scenario scenario, Step step, PrepareBundleStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Publishes the zip that the export wrote for designProjectKey and bundleId. The report item
     * gets a start time, then an end time with SUCCESS or FAILED, and the finally block registers
     * it in the job database, so a failed publish is recorded before the exception propagates out
     * of run.
     */
    private void publishOnDeployer(String designProjectKey, String bundleId, StepRun stepRun) throws IOException, UnauthorizedException {
        // Example: design project SALES with a blank publishedProjectKey publishes into SALES;
        // with publishedProjectKey SALES_PROD it publishes into SALES_PROD, while the zip is still
        // looked up under SALES.
        String publishedProjectKey = StringUtils.isBlank(params.publishedProjectKey) ? designProjectKey : params.publishedProjectKey;

        ReportTargetItem.BundleItem bundleTargetItem = new ReportTargetItem.BundleItem(publishedProjectKey, bundleId);
        ReportItem.PublishedBundle publishedItem = new ReportItem.PublishedBundle(bundleTargetItem).withBundleId(bundleId);
        publishedItem.withStart(DateTime.now().getMillis());
        try {
            logger.info("Publishing new bundle on Deployer");

            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();

            // The zip location is built from the design project key and bundle id, e.g. SALES and
            // v3 give the segments prepared_bundles, SALES, v3 and the file name
            // dss-bundle-SALES-v3.zip.
            File bundleFile = ApplicationConfigurator.getFile("prepared_bundles", designProjectKey, bundleId, String.format("dss-bundle-%s-%s.zip", designProjectKey, bundleId));
            PublishedPackageInfo bundleInfo = null;
            AuthCtx user = stepRun.getScenarioRun().getRunAsUser();

            // The deployer mode selects the transport. DISABLED throws, and so does any mode not
            // listed. LOCAL streams the file to the in-process service as the scenario's run-as
            // user. REMOTE uploads it through a client opened for that same user.
            // Try-with-resources closes the stream or client even on failure.
            switch(ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                try (InputStream is = new FileInputStream(bundleFile)) {
                    final PublishedProjectsService publishedProjectsService = SpringUtils.getBean(PublishedProjectsService.class);
                    bundleInfo = publishedProjectsService.publishBundleFromStream_NT_Check(user, publishedProjectKey, is);
                }
                break;
            case REMOTE:
                try (ProjectDeployerClientProxyUser client = new ProjectDeployerClientProxyUser(ref,
                        stepRun.getScenarioRun().getRunAsUser())) {
                    bundleInfo = client.publishBundle(publishedProjectKey, bundleFile);
                }
                break;
            default:
                throw ErrorContext.iaef("Invalid mode for Project Deployer: %s", ref.mode);
            }

            // also add it to the list of previously published bundles on the Studio side
            bundlesServices.writePublishedBundleState(bundleInfo, designProjectKey, publishedProjectKey, bundleId, user);

            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            logger.info("Done publishing on Deployer");
        } catch (Throwable ex) {
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Registered against the design project key and bundle id, even when publishing goes
            // to another project key.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(designProjectKey, bundleId), null, null, stepRun.getScenarioRun(), stepRun, publishedItem);
        }
    }

    /**
     * Builds the bundle and reports it. If the export throws, the exception leaves run after the
     * MadeBundle item is recorded, so publishing never starts. The StepDone item passed in is not
     * changed here.
     */
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        logger.info("Start step " + step.name);
        
        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();

        String bundleId = params.bundleId;
        // Example: a blank bundleId in project SALES gives SALES-bundle, and that default skips
        // substitution. A configured ${release}-nightly with release=42 becomes 42-nightly. A
        // placeholder with no matching variable is left as written.
        if (StringUtils.isBlank(bundleId)) {
            bundleId = projectKey + "-bundle";
        } else {
            VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
            StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
            logger.info("Raw bundle id " + bundleId);
            bundleId = substitutor.replace(bundleId);
            logger.info("Replaced bundle id " + bundleId);
        }
        // The transmogrifier is first given the ids of this project's bundles that are in BUILT
        // state, then applied to the resolved id. Only ExportedBundleSummary entries are counted.
        if (params.transmogrify) {
            StringTransmogrifier transmogrifier = new StringTransmogrifier("");
            for (CommonBundleUtils.BundleInfoBase b : bundlesServices.listAvailable(projectKey).bundles) {
                if (b instanceof CommonBundleUtils.ExportedBundleSummary e && e.state == CommonBundleUtils.BundleState.BUILT) {
                    transmogrifier.addAlreadyTransmogrified(b.bundleId);
                }
            }
            bundleId = transmogrifier.transmogrify(bundleId);
            logger.info("Transmogrified bundle id " + bundleId);
        }

        // From here on the id is fixed: the same value serves the report target, the export, the
        // target variable and publishing.
        ReportTargetItem.BundleItem bundleTargetItem = new ReportTargetItem.BundleItem(projectKey, bundleId);
        ReportItem.MadeBundle bundleItem = new ReportItem.MadeBundle(bundleTargetItem).withBundleId(bundleId);
        bundleItem.withStart(DateTime.now().getMillis());
        try {
            FutureResponse<ProjectBundleExporter.BundleExportReport> fr;
            // Only the start of the export runs inside the read transaction. Try-with-resources
            // closes the transaction before any waiting, so a long export does not keep it open.
            try (Transaction t = transactionService.beginRead()) {
                fr = bundlesServices.startExportBundle_NT(projectKey, bundleId, DKUApp.getInstallId(), DKUApp.getNodeId(), ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl,
                        new ExportedProject.ExportUserInfo(), true, stepRun.getScenarioRun().getRunAsUser());
            }
            // When the first response carries no result, this blocks until the final response of
            // the job with that id.
            if (!fr.hasResult) {
                fr = futureService.waitForFinalResponse(fr.jobId);
            }
            if (fr.result != null) {
                logger.info("Bundle report : " + fr.result);
            }
            // If we get here, the export succeeded
            bundleItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            // Stores the final id, after substitution and any transmogrify pass, in the scenario
            // run's variables under the configured name. This is skipped when targetVariable is
            // blank.
            if (StringUtils.isNotBlank(params.targetVariable)) {
                logger.info("Setting variable " + params.targetVariable + " to new bundle id: " + bundleId);
                stepRun.getScenarioRun().getVariables().addProperty(params.targetVariable, bundleId);
            }
        } catch (Throwable ex) {
            // Catching Throwable marks the item FAILED for any error, including errors that are
            // not Exceptions, and rethrows the error unchanged.
            bundleItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Runs on success and on failure, so every attempted export leaves one event keyed by
            // project key and bundle id.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, bundleId), null, null, stepRun.getScenarioRun(), stepRun, bundleItem);
        }
        // Done outside of the try, so that a publishing failure does not mark the bundle itself as failed
        if (params.publishOnDeployer && bundleItem.outcome == ReportItem.Outcome.SUCCESS) {
            publishOnDeployer(projectKey, bundleId, stepRun);
        }
        logger.info("Done step " + step.name);
    }

    /**
     * Static logger shared by all runners of this type, under its own category.
     */
    private static Logger logger = DKULogger.getLogger("dip.scenario.prepare_bundle");
}
