/*
 * Turns a step-based test scenario run into a JUnit XML test suite and writes such reports to a
 * file. The public entry point first checks that the scenario is step-based and that the run was
 * marked as a test. It then sorts the step runs by start time and turns each one into a test case.
 * FAILED steps count as failures, ABORTED steps as errors and steps without a result as skipped,
 * and the suite time is the run's end minus start divided by 1000. writeReportToFile serialises
 * the finished TestSuites with a Jackson XmlMapper.
 */
package com.daltetra.dip.scheduler.scenarios.testing;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class TestScenarioRunReportGenerator {

    private TestScenarioRunReportGenerator() {}

    /**
     * Generates a JUnitXML report for the given scenarioRun.
     *
     * @param scenarioRun The scenario run to generate the report for. Must be a step-based scenario.
     * @param stepRuns The step runs to generate the report with.
     */
    public static JunitXmlReport.TestSuite buildScenarioRunTestSuite(ScenarioRun scenarioRun, List<StepRun> stepRuns) {
        // Validation runs before anything is built and throws through ErrorContext.iaef;
        // buildTestSuite on its own does not validate.
        assertValidInputs(scenarioRun);
        return buildTestSuite(scenarioRun, stepRuns);
    }

    @VisibleForTesting
    static JunitXmlReport.TestSuite buildTestSuite(ScenarioRun scenarioRun, List<StepRun> stepRuns) {
        String scenarioName = scenarioRun.getScenario().getName();
        logger.infoV("Building JUnitXML report for scenario run %s of scenario %s", scenarioRun.getRunId(), scenarioName);

        // Sorting works on a new list, so the caller's list is not reordered. The stream sort is
        // stable, so steps with equal start times keep their input order.
        List<StepRun> sortedStepRuns = stepRuns.stream().sorted(Comparator.comparingLong(StepRun::getStart)).collect(Collectors.toList());
        logger.infoV("Found %d test steps in scenario run %s of scenario %s", sortedStepRuns.size(), scenarioRun.getRunId(), scenarioName);

        // build the test cases
        // failure and errors are counted as we build them
        int nFailures = 0;
        int nErrors = 0;
        int nSkipped = 0;
        List<JunitXmlReport.TestCase> testCases = Lists.newArrayList();
        for (StepRun stepRun: sortedStepRuns) {
            // if the step has not been executed (e.g. the scenario was aborted), we report it as skipped
            ReportItem result = stepRun.getResult();
            // A step without a result is counted only as skipped, never as a failure or an error.
            if (result == null) {
               nSkipped++;
                testCases.add(buildSkippedTestCase(stepRun));
                continue;
            }

            // Outcomes other than FAILED and ABORTED, such as SUCCESS or WARNING, add to no
            // counter but still produce a test case.
            switch (result.getOutcome()) {
                case FAILED:
                    nFailures++;
                    break;
                case ABORTED:
                    nErrors++;
                    break;
                default:
                    break;
            }

            testCases.add(buildTestCase(stepRun));
        }
        logger.infoV("Found %d failures and %d errors test steps in scenario run %s of scenario %s", nFailures, nErrors, scenarioRun.getRunId(), scenarioName);

        // The test count includes skipped steps: five steps, with one lacking a result, one FAILED
        // and one ABORTED, give 5 tests, 1 failure, 1 error and 1 skipped. A start of 1000 and an
        // end of 4500 give a time of 3.5.
        return new JunitXmlReport.TestSuite(
                scenarioName,
                sortedStepRuns.size(),
                nFailures,
                nErrors,
                nSkipped,
                (double) (scenarioRun.getEnd() - scenarioRun.getStart()) / (double) 1000,
                testCases
        );
    }

    @VisibleForTesting
    static JunitXmlReport.TestCase buildSkippedTestCase(StepRun stepRun) {
        // A skipped case gets a zero duration and no failure.
        return new JunitXmlReport.TestCase(stepRun.getStep().getName(), 0.0, null);
    }

    @VisibleForTesting
    static JunitXmlReport.TestCase buildTestCase(StepRun stepRun) {
        // find if the test case failed or not
        WarningsContext.SerializedThrowable thrown = stepRun.getResult().getThrown();
        String message = thrown != null ? thrown.getMessage() : null;
        String stack = thrown != null ? thrown.getStack() : null;
        JunitXmlReport.Failure failure = null;
        // FAILED maps to the type Failure and ABORTED to Error. The message and stack are null
        // when nothing was thrown, and any other outcome gets no failure at all.
        switch (stepRun.getResult().getOutcome()) {
            case FAILED:
                failure = new JunitXmlReport.Failure(message, "Failure", stack);
                break;
            case ABORTED:
                failure = new JunitXmlReport.Failure(message, "Error", stack);
                break;
            default:
                break;
        }
        return new JunitXmlReport.TestCase(
                stepRun.getStep().getName(),
                (double) (stepRun.getEnd() - stepRun.getStart()) / (double) 1000,
                failure
        );
    }

    /**
     * Write the given JUnitXML report to the given path. Note that this function uses a somewhat custom XMLMapper to fit junit requirements, see {@link JunitXmlReport}.
     */
    public static void writeReportToFile(JunitXmlReport.TestSuites testSuites, File path) throws IOException {
        logger.infoV("Writing JUnitXML report to file %s", path);
        XmlMapper xmlMapper = new XmlMapper();
        // NON_ABSENT leaves out null properties, so a test case with a null failure is written
        // without a failure element.
        xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
        xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        xmlMapper.writeValue(path, testSuites);
    }

    private static void assertValidInputs(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();

        // The check compares the scenario's type string with the step-based runner's type, and any
        // other type is rejected before any report is built.
        if (!StepBasedScenarioRunner.META.getType().equals(scenario.getType())) {
            throw ErrorContext.iaef("Scenario %s is not a step-based scenario. Report generation is only supported for step-based scenarios.", scenario.getName());
        }

        if (!scenarioRun.isMarkedAsTest()) {
            throw ErrorContext.iaef("Scenario %s was not marked as a test scenario during run %s", scenario.getName(), scenarioRun.getRunId());
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenarios.testing.TestScenarioRunReportGenerator");
}
