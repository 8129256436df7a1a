/*
 * Records agent history events in three ways: as batches of before/after agent snapshot pairs that
 * the event builder turns into events stored in one call, as a single field change prepared now
 * and stored later when the returned Runnable runs, and as mail notification events stored through
 * appendOnce. A Batch fixes one context for all its pairs, and append reads the Batch's private
 * fields directly. The batch and field-change paths log build or store failures instead of
 * throwing them, while the mail path lets exceptions reach the caller.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertReporterResult;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryContext;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.mira.storage.history.AgentHistoryStore;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Facade for MIRA agent history persistence.
 * Collects deep-copied agent snapshots into batches, builds history events from them, and exposes
 * batch and deferred append operations.
 */
@Service
public class AgentHistoryAppendService {

    /**
     * Holds one history context shared by every snapshot pair added to it, with pairs kept in the
     * order they were added.
     */
    public final static class Batch {

        /**
         * Either side may be null, and both are handed to the event builder as they are.
         */
        private record AgentSnapshots(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) { }

        private final AgentHistoryContext context;
        private final List<AgentSnapshots> snapshots = new ArrayList<>();

        public Batch(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId) {
            context = new AgentHistoryContext(trigger, updaterLogin, operationId);
        }

        public void add(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
            // Both snapshots go through JSON.deepCopy and are cast back to KnownAgent at the
            // moment of adding, not later when append runs.
            snapshots.add(new AgentSnapshots((KnownAgent) JSON.deepCopy(previousAgent), (KnownAgent) JSON.deepCopy(currentAgent)));
        }

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.append");

    private final AgentHistoryEventBuilder eventBuilder;
    private final AgentHistoryStore historyStore;

    public AgentHistoryAppendService(
            AgentHistoryEventBuilder eventBuilder,
            AgentHistoryStore historyStore
    ) {
        this.eventBuilder = eventBuilder;
        this.historyStore = historyStore;
    }

    /**
     * Each pair is built on its own, so a pair whose build throws is logged and skipped without
     * stopping the others, and a pair whose build yields nothing is dropped. The surviving events
     * go to the store in a single appendAll call. The batch is not cleared, so appending the same
     * batch again submits its pairs again.
     */
    public void append(Batch batch) {
        List<AgentHistoryEventBuilder.AgentHistoryEventWithChanges> eventsWithChanges = new ArrayList<>(batch.snapshots.size());
        for (Batch.AgentSnapshots snapshot : batch.snapshots) {
            try {
                eventBuilder.build(batch.context, snapshot.previousAgent(), snapshot.currentAgent()).ifPresent(eventsWithChanges::add);
            } catch (Exception e) {
                logger.error("Failed to build MIRA agent history event in batch", e);
            }
        }
        // With no events left there is no store call at all.
        if (eventsWithChanges.isEmpty()) {
            return;
        }
        try {
            historyStore.appendAll(eventsWithChanges);
        } catch (Exception e) {
            logger.error("Failed to append MIRA agent history event batch", e);
        }
    }

    /**
     * Prepare an event with one field change, appended when the returned action runs.
     * Null values are stored as an absent JSON value. The returned action does nothing when both
     * values serialize identically, and logs instead of throwing when the append fails.
     */
    public Runnable prepareFieldChange(
            AgentHistoryContext context,
            KnownAgent agent,
            String fieldPath,
            @Nullable Object previousValue,
            @Nullable Object currentValue
    ) {
        // A null value stays null rather than being serialized, so null-to-null compares equal and
        // null-to-value counts as a change.
        String previousValueJson = previousValue == null ? null : JSON.json(previousValue);
        String currentValueJson = currentValue == null ? null : JSON.json(currentValue);
        // Values are compared by their JSON text, so two distinct objects that serialize the same
        // count as unchanged. The no-op action is returned before any validation, so unchanged
        // values never trigger the checks below.
        if (StringUtils.equals(previousValueJson, currentValueJson)) {
            return () -> {};
        }

        // The event is built and validated now, so a missing trigger, infra name or agent id
        // throws from this method instead of from the returned action.
        AgentHistoryEvent event = new AgentHistoryEvent();
        // A blank name is trimmed to null here, which makes the check below reject it.
        event.infraName = StringUtils.trimToNull(agent.infrastructureName);
        event.agentId = StringUtils.trimToNull(agent.id);
        event.trigger = Preconditions.checkNotNull(context.trigger, "History trigger is required");
        event.eventType = AgentHistoryEventType.UPDATED;
        event.updaterLogin = StringUtils.trimToNull(context.updaterLogin);
        event.operationId = StringUtils.trimToNull(context.operationId);
        Preconditions.checkArgument(StringUtils.isNotBlank(event.infraName), "History event infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(event.agentId), "History event agent id is required");

        StoredAgentHistoryFieldChange fieldChange = new StoredAgentHistoryFieldChange();
        fieldChange.fieldPath = fieldPath;
        fieldChange.previousValueJson = previousValueJson;
        fieldChange.newValueJson = currentValueJson;

        return () -> {
            try {
                // The timestamp records when the action runs, not when it was prepared; running
                // the action twice stamps and appends the same event object twice.
                event.timestamp = System.currentTimeMillis();
                historyStore.append(event, List.of(fieldChange));
            } catch (Exception e) {
                logger.error("Failed to append MIRA agent history field change", e);
            }
        };
    }

    /**
     * Persist a mail notification event in the history of one agent.
     */
    public void appendMailNotification(
            String reportId,
            String infraName,
            String agentId,
            AlertReporterResult result,
            boolean completed
    ) throws Exception {
        AgentHistoryEvent event = new AgentHistoryEvent();
        // The id is derived from the report id, so the same report always produces the same event
        // id for appendOnce.
        event.id = "mira-mail-" + reportId;
        event.infraName = infraName;
        event.agentId = agentId;
        // The result's own timestamp is used, not the current time.
        event.timestamp = result.timestamp().toEpochMilli();
        event.trigger = AgentHistoryTrigger.ALERTING;
        event.eventType = AgentHistoryEventType.ALERT_NOTIFICATION;
        // A login is recorded only when a user acted; other actor types leave it null.
        event.updaterLogin = result.details().actorType == AlertLifecycleActor.Type.USER ? result.details().actorId : null;
        List<StoredAgentHistoryFieldChange> changes = new ArrayList<>();
        addNotificationField(changes, "reporter", result.details().reporterName);
        addNotificationField(changes, "alert", result.occurrenceId());
        // The reason value is the enum name plus a suffix, for example "<reason>_FALLBACK" when
        // the fallback recipient was used.
        addNotificationField(changes, "reason", result.details().ownerRecipientReason.name()
                + (result.details().fallbackRecipientUsed ? "_FALLBACK" : "_NO_FALLBACK"));
        // An outcome field is added only for completed notifications.
        if (completed) {
            addNotificationField(changes, "outcome", result.status().name());
        }
        historyStore.appendOnce(event, changes);
    }

    /**
     * Only the new value is set. A null value is still passed to JSON.json, unlike
     * prepareFieldChange, which keeps null as null.
     */
    private static void addNotificationField(List<StoredAgentHistoryFieldChange> changes, String field, @Nullable String value) {
        StoredAgentHistoryFieldChange change = new StoredAgentHistoryFieldChange();
        change.fieldPath = "/mailNotification/" + field;
        change.newValueJson = JSON.json(value);
        changes.add(change);
    }

}
