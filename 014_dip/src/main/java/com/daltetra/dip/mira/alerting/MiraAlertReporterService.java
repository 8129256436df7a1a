/*
 * Turns MIRA alert occurrences into queued reporter deliveries and later sends them as mail,
 * ServiceNow incidents or webhook calls, recording one result per queued report. Evaluation
 * results enter through enqueueReports or submit, which render the alert variables once, serialize
 * a Delivery per reporter into a report row and hand batches to the executor. At startup the
 * executor is given the deliverQueued callback; queued reports with the same reporter definition
 * are delivered either one by one through deliver or merged into shared messages through
 * deliverGrouped. Draft and update validation, the synthetic test delivery, and the
 * template-variable check reuse the same channel loading and validation helpers.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.agentreview.AgentReviewInternalDB;
import com.daltetra.dip.agentreview.AgentReviewStatus;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationDirectUseEvent;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.integrations.mail.MailIntegrationHandler;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.integrations.servicenow.ServiceNowChannelConfiguration;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentFields;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentService;
import com.daltetra.dip.integrations.servicenow.ServiceNowIntegrationParams;
import com.daltetra.dip.integrations.webhook.AbstractWebhookIntegrationParams;
import com.daltetra.dip.integrations.webhook.WebhookIntegrationHandler;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class MiraAlertReporterService implements ApplicationListener<DSSStartedEvent> {
    /**
     * The closed set of template variable names. validateVariables rejects any ${...} reference
     * outside it, mailVariables copies only these names into mail lookups, reviewVariables derives
     * its review.* defaults from it, and test fills each one with a synthetic value.
     */
    private static final Set<String> AVAILABLE_VARIABLES = Set.of("alerts.count", "alert.name", "alert.description",
            "alert.id", "alert.severity", "agent.name", "agent.id", "infrastructure.name", "metric.id", "metric.name",
            "metric.value", "metric.windowStart", "metric.windowEnd", "review.projectKey", "review.id",
            "review.runId", "review.reason", "review.summary", "review.countsAvailable", "review.passCount",
            "review.failCount", "review.conflictCount", "review.emptyCount", "review.skippedCount");
    /**
     * Captures the name inside ${...}; the name may contain anything but a closing brace, so
     * "${alert.name}" yields "alert.name".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    @Autowired private MiraGlobalAlertingSettingsDAO settingsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private AgentReviewInternalDB agentReviewInternalDB;
    @Autowired private IntegrationChannelsDAO channelsDAO;
    @Autowired private IntegrationChannelPermissionsService channelPermissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ServiceNowIncidentService serviceNowService;
    @Autowired private MiraAlertReporterExecutor executor;
    @Autowired private AlertingStateRepository stateRepository;

    /**
     * Marks failures whose message is meant for users: failureDiagnostic logs the message of this
     * type, and deliverGrouped copies it into the recorded error instead of the generic text.
     */
    private static final class ReporterValidationException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        private ReporterValidationException(String diagnostic) {
            super(diagnostic);
        }
    }

    /**
     * Starts the executor once the server has started, with deliverQueued as the callback that
     * receives queued reports.
     */
    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        executor.start(this::deliverQueued);
    }

    /**
     * The payload serialized into each report row's payloadJson and parsed back at delivery time,
     * so the reporter definition, pre-rendered variables, review result and actor are those
     * captured when the report was queued.
     */
    static class Delivery {
        public AlertConfiguration.Reporter reporter;
        public JsonObject variables;
        public AlertEvaluationEvidence.@Nullable AgentReviewResult review;
        public AlertLifecycleActor.Type actorType;
        public String actorId;
    }

    /**
     * Buckets reports by the JSON of their reporter definition, so only reports whose reporter
     * serializes identically are merged; the LinkedHashMap keeps buckets in first-seen order. The
     * first report's grouped flag decides the mode for the whole bucket, and ungrouped buckets are
     * sent one report at a time through the single-report overload.
     */
    void deliverQueued(List<MiraReportsTable.Report> reports) {
        var definitions = new LinkedHashMap<String, List<MiraReportsTable.Report>>();
        for (var report : reports) {
            var delivery = JSON.parseSilent(report.payloadJson, Delivery.class);
            definitions.computeIfAbsent(JSON.json(delivery.reporter), ignored -> new ArrayList<>()).add(report);
        }
        for (var group : definitions.values()) {
            if (group.get(0).grouped) {
                deliverGrouped(group, false);
            } else {
                group.forEach(this::deliverQueued);
            }
        }
    }

    /**
     * Mutable record of one pass of the grouped loop. reports starts as the candidate list and is
     * narrowed once a selection is settled; remaining and preparation are set only when rendering
     * reaches the send decision, so a failure before that point marks every candidate as failed.
     */
    private static class GroupAttempt {
        List<MiraReportsTable.Report> reports;
        List<MiraReportsTable.Report> remaining = List.of();
        @Nullable GroupPreparation preparation;
    }

    /**
     * lookups maps report id to its variable lookup; destinations holds the reports split by
     * resolved mail destination, in first-seen order.
     */
    private record GroupPreparation(Map<String, VariableLookup> lookups,
            List<List<MiraReportsTable.Report>> destinations) {}

    /**
     * Returns null for an empty list, otherwise the result of the last report processed. Work is a
     * deque of report lists: the first pass prepares the whole set and sends its first
     * destination, later passes send queued slices. For example, eight reports for two mail
     * destinations (five and three) send the five first, then queue the three at the back; if the
     * five are halved to two, the other three go to the front and are sent next.
     */
    AlertReporterResult deliverGrouped(List<MiraReportsTable.Report> reports, boolean test) {
        if (reports.isEmpty()) return null;
        var deliveries = new LinkedHashMap<String, Delivery>();
        for (var report : reports)
            deliveries.put(report.id, JSON.parseSilent(report.payloadJson, Delivery.class));
        var reporter = deliveries.get(reports.get(0).id).reporter;
        // A batch id (set by submitSelection) or a test run means the caller chose this exact set,
        // so it must resolve to one destination and is never split for size.
        var explicitSelection = reports.get(0).batchId != null || test;
        var pending = new ArrayDeque<List<MiraReportsTable.Report>>();
        pending.add(reports);
        GroupPreparation preparation = null;
        AlertReporterResult result = null;
        while (!pending.isEmpty()) {
            var attempt = new GroupAttempt();
            var candidates = pending.removeFirst();
            attempt.reports = candidates;
            // Copied into an effectively final local so the lambda can read it; null only on the
            // first pass, which is when preparation happens.
            var prepared = preparation;
            var details = AlertReporterResult.Details.empty();
            var status = AlertReporterResult.Status.FAILED;
            String error = null;
            try {
                details = executor.send(() -> {
                    try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
                        // Preparation runs inside the send callable so its channel reads and
                        // interruption checks share the delivery's log capture and execution path.
                        var current = prepared == null ? prepareGroupedReports(reports, deliveries, reporter, explicitSelection, test) : prepared;
                        var lookups = current.lookups();
                        // On the first pass the selection is the first destination list;
                        // afterwards it is the slice popped from the deque.
                        var selected = prepared == null ? current.destinations().get(0) : candidates;
                        var destination = selected;
                        // Size limit in bytes, read from a server parameter and clamped to at
                        // least 1; the default of 5 * 1024 * 1024 is 5,242,880 bytes and is also
                        // used when the app is not configured.
                        var maxBytes = DKUApp.isConfigured() ? Math.max(1,
                                DKUApp.getParams().getIntParam("dku.mira.alerting.reporters.group.maxBytes", 5 * 1024 * 1024)) : 5 * 1024 * 1024;
                        while (true) {
                            var content = new StringBuilder();
                            int renderedMessages = 0;
                            Document html = null;
                            for (var report : selected) {
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                                var variables = lookups.get(report.id);
                                // alerts.count is rewritten on each render so it equals the size
                                // of the current selection, including after halving; the first
                                // report's lookup, which carries it into subject and fields, is
                                // the one passed to delivery.
                                variables.addVariable("alerts.count", selected.size());
                                String message;
                                if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
                                    message = new MessageContentBuilder(mailVariables(variables)).buildMessage(reporter.mail, null).message;
                                    if (reporter.mail.sendAsHTML) {
                                        var document = Jsoup.parse(message);
                                        // The first parsed document is kept as the shell; each
                                        // message contributes only its body HTML, and the shell's
                                        // body is replaced with the joined bodies below, so the
                                        // head comes from the first message.
                                        if (html == null) html = document;
                                        message = document.body().html();
                                    }
                                } else {
                                    // ServiceNow groups render only the reporter description per
                                    // alert; the joined text later replaces the incident
                                    // description.
                                    message = new StringSubstitutor(variables).replace(StringUtils.defaultString(reporter.description));
                                }
                                // Messages are separated by three blank lines in text or three
                                // line breaks in HTML; nothing is added before the first one.
                                if (renderedMessages++ > 0) content.append(html == null ? "\n\n\n" : "<br><br><br>");
                                content.append(message);
                                // Stops rendering once the character count passes the limit, as a
                                // cheap early exit; the exact UTF-8 byte check follows below.
                                if (content.length() > maxBytes) break;
                            }
                            final String body;
                            if (html != null) {
                                html.body().html(content.toString());
                                body = html.outerHtml();
                            } else {
                                body = content.toString();
                            }
                            // A selection is oversized when rendering stopped early or the final
                            // body exceeds the byte limit. For example, with the default limit,
                            // eight messages of 1 MB each stop after the sixth, so
                            // renderedMessages is 6 of 8.
                            boolean oversized = renderedMessages < selected.size()
                                    || body.getBytes(StandardCharsets.UTF_8).length > maxBytes;
                            // Sends when the body fits, when splitting is not allowed, or when
                            // only one report is left; in the last two cases an oversized body
                            // becomes a validation failure for the selection rather than a further
                            // split.
                            if (!oversized || explicitSelection || selected.size() == 1) {
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                                attempt.reports = List.copyOf(selected);
                                // The rest of this destination past the selection is queued so it
                                // is sent in its own pass.
                                attempt.remaining = destination.subList(selected.size(), destination.size());
                                attempt.preparation = current;
                                if (oversized) throw new ReporterValidationException(
                                        "Grouped notification exceeds the configured message size limit");
                                var first = lookups.get(selected.get(0).id);
                                return reporter.type == AlertConfiguration.Reporter.Type.MAIL
                                        ? deliverMail(reporter, first, body)
                                        : deliverServiceNow(reporter, first, body);
                            }
                            // Halve the selection until the rendered group fits; the rest is queued as remaining
                            selected = selected.subList(0, Math.max(1, selected.size() / 2));
                        }
                    }
                });
                // Only mail reports warnings, so any other successful delivery is SUCCEEDED.
                status = details.mail() != null && details.mail().warnings()
                        ? AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS
                        : AlertReporterResult.Status.SUCCEEDED;
            } catch (Exception e) {
                // Interruption is restored on the thread and surfaced as a cancellation, which
                // skips result recording so the selection remains in the queue.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException(
                            "Reporter delivery interrupted; keeping the queued selection for restart");
                }
                logger.warnV("Grouped reporter delivery failed for reporter %s (%s)",
                        reporter.id, failureDiagnostic(e));
                // Validation messages are shown as is; any other failure is recorded with a
                // generic message while the diagnostic goes to the log only.
                error = e instanceof ReporterValidationException
                        ? e.getMessage()
                        : "Reporter delivery could not be confirmed; check the reporter configuration and channel.";
            }
            // One notification id and timestamp are shared by every report sent together, and each
            // report gets its own result whose alertCount is the group size.
            var notificationId = UUID.randomUUID().toString();
            var timestamp = Instant.now();
            for (var report : attempt.reports) {
                var delivery = deliveries.get(report.id);
                var outcome = new AlertReporterResult.Details(1, details.serviceNow(), details.mail());
                outcome.reporterName = reporter.name;
                outcome.actorType = delivery.actorType;
                outcome.actorId = delivery.actorId;
                outcome.notificationId = notificationId;
                outcome.alertCount = attempt.reports.size();
                result = new AlertReporterResult(UUID.randomUUID().toString(), report.occurrenceId, timestamp,
                        reporter.id, reporter.channelId, reporter.type,
                        reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
                                ? AlertReporterResult.Operation.CREATE : AlertReporterResult.Operation.SEND,
                        status, error, outcome);
                // Test runs build results without recording them.
                if (!test) recordResult(result);
            }
            // After the first successful preparation, destinations other than the first are queued
            // at the back; later passes reuse the same lookups instead of preparing again.
            if (preparation == null && attempt.preparation != null) {
                preparation = attempt.preparation;
                for (int i = 1; i < preparation.destinations().size(); i++)
                    pending.addLast(preparation.destinations().get(i));
            }
            // Remaining reports of the current destination go to the front so each destination is
            // finished before the next starts.
            if (!attempt.remaining.isEmpty()) pending.addFirst(attempt.remaining);
        }
        return result;
    }

    /**
     * Builds a variable lookup per report and groups reports by resolved destination. Non-mail
     * reporters use an empty destination, so all their reports form one group. Throws a validation
     * error when an explicit selection spans more than one destination.
     */
    private GroupPreparation prepareGroupedReports(List<MiraReportsTable.Report> reports,
            Map<String, Delivery> deliveries, AlertConfiguration.Reporter reporter, boolean explicitSelection,
            boolean test) throws Exception {
        var lookups = new LinkedHashMap<String, VariableLookup>();
        var destinations = new LinkedHashMap<List<String>, List<MiraReportsTable.Report>>();
        var sender = "";
        if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
            if (reporter.mail == null) throw new ReporterValidationException("Incomplete mail reporter configuration");
            var channel = loadMailChannel(reporter.channelId, DSSAuthCtx.internalAdminAuth(), false);
            try (var transaction = transactionService.beginRead()) {
                // Resolves the sender template against the channel, falling back to the studio
                // mail address from general settings.
                sender = channel.computeFromField(DSSAuthCtx.internalAdminAuth(), reporter.mail.sender,
                        generalSettingsDAO.read().studioMailAddress);
            }
            // Destinations are resolved per report with alerts.count set to 1, so a sender or
            // recipient that used it would change once the group size is known.
            if (List.of(sender, StringUtils.defaultString(reporter.mail.recipient),
                    StringUtils.defaultString(reporter.mail.ccRecipient),
                    StringUtils.defaultString(reporter.mail.bccRecipient)).stream()
                    .anyMatch(value -> value.contains("alerts.count")))
                throw new ReporterValidationException("Grouped mail destinations cannot depend on alerts.count");
        }
        for (var report : reports) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            var delivery = deliveries.get(report.id);
            var variables = new VariableLookup();
            delivery.variables.entrySet().forEach(entry -> {
                // Each stored value must be a JSON primitive; numbers are read back as doubles and
                // everything else as strings.
                var value = entry.getValue().getAsJsonPrimitive();
                variables.addVariable(entry.getKey(),
                        value.isNumber() ? value.getAsDouble() : value.getAsString());
            });
            // Test deliveries already carry synthetic review.* values, so the review lookup is
            // skipped for them.
            if (!test) reviewVariables(delivery.review).forEach(variables::addVariable);
            variables.addVariable("alerts.count", 1);
            lookups.put(report.id, variables);
            var destination = List.<String>of();
            if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
                var substitutor = new StringSubstitutor(variables);
                // The destination key is the trimmed sender, to, cc and bcc after substitution;
                // reports whose four values match share a message.
                destination = List.of(substitutor.replace(sender).trim(),
                        substitutor.replace(StringUtils.defaultString(reporter.mail.recipient)).trim(),
                        substitutor.replace(StringUtils.defaultString(reporter.mail.ccRecipient)).trim(),
                        substitutor.replace(StringUtils.defaultString(reporter.mail.bccRecipient)).trim());
                // A recipient that still starts with "{" after substitution is rejected, since a
                // group needs one recipient list.
                if (destination.get(1).startsWith("{"))
                    throw new ReporterValidationException("Grouped mail requires a single recipient list");
            }
            destinations.computeIfAbsent(destination, ignored -> new ArrayList<>()).add(report);
        }
        if (explicitSelection && destinations.size() != 1)
            throw new ReporterValidationException("The selected alerts resolve to different mail destinations");
        // Destination lists are copied so later subList calls see fixed lists.
        return new GroupPreparation(lookups, destinations.values().stream().map(List::copyOf).toList());
    }

    /**
     * Delivers one queued report; its variables and the review lookup are built lazily inside
     * deliver's callable, so the review counts are read at send time.
     */
    void deliverQueued(MiraReportsTable.Report report) {
        var delivery = JSON.parseSilent(report.payloadJson, Delivery.class);
        deliver(report.occurrenceId, delivery.reporter, () -> {
            var variables = new VariableLookup();
            delivery.variables.entrySet().forEach(entry -> {
                var value = entry.getValue().getAsJsonPrimitive();
                variables.addVariable(entry.getKey(),
                        value.isNumber() ? value.getAsDouble() : value.getAsString());
            });
            reviewVariables(delivery.review).forEach(variables::addVariable);
            return variables;
        }, new AlertLifecycleActor(delivery.actorType, delivery.actorId));
    }

    /**
     * Skips validation when the only change is disabling the alert, with reporters and global
     * references equal as JSON trees, so such a configuration can be disabled without its
     * reporters being checked again.
     */
    public void validateUpdate(AuthCtx actor, AlertConfiguration existing,
            AlertConfiguration configuration) throws Exception {
        if (existing.enabled && !configuration.enabled
                && JSON.toJsonElement(existing.reporters).equals(JSON.toJsonElement(configuration.reporters))
                && JSON.toJsonElement(existing.globalReporterIds)
                        .equals(JSON.toJsonElement(configuration.globalReporterIds)))
            return;
        validateDraft(actor, configuration);
    }

    /**
     * Rejects null lists, duplicate or unknown global reference ids, reporters without a type or
     * name, and ids that collide with each other or with a global reference. Blank reporter ids
     * are replaced with a random UUID on the passed configuration. Webhooks are fully validated;
     * mail and ServiceNow reporters are checked against their channel, including the actor's right
     * to use it, only when a channel id is set.
     */
    public void validateDraft(AuthCtx actor, AlertConfiguration configuration) throws Exception {
        if (configuration.reporters == null || configuration.globalReporterIds == null)
            throw new IllegalArgumentException("Reporter definitions and global references must be lists");
        var globalIds = new HashSet<String>();
        // Global settings are read only when the configuration references at least one global
        // reporter.
        var globals = configuration.globalReporterIds.isEmpty() ? Map.<String, AlertConfiguration.Reporter>of()
                : settingsDAO.getUnsafe().alertReporters;
        for (var id : configuration.globalReporterIds) {
            if (!globalIds.add(id)) throw new IllegalArgumentException("Duplicate global reporter reference");
            if (!globals.containsKey(id))
                throw new IllegalArgumentException("Unknown global reporter: " + id);
        }
        var ids = new HashSet<String>();
        for (var reporter : configuration.reporters) {
            if (reporter == null || reporter.type == null)
                throw new IllegalArgumentException("Unsupported MIRA alert reporter type");
            if (StringUtils.isBlank(reporter.id)) reporter.id = UUID.randomUUID().toString();
            if (StringUtils.isBlank(reporter.name))
                throw new IllegalArgumentException("A reporter name is required");
            if (globalIds.contains(reporter.id) || !ids.add(reporter.id))
                throw new IllegalArgumentException("Duplicate MIRA alert reporter ID");
            if (reporter.type == AlertConfiguration.Reporter.Type.WEBHOOK) {
                if (reporter.grouped)
                    throw new IllegalArgumentException("Webhook reporters cannot group notifications");
                validateWebhook(reporter.webhook);
            } else if (StringUtils.isNotBlank(reporter.channelId)) {
                if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
                    loadMailChannel(reporter.channelId, actor, true);
                } else {
                    var channel = loadChannel(reporter.channelId, actor, true);
                    // ServiceNow channels also have their connection resolved with internal admin
                    // auth during validation.
                    serviceNowService.resolveConnection(channel, DSSAuthCtx.internalAdminAuth());
                }
            }
        }
    }

    /**
     * Queues reports for each evaluation result, continuing past per-report failures after logging
     * them. Thread.interrupted() clears the flag first so the loop's own work is not cut short,
     * and the flag is restored at the end if it was set on entry or any failure was caused by an
     * interruption.
     */
    void enqueueReports(AgentEvaluationContext context,
            List<AlertEvaluationApplicationResults.ReportRequest> reports) {
        var interrupted = Thread.interrupted();
        try {
            for (var report : reports) {
                try {
                    var evidence = report.evidence();
                    String severity;
                    // Without evidence the report refers to an existing occurrence, so evidence
                    // and severity come from its opening event.
                    if (evidence == null) {
                        var opening = stateRepository.getAlertOpeningEvent(report.occurrenceId());
                        evidence = Objects.requireNonNull(opening.evaluationEvidence());
                        severity = Objects.requireNonNull(opening.stateSnapshot().occurrenceSeverity()).name();
                    } else if (evidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence) {
                        var evaluation = Objects.requireNonNull(report.evaluation());
                        var progress = Objects.requireNonNull(evaluation.breachProgress());
                        // For time-bucketed metrics the severity is CRITICAL when a critical
                        // threshold exists and the critical breach count reaches it; with a
                        // threshold of 3, a count of 3 gives CRITICAL and 2 gives WARNING.
                        int criticalCount = Objects.requireNonNull(progress.criticalBreachCount());
                        severity = progress.criticalBreachCountThreshold() != null
                                && criticalCount >= progress.criticalBreachCountThreshold()
                                ? "CRITICAL" : "WARNING";
                    } else {
                        // Other evidence reports CRITICAL when breached and HEALTHY otherwise.
                        severity = evidence.detectionResult.observedStatus().isBreached() ? "CRITICAL" : "HEALTHY";
                    }
                    // Only metric evidence provides an observation, and only agent review evidence
                    // provides a review result; the other case stays null.
                    MonitoringObservation observation = evidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence metric
                            ? toReporterObservation(metric) : null;
                    AlertEvaluationEvidence.AgentReviewResult review = evidence instanceof AlertEvaluationEvidence.AgentReviewEvidence agentReview
                            ? agentReview.agentReviewResult : null;
                    submit(report.occurrenceId(), evidence.loc, report.reporters(), report.configuration(),
                            context.infrastructure(), context.agent(), context.settings(), observation, severity,
                            review, AlertLifecycleActor.scheduler("mira-alert-reporter"));
                } catch (Exception reporterFailure) {
                    if (reporterFailure instanceof InterruptedException
                            || ExceptionUtils.hasCauseOfClass(reporterFailure, InterruptedException.class))
                        interrupted = true;
                    logger.errorV(reporterFailure,
                            "Failed to queue notifications for Agent Management alert %s", report.occurrenceId());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Rebuilds a monitoring observation from metric evidence so prepareReports can fill
     * metric.value and the window bounds.
     */
    private MonitoringObservation toReporterObservation(
            AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence) {
        var observation = evidence.observation;
        return new MonitoringObservation(evidence.configurationSnapshot.subjectId,
                evidence.configurationSnapshot.evaluationSettings.granularity, observation.value,
                evidence.computedAt, observation.latestContributingSourceTimestamp,
                evidence.window.startInclusive, evidence.window.endExclusive,
                evidence.window.monitoringTimezone, observation.sampleCount);
    }

    /**
     * Does nothing for a null or empty reporter list. Requests go to the executor in batches of
     * 100, so 250 requests make batches of 100, 100 and 50. When a batch cannot be persisted, each
     * of its reports gets a recorded FAILED result; scheduler actors continue with the next batch,
     * any other actor gets an exception and later batches are not submitted.
     */
    public void submit(String occurrenceId, ResolvedAlertLoc loc, List<AlertConfiguration.Reporter> reporters,
            AlertConfiguration configuration, AbstractMiraInfra infrastructure, KnownAgent agent, MiraSettings settings,
            MonitoringObservation observation, String severity,
            AlertEvaluationEvidence.AgentReviewResult reviewResult, AlertLifecycleActor actor) {
        if (reporters == null || reporters.isEmpty()) return;
        var requests = prepareReports(occurrenceId, loc, reporters, configuration, infrastructure, agent, settings,
                observation, severity, reviewResult, actor);
        for (int start = 0; start < requests.size(); start += 100) {
            var batch = requests.subList(start, Math.min(requests.size(), start + 100));
            try {
                executor.submit(batch);
            } catch (Exception e) {
                logger.errorV(e, "Failed to persist MIRA reports for alert %s", occurrenceId);
                for (var request : batch) {
                    var delivery = JSON.parseSilent(request.payloadJson, Delivery.class);
                    var reporter = delivery.reporter;
                    var details = AlertReporterResult.Details.empty();
                    details.reporterName = reporter.name;
                    details.actorType = actor.type();
                    details.actorId = actor.id();
                    recordResult(new AlertReporterResult(UUID.randomUUID().toString(), occurrenceId, Instant.now(),
                            reporter.id, reporter.channelId, reporter.type,
                            reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
                                    ? AlertReporterResult.Operation.CREATE : AlertReporterResult.Operation.SEND,
                            AlertReporterResult.Status.FAILED,
                            "Reporter delivery was not attempted because the request could not be queued.",
                            details));
                }
                if (actor.type() != AlertLifecycleActor.Type.SCHEDULER)
                    throw new IllegalStateException(
                            "The report could not be queued; delivery was not attempted.", e);
            }
        }
    }

    /**
     * Renders the alert variables once into a JSON object shared by every Delivery and builds one
     * report row per reporter; each Delivery is serialized separately into its payload. Agent
     * review subjects get empty metric id and name, and a missing observation gives empty metric
     * value and window strings.
     */
    public List<MiraReportsTable.Report> prepareReports(String occurrenceId, ResolvedAlertLoc loc,
            List<AlertConfiguration.Reporter> reporters, AlertConfiguration configuration,
            AbstractMiraInfra infrastructure, KnownAgent agent, MiraSettings settings,
            MonitoringObservation observation, String severity, AlertEvaluationEvidence.AgentReviewResult reviewResult,
            AlertLifecycleActor actor) {
        var variables = new JsonObject();
        variables.addProperty("alert.name", StringUtils.defaultString(configuration.name));
        variables.addProperty("alert.description", StringUtils.defaultString(configuration.description));
        variables.addProperty("alert.id", occurrenceId);
        variables.addProperty("agent.name", StringUtils.defaultIfBlank(agent.displayName, agent.id));
        variables.addProperty("agent.id", agent.id);
        variables.addProperty("infrastructure.name", infrastructure.name);
        variables.addProperty("metric.id", AlertConfiguration.isAgentReviewSubject(configuration.subjectId)
                ? "" : StringUtils.defaultString(configuration.subjectId));
        if (observation == null) variables.addProperty("metric.value", "");
        else variables.addProperty("metric.value", observation.value());
        variables.addProperty("metric.name", AlertConfiguration.isAgentReviewSubject(configuration.subjectId)
                ? "" : metricName(configuration.subjectId, settings, agent));
        variables.addProperty("alert.severity", severity);
        variables.addProperty("metric.windowStart", observation == null ? "" : observation.windowStartInclusive().toString());
        variables.addProperty("metric.windowEnd", observation == null ? "" : observation.windowEndExclusive().toString());
        var now = Instant.now();
        var requests = new ArrayList<MiraReportsTable.Report>();
        for (var reporter : reporters) {
            var delivery = new Delivery();
            delivery.reporter = reporter;
            delivery.variables = variables;
            delivery.review = reviewResult;
            delivery.actorType = actor.type();
            delivery.actorId = actor.id();
            var request = new MiraReportsTable.Report();
            request.id = UUID.randomUUID().toString();
            // All rows of one call share the same creation time.
            request.createdAt = MiraSQLiteQueryUtils.formatUtcForComparison(now);
            request.occurrenceId = occurrenceId;
            request.configurationId = loc.configurationId;
            request.origin = loc.origin;
            request.alertType = loc.type;
            request.subjectId = loc.subjectId;
            request.scopeId = loc.scopeId;
            request.infraName = loc.infraName;
            request.agentId = loc.agentId;
            request.configurationName = StringUtils.defaultString(configuration.name);
            request.agentName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
            request.reporterName = StringUtils.defaultString(reporter.name);
            request.reporterId = reporter.id;
            request.grouped = reporter.grouped;
            // Grouped rows become available only after the group wait, so alerts arriving in that
            // window can join; a wait of 60 seconds makes availableAt now plus 60 seconds.
            request.availableAt = MiraSQLiteQueryUtils.formatUtcForComparison(
                    request.grouped ? now.plusSeconds(settings.notificationGroupWaitSeconds) : now);
            if (request.grouped) {
                // Alerts share a group only when origin, configuration, reporter, wait time and
                // the origin's location match: scope id for scope origins, infrastructure name for
                // infra and agent origins, and agent id for agent origins.
                request.groupKey = JSON.json(Arrays.asList(loc.origin, loc.configurationId, reporter.id,
                        loc.origin == AlertConfigurationOriginType.SCOPE ? loc.scopeId : null,
                        loc.origin == AlertConfigurationOriginType.INFRA || loc.origin == AlertConfigurationOriginType.AGENT
                                ? loc.infraName : null,
                        loc.origin == AlertConfigurationOriginType.AGENT ? loc.agentId : null,
                        settings.notificationGroupWaitSeconds));
            }
            request.payloadJson = JSON.json(delivery);
            requests.add(request);
        }
        return requests;
    }

    /**
     * Requeues a chosen set of reports for immediate delivery, mutating the passed rows. The size
     * must be between 1 and the table's maximum group size. A grouped selection of more than one
     * gets a shared batch id, which makes deliverGrouped treat it as an explicit selection; the
     * group key is cleared.
     */
    public void submitSelection(List<MiraReportsTable.Report> requests, boolean grouped) throws Exception {
        if (requests.isEmpty() || requests.size() > MiraReportsTable.maxGroupSize())
            throw new IllegalArgumentException("Invalid report selection size");
        var batchId = grouped && requests.size() > 1 ? UUID.randomUUID().toString() : null;
        var now = MiraSQLiteQueryUtils.formatUtcForComparison(Instant.now());
        for (var request : requests) {
            request.batchId = batchId;
            request.groupKey = null;
            request.grouped = grouped;
            request.createdAt = now;
            request.availableAt = now;
        }
        executor.submit(requests);
    }

    /**
     * Returns the configuration's own reporters followed by the referenced global reporters in
     * reference order; references missing from the settings are skipped.
     */
    public static List<AlertConfiguration.Reporter> resolveReporters(AlertConfiguration configuration,
            MiraGlobalAlertingSettings settings) {
        var reporters = new ArrayList<AlertConfiguration.Reporter>(configuration.reporters);
        for (var id : configuration.globalReporterIds) {
            var reporter = settings.alertReporters.get(id);
            if (reporter != null) reporters.add(reporter);
        }
        return reporters;
    }

    @UIModel
    public static class TestResult {
        public boolean succeeded;
        public boolean warnings;
        public @Nullable String incidentNumber;
        public @Nullable String error;
    }

    /**
     * Sends a real delivery with synthetic data: every available variable starts as "TEST <name>",
     * then chosen ones get realistic values, such as failCount 1 and the other review counts 0.
     * Grouped reporters get two reports with distinct alert and agent ids sent as a test group, so
     * nothing is recorded and no review lookup is made; others go through deliver with a null
     * occurrence id, which also skips recording.
     */
    public TestResult test(AlertConfiguration.Reporter reporter, AlertLifecycleActor actor) throws Exception {
        var variables = new VariableLookup();
        for (var name : AVAILABLE_VARIABLES) variables.addVariable(name, "TEST " + name);
        variables.addVariable("alert.name", "TEST — Agent Management reporter");
        variables.addVariable("alert.description", "Synthetic alert data for a real reporter delivery test.");
        variables.addVariable("alert.severity", "WARNING");
        variables.addVariable("metric.value", 42);
        variables.addVariable("metric.windowStart", Instant.now().minusSeconds(3600).toString());
        variables.addVariable("metric.windowEnd", Instant.now().toString());
        variables.addVariable("review.countsAvailable", "true");
        variables.addVariable("alerts.count", 1);
        for (var count : List.of("passCount", "failCount", "conflictCount", "emptyCount", "skippedCount"))
            variables.addVariable("review." + count, count.equals("failCount") ? 1 : 0);
        AlertReporterResult result;
        if (reporter.grouped) {
            var reports = new ArrayList<MiraReportsTable.Report>();
            for (int i = 1; i <= 2; i++) {
                var delivery = new Delivery();
                delivery.reporter = reporter;
                delivery.actorType = actor.type();
                delivery.actorId = actor.id();
                delivery.variables = new JsonObject();
                // Each synthetic value is copied from the test lookup into the stored JSON, so
                // both grouped reports start with the same data before the per-report overrides.
                for (var name : AVAILABLE_VARIABLES) delivery.variables.add(name, JSON.toJsonElement(variables.rawGet(name)));
                delivery.variables.addProperty("alert.id", "reporter-test-" + i);
                delivery.variables.addProperty("agent.name", "TEST Agent " + i);
                delivery.variables.addProperty("agent.id", "test-agent-" + i);
                var report = new MiraReportsTable.Report();
                report.id = "reporter-test-" + i;
                report.occurrenceId = report.id;
                report.payloadJson = JSON.json(delivery);
                reports.add(report);
            }
            result = deliverGrouped(reports, true);
        } else {
            result = deliver(null, reporter, () -> variables, actor);
        }
        var response = new TestResult();
        response.succeeded = result.succeeded();
        response.warnings = result.status() == AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS;
        response.incidentNumber = result.incidentNumber();
        response.error = result.error();
        return response;
    }

    /**
     * Always returns every review.* name, blank by default with countsAvailable "false", so
     * templates resolve even without a review. A review adds its keys, a reason sentence and, when
     * counts can be read, per-status counts and a summary such as "PASS: 3; FAIL: 1; CONFLICT: 0;
     * EMPTY: 0; SKIPPED: 0. Counts at notification time.", prefixed with a partial-results note
     * for RUN_ERROR.
     */
    Map<String, Object> reviewVariables(AlertEvaluationEvidence.AgentReviewResult review) {
        var values = new HashMap<String, Object>();
        AVAILABLE_VARIABLES.stream().filter(name -> name.startsWith("review.")).forEach(name -> values.put(name, ""));
        values.put("review.countsAvailable", "false");
        if (review == null) return values;
        values.put("review.projectKey", review.projectKey);
        values.put("review.id", review.agentReviewId);
        values.put("review.runId", StringUtils.defaultString(review.runId));
        final String reasonText;
        switch (review.reason) {
            case NONE: reasonText = "No failing review result was detected."; break;
            case TEST_FAILURE: reasonText = "The review contains failed, conflicting or empty test results."; break;
            case RUN_ERROR: reasonText = "The review run failed during execution."; break;
            case REVIEW_MISSING: reasonText = "The agent review no longer exists."; break;
            case NOT_LINKED: reasonText = "The review is no longer linked to this agent."; break;
            case READ_ERROR: reasonText = "The review results could not be read."; break;
            // Any reason outside the listed cases stops with an error instead of producing a
            // reason text.
            default: throw new IncompatibleClassChangeError();
        }
        values.put("review.reason", reasonText);
        values.put("review.summary", "Test result counts are unavailable.");
        // Without a run id, or when the review is missing, unlinked or unreadable, counts are not
        // looked up and the defaults stay.
        if (review.runId == null || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.READ_ERROR
                || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.REVIEW_MISSING
                || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.NOT_LINKED)
            return values;
        try {
            // Tallies the run's result statuses into an EnumMap and blocks until the stream
            // completes; statuses with no results report 0.
            var counts = agentReviewInternalDB.streamRunResultStatuses(review.projectKey,
                    review.agentReviewId, review.runId)
                    .collect(() -> new EnumMap<AgentReviewStatus, Long>(AgentReviewStatus.class),
                            (totals, status) -> totals.merge(status, 1L, Long::sum))
                    .block();
            if (counts == null) return values;
            values.put("review.countsAvailable", "true");
            values.put("review.passCount", counts.getOrDefault(AgentReviewStatus.PASS, 0L));
            values.put("review.failCount", counts.getOrDefault(AgentReviewStatus.FAIL, 0L));
            values.put("review.conflictCount", counts.getOrDefault(AgentReviewStatus.CONFLICT, 0L));
            values.put("review.emptyCount", counts.getOrDefault(AgentReviewStatus.EMPTY, 0L));
            values.put("review.skippedCount", counts.getOrDefault(AgentReviewStatus.SKIPPED, 0L));
            values.put("review.summary",
                    "%sPASS: %s; FAIL: %s; CONFLICT: %s; EMPTY: %s; SKIPPED: %s. Counts at notification time."
                            .formatted(review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.RUN_ERROR
                            ? "Partial results from the failed run. " : "",
                                    values.get("review.passCount"), values.get("review.failCount"),
                            values.get("review.conflictCount"), values.get("review.emptyCount"),
                            values.get("review.skippedCount")));
        } catch (Exception e) {
            // A failed count lookup is logged with only the exception class and keeps the
            // counts-unavailable defaults.
            logger.warnV("Could not load MIRA reporter review counts for %s/%s run %s (%s)",
                    review.projectKey, review.agentReviewId, review.runId, e.getClass().getSimpleName());
        }
        return values;
    }

    /**
     * Sends one report through the executor and returns its result. Success is SUCCEEDED, or
     * SUCCEEDED_WITH_WARNINGS when mail reports warnings; any failure except interruption becomes
     * a FAILED result with a generic error, since a timeout may hide a completed external call.
     * The result is recorded only when an occurrence id is given; test calls use "reporter-test"
     * as the occurrence id.
     */
    AlertReporterResult deliver(@Nullable String occurrenceId, AlertConfiguration.Reporter reporter,
            Supplier<VariableLookup> variables, AlertLifecycleActor actor) {
        try (var alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            var details = AlertReporterResult.Details.empty();
            var status = AlertReporterResult.Status.FAILED;
            String error = null;
            try {
                details = executor.send(() -> {
                    try (var deliveryLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
                        var resolvedVariables = variables.get();
                        // Single deliveries always render with alerts.count 1.
                        resolvedVariables.addVariable("alerts.count", 1);
                        return switch (reporter.type) {
                            case MAIL -> deliverMail(reporter, resolvedVariables, null);
                            case SERVICENOW -> deliverServiceNow(reporter, resolvedVariables, null);
                            case WEBHOOK -> deliverWebhook(reporter, resolvedVariables);
                        };
                    }
                });
                status = details.mail() != null && details.mail().warnings()
                        ? AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS
                        : AlertReporterResult.Status.SUCCEEDED;
                logger.debugV("Reporter delivery succeeded for MIRA alert %s, reporter %s (%s), channel %s, status %s",
                        occurrenceId, reporter.id, reporter.type, reporter.channelId, status);
            } catch (Exception e) {
                // Interruption is restored and rethrown as cancellation so no result is recorded
                // and the queued request is kept.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Reporter delivery interrupted; keeping the queued request for restart");
                }
                logger.warnV("Reporter delivery failed for MIRA alert %s, reporter %s, channel %s (%s)", occurrenceId,
                        reporter.id, reporter.channelId, failureDiagnostic(e));
                error = "Reporter delivery could not be confirmed; check the reporter configuration and channel. A timeout does not mean that the external operation failed.";
            }
            details.reporterName = reporter.name;
            details.actorType = actor.type();
            details.actorId = actor.id();
            var result = new AlertReporterResult(UUID.randomUUID().toString(), StringUtils.defaultString(occurrenceId, "reporter-test"), Instant.now(),
                    reporter.id, reporter.channelId, reporter.type,
                    reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
                            ? AlertReporterResult.Operation.CREATE : AlertReporterResult.Operation.SEND,
                    status, error, details);
            if (occurrenceId != null) recordResult(result);
            return result;
        }
    }

    /**
     * Storage failures are logged, not thrown, so a delivery that already happened is not reported
     * as failed by its caller.
     */
    private void recordResult(AlertReporterResult result) {
        try {
            stateRepository.recordReporterResult(result);
        } catch (Exception e) {
            logger.errorV(e, "Failed to record reporter result for MIRA alert %s, reporter %s, channel %s, status %s",
                    result.occurrenceId(), result.reporterId(), result.channelId(), result.status());
        }
    }

    /**
     * Only validation errors and ServiceNow errors contribute their message to logs; any other
     * exception is reduced to its class name.
     */
    private static String failureDiagnostic(Exception error) {
        if (error instanceof ServiceNowIncidentFields.ValidationException validation)
            return "ServiceNow field validation failed: " + validation.reason();
        return error instanceof ReporterValidationException || error instanceof ServiceNowIncidentService.ServiceNowException
                ? error.getMessage() : error.getClass().getSimpleName();
    }

    /**
     * Checks the stored webhook definition again at send time, then runs the webhook handler with
     * the rendered lookup. No details are returned for webhooks.
     */
    private AlertReporterResult.Details deliverWebhook(AlertConfiguration.Reporter reporter,
            VariableLookup variables) throws Exception {
        validateWebhook(reporter.webhook);
        var event = new IntegrationDirectUseEvent();
        event.lookup = variables;
        new WebhookIntegrationHandler(reporter.webhook, 5).handleEvent(event, new InfoMessage.InfoMessages());
        return AlertReporterResult.Details.empty();
    }

    /**
     * Requires an http or https URL without whitespace and one of five methods. The timeout, when
     * set, must be 1 to Integer.MAX_VALUE / 1000, which is 2,147,483 seconds, so converting it to
     * milliseconds fits in an int. Every template in URL, parameters, headers and body must use
     * only known variables.
     */
    private static void validateWebhook(AbstractWebhookIntegrationParams.@Nullable WebhookIntegrationParams params) {
        if (params == null || StringUtils.isBlank(params.url) || !params.url.matches("^https?://[^\\s]+$")
                || params.method == null || !Set.of("GET", "POST", "PUT", "PATCH", "DELETE").contains(params.method))
            throw new ReporterValidationException("Incomplete webhook reporter configuration");
        if (params.timeoutSeconds != null
                && (params.timeoutSeconds < 1 || params.timeoutSeconds > Integer.MAX_VALUE / 1000))
            throw new ReporterValidationException(
                    "Webhook timeout must be a positive number of seconds no greater than " + (Integer.MAX_VALUE / 1000));
        validateVariables(params.url);
        validateWebhookValues(params.parameters);
        validateWebhookValues(params.headers);
        // Only POST, PUT and PATCH carry a body; form bodies are checked as key-value lists and
        // other bodies as a single template.
        if (Set.of("POST", "PUT", "PATCH").contains(params.method)) {
            if (params.mime == null || !Set.of("application/json", "application/xml", "text/html",
                    "text/plain", "application/x-www-form-urlencoded").contains(params.mime))
                throw new ReporterValidationException("Unsupported webhook body type");
            if ("application/x-www-form-urlencoded".equals(params.mime)) validateWebhookValues(params.form);
            else validateVariables(params.payload);
        }
    }

    /**
     * A null list is rejected, as is any entry without a key or value; each value is checked for
     * unknown variables.
     */
    private static void validateWebhookValues(@Nullable List<SimpleKeyValue> values) {
        if (values == null) throw new ReporterValidationException("Incomplete webhook reporter configuration");
        for (var value : values)
            if (value == null || StringUtils.isBlank(value.key) || value.value == null)
                throw new ReporterValidationException("Incomplete webhook reporter configuration");
            else validateVariables(value.value);
    }

    /**
     * Validates every template the incident will use, including TEXT fields where a non-blank
     * reporter override replaces the channel default, before resolving fields. A pre-rendered
     * grouped description replaces the resolved description. Returns the created incident's number
     * and sys id.
     */
    private AlertReporterResult.Details deliverServiceNow(AlertConfiguration.Reporter reporter,
            com.daltetra.dip.server.notifications.VariableLookup variables,
            @Nullable String renderedDescription) throws Exception {
        validateVariables(reporter.title);
        validateVariables(reporter.description);
        var channel = loadChannel(reporter.channelId, DSSAuthCtx.internalAdminAuth(), false);
        for (var field : channel.effectiveFields()) {
            if (field.type == ServiceNowChannelConfiguration.FieldType.TEXT) {
                var override = reporter.fieldValues == null ? null : reporter.fieldValues.get(field.name);
                validateVariables(StringUtils.isNotBlank(override) ? override : field.defaultValue);
            }
        }
        var fields = ServiceNowIncidentFields.resolve(channel, params(reporter), variables);
        if (renderedDescription != null) fields.put("description", renderedDescription);
        var created = serviceNowService.createIncident(channel, DSSAuthCtx.internalAdminAuth(), fields);
        return new AlertReporterResult.Details(1,
                new AlertReporterResult.ServiceNowDetails(created.number(), created.sysId()), null);
    }

    private AlertReporterResult.Details deliverMail(AlertConfiguration.Reporter reporter,
            com.daltetra.dip.server.notifications.VariableLookup variables,
            @Nullable String renderedBody) throws Exception {
        // Confirms the channel is a mail channel without a permission check; permissions are
        // checked when drafts are validated.
        loadMailChannel(reporter.channelId, DSSAuthCtx.internalAdminAuth(), false);
        // Subject, message body and template format are required; sender and recipients are passed
        // through as templates for the handler.
        if (reporter.mail == null || StringUtils.isBlank(reporter.title) || StringUtils.isBlank(reporter.mail.message)
                || reporter.mail.templateFormat == null)
            throw new ReporterValidationException("Incomplete mail reporter configuration");
        var params = new MailIntegrationParams.FreeFormIntegrationParams();
        params.channelId = reporter.channelId;
        params.subject = reporter.title;
        params.sender = reporter.mail.sender;
        params.recipient = reporter.mail.recipient;
        params.ccRecipient = reporter.mail.ccRecipient;
        params.bccRecipient = reporter.mail.bccRecipient;
        params.sendAsHTML = reporter.mail.sendAsHTML;
        params.message = reporter.mail.message;
        params.messageSource = TemplatedContent.MessageSource.INLINE;
        params.templateFormat = reporter.mail.templateFormat;
        var event = new IntegrationDirectUseEvent();
        event.lookup = mailVariables(variables);
        var outcome = new InfoMessage.InfoMessages();
        new MailIntegrationHandler(DSSAuthCtx.internalAdminAuth(), new IntegrationMeta.PermissionCheckContext(false),
                params, TemplatesDAO.TemplateType.DIRECT_USAGE).handleEvent(event, outcome, renderedBody);
        outcome.summarize();
        // Errors and fatal messages fail the delivery; warnings only mark the result.
        if (outcome.error || outcome.fatal) throw new IllegalStateException("Mail delivery failed");
        // Flags results where the handler dropped recipients, recognised by these message titles.
        var recipientsFiltered = outcome.messages.stream().anyMatch(message ->
                "Unauthorized email address".equals(message.title) || "Invalid email address".equals(message.title));
        return new AlertReporterResult.Details(1, null,
                new AlertReporterResult.MailDetails(outcome.warning, recipientsFiltered));
    }

    /**
     * Builds the mail lookup from the available variables only, both flat and nested by prefix:
     * "alert.name" is added as is and also as key "name" inside an "alert" map, so templates can
     * read either form.
     */
    private static VariableLookup mailVariables(
            com.daltetra.dip.server.notifications.VariableLookup variables) throws Exception {
        var lookup = new VariableLookup();
        var groups = new HashMap<String, Map<String, Object>>();
        for (var name : AVAILABLE_VARIABLES) {
            var value = variables.rawGet(name);
            lookup.addVariable(name, value);
            int separator = name.indexOf('.');
            groups.computeIfAbsent(name.substring(0, separator), ignored -> new HashMap<>())
                    .put(name.substring(separator + 1), value);
        }
        groups.forEach(lookup::addVariable);
        return lookup;
    }

    /**
     * Reads the channel inside a read transaction, joining an open one if present, and checks the
     * actor's use permission only when asked.
     */
    private MailChannelConfiguration loadMailChannel(String channelId, AuthCtx actor, boolean checkUse)
            throws Exception {
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            var channel = channelsDAO.getMandatory(channelId);
            if (!(channel.getConfiguration() instanceof MailChannelConfiguration))
                throw new ReporterValidationException("The selected messaging channel is not a mail channel");
            if (checkUse) channelPermissionsService.checkIntegrationChannelUse(actor, channel);
            return (MailChannelConfiguration) channel.getConfiguration();
        }
    }

    /**
     * Names business KPIs from their definition, looked up by the id without the "business."
     * prefix, and falls back to the raw id when no definition resolves; other ids use the built-in
     * metric label.
     */
    static String metricName(String metricId, MiraSettings settings, KnownAgent agent) {
        if (metricId.startsWith("business.")) {
            var definition = AlertMetricCatalog.resolveBusinessKPIDefinition(metricId, settings, agent);
            return definition == null ? metricId
                    : AlertMetricCatalog.businessKPIMetricDefinition(metricId.substring("business.".length()), definition).label();
        }
        return AlertMetricCatalog.builtInMetricMetadata(metricId).label();
    }

    /**
     * Checks the channel type and optional permission inside the read transaction, then parses and
     * validates the ServiceNow configuration after it closes.
     */
    private ServiceNowChannelConfiguration loadChannel(String channelId, AuthCtx actor, boolean checkUse)
            throws Exception {
        final IntegrationChannel channel;
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            channel = channelsDAO.getMandatory(channelId);
            if (!ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type))
                throw new ReporterValidationException("The selected messaging channel is not a ServiceNow Incident channel");
            if (checkUse) channelPermissionsService.checkIntegrationChannelUse(actor, channel);
        }
        var configuration = channel.getConfigurationAs(ServiceNowChannelConfiguration.class);
        configuration.validate();
        return configuration;
    }

    private static ServiceNowIntegrationParams params(AlertConfiguration.Reporter reporter) {
        var params = new ServiceNowIntegrationParams();
        params.channelId = reporter.channelId;
        params.title = reporter.title;
        params.description = reporter.description;
        // Missing field overrides become an empty map.
        params.fieldValues = reporter.fieldValues == null ? Map.of() : reporter.fieldValues;
        return params;
    }

    /**
     * Null templates pass; any ${name} whose name is not available is rejected, so "${alert.name}"
     * passes while "${alert.owner}" fails.
     */
    private static void validateVariables(String value) {
        if (value == null) return;
        var matcher = VARIABLE.matcher(value);
        while (matcher.find()) {
            if (!AVAILABLE_VARIABLES.contains(matcher.group(1))) {
                throw new ReporterValidationException("Unknown MIRA alert variable in reporter template");
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.reporters");
}
