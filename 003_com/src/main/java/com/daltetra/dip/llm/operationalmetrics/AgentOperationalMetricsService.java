/*
 * Records agent LLM completion metrics and serves time-bucketed series and single data points read
 * from a SQLite repository. The processor, which shares that repository, takes the writes. init
 * reads the enabled flag from general settings, starts or stops the processor to match, subscribes
 * to settings, object-change and project-deleted events, and registers a JVM shutdown hook.
 * shutdown undoes those subscriptions and stops the processor, once only. While the feature is
 * enabled, saved-model and project deletions go through the processor; otherwise they go straight
 * to the repository. Series reads fill in defaults, clamp the range to now and to the
 * granularity's retention window, and align both ends to bucket boundaries before querying.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AgentOperationalMetricsService {
    public static final ZoneId OPERATIONAL_METRICS_TIMEZONE_ID = ZoneId.of("UTC");
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.agentOperationalMetricsService");

    private final GeneralSettingsDAO generalSettingsDAO;
    private final PubSubService pubSubService;
    private final AgentOperationalMetricsSQLiteRepository sqliteRepository;
    private final AgentOperationalMetricsEventFactory eventFactory;
    @VisibleForTesting
    final AgentOperationalMetricsProcessor processor;
    /**
     * Listeners are kept in fields so that the same objects go to subscribe and unsubscribe,
     * because a method reference written twice yields two distinct objects.
     */
    private final DSSEventListener<GeneralSettingsChangedEvent> onGeneralSettingsChangedListener = this::onGeneralSettingsChanged;
    private final DSSEventListener<TaggableObjectChangedEvent> onTaggableObjectChangedListener = this::onTaggableObjectChanged;
    private final DSSEventListener<ProjectDeletedEvent> onProjectDeletedListener = this::onProjectDeleted;
    /**
     * Created once so that the thread registered in init is a single fixed instance; it calls
     * shutdown when the JVM exits.
     */
    private final Thread shutdownHook = new Thread(this::shutdown, "agent-operational-metrics-shutdown");

    /**
     * Volatile because updateFeatureState writes it and the delete handlers read it, which may
     * happen on different threads.
     */
    @VisibleForTesting
    volatile boolean featureEnabled;
    /**
     * Guarded by the synchronized shutdown method, so a direct call and the shutdown hook do the
     * work only once.
     */
    private boolean shutdown;

    /**
     * The event factory and the processor are built here rather than injected, and the processor
     * shares the same repository used for reads and direct deletes.
     */
    public AgentOperationalMetricsService(
            GeneralSettingsDAO generalSettingsDAO,
            PubSubService pubSubService,
            AgentOperationalMetricsSQLiteRepository sqliteRepository,
            ProjectsDAO projectsDAO,
            TransactionService transactionService) {
        this.generalSettingsDAO = generalSettingsDAO;
        this.pubSubService = pubSubService;
        this.sqliteRepository = sqliteRepository;
        this.eventFactory = new AgentOperationalMetricsEventFactory();
        this.processor = new AgentOperationalMetricsProcessor(sqliteRepository, transactionService, projectsDAO);
    }

    /**
     * If reading the settings fails, the error is logged and updateFeatureState is never called,
     * so featureEnabled keeps its default false. The subscriptions and the shutdown hook are
     * registered anyway.
     */
    @PostConstruct
    void init() {
        try {
            updateFeatureState(this.generalSettingsDAO.getUnsafeAutoTXN().generativeAISettings.agentOperationalMetricsEnabled);
        } catch (Exception e) {
            logger.error("Failed to initialize agent operational metrics processor", e);
        }
        // A null pubSubService skips the subscriptions, and shutdown checks for null the same way.
        if (this.pubSubService != null) {
            this.pubSubService.subscribe("general-settings-changed", onGeneralSettingsChangedListener);
            this.pubSubService.subscribe("object-change", onTaggableObjectChangedListener);
            this.pubSubService.subscribe("project-deleted", onProjectDeletedListener);
        }
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * The factory decides whether a response yields an event, and an empty Optional means nothing
     * is persisted.
     */
    public void persistIfNeeded(String projectKey, LLMStructuredRef llmRef, LLMClient.SimpleCompletionResponseOrError response) {
        Optional<AgentOperationalMetricsEvent> event = eventFactory.build(projectKey, llmRef, response);
        event.ifPresent(processor::persistEvent);
    }

    public void persist(AgentOperationalMetricsEvent event) {
        processor.persistEvent(event);
    }

    /**
     * Defaults are MINUTE granularity, a Monday week start and UTC for a null or blank timezone.
     * An unknown zone id throws IllegalArgumentException that wraps the DateTimeException from
     * ZoneId.of.
     */
    public Flux<AgentOperationalMetricsDataPoint> getSeries(
            String projectKey,
            String savedModelId,
            @Nullable Long fromTimestampMs,
            @Nullable Long toTimestampMs,
            @Nullable AgentOperationalMetricsAggregation granularity,
            @Nullable String timezone,
            @Nullable DayOfWeek weekStartDay) {
        granularity = granularity == null ? AgentOperationalMetricsAggregation.MINUTE : granularity;
        DayOfWeek effectiveWeekStartDay = weekStartDay == null ? DayOfWeek.MONDAY : weekStartDay;
        ZoneId timezoneId;
        try {
            timezoneId = StringUtils.isBlank(timezone) ? ZoneOffset.UTC : ZoneId.of(timezone);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid timezone: " + timezone, e);
        }
        BucketAlignedTimeRange bucketAlignedTimeRange = resolveFetchTimeRange(fromTimestampMs, toTimestampMs, granularity, timezoneId, effectiveWeekStartDay);
        return sqliteRepository.getSeriesFromRawEvents(
                projectKey,
                savedModelId,
                granularity,
                bucketAlignedTimeRange.bucketAlignedFromInclusiveTimestampMs(),
                bucketAlignedTimeRange.bucketAlignedToExclusiveTimestampMs(),
                timezoneId,
                effectiveWeekStartDay);
    }

    /**
     * Delegates with a null week start, which the full overload turns into Monday.
     */
    public Flux<AgentOperationalMetricsDataPoint> getSeries(
            String projectKey,
            String savedModelId,
            @Nullable Long fromTimestampMs,
            @Nullable Long toTimestampMs,
            @Nullable AgentOperationalMetricsAggregation granularity,
            @Nullable String timezone) {
        return getSeries(projectKey, savedModelId, fromTimestampMs, toTimestampMs, granularity, timezone, null);
    }

    /**
     * Unlike getSeries, this passes the range to the repository as given, without clamping or
     * bucket alignment.
     */
    public AgentOperationalMetricsDataPoint getMetricsDataPoint(
            String projectKey,
            String savedModelId,
            long fromTimestampMs,
            long toTimestampMs) throws SQLException {
        return sqliteRepository.getMetricsDataPoint(projectKey, savedModelId, fromTimestampMs, toTimestampMs);
    }

    /**
     * Removes the listeners before stopping the processor, so no new settings or delete events
     * arrive while it stops.
     */
    synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        if (this.pubSubService != null) {
            this.pubSubService.unsubscribe("general-settings-changed", onGeneralSettingsChangedListener);
            this.pubSubService.unsubscribe("object-change", onTaggableObjectChangedListener);
            this.pubSubService.unsubscribe("project-deleted", onProjectDeletedListener);
        }
        updateFeatureState(false);
    }

    /**
     * Enabling starts the processor before setting the flag, so a handler that sees true finds a
     * started processor. Disabling clears the flag first, so new deletions go straight to the
     * repository before the processor stops.
     */
    private void updateFeatureState(boolean isFeatureEnabled) {
        if (isFeatureEnabled) {
            this.processor.start();
            this.featureEnabled = true;
        } else {
            this.featureEnabled = false;
            this.processor.stop();
        }
    }

    /**
     * A null newSettings counts as enabled. An unchanged value returns early, so the processor is
     * not started or stopped again.
     */
    private void onGeneralSettingsChanged(GeneralSettingsChangedEvent evt) {
        boolean wasEnabled = evt.previousSettings.generativeAISettings.agentOperationalMetricsEnabled;
        boolean isEnabled = evt.newSettings == null || evt.newSettings.generativeAISettings.agentOperationalMetricsEnabled;
        if (wasEnabled == isEnabled) {
            return;
        }
        updateFeatureState(isEnabled);
    }

    @VisibleForTesting
    void onTaggableObjectChanged(TaggableObjectChangedEvent evt) {
        if (evt.objectType == ITaggingService.TaggableType.SAVED_MODEL && evt.action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_DELETE) {
            if (this.featureEnabled) {
                this.processor.deleteMetrics(evt.projectKey, evt.objectId);
            } else {
                this.sqliteRepository.deleteMetrics(evt.projectKey, Set.of(evt.objectId));
            }
        }
    }

    @VisibleForTesting
    void onProjectDeleted(ProjectDeletedEvent evt) {
        if (this.featureEnabled) {
            this.processor.deleteProjectMetrics(evt.projectKey);
        } else {
            this.sqliteRepository.deleteProjectMetrics(evt.projectKey);
        }
    }

    /**
     * Example: with now = 10_000_000 and to = 12_000_000, to is clamped to 10_000_000. If the
     * granularity retains data back to 9_000_000, then from = 5_000 or a null from both become
     * 9_000_000. Both ends are then widened to bucket boundaries in the given timezone and week
     * start.
     */
    BucketAlignedTimeRange resolveFetchTimeRange(
            @Nullable Long fromTimestampMs,
            @Nullable Long toTimestampMs,
            AgentOperationalMetricsAggregation granularity,
            ZoneId timezone,
            DayOfWeek weekStartDay) {
        long nowTimestampMs = System.currentTimeMillis();
        long requestedToExclusiveTimestampMs = toTimestampMs == null ? nowTimestampMs : toTimestampMs;
        long clampedToExclusiveTimestampMs = Math.min(requestedToExclusiveTimestampMs, nowTimestampMs);
        long oldestRetainedFromInclusiveTimestampMs = granularity.getOldestRetainedTimestampMs(clampedToExclusiveTimestampMs, timezone);
        long clampedFromInclusiveTimestampMs =
                fromTimestampMs == null
                        ? oldestRetainedFromInclusiveTimestampMs
                        : Math.max(fromTimestampMs, oldestRetainedFromInclusiveTimestampMs);
        long bucketAlignedFromInclusiveTimestampMs = granularity.alignBucketStart(clampedFromInclusiveTimestampMs, timezone, weekStartDay);
        long bucketAlignedToExclusiveTimestampMs = granularity.alignBucketEndExclusive(clampedToExclusiveTimestampMs, timezone, weekStartDay);

        // The check runs after alignment, so an empty or inverted range fails only if alignment
        // does not make it positive.
        if (bucketAlignedFromInclusiveTimestampMs >= bucketAlignedToExclusiveTimestampMs) {
            throw new IllegalArgumentException("The requested time range must be positive.");
        }
        return new BucketAlignedTimeRange(bucketAlignedFromInclusiveTimestampMs, bucketAlignedToExclusiveTimestampMs);
    }

    /**
     * Uses a Monday week start, the same default getSeries applies.
     */
    BucketAlignedTimeRange resolveFetchTimeRange(
            @Nullable Long fromTimestampMs,
            @Nullable Long toTimestampMs,
            AgentOperationalMetricsAggregation granularity,
            ZoneId timezone) {
        return resolveFetchTimeRange(fromTimestampMs, toTimestampMs, granularity, timezone, DayOfWeek.MONDAY);
    }

    /**
     * From is inclusive and to is exclusive, and both lie on bucket boundaries of the granularity
     * used to build them.
     */
    record BucketAlignedTimeRange(long bucketAlignedFromInclusiveTimestampMs, long bucketAlignedToExclusiveTimestampMs) {
    }
}
