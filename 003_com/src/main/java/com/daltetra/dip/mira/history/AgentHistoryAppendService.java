/*
 * Records MIRA agent history by turning before and after agent states into stored events with
 * field changes. The single and batch paths register work with onPostCommit on
 * TransactionContext.retrieveWrite(); in that work AgentHistoryEventBuilder builds each event and
 * AgentHistoryStore writes it. prepareFieldChange returns a Runnable that the caller runs instead,
 * and appendMailNotification writes an alert mail event directly. The after-commit, batch and
 * prepared paths log failures instead of throwing. appendMailNotification lets its exceptions
 * reach the caller.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryContext;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.storage.history.AgentHistoryStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.stereotype.Service;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertReporterResult;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.google.common.base.Preconditions;
import org.apache.commons.lang.StringUtils;

@Service
public class AgentHistoryAppendService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.append");

    private final AgentHistoryEventBuilder eventBuilder;
    private final AgentHistoryStore historyStore;

    public AgentHistoryAppendService(AgentHistoryEventBuilder eventBuilder, AgentHistoryStore historyStore) {
        this.eventBuilder = eventBuilder;
        this.historyStore = historyStore;
    }

    /**
     * Takes the updater login from authCtx.getIdentifier(), or null when authCtx is null, and sets
     * no operation id.
     */
    public void appendAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable AuthCtx authCtx, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        appendAfterCommit(trigger, authCtx == null ? null : authCtx.getIdentifier(), null, previousAgent, currentAgent);
    }

    public void appendAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        AgentHistoryContext context = new AgentHistoryContext(trigger, updaterLogin, operationId);
        // The JSON.deepCopy calls run now, at call time. Only the build and the store write run
        // later, on the captured previousSnapshot and currentSnapshot.
        KnownAgent previousSnapshot = JSON.deepCopy(previousAgent);
        KnownAgent currentSnapshot = JSON.deepCopy(currentAgent);
        // Nothing is built or stored yet. The registered lambda later runs the logging append on
        // the captured context and snapshots.
        TransactionContext.retrieveWrite().onPostCommit(() -> append(context, previousSnapshot, currentSnapshot));
    }

    public Batch newBatchAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable AuthCtx authCtx) {
        return newBatchAfterCommit(trigger, authCtx == null ? null : authCtx.getIdentifier(), null);
    }

    public Batch newBatchAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId) {
        Batch batch = new Batch(new AgentHistoryContext(trigger, updaterLogin, operationId));
        // The callback is registered before any snapshot is added and captures the batch's list
        // itself. Every Batch.add made before the callback runs is therefore included, and a batch
        // left empty leads to no store call.
        TransactionContext.retrieveWrite().onPostCommit(() -> append(batch.context, batch.snapshots));
        return batch;
    }

    /**
     * An empty Optional, meaning both agents were null or nothing differed, writes nothing. Any
     * exception, including the builder's precondition failures, is logged and not rethrown, so it
     * does not escape the post-commit callback.
     */
    private void append(AgentHistoryContext context, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        try {
            Optional<AgentHistoryEventBuilder.AgentHistoryEventWithChanges> eventWithChanges = this.eventBuilder.build(context, previousAgent, currentAgent);
            if (eventWithChanges.isPresent()) {
                AgentHistoryEventBuilder.AgentHistoryEventWithChanges result = eventWithChanges.get();
                this.historyStore.append(result.event(), result.fieldChanges());
            }
        } catch (Exception e) {
            logger.error("Failed to append MIRA agent history event", e);
        }
    }

    private void append(AgentHistoryContext context, List<AgentSnapshots> snapshots) {
        List<AgentHistoryEventBuilder.AgentHistoryEventWithChanges> eventsWithChanges = new ArrayList<>(snapshots.size());
        // Each pair is built on its own, so a failing pair is logged and skipped while the other
        // pairs still reach appendAll together in one call.
        for (AgentSnapshots snapshot : snapshots) {
            try {
                this.eventBuilder.build(context, snapshot.previousAgent(), snapshot.currentAgent()).ifPresent(eventsWithChanges::add);
            } catch (Exception e) {
                logger.error("Failed to build MIRA agent history event in batch", e);
            }
        }
        if (eventsWithChanges.isEmpty()) {
            return;
        }
        // A store failure covers the whole batch and is logged once.
        try {
            this.historyStore.appendAll(eventsWithChanges);
        } catch (Exception e) {
            logger.error("Failed to append MIRA agent history event batch", e);
        }
    }

    /**
     * One previous and current pair; either side may be null, for a creation or a deletion.
     */
    private record AgentSnapshots(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
    }

    /**
     * Collects snapshot pairs under one shared context. A batch from newBatchAfterCommit is
     * written by its registered callback. A batch built with the public constructor is written
     * only when passed to append(Batch).
     */
    public final static class Batch {
        private final AgentHistoryContext context;
        private final List<AgentSnapshots> snapshots = new ArrayList<>();

        private Batch(AgentHistoryContext context) {
            this.context = context;
        }

        public Batch(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId) {
            this(new AgentHistoryContext(trigger, updaterLogin, operationId));
        }

        /**
         * Runs JSON.deepCopy on both agents at add time and appends the pair; pairs are built in
         * the order they were added.
         */
        public void add(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
            this.snapshots.add(new AgentSnapshots(JSON.deepCopy(previousAgent), JSON.deepCopy(currentAgent)));
        }
    }

    /**
     * Builds and writes a batch at once, without any TransactionContext call, using the same
     * per-pair error handling as the post-commit batch path.
     */
    public void append(Batch batch) {
        List<AgentHistoryEventBuilder.AgentHistoryEventWithChanges> eventsWithChanges = new ArrayList<>(batch.snapshots.size());
        for (AgentSnapshots snapshot : batch.snapshots) {
            try {
                eventBuilder.build(batch.context, snapshot.previousAgent(), snapshot.currentAgent()).ifPresent(eventsWithChanges::add);
            } catch (Exception e) {
                logger.error("Failed to build MIRA agent history event in batch", e);
            }
        }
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
        // A null value stays null and is not passed to JSON.json. For example, previousValue null
        // and currentValue 3 give a change from no value to the JSON of 3.
        String previousValueJson = previousValue == null ? null : JSON.json(previousValue);
        String currentValueJson = currentValue == null ? null : JSON.json(currentValue);
        if (StringUtils.equals(previousValueJson, currentValueJson)) {
            return () -> {};
        }

        // Event fields are filled and checked now. A null trigger, or an infra name or agent id
        // that is blank after trimming, throws from this method before any Runnable is returned.
        AgentHistoryEvent event = new AgentHistoryEvent();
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

        // The timestamp is set when the action runs, not when it is prepared, so a delayed run
        // records the later time.
        return () -> {
            try {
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
        // No diff is involved here: the field changes are built directly from the alert result.
        AgentHistoryEvent event = new AgentHistoryEvent();
        // The id depends only on reportId, so every call for the same report yields the same id,
        // for example r1 gives mira-mail-r1. This id is what appendOnce receives.
        event.id = "mira-mail-" + reportId;
        event.infraName = infraName;
        event.agentId = agentId;
        // Uses the alert result's instant, not the current time.
        event.timestamp = result.timestamp().toEpochMilli();
        event.trigger = AgentHistoryTrigger.ALERTING;
        event.eventType = AgentHistoryEventType.ALERT_NOTIFICATION;
        // The actor id becomes the updater only for a USER actor; for any other actor updaterLogin
        // stays null.
        event.updaterLogin = result.details().actorType == AlertLifecycleActor.Type.USER ? result.details().actorId : null;
        List<StoredAgentHistoryFieldChange> changes = new ArrayList<>();
        addNotificationField(changes, "reporter", result.details().reporterName);
        addNotificationField(changes, "alert", result.occurrenceId());
        // Joins the recipient reason's enum name with _FALLBACK or _NO_FALLBACK, depending on
        // whether a fallback recipient was used.
        addNotificationField(changes, "reason", result.details().ownerRecipientReason.name()
                + (result.details().fallbackRecipientUsed ? "_FALLBACK" : "_NO_FALLBACK"));
        // An incomplete notification stores three fields; a completed one also stores the outcome.
        if (completed) {
            addNotificationField(changes, "outcome", result.status().name());
        }
        historyStore.appendOnce(event, changes);
    }

    /**
     * Each field becomes a change at /mailNotification/ plus the field name, for example
     * /mailNotification/reporter. Only the new value is set; previousValueJson stays null, meaning
     * no earlier value.
     */
    private static void addNotificationField(List<StoredAgentHistoryFieldChange> changes, String field, @Nullable String value) {
        StoredAgentHistoryFieldChange change = new StoredAgentHistoryFieldChange();
        change.fieldPath = "/mailNotification/" + field;
        change.newValueJson = JSON.json(value);
        changes.add(change);
    }
}
