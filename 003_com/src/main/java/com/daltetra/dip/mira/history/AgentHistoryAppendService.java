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

/**
 * Records agent history only after the surrounding write transaction commits, so rolled-back edits
 * leave no history. Build and store failures are logged, never thrown to the caller.
 */
@Service
public class AgentHistoryAppendService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.append");

    private final AgentHistoryEventBuilder eventBuilder;
    private final AgentHistoryStore historyStore;

    public AgentHistoryAppendService(AgentHistoryEventBuilder eventBuilder, AgentHistoryStore historyStore) {
        this.eventBuilder = eventBuilder;
        this.historyStore = historyStore;
    }

    public void appendAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable AuthCtx authCtx, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        // Only the caller's identifier is kept, and this path has no operation id.
        appendAfterCommit(trigger, authCtx == null ? null : authCtx.getIdentifier(), null, previousAgent, currentAgent);
    }

    public void appendAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        AgentHistoryContext context = new AgentHistoryContext(trigger, updaterLogin, operationId);
        // Copied now because the hook runs later, and callers may keep mutating these agents until
        // commit.
        KnownAgent previousSnapshot = JSON.deepCopy(previousAgent);
        KnownAgent currentSnapshot = JSON.deepCopy(currentAgent);
        // Nothing is recorded unless the current write transaction commits.
        TransactionContext.retrieveWrite().onPostCommit(() -> append(context, previousSnapshot, currentSnapshot));
    }

    public Batch newBatchAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable AuthCtx authCtx) {
        return newBatchAfterCommit(trigger, authCtx == null ? null : authCtx.getIdentifier(), null);
    }

    public Batch newBatchAfterCommit(@Nonnull AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId) {
        Batch batch = new Batch(new AgentHistoryContext(trigger, updaterLogin, operationId));
        // The batch is registered before it is filled, so agents added at any point before commit
        // are included.
        TransactionContext.retrieveWrite().onPostCommit(batch::append);
        return batch;
    }

    private void append(AgentHistoryContext context, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        // This runs after commit, so an exception must not reach the committing code. It is logged
        // instead.
        try {
            Optional<AgentHistoryEventBuilder.AgentHistoryEventWithChanges> eventWithChanges = this.eventBuilder.build(context, previousAgent, currentAgent);
            // Empty when both snapshots are null or normalization leaves no difference.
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
        for (AgentSnapshots snapshot : snapshots) {
            try {
                // A failing agent is logged and skipped so the rest of the batch is still
                // recorded.
                this.eventBuilder.build(context, snapshot.previousAgent(), snapshot.currentAgent()).ifPresent(eventsWithChanges::add);
            } catch (Exception e) {
                logger.error("Failed to build MIRA agent history event in batch", e);
            }
        }
        // Skips the store call when no agent in the batch produced an event.
        if (eventsWithChanges.isEmpty()) {
            return;
        }
        try {
            this.historyStore.appendAll(eventsWithChanges);
        } catch (Exception e) {
            logger.error("Failed to append MIRA agent history event batch", e);
        }
    }

    private record AgentSnapshots(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
    }

    /**
     * Collects snapshot pairs that share one context and stores them together after commit. The
     * backing list is not synchronized.
     */
    public final class Batch {
        private final AgentHistoryContext context;
        private final List<AgentSnapshots> snapshots = new ArrayList<>();

        private Batch(AgentHistoryContext context) {
            this.context = context;
        }

        public void add(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
            // Copied at add time for the same reason as the single-agent path.
            this.snapshots.add(new AgentSnapshots(JSON.deepCopy(previousAgent), JSON.deepCopy(currentAgent)));
        }

        private void append() {
            AgentHistoryAppendService.this.append(this.context, this.snapshots);
        }
    }
}
