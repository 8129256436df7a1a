/*
 * Flags active scenarios that have an active trigger of one of four kinds set to fire with a delay
 * under that kind's minimum. runAnalysis keeps the rules whose codes are not excluded and lists
 * project keys in one read transaction. It then reads each project's scenarios in a read
 * transaction of its own and passes every scenario to collectMatchingScenarios. That method adds
 * an escaped HTML link for each matching scenario to the rule's list in a shared EnumMap. At the
 * end, each rule with at least one match yields one medium-severity warning, with the links as
 * extra info.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.CustomPythonTriggerRunner;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner;
import com.daltetra.dip.scheduler.triggers.FollowScenarioRunTriggerRunner;
import com.daltetra.dip.scheduler.triggers.SQLQueryTriggerRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScenarioTriggerFrequencyDetector implements SanityCheckDetectorBase {
    private static final HrefContext HREF_CONTEXT = new HrefContext("");

    private final ProjectsService projectsService;
    private final ScenariosService scenariosService;
    private final TransactionService transactionService;

    @Autowired
    public ScenarioTriggerFrequencyDetector(ProjectsService projectsService,
                                            ScenariosService scenariosService,
                                            TransactionService transactionService) {
        this.projectsService = projectsService;
        this.scenariosService = scenariosService;
        this.transactionService = transactionService;
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // A rule is dropped when its code name, as returned by Codes.getCode, is in the exclusion
        // list. If all four are excluded, the method returns an empty result before reading any
        // project.
        List<TriggerRule> enabledRules = Arrays.stream(TriggerRule.values())
            .filter(rule -> !exclusionList.contains(rule.code.getCode()))
            .toList();
        if (enabledRules.isEmpty()) {
            return messages;
        }

        List<String> projectKeys;
        // Listing project keys is the only failure that ends the check early; it returns a fatal
        // message instead of warnings.
        try (Transaction t = transactionService.beginRead()) {
            projectKeys = projectsService.listProjectKeys();
        } catch (IOException e) {
            logger.error("Unable to list project keys for scenario trigger frequency sanity check", e);
            messages.addMessage(createFatalMessage(e));
            return messages;
        }

        // Each enabled rule gets an empty list up front, so collectMatchingScenarios can call
        // get(rule).add without a null check. Results follow the enum's declaration order.
        EnumMap<TriggerRule, List<String>> impactedScenarios = new EnumMap<>(TriggerRule.class);
        for (TriggerRule rule : enabledRules) {
            impactedScenarios.put(rule, new ArrayList<>());
        }

        for (String projectKey : projectKeys) {
            // A fresh transaction and a broad catch per project mean that a project whose
            // scenarios cannot be read is logged and skipped while the rest are still checked.
            // Matches already added for that project stay in the lists.
            try (Transaction t = transactionService.beginRead()) {
                for (Scenario scenario : scenariosService.listUnsafe(projectKey)) {
                    collectMatchingScenarios(enabledRules, impactedScenarios, scenario);
                }
            } catch (Exception e) {
                logger.warnV(e, "Unable to list or read scenarios for project '%s' while checking trigger frequency", projectKey);
            }
        }

        for (TriggerRule rule : enabledRules) {
            List<String> matchingScenarios = impactedScenarios.get(rule);
            // A rule with no impacted scenario produces no message at all, rather than a
            // zero-count warning.
            if (matchingScenarios.isEmpty()) {
                continue;
            }

            // The count is of scenarios, not triggers: a scenario with several too-frequent
            // triggers of one type is listed once for that rule. Labels were escaped when the
            // links were built, so the items are joined as HTML.
            messages.withWarningAndExtraInfo(
                rule.code,
                InfoMessage.InfoMessageWarningSeverity.MEDIUM,
                String.format(
                    "<p>There are <b>%d</b> active scenarios with at least one active <b>%s</b> trigger configured with a delay below <b>%d seconds</b>. "
                        + "This can make the scenario trigger too often and put unnecessary load on the instance.</p>",
                    matchingScenarios.size(),
                    rule.triggerLabel,
                    rule.minimumDelaySeconds
                ),
                "List of impacted scenarios",
                "<ul>" + String.join("", matchingScenarios) + "</ul>"
            );
        }

        return messages;
    }

    private void collectMatchingScenarios(List<TriggerRule> enabledRules,
                                          EnumMap<TriggerRule, List<String>> impactedScenarios,
                                          Scenario scenario) {
        // Inactive scenarios and those with a null trigger list are ignored, whatever their
        // trigger delays.
        if (!scenario.isActive() || scenario.getTriggers() == null) {
            return;
        }

        for (TriggerRule rule : enabledRules) {
            // The comparison is strict. With the 60-second dataset-modified rule, an active
            // trigger with delay 30 matches and one with delay 60 does not. A scenario can be
            // listed under several rules.
            boolean hasTooFrequentTrigger = scenario.getTriggers().stream()
                .anyMatch(trigger -> trigger.isActive()
                    && rule.triggerType.equals(trigger.getType())
                    && trigger.getDelay() < rule.minimumDelaySeconds);

            if (hasTooFrequentTrigger) {
                impactedScenarios.get(rule).add(formatScenarioLink(scenario));
            }
        }
    }

    private String formatScenarioLink(Scenario scenario) {
        // A blank name falls back to the id. The shown text is "projectKey / label", HTML-escaped,
        // so a name A<B shows as A&lt;B. The href is inserted exactly as HREF_CONTEXT returns it.
        String scenarioLabel = StringUtils.defaultIfBlank(scenario.getName(), scenario.getId());
        String displayLabel = String.format("%s / %s", scenario.getProjectKey(), scenarioLabel);
        return String.format(
            "<li><a href=\"%s\">%s</a></li>",
            HREF_CONTEXT.scenario(scenario.getProjectKey(), scenario.getId()),
            HtmlEscapers.htmlEscaper().escape(displayLabel)
        );
    }

    /**
     * Each rule pairs a message code with the trigger type string exposed by its runner's META, a
     * label for the warning text, and a minimum delay in seconds. The minimum is 60 for
     * dataset-modified and SQL query triggers and 15 for custom Python and follow-scenario-run
     * triggers.
     */
    private enum TriggerRule {
        DATASET_MODIFIED(
            Codes.WARN_SCENARIO_DATASET_MODIFIED_TRIGGER_TOO_FREQUENT,
            DatasetModifiedTriggerRunner.META.getType(),
            "dataset modified",
            60
        ),
        SQL_QUERY(
            Codes.WARN_SCENARIO_SQL_QUERY_TRIGGER_TOO_FREQUENT,
            SQLQueryTriggerRunner.META.getType(),
            "SQL query",
            60
        ),
        CUSTOM_PYTHON(
            Codes.WARN_SCENARIO_CUSTOM_PYTHON_TRIGGER_TOO_FREQUENT,
            CustomPythonTriggerRunner.META.getType(),
            "custom Python",
            15
        ),
        FOLLOW_SCENARIO_RUN(
            Codes.WARN_SCENARIO_FOLLOW_SCENARIO_RUN_TRIGGER_TOO_FREQUENT,
            FollowScenarioRunTriggerRunner.META.getType(),
            "follow scenario run",
            15
        );

        private final Codes code;
        private final String triggerType;
        private final String triggerLabel;
        private final int minimumDelaySeconds;

        TriggerRule(Codes code, String triggerType, String triggerLabel, int minimumDelaySeconds) {
            this.code = code;
            this.triggerType = triggerType;
            this.triggerLabel = triggerLabel;
            this.minimumDelaySeconds = minimumDelaySeconds;
        }
    }

    /**
     * Codes are identified by their constant name, which is the string an exclusion list must hold
     * to disable a rule.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_SCENARIO_DATASET_MODIFIED_TRIGGER_TOO_FREQUENT("Scenarios - Dataset modified trigger delay too low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SCENARIO_SQL_QUERY_TRIGGER_TOO_FREQUENT("Scenarios - SQL query trigger delay too low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SCENARIO_CUSTOM_PYTHON_TRIGGER_TOO_FREQUENT("Scenarios - Custom Python trigger delay too low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SCENARIO_FOLLOW_SCENARIO_RUN_TRIGGER_TOO_FREQUENT("Scenarios - Follow scenario run trigger delay too low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.scenariotriggerfrequencydetector");
}
