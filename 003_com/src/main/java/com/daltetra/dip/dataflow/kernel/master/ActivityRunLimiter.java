/*
 * Decides whether a candidate activity run may start, given the activity runs that already hold
 * permits. The constructor turns connections and general settings into fixed limits: a global cap,
 * a per-job cap, per-connection caps and per-resource-key caps. newConstraintChecker turns the
 * acquired permits into remaining or used counts for these limits. The checker it returns tests a
 * candidate against the global, job, connection, recipe and resource-key limits in that order, and
 * gives back the first refusal reason or yes. The limit maps are filled only in the constructor
 * and are copied for each checker, so a checker never changes them.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.kernel.master.locking.AcquirabilityTestResult;
import com.daltetra.dip.dataflow.kernel.master.locking.SchedulingConstraintPolicy;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActivityRunLimiter implements SchedulingConstraintPolicy<ActivityRunRequest> {

    /**
     * These prefixes pick how match compares a resource key with a request; a key with none of
     * them is looked up in the request's own resourceKeys.
     */
    private static final String KEY_PROJECT = "project/";
    private static final String KEY_RECIPE_TYPE = "recipeType/";
    private static final String KEY_USER = "user/";
    private static final String KEY_TAG = "tag/";

    private static Logger logger = Logger.getLogger("dku.jobs.limiter");

    /* Max running activities per job. */
    private final int maxRunningActivitiesPerJob;
    /* Max running activities overall. */
    private final int maxRunningActivities;

    /* Max running activities per each connection. */
    private final Map<String, Integer> slotsPerConnection = new HashMap<>();

    /* Max running activities per each of the resource keys. */
    private final Map<String, Integer> slotsPerResourceKey = new HashMap<>();

    public ActivityRunLimiter(Map<String, DSSConnection> connections, GeneralSettingsDAO.GeneralSettings generalSettings) {
        Preconditions.checkNotNull(generalSettings);
        this.maxRunningActivities = generalSettings.maxRunningActivities;
        this.maxRunningActivitiesPerJob = generalSettings.maxRunningActivitiesPerJob;

        // Connections whose maxActivities is 0 or less get no entry, and a connection with no
        // entry has no limit in the checker.
        for (DSSConnection connection : connections.values()) {
            if (connection.maxActivities > 0) {
                slotsPerConnection.put(connection.name, connection.maxActivities);
            }
        }

        for (SimpleKeyValue entry : generalSettings.maxRunningActivitiesPerKey) {
            // Ignore entries with 0 slots, same treatment level as slotsPerConnection.
            if (!Strings.isNullOrEmpty(entry.value)) {
                // A value of "3" stores 3 under the key, "0" or "-1" is dropped without a log, and
                // a non-numeric value is dropped with a warning, so a bad entry never stops
                // construction.
                try {
                    int limit = Integer.parseInt(entry.value);
                    if (limit > 0) {
                        slotsPerResourceKey.put(entry.key, limit);
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Ignoring limit for key '" + entry.key + "' because its value cannot be parsed as a valid integer: " + entry.value);
                }
            } else {
                logger.warn("Ignoring limit for key '" + entry.key + "' because its value is empty.");
            }
        }
    }

    @Override
    public ConstraintChecker<ActivityRunRequest> newConstraintChecker(final List<ActivityRunRequest> acquiredPermits) {
        // Slots already taken by the acquired permits are subtracted up front,
        // so a remaining count <= 0 means the limit is reached.

        Map<String, Integer> remainingSlotsPerConnection = new HashMap<>(slotsPerConnection);
        // Each acquired permit takes one slot from every connection it involves. With a limit of 2
        // and three permits on that connection, the remaining count is -1, which still counts as
        // reached.
        for (final ActivityRunRequest permit : acquiredPermits) {
            for (String involvedConnection : permit.involvedConnections) {
                decrementSlot(remainingSlotsPerConnection, involvedConnection);
            }
        }

        Map<String, Integer> remainingSlotsPerResourceKey = new HashMap<>(slotsPerResourceKey);
        // decrementSlot only replaces values of keys already present, so the key set does not
        // change while it is being iterated. Each permit that matches a key uses one of that key's
        // slots.
        for (String resourceKey : remainingSlotsPerResourceKey.keySet()) {
            for (final ActivityRunRequest permit : acquiredPermits) {
                if (match(permit, resourceKey)) {
                    decrementSlot(remainingSlotsPerResourceKey, resourceKey);
                }
            }
        }

        // Job and recipe usage are kept as used counts rather than remaining ones, because their
        // limits are compared when a candidate is checked.
        final Map<String, Integer> usedSlotsPerJob = new HashMap<>();
        for (final ActivityRunRequest permit : acquiredPermits) {
            incrementSlot(usedSlotsPerJob, permit.getJobFullId());
        }

        // A permit with several recipes counts once under each recipe's full name.
        final Map<String, Integer> usedSlotsPerRecipe = new HashMap<>();
        for (final ActivityRunRequest permit : acquiredPermits) {
            for (ActivityRunRequest.Recipe recipe : permit.recipes) {
                incrementSlot(usedSlotsPerRecipe, recipe.getFullName());
            }
        }

        return new ConstraintChecker<ActivityRunRequest>() {
            @Override
            public AcquirabilityTestResult canBeAcquired(ActivityRunRequest candidatePermit) {
                // A limit of 0 or less turns this check off. Otherwise the count is the number of
                // acquired permits, so with a limit of 5 and 5 permits the candidate is refused.
                if (maxRunningActivities > 0) {
                    if (acquiredPermits.size() >= maxRunningActivities) {
                        return AcquirabilityTestResult.no("The global limit of " + maxRunningActivities + " running activities has been reached.");
                    }
                }

                if (maxRunningActivitiesPerJob > 0) {
                    // A job with no acquired permits has no entry, hence the null check.
                    Integer cnt = usedSlotsPerJob.get(candidatePermit.getJobFullId());
                    if (cnt != null && cnt >= maxRunningActivitiesPerJob) {
                        return AcquirabilityTestResult.no("The per-job limit of " + maxRunningActivitiesPerJob + " running activities has been reached.");
                    }
                }
                for (String involvedConnection : candidatePermit.involvedConnections) {
                    Integer val = remainingSlotsPerConnection.get(involvedConnection);
                    if (val != null && val <= 0) {
                        // The message shows the configured limit, not the remaining count, which
                        // may be negative.
                        return AcquirabilityTestResult.no("The limit of " + slotsPerConnection.get(involvedConnection) + " running activities for connection \"" + involvedConnection + "\" has been reached.");
                    }
                }
                for (ActivityRunRequest.Recipe recipe : candidatePermit.recipes) {
                    // Recipe limits come from the candidate's own recipe data rather than from
                    // settings; 0 or less means no limit for that recipe.
                    if (recipe.maxRunningActivities > 0) {
                        Integer cnt = usedSlotsPerRecipe.get(recipe.getFullName());
                        if (cnt != null && cnt >= recipe.maxRunningActivities) {
                            return AcquirabilityTestResult.no("The limit of " + recipe.maxRunningActivities + " running activities for recipe \"" + recipe.getFullName() + "\" has been reached.");
                        }
                    }
                }
                // Only keys with no slots left are matched against the candidate, so keys that
                // still have slots cost no match call.
                for (Map.Entry<String, Integer> e : remainingSlotsPerResourceKey.entrySet()) {
                    Integer remainingSlot = e.getValue();
                    if (remainingSlot != null && remainingSlot <= 0) {
                        String resourceKey = e.getKey();
                        if (match(candidatePermit, resourceKey)) {
                            int separatorIndex = resourceKey.indexOf('/');
                            // "project/ABC" becomes project "ABC" in the message; a key with no
                            // slash, or one that starts with a slash, is shown as key "...".
                            String item = separatorIndex > 0 ? (resourceKey.substring(0, separatorIndex) + " \"" + resourceKey.substring(separatorIndex + 1) + "\"") : ("key \"" + resourceKey + "\"");
                            return AcquirabilityTestResult.no("The limit of " + slotsPerResourceKey.get(resourceKey) + " running activities for " + item + " has been reached.");
                        }
                    }
                }
                return AcquirabilityTestResult.yes();
            }
        };

    }

    /**
     * A key with a known prefix is compared with the matching request field, after the prefix is
     * stripped. A null recipeTypes, tags or resourceKeys collection gives false.
     */
    private static boolean match(ActivityRunRequest request, String resourceKey) {
        Preconditions.checkNotNull(request);
        Preconditions.checkNotNull(resourceKey);
        if (resourceKey.startsWith(KEY_PROJECT)) {
            return resourceKey.substring(KEY_PROJECT.length()).equals(request.projectKey);
        } else if (resourceKey.startsWith(KEY_RECIPE_TYPE)) {
            return request.recipeTypes != null && request.recipeTypes.contains(resourceKey.substring(KEY_RECIPE_TYPE.length()));
        } else if (resourceKey.startsWith(KEY_USER)) {
            return resourceKey.substring(KEY_USER.length()).equals(request.userIdentifier);
        } else if (resourceKey.startsWith(KEY_TAG)) {
            return request.tags != null && request.tags.contains(resourceKey.substring(KEY_TAG.length()));
        }
        return request.resourceKeys != null && request.resourceKeys.contains(resourceKey);
    }

    /**
     * A missing key counts as 0, so the first call for a key stores 1.
     */
    private void incrementSlot(Map<String, Integer> slots, String key) {
        Integer count = slots.get(key);
        if (count == null) {
            count = 0;
        }
        slots.put(key, count + 1);
    }

    /**
     * Null keys and keys without an entry are ignored, so only limited items count down, and their
     * values may go below zero.
     */
    private static void decrementSlot(Map<String, Integer> slots, String key) {
        if (key != null) {
            Integer count = slots.get(key);
            if (count != null) {
                slots.put(key, count - 1);
            }
        }
    }
}
