/*
 * Specialises the shared MLflow search translator for logged models, naming the MODELS table and
 * its parameter, metric and tag tables. The constructor converts structured OrderBy records into
 * the textual order expressions the superclass takes, parses the filter with the logged-models
 * grammar rule, and then checks the experiment ids it keeps. additionalFilters turns those ids,
 * plus a condition excluding rows without a model id, into extra SQL conditions.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

import com.daltetra.dip.antlrgrammars.MLflowFilterParser;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MLflowSearchLoggedModelsTranslator extends MLflowSearchTranslator {

    public final static String LOGGED_MODEL_ALIAS = "l";

    /**
     * One sort key. datasetName is carried but ignored by convertOrderBy, and a null ascending
     * counts as ascending.
     */
    public record OrderBy(String fieldName, Boolean ascending, String datasetName){
    }

    /**
     * Accepts only non-empty ids made solely of word characters, that is letters, digits and
     * underscore.
     */
    private final Pattern EXPERIMENT_ID_REGEXP = Pattern.compile("^\\w+$");

    private final List<String> experimentIds;

    public MLflowSearchLoggedModelsTranslator(ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate, String projectKey, List<String> experimentIds, String filterExpression,
                                              List<OrderBy> orderby, long limit, ViewType viewType) {
        // convertOrderBy is static because it runs inside the super call, before this instance can
        // be used.
        super(experimentTrackingInternalDBNoCreate, projectKey, convertOrderBy(orderby), limit, viewType);

        SEARCH_REGEXP = Pattern.compile("(params|metrics|tags|attributes)\\.(?:\\\"|`)?([^\\s\\\"`]+)(?:\\\"|`)?\\s*(ASC|DESC)?");

        logger.trace("Parsing expression...");
        MLflowFilterParser parser = initializeParser(filterExpression);
        parseTree = parser.parseLoggedModelsFilter();

        // Kept for the additionalFilters() implementation
        this.experimentIds = experimentIds;
        // A null or empty list skips validation and, in filterExperiments, adds no experiment
        // condition. Any id failing the pattern aborts construction with an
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

    /**
     * Returns null for a null list, passing that null on to the superclass, and drops entries with
     * blank field names. For example, OrderBy("creation_timestamp", false, null) becomes
     * "attributes.creation_timestamp DESC", and OrderBy("metrics.acc", null, null) becomes
     * "metrics.acc ASC".
     */
    private static List<String> convertOrderBy(List<OrderBy> orderByList) {
        if (orderByList == null) {
            return null;
        }
        List<String> convertedExpressions = new ArrayList<>();

        for (OrderBy orderBy : orderByList) {
            if (StringUtils.isBlank(orderBy.fieldName())) {
                continue;
            }

            String normalizedField;
            // A field that already carries a known prefix, including the singular attribute., is
            // kept as is. Any other name is treated as an attribute.
            if (orderBy.fieldName().startsWith("metrics.") || orderBy.fieldName().startsWith("params.") ||
                orderBy.fieldName().startsWith("tags.") || orderBy.fieldName().startsWith("attribute.") || orderBy.fieldName().startsWith("attributes.")) {
                normalizedField = orderBy.fieldName();
            } else {
                normalizedField = "attributes." + orderBy.fieldName();
                logger.debugV("%s is normalized to %s", orderBy.fieldName(), normalizedField);
            }

            String validatedOrder = (orderBy.ascending() == null || orderBy.ascending()) ? "ASC" : "DESC";
            convertedExpressions.add(normalizedField + " " + validatedOrder);
        }

        return convertedExpressions;
    }

    @Override
    protected String getAliasLabel() {
        return LOGGED_MODEL_ALIAS;
    }

    @Override
    protected String getTableLabel() {
        return "MODELS";
    }

    @Override
    protected String getTagTableLabel() {
        return "MODEL_TAGS";
    }

    @Override
    protected String getParamTableLabel() {
        return "MODEL_PARAMETERS";
    }

    @Override
    protected String getMetricTableLabel() {
        return "MODEL_METRICS";
    }

    @Override
    protected String getIdFieldLabel() {
        return "MODEL_MODEL_ID";
    }

    @Override
    protected String getProjectKeyLabel() {
        return "MODEL_PROJECT_KEY";
    }

    @Override
    protected String getLifeCycleStageFieldLabel() {
        return "MODEL_LIFECYCLE_STAGE";
    }

    @Override
    protected String getTagIdFieldLabel() {
        return "TAG_MODEL_ID";
    }

    @Override
    protected String getParamIdFieldLabel() {
        return "PARAM_MODEL_ID";
    }

    @Override
    protected String getMetricIdFieldLabel() {
        return "METRIC_MODEL_ID";
    }

    @Override
    protected String getDefaultOrderingLabel() {
        return "MODEL_CREATION_TIMESTAMP";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected String additionalFilters() {
        // The experiment filter comes first, then the model id condition. Each fragment starts
        // with AND, so it can follow earlier conditions.
        return filterExperiments() + filterLoggedModelsFromModels();
    }

    private String filterLoggedModelsFromModels() {
        // The alias l is written literally and must match LOGGED_MODEL_ALIAS. Rows whose model id
        // is NULL or an empty string are excluded.
        String select = " AND l." + sqlDialect.quoteIdentifier("MODEL_MODEL_ID") + " IS NOT NULL" +
                        " AND l." + sqlDialect.quoteIdentifier("MODEL_MODEL_ID") + " != ''";
        return select;
    }

    private String filterExperiments() {
        String select = "";
        if (CollectionUtils.isNotEmpty(experimentIds)) {
            // For example, ids 12 and 7 produce AND l.<quoted MODEL_EXPERIMENT_ID> IN (<quoted
            // 12>, <quoted 7>), with the SQL dialect doing the quoting.
            select += " AND l." + sqlDialect.quoteIdentifier("MODEL_EXPERIMENT_ID") + " IN (" +
                      StringUtils.join(experimentIds.stream().map(sqlDialect::quoteString).collect(Collectors.toList()), ", ") + ")";
        }
        return select;
    }

    @Override
    protected String attributeNameToColumnName(String attributeName) {
        // name maps to the artifact path column and source_run_id to the run id column, and
        // unknown names return null. These eight names must stay in step with
        // getAllowedAttributeValues.
        return switch (attributeName) {
            case "model_id" -> "MODEL_MODEL_ID";
            case "name" -> "MODEL_ARTIFACT_PATH";
            case "artifact_location" -> "MODEL_ARTIFACT_LOCATION";
            case "creation_timestamp" -> "MODEL_CREATION_TIMESTAMP";
            case "last_updated_timestamp" -> "MODEL_LAST_UPDATED_TIMESTAMP";
            case "source_run_id" -> "MODEL_RUN_ID";
            case "status" -> "MODEL_STATUS";
            case "model_type" -> "MODEL_MODEL_TYPE";
            default -> null;
        };
    }

    @Override
    protected Boolean isTagDisguisedAttribute(String attributeName) {
        // Always false, so no logged-model attribute name is redirected to tags.
        return false;
    }

    @Override
    protected String getAllowedAttributeValues() {
        return "`model_id', `name', `artifact_location', `creation_timestamp', `last_updated_timestamp', `source_run_id', `status', `model_type'";
    }

    protected static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.mlflow.mlflowfilter.MLflowSearchLoggedModelsTranslator");
}
