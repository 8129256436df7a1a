/*
 * Specialises the shared MLflow search translator for experiments. Overridden getters supply the
 * table, column and alias names, and the filter expression is parsed with the experiments rule of
 * the MLflow filter grammar. The constructor fills the inherited SEARCH_REGEXP and parseTree
 * fields after the superclass constructor returns. Experiments carry only tags and attributes, so
 * the parameter and metric label getters throw.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

import com.daltetra.dip.antlrgrammars.MLflowFilterParser;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.regex.Pattern;

public class MLflowSearchExperimentsTranslator extends MLflowSearchTranslator {

    public final static String EXPERIMENT_ALIAS = "e";

    public MLflowSearchExperimentsTranslator(ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate, String projectKey, String filterExpression, List<String> orderExpressions, long limit, ViewType viewType) {
        super(experimentTrackingInternalDBNoCreate, projectKey, orderExpressions, limit, viewType);

        // Matches a tags or attributes prefix, a dot, a key optionally wrapped in double quotes or
        // backticks, and an optional ASC or DESC. For example, attributes.name DESC yields the
        // groups attributes, name and DESC. The params and metrics prefixes are absent from this
        // pattern.
        SEARCH_REGEXP = Pattern.compile("(tags|attributes)\\.(?:\\\"|`)?([^\\s\\\"`]+)(?:\\\"|`)?\\s*(ASC|DESC)?");

        logger.trace("Parsing expression...");
        MLflowFilterParser parser = initializeParser(filterExpression);
        parseTree = parser.parseExperimentsFilter();
    }

    @Override
    protected String getAliasLabel() {
        return EXPERIMENT_ALIAS;
    }

    @Override
    protected String getTableLabel() {
        return "EXPERIMENTS";
    }

    @Override
    protected String getTagTableLabel() {
        return "EXP_TAGS";
    }

    @Override
    protected String getParamTableLabel() {
        throw new IllegalArgumentException("Unreachable: Experiment do not have parameters.");
    }

    @Override
    protected String getMetricTableLabel() {
        throw new IllegalArgumentException("Unreachable: Experiment do not have metrics.");
    }

    @Override
    protected String getIdFieldLabel() {
        return "EXP_ID";
    }

    @Override
    protected String getProjectKeyLabel() {
        return "EXP_PROJECT_KEY";
    }

    @Override
    protected String getLifeCycleStageFieldLabel() {
        return "EXP_LIFECYCLE_STAGE";
    }

    @Override
    protected String getTagIdFieldLabel() {
        return "TAG_EXP_ID";
    }

    @Override
    protected String getParamIdFieldLabel() {
        throw new IllegalArgumentException("Unreachable: Experiment do not have parameters.");
    }

    @Override
    protected String getMetricIdFieldLabel() {
        throw new IllegalArgumentException("Unreachable: Experiment do not have metrics.");
    }

    @Override
    protected String getDefaultOrderingLabel() {
        return "EXP_CREATION";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected String attributeNameToColumnName(String attributeName) {
        // Returns null for any name other than the three listed. getAllowedAttributeValues names
        // the same three, so the two must change together.
        return switch (attributeName) {
            case "name" -> "EXP_NAME";
            case "creation_time" -> "EXP_CREATION";
            case "last_update_time" -> "EXP_LAST_UPDATE";
            default -> null;
        };
    }

    @Override
    protected Boolean isTagDisguisedAttribute(String attributeName) {
        // Always false, so no experiment attribute name is redirected to tags.
        return false;
    }

    @Override
    protected String getAllowedAttributeValues() {
        return "`name', `creation_time' and `last_update_time'";
    }

    /**
     * Because this field is static, it is initialised before the constructor's trace call runs.
     */
    protected static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.mlflow.mlflowfilter.MLflowSearchExperimentsTranslator");
}
