/*
 * Validates a search-settings tree as a visitor: each projection and breakdown node reaches a
 * visit overload, which checks that node's id and required fields through
 * ValidatorUtils.validateThat. Projection visits record their ids in a shared set. Breakdown
 * dimensions and field aggregations are then checked against that set, so projections must be
 * visited before the breakdowns that refer to them. Measure ids are tracked per breakdown so that
 * duplicates within one breakdown are rejected.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.charts.Breakdown;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.search.ArtifactProjection;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IArtifactProjectionVisitor;
import com.daltetra.gh.core.visitors.IArtifactSearchSettingsVisitor;
import com.daltetra.gh.core.visitors.IBreakdownVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ArtifactSearchSettingsValidator extends ArtifactFilterValidator implements IArtifactSearchSettingsVisitor, IArtifactProjectionVisitor, IBreakdownVisitor {
    /**
     * Ids of every projection visited so far by this instance, including ids that fail their own
     * checks; it is never cleared, so ids from earlier visits stay known to later ones.
     */
    private final Set<String> projectionIds = new HashSet<>();
    /**
     * Breakdown id mapped to the measure ids already seen in that breakdown; the same measure id
     * in two different breakdowns is accepted because each breakdown gets its own set.
     */
    private final Map<String, Set<String>> measureIdsPerBreakdownIds = new HashMap<>();

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings) {

    }

    @Override
    public void visit(String projectionId, ArtifactProjection.ArtifactIdProjection projection) {
        validateProjection(projectionId);
    }

    @Override
    public void visit(String projectionId, ArtifactProjection.NameProjection projection) {
        validateProjection(projectionId);
    }

    @Override
    public void visit(String projectionId, ArtifactProjection.FieldProjection projection) {
        validateProjection(projectionId);

        // Only field projections carry a fieldId, so this is the one projection type with an extra
        // required field.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(projection.fieldId), "Field 'fieldId' is required on ArtifactProjection `%s`", projectionId);

    }

    @Override
    public void visit(String projectionId, ArtifactProjection.WorkflowStepProjection projection) {
        validateProjection(projectionId);
    }

    @Override
    public void visit(String projectionId, ArtifactProjection.ArtifactPathProjection projection) {
        validateProjection(projectionId);
        // The root object name is used only to build the error messages.
        validatePathProjection(projectionId, "artifact", projection.path);
    }

    @Override
    public void visit(String projectionId, ArtifactProjection.BlueprintPathProjection projection) {
        validateProjection(projectionId);
        validatePathProjection(projectionId, "blueprint", projection.path);
    }

    @Override
    public void visit(String projectionId, ArtifactProjection.BlueprintVersionPathProjection projection) {
        validateProjection(projectionId);
        validatePathProjection(projectionId, "blueprintVersion", projection.path);
    }

    private void validateProjection(String projectionId) {
        // The id is recorded before it is checked, so a dimension that names it later still finds
        // it in the set.
        projectionIds.add(projectionId);

        ValidatorUtils.validateThat(StringUtils.isNotBlank(projectionId), "Projection id is required");
        ValidatorUtils.validateThat(IdentifiersUtils.isValidHumanReadableId(projectionId), "Projection id is invalid `%s`, %s.", projectionId, "must be composed of a non-empty sequence of alphanumeric or _ or - characters");

    }

    private void validatePathProjection(String projectionId, String rootObjectName, final List<String> path) {
        // This emptiness check is needed because allMatch on an empty stream returns true, so the
        // next check alone would let an empty path pass; ["a", " "] passes here and fails on the
        // blank segment below.
        ValidatorUtils.validateThat(!path.isEmpty(), "Field 'path' is required on %s path projection `%s`", rootObjectName, projectionId);
        ValidatorUtils.validateThat(path.stream().allMatch(StringUtils::isNotBlank), "Field 'path' cannot contain blank segments on %s path projection `%s`", rootObjectName, projectionId);

    }


    @Override
    public void visit(String breakdownId, Breakdown breakdown) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(breakdownId), "Breakdown id is required");
        // Breakdown ids follow the same blank and human-readable rules as projection ids.
        ValidatorUtils.validateThat(IdentifiersUtils.isValidHumanReadableId(breakdownId), "Breakdown id is invalid `%s`, %s.", breakdownId, "must be composed of a non-empty sequence of alphanumeric or _ or - characters");

    }

    @Override
    public void visit(String breakdownId, Breakdown.Dimension dimension) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(dimension.projectionId), "For breakdown `%s`, dimensions[].projectionId is required", breakdownId);
        // The lookup only sees projections already visited by this instance, so a dimension
        // visited before its projection fails even if that projection exists later in the tree.
        ValidatorUtils.validateThat(projectionIds.contains(dimension.projectionId), "For breakdown `%s`, dimensions[].projectionId `%s` must reference an existing projection", breakdownId, dimension.projectionId);

    }

    @Override
    public void visit(String breakdownId, Breakdown.CountAggregationMeasure aggregation) {
        // Count measures reference no projection, so only the shared id and uniqueness checks
        // apply.
        validateMeasure(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.SumAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.AvgAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.MinAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.MaxAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.MedianAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.SumOfSqAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.StdAggregationMeasure aggregation) {
        validateFieldAggregation(breakdownId, aggregation);
    }

    @Override
    public void visit(String breakdownId, Breakdown.CustomAggregationMeasure aggregation) {
        validateMeasure(breakdownId, aggregation);
        // Custom measures need a non-blank customFunction but, unlike field aggregations, no
        // projection reference.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(aggregation.customFunction), "Breakdown `%s` measure custom aggregation `%s` customFunction is required", breakdownId, aggregation.id);

    }

    /**
     * Sum, avg, min, max, median, sum of squares and std measures share this path: id checks
     * first, then a required projectionId that must name an already visited projection.
     */
    private void validateFieldAggregation(String breakdownId, Breakdown.FieldAggregationMeasure aggregation) {
        validateMeasure(breakdownId, aggregation);

        ValidatorUtils.validateThat(StringUtils.isNotBlank(aggregation.projectionId), "Breakdown `%s` measure field aggregation `%s` projectionId is required", breakdownId, aggregation.id);

        ValidatorUtils.validateThat(projectionIds.contains(aggregation.projectionId), "Breakdown `%s` measure field aggregation `%s` projectionId `%s` must reference an existing projection", breakdownId, aggregation.id, aggregation.projectionId);
    }

    private void validateMeasure(String breakdownId, Breakdown.AggregationMeasure aggregationMeasure) {

        ValidatorUtils.validateThat(StringUtils.isNotBlank(aggregationMeasure.id), "Breakdown `%s` measure id is required", breakdownId);
        ValidatorUtils.validateThat(IdentifiersUtils.isValidHumanReadableId(aggregationMeasure.id), "Breakdown `%s` measure id is invalid `%s`, %s.", breakdownId, aggregationMeasure.id, "must be composed of a non-empty sequence of alphanumeric or _ or - characters");

        // add returns false when the id is already in the set, which fails this check. Example: in
        // breakdown "b1", the first measure "total" creates the set and add returns true; a second
        // "total" in "b1" makes add return false and fails, while "total" in "b2" passes.
        ValidatorUtils.validateThat(measureIdsPerBreakdownIds.computeIfAbsent(breakdownId, bid -> new HashSet<>()).add(aggregationMeasure.id), "Breakdown `%s` measure id `%s` must be unique", breakdownId, aggregationMeasure.id);


    }
}
