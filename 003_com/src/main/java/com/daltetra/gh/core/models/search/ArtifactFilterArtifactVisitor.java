/*
 * Decides whether one enriched artifact satisfies an ArtifactFilter tree by double dispatch: a
 * filter's accept calls the matching visit method, which computes a boolean and stores it in the
 * public artifactMatches field for the caller to read afterwards. AND and OR nodes evaluate each
 * child with a fresh visitor over the same artifact and data service, so no result leaks between
 * siblings. Typed field conditions are handed to ArtifactFilterArtifactFieldLogicVisitor, while
 * plain field values go through the text, number and boolean helpers below. Every visit applies
 * negateCondition last through handleNegation, and several also honour negateOperator inside the
 * condition itself.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.google.common.math.DoubleMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.NonNull;

/**
 * artifactMatches starts false and each visit overwrites it rather than combining with it, so a
 * reused instance keeps only the result of the last visit.
 */
public class ArtifactFilterArtifactVisitor implements ArtifactFilter.IQueryableArtifactFilterVisitor {
    // FIELDS
    protected final EnrichedArtifactWithoutPermissions enrichedArtifact;
    /**
     * Passed unchanged to child visitors and to the field logic visitor; this class makes no calls
     * on it itself.
     */
    protected final IArtifactsDataService artifactsDataService;

    // PUBLIC ATTRIBUTES
    public boolean artifactMatches;

    // CONSTRUCTORS
    public ArtifactFilterArtifactVisitor(EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {
        this.enrichedArtifact = enrichedArtifact;
        this.artifactsDataService = artifactsDataService;
    }

    // HELPERS

    // Handle negations
    private boolean handleNegation(boolean matches, ArtifactFilter artifactFilter) {
        // Acts as an XOR: with negateCondition false the result is returned unchanged, with it
        // true the result is inverted, e.g. matches true and negateCondition true yields false.
        return artifactFilter.negateCondition != matches;
    }


    // PUBLIC METHODS

    // NON-LOGIC conditions
    @Override
    public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
        //
        // MULTI-FIELDS CASE
        //
        List<Object> fieldValues = new ArrayList<>();
        // If a fieldId is specified, we take it
        if (StringUtils.isNotBlank(fieldValueArtifactFilter.fieldId))
            fieldValues.add(enrichedArtifact.artifact.fields.get(fieldValueArtifactFilter.fieldId));
        // Else, we add all values for the artifact - in this case, we need to add all fields plus the name of the artifact (which is not a field strictly speaking)
        else {
            // Without a fieldId every field value is tested and the name is appended, so the list
            // is never empty in this branch and a single hit anywhere is enough.
            fieldValues.addAll(enrichedArtifact.artifact.fields.values());
            fieldValues.add(enrichedArtifact.artifact.name);
        }

        // The artifact matches when any value matches; with a fieldId the looked-up value may be
        // null, which only IS_NULL, or EQUALS with a null condition, can accept.
        boolean fieldValuesMatch = fieldValues.stream().anyMatch(
            fieldValue -> {
                ArtifactFilterFieldConditionType conditionType = fieldValueArtifactFilter.conditionType;
                // List values accept only CONTAINS and IS_NULL, any other condition rejects the
                // value at once, and CONTAINS becomes EQUALS per element, so a list ["ab","c"]
                // contains "c" but not "a".
                List<Object> fieldValueIsListAsList = fieldValue instanceof List ? (List<Object>) fieldValue : null;
                if (fieldValueIsListAsList != null) {
                    // IS_NULL and CONTAINS are the only conditions allowed for list fields
                    if (!(fieldValueArtifactFilter.conditionType == ArtifactFilterFieldConditionType.CONTAINS || fieldValueArtifactFilter.conditionType == ArtifactFilterFieldConditionType.IS_NULL))
                        return false;
                    else if (fieldValueArtifactFilter.conditionType == ArtifactFilterFieldConditionType.CONTAINS)
                        conditionType = ArtifactFilterFieldConditionType.EQUALS;// CONTAINS will apply anyway on each element of the list, we can just switch to regular EQUALS on each element
                }
                // An empty list becomes a single null element so that IS_NULL matches it, while a
                // scalar is wrapped as a one-element list to share the per-element test below.
                List<Object> fieldValueAsList = fieldValueIsListAsList != null
                        ? (fieldValueIsListAsList.isEmpty() ? Collections.singletonList(null) : fieldValueIsListAsList)
                        : Collections.singletonList(fieldValue);
                // Artifact matches if one of the field values matches
                ArtifactFilterFieldConditionType finalConditionType = conditionType;
                return fieldValueAsList.stream().anyMatch(innerFieldValue -> {
                            // A non-null element with a non-null condition passes if its toString
                            // passes the text test or, for a Double or Boolean, the looser number
                            // or boolean test; IS_NULL never matches a non-null element.
                            if (innerFieldValue != null && finalConditionType != ArtifactFilterFieldConditionType.IS_NULL && fieldValueArtifactFilter.condition != null) {// if innerFieldValue is NOT null
                                // String check applied first
                                return textMatchesSimple(innerFieldValue.toString(), finalConditionType, fieldValueArtifactFilter.condition, fieldValueArtifactFilter.caseSensitive) ||
                                        // Then double check applied (doubles are applied as both strings and doubles)
                                        numberMatchesSimple(innerFieldValue, finalConditionType, fieldValueArtifactFilter.condition) ||
                                                // and boolean check applied (same as doubles)
                                                booleanMatchesSimple(innerFieldValue, finalConditionType, fieldValueArtifactFilter.condition, fieldValueArtifactFilter.caseSensitive);

                            } else
                                return (innerFieldValue == null && (finalConditionType == ArtifactFilterFieldConditionType.IS_NULL || finalConditionType == ArtifactFilterFieldConditionType.EQUALS && fieldValueArtifactFilter.condition == null));
                        }
                );
        });
        // negateOperator flips the combined field result before handleNegation applies
        // negateCondition, so setting both flags cancels out.
        if (fieldValueArtifactFilter.negateOperator)
            fieldValuesMatch = !fieldValuesMatch;

        artifactMatches = handleNegation(fieldValuesMatch, fieldValueArtifactFilter);
    }

