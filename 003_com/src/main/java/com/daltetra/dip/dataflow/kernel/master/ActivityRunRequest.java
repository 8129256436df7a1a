/*
 * Describes one request to run a job's activities, in the form the BalancedPrioritizationStrategy
 * permit logic takes, grouping requests by project-qualified job id. Fields are final, and the
 * constructor rejects null for every argument except userIdentifier. The nested Recipe counts two
 * recipes as equal when project key and name match, whatever their running-activity limit.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.google.common.base.Preconditions;

import java.util.Set;

public class ActivityRunRequest implements BalancedPrioritizationStrategy.PermitRequestWithGroup<String>{

    public final String projectKey;
    public final String jobId;
    /**
     * Not null-checked in the constructor, so it may be null.
     */
    public final String userIdentifier;

    public final Set<Recipe> recipes;
	public final Set<String> recipeTypes;
    public final Set<String> tags;
    public final Set<String> resourceKeys;
    public final Set<String> involvedConnections;
    
		
	/**
	 * Preconditions.checkNotNull throws NullPointerException on a null argument; the sets are
	 * stored by reference, so later changes made through the caller's sets show up here.
	 */
	public ActivityRunRequest(String projectKey, String jobId, String userIdentifier, Set<Recipe> recipeSet, Set<String> recipeTypes, Set<String> tags, Set<String> resourceKeys, Set<String> involvedConnections) {
        Preconditions.checkNotNull(projectKey);
        Preconditions.checkNotNull(jobId);
        Preconditions.checkNotNull(recipeSet);
        Preconditions.checkNotNull(recipeTypes);
        Preconditions.checkNotNull(tags);
        Preconditions.checkNotNull(resourceKeys);
        Preconditions.checkNotNull(involvedConnections);

        this.projectKey = projectKey;
        this.jobId = jobId;

        this.userIdentifier = userIdentifier;
        this.recipes = recipeSet;
        this.involvedConnections = involvedConnections;
        this.recipeTypes = recipeTypes;
        this.tags = tags;
        this.resourceKeys = resourceKeys;
	}

    public String getJobFullId() {
        // Project "P" and job "job1" give "P.job1".
        return projectKey + "." + jobId;
    }

    @Override
    public String getPermitGroupKey() {
        // All requests of one job share this key, so the strategy places them in the same permit
        // group.
        return getJobFullId();
    }

    public static class Recipe {

        public final String projectKey;
        public final String name;
        /**
         * Left out of equals and hashCode, so two Recipes that differ only in this limit collapse
         * into one entry in a Set.
         */
        public final int maxRunningActivities;

        public Recipe(String projectKey, String name, int maxRunningActivities) {
            Preconditions.checkNotNull(projectKey);
            Preconditions.checkNotNull(name);
            this.projectKey = projectKey;
            this.name = name;
            this.maxRunningActivities = maxRunningActivities;
        }

        public String getFullName() {
            return projectKey + "." + name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Compares exact classes, so an instance of a subclass never equals a plain Recipe.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Recipe recipe = (Recipe) o;

            if (!projectKey.equals(recipe.projectKey)) {
                return false;
            }
            return name.equals(recipe.name);
        }

        @Override
        public int hashCode() {
            int result = projectKey.hashCode();
            // Combines the same two fields equals compares, keeping equal recipes in the same hash
            // bucket.
            result = 31 * result + name.hashCode();
            return result;
        }
    }
}
