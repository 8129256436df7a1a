/*
 * Queues alert notifications for monitored agents and delivers them through mail, ServiceNow
 * incident and webhook reporters, and also validates reporter definitions before a configuration
 * is saved. Alerts enter through enqueueReports or submit. prepareReports builds the template
 * variables and splits each mail reporter into one Delivery per resolved recipient; each Delivery
 * is serialized as JSON into a report row and handed to the executor queue. On startup the
 * executor is started with deliverQueued, which decodes the payloads, resolves owner recipients,
 * groups rows by reporter definition and recipient, and sends them singly through deliver or
 * combined through deliverGrouped. Every attempt becomes an AlertReporterResult recorded in the
 * state repository, and interruption is turned into CancellationException instead of a recorded
 * failure.
 */
package com.daltetra.dip.mira.alerting;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang.StringUtils.defaultString;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.agentreview.AgentReviewInternalDB;
import com.daltetra.dip.agentreview.AgentReviewStatus;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.i18n.TranslationService;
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
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Spring service. It is both the event listener that starts the queue consumer and the holder of
 * all send paths, so every collaborator below is injected once and shared by the queue thread and
 * the request threads that call validate, submit or test.
 */
@Service
public class MiraAlertReporterService implements ApplicationListener<DSSStartedEvent>{
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.reporters");
	/**
	 * Whitelist of template variable names. validateVariables rejects any ${...} name outside this
	 * set, test fills every entry with synthetic data, and mailVariables copies only these names.
	 * Every entry has a dot, which mailVariables needs to split a name into a namespace and a key:
	 * "alerts.count" becomes key "count" in namespace "alerts".
	 */
	private static final Set<String> AVAILABLE_VARIABLES = Set.of(
			"alerts.count", "alert.name", "alert.description", "alert.id", "alert.severity",
			"agent.name", "agent.id", "infrastructure.name", "metric.id", "metric.name", "metric.value",
			"metric.windowStart", "metric.windowEnd", "review.projectKey", "review.id", "review.runId",
			"review.reason", "review.summary", "review.countsAvailable", "review.passCount",
			"review.failCount", "review.conflictCount", "review.emptyCount", "review.skippedCount");
	/**
	 * Captures everything between "${" and the first closing brace, so "${agent.name}" yields
	 * "agent.name". A "${" with no closing brace does not match at all.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

	@Autowired
	private MiraGlobalAlertingSettingsDAO settingsDAO;
	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;
	@Autowired
	private UsersService usersService;
	@Autowired
	private AgentReviewInternalDB agentReviewInternalDB;
	@Autowired
	private IntegrationChannelsDAO channelsDAO;
	@Autowired
	private IntegrationChannelPermissionsService channelPermissionsService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private ServiceNowIncidentService serviceNowService;
	/**
	 * Used three ways: submit hands serialized rows to the queue, start registers the batch
	 * consumer, and send runs each outbound call. Every external delivery in this class goes
	 * through send.
	 */
	@Autowired
	private MiraAlertReporterExecutor executor;
	@Autowired
	private AlertingStateRepository stateRepository;
	@Autowired
	private MiraOwnerMailService ownerMailService;
	@Autowired
	private AgentHistoryAppendService agentHistoryAppendService;
	@Autowired
	private TranslationService translations;

