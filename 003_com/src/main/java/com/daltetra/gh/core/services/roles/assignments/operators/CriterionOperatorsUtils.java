/*
 * Decides whether an artifact's stored field value satisfies one field-value criterion, with one
 * public static check per operator: equals, not equals, in, not in, contains, not contains, is
 * empty and is not empty. Each check first confirms that the criterion names a field defined by
 * the artifact's blueprint version, then reads the raw value from the artifact's fields by that
 * id. The criterion value is coerced toward the field's type (string to boolean or number, element
 * by element for arrays), and both sides are compared as Gson JsonElements. The contains and
 * emptiness checks instead dispatch on the field definition through a local visitor that records
 * its verdict in a comply flag, starting at false.
 */
package com.daltetra.gh.core.services.roles.assignments.operators;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static operator checks; every public method returns false when the
 * criterion's field id is blank or has no definition in the artifact's blueprint version.
 */
public class CriterionOperatorsUtils {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");

    public static boolean doFieldValueRuleEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        // Must run before coercion, because coerceCriterionValueToFieldType dereferences the field
        // definition's type, and this check guarantees the definition is present.
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        // coerce the value to be of the type of field definition
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);

        // Both sides become JsonElements, so the match is Gson structural equality. A number
        // criterion coerced to 42.0 still equals a stored number 42, because Gson compares numeric
        // primitives by value. A criterion with no value yields null here, which equals only a
        // null conversion result.
        return Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    public static boolean doFieldValueRuleNotEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        // coerce the value to be of the type of field definition
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);

        // Plain negation of the equals check, so a criterion with no value differs from any field
        // value whose conversion is non-null.
        return !Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    public static boolean doFieldValueRuleInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // Converted once, outside the stream, so each list item is compared against the same
        // element.
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);

        // coerce the value to be of the type of field definition
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);

        // Both in and not in fail when the criterion value is missing, is not an array, or is an
        // empty array. So not in is not the exact negation of in: a stored "a" against an empty
        // list gives false for both.
        if (criterionValue == null) {
            return false;
        }

        if (!criterionValue.isJsonArray()) {
            return false;
        }

        JsonArray providedList = criterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }

        // Linear scan with Gson equality after coercion; for a NUMBER field the criterion ["1",
        // "2"] becomes [1.0, 2.0] and matches a stored value that converts to the number 2.
        boolean in = StreamSupport.stream(providedList.spliterator(), false).anyMatch(item -> Objects.equals(item, jsonFieldValue));

        return in;

    }

    public static boolean doFieldValueRuleNotInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);

        // coerce the value to be of the type of field definition
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);

        if (criterionValue == null) {
            return false;
        }

        if (!criterionValue.isJsonArray()) {
            return false;
        }

        JsonArray providedList = criterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }

        boolean in = StreamSupport.stream(providedList.spliterator(), false).anyMatch(item -> Objects.equals(item, jsonFieldValue));

        // Negated only after the missing, non-array and empty-list guards above have already
        // returned false.
        return !in;

    }


    public static boolean doFieldValueRuleContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        // Fetched again rather than passed from the guard; the guard has already ensured it is
        // non-null for the accept call below.
        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);

        // Local visitor closing over fieldValue and criterionValue. Each override first lets the
        // base visitor handle the definition, then routes the raw value through an
        // IFieldValueVisitor whose single overridden overload decides comply. Values of any other
        // shape leave comply false.
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {

            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // List fields comply when any element, converted to JSON, equals the
                        // coerced criterion; stored ["a", "b"] with criterion "b" gives true. The
                        // criterion is not unwrapped, so an array criterion matches only an
                        // element that is itself an equal array.
                        comply = listFieldValue.stream().anyMatch(item -> Objects.equals(JSON.toJsonElement(item), criterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {

                        // Text containment needs a string criterion; a number, boolean, array,
                        // object or absent criterion leaves comply false.
                        if (criterionValue == null || !criterionValue.isJsonPrimitive() || !criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }

                        String providedStringValue = criterionValue.getAsJsonPrimitive().getAsString();

                        // StringUtils.contains treats an empty search string as found, so blank
                        // criteria are rejected here and leave comply false instead of matching
                        // every text.
                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }

                        // Case-sensitive substring test: "Release-2" contains "ease" but not
                        // "release". A blank stored value never complies.
                        comply = StringUtils.isNotBlank(stringFieldValue) && StringUtils.contains(stringFieldValue, providedStringValue);
                    }


                }.visit(fieldValue);
            }

        }

        ComplyChecker visitor = new ComplyChecker();
        // The definition's accept implementation decides which visit overload runs; the
        // criterion's field id is passed through unchanged.
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        // False unless one of the value visitors above set it.
        return visitor.comply;
    }

    public static boolean doFieldValueRuleNotContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement criterionValue = coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion, enrichedArtifact);


        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {

            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // noneMatch makes an empty list comply, since no element equals the
                        // criterion.
                        comply = listFieldValue.stream().noneMatch(item -> Objects.equals(JSON.toJsonElement(item), criterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {

                        // As in contains, a non-string or missing criterion leaves comply false,
                        // so for such criteria not contains is not the negation of contains.
                        if (criterionValue == null || !criterionValue.isJsonPrimitive() || !criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }

                        String providedStringValue = criterionValue.getAsJsonPrimitive().getAsString();

                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }

                        // A blank stored text gives false here even though it contains nothing;
                        // "alpha" gives false with criterion "ph" and true with "x".
                        comply = StringUtils.isNotBlank(stringFieldValue) && !StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        return visitor.comply;
    }

    public static boolean doFieldValueRuleIsEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        // An undefined field fails here before the null check below, so a missing definition is
        // never reported as empty.
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);


        // a missing field value counts as empty
        if (fieldValue == null) {
            return true;
        }

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {

            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // An empty list complies; any element at all, even a null one, makes the
                        // list non-empty.
                        comply = CollectionUtils.isEmpty(listFieldValue);
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        // Whitespace-only text counts as empty, because isBlank ignores spaces,
                        // tabs and line breaks: "  " gives true.
                        comply = StringUtils.isBlank(stringFieldValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        // Field types that neither override handles keep comply false, so a non-null value of such
        // a type is never reported as empty.
        return visitor.comply;
    }

    public static boolean doFieldValueRuleIsNotEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (!checkFieldIdAndFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact)) {
            return false;
        }

        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);

        // if the field value is null, the artifact does not comply the rule
        if (fieldValue == null) {
            return false;
        }

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {

            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        comply = CollectionUtils.isNotEmpty(listFieldValue);
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);

                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        // Mirror of is empty: " " gives false and "a" gives true.
                        comply = StringUtils.isNotBlank(stringFieldValue);
                    }
                }.visit(fieldValue);
            }

        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        // As with is empty, a non-null value of a type that neither override handles yields false.
        return visitor.comply;
    }

    /**
     * Guard shared by every operator: a blank field id (null, empty or whitespace) or a field the
     * blueprint version does not define makes the criterion fail.
     */
    private static boolean checkFieldIdAndFieldDefinition(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {
            return false;
        }

        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);

        return fieldDefinition != null;
    }

    /**
     * Resolves the field type for the criterion's field and delegates the coercion. Callers must
     * have passed checkFieldIdAndFieldDefinition first, or the fieldType access throws a
     * NullPointerException when no definition exists.
     */
    private static JsonElement coerceCriterionValueToFieldType(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        if (artifactExistingFieldValueCriterion.value == null) {
            return null;
        }

        FieldDefinition fieldDefinition = getFieldDefinition(artifactExistingFieldValueCriterion, enrichedArtifact);
        return coerceCriterionValueToFieldType(artifactExistingFieldValueCriterion.value, fieldDefinition.fieldType);
    }

    /**
     * Best-effort conversion that never rejects a value: anything it cannot convert is returned
     * unchanged, so a mismatched criterion simply fails the later equality test.
     */
    private static JsonElement coerceCriterionValueToFieldType(@Nullable JsonElement jsonElement, FieldType fieldType) {
        if (jsonElement == null) {
            return null;
        }

        if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();

            // try to convert a string to a boolean
            if (fieldType == FieldType.BOOLEAN && !jsonPrimitive.isBoolean()) {
                String criterionValueAsString = jsonElement.getAsString();

                // Case-insensitive, so "TRUE" and "False" become the booleans true and false; any
                // other string, such as "yes", falls through unchanged.
                if ("true".equalsIgnoreCase(criterionValueAsString) || "false".equalsIgnoreCase(criterionValueAsString)) {
                    return JSON.toJsonElement("true".equalsIgnoreCase(criterionValueAsString));
                }
            }

            // try to convert a string to a number
            if (fieldType == FieldType.NUMBER && !jsonPrimitive.isNumber()) {
                try {
                    // Gson parses a string primitive as a double, so "42" becomes 42.0, while
                    // "abc" throws NumberFormatException and leaves the original string to be
                    // returned below.
                    return JSON.toJsonElement(jsonElement.getAsDouble());
                } catch (NumberFormatException e) {
                    //don't do anything if it is not working
                }
            }
        } else if (jsonElement.isJsonArray()) {
            // Arrays are coerced element by element and recursively, which lets in and not in
            // lists written as strings match typed fields; a nested array is coerced the same way.
            List<JsonElement> elements = StreamSupport
                    .stream(jsonElement.getAsJsonArray().spliterator(), false)
                    .map(element -> coerceCriterionValueToFieldType(element, fieldType))
                    .collect(Collectors.toList());
            return JSON.toJsonArray(elements);
        }

        // Objects, JSON nulls and primitives already of the right type reach here unchanged.
        return jsonElement;
    }

    private static Object getFieldValue(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        // Raw stored value keyed by field id; callers treat null as an absent value.
        return enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
    }

    private static FieldDefinition getFieldDefinition(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        // Definition from the artifact's blueprint version, keyed by the same field id; null means
        // the field is not defined, which the guard turns into a failed criterion.
        return enrichedArtifact.blueprintVersion.fieldDefinitions.get(artifactExistingFieldValueCriterion.fieldId);
    }
}
