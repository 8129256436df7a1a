/*
 * Collects LLM usage totals per job activity, keyed by the pair of job id and activity id. An
 * activity must be registered before the conditional add methods record usage for it, while the
 * force methods record usage whether or not it is registered. The current activity comes from the
 * current compute resource usage context. consume removes both the registration and the total and
 * hands back a copy, so usage is reported once per activity. Every public method is synchronized
 * on the instance, which guards the map and the set together.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BackendJobActivityLLMUsageCollector {
    /**
     * Running totals per activity; an entry stays until consume removes it, even for activities
     * that were never registered.
     */
    private final Map<ActivityKey, LLMClient.TotalUsage> usagesByActivity = new HashMap<>();
    private final Set<ActivityKey> registeredActivities = new HashSet<>();

    public synchronized void registerActivity(String jobId, String activityId) {
        registeredActivities.add(new ActivityKey(jobId, activityId));
    }

    /**
     * Check if the current job activity has been registered.
     */
    public synchronized boolean isCurrentActivityRegistered() {
        ActivityKey activityKey = getCurrentActivityKey();
        return activityKey != null && isActivityRegistered(activityKey);
    }

    public synchronized boolean isActivityRegistered(String jobId, String activityId) {
        return isActivityRegistered(new ActivityKey(jobId, activityId));
    }

    /**
     * Unsynchronized helper; it is only called from synchronized methods, which already hold the
     * lock.
     */
    private boolean isActivityRegistered(ActivityKey activityKey) {
        return registeredActivities.contains(activityKey);
    }

    /**
     * Does nothing when no job activity context is current or when that activity was never
     * registered.
     */
    public synchronized void addToCurrentRegisteredActivityIfAny(@Nullable LLMClient.TotalUsage usage) {
        final ActivityKey activityKey = getCurrentActivityKey();
        if (activityKey != null && isActivityRegistered(activityKey)) {
            add(activityKey, usage);
        }
    }

    /**
     * Applies the root-query check first, so usage from queries that are not root queries is never
     * counted, even for a registered activity.
     */
    public synchronized void addToCurrentRegisteredActivityIfEligible(JsonObject context, @Nullable LLMClient.TotalUsage usage) {
        if (shouldCollectActivity(context)) {
            addToCurrentRegisteredActivityIfAny(usage);
        }
    }

    /**
     * Skips the registration check, but still drops the usage when there is no current job
     * activity, because add ignores a null key.
     */
    public synchronized void forceAddToCurrentActivityIfAny(@Nullable LLMClient.TotalUsage usage) {
        add(getCurrentActivityKey(), usage);
    }

    public synchronized void forceAdd(String jobId, String activityId, @Nullable LLMClient.TotalUsage usage) {
        add(new ActivityKey(jobId, activityId), usage);
    }

    /**
     * computeIfAbsent creates an empty total before aggregating, so an entry appears even when
     * usage is null, and consume then returns a non-null empty copy.
     */
    private void add(@Nullable ActivityKey activityKey, @Nullable LLMClient.TotalUsage usage) {
        if (activityKey == null) {
            return;
        }
        LLMClient.TotalUsage existingUsage = usagesByActivity.computeIfAbsent(activityKey, ignored -> new LLMClient.TotalUsage());
        existingUsage.aggregate(usage);
    }

    /**
     * Returns null when nothing was ever added for the activity; a copy is returned because the
     * stored total is removed from the map.
     */
    @Nullable
    public synchronized LLMClient.TotalUsage consume(String jobId, String activityId) {
        final ActivityKey activityKey = new ActivityKey(jobId, activityId);
        registeredActivities.remove(activityKey);
        final LLMClient.TotalUsage usage = usagesByActivity.remove(activityKey);
        return usage == null ? null : new LLMClient.TotalUsage(usage);
    }

    /**
     * Null unless the context is a job activity with both ids non-blank, e.g. a job activity
     * context with a blank activityId gives null.
     */
    @Nullable
    private ActivityKey getCurrentActivityKey() {
        ComputeResourceUsageContext context = CurrentComputeResourceUsageContext.get();
        if (context == null || context.type != ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
            return null;
        }
        if (StringUtils.isBlank(context.jobId) || StringUtils.isBlank(context.activityId)) {
            return null;
        }
        return new ActivityKey(context.jobId, context.activityId);
    }

    private static boolean shouldCollectActivity(JsonObject context) {
        return LLMViaUtils.isRootQuery(context);
    }

    /**
     * Value key compared on both ids with Objects.equals, so null ids are allowed and two keys
     * built from equal strings find the same entry.
     */
    private static final class ActivityKey {
        private final String jobId;
        private final String activityId;

        private ActivityKey(String jobId, String activityId) {
            this.jobId = jobId;
            this.activityId = activityId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ActivityKey that)) return false;
            return Objects.equals(jobId, that.jobId) && Objects.equals(activityId, that.activityId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(jobId, activityId);
        }
    }
}
