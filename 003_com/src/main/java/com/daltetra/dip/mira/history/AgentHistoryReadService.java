/*
 * Serves paged reads of an agent's change history from the history store, passing each page
 * through the presentation service before returning it. list checks the filter and cursors and
 * fetches one event more than the page size. toResponse then trims the page and derives the next
 * cursor from it. An anchor entry makes the page start at a given event, falling back to the
 * newest page when that event is not first in the result. stream reuses list to walk every page at
 * the maximum size, feeding events to a Flux until no further page is reported.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListResponse;
import com.daltetra.dip.mira.storage.history.AgentHistoryStore;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryReadService {

    /**
     * Page size used when no limit is given; requested limits above MAX_LIST_LIMIT are lowered to
     * it, so a limit of 250 becomes 100.
     */
    private static final int DEFAULT_LIST_LIMIT = 50;
    private static final int MAX_LIST_LIMIT = 100;

    private final AgentHistoryStore historyStore;
    private final AgentHistoryPresentationService presentationService;

    public AgentHistoryReadService(AgentHistoryStore historyStore, AgentHistoryPresentationService presentationService) {
        this.historyStore = historyStore;
        this.presentationService = presentationService;
    }

    public AgentHistoryListResponse list(String infraName, String agentId, @Nullable Integer limit,
                                         @Nullable String beforeEventId, @Nullable String anchorEntryId,
                                         @Nonnull AgentHistoryListFilter filter, boolean canSeePermissionDetails) throws Exception {
        Preconditions.checkArgument(filter.fieldQuery == null || filter.fieldQuery.length() <= 256,
                "History field query must not exceed %s characters", 256);
        int pageSize = normalizeLimit(limit);
        // A zero or negative limit normalizes to 0, which returns an empty response without
        // reaching the store.
        if (pageSize == 0) {
            return new AgentHistoryListResponse();
        }
        String normalizedBeforeEventId = StringUtils.trimToNull(beforeEventId);
        String normalizedAnchorEntryId = StringUtils.trimToNull(anchorEntryId);
        // trimToNull makes blank cursors count as absent before this check.
        Preconditions.checkArgument(normalizedBeforeEventId == null || normalizedAnchorEntryId == null,
                "History pagination cursor and anchor entry are mutually exclusive");
        // One extra event is fetched to detect whether more pages exist
        if (normalizedAnchorEntryId == null) {
            List<AgentHistoryEvent> fetchedEvents = historyStore.list(infraName, agentId, pageSize + 1, normalizedBeforeEventId, filter);
            return toResponse(presentationService.present(fetchedEvents, canSeePermissionDetails), pageSize);
        }

        List<AgentHistoryEvent> fetchedEvents = historyStore.listFromEvent(infraName, agentId, pageSize + 1, normalizedAnchorEntryId, filter);
        // The anchor counts as found only when the first returned event carries the anchor id.
        // Otherwise the newest page is fetched with no cursor, and anchorEntryFound reports false
        // so the caller can tell the two cases apart.
        boolean anchorEntryFound = !fetchedEvents.isEmpty() && normalizedAnchorEntryId.equals(fetchedEvents.get(0).id);
        if (!anchorEntryFound) {
            fetchedEvents = historyStore.list(infraName, agentId, pageSize + 1, null, filter);
        }
        AgentHistoryListResponse response = toResponse(
                presentationService.present(fetchedEvents, canSeePermissionDetails),
                pageSize);
        response.anchorEntryFound = anchorEntryFound;
        return response;
    }

    public Flux<AgentHistoryEvent> stream(String infraName, String agentId,
                                          @Nonnull AgentHistoryListFilter filter, boolean canSeePermissionDetails) {
        // Each subscription runs the whole paging loop inside the create callback. Cancellation is
        // checked before every emitted event, and an exception from list ends the stream with an
        // error instead of completing it.
        return Flux.create(sink -> {
            String beforeEventId = null;
            boolean hasMore;
            try {
                do {
                    AgentHistoryListResponse response = list(infraName, agentId, MAX_LIST_LIMIT, beforeEventId, null, filter, canSeePermissionDetails);
                    for (AgentHistoryEvent event : response.events) {
                        if (sink.isCancelled()) {
                            return;
                        }
                        sink.next(event);
                    }
                    hasMore = response.hasMore;
                    beforeEventId = response.nextBeforeEventId;
                } while (hasMore && beforeEventId != null);
                sink.complete();
            } catch (Exception e) {
                sink.error(e);
            }
        });
    }

    public List<String> listUpdaterLogins(String infraName, String agentId) throws Exception {
        return historyStore.listUpdaterLogins(infraName, agentId);
    }

    private int normalizeLimit(@Nullable Integer limit) {
        if (limit == null) {
            return DEFAULT_LIST_LIMIT;
        }
        if (limit < 0) {
            return 0;
        }
        return Math.min(limit, MAX_LIST_LIMIT);
    }

    /**
     * Example: with requestedLimit 50 and 51 fetched events, hasMore is true, the first 50 are
     * kept and the cursor is the id of the 50th. With 30 fetched, all 30 are kept, hasMore is
     * false and no cursor is set.
     */
    private AgentHistoryListResponse toResponse(List<AgentHistoryEvent> fetchedEvents, int requestedLimit) {
        AgentHistoryListResponse response = new AgentHistoryListResponse();
        if (fetchedEvents == null || requestedLimit <= 0) {
            return response;
        }
        response.hasMore = fetchedEvents.size() > requestedLimit;
        int eventCount = response.hasMore ? requestedLimit : fetchedEvents.size();
        response.events = new ArrayList<>(fetchedEvents.subList(0, eventCount));
        if (response.hasMore && eventCount > 0) {
            response.nextBeforeEventId = response.events.get(eventCount - 1).id;
        }
        return response;
    }
}