	/**
	 * Marks failures whose message may be shown as the result error. deliverGrouped copies its
	 * message into the error, and failureDiagnostic logs its message, while any other exception is
	 * reduced to a generic text or to its class name.
	 */
	private static final class ReporterValidationException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		private ReporterValidationException(String diagnostic) {
			super(diagnostic);
		}
	}

	/**
	 * Payload stored as JSON in each report row by serializeReports and parsed back by
	 * deliverQueued, so every field must survive a JSON round trip. It carries the reporter
	 * definition, the alert variables and the actor, plus the per-recipient state that
	 * prepareReports adds.
	 */
	static class Delivery {
		public AlertConfiguration.Reporter reporter;
		public Map<String, Object> variables;
		public AlertEvaluationEvidence.@Nullable AgentReviewResult review;
		public AlertLifecycleActor.Type actorType;
		public String actorId;
		/**
		 * Null means no per-recipient split was made (non-mail reporter, or mail without a split).
		 * An empty string means an owner-type reporter found no address. Any other value is one
		 * individual address, and deliverMail then sends to it alone, with no cc or bcc.
		 */
		public @Nullable String recipient;
		/**
		 * Per-message variables taken from a mail sequence definition. deliverMail exposes them to
		 * the template under the single variable "mailVariables".
		 */
		public @Nullable Map<String, Object> mailVariables;
		/**
		 * A non-null reason marks an owner-recipient delivery. That makes deliverQueued and
		 * recordDeliveryResult also append agent history entries.
		 */
		public MiraOwnerMailService.@Nullable Reason ownerRecipientReason;
		public boolean fallbackRecipientUsed;
		/**
		 * Set when recipient preparation failed at queue time. deliverQueued then records a FAILED
		 * result and never sends.
		 */
		public @Nullable String preparationError;

		Delivery() {
		}

		/**
		 * Copies references, not contents: every split delivery shares the same reporter object
		 * and variables map as its source. preparationError is not copied, because a split only
		 * happens after preparation succeeded.
		 */
		Delivery(Delivery source, String recipient) {
			reporter = source.reporter;
			variables = source.variables;
			review = source.review;
			actorType = source.actorType;
			actorId = source.actorId;
			ownerRecipientReason = source.ownerRecipientReason;
			fallbackRecipientUsed = source.fallbackRecipientUsed;
			mailVariables = source.mailVariables;
			this.recipient = recipient;
		}
	}

	/**
	 * Pairs a queue row with the payload it will carry, before serializeReports writes recipient
	 * and payloadJson onto the row.
	 */
	public record PreparedReport(
		MiraReportsTable.Report report,
		Delivery delivery) {
	}

	@Override
	public void onApplicationEvent(DSSStartedEvent event) {
		// The queue consumer only runs when agent management is enabled. Otherwise queued rows are
		// never consumed by this service.
		if (!ApplicationConfigurator.isAgentManagement()) return;
		executor.start(this::deliverQueued);
	}

	/**
	 * Handles one batch from the queue. Each row is decoded and first screened: preparation errors
	 * and owner reporters with no address are recorded without sending, and owner recipients still
	 * unresolved are resolved now. The remaining rows are bucketed by reporter definition plus
	 * recipient, in first-seen order, and each bucket is sent combined or row by row. The full
	 * deliveries map is kept so that grouped sends can look up any row's payload by id.
	 */
	void deliverQueued(List<MiraReportsTable.Report> reports) {
		var groups = new LinkedHashMap<List<Object>, List<MiraReportsTable.Report>>();
		var deliveries = new LinkedHashMap<String, Delivery>();
		for (var report : reports) {
			var delivery = JSON.parseSilent(report.payloadJson, Delivery.class);
			deliveries.put(report.id, delivery);
			if (delivery.preparationError != null) {
				recordUnsentOwnerReport(
					report,
					delivery,
					AlertReporterResult.Status.FAILED,
					delivery.preparationError);
				continue;
			}
			// The empty-string recipient is the "owner had no address" marker set by
			// prepareReports. When no fallback address was used, there is nothing to send, so the
			// row ends as SKIPPED.
			if (delivery.ownerRecipientReason != null
					&& !delivery.fallbackRecipientUsed
					&& "".equals(delivery.recipient)) {
				recordUnsentOwnerReport(
					report,
					delivery,
					AlertReporterResult.Status.SKIPPED,
					null);
				continue;
			}
			// The payload carries no split recipient for an owner-type mail reporter, so the owner
			// is resolved here at delivery time, using the row's infra and agent ids.
			if (delivery.reporter.type == AlertConfiguration.Reporter.Type.MAIL
					&& delivery.reporter.mail != null
					&& delivery.recipient == null
					&& delivery.reporter.mail.recipientType
							== AlertConfiguration.MailSettings.RecipientType.OWNER) {
				try {
					var owner = ownerMailService.resolve(
						report.infraName,
						report.agentId,
						delivery.reporter.mail.fallbackRecipient);
					delivery.ownerRecipientReason = owner.reason();
					delivery.fallbackRecipientUsed = owner.fallbackUsed();
					if (owner.recipient() == null) {
						recordUnsentOwnerReport(
							report,
							delivery,
							AlertReporterResult.Status.SKIPPED,
							null);
						continue;
					}
					// Turns the reporter into a MANUAL reporter aimed at the resolved address.
					// resolveMailRecipient throws for OWNER but returns the raw recipient for
					// MANUAL, so deliverMail can then send. The change also alters
					// reporterDefinitionKey, so rows for different owners end up in separate
					// groups.
					delivery.reporter.mail
						.recipientType = AlertConfiguration.MailSettings.RecipientType.MANUAL;
					delivery.reporter.mail.recipient = owner.recipient();
				} catch (Exception e) {
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
					// An interrupt, or a cancellation raised deeper in the stack, aborts the whole
					// batch instead of recording a failure for this row.
					if (Thread.currentThread().isInterrupted()
							|| e instanceof CancellationException) {
						throw new CancellationException(
							"Owner recipient resolution interrupted; keeping the queued request");
					}
					logger.warnV(
						"Could not resolve owner for MIRA report %s (%s)",
						report.id,
						e.getClass().getSimpleName());
					recordUnsentOwnerReport(
						report,
						delivery,
						AlertReporterResult.Status.FAILED,
						"The agent owner could not be resolved; delivery was not attempted.");
					continue;
				}
			}
			// Owner deliveries get a SKIPPED history entry with completed=false before any send.
			// recordDeliveryResult writes the final entry with completed=true once the attempt
			// finishes.
			if (delivery.ownerRecipientReason != null) {
				persistOwnerHistory(
					report,
					newOwnerResult(report, delivery, AlertReporterResult.Status.SKIPPED, null),
					false);
			}
			// The bucket key is the full reporter definition plus the recipient. Rows from
			// different reporter versions, or for different split recipients, are therefore never
			// combined in one message.
			groups.computeIfAbsent(
				asList(
					reporterDefinitionKey(delivery.reporter),
					delivery.recipient),
				id -> new ArrayList<>()).add(report);
		}
		for (var group : groups.values()) {
			// The first row's grouped flag decides for the whole bucket.
			if (group.get(0).grouped)
				deliverGrouped(group, deliveries, false);
			else
				group.forEach(report -> deliverQueued(report, deliveries.get(report.id)));
		}
	}

	/**
	 * Per-attempt state that the send callable fills in. reports holds the rows the attempt
	 * covered, remaining holds the tail of the destination left for a later attempt, and
	 * preparation holds the grouping computed on the first attempt. Because reports starts as the
	 * full candidate list, a failure before selection marks every candidate as failed.
	 */
	private static class GroupAttempt {
		List<MiraReportsTable.Report> reports;
		List<MiraReportsTable.Report> remaining = List.of();
		@Nullable GroupPreparation preparation;
	}

	/**
	 * Result of prepareGroupedReports: a variable lookup per report id, and the reports
	 * partitioned by resolved destination, in first-seen order.
	 */
	private record GroupPreparation(
		Map<String, VariableLookup> lookups,
		List<List<MiraReportsTable.Report>> destinations) {
	}

	/**
	 * Sends a set of rows as combined messages. A work queue starts with all rows. The first
	 * attempt prepares lookups and destination partitions inside the executor and sends the first
	 * partition; later partitions are queued behind it. A partition too large for the size limit
	 * is cut to a prefix, and its tail is pushed to the front of the queue. Each attempt records
	 * one result per covered row. The method returns the last result built, which test reads.
	 */
	private AlertReporterResult deliverGrouped(List<MiraReportsTable.Report> reports,
			Map<String, Delivery> deliveries, boolean test) {
		if (reports.isEmpty()) return null;
		var reporter = deliveries.get(reports.get(0).id).reporter;
		// Rows queued by submitSelection carry a batchId, and test rows count as chosen too. Such
		// explicit selections are never split by size or destination; an oversize or mixed
		// selection fails as a whole.
		var explicitSelection = reports.get(0).batchId != null || test;
		var pending = new ArrayDeque<List<MiraReportsTable.Report>>();
		pending.add(reports);
		GroupPreparation preparation = null;
		AlertReporterResult result = null;
		while (!pending.isEmpty()) {
			var attempt = new GroupAttempt();
			var candidates = pending.removeFirst();
			attempt.reports = candidates;
			// Captured as an effectively final copy for the lambda. It is null only on the first
			// attempt, which is the one that runs the preparation.
			var inputPreparation = preparation;
			var details = AlertReporterResult.Details.empty();
			var status = AlertReporterResult.Status.FAILED;
			String error = null;
			try {
				details = executor.send(
						() -> {
							try (var ignored =
										MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
								// Preparation runs inside the executor call, so a validation or
								// lookup failure becomes a failed result for this attempt instead
								// of escaping the loop.
								var current = inputPreparation == null
										? prepareGroupedReports(reports, deliveries, reporter, explicitSelection, test)
										: inputPreparation;
								var lookups = current.lookups();
								// The first attempt takes the first destination partition. Later
								// attempts take whatever the queue held: either a whole partition
								// or the unsent tail of one.
								var destination = inputPreparation == null
										? current.destinations().get(0)
										: candidates;
								var selected = destination;
								// The configured limit, or 5 * 1024 * 1024 = 5242880 when the
								// application is not configured. It is clamped to at least 1.
								var maxBytes = DKUApp.isConfigured()
										? Math.max(1, DKUApp.getParams().getIntParam(
												"dku.mira.alerting.reporters.group.maxBytes",
												5 * 1024 * 1024))
										: 5 * 1024 * 1024;
								// Halve the selection until the combined message fits the size limit
								for (;;) {
									var rendered = new StringBuilder();
									var renderedReports = 0;
									Document combinedHtml = null;
									for (var report : selected) {
										if (Thread.currentThread().isInterrupted())
											throw new InterruptedException();
										var item = lookups.get(report.id);
										// Each body shows the size of the current selection. The
										// value is rewritten on every halving pass, because the
										// lookups are shared across passes and attempts.
										item.addVariable("alerts.count", selected.size());
										String body;
										if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
											// Each report's mail body is built on its own. In HTML
											// mode the first parsed document is kept as the shell,
											// and only the inner body HTML of each report is
											// concatenated into it.
											var message = new MessageContentBuilder(mailVariables(item))
													.buildMessage(reporter.mail, null);
											body = message.message;
											if (reporter.mail.sendAsHTML) {
												var html = Jsoup.parse(body);
												if (combinedHtml == null) combinedHtml = html;
												body = html.body().html();
											}
										} else {
											// The non-mail branch here only serves ServiceNow,
											// since validateDraft rejects grouped webhooks. The
											// reporter description is substituted per report and
											// later replaces the incident description.
											body = new StringSubstitutor(item)
													.replace(StringUtils.defaultString(reporter.description));
										}
										if (renderedReports++ > 0)
											rendered.append(combinedHtml == null ? "\n\n\n" : "<br><br><br>");
										rendered.append(body);
										// Stops rendering early once the character count exceeds
										// the limit. UTF-8 never uses fewer bytes than UTF-16
										// chars, so the byte size is over the limit too, and the
										// shortened count marks the selection as oversized.
										if (rendered.length() > maxBytes)
											break;
									}
									String content;
									if (combinedHtml != null) {
										combinedHtml.body().html(rendered.toString());
										content = combinedHtml.outerHtml();
									} else {
										content = rendered.toString();
									}
									var oversized = renderedReports < selected.size()
											|| content.getBytes(StandardCharsets.UTF_8).length > maxBytes;
									// Sends when the content fits, or when the selection must not
									// be split (explicit choice, or a single report). An explicit
									// or single oversized selection is then rejected just below,
									// after the attempt records which rows it covered.
									if (!oversized || explicitSelection || selected.size() == 1) {
										if (Thread.currentThread().isInterrupted())
											throw new InterruptedException();
										// Filled in before any throw, so the result loop marks
										// exactly the rows of this selection and queues the rest.
										attempt.reports = List.copyOf(selected);
										attempt.remaining = destination.subList(selected.size(), destination.size());
										attempt.preparation = current;
										if (oversized)
											throw new ReporterValidationException(
												"Grouped notification exceeds the configured message size limit");
										// The first report's lookup supplies subject, title and
										// channel variables; the combined content goes in as the
										// pre-rendered body or description.
										var firstLookup = lookups.get(selected.get(0).id);
										return reporter.type == AlertConfiguration.Reporter.Type.MAIL
												? deliverMail(
														reporter,
														firstLookup,
														content,
														deliveries.get(selected.get(0).id))
												: deliverServiceNow(reporter, firstLookup, content);
									}
									// Keeps the first half, at least one report. For 10 reports
									// the passes try 10, 5, 2 and then 1, and the unsent tail of 9
									// goes back to the front of the queue.
									selected = selected.subList(0, Math.max(1, selected.size() / 2));
								}
							}
						});
				status =
					details.mail() != null && details.mail().warnings()
							? AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS
							: AlertReporterResult.Status.SUCCEEDED;
			} catch (Exception e) {
				// Interruption is not recorded as a failure. It surfaces as CancellationException
				// instead.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					throw new CancellationException(
						"Reporter delivery interrupted; keeping the queued selection for restart");
				}
				logger.warnV(
					"Grouped reporter delivery failed for reporter %s (%s)",
					reporter.id,
					failureDiagnostic(e));
				// Only validation messages reach the stored error; any other failure gets a
				// generic text.
				error = e instanceof ReporterValidationException
						? e.getMessage()
						: "Reporter delivery could not be confirmed; check the reporter configuration and channel.";
			}
			var now = Instant.now();
			// One notification id is shared by every row sent in this attempt. Each row still gets
			// its own result, carrying alertCount equal to the attempt size.
			var reportGroupId = MiraUtils.newId();
			for (var report : attempt.reports) {
				var delivery = deliveries.get(report.id);
				var resultDetails = new AlertReporterResult.Details(
						1,
						details.serviceNow(),
						details.mail());
				resultDetails.reporterName = reporter.name;
				resultDetails.actorType = delivery.actorType;
				resultDetails.actorId = delivery.actorId;
				resultDetails.notificationId = reportGroupId;
				resultDetails.alertCount = attempt.reports.size();
				result = new AlertReporterResult(
					MiraUtils.newId(),
					report.occurrenceId,
					now,
					reporter.id,
					reporter.channelId,
					reporter.type,
					reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
							? AlertReporterResult.Operation.CREATE
							: AlertReporterResult.Operation.SEND,
					status,
					error,
					resultDetails);
				// Test sends leave no stored results.
				if (!test)
					recordDeliveryResult(result, report, delivery);
			}
			// Runs once, after the first attempt that produced a preparation. The other
			// destination partitions go to the back of the queue, after the current partition's
			// tail.
			if (preparation == null && attempt.preparation != null) {
				preparation = attempt.preparation;
				for (int i = 1; i < preparation.destinations().size(); i++)
					pending.addLast(preparation.destinations().get(i));
			}
			// Pushed to the front, so the rest of a partition is sent before the next partition
			// starts.
			if (!attempt.remaining.isEmpty())
				pending.addFirst(attempt.remaining);
		}
		return result;
	}

	/**
	 * Builds a variable lookup per report and partitions the reports by substituted destination
	 * (sender, to, cc, bcc). Non-mail reporters get an empty destination, so all their reports
	 * fall into one partition. An explicit selection must resolve to exactly one partition.
	 */
	private GroupPreparation prepareGroupedReports(
			List<MiraReportsTable.Report> reports, Map<String, Delivery> deliveries,
			AlertConfiguration.Reporter reporter, boolean explicitSelection, boolean test)
			throws Exception {
		var lookups = new LinkedHashMap<String, VariableLookup>();
		var destinations = new LinkedHashMap<List<String>, List<MiraReportsTable.Report>>();
		var mail = reporter.type == AlertConfiguration.Reporter.Type.MAIL;
		String rawSender = "";
		String rawRecipient = "";
		if (mail) {
			if (reporter.mail == null)
				throw new ReporterValidationException("Incomplete mail reporter configuration");
			MailChannelConfiguration channel = loadMailChannel(
				reporter.channelId,
				DSSAuthCtx.internalAdminAuth(),
				false);
			try (var ignored = transactionService.beginRead()) {
				rawSender = channel.computeFromField(
					DSSAuthCtx.internalAdminAuth(),
					resolveMailSender(reporter.mail, channel),
					generalSettingsDAO.read().studioMailAddress);
				// The first row's split recipient stands for the group, because deliverQueued
				// buckets rows by recipient. Only when no split was made is the configured
				// recipient resolved, for example a group expanded to its members' emails.
				rawRecipient = deliveries.get(reports.get(0).id).recipient;
				if (rawRecipient == null)
					rawRecipient = resolveMailRecipient(reporter.mail);
			}
			// A split recipient already folds in cc and bcc as individual addresses, so those
			// fields are left out of the destination.
			var resolved = deliveries.get(reports.get(0).id).recipient != null;
			// Destinations are computed with alerts.count fixed at 1, while the rendered message
			// later sets it to the selection size. A destination using that variable would
			// therefore not describe the message actually sent.
			if (List.of(
					rawSender,
					defaultString(rawRecipient),
					resolved ? "" : defaultString(reporter.mail.ccRecipient),
					resolved ? "" : defaultString(reporter.mail.bccRecipient)).stream()
				.anyMatch(field -> field.contains("alerts.count"))) {
				throw new ReporterValidationException("Grouped mail destinations cannot depend on alerts.count");
			}
		}
		for (var report : reports) {
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();
			var delivery = deliveries.get(report.id);
			VariableLookup variables = new VariableLookup();
			delivery.variables.forEach(variables::addVariable);
			// Test deliveries have no review, and their review.* values already come from the
			// synthetic variables, so the review lookup is skipped.
			if (!test) reviewVariables(delivery.review).forEach(variables::addVariable);
			variables.addVariable("alerts.count", 1);
			lookups.put(report.id, variables);
			List<String> destination = List.of();
			if (mail) {
				var substitutor = new StringSubstitutor(variables);
				destination = List.of(
					substitutor.replace(rawSender).trim(),
					substitutor.replace(defaultString(rawRecipient)).trim(),
					delivery.recipient == null
							? substitutor.replace(defaultString(reporter.mail.ccRecipient)).trim()
							: "",
					delivery.recipient == null
							? substitutor.replace(defaultString(reporter.mail.bccRecipient)).trim()
							: "");
				// A leading "{" marks a JSON mail sequence. A sequence sends several messages,
				// which a single combined message cannot express.
				if (destination.get(1).startsWith("{"))
					throw new ReporterValidationException("Grouped mail requires a single recipient list");
			}
			// The partition key is the list of four substituted strings, so reports with equal
			// destinations share one message.
			destinations.computeIfAbsent(destination, ignored -> new ArrayList<>()).add(report);
		}
		if (explicitSelection && destinations.size() != 1)
			throw new ReporterValidationException("The selected alerts resolve to different mail destinations");
		return new GroupPreparation(
			lookups,
			destinations.values().stream().map(List::copyOf).toList());
	}

	void deliverQueued(MiraReportsTable.Report report) {
		// Single-row entry: decodes the payload and delivers it without grouping.
		var delivery = JSON.parseSilent(
			report.payloadJson,
			Delivery.class);
		deliverQueued(report, delivery);
	}

	/**
	 * The supplier defers building the lookup, including any review database query, until the
	 * executor runs the send.
	 */
	private void deliverQueued(MiraReportsTable.Report report, Delivery delivery) {
		deliver(
			report.occurrenceId,
			delivery.reporter,
			() -> {
				var variables = new VariableLookup();
				delivery.variables.forEach(variables::addVariable);
				reviewVariables(delivery.review).forEach(variables::addVariable);
				return variables;
			},
			new AlertLifecycleActor(delivery.actorType, delivery.actorId),
			report,
			delivery);
	}

	/**
	 * An enabled configuration can be disabled without revalidating its reporters, as long as the
	 * reporter definitions and global references are unchanged. Any other update is fully
	 * validated as a draft.
	 */
	public void validateUpdate(
			AuthCtx actor,
			AlertConfiguration existing,
			AlertConfiguration configuration) throws Exception {
		if (existing.enabled && !configuration.enabled
				&& sameReporterDefinitions(existing.reporters, configuration.reporters)
				&& Objects.equals(existing.globalReporterIds, configuration.globalReporterIds)) return;
		validateDraft(actor, configuration, existing);
	}

	/**
	 * Compares the lists position by position, so reordering the same reporters counts as a
	 * change.
	 */
	private static boolean sameReporterDefinitions(
		List<AlertConfiguration.Reporter> left,
		List<AlertConfiguration.Reporter> right) {
		if (left == right) return true;
		if (left == null
				|| right == null
				|| left.size() != right.size()) return false;
		for (int i = 0; i < left.size(); i++) {
			if (!sameReporterDefinition(left.get(i), right.get(i))) return false;
		}
		return true;
	}

	/**
	 * Two reporters match when they are the same object or have equal definition keys. Null
	 * matches only null.
	 */
	public static boolean sameReporterDefinition(
		AlertConfiguration.Reporter left,
		AlertConfiguration.Reporter right) {
		return left == right
				|| (left != null
						&& right != null
						&& reporterDefinitionKey(left).equals(reporterDefinitionKey(right)));
	}

	/**
	 * Lists every field that affects delivery, in a fixed order, so list equality compares
	 * definitions field by field. asList is used because these fields may be null, which List.of
	 * would reject.
	 */
	private static List<Object> reporterDefinitionKey(AlertConfiguration.Reporter reporter) {
		var mail = reporter.mail;
		var webhook = reporter.webhook;
		return asList(
			reporter.id,
			reporter.name,
			reporter.actionLabel,
			reporter.manual,
			reporter.grouped,
			reporter.type,
			reporter.channelId,
			reporter.title,
			reporter.description,
			reporter.fieldValues,
			mail == null
					? null
					: asList(
						mail.senderType,
						mail.recipientType,
						mail.sender,
						mail.recipient,
						mail.fallbackRecipient,
						mail.ccRecipient,
						mail.bccRecipient,
						mail.sendAsHTML,
						mail.messageSource,
						mail.templateFormat,
						mail.templateName,
						mail.message),
			webhook == null
					? null
					: asList(
						webhook.useProxy,
						webhook.trustAnySSLCertificate,
						webhook.url,
						webhook.method,
						webhook.payload,
						webhook.mime,
						webhook.timeoutSeconds,
						webhook.headers,
						webhook.parameters,
						webhook.form));
	}

	public void validateDraft(AuthCtx actor, AlertConfiguration configuration) throws Exception {
		validateDraft(actor, configuration, null);
	}

	/**
	 * Checks that references are well formed and lists are present, assigns missing reporter ids,
	 * and checks that mail and ServiceNow channels can be used by the actor. It throws on the
	 * first problem. Passing existing lets the previous mail settings of an unchanged reporter be
	 * compared with the new ones.
	 */
	private void validateDraft(
			AuthCtx actor,
			AlertConfiguration configuration,
			@Nullable AlertConfiguration existing) throws Exception {
		if (configuration.reporters == null || configuration.globalReporterIds == null)
			throw new IllegalArgumentException(
					"Reporter definitions and global references must be lists");
		var previousById = new HashMap<String, AlertConfiguration.Reporter>();
		if (existing != null)
			for (var previous : existing.reporters) previousById.put(previous.id, previous);
		var globalIds = new HashSet<String>();
		// Global settings are only read when the configuration references at least one global
		// reporter.
		var globals = configuration.globalReporterIds.isEmpty()
				? Map.<String, AlertConfiguration.Reporter>of()
				: settingsDAO.getUnsafe().alertReporters;
		for (var id : configuration.globalReporterIds) {
			if (!globalIds.add(id))
				throw new IllegalArgumentException("Duplicate global reporter reference");
			if (!globals.containsKey(id))
				throw new IllegalArgumentException("Unknown global reporter: " + id);
		}
		var ids = new HashSet<String>();
		for (var reporter : configuration.reporters) {
			if (reporter == null || reporter.type == null)
				throw new IllegalArgumentException("Unsupported MIRA alert reporter type");
			if (StringUtils.isBlank(reporter.id))
				reporter.id = MiraUtils.newId();
			if (StringUtils.isBlank(reporter.name))
				throw new IllegalArgumentException("A reporter name is required");
			// A local id must not collide with a referenced global reporter id, since both end up
			// in one list in resolveReporters.
			if (globalIds.contains(reporter.id))
				throw new IllegalArgumentException("Duplicate MIRA alert reporter ID");
			if (!ids.add(reporter.id))
				throw new IllegalArgumentException("Duplicate MIRA alert reporter ID");
			if (reporter.type == AlertConfiguration.Reporter.Type.WEBHOOK) {
				// deliverGrouped has no webhook branch, so grouped webhooks are refused here.
				if (reporter.grouped)
					throw new IllegalArgumentException("Webhook reporters cannot group notifications");
				validateWebhook(reporter.webhook);
			} else if (StringUtils.isNotBlank(reporter.channelId)) {
				if (reporter.type == AlertConfiguration.Reporter.Type.MAIL) {
					var channel = loadMailChannel(reporter.channelId, actor, true);
					if (reporter.mail != null)
						try (var ignored = transactionService.retrieveOrBeginRead()) {
						var previous = previousById.get(reporter.id);
						// The previous mail settings are passed only when the reporter keeps the
						// same type and channel; otherwise they count as new.
						var previousMail =
							previous != null
									&& previous.type == reporter.type
									&& Objects.equals(previous.channelId, reporter.channelId)
											? previous.mail
											: null;
						usersService.validateUserOrGroupRef(
							actor,
							mailSenderRef(reporter.mail, channel),
							mailSenderRef(previousMail, channel));
						usersService.validateUserOrGroupRef(
							actor,
							mailRecipientRef(reporter.mail),
							mailRecipientRef(previousMail));
						// Called only for its exceptions: it fails when a USER sender has no
						// usable email.
						resolveMailSender(reporter.mail, channel);
						if (reporter.mail.recipientType == AlertConfiguration.MailSettings.RecipientType.OWNER) {
							// An owner reporter needs no fixed recipient, but its optional
							// fallback must be one valid address. Any other recipient type must
							// resolve now.
							if (StringUtils.isNotBlank(reporter.mail.fallbackRecipient)
									&& !MiraOwnerMailService.isUsableEmail(reporter.mail.fallbackRecipient))
								throw new ReporterValidationException(translations.translate(
										"MIRA.REPORTERS.INVALID_FALLBACK",
										"The fallback recipient must be a single valid email address"));
						} else resolveMailRecipient(reporter.mail);
					}
				} else {
					var channel = loadChannel(reporter.channelId, actor, true);
					serviceNowService.resolveConnection(channel, DSSAuthCtx.internalAdminAuth());
				}
			}
		}
	}

	/**
	 * Queues the reporters of each alert decision. Failures are logged per alert, so one bad alert
	 * does not stop the others. The interrupt flag is cleared at entry, so queue work can run, and
	 * restored at exit if it was set before or if any failure was caused by an interrupt.
	 */
	void enqueueReports(
			AgentEvaluationContext context,
			List<AlertEvaluationApplicationResults.ReportRequest> reports) {
		var interrupted = Thread.interrupted();
		try {
			for (var report : reports) {
				try {
					var evidence = report.evidence();
					String severity;
					if (evidence == null) {
						// With no evidence in the request, the evidence and severity are taken
						// from the event that opened the alert occurrence.
						var opening = stateRepository.getAlertOpeningEvent(report.occurrenceId());
						evidence = requireNonNull(opening.evaluationEvidence());
						severity = requireNonNull(
							opening.stateSnapshot().occurrenceSeverity()).name();
					} else if (evidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence) {
						var evaluation = requireNonNull(report.evaluation());
						var breach = requireNonNull(evaluation.breachProgress());
						var breachCount = requireNonNull(breach.criticalBreachCount());
						// For time-bucketed metrics: CRITICAL when the breach count reaches the
						// critical threshold, else WARNING. A count of 3 with a threshold of 3
						// gives CRITICAL; with no threshold the result is always WARNING.
						severity = breach.criticalBreachCountThreshold() != null
								&& breachCount >= breach.criticalBreachCountThreshold() ? "CRITICAL" : "WARNING";
					} else
						severity = evidence.detectionResult.observedStatus().isBreached() ? "CRITICAL" : "HEALTHY";
					var toReporterObservation = evidence instanceof AlertEvaluationEvidence
					.TimeBucketedMetricEvidence metricEvidence
							? toReporterObservation(metricEvidence)
							: null;
					var review = evidence instanceof AlertEvaluationEvidence.AgentReviewEvidence agentReviewEvidence
							? agentReviewEvidence.agentReviewResult
							: null;
					submit(
						report.occurrenceId(),
						evidence.loc,
						report.reporters(),
						report.configuration(),
						context.infrastructure(),
						context.agent(),
						context.settings(),
						toReporterObservation,
						severity,
						review,
						AlertLifecycleActor.scheduler("mira-alert-reporter"));
				} catch (Exception reporterFailure) {
					if (reporterFailure instanceof InterruptedException
							|| ExceptionUtils.hasCauseOfClass(reporterFailure, InterruptedException.class))
						interrupted = true;
					logger.errorV(
						reporterFailure,
						"Failed to queue notifications for Agent Management alert %s",
						report.occurrenceId());
				}
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	/**
	 * Copies the evidence's window, value and sample count into the observation shape that
	 * prepareReports reads for the metric variables.
	 */
	private MonitoringObservation toReporterObservation(AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence) {
		var observation = evidence.observation;
		return new MonitoringObservation(
			evidence.configurationSnapshot.subjectId,
			evidence.configurationSnapshot.evaluationSettings.granularity,
			observation.value,
			evidence.computedAt,
			observation.latestContributingSourceTimestamp,
			evidence.window.startInclusive,
			evidence.window.endExclusive,
			evidence.window.monitoringTimezone,
			observation.sampleCount);
	}

	/**
	 * Prepares and queues one alert's reporters. If queuing fails, every prepared delivery gets a
	 * FAILED result. Scheduler callers then continue, while other callers get an
	 * IllegalStateException.
	 */
	public void submit(
			String occurrenceId,
			ResolvedAlertLoc loc,
			List<AlertConfiguration.Reporter> reporters,
			AlertConfiguration configuration,
			AbstractMiraInfra infrastructure,
			KnownAgent agent,
			MiraSettings settings,
			MonitoringObservation observation,
			String severity,
			AlertEvaluationEvidence.AgentReviewResult reviewResult,
			AlertLifecycleActor actor) {
		if (reporters == null || reporters.isEmpty())
			return;
		var deliveries = prepareReports(
			occurrenceId,
			loc,
			reporters,
			configuration,
			infrastructure,
			agent,
			settings,
			observation,
			severity,
			reviewResult,
			actor);
		if (deliveries.isEmpty())
			return;
		try {
			executor.submit(serializeReports(deliveries));
		} catch (Exception e) {
			logger.errorV(e, "Failed to persist MIRA reports for alert %s", occurrenceId);
			for (var delivery : deliveries) {
				var reporter = delivery.delivery().reporter;
				var details = AlertReporterResult.Details.empty();
				details.reporterName = reporter.name;
				details.actorType = actor.type();
				details.actorId = actor.id();
				recordResult(
					new AlertReporterResult(
						MiraUtils.newId(),
						occurrenceId,
						Instant.now(),
						reporter.id,
						reporter.channelId,
						reporter.type,
						reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
								? AlertReporterResult.Operation.CREATE
								: AlertReporterResult.Operation.SEND,
						AlertReporterResult.Status.FAILED,
						"Reporter delivery was not attempted because the request could not be queued.",
						details));
			}
			if (actor.type() != AlertLifecycleActor.Type.SCHEDULER)
				throw new IllegalStateException(
					"The report could not be queued; delivery was not attempted.",
					e);
		}
	}

	/**
	 * Builds the shared alert variables once, then creates one queue row per delivery of each
	 * reporter. Every Delivery of this alert holds the same variables map instance.
	 */
	public List<PreparedReport> prepareReports(
			String occurrenceId,
			ResolvedAlertLoc loc,
			List<AlertConfiguration.Reporter> reporters,
			AlertConfiguration configuration,
			AbstractMiraInfra infrastructure,
			KnownAgent agent,
			MiraSettings settings,
			MonitoringObservation observation,
			String severity,
			AlertEvaluationEvidence.AgentReviewResult reviewResult,
			AlertLifecycleActor actor) {
		Map<String, Object> variables = new LinkedHashMap<>();
		variables.put("alert.name", defaultString(configuration.name));
		variables.put("alert.description", defaultString(configuration.description));
		variables.put("alert.id", occurrenceId);
		variables.put("agent.name", StringUtils.defaultIfBlank(agent.displayName, agent.id));
		variables.put("agent.id", agent.id);
		variables.put("infrastructure.name", infrastructure.name);
		// Review-based alerts have no metric, so both metric fields are blank for them.
		variables.put("metric.id", AlertConfiguration.isAgentReviewSubject(configuration.subjectId) ? "" : defaultString(configuration.subjectId));
		if (observation == null)
			variables.put("metric.value", "");
		else
			variables.put("metric.value", observation.value());
		variables.put("metric.name", AlertConfiguration.isAgentReviewSubject(configuration.subjectId) ? "" : metricName(configuration.subjectId, settings, agent));
		variables.put("alert.severity", severity);
		variables.put("metric.windowStart", observation == null ? "" : observation.windowStartInclusive().toString());
		variables.put("metric.windowEnd", observation == null ? "" : observation.windowEndExclusive().toString());
		var now = Instant.now();
		var deliveries = new ArrayList<PreparedReport>();
		for (var reporter : reporters) {
			var delivery = new Delivery();
			delivery.reporter = reporter;
			delivery.variables = variables;
			delivery.review = reviewResult;
			delivery.actorType = actor.type();
			delivery.actorId = actor.id();
			for (var destination : prepareReports(delivery, loc, reporter.grouped)) {
				var report = new MiraReportsTable.Report();
				report.id = MiraUtils.newId();
				report.createdAt = formatUtcForComparison(now);
				report.occurrenceId = occurrenceId;
				report.configurationId = loc.configurationId;
				report.origin = loc.origin;
				report.alertType = loc.type;
				report.subjectId = loc.subjectId;
				report.scopeId = loc.scopeId;
				report.infraName = loc.infraName;
				report.agentId = loc.agentId;
				report.configurationName = defaultString(configuration.name);
				report.agentName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
				report.reporterName = defaultString(reporter.name);
				report.reporterId = reporter.id;
				report.grouped = reporter.grouped;
				// Grouped rows wait notificationGroupWaitSeconds before they become available, so
				// other alerts can join them. A wait of 300 makes a row available five minutes
				// after creation.
				report.availableAt = formatUtcForComparison(
					report.grouped ? now.plusSeconds(settings.notificationGroupWaitSeconds) : now);
				if (report.grouped)
					report.groupKey = groupKey(
						loc.origin,
						loc.configurationId,
						reporter.id,
						loc.origin == AlertConfigurationOriginType.SCOPE ? loc.scopeId : null,
						loc.origin == AlertConfigurationOriginType.INFRA
								|| loc.origin == AlertConfigurationOriginType.AGENT ? loc.infraName : null,
						loc.origin == AlertConfigurationOriginType.AGENT ? loc.agentId : null,
						settings.notificationGroupWaitSeconds,
						destination.recipient);
				deliveries.add(new PreparedReport(report, destination));
			}
		}
		return deliveries;
	}

	/**
	 * Splits a mail delivery into one Delivery per individual recipient. Any other reporter, or a
	 * mail reporter without mail settings, passes through as is. A failure other than an interrupt
	 * becomes preparationError on a single delivery instead of an exception.
	 */
	private List<Delivery> prepareReports(Delivery delivery, ResolvedAlertLoc loc, boolean grouped) {
		var reporter = delivery.reporter;
		if (reporter.type != AlertConfiguration.Reporter.Type.MAIL || reporter.mail == null)
			return List.of(delivery);
		try {
			String resolvedTo;
			try (var ignored = transactionService.retrieveOrBeginRead()) {
				if (reporter.mail.recipientType
						== AlertConfiguration.MailSettings.RecipientType.OWNER) {
					var owner = ownerMailService.resolve(
						loc.infraName,
						loc.agentId,
						reporter.mail.fallbackRecipient);
					delivery.ownerRecipientReason = owner.reason();
					delivery.fallbackRecipientUsed = owner.fallbackUsed();
					resolvedTo = owner.recipient();
				} else {
					resolvedTo = resolveMailRecipient(reporter.mail);
				}
			}
			// The owner has no address and no fallback applies, so the empty-string marker is set
			// and nothing is split.
			if (resolvedTo == null && delivery.ownerRecipientReason != null) {
				delivery.recipient = "";
				return List.of(delivery);
			}
			var fields = List.of(
				defaultString(resolvedTo),
				defaultString(reporter.mail.ccRecipient),
				defaultString(reporter.mail.bccRecipient));
			if (grouped && fields.stream().anyMatch(field -> field.contains("alerts.count")))
				throw new ReporterValidationException("Grouped mail destinations cannot depend on alerts.count");
			VariableLookup variables = new VariableLookup();
			delivery.variables.forEach(variables::addVariable);
			// Review variables are loaded only when a destination uses one, since reviewVariables
			// may query the review database.
			if (fields.stream().anyMatch(field -> field.contains("${review.")))
				reviewVariables(delivery.review).forEach(variables::addVariable);
			variables.addVariable("alerts.count", 1);
			var substitutor = new StringSubstitutor(variables);
			var to = substitutor.replace(fields.get(0)).trim();
			var cc = substitutor.replace(fields.get(1)).trim();
			var bcc = substitutor.replace(fields.get(2)).trim();
			var deliveries = new ArrayList<Delivery>();
			// A JSON mail sequence: every message's To list is split, with cc and bcc applied to
			// each message, and each delivery keeps that message's own variables.
			if (to.startsWith("{")) {
				if (grouped)
					throw new ReporterValidationException("Grouped mail requires a single recipient list");
				var sequence = JSON.parse(to, MailIntegrationHandler.MailSequenceDefinition.class);
				for (var message : sequence.mails)
					for (var recipient : individualRecipients(message.to, cc, bcc)) {
					var item = new Delivery(delivery, recipient);
					item.mailVariables = message.variables;
					deliveries.add(item);
				}
			} else {
				for (var recipient : individualRecipients(to, cc, bcc))
					deliveries.add(new Delivery(delivery, recipient));
			}
			if (deliveries.isEmpty())
				throw new ReporterValidationException("Recipient not set");
			return deliveries;
		} catch (Exception e) {
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			// An interrupt stops the whole submission instead of being stored as a preparation
			// error.
			if (Thread.currentThread().isInterrupted() || e instanceof CancellationException)
				throw new CancellationException("Mail recipient preparation interrupted; delivery was not queued");
			logger.warnV("Could not prepare mail recipients for MIRA reporter %s (%s)",
				reporter.id, e.getClass().getSimpleName());
			delivery.preparationError = "Mail recipients could not be resolved; delivery was not attempted.";
			return List.of(delivery);
		}
	}

	private static List<String> individualRecipients(
			String to, String cc, String bcc) throws Exception {
		if (StringUtils.isBlank(to))
			throw new ReporterValidationException("Recipient not set");
		var recipients = new LinkedHashMap<String, String>();
		for (var list : List.of(to, cc, bcc)) {
			if (list.startsWith("["))
				list = String.join(", ", JSON.parse(list, String[].class));
			for (var address : InternetAddress.parse(list, true)) {
				var addresses = address.isGroup() ? address.getGroup(true) : new InternetAddress[] { address };
				for (var item : addresses) {
					item.validate();
					recipients.putIfAbsent(item.getAddress(), item.toString());
				}
			}
		}
		return new ArrayList<>(recipients.values());
	}

	/**
	 * Queues a chosen set of prepared reports for immediate delivery. The size limit counts
	 * distinct alert and reporter pairs, not rows, so recipient splits do not count against it. A
	 * grouped multi-row selection gets one batch id, suffixed with the recipient, so each
	 * recipient's rows form their own explicit batch.
	 */
	public void submitSelection(List<PreparedReport> requests, boolean grouped) throws Exception {
		var alerts = requests.stream()
			.map(item -> asList(item.report().occurrenceId, item.report().reporterId))
			.distinct()
			.count();
		if (requests.isEmpty() || alerts > MiraReportsTable.maxGroupSize())
			throw new IllegalArgumentException("Invalid report selection size");
		var batchId = grouped && requests.size() > 1 ? MiraUtils.newId() : null;
		var queuedAt = formatUtcForComparison(Instant.now());
		for (var request : requests) {
			var report = request.report();
			report.batchId = batchId == null || request.delivery().recipient == null
					? batchId
					: batchId + ":" + request.delivery().recipient;
			// The group key is cleared and the rows become available at once, so they never wait
			// or merge with scheduled groups.
			report.groupKey = null;
			report.grouped = grouped;
			report.createdAt = queuedAt;
			report.availableAt = queuedAt;
		}
		executor.submit(serializeReports(requests));
	}

	/**
	 * Copies the split recipient onto the row and stores the whole Delivery as the JSON payload
	 * that deliverQueued later decodes.
	 */
	private static List<MiraReportsTable.Report> serializeReports(List<PreparedReport> deliveries) {
		var reports = new ArrayList<MiraReportsTable.Report>();
		for (var delivery : deliveries) {
			var report = delivery.report();
			report.recipient = delivery.delivery().recipient;
			report.payloadJson = JSON.json(delivery.delivery());
			reports.add(report);
		}
		return reports;
	}

	// Length-prefixed parts, so that different part lists never produce the same key
	private static String groupKey(Object... parts) {
		var key = new StringBuilder();
		for (var part : parts) {
			if (part == null) {
				key.append("-:");
				continue;
			}
			var value = part.toString();
			key.append(value.length()).append(':').append(value);
		}
		return key.toString();
	}

	/**
	 * Local reporters come first, then the referenced globals in reference order; ids missing from
	 * the settings are left out.
	 */
	public static List<AlertConfiguration.Reporter> resolveReporters(
			AlertConfiguration configuration,
			MiraGlobalAlertingSettings settings) {
		var reporters = new ArrayList<>(configuration.reporters);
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
	 * Sends a real message or incident with synthetic data. Owner recipients need an agent, so
	 * they get an error without sending. A grouped reporter is tested with two fake alerts through
	 * deliverGrouped in test mode; otherwise a single send is made. Neither path stores results.
	 */
	public TestResult test(AlertConfiguration.Reporter reporter, AlertLifecycleActor actor)
			throws Exception {
		if (reporter.type == AlertConfiguration.Reporter.Type.MAIL
				&& reporter.mail != null
				&& reporter.mail.recipientType == AlertConfiguration.MailSettings.RecipientType.OWNER) {
			var result = new TestResult();
			result.error = translations.translate(
				"MIRA.REPORTERS.OWNER_TEST_CONTEXT_REQUIRED",
				"An Owner recipient requires a real agent. Send a notification from an agent alert to test this reporter.");
			return result;
		}
		var variables = new VariableLookup();
		for (var variable : AVAILABLE_VARIABLES)
			variables.addVariable(variable, "TEST " + variable);
		variables.addVariable("alert.name", "TEST — Agent Management reporter");
		variables.addVariable("alert.description", "Synthetic alert data for a real reporter delivery test.");
		variables.addVariable("alert.severity", "WARNING");
		variables.addVariable("metric.value", 42);
		variables.addVariable("metric.windowStart", Instant.now().minusSeconds(3600).toString());
		variables.addVariable("metric.windowEnd", Instant.now().toString());
		variables.addVariable("review.countsAvailable", "true");
		variables.addVariable("alerts.count", 1);
		// Gives one failed test and zero for every other status.
		for (var field : List.of("passCount", "failCount", "conflictCount", "emptyCount", "skippedCount"))
			variables.addVariable("review." + field, field.equals("failCount") ? 1 : 0);
		AlertReporterResult result;
		if (reporter.grouped) {
			var reports = new ArrayList<MiraReportsTable.Report>();
			var deliveries = new LinkedHashMap<String, Delivery>();
			for (int i = 1; i <= 2; i++) {
				var delivery = new Delivery();
				delivery.reporter = reporter;
				delivery.actorType = actor.type();
				delivery.actorId = actor.id();
				delivery.variables = new LinkedHashMap<>();
				for (var variable : AVAILABLE_VARIABLES)
					delivery.variables.put(variable, variables.rawGet(variable));
				delivery.variables.put("alert.id", "reporter-test-" + i);
				delivery.variables.put("agent.name", "TEST Agent " + i);
				delivery.variables.put("agent.id", "test-agent-" + i);
				var report = new MiraReportsTable.Report();
				report.id = "reporter-test-" + i;
				report.occurrenceId = report.id;
				deliveries.put(report.id, delivery);
				reports.add(report);
			}
			result = deliverGrouped(reports, deliveries, true);
		} else
			result = deliver(null, reporter, () -> variables, actor);
		var test = new TestResult();
		test.succeeded = result.succeeded();
		test.warnings = result.status() == AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS;
		test.incidentNumber = result.incidentNumber();
		test.error = result.error();
		return test;
	}

	/**
	 * Returns a value for every review.* variable, so templates never see an undefined review
	 * name. Counts are read only when a run id exists and the review is still readable and linked.
	 * A read failure is logged and keeps the defaults: countsAvailable "false" and the
	 * "unavailable" summary.
	 */
	Map<String, Object> reviewVariables(AlertEvaluationEvidence.AgentReviewResult review) {
		var variables = new HashMap<String, Object>();
		AVAILABLE_VARIABLES.stream()
				.filter(name -> name.startsWith("review."))
				.forEach(name -> variables.put(name, ""));
		variables.put("review.countsAvailable", "false");
		if (review == null) return variables;
		variables.put("review.projectKey", review.projectKey);
		variables.put("review.id", review.agentReviewId);
		variables.put("review.runId", defaultString(review.runId));
		variables.put("review.reason", switch (review.reason) {
			case NONE -> "No failing review result was detected.";
			case TEST_FAILURE -> "The review contains failed, conflicting or empty test results.";
			case RUN_ERROR -> "The review run failed during execution.";
			case REVIEW_MISSING -> "The agent review no longer exists.";
			case NOT_LINKED -> "The review is no longer linked to this agent.";
			case READ_ERROR -> "The review results could not be read.";
		});
		variables.put("review.summary", "Test result counts are unavailable.");
		if (review.runId == null || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.READ_ERROR || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.REVIEW_MISSING || review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.NOT_LINKED)
			return variables;
		try {
			var counts = agentReviewInternalDB
					.streamRunResultStatuses(review.projectKey, review.agentReviewId, review.runId)
					.collect(
						() -> new EnumMap<AgentReviewStatus, Long>(AgentReviewStatus.class),
						(left, status) -> left.merge(status, 1L, Long::sum))
					.block();
			if (counts == null) return variables;
			variables.put("review.countsAvailable", "true");
			variables.put("review.passCount", counts.getOrDefault(AgentReviewStatus.PASS, 0L));
			variables.put("review.failCount", counts.getOrDefault(AgentReviewStatus.FAIL, 0L));
			variables.put("review.conflictCount", counts.getOrDefault(AgentReviewStatus.CONFLICT, 0L));
			variables.put("review.emptyCount", counts.getOrDefault(AgentReviewStatus.EMPTY, 0L));
			variables.put("review.skippedCount", counts.getOrDefault(AgentReviewStatus.SKIPPED, 0L));
			variables.put("review.summary", "%sPASS: %s; FAIL: %s; CONFLICT: %s; EMPTY: %s; SKIPPED: %s. Counts at notification time.".formatted(
				review.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.RUN_ERROR
					? "Partial results from the failed run. " : "",
				variables.get("review.passCount"), variables.get("review.failCount"),
				variables.get("review.conflictCount"), variables.get("review.emptyCount"),
				variables.get("review.skippedCount")));
		} catch (Exception e) {
			logger.warnV(
				"Could not load MIRA reporter review counts for %s/%s run %s (%s)",
				review.projectKey,
				review.agentReviewId,
				review.runId,
				e.getClass().getSimpleName());
		}
		return variables;
	}

	AlertReporterResult deliver(
		@Nullable String occurrenceId,
		AlertConfiguration.Reporter reporter,
		Supplier<VariableLookup> variables,
		AlertLifecycleActor actor) {
		return deliver(occurrenceId, reporter, variables, actor, null, null);
	}

	/**
	 * Sends one reporter call inside the executor with alerting logs attached, then builds the
	 * result. Interrupts become CancellationException and other failures become a generic error.
	 * Results are stored only when an occurrence id exists; tests pass null, which gives the
	 * occurrence "reporter-test" and stores nothing. Queue rows go through recordDeliveryResult so
	 * owner history is written too.
	 */
	AlertReporterResult deliver(
		@Nullable String occurrenceId,
		AlertConfiguration.Reporter reporter,
		Supplier<VariableLookup> variables,
		AlertLifecycleActor actor,
		MiraReportsTable.@Nullable Report report,
		@Nullable Delivery delivery) {
		try (var alertingLogs =
				MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
			var details = AlertReporterResult.Details.empty();
			var status = AlertReporterResult.Status.FAILED;
			String error = null;
			try {
				details = executor.send(() -> {
					try (var attachedLogs = MiraLogsService.appendCurrentThreadLogs(
							MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
						var resolved = variables.get();
						// A single send always reports one alert.
						resolved.addVariable("alerts.count", 1);
						return switch (reporter.type) {
						case MAIL -> deliverMail(reporter, resolved, null, delivery);
						case SERVICENOW -> deliverServiceNow(reporter, resolved, null);
						case WEBHOOK -> deliverWebhook(reporter, resolved);
						};
					}
				});
				status = details.mail() != null && details.mail().warnings()
						? AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS
						: AlertReporterResult.Status.SUCCEEDED;
				logger.debugV(
					"Reporter delivery succeeded for MIRA alert %s, reporter %s (%s), channel %s, status %s",
					occurrenceId,
					reporter.id,
					reporter.type,
					reporter.channelId,
					status);
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					throw new CancellationException(
						"Reporter delivery interrupted; keeping the queued request for restart");
				}
				logger.warnV(
					"Reporter delivery failed for MIRA alert %s, reporter %s, channel %s (%s)",
					occurrenceId,
					reporter.id,
					reporter.channelId,
					failureDiagnostic(e));
				error =
					"Reporter delivery could not be confirmed; check the reporter configuration and channel. A timeout does not mean that the external operation failed.";
			}
			details.reporterName = reporter.name;
			details.actorType = actor.type();
			details.actorId = actor.id();
			var result = new AlertReporterResult(
				MiraUtils.newId(),
				defaultString(occurrenceId, "reporter-test"),
				Instant.now(),
				reporter.id,
				reporter.channelId,
				reporter.type,
				reporter.type == AlertConfiguration.Reporter.Type.SERVICENOW
						? AlertReporterResult.Operation.CREATE
						: AlertReporterResult.Operation.SEND,
				status,
				error,
				details);
			if (occurrenceId != null) {
				if (report != null && delivery != null)
					recordDeliveryResult(result, report, delivery);
				else
					recordResult(result);
			}
			return result;
		}
	}

	/**
	 * Records an owner delivery that was never sent, together with its owner history entry.
	 */
	private void recordUnsentOwnerReport(
		MiraReportsTable.Report report,
		Delivery delivery,
		AlertReporterResult.Status status,
		@Nullable String error) {
		recordDeliveryResult(newOwnerResult(report, delivery, status, error), report, delivery);
	}

	/**
	 * Builds a SEND result that carries the owner reason and the fallback flag from the delivery.
	 */
	private AlertReporterResult newOwnerResult(
		MiraReportsTable.Report report,
		Delivery delivery,
		AlertReporterResult.Status status,
		@Nullable String error) {
		var details = AlertReporterResult.Details.empty();
		details.reporterName = delivery.reporter.name;
		details.actorType = delivery.actorType;
		details.actorId = delivery.actorId;
		details.ownerRecipientReason = delivery.ownerRecipientReason;
		details.fallbackRecipientUsed = delivery.fallbackRecipientUsed;
		return new AlertReporterResult(
			UUID.randomUUID().toString(),
			report.occurrenceId,
			Instant.now(),
			delivery.reporter.id,
			delivery.reporter.channelId,
			delivery.reporter.type,
			AlertReporterResult.Operation.SEND,
			status,
			error,
			details);
	}

	/**
	 * Copies the owner details onto the result, stores it, and for owner deliveries writes the
	 * completed history entry.
	 */
	private void recordDeliveryResult(
		AlertReporterResult result,
		MiraReportsTable.Report report,
		Delivery delivery) {
		result.details().ownerRecipientReason = delivery.ownerRecipientReason;
		result.details().fallbackRecipientUsed = delivery.fallbackRecipientUsed;
		recordResult(result);
		if (delivery.ownerRecipientReason != null)
			persistOwnerHistory(report, result, true);
	}

	/**
	 * Retries the history append every 10 seconds until it succeeds. Leaving the loop only happens
	 * through an interrupt, which is restored and then turned into CancellationException.
	 */
	private void persistOwnerHistory(
		MiraReportsTable.Report report,
		AlertReporterResult result,
		boolean completed) {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				agentHistoryAppendService.appendMailNotification(
					report.id,
					report.infraName,
					report.agentId,
					result,
					completed);
				return;
			} catch (Exception e) {
				if (e instanceof InterruptedException) break;
				logger.warnV(
					"Could not persist owner recipient history for report %s; retrying (%s)",
					report.id,
					e.getClass().getSimpleName());
				try {
					TimeUnit.SECONDS.sleep(10);
				} catch (InterruptedException interruption) {
					break;
				}
			}
		}
		Thread.currentThread().interrupt();
		throw new CancellationException(
			"Owner recipient history interrupted; keeping the queued request");
	}

	/**
	 * A storage failure is logged but not thrown, so one lost result does not abort the remaining
	 * rows of a batch.
	 */
	private void recordResult(AlertReporterResult result) {
		try {
			stateRepository.recordReporterResult(result);
		} catch (Exception e) {
			logger.errorV(e,
				"Failed to record reporter result for MIRA alert %s, reporter %s, channel %s, status %s",
				result.occurrenceId(), result.reporterId(), result.channelId(), result.status());
		}
	}

	/**
	 * Builds a log text: validation and ServiceNow messages are kept, while any other exception is
	 * reduced to its class name.
	 */
	private static String failureDiagnostic(Exception error) {
		if (error instanceof ServiceNowIncidentFields.ValidationException validation)
			return "ServiceNow field validation failed: " + validation.reason();
		if (error instanceof ReporterValidationException || error instanceof ServiceNowIncidentService.ServiceNowException)
			return error.getMessage();
		return error.getClass().getSimpleName();
	}

	private AlertReporterResult.Details deliverWebhook(
			AlertConfiguration.Reporter reporter, VariableLookup variables) throws Exception {
		// Re-validated at send time, because a queued payload may predate the current rules.
		validateWebhook(reporter.webhook);
		var event = new IntegrationDirectUseEvent();
		event.lookup = variables;
		new WebhookIntegrationHandler(reporter.webhook, 5)
				.handleEvent(event, new InfoMessage.InfoMessages());
		return AlertReporterResult.Details.empty();
	}

	/**
	 * Requires an http or https URL without whitespace and one of five methods. The timeout may be
	 * null or from 1 to 2147483 seconds. Template variables in the URL, parameters, headers and
	 * body must come from the whitelist.
	 */
	private static void validateWebhook(
			AbstractWebhookIntegrationParams.@Nullable WebhookIntegrationParams params) {
		if (params == null
				|| StringUtils.isBlank(params.url)
				|| !params.url.matches("^https?://[^\\s]+$")
				|| params.method == null
				|| !Set.of("GET", "POST", "PUT", "PATCH", "DELETE").contains(params.method))
			throw new ReporterValidationException("Incomplete webhook reporter configuration");
		if (params.timeoutSeconds != null
				&& (params.timeoutSeconds < 1 || params.timeoutSeconds > 2147483))
			throw new ReporterValidationException(
					"Webhook timeout must be a positive number of seconds no greater than 2147483");
		validateVariables(params.url);
		validateWebhookValues(params.parameters);
		validateWebhookValues(params.headers);
		// Only body-carrying methods need a supported MIME type. Form encoding checks the form
		// pairs; the other types check the payload text.
		if (Set.of("POST", "PUT", "PATCH").contains(params.method)) {
			if (params.mime == null
					|| !Set.of(
							"application/json",
							"application/xml",
							"text/html",
							"text/plain",
							"application/x-www-form-urlencoded")
							.contains(params.mime))
				throw new ReporterValidationException("Unsupported webhook body type");
			if ("application/x-www-form-urlencoded".equals(params.mime))
				validateWebhookValues(params.form);
			else
				validateVariables(params.payload);
		}
	}

	/**
	 * The list itself must exist, every pair needs a non-blank key and a non-null value, and each
	 * value's variables are checked.
	 */
	private static void validateWebhookValues(@Nullable List<SimpleKeyValue> values) {
		if (values == null) throw new ReporterValidationException("Incomplete webhook reporter configuration");
		for (var value : values)
			if (value == null || StringUtils.isBlank(value.key) || value.value == null)
				throw new ReporterValidationException("Incomplete webhook reporter configuration");
			else validateVariables(value.value);
	}

	/**
	 * Checks the variables in the title, description and every TEXT field, using the reporter's
	 * value or else the field default, then creates the incident. A grouped send replaces the
	 * resolved description with its combined text.
	 */
	private AlertReporterResult.Details deliverServiceNow(
			AlertConfiguration.Reporter reporter, VariableLookup variables,
			@Nullable String renderedDescription)
			throws Exception {
		validateVariables(reporter.title);
		validateVariables(reporter.description);
		var channel = loadChannel(reporter.channelId, DSSAuthCtx.internalAdminAuth(), false);
		for (var field : channel.effectiveFields()) {
			if (field.type != ServiceNowChannelConfiguration.FieldType.TEXT)
				continue;
			var value = reporter.fieldValues == null ? null : reporter.fieldValues.get(field.name);
			validateVariables(StringUtils.isNotBlank(value) ? value : field.defaultValue);
		}
		var fields = ServiceNowIncidentFields.resolve(channel, params(reporter), variables);
		if (renderedDescription != null)
			fields.put("description", renderedDescription);
		var incident = serviceNowService.createIncident(
			channel,
			DSSAuthCtx.internalAdminAuth(),
			fields);
		return new AlertReporterResult.Details(
			1,
			new AlertReporterResult.ServiceNowDetails(incident.number(), incident.sysId()),
			null);
	}

	/**
	 * Sends one mail through the channel with admin rights. With a split recipient, that single
	 * address is the only target and cc and bcc are cleared. Errors or fatal messages throw;
	 * warnings and filtered recipients are kept in the details.
	 */
	private AlertReporterResult.Details deliverMail(
		AlertConfiguration.Reporter reporter,
		VariableLookup variables,
		@Nullable String renderedBody,
		@Nullable Delivery delivery)
			throws Exception {
		var channel = loadMailChannel(reporter.channelId, DSSAuthCtx.internalAdminAuth(), false);
		if (reporter.mail == null
				|| StringUtils.isBlank(reporter.title)
				|| StringUtils.isBlank(reporter.mail.message)
				|| reporter.mail.templateFormat == null)
			throw new ReporterValidationException("Incomplete mail reporter configuration");
		var mailParams = new MailIntegrationParams.FreeFormIntegrationParams();
		var resolvedTo = delivery == null ? null : delivery.recipient;
		mailParams.channelId = reporter.channelId;
		mailParams.subject = reporter.title;
		try (var ignored = transactionService.retrieveOrBeginRead()) {
			mailParams.sender = resolveMailSender(reporter.mail, channel);
			mailParams.recipient = resolvedTo == null
					? resolveMailRecipient(reporter.mail) : resolvedTo;
		}
		mailParams.ccRecipient = resolvedTo == null
				? reporter.mail.ccRecipient : "";
		mailParams.bccRecipient = resolvedTo == null
				? reporter.mail.bccRecipient : "";
		mailParams.sendAsHTML = reporter.mail.sendAsHTML;
		mailParams.message = reporter.mail.message;
		mailParams.messageSource = TemplatedContent.MessageSource.INLINE;
		mailParams.templateFormat = reporter.mail.templateFormat;
		var event = new IntegrationDirectUseEvent();
		event.lookup = mailVariables(variables);
		if (delivery != null && delivery.mailVariables != null)
			event.lookup.addVariable("mailVariables", delivery.mailVariables);
		var outcome = new InfoMessage.InfoMessages();
		new MailIntegrationHandler(
				DSSAuthCtx.internalAdminAuth(),
				new IntegrationMeta.PermissionCheckContext(false),
				mailParams,
				TemplatesDAO.TemplateType.DIRECT_USAGE)
				.handleEvent(event,
					outcome,
					renderedBody);
		outcome.summarize();
		if (outcome.error || outcome.fatal)
			throw new IllegalStateException("Mail delivery failed");
		// Recipients dropped by address checks are detected only by these two message titles.
		var recipientsFiltered = outcome.messages.stream()
				.anyMatch(message -> "Unauthorized email address".equals(message.title)
						|| "Invalid email address".equals(message.title));
		return new AlertReporterResult.Details(
				1,
				null,
				new AlertReporterResult.MailDetails(outcome.warning, recipientsFiltered));
	}

	/**
	 * Returns a user reference only when the sender is a chosen user, that is when the channel
	 * sets neither a fixed sender nor the current user.
	 */
	private static @Nullable UserOrGroupRef mailSenderRef(
			AlertConfiguration.@Nullable MailSettings mail, MailChannelConfiguration channel) {
		if (mail == null
				|| StringUtils.isNotBlank(channel.sender)
				|| channel.useCurrentUserAsSender
				|| mail.senderType != AlertConfiguration.MailSettings.SenderType.USER)
			return null;
		var ref = new UserOrGroupRef();
		ref.user = mail.sender;
		return ref;
	}

	/**
	 * Only USER and GROUP recipients name an account to check; other types return null.
	 */
	private static @Nullable UserOrGroupRef mailRecipientRef(
			AlertConfiguration.@Nullable MailSettings mail) {
		if (mail == null) return null;
		var ref = new UserOrGroupRef();
		if (mail.recipientType == AlertConfiguration.MailSettings.RecipientType.USER)
			ref.user = mail.recipient;
		else if (mail.recipientType == AlertConfiguration.MailSettings.RecipientType.GROUP)
			ref.group = mail.recipient;
		else
			return null;
		return ref;
	}

	/**
	 * When the channel fixes the sender, or the sender is not a user, the configured text is
	 * returned unchanged. Otherwise the user's email is looked up.
	 */
	private String resolveMailSender(
			AlertConfiguration.MailSettings mail, MailChannelConfiguration channel)
			throws Exception {
		if (StringUtils.isNotBlank(channel.sender) || channel.useCurrentUserAsSender)
			return mail.sender;
		if (mail.senderType != AlertConfiguration.MailSettings.SenderType.USER)
			return mail.sender;
		return resolveUserEmail(mail.sender);
	}

	private String resolveMailRecipient(AlertConfiguration.MailSettings mail) throws Exception {
		if (mail.recipientType == AlertConfiguration.MailSettings.RecipientType.OWNER)
			throw new ReporterValidationException("An Owner recipient requires an agent context");
		if (mail.recipientType == AlertConfiguration.MailSettings.RecipientType.USER)
			return resolveUserEmail(mail.recipient);
		if (mail.recipientType != AlertConfiguration.MailSettings.RecipientType.GROUP)
			return mail.recipient;
		if (StringUtils.isBlank(mail.recipient) || usersService.getGroup(mail.recipient) == null)
			throw new ReporterValidationException("The selected mail recipient group does not exist");
		var addresses = new LinkedHashSet<String>();
		for (var user : usersService.listUsersInternalUnsafeEnabledOnlyForGroup(mail.recipient))
			if (StringUtils.isNotBlank(user.email)) addresses.add(user.email.trim());
		if (addresses.isEmpty())
			throw new ReporterValidationException("The selected group has no active members with an email address");
		return String.join(", ", addresses);
	}

	/**
	 * Throws unless the login names an enabled user with a non-blank email; the returned address
	 * is trimmed.
	 */
	private String resolveUserEmail(String login) throws Exception {
		var user = StringUtils.isBlank(login)
				? null
				: usersService.getInternalUserOrNullUnsafe(login);
		if (user == null || !user.enabled || StringUtils.isBlank(user.email))
			throw new ReporterValidationException("The selected mail user is unavailable or has no email address");
		return user.email.trim();
	}

	/**
	 * Exposes each variable both flat and as a namespace map split at the first dot, so
	 * "agent.name" is also key "name" in map "agent". Values come through rawGet, without
	 * substitution.
	 */
	private static VariableLookup mailVariables(VariableLookup variables) throws Exception {
		var result = new VariableLookup();
		var namespaces = new HashMap<String, Map<String, Object>>();
		for (var name : AVAILABLE_VARIABLES) {
			var value = variables.rawGet(name);
			result.addVariable(name, value);
			var separator = name.indexOf('.');
			namespaces.computeIfAbsent(name.substring(0, separator), ignored -> new HashMap<>())
					.put(name.substring(separator + 1), value);
		}
		namespaces.forEach(result::addVariable);
		return result;
	}

	/**
	 * Loads the channel in a read transaction, requires a mail configuration, and checks use
	 * permission only when asked.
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
	 * "business.*" ids are looked up as KPI definitions of the agent, with the prefix stripped for
	 * the label, and fall back to the raw id when unresolved. Any other id uses built-in metric
	 * metadata.
	 */
	static String metricName(String metricId, MiraSettings settings, KnownAgent agent) {
		if (metricId.startsWith("business.")) {
			var resolved = AlertMetricCatalog
					.resolveBusinessKPIDefinition(metricId, settings, agent);
			return resolved == null
					? metricId
					: AlertMetricCatalog.businessKPIMetricDefinition(
							metricId.substring("business.".length()),
							resolved).label();
		}
		return AlertMetricCatalog.builtInMetricMetadata(metricId).label();
	}

	/**
	 * The type and permission checks run in a read transaction, while validating the configuration
	 * happens after it closes.
	 */
	private ServiceNowChannelConfiguration loadChannel(String channelId, AuthCtx actor, boolean checkUse)
			throws Exception {
		IntegrationChannel channel;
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

	/**
	 * Adapts the reporter to ServiceNow params; missing field values become an empty map.
	 */
	private static ServiceNowIntegrationParams params(AlertConfiguration.Reporter reporter) {
		var params = new ServiceNowIntegrationParams();
		params.channelId = reporter.channelId;
		params.title = reporter.title;
		params.description = reporter.description;
		params.fieldValues =
			reporter.fieldValues == null
				? Map.of()
				: reporter.fieldValues;
		return params;
	}

	/**
	 * Rejects any ${name} not in the whitelist. "${agent.name} ${foo}" fails on foo, and null text
	 * is accepted.
	 */
	private static void validateVariables(String value) {
		if (value == null) return;
		var matcher = VARIABLE.matcher(value);
		while (matcher.find())
			if (!AVAILABLE_VARIABLES.contains(matcher.group(1)))
				throw new ReporterValidationException(
					"Unknown MIRA alert variable in reporter template");
	}
}
