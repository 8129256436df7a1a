/*
 * Specialises the shared MLflow search translator for runs, naming the RUNS table and its
 * parameter, metric and tag tables through overridden getters. The constructor passes the order
 * expressions straight to the superclass, parses the filter with the runs grammar rule, and then
 * validates and keeps the experiment ids. additionalFilters turns those ids into an IN condition.
 * Run names are not mapped to a column; several spellings of the name are flagged through
 * isTagDisguisedAttribute instead.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

import com.daltetra.dip.antlrgrammars.MLflowFilterParser;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MLflowSearchRunsTranslator extends MLflowSearchTranslator {

    public final static String RUN_ALIAS = "r";

    /**
     * Each experiment id must be non-empty and consist solely of word characters, that is letters,
     * digits and underscore.
     */
    private final Pattern EXPERIMENT_ID_REGEXP = Pattern.compile("^\\w+$");

    private final List<String> experimentIds;

    public MLflowSearchRunsTranslator(ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate, String projectKey, List<String> experimentIds, String filterExpression, List<String> orderExpressions, long limit, ViewType runViewType) {
        super(experimentTrackingInternalDBNoCreate, projectKey, orderExpressions, limit, runViewType);

        // Accepts params, tags, metrics or attributes as the prefix, then a key optionally in
        // double quotes or backticks, then an optional ASC or DESC. For example, params.`lr` ASC
        // yields the groups params, lr and ASC.
        SEARCH_REGEXP = Pattern.compile("(params|tags|metrics|attributes)\\.(?:\\\"|`)?([^\\s\\\"`]+)(?:\\\"|`)?\\s*(ASC|DESC)?");

        logger.trace("Parsing expression...");
        MLflowFilterParser parser = initializeParser(filterExpression);
        parseTree = parser.parseRunsFilter();

        // Kept for the additionalFilters() implementation
        this.experimentIds = experimentIds;
        // Validation runs after parsing. A null or empty list is not checked and adds no
        // condition, and any id failing the pattern aborts construction with an
        // IllegalArgumentException.
        if (CollectionUtils.isNotEmpty(experimentIds)) {
            experimentIds.forEach(eid -> {
                Matcher matcher = EXPERIMENT_ID_REGEXP.matcher(eid);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Invalid experiment id: `" + eid + "'");
                }
            });
        }
    }

    @Override
    protected String getAliasLabel() {
        return RUN_ALIAS;
    }

    @Override
    protected String getTableLabel() {
        return "RUNS";
    }

    @Override
    protected String getTagTableLabel() {
        return "RUN_TAGS";
    }

    @Override
    protected String getParamTableLabel() {
        return "PARAMETERS";
    }

    @Override
    protected String getMetricTableLabel() {
        return "METRICS";
    }

    @Override
    protected String getIdFieldLabel() {
        return "RUN_ID";
    }

    @Override
    protected String getProjectKeyLabel() {
        return "RUN_PROJECT_KEY";
    }

    @Override
    protected String getLifeCycleStageFieldLabel() {
        return "RUN_LIFECYCLE_STAGE";
    }

    @Override
    protected String getTagIdFieldLabel() {
        return "TAG_RUN_ID";
    }

    @Override
    protected String getParamIdFieldLabel() {
        return "PARAM_RUN_ID";
    }

    @Override
    protected String getMetricIdFieldLabel() {
        return "METRIC_RUN_ID";
    }

    @Override
    protected String getDefaultOrderingLabel() {
        return "RUN_START_TIME";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected String additionalFilters() {
        return filterExperiments();
    }

    private String filterExperiments() {
        String select = "";
        if (CollectionUtils.isNotEmpty(experimentIds)) {
            // The alias r is written literally and must match RUN_ALIAS. The leading and lets this
            // fragment follow earlier conditions, and the SQL dialect quotes each id.
            select += " and r." + sqlDialect.quoteIdentifier("RUN_EXP_ID")
                    + " IN (" + StringUtils.join(experimentIds.stream().map(eid -> sqlDialect.quoteString(eid)).collect(Collectors.toList()), ", ") + ")";
        }
        return select;
    }

    @Override
    protected String attributeNameToColumnName(String attributeName) {
        return switch (attributeName) {
            case "user_id" -> "RUN_USER_ID";
            // Three spellings, start_time, created and Created, all map to the start time column.
            // Unknown names return null.
            case "start_time", "created", "Created" -> "RUN_START_TIME";
            case "end_time" -> "RUN_END_TIME";
            case "run_id" -> "RUN_ID";
            case "artifact_uri" -> "RUN_ARTIFACT_URI";
            case "status" -> "RUN_STATUS";
            default -> null;
        };
    }

    @Override
    protected Boolean isTagDisguisedAttribute(String attributeName) {
        // Four spellings of the run name return true. None of them appears in
        // attributeNameToColumnName, but getAllowedAttributeValues lists all four.
        return Set.of("run_name", "Run name", "Run Name", "run name").contains(attributeName);
    }

    @Override
    protected String getAllowedAttributeValues() {
        return "`user_id', `start_time', `created', `Created', `end_time', `run_id', `run_name', `Run name', `Run Name', `run name', `artifact_uri' and `status'";
    }

    protected static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.mlflow.mlflowfilter.MLflowSearchRunsTranslator");

}
