/*
 * Runs a scenario step that executes pytest in a Python code environment and stores the JUnit XML
 * report the tests produce. META declares the "exec_pytest" step type, builds a runner from the
 * step's PytestStepParams and derives the step id from a hash of the tests selector. run()
 * prepares a per-step folder and a temporary report folder, generates a short Python launcher with
 * getPytestScript and runs it through TicketBasedCustomPythonRunner. It then fills a
 * RanPythonUnitTest item from the report file and the step report's timing and outcome. A finally
 * block passes that item to tryRegisterFlowObjectEvent whether the run succeeded, failed or was
 * interrupted.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.scheduler.TicketBasedCustomPythonRunner;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class PytestStepRunner implements StepRunner {

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private InsecureProcessesLaunchService insecureProcessesLaunchService;

    @Autowired
    private IImpersonationResolverService impersonationResolverService;

    @Autowired
    private ReadWriteJobsInternalDB readWriteJobsInternalDB;

    /**
     * Both are fixed at construction by META.buildRunner, which reads params from the step itself.
     */
    private final Step step;
    private final PytestStepParams params;

    public static final StepMeta META = new StepMetaWithSelectableCodeEnv() {
        public static final String EXEC_PYTEST = "exec_pytest";

        @NonNull
        @Override
        public String getType() {
            return EXEC_PYTEST;
        }

        @NonNull
        @Override
        public Class<? extends StepParams> paramsClass() {
            return PytestStepParams.class;
        }

        @NonNull
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PytestStepRunner(step, step.getParamsAs(PytestStepParams.class));
        }

        @NonNull
        @Override
        public String buildName(Step step) {
            return "exec_pytest";
        }

        @NonNull
        @Override
        public String buildId(Step step) {
            // Same selector gives the same id: a blank or null selector yields "exec_pytest",
            // while "tests/test_a.py" yields "exec_pytest_" followed by the Base64 MD5 of that
            // string.
            PytestStepParams stepParams = step.getParamsAs(PytestStepParams.class);
            StringBuilder sb = new StringBuilder("exec_pytest");
            if (stepParams != null && StringUtils.isNotBlank(stepParams.testsSelector)) {
                sb.append("_").append(DKUtils.md5Base64(stepParams.testsSelector));
            }
            return sb.toString();
        }

        // Always reports nothing unavailable for this step type.
        @Override
        public StepMeta.UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }
    };

    public static class PytestStepParams extends NonFatalStepParams implements StepParams, ParamsWithSelectableCodeEnv {
        /**
         * When blank, no selector argument is passed and pytest collects from the working
         * directory the generated script switches to.
         */
        private @Nullable String testsSelector;
        private CodeEnvSelection envSelection = new CodeEnvSelection();

        public enum Level {
            NOTSET,
            DEBUG,
            INFO,
            WARNING,
            ERROR,
            CRITICAL
        }

        /**
         * Constant names match Python logging level names; the enum's toString value is passed as
         * the --log-level argument.
         */
        public @NonNull Level logLevel = Level.WARNING;

        @Override
        @NonNull
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(@NonNull CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @NonNull
        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly chosen environment is reported as a usage, recorded as a RECIPE
            // usage of the owning object; any other mode returns an empty list.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    public PytestStepRunner(Step step, PytestStepParams params) {
        this.step = step;
        this.params = params;
    }

    /**
     * Arguments are built in a fixed order: the optional selector, then -s (no output capture),
     * --junitxml with the report path, and --log-level with the level. The generated main() might
     * call pytest.main(['tests', '-s', '--junitxml', '/tmp/x/step-run-report1.xml', '--log-level',
     * 'WARNING']).
     */
    private String getPytestScript(String projectKey, File stepRunFolder, File reportFile) {
        List<String> pytestArgs = new ArrayList<>();
        if (!StringUtils.isBlank(params.testsSelector)) {
            pytestArgs.add(params.testsSelector);
        }
        pytestArgs.add("-s");
        pytestArgs.add("--junitxml");
        pytestArgs.add(reportFile.getAbsolutePath());
        pytestArgs.add("--log-level");
        pytestArgs.add(params.logLevel.toString());
        // Each argument becomes a quoted Python literal, so a path or selector containing quotes
        // or backslashes cannot break the generated source.
        pytestArgs.replaceAll(PytestStepRunner::toPythonStringLiteral);
        File projectLibFolder;
        // With impersonation on, the lib folder under the step run folder is used; otherwise the
        // project's config lib folder. The script chdirs there before calling pytest.
        if(impersonationResolverService.isEnabled()) {
            projectLibFolder = DKUFileUtils.getWithin(stepRunFolder, "project-python-libs", projectKey);
        } else {
            projectLibFolder = DKUApp.getFile("config", "projects", projectKey, "lib");
        }
        // Exit code 5 is pytest's "no tests collected" status; sys.exit passes every return code
        // on as the process exit status.
        return String.format(
                "import os\n" +
                        "import sys\n" +
                        "import pytest\n\n" +
                        "def main():\n" +
                        "    os.chdir(%s)\n" +
                        "    retcode = pytest.main([%s])\n" +
                        "    if retcode == 5:\n" +
                        "        print(\"WARNING : Pytest step failed because no tests were collected.\")\n" +
                        "    sys.exit(retcode)\n\n" +
                        "if __name__ == \"__main__\":\n" +
                        "    main()\n", toPythonStringLiteral(projectLibFolder.getAbsolutePath()), String.join(", ", pytestArgs));
    }

    /**
     * Emits a single-quoted literal: backslash is doubled, a single quote is escaped, control
     * characters and DEL become \xNN, and all other characters are copied unchanged. For example
     * a'b\c becomes 'a\'b\\c' and a newline becomes \x0a.
     */
    private static String toPythonStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\x%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append("'").toString();
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.getName());
        Scenario scenario = stepRun.getScenarioRun().getScenario();

        File runFolder = ScenarioRunContext.scenarioRunFolder(scenario.getProjectKey(), scenario.getId(), stepRun.getScenarioRun().getRunId());
        // Each step gets its own "pytest-step-<name>" folder inside the scenario run folder.
        File stepRunFolder = DKUFileUtils.getWithin(runFolder, "pytest-step-" + step.getName());
        DKUFileUtils.mkdirs(stepRunFolder);
        TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(apiTicketService, insecureProcessesLaunchService,
                String.format("scenario_pytest_step:%s.%s", scenario.getProjectKey(), scenario.getId()), stepRun.getScenarioRun().getRunAsUser(), stepRunFolder, stepRun, false);

        Map<String, String> extraEnv = Maps.newHashMap();
        Map<String, String> fileBasedEnv = Maps.newHashMap();
        extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenario.getProjectKey());
        // The trigger is serialized to JSON and passed through the file-based environment map
        // rather than the plain one.
        if (stepRun.getScenarioRun().getTrigger() != null) {
            fileBasedEnv.put("DKU_CURRENT_SCENARIO_TRIGGER_FILE", JSON.json(stepRun.getScenarioRun().getTrigger()));
        }

        ReportTargetItem.PythonUnitTestItem target = new ReportTargetItem.PythonUnitTestItem(params.testsSelector);
        ReportItem.RanPythonUnitTest ranPythonUnitTest = new ReportItem.RanPythonUnitTest(target);
        // Captured before the run so the failure path still has a start time of its own.
        long started = DateTime.now().getMillis();

        // The temp folder is released when the try block ends, after the report has already been
        // read into memory.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("test-reports")) {
            // Gives the run-as user full access to the folder that will receive the JUnit report.
            FilesystemACLUtils.grantFSFullACLs(stepRun.getScenarioRun().getRunAsUser(), scenario.getProjectKey(), tmpDir);
            File tmpReportFile = File.createTempFile("step-run-report", ".xml", tmpDir);

            pythonRunner.run(getPytestScript(scenario.getProjectKey(), stepRunFolder, tmpReportFile), extraEnv, fileBasedEnv, scenario.getProjectKey(), null, params.envSelection, stepReportItem,
                    GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);
            // The report is read only after run returns; start, end and outcome are copied from
            // the step report item filled during the run.
            ranPythonUnitTest.withRunReport(DKUFileUtils.readFileToStringUTF8(tmpReportFile))
                    .withStart(stepReportItem.getStart())
                    .withEnd(stepReportItem.getEnd())
                    .withOutcome(stepReportItem.getOutcome());
        } catch (InterruptedException iex) {
            throw iex;
        } catch (Exception e) {
            logger.errorV(e, "Error while running test %s", step.getName());
            ranPythonUnitTest.withStart(started)
                    .withEnd(DateTime.now().getMillis())
                    .withThrown(stepReportItem.getThrown())
                    .withLogTail(stepReportItem.getLogTail())
                    .withOutcome(ReportItem.Outcome.FAILED);
        } finally {
            // Runs on every path, so an item is registered even when the report was never read.
            readWriteJobsInternalDB.tryRegisterFlowObjectEvent(new AnyLoc(scenario.getProjectKey(), scenario.getId()), null, null, stepRun.getScenarioRun(), stepRun, ranPythonUnitTest);
        }

        logger.infoV("Done step %s", step.getName());
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.pytestStepRunner");
}