    // DEDICATED conditions (NUMBER, TEXT...)
    @Override
    public void visit(ArtifactFilter.TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
        // The typed filter is evaluated only against the field named by fieldId, and the field
        // logic visitor reports its outcome as a Boolean in fieldMatches.
        ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(this.enrichedArtifact, typedFieldValueArtifactFilter.fieldId, this.artifactsDataService);
        typedFieldValueArtifactFilter.accept(fieldLogicVisitor);
        Boolean matches = fieldLogicVisitor.fieldMatches;
        // A null fieldMatches is not flipped by negateOperator and counts as false below, though
        // negateCondition can still turn it into a match.
        if (matches!= null && typedFieldValueArtifactFilter.negateOperator)
            matches = !matches;
        artifactMatches = handleNegation(Boolean.TRUE.equals(matches), typedFieldValueArtifactFilter);
    }

    // WORKFLOW/STEPS
    @Override
    public void visit(ArtifactFilter.WorkflowStepArtifactFilter workflowStepArtifactFilter) {
        // Steps come from the blueprint version's workflow definition, optionally narrowed to
        // stepId; a step absent from the artifact's workflow counts as visible and NOT_STARTED,
        // and hidden steps are skipped. The test negateOperator == (status differs) means any
        // visible step in the target status matches without negateOperator, and any visible step
        // in another status matches with it, so steps in statuses A and B with target A match both
        // ways.
        boolean workflowStatusMatches = enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .filter(stepDefinition -> StringUtils.isBlank(workflowStepArtifactFilter.stepId) || Strings.CS.equals(stepDefinition.id, workflowStepArtifactFilter.stepId))
                .map(step -> Optional.ofNullable(enrichedArtifact.artifact.workflow.steps.get(step.id)).orElse(ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.NOT_STARTED, true)))
                .filter(step -> Boolean.TRUE.equals(step.visible))
                .anyMatch(step -> workflowStepArtifactFilter.negateOperator == (step.status != workflowStepArtifactFilter.status));
        artifactMatches = handleNegation(workflowStatusMatches, workflowStepArtifactFilter);
    }

    // SIGNOFF STATUS
    @Override
    public void visit(ArtifactFilter.SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
        // Unlike workflow steps, a signoff counts only if its step exists in the artifact's
        // workflow and is visible; a missing step or a null visible flag drops it, and
        // negateOperator selects signoffs whose status differs from the target rather than
        // inverting the whole result.
        boolean signoffStatusMatches = enrichedArtifact.signoffs.stream()
                .filter(signoff -> StringUtils.isBlank(signoffStatusArtifactFilter.stepId) || Strings.CS.equals(signoff.signoffId.stepId, signoffStatusArtifactFilter.stepId))
                .filter(signoff -> Optional.ofNullable(enrichedArtifact.artifact.workflow.steps.get(signoff.signoffId.stepId)).map(step -> step.visible).orElse(false))
                .anyMatch(signoff ->
                        signoffStatusArtifactFilter.negateOperator == (signoff.status != signoffStatusArtifactFilter.status)
                );
        artifactMatches = handleNegation(signoffStatusMatches, signoffStatusArtifactFilter);
    }

    // BLUEPRINT VERSIONS
    @Override
    public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
        // Plain membership test on the artifact's blueprint version id; an empty id collection
        // yields false before negateCondition is applied.
        artifactMatches = handleNegation(blueprintVersionArtifactFilter.blueprintVersionIds.contains(enrichedArtifact.blueprintVersion.id), blueprintVersionArtifactFilter);
    }

    // BLUEPRINTS
    @Override
    public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
        artifactMatches = handleNegation(blueprintsArtifactFilter.blueprintIds.contains(enrichedArtifact.blueprint.id), blueprintsArtifactFilter);
    }

    // ARTIFACT
    @Override
    public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
        artifactMatches = handleNegation(artifactsArtifactFilter.artifactIds.contains(enrichedArtifact.artifact.id), artifactsArtifactFilter);
    }

    // BY NAME
    @Override
    public void visit(ArtifactFilter.ArtifactNameFilter artifactNameFilter) {
        // Name and id filters reuse the field text test after mapping their text condition type;
        // negateOperator is not read for them.
        artifactMatches = handleNegation(textMatchesSimple(enrichedArtifact.artifact.name, mapToArtifactFilterFieldConditionType(artifactNameFilter.conditionType), artifactNameFilter.condition, artifactNameFilter.caseSensitive), artifactNameFilter);
    }

    // BY ID
    @Override
    public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
        artifactMatches = handleNegation(textMatchesSimple(enrichedArtifact.artifact.id, mapToArtifactFilterFieldConditionType(artifactIdFilter.conditionType), artifactIdFilter.condition, artifactIdFilter.caseSensitive), artifactIdFilter);
    }

    @Override
    public void visit(ArtifactFilter.ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
        // Matches when the filter's archived flag equals the artifact's status flag, so isArchived
        // false selects artifacts that are not archived.
        artifactMatches = handleNegation(archivedStatusArtifactFilter.isArchived == enrichedArtifact.artifact.status.archived, archivedStatusArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.AndArtifactFilter andArtifactFilter) {
        // allMatch is true for an empty child list and stops at the first child that fails; each
        // child gets its own visitor so its result is read in isolation.
        boolean andArtifactMatches = andArtifactFilter.artifactFilters.stream()
                .allMatch(artifactFilter -> {
                    ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
                    artifactFilter.getQueryableArtifactFilter().accept(visitor);
                    return visitor.artifactMatches;
                });
        // HANDLE NEGATION
        artifactMatches = handleNegation(andArtifactMatches, andArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.OrArtifactFilter orArtifactFilter) {
        boolean orArtifactMatches;
        // The explicit empty check is needed because anyMatch on an empty stream returns false;
        // otherwise evaluation stops at the first matching child.
        if (orArtifactFilter.artifactFilters.isEmpty())     // empty OR conditions always evaluate to true
            orArtifactMatches = true;
        else
            orArtifactMatches = orArtifactFilter.artifactFilters.stream()
                    .anyMatch(artifactFilter -> {
                        ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
                        artifactFilter.getQueryableArtifactFilter().accept(visitor);
                        return visitor.artifactMatches;
                    });
        // HANDLE NEGATION
        artifactMatches = handleNegation(orArtifactMatches, orArtifactFilter);
    }


    // OTHER HELPERS


    protected boolean textMatchesSimple(@NonNull String textValue, ArtifactFilterFieldConditionType conditionType, @NonNull  String condition, boolean caseSensitive ) {
        // Case sensitivity is chosen once by picking commons-lang Strings.CS or Strings.CI, e.g.
        // "Abc" CONTAINS "b" passes either way but EQUALS "abc" only with Strings.CI.
        Strings stringsFunctions = caseSensitive ? Strings.CS : Strings.CI;
        return switch(conditionType) {
            case EQUALS -> stringsFunctions.equals(textValue, condition);
            case CONTAINS -> stringsFunctions.contains(textValue, condition);
            case START_WITH -> stringsFunctions.startsWith(textValue, condition);
            case END_WITH -> stringsFunctions.endsWith(textValue, condition);
            case IS_NULL -> false;// the null case is handled above, should not happen here
        };
    }

    // NOTE: values will be converted to String
    protected boolean numberMatchesSimple(@NonNull Object value, ArtifactFilterFieldConditionType conditionType, @NonNull String condition) {
        // Only Double values get the numeric treatment; any other type returns false and is left
        // to the text and boolean tests.
        if(value instanceof Double doubleValue){
            Double doubleConditionOrNullIfNotADouble = null;
            try{
                // A condition that does not parse leaves the parsed value null, which skips the
                // exact comparison and the integer rewrite and keeps the raw condition text for
                // the patterns.
                doubleConditionOrNullIfNotADouble = Double.valueOf(condition);
            } catch (NumberFormatException ignored) {}
            // Exact equality goes through Double.equals, so condition "2.50" equals value 2.5 even
            // though the two texts differ.
            if (conditionType == ArtifactFilterFieldConditionType.EQUALS && doubleConditionOrNullIfNotADouble != null && Objects.equals(doubleConditionOrNullIfNotADouble, doubleValue))
                return true;// if simple comparison does work, return true
            // Else the comparison doesn't work, let's go on
            // Convert value to text
            String textValue = doubleValue.toString();

            // Cover special cases regarding integer-represented-as-double
            String textConditionForNumber = doubleConditionOrNullIfNotADouble != null && DoubleMath.isMathematicalInteger(doubleConditionOrNullIfNotADouble)
                    ? String.valueOf(doubleConditionOrNullIfNotADouble.longValue())
                    : condition;
            // A condition that already carries a sign gets no optional plus in the prefix, so "-5"
            // must match the leading minus of the value text literally.
            boolean hasFirstAPlusOrMinus = textConditionForNumber.startsWith("+") || textConditionForNumber.startsWith("-");

            // regexPattern prefix to allow +/-, leading 0s in starting patterns
            String prefix = "^" + (hasFirstAPlusOrMinus ? "" : "\\+?") + "0*";
            // regexPattern suffix to allow .0+ in end patterns (that represent integer cases)
            boolean containsADot = textConditionForNumber.contains(".");
            boolean containsAE = textConditionForNumber.toLowerCase().contains("e");
            // Conditions with a dot or exponent are matched as written, while integer-looking ones
            // may also match a trailing ".0" in the Double text.
            String suffix = (containsADot || containsAE ? "" : "(\\.0*)?") + "$";
            return switch(conditionType) {
                // Worked example: value 12.0 gives text "12.0"; condition "012" parses to 12 and
                // becomes "12", so EQUALS builds ^\+?0*\Q12\E(\.0*)?$ and matches, and START_WITH
                // "1" and END_WITH "2" match through the same prefix and suffix.
                case EQUALS -> Pattern.compile(prefix + Pattern.quote(textConditionForNumber) + suffix, Pattern.CASE_INSENSITIVE).matcher(textValue).find();
                case CONTAINS -> Pattern.compile(Pattern.quote(textConditionForNumber), Pattern.CASE_INSENSITIVE).matcher(textValue).find();
                case START_WITH -> Pattern.compile(prefix + Pattern.quote(textConditionForNumber), Pattern.CASE_INSENSITIVE).matcher(textValue).find();
                case END_WITH -> Pattern.compile(Pattern.quote(textConditionForNumber) + suffix, Pattern.CASE_INSENSITIVE).matcher(textValue).find();
                case IS_NULL -> false;// the null case is handled above, should not happen here
            };
        } else
            return false;
    }

    // NOTE: values will be converted to String
    protected boolean booleanMatchesSimple(@NonNull Object value, ArtifactFilterFieldConditionType conditionType, @NonNull String condition, boolean caseSensitive) {
        if(value instanceof Boolean booleanValue){
            // When case-insensitive the condition is lower-cased so that "TRUE" can hit the exact
            // shortcut, since Boolean.toString is always lower case.
            String caseSensitiveCondition = caseSensitive ? condition : condition.toLowerCase();
            if (conditionType == ArtifactFilterFieldConditionType.EQUALS && ("true".equals(caseSensitiveCondition) || "false".equals(caseSensitiveCondition)) && booleanValue.toString().equals(caseSensitiveCondition))
                return true;// if simple comparison does work, return true
            // Else the comparison doesn't work, let's go on
            // Convert value to text
            String textValue = booleanValue.toString();
            int patternFlags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
            return switch(conditionType) {
                // matches() must cover the whole text "true" or "false", so each of these patterns
                // succeeds only when the condition equals that whole text under the chosen flags;
                // partial text matches are only caught by textMatchesSimple.
                case EQUALS -> Pattern.compile("^" + Pattern.quote(condition) + "$", patternFlags).matcher(textValue).matches();
                case CONTAINS -> Pattern.compile(Pattern.quote(condition), patternFlags).matcher(textValue).matches();
                case START_WITH -> Pattern.compile("^" + Pattern.quote(condition), patternFlags).matcher(textValue).matches();
                case END_WITH -> Pattern.compile(Pattern.quote(condition) + "$", patternFlags).matcher(textValue).matches();
                case IS_NULL -> false;// the null case is handled above, should not happen here
            };
        } else
            return false;
    }


    /**
     * No text condition maps to IS_NULL, so name and id filters never reach the IS_NULL branches
     * of the helpers.
     */
    private ArtifactFilterFieldConditionType mapToArtifactFilterFieldConditionType(TextConditionType textConditionType) {
        return switch (textConditionType) {
            case EQUALS -> ArtifactFilterFieldConditionType.EQUALS;
            case CONTAINS -> ArtifactFilterFieldConditionType.CONTAINS;
            case START_WITH -> ArtifactFilterFieldConditionType.START_WITH;
            case END_WITH -> ArtifactFilterFieldConditionType.END_WITH;
        };
    }
}
