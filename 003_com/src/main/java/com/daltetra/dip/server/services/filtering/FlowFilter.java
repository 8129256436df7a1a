package com.daltetra.dip.server.services.filtering;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a filtering specification. <br/>
 * Instances of {@link FlowFilter} are serialized in json and stored in the file "filters.json" <br/>
 * If a new field is added to any inner class of {@link FlowFilter}, 
 * make sure it is compatible with existing configurations: add it only if it makes sense to be ignored for old configurations. 
 * Compatible => in ascending order of priority: 
 * <ul>
 *     <li>field doesn't need to have a default value (default can be null or simply defined when declared) => it is ignored if configuration file doesn't have it</li>
 *     <li>field must have a default value (use setter or declare it with a value when it is defined)</li>
 *     <li>field must have a default value and be processed in the '{@link FlowFilter} constructor'</li>
 * </ul>
 * For example an integer that stores limit? it is up to the developer to decide the most accurate default value for this field, 
 * for example -1 if this is a 'nullable' integer (limit is given a value only if it is set in the filter configuration by the user).
 */
public class FlowFilter {

    /**
     * In the DAO, SHARED makes a project filter visible to every user, PRIVATE only to its
     * creator; BUILT_IN marks the default global filters.
     */
    public static enum FlowFilterScope {
        BUILT_IN, SHARED, PRIVATE
    }

    public static enum TimeRangeType {
        PAST_HOUR, PAST_DAY, PAST_WEEK, PAST_MONTH, PAST_YEAR, CUSTOM
    }

    public static class TimeRange {
        public long from;
        public long to;

        /**
         * Leaves both bounds at 0.
         */
        public TimeRange() {
            super();
        }

        public TimeRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Bounds are stored as epoch milliseconds from Date.getTime(); a null Date throws
         * NullPointerException.
         */
        public TimeRange(Date fromDate, Date toDate) {
            this.from = fromDate.getTime();
            this.to = toDate.getTime();
        }

    }
    
    /**
     * Collections and custom ranges start non-empty objects rather than null, so filters read from
     * an older filters.json lacking these fields still have usable values.
     */
    public static class StructuredFlowObjectFilter {
        public Set<String> tags = new HashSet<String>();
        public Set<String> types = new HashSet<String>();
        public Set<String> creator  = new HashSet<String>();
        public TimeRangeType creationDateRange;
        public TimeRange customCreationDateRange = new TimeRange();

        public TimeRangeType modificationDateRange;
        public TimeRange customModificationDateRange = new TimeRange();

        public Set<String> downstreamPredecessorsIds = new HashSet<String>();
        public Set<String> datasetTypes = new HashSet<String>();
		public Set<String> recipeTypes = new HashSet<String>();
    }
    
    public static FlowFilter newEmptyFlowFilter() {
        return new FlowFilter();
    }

    public String id;
    
    public String name;
    
    /**
     * New filters default to PRIVATE, visible only to their creator.
     */
    public FlowFilterScope scope = FlowFilterScope.PRIVATE;

    public String creatorLogin;

    /**
     * The DAO returns the first dirty filter visible to a user, and deletes only dirty filters
     * whose creatorLogin matches that user.
     */
    public boolean isDirty;

    public StructuredFlowObjectFilter structuredFlowObjectFilter = new StructuredFlowObjectFilter();

    public long creationDate;

    /**
     * Parent filter id, could be null (meaning the filter was not built from another filter). <br/>
     * Used to allow filters page to display their div in the right place, that is where their parent filter is in the DOM.
     */
    public String derivedFromFilterId;

    /**
     * The query full specification (for example: 'tag:considered_final before exists'). <br/>
     * Could be empty.
     */
    public String query = "";
    
    /**
     * Could be null : if isAdvanced, we should consider this can be null (same behaviour for now). <br/>
     * If not null and not empty, {@link #structuredFlowObjectFilter} should be ignored.
     */
    public String advancedFilter;
    
    /**
     * If true, fade filters will be ignored. (false by default)
     */
    public boolean removeFadedElements;
    
    /**
     * If set, it means filter is using syntactic sugar {@link #query} to define itself.
     */
    public boolean isAdvanced;
    
    public FlowFilter() {
    }
    
    public FlowFilter(String id) {
        this.id = id;
    }

    /**
     * Despite the parameter name, any scope is accepted and stored.
     */
    public FlowFilter(String id, String name, FlowFilterScope builtIn) {
        this.id = id;
        this.name = name;
        this.scope = builtIn;
    }

}
