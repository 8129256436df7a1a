/*
 * Defines a scenario (its type, name, triggers, reporters, type-specific params and flags) and the
 * JSON adapter that reads and writes it. ScenarioListItem and its subclass wrap a scenario for
 * listings: after construction, callers run the compute methods to fill in trigger and reporter
 * digests, and setThread to record a running execution. registerAdapter installs a hand-written
 * deserializer and serializer with the JSON utility. The deserializer reads each field, picks the
 * params class from the scenario type, and then migrates scenarios older than
 * LATEST_SCENARIO_VERSION by rewriting mail attachment settings. Every field added to Scenario has
 * to be handled in both deserialize and serialize.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.recipes.SelectableConnectionContainer;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.steps.SendReportStepRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.scheduler.triggers.TriggerMeta;
import com.daltetra.dip.scheduler.triggers.TriggerParams;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Scenario extends TaggableObjectsService.TaggableObject implements SelectableCodeEnvContainer, SelectableConnectionContainer {

	/**
	 * Version given to scenarios built in code and to every scenario after deserialization; stored
	 * versions below it trigger applyMigration.
	 */
	public static int LATEST_SCENARIO_VERSION = 1;

	/**
	 * Tells the two sources of reporter digest entries apart; toString yields "REPORTER" or
	 * "STEP", which is stored as ReporterDigestItem.reporterType.
	 */
	public static enum ReporterType {
		REPORTER,
		STEP
	}

	/**
	 * Summary of one trigger for listings; nextRun is in epoch milliseconds.
	 */
	public static class TriggerDigestItem {
		public final String name;
		public final String description;
		public final boolean active;
		public final long nextRun;

		TriggerDigestItem(String name, String description, boolean active, DateTime nextRun) {
			this.name = name;
			this.description = description;
			this.active = active;
			// A missing expected run becomes 0, which computeTriggerDigest_NT reads as "unknown"
			// and skips when choosing the earliest run.
			this.nextRun = nextRun != null ? nextRun.getMillis() : 0;
		}		
	}

	/**
	 * Summary of one message sender: either a scenario reporter or a send-report step, told apart
	 * by reporterType.
	 */
	public static class ReporterDigestItem {
		public ReporterDigestItem(String id, String name, String reporterType, String messagingType, String channelId, String properties, boolean active) {
			this.id = id;
			this.name = name;
			this.reporterType = reporterType;
			this.messagingType = messagingType;
			this.channelId = channelId;
			this.properties = properties;
			this.active = active;
		}

		public final String id;
		public final String name;
		public final String reporterType;
		public final String messagingType;
		public final String channelId;
		public final String properties;
		public final boolean active;
	}

	/**
	 * Flags are copied from the scenario at construction, so later changes to the scenario are not
	 * reflected. The digest lists stay empty until the compute methods run, and
	 * running/start/trigger stay at their defaults until setThread gets a thread.
	 */
	public static class ScenarioListItem extends TaggableObjectsService.TaggableListItem {
		public ScenarioListItem(Scenario scenario) {
			super(scenario);
			this.scenario = scenario;

			type = scenario.getType();
			runAsUser = scenario.getRunAsUser();
			active = scenario.isActive();
			automationLocal = scenario.isAutomationLocal();
			markedAsTest = scenario.isMarkedAsTest();
		}

		public final String type;
		public final String runAsUser;
		public final boolean active;
		public boolean unavailable = false;
		public final boolean automationLocal;

		/**
		 * The compute methods append to these lists without clearing them, so a second call adds
		 * every item again.
		 */
		public final List<TriggerDigestItem> triggerDigestItems = Lists.newArrayList();
		public final List<ReporterDigestItem> reporterDigestItems = Lists.newArrayList();

		public final boolean markedAsTest;

		public String triggerDigest;
		public long nextRun;

		public boolean running;
		public TriggerFire trigger;
		public long start;

		/**
		 * Transient, so the wrapped scenario is not written out when the list item is serialized.
		 */
		transient Scenario scenario;

		/**
		 * Must be called with no transaction attached, which the assert enforces. The trigger
		 * service supplies each trigger's stored state, and the trigger's registry meta uses that
		 * state to predict the next run.
		 */
		public void computeTriggerDigest_NT(ScenariosTriggerService triggerService) throws SQLException {
			TransactionContext.assertNoAttachedTransaction();

			if (scenario.getTriggers() != null) {
				for (Trigger trigger : scenario.getTriggers()) {
					TriggerMeta meta = TriggerRegistry.getMeta(trigger);
					String triggerState = triggerService.getTriggerState(scenario, trigger);
					TriggerDigestItem item = new TriggerDigestItem(trigger.getName(), meta.getDigest(trigger), trigger.isActive(), meta.getExpectedNextRun(trigger, triggerState));
					triggerDigestItems.add(item);
				}
			}

			// Only active triggers count. For example, active "Daily" at 5000, an active unnamed
			// trigger described as "Every hour" at 3000, and an inactive one at 1000 give the
			// digest "Daily, Every hour" and nextRun 3000.
			StringBuilder sb = new StringBuilder();
			long nextRun = 0;
			for (TriggerDigestItem item : triggerDigestItems) {
				if (item.active) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					if (StringUtils.isNotBlank(item.name)) {
						sb.append(item.name);
					} else {
						sb.append(item.description);
					}
					// Here nextRun == 0 means nothing has been found yet. Items whose nextRun is 0
					// are skipped, so the result stays 0 only when no active trigger has a known
					// next run.
					if (item.nextRun > 0 && (nextRun == 0 || item.nextRun < nextRun)) {
						nextRun = item.nextRun;
					}
				}
			}
			this.nextRun = nextRun;
			this.triggerDigest = sb.toString();
		}

		/**
		 * Must also run with no attached transaction. It lists scenario reporters first, then, for
		 * step-based scenarios, each send-report step in step order.
		 */
		public void computeReporterDigest_NT() {
			TransactionContext.assertNoAttachedTransaction();

			if (scenario.getReporters() != null) {
				for (ScenarioReporter reporter : scenario.getReporters()) {
					IntegrationHook messaging = reporter.getMessaging();

					// For example, with a run condition "outcome == 'FAILED'", the text becomes
					// "Send on scenario <phase> when outcome == 'FAILED'".
					String properties = "Send on scenario " + reporter.phase.toString();
					// An enabled but empty run condition is left out of the text.
					if (reporter.runConditionEnabled && !reporter.getRunCondition().isEmpty()) {
						properties += " when " + reporter.getRunCondition();
					}

					ReporterDigestItem item = new ReporterDigestItem(
							reporter.getId(),
							reporter.getName(),
							ReporterType.REPORTER.toString(),
							messaging.getType(),
							getChannelId(messaging),
							properties,
							reporter.isActive());
					reporterDigestItems.add(item);
				}
			}

			// Comparing with the step-based runner's type ensures that getParamsAs, which uses
			// Class.cast, receives params of the matching class.
			if (scenario.getParams() != null && scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
				StepBasedScenarioRunner.StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
				for (Step step : params.getSteps()) {
					// Steps of any other type are ignored. Send-report steps use the fixed text
					// "Send message", and step.enabled serves as their active flag.
					if (step.getType().equals(SendReportStepRunner.META.getType())) {
						SendReportStepRunner.SendReportStepParams stepParams = step.getParamsAs(SendReportStepRunner.SendReportStepParams.class);
						IntegrationHook messaging = stepParams.messaging;

						ReporterDigestItem item = new ReporterDigestItem(
								step.getId(),
								step.getName(),
								ReporterType.STEP.toString(),
								messaging.getType(),
								getChannelId(messaging),
								"Send message",
								step.enabled);
						reporterDigestItems.add(item);

					}
				}
			}
		}

		/**
		 * Turns the hook configuration into a JSON object and returns its channelId, or null when
		 * the configuration has no such key.
		 */
		private String getChannelId(IntegrationHook messaging) {
			JsonObject messagingJson = JSON.toJsonObject(messaging.getConfiguration());
			String channelId = null;
			if (messagingJson.has("channelId")) {
				channelId = messagingJson.get("channelId").getAsString();
			}
			return channelId;
		}

		/**
		 * A null thread leaves running false and start 0. With full false, only the running flag
		 * and start time are copied, not the trigger fire.
		 */
		public void setThread(ScenarioThread thread, boolean full) {
			if (thread != null) {
				this.running = true;
				this.start = thread.getScenarioRun().getStart();
				if (full) {
					this.trigger = thread.getScenarioRun().getTrigger();
				}
			}
		}

		@Override
		public ITaggingService.TaggableType getTaggableType() {
			return ITaggingService.TaggableType.SCENARIO;
		}

	}

	/**
	 * Adds the outcome and end time of the most recent run; both stay null/0 until setLastRun is
	 * called.
	 */
	public static class ScenarioListItemWithLastRun extends ScenarioListItem {

		public ScenarioListItemWithLastRun(Scenario scenario) {
			super(scenario);
		}
		public ReportItem.Outcome lastRunOutcome;
		public long lastRunEnd;

		public void setLastRun(ReportItem.Outcome lastRunOutcome, long lastRunEnd) {
			this.lastRunOutcome = lastRunOutcome;
			this.lastRunEnd = lastRunEnd;
		}
	}

	/**
	 * projectKey and id are left out when the serialization context excludes file-transient fields
	 * (see serialize). When present in the input, deserialize still reads them.
	 */
	@JSON.FileTransient
	public String projectKey;

	@JSON.FileTransient
	public String id;

	public String type;
	public String name;

	/**
	 * Non-null by default; deserialize replaces it only when the input holds a non-null value.
	 */
	public DelayedTriggersBehavior delayedTriggersBehavior = new DelayedTriggersBehavior();

	public List<Trigger> triggers = Lists.newArrayList();

	public List<ScenarioReporter> reporters = Lists.newArrayList();

	public boolean active;

	public boolean automationLocal;

	public String runAsUser;

	public ScenarioParams params;

	public boolean markedAsTest;

	/**
	 * Deserialize first sets this from the stored version key (0 when absent) and then raises it
	 * to the latest value after migrating.
	 */
	public int scenarioVersion = LATEST_SCENARIO_VERSION;

	@Override
	public ITaggingService.TaggableType getTaggableType() {
		return ITaggingService.TaggableType.SCENARIO;
	}

	@Override
	public String getProjectKey() {
		return projectKey;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAutomationLocal() {
		return automationLocal;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public DelayedTriggersBehavior getDelayedTriggersBehavior() {
		return delayedTriggersBehavior;
	}

	/**
	 * Returns a shallow copy, so adding or removing elements does not change the scenario; use
	 * withTriggers for that. The triggers themselves are shared.
	 */
	public List<Trigger> getTriggers() {
		return Lists.newArrayList(triggers);
	}

	/**
	 * Shallow copy, as with getTriggers. applyMigration relies on the reporters being shared to
	 * patch them in place through this copy.
	 */
	public List<ScenarioReporter> getReporters() {
		return Lists.newArrayList(reporters);
	}

	public ScenarioParams getParams() {
		return params;
	}

	public VersionTag getVersionTag() {
		return versionTag;
	}

	public VersionTag getCreationTag() {
		return creationTag;
	}

	public Checklists getChecklists() {
		return checklists;
	}

	public JsonObject getCustomFields() {
		return customFields;
	}

	public boolean isMarkedAsTest() {
		return markedAsTest;
	}

	/**
	 * Class.cast throws ClassCastException when params is another class and passes null through as
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ScenarioParams> T getParamsAs(Class<T> klass) {
		return (T) klass.cast(params);
	}

	/**
	 * Returns null when no reporter has the id. If several reporters share an id, findAny may
	 * return any of them.
	 */
	public ScenarioReporter getReporter(String id) {
		return reporters.stream().filter(r -> r.getId().equals(id)).findAny().orElse(null);
	}

	/**
	 * Only for step-based scenarios with params set: other params classes fail the cast, and null
	 * params fail on getSteps.
	 */
	public Step getStep(String id) {
		StepBasedScenarioRunner.StepBasedScenarioParams params = getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
		return params.getSteps().stream().filter(r -> r.getId().equals(id)).findAny().orElse(null);
	}

	/**
	 * The with* methods modify this instance and return it for chaining; no copy is made.
	 */
	public Scenario withId(String id) {
		this.id = id;
		return this;
	}

	public Scenario withProjectKey(String projectKey) {
		this.projectKey = projectKey;
		return this;
	}

	public Scenario withType(String type) {
		this.type = type;
		return this;
	}

	public Scenario withName(String name) {
		this.name = name;
		return this;
	}

	public Scenario withActive(boolean active) {
		this.active = active;
		return this;
	}

	public Scenario withDescription(String description) {
		this.description = description;
		return this;
	}

	protected Scenario withShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
		return this;
	}

	public Scenario withRunAsUser(String runAsUser) {
		this.runAsUser = runAsUser;
		return this;
	}

	public Scenario withDelayedTriggersBehavior(DelayedTriggersBehavior b) {
		this.delayedTriggersBehavior = b;
		return this;
	}

	/**
	 * The given list is copied, so later changes to the caller's list do not reach the scenario.
	 */
	public Scenario withTriggers(List<Trigger> triggers) {
		this.triggers = Lists.newArrayList(triggers);
		return this;
	}

	public Scenario withTriggers(Trigger... triggers) {
		this.triggers = Lists.newArrayList(triggers);
		return this;
	}

	public Scenario withReporters(List<ScenarioReporter> reporters) {
		this.reporters = Lists.newArrayList(reporters);
		return this;
	}

	public Scenario withReporters(ScenarioReporter... reporters) {
		this.reporters = Lists.newArrayList(reporters);
		return this;
	}

	public Scenario withParams(ScenarioParams params) {
		this.params = params;
		return this;
	}

	public Scenario withVersionTag(VersionTag versionTag) {
		this.versionTag = versionTag;
		return this;
	}

	public Scenario withCreationTag(VersionTag creationTag) {
		this.creationTag = creationTag;
		return this;
	}
	
	public Scenario withCobuildTags(TaggableObjectsService.CobuildTags cobuildTags) {
		this.cobuildTags = cobuildTags;
		return this;
	}
	
	public Scenario withChecklists(Checklists checklists) {
		this.checklists = checklists;
		return this;
	}

	/**
	 * Unlike triggers and reporters, the tag list is stored as given, not copied.
	 */
	public Scenario withTags( List<String> tags) {
		this.tags = tags;
		return this;
	}

	public Scenario withCustomFields(JsonObject customFields) {
		this.customFields = customFields;
		return this;
	}

	/**
	 * Puts the params' own code-env users first, then each trigger whose params themselves select
	 * a code env, in trigger order.
	 */
	@Override
	public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers() {
		List<ParamsWithSelectableCodeEnv> codeEnvUsers = Lists.newArrayList();

		if (params instanceof SelectableCodeEnvContainer) {
			codeEnvUsers.addAll(((SelectableCodeEnvContainer) params).collectCodeEnvUsers());
		}

		for (Trigger trigger : getTriggers()) {
			TriggerParams triggerParams = trigger.getParams();
			if (triggerParams instanceof ParamsWithSelectableCodeEnv) {
				codeEnvUsers.add((ParamsWithSelectableCodeEnv) triggerParams);
			}
		}

		return codeEnvUsers;
	}

	/**
	 * Same collection order as collectCodeEnvUsers, but for connection selections.
	 */
	@Override
	public List<ParamsWithSelectableConnection> collectConnectionUsers() {
		List<ParamsWithSelectableConnection> connectionUsers = Lists.newArrayList();

		if (params instanceof SelectableConnectionContainer) {
			connectionUsers.addAll(((SelectableConnectionContainer) params).collectConnectionUsers());
		}

		for (Trigger trigger : getTriggers()) {
			TriggerParams triggerParams = trigger.getParams();
			if (triggerParams instanceof ParamsWithSelectableConnection) {
				connectionUsers.add((ParamsWithSelectableConnection) triggerParams);
			}
		}

		return connectionUsers;
	}

	/**
	 * Until this runs, the JSON utility does not use the custom logic below for Scenario.
	 */
	public static void registerAdapter() {
		JSON.registerAdapter(Scenario.class, new JSON.Adapter<Scenario>() {

			@Override
			public Scenario deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {

				// The input must be a JSON object; getAsJsonObject throws for any other kind of
				// element.
				JsonObject jsonObj = json.getAsJsonObject();

				Scenario scenario = new Scenario();

				JsonElement jsonProjectKey = jsonObj.get("projectKey");
				if (jsonProjectKey != null) {
					scenario = scenario.withProjectKey(jsonProjectKey.getAsString());
				}

				JsonElement jsonId = jsonObj.get("id");
				if (jsonId != null && !jsonId.isJsonNull()) {
					scenario = scenario.withId(jsonId.getAsString());
				}

				// type is required, because a missing key makes get return null and this line
				// throws. It is also read before params, since ScenarioRegistry.getMeta picks the
				// params class from the scenario type.
				scenario = scenario.withType(jsonObj.get("type").getAsString());

				JsonElement jsonActive = jsonObj.get("active");
				if (jsonActive != null) {
					scenario = scenario.withActive(jsonActive.getAsBoolean());
				}

				JsonElement jsonName = jsonObj.get("name");
				if (jsonName != null && !jsonName.isJsonNull()) {
					scenario = scenario.withName(jsonName.getAsString());
				}

				JsonElement jsonDescription = jsonObj.get("description");
				if (jsonDescription != null && !jsonDescription.isJsonNull()) {
					scenario = scenario.withDescription(jsonDescription.getAsString());
				}

				JsonElement jsonShortDesc = jsonObj.get("shortDesc");
				if (jsonShortDesc != null && !jsonShortDesc.isJsonNull()) {
					scenario = scenario.withShortDesc(jsonShortDesc.getAsString());
				}

				JsonElement jsonRunAsUser = jsonObj.get("runAsUser");
				if (jsonRunAsUser != null && !jsonRunAsUser.isJsonNull()) {
					scenario = scenario.withRunAsUser(jsonRunAsUser.getAsString());
				}

				JsonElement jsonVersionTag = jsonObj.get("versionTag");
				if (jsonVersionTag != null && !jsonVersionTag.isJsonNull()) {
					scenario = scenario.withVersionTag((VersionTag) ctx.deserialize(jsonVersionTag, VersionTag.class));
				}
				
				JsonElement jsonCobuildTags = jsonObj.get("cobuildTags");
				if (jsonCobuildTags != null && !jsonCobuildTags.isJsonNull()) {
					scenario = scenario.withCobuildTags((TaggableObjectsService.CobuildTags) ctx.deserialize(jsonCobuildTags, TaggableObjectsService.CobuildTags.class));
				}
				
				JsonElement jsonCreationTag = jsonObj.get("creationTag");
				if (jsonCreationTag != null && !jsonCreationTag.isJsonNull()) {
					scenario = scenario.withCreationTag((VersionTag) ctx.deserialize(jsonCreationTag, VersionTag.class));
				}

				JsonElement jsonChecklists = jsonObj.get("checklists");
				if (jsonChecklists != null && !jsonChecklists.isJsonNull()) {
					scenario = scenario.withChecklists((Checklists) ctx.deserialize(jsonChecklists, Checklists.class));
				}

				JsonElement jsonDelayedTriggersBehavior = jsonObj.get("delayedTriggersBehavior");
				if (jsonDelayedTriggersBehavior != null && !jsonDelayedTriggersBehavior.isJsonNull()) {
					scenario = scenario.withDelayedTriggersBehavior((DelayedTriggersBehavior) ctx.deserialize(jsonDelayedTriggersBehavior, DelayedTriggersBehavior.class));
				}

				JsonElement jsonTags = jsonObj.get("tags");
				if (jsonTags != null && !jsonTags.isJsonNull()) {
					// Deserialized as a raw List, so the element types are whatever the context
					// produces for untyped JSON values.
					scenario = scenario.withTags((List<String>) ctx.deserialize(jsonTags, List.class));
				}

				JsonElement jsonTriggers = jsonObj.get("triggers");
				if (jsonTriggers != null) {
					scenario = scenario.withTriggers((List<Trigger>) ctx.deserialize(jsonTriggers, new TypeToken<List<Trigger>>() {}.getType()));
				}

				// If any reporter has an unknown integration type, the whole list is dropped with
				// a warning and the scenario keeps its default empty reporter list.
				JsonElement jsonReporters = jsonObj.get("reporters");
				if (jsonReporters != null) {
					try {
						scenario = scenario.withReporters((List<ScenarioReporter>) ctx.deserialize(jsonReporters, new TypeToken<List<ScenarioReporter>>() {}.getType()));
					} catch (IntegrationHooksRegistry.UnknownIntegrationTypeException e) {
						// Unknown integration types are skipped with a warning
						logger.warn("Unknown integration, did not deserialize it: " + ExceptionUtils.getMessageWithCauses(e));
					}
				}

				JsonElement jsonParams = jsonObj.get("params");
				if (jsonParams != null) { // params are optional
					// The params class comes from the registry entry for the type set earlier.
					// Params that are absent stay null.
					scenario = scenario.withParams((ScenarioParams) ctx.deserialize(jsonParams, ScenarioRegistry.getMeta(scenario).paramsClass()));
				}

				JsonElement jsonAutomationLocal = jsonObj.get("automationLocal");
				// automationLocal and markedAsTest are only ever set to true here; a missing or
				// false value keeps the default false.
				if (jsonAutomationLocal != null && jsonAutomationLocal.getAsBoolean()) {
					scenario.automationLocal = true;
				}

				JsonElement jsonCustomFields = jsonObj.get("customFields");
				// Only a JSON object is kept, as the same instance from the input tree. Any other
				// kind of value is ignored.
				if (jsonCustomFields != null && jsonCustomFields.isJsonObject()) {
					scenario = scenario.withCustomFields(jsonCustomFields.getAsJsonObject());
				}

				JsonElement jsonMarkedAsTest = jsonObj.get("markedAsTest");
				if (jsonMarkedAsTest != null && jsonMarkedAsTest.getAsBoolean()) {
					scenario.markedAsTest = true;
				}

				// A missing version key marks data written before versioning, stored as 0 so that
				// applyMigration upgrades it.
				JsonElement jsonScenarioVersion = jsonObj.get("__dku_object_version__");
				if (jsonScenarioVersion != null) {
					scenario.scenarioVersion = jsonScenarioVersion.getAsInt();
				} else {
					scenario.scenarioVersion = 0;
				}

				// Must run last, because it patches the reporters and params deserialized above.
				applyMigration(scenario);

				return scenario;
			}

			// For version 0, patches the mail settings of every reporter and of each send-report
			// step in step-based params. In every case it ends by setting the latest version, so a
			// later serialize writes the migrated version.
			private void applyMigration(Scenario scenario) {
				if (scenario.scenarioVersion < 1) {
					for (ScenarioReporter reporter : scenario.getReporters()) {
						patchMessagingConfigurationForInlineItems(reporter.messaging);
					}
					if (scenario.getParams() instanceof StepBasedScenarioRunner.StepBasedScenarioParams stepBasedScenarioParams) {
						for (Step step : stepBasedScenarioParams.steps) {
							if (SendReportStepRunner.META.getType().equals(step.type)) {
								if (step.params instanceof SendReportStepRunner.SendReportStepParams stepParams) {
									patchMessagingConfigurationForInlineItems(stepParams.messaging);
								}
							}
						}
					}
				}

				scenario.scenarioVersion = LATEST_SCENARIO_VERSION;
			}

			// Only mail configurations are changed. DATASET and NOTEBOOK_EXPORT attachments take
			// isInline from addAsHtmlVariable. For FOLDER_ITEM, a contentId of "logo" gives
			// isInline true, while an empty, null or missing contentId gives false. An existing
			// isInline is never overwritten.
			private void patchMessagingConfigurationForInlineItems(IntegrationHook messaging) {
				if (messaging != null && messaging.configuration != null) {
					if (messaging.configuration instanceof MailIntegrationParams params) {
						for (AttachmentService.MailScenarioAttachment attachment : params.attachments) {
							if (attachment.params != null) {
								// for these types, isInline is taken from addAsHtmlVariable
								if (attachment.type == AttachmentService.AttachmentType.DATASET) {
									setInlinePropertyFromHtmlVariable(attachment);
								}
								if (attachment.type == AttachmentService.AttachmentType.NOTEBOOK_EXPORT) {
									setInlinePropertyFromHtmlVariable(attachment);
								}
								// a folder item is inline when it has a non-empty contentId
								if (attachment.type == AttachmentService.AttachmentType.FOLDER_ITEM) {
									if (!attachment.params.has("isInline")) {
										JsonElement contentIdElt = attachment.params.get("contentId");
										boolean isInline = contentIdElt != null && !contentIdElt.isJsonNull() && !contentIdElt.getAsString().isEmpty();
										attachment.params.addProperty("isInline", isInline);
									}
								}
							}
						}
					}
				}
			}

			// For example, addAsHtmlVariable true becomes isInline true, and a missing value
			// becomes false. addAsHtmlVariable is removed even when isInline already existed.
			private void setInlinePropertyFromHtmlVariable(AttachmentService.MailScenarioAttachment attachment) {
				// addAsHtmlVariable is now isInline
				if (!attachment.params.has("isInline")) {
					JsonElement addAsHtmlVariableElt = attachment.params.get("addAsHtmlVariable");
					boolean isInline = addAsHtmlVariableElt != null && !addAsHtmlVariableElt.isJsonNull() && addAsHtmlVariableElt.getAsBoolean();
					attachment.params.addProperty("isInline", isInline);
				}
				attachment.params.remove("addAsHtmlVariable");
			}

			// Writes fields in a fixed order, using the same keys that deserialize reads.
			@Override
			public JsonElement serialize(Scenario scenario, Type typeOfT, JsonSerializationContext ctx) {

				JsonObject jsonObj = new JsonObject();

				if (!JSON.excludesFileTransient(ctx)) {
					jsonObj.addProperty("projectKey", scenario.getProjectKey());
					jsonObj.addProperty("id", scenario.getId());
				}

				jsonObj.addProperty("type", scenario.getType());
				jsonObj.addProperty("name", scenario.getName());
				jsonObj.addProperty("active", scenario.isActive());
				jsonObj.addProperty("runAsUser", scenario.getRunAsUser());
				jsonObj.addProperty("description", scenario.getDescription());
				jsonObj.addProperty("shortDesc", scenario.getShortDesc());

				jsonObj.add("creationTag", ctx.serialize(scenario.getCreationTag(), VersionTag.class));
				jsonObj.add("versionTag", ctx.serialize(scenario.getVersionTag(), VersionTag.class));
				
				// cobuildTags is written only when non-null, while creationTag, versionTag and
				// checklists are always passed to the context.
				if (scenario.cobuildTags != null) {
					jsonObj.add("cobuildTags", ctx.serialize(scenario.cobuildTags, TaggableObjectsService.CobuildTags.class));
				}
				
				jsonObj.add("checklists", ctx.serialize(scenario.getChecklists(), Checklists.class));

				jsonObj.add("delayedTriggersBehavior", ctx.serialize(scenario.getDelayedTriggersBehavior(), DelayedTriggersBehavior.class));
				jsonObj.add("tags", ctx.serialize(scenario.getTags(), List.class));

				jsonObj.add("triggers", ctx.serialize(scenario.getTriggers(), new TypeToken<List<Trigger>>() {}.getType()));

				jsonObj.add("reporters", ctx.serialize(scenario.getReporters(), new TypeToken<List<ScenarioReporter>>() {}.getType()));

				// Params are left out when null; deserialize treats missing params as optional.
				if (scenario.getParams() != null) {
					jsonObj.add("params", ctx.serialize(scenario.getParams(), ScenarioRegistry.getMeta(scenario).paramsClass()));
				}

				jsonObj.addProperty("automationLocal", scenario.automationLocal);

				if (scenario.getCustomFields() != null) {
					jsonObj.add("customFields", scenario.getCustomFields());
				}

				jsonObj.addProperty("markedAsTest", scenario.isMarkedAsTest());

				// Stored under the key that deserialize reads to decide whether migration is
				// needed.
				jsonObj.addProperty("__dku_object_version__", scenario.scenarioVersion);

				return jsonObj;
			}
		});

	}

	/**
	 * Used by the adapter to warn when the reporter list is dropped.
	 */
	private static Logger logger = Logger.getLogger("dku.scenarios");
}
