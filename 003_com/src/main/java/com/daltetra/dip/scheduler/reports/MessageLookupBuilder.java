/*
 * Assembles the VariableLookup used when rendering scenario messages, filling it with project
 * variables, per-step results and outcomes, optional links to the studio and the overall run
 * outcome. buildForVariablesStep fills a smaller set, while build also exposes the raw scenario
 * run and its step runs and lets each DistillationUnit publish its summary text. Both share
 * addStepVariables for the entries keyed by step name. Services are injected by the constructor's
 * autowire call, so instances created with new still have them.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MessageLookupBuilder {

    public MessageLookupBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private VariablesService variablesService;

    /**
     * Reads global settings and the project's variables without the read transaction that build
     * opens, then adds step variables, projectKey, the optional URLs and the outcome on top.
     */
    public VariableLookup buildForVariablesStep(ScenarioRun scenarioRun) throws Exception {
        Scenario scenario = scenarioRun.getScenario();
        GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());

        VariableLookup variableLookup = new VariableLookup();
        variableLookup.setVariablesContext(variablesContext);

        Map<String, Object> outputs = scenarioRun.getStepRunOutputs();

        List<StepRun> stepRuns = scenariosService.getStepRunsOfRun(scenarioRun);

        addStepVariables(variableLookup, outputs, stepRuns);

        variableLookup.addVariable("projectKey", scenario.getProjectKey());
        // The URL variables are only defined when an external studio URL is configured; e.g. base
        // B, project P, scenario S and run R give scenarioRunURL
        // B/projects/P/scenarios/S/runs/list/R.
        if(StringUtils.isNotBlank(settings.studioExternalUrl)) {
            variableLookup.addVariable("dssURL",         settings.studioExternalUrl);
            variableLookup.addVariable("scenarioRunURL", settings.studioExternalUrl + "/projects/" + scenario.getProjectKey() + "/scenarios/" + scenario.getId() + "/runs/list/" + scenarioRun.getRunId());
        }
        ReportItem.Outcome outcome = scenarioRun.getCurrentOutcome();
        // A run with no outcome yet is reported as N/A rather than left unset.
        variableLookup.addVariable("outcome", outcome == null ? "N/A" : outcome.name());

        return variableLookup;
    }

    /**
     * Steps with a blank name are skipped because every variable here is keyed by that name. Each
     * named step gets stepOutput_<name> when the outputs map holds its run id, stepResult_<name>
     * when a result exists and stepOutcome_<name> when that result has an outcome.
     */
    private void addStepVariables(VariableLookup variableLookup, Map<String, Object> outputs, List<StepRun> stepRuns) {
        Map<String, ReportItem> allOutcomes = Maps.newHashMap();
        Map<String, String> latestOutcomes = Maps.newHashMap();
        for (StepRun stepRun : stepRuns) {
            if (StringUtils.isBlank(stepRun.getStep().getName())) continue;

            if (outputs.containsKey(stepRun.getRunId())) {
                variableLookup.addVariable("stepOutput_" + stepRun.getStep().getName(), outputs.get(stepRun.getRunId()));
            }
            if (stepRun.getResult() != null) {
                // The aggregate maps are keyed by step name, so when two step runs share a name
                // the later one in the list wins; both maps are published even when empty.
                allOutcomes.put(stepRun.getStep().getName(), stepRun.getResult());
                variableLookup.addVariable("stepResult_" + stepRun.getStep().getName(), stepRun.getResult());
                if (stepRun.getResult().getOutcome() != null) {
                    latestOutcomes.put(stepRun.getStep().getName(), stepRun.getResult().getOutcome().name());
                    variableLookup.addVariable("stepOutcome_" + stepRun.getStep().getName(),
                            stepRun.getResult().getOutcome().name());
                }
            }
        }
        variableLookup.addVariable("stepResults", allOutcomes);
        variableLookup.addVariable("stepOutcomes", latestOutcomes);
    }

    public VariableLookup build(String projectKey,
                                List<DistillationUnit> distillationUnits,
                                Scenario scenario,
                                ScenarioRun scenarioRun) throws Exception {
        GeneralSettingsDAO.GeneralSettings settings;
        VariablesContext variablesContext;
        // Settings and project variables are read inside a read transaction that
        // try-with-resources closes before the step runs are fetched.
        try (Transaction t = transactionService.beginRead()) {
            settings = generalSettingsDAO.read();
            variablesContext = variablesService.getForProject(projectKey);
        }
        List<StepRun> stepRuns = scenariosService.getStepRunsOfRun(scenarioRun);

        VariableLookup variableLookup = new VariableLookup();
        variableLookup.setVariablesContext(variablesContext);

        // The raw scenario run is exposed with the scenario's reporters temporarily removed
        Scenario s = scenarioRun.getScenario();
        if (s != null) {
            List<ScenarioReporter> reporters = s.reporters;
            s.reporters = Lists.newArrayList();
            variableLookup.addVariable("_rawScenarioRun", scenarioRun);
            s.reporters = reporters;
        } else {
            variableLookup.addVariable("_rawScenarioRun", scenarioRun);
        }
        // Clearing each step run's link to its scenario run changes the StepRun objects
        // themselves, and this stays in effect after the method returns.
        for (StepRun stepRun : stepRuns) {
            stepRun.withScenarioRun(null);
        }
        variableLookup.addVariable("_fullStepRuns", stepRuns);
        Map<String, Object> outputs = scenarioRun.getStepRunOutputs();

        addStepVariables(variableLookup, outputs, stepRuns);

        // Units publish after the step variables and before projectKey, the URLs and the outcome;
        // a null list skips this stage.
        if(distillationUnits != null) {
            for (DistillationUnit distillationUnit : distillationUnits) {
                distillationUnit.getResult(variableLookup);
            }
        }

        // The projectKey variable comes from the scenario argument, whereas the variables context
        // above was loaded for the projectKey argument.
        variableLookup.addVariable("projectKey", scenario.getProjectKey());
        if(StringUtils.isNotBlank(settings.studioExternalUrl)) {
            variableLookup.addVariable("dssURL",         settings.studioExternalUrl);
            variableLookup.addVariable("scenarioRunURL", settings.studioExternalUrl + "/projects/" + scenario.getProjectKey() + "/scenarios/" + scenario.getId() + "/runs/list/" + scenarioRun.getRunId());
        }
        if (scenarioRun != null) {
            ReportItem.Outcome outcome = scenarioRun.getCurrentOutcome();
            variableLookup.addVariable("outcome", outcome == null ? "N/A" : outcome.name());
        }

        return variableLookup;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.scenarios.lookup");
}
