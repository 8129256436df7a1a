/*
 * Reads one agent's history from the store a page at a time, passes each page through the
 * presentation service, and wraps it in a response that carries a has-more flag and a cursor. list
 * asks the store for one event more than the limit, and toResponse uses that extra event to set
 * hasMore and nextBeforeEventId. A request with an anchor entry first tries listFromEvent, and
 * falls back to the newest page if the anchor is not the first event returned. stream calls list
 * again and again at the maximum limit, following each page's cursor, and emits the events as a
 * Flux while a requested locale is installed on the worker thread.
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
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryReadService {
  /**
   * Used when the caller gives no limit at all.
   */
  private static final int DEFAULT_LIST_LIMIT = 50;
  private static final int MAX_LIST_LIMIT = 100;

  private final AgentHistoryStore historyStore;
  private final AgentHistoryPresentationService presentationService;

  public AgentHistoryReadService(AgentHistoryStore historyStore, AgentHistoryPresentationService presentationService) {
    this.historyStore = historyStore;
    this.presentationService = presentationService;
  }

  /**
   * A null limit becomes 50, a negative one 0 and anything above 100 becomes 100. Blank cursor and
   * anchor values count as absent, and giving both throws IllegalArgumentException.
   * anchorEntryFound is set only on the anchor path.
   */
  public AgentHistoryListResponse list(
      String infraName,
      String agentId,
      @Nullable Integer requestedLimit,
      @Nullable String beforeEventId,
      @Nullable String anchorEntryId,
      @Nonnull AgentHistoryListFilter filter,
      boolean canSeePermissionDetails)
      throws Exception {
    Preconditions.checkArgument(
        filter.fieldQuery == null || filter.fieldQuery.length() <= 256,
        "History field query must not exceed %s characters",
        256);
    int limit = normalizeLimit(requestedLimit);
    // Only an explicit zero or a negative limit gets here; the store is not called and the
    // response is empty.
    if (limit == 0) {
      return new AgentHistoryListResponse();
    }
    String normalizedBeforeEventId = StringUtils.trimToNull(beforeEventId);
    String normalizedAnchorEntryId = StringUtils.trimToNull(anchorEntryId);
    Preconditions.checkArgument(
        normalizedBeforeEventId == null || normalizedAnchorEntryId == null,
        "History pagination cursor and anchor entry are mutually exclusive");
    // One extra event is fetched to detect whether another page exists
    if (normalizedAnchorEntryId == null) {
      List<AgentHistoryEvent> events =
          historyStore.list(infraName, agentId, limit + 1, normalizedBeforeEventId, filter);
      return toResponse(presentationService.present(events, canSeePermissionDetails), limit);
    }
    List<AgentHistoryEvent> events =
        historyStore.listFromEvent(infraName, agentId, limit + 1, normalizedAnchorEntryId, filter);
    // The anchor counts as found only if the store returns it as the first event. Otherwise the
    // newest page without a cursor is loaded, so the caller still gets events, with
    // anchorEntryFound false.
    boolean anchorEntryFound =
        !events.isEmpty() && normalizedAnchorEntryId.equals(events.get(0).id);
    if (!anchorEntryFound) {
      events = historyStore.list(infraName, agentId, limit + 1, null, filter);
    }

    AgentHistoryListResponse response =
        toResponse(presentationService.present(events, canSeePermissionDetails), limit);
    response.anchorEntryFound = anchorEntryFound;
    return response;
  }

  public Flux<AgentHistoryEvent> stream(
      String infraName,
      String agentId,
      @Nonnull AgentHistoryListFilter filter,
      boolean canSeePermissionDetails) {
    return stream(infraName, agentId, filter, canSeePermissionDetails, null);
  }

  /**
   * Each list call runs inside the Flux.create callback, so the locale set here applies to those
   * calls on the same thread.
   */
  public Flux<AgentHistoryEvent> stream(
      String infraName,
      String agentId,
      @Nonnull AgentHistoryListFilter filter,
      boolean canSeePermissionDetails,
      @Nullable String locale) {
    return Flux.create(
        sink -> {
          // LocaleContextHolder is bound to the thread, so the previous context is saved here and
          // restored in finally, so a thread that other work reuses is left as it was.
          LocaleContext previousLocaleContext = LocaleContextHolder.getLocaleContext();
          if (locale != null) {
            LocaleContextHolder.setLocale(Locale.forLanguageTag(locale));
          }
          try {
            String beforeEventId = null;
            while (true) {
              AgentHistoryListResponse page =
                  list(infraName, agentId, MAX_LIST_LIMIT, beforeEventId, null, filter, canSeePermissionDetails);
              for (AgentHistoryEvent event : page.events) {
                // Cancellation is checked before each event, so a cancelled subscriber stops
                // further store pages; returning here skips complete.
                if (sink.isCancelled()) {
                  return;
                }
                sink.next(event);
              }
              // Ends when the page reports no more events or has no cursor; the cursor is null
              // only when hasMore is false or nothing was visible.
              if (!page.hasMore || page.nextBeforeEventId == null) {
                sink.complete();
                return;
              }
              beforeEventId = page.nextBeforeEventId;
            }
          } catch (Exception e) {
            // Failures from list, including the precondition checks, reach the subscriber as an
            // error signal instead of being thrown.
            sink.error(e);
          } finally {
            // A null saved context means none was bound, so the context is cleared instead of
            // being set to null.
            if (previousLocaleContext == null) {
              LocaleContextHolder.resetLocaleContext();
            } else {
              LocaleContextHolder.setLocaleContext(previousLocaleContext);
            }
          }
        });
  }

  public List<String> listUpdaterLogins(String infraName, String agentId) throws Exception {
    return historyStore.listUpdaterLogins(infraName, agentId);
  }

  /**
   * Examples: null gives 50, -5 gives 0, 30 gives 30 and 500 gives 100.
   */
  private int normalizeLimit(@Nullable Integer requestedLimit) {
    if (requestedLimit == null) {
      return DEFAULT_LIST_LIMIT;
    }
    if (requestedLimit < 0) {
      return 0;
    }
    return Math.min(requestedLimit, MAX_LIST_LIMIT);
  }

  /**
   * Expects up to limit+1 events. With limit 50 and 51 events, hasMore is true, 50 events are kept
   * and nextBeforeEventId is the 50th event's id. With 40 events, all are kept and the cursor
   * stays null. The kept events are copied into a new list rather than returned as a view of the
   * presenter's list.
   */
  private AgentHistoryListResponse toResponse(List<AgentHistoryEvent> events, int limit) {
    AgentHistoryListResponse response = new AgentHistoryListResponse();
    if (events == null || limit <= 0) {
      return response;
    }
    response.hasMore = events.size() > limit;
    int visibleEvents = response.hasMore ? limit : events.size();
    response.events = new ArrayList<>(events.subList(0, visibleEvents));
    if (response.hasMore && visibleEvents > 0) {
      response.nextBeforeEventId = response.events.get(visibleEvents - 1).id;
    }
    return response;
  }

}
