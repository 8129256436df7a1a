/*
 * Builds a package for one API service of the project and can then publish it as a version to an
 * API deployer. META registers the step type and builds runners from the stored params. The run
 * method checks and loads the service, resolves the package id, creates the package directory,
 * starts generation and waits for it, and records a MadeLambdaPackage item. Only after packaging
 * succeeds does run call publishOnDeployer, which sends the generated zip and records its own
 * PublishedLambdaService item. This runner also sets the outcome on the StepDone item it receives.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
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
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PrepareLambdaPackageStepRunner implements StepRunner {

    /**
     * serviceId is required. A blank packageId becomes an empty string before substitution. A
     * blank publishedServiceId makes publishing target serviceId. A non-blank targetVariable
     * receives the final package id.
     */
    public static class PrepareLambdaPackageStepParams implements StepParams {
        public String serviceId;
        public String packageId;
        public boolean transmogrify;
        public String targetVariable;
        public boolean publishToAPIDeployer;
        public String publishedServiceId;
    }

    /**
     * Registered under the type "prepare_lambda_package". Name and id come from serviceId, not
     * packageId, e.g. "Make package for scoring" and "package scoring".
     */
    public static final StepMeta META = new StepMeta() {

        @Override
        public String getType() {
            return "prepare_lambda_package";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return PrepareLambdaPackageStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PrepareLambdaPackageStepRunner(scenario, step, step.<PrepareLambdaPackageStepParams>getParamsAs(PrepareLambdaPackageStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            PrepareLambdaPackageStepParams params = step.<PrepareLambdaPackageStepParams>getParamsAs(PrepareLambdaPackageStepParams.class);
            String name = "Make package";
            if (StringUtils.isNotBlank(params.serviceId)) {
                name += " for " + params.serviceId;
            }
            return name;
        }

        @Override
        public String buildId(Step step) {
            PrepareLambdaPackageStepParams params = step.<PrepareLambdaPackageStepParams>getParamsAs(PrepareLambdaPackageStepParams.class);
            return "package " + params.serviceId;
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
    private final PrepareLambdaPackageStepParams params;
    private final Step step;
    private final Scenario scenario;

    @Autowired
    private PackagesMgmtServiceImpl packagesMgmtService;
    @Autowired
    private PackagesService packagesService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private LambdaServicesDAO lambdaServicesDAO;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;

    public PrepareLambdaPackageStepRunner(Scenario scenario, Step step, PrepareLambdaPackageStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Publishes the package generated by run as a new version of a deployer service. The report
     * target has a null project key and only the published service id. The finally block registers
     * the event against the project key and the source service id.
     */
    private void publishOnDeployer(String serviceId, String packageId, String projectKey, StepRun stepRun) throws IOException, UnauthorizedException {
        // Example: service scoring with a blank publishedServiceId publishes to scoring. With
        // publishedServiceId scoring-prod it publishes to scoring-prod, but the zip is still read
        // from the scoring directory.
        String pSvcId = StringUtils.isNotBlank(params.publishedServiceId) ? params.publishedServiceId : serviceId;
        ReportTargetItem.LambdaServiceItem lambdaSvcTargetItem = new ReportTargetItem.LambdaServiceItem(null, pSvcId);
        ReportItem.PublishedLambdaService publishedItem = new ReportItem.PublishedLambdaService(lambdaSvcTargetItem).withPackageId(packageId);
        publishedItem.withStart(DateTime.now().getMillis());
        try {
            logger.info("Publishing new version on Deployer");

            // The zip path comes from the project key, source service id and package id, e.g.
            // segments apinode-packages, P, scoring, v2 and the name package.zip.
            File pckFile = ApplicationConfigurator.getFile("apinode-packages", projectKey, serviceId, packageId, "package.zip");

            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();

            // DISABLED throws before anything is sent. LOCAL streams the zip to the in-process
            // published services bean as the run-as user. REMOTE uploads through a client opened
            // for the same user and passes the package id along with the file. Try-with-resources
            // closes the stream or client on both paths.
            switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                try (InputStream is = new FileInputStream(pckFile)) {
                    PublishedAPIServicesService publishedAPIServicesService = SpringUtils.getBean(PublishedAPIServicesService.class);
                    publishedAPIServicesService.publishVersionFromStream_NT_Check(pSvcId, is, stepRun.getScenarioRun().getRunAsUser());
                }
                break;
            case REMOTE:
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, stepRun.getScenarioRun().getRunAsUser())) {
                    client.publishVersion(pSvcId, packageId, pckFile);
                }
            }
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            logger.info("Done publishing on Deployer");
        } catch (Throwable ex) {
            // Any Throwable marks the publish item FAILED and is rethrown. run then exits before
            // it sets the step outcome to SUCCESS.
            publishedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, serviceId), null, null, stepRun.getScenarioRun(), stepRun, publishedItem);
        }
    }

    /**
     * Validates and loads the service before any report item exists. A blank serviceId, or a
     * failing load, therefore throws without recording a MadeLambdaPackage event.
     */
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        // Variables are read once from the scenario's project and are used only to substitute the
        // package id.
        VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());

        String serviceId = params.serviceId;
        if (StringUtils.isBlank(serviceId)) {
            throw new IllegalArgumentException("Cannot package undefined service");
        }

        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        LambdaService service = null;
        // The service definition is read in its own read transaction and kept for
        // startGeneratingPackage below.
        try (Transaction t = transactionService.beginRead()) {
            service = lambdaServicesDAO.getMandatoryUnsafe(projectKey, serviceId);
        }

        String packageId = params.packageId;
        // No id is derived here: a blank packageId becomes "" and then goes through substitution
        // like any other value. Example: v${build} with build=17 gives v17.
        if (StringUtils.isBlank(packageId)) {
            packageId = "";
        }
        logger.info("Raw packageId " + packageId);
        packageId = substitutor.replace(packageId);
        logger.info("Replaced packageId " + packageId);

        // The transmogrifier is seeded with the names of the files listed for this service's
        // existing packages before it is applied to the package id.
        if (params.transmogrify) {
            StringTransmogrifier transmogrifier = new StringTransmogrifier("");
            for (File p : packagesService.list(projectKey, params.serviceId)) {
                transmogrifier.addAlreadyTransmogrified(p.getName());
            }
            packageId = transmogrifier.transmogrify(packageId);
            logger.info("Transmogrified packageId " + packageId);
        }
        ReportTargetItem.LambdaServiceItem lambdaSvcTargetItem = new ReportTargetItem.LambdaServiceItem(projectKey, serviceId);
        ReportItem.MadeLambdaPackage packagedItem = new ReportItem.MadeLambdaPackage(lambdaSvcTargetItem).withPackageId(packageId);
        packagedItem.withStart(DateTime.now().getMillis());
        try {
            // The destination directory is created inside the try, before generation starts, so a
            // failure to create it is recorded as a FAILED package.
            File destdir = packagesService.mkdir(projectKey, serviceId, packageId);
            FutureResponse<InfoMessage.InfoMessages> fr;
            // Only the start of generation runs under the read transaction; waiting for the job's
            // final response happens after the transaction closes.
            try (Transaction t = transactionService.beginRead()) {
                fr = packagesMgmtService.startGeneratingPackage(destdir, projectKey, service, stepRun.getScenarioRun().getRunAsUser(), false);
            }
            if (!fr.hasResult) {
                fr = futureService.waitForFinalResponse(fr.jobId);
            }
            if (fr.result != null) {
                logger.info("Packaging report : " + fr.result.report());
            }
            // If we get here, packaging succeeded
            packagedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            // Stores the final package id in the scenario run's variables under the configured
            // name. This is skipped when targetVariable is blank.
            if (StringUtils.isNotBlank(params.targetVariable)) {
                logger.info("Setting variable " + params.targetVariable + " to new version id: " + packageId);
                stepRun.getScenarioRun().getVariables().addProperty(params.targetVariable, packageId);
            }
        } catch (Throwable ex) {
            packagedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            // Both the package item and the step's own StepDone item are marked FAILED before the
            // error is rethrown.
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Runs on success and on failure, so every packaging attempt leaves one event keyed by
            // project key and service id.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, serviceId), null, null, stepRun.getScenarioRun(), stepRun, packagedItem);
        }
        // Done outside of the try, so that a publishing failure does not mark the package itself as failed
        if (params.publishToAPIDeployer && packagedItem.outcome == ReportItem.Outcome.SUCCESS) {
            publishOnDeployer(serviceId, packageId, projectKey, stepRun);
        }
        logger.info("Done step " + step.name);
        // The step outcome becomes SUCCESS only here, after any publishing has finished without
        // throwing.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    /**
     * Static logger shared by all runners of this type, under its own category.
     */
    private static Logger logger = DKULogger.getLogger("dip.scenario.prepare_lambda_package");
}
