/*
 * Evaluates a role-assignment criterion that compares one field of an artifact against a value
 * carried by the criterion, with one static predicate per operator: equals, not equals, in, not
 * in, contains, not contains, is empty and is not empty. Each predicate first resolves the field's
 * definition from the artifact's blueprint version and returns false when it cannot, then reads
 * the raw field value from the artifact under the same id. The equality and membership operators
 * turn both sides into Gson JSON elements and compare them structurally, after coercing the
 * criterion value to the field's declared type. The contains and emptiness operators instead walk
 * the field definition with a local visitor whose callbacks set a shared comply flag, which stays
 * false for any field shape they do not handle.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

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
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class CriterionOperatorsUtils {

    /**
     * True when the coerced criterion value equals the field value converted to JSON. For example,
     * a NUMBER field holding 3 against a criterion string "3" compares against 3.0 after coercion,
     * and Gson compares numeric primitives by value rather than by text.
     */
    public static boolean doFieldValueRuleEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        // A blank field id or an id unknown to the blueprint yields false here and in every other
        // operator, so the equals and not-equals operators are not complements when the definition
        // is missing.
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);

        return Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    /**
     * Negation of the equals comparison, applied only after the field definition has been found.
     */
    public static boolean doFieldValueRuleNotEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);

        return ! Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    /**
     * Membership test: the criterion value must coerce to a non-empty JSON array, and the field
     * value converted to JSON must equal one of its elements.
     */
    public static boolean doFieldValueRuleInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);

        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        
        // A scalar or null criterion value is not treated as a one-element list; it simply fails
        // the test.
        if ( ! criterionValue.isJsonArray()) {
            return false;
        }
        
        JsonArray providedList = criterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }
        
        boolean in = StreamSupport.stream(providedList.spliterator(), false)
                .anyMatch(item -> Objects.equals(item, jsonFieldValue)); 

        return in;
    }

    /**
     * Mirrors the in-operator's checks before negating, so a non-array or empty criterion list
     * gives false, not true, even though the value is trivially absent from it.
     */
    public static boolean doFieldValueRuleNotInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        
        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);

        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        
        if ( ! criterionValue.isJsonArray()) {
            return false;
        }
        
        JsonArray providedList = criterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }
        
        boolean in = StreamSupport.stream(providedList.spliterator(), false)
                .anyMatch(item -> Objects.equals(item, jsonFieldValue)); 

        return ! in;
    }

    /**
     * Compares by field shape: for a list value, true when any item equals the coerced criterion
     * value as JSON; for a text definition, true on a case-sensitive substring match.
     */
    public static boolean doFieldValueRuleContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        
        // The local class captures fieldValue and criterionValue from the enclosing method, and
        // the nested value visitors write to its comply field, which the method returns once
        // accept has finished.
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(List<Object> listFieldValue) {
                        // comply is assigned only in this list callback, so a value that the value
                        // visitor does not deliver here leaves the result false.
                        comply = listFieldValue.stream().anyMatch(item -> Objects.equals(JSON.toJsonElement(item), criterionValue));
                    };

                }.visit(fieldValue);
            };

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(String stringFieldValue) {
                        // Only a string criterion can be a substring; a number, boolean, array or
                        // JSON null leaves comply false.
                        if (criterionValue == null  ||  ! criterionValue.isJsonPrimitive()  ||  ! criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue =  criterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }

                        // For example, field "backend-team" with criterion "team" gives true,
                        // while criterion "Team" gives false because the match is case-sensitive.
                        comply = StringUtils.isNotBlank(stringFieldValue) && StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);

            }
        };
        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        return visitor.comply;
    }

    /**
     * Shape-based negation of contains: for a list, true when no item equals the criterion value;
     * for text, true when the field is non-blank and lacks the substring.
     */
    public static boolean doFieldValueRuleNotContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);

        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(List<Object> listFieldValue) {
                        // noneMatch is true on an empty list, so an empty list field satisfies
                        // not-contains.
                        comply = listFieldValue.stream().noneMatch(item -> Objects.equals(JSON.toJsonElement(item), criterionValue));
                    };

                }.visit(fieldValue);
            };

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(String stringFieldValue) {

                        if (criterionValue == null  ||  ! criterionValue.isJsonPrimitive()  ||  ! criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue =  criterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }

                        // A blank text field gives false rather than true, and so does a blank or
                        // non-string criterion, because the early returns leave comply unset.
                        comply = StringUtils.isNotBlank(stringFieldValue) && ! StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);

            }
        };
        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        return visitor.comply;
    }

    /**
     * Treats a missing value, an empty list or blank text as empty; the criterion value is never
     * read.
     */
    public static boolean doFieldValueRuleIsEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // An absent value counts as empty without visiting the definition, so the field type does
        // not matter in that case.
        if (fieldValue == null) {
            return true;
        }

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(List<Object> listFieldValue) {
                        comply = CollectionUtils.isEmpty(listFieldValue);
                    };

                }.visit(fieldValue);
            };

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(String stringFieldValue) {
                        
                        // Whitespace-only text counts as empty because isBlank is used rather than
                        // isEmpty.
                        comply = StringUtils.isBlank(stringFieldValue);
                    }
                }.visit(fieldValue);

            }
        };
        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        return visitor.comply;
    }

    /**
     * Inverse of the emptiness rules for list and text fields, but any other field shape still
     * gives false, as it does for the is-empty operator.
     */
    public static boolean doFieldValueRuleIsNotEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        @Nullable FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }

        @Nullable Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // An absent value is never non-empty, whatever the field type.
        if (fieldValue == null) {
            return false;
        }

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(List<Object> listFieldValue) {
                        comply = CollectionUtils.isNotEmpty(listFieldValue);
                    };

                }.visit(fieldValue);
            };

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    public void visit(String stringFieldValue) {
                        
                        // Text with only whitespace is treated as empty and fails this check.
                        comply = StringUtils.isNotBlank(stringFieldValue);
                    }
                }.visit(fieldValue);

            }
        };
        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);

        return visitor.comply;
    }

    
    /**
     * Converts the criterion's JSON value so it matches the field's declared type before
     * comparison; a null input becomes JSON null, primitives are converted only for BOOLEAN and
     * NUMBER fields, arrays are coerced element by element, and anything else is returned
     * unchanged.
     */
    private static JsonElement coerceCriterionValueToFieldType(final FieldType fieldType, final @Nullable JsonElement jsonElement) {
        // Cast primitive value depending on the field type
        if (jsonElement == null) {
            return JsonNull.INSTANCE;
        } else if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (fieldType == FieldType.BOOLEAN  &&  ! jsonPrimitive.isBoolean()) {
                String criterionValueAsString = jsonElement.getAsString();
                // Only the strings true and false in any letter case are converted, so "TRUE"
                // becomes the boolean true while "yes" falls through and stays a string.
                if ("true".equalsIgnoreCase(criterionValueAsString)  ||  "false".equalsIgnoreCase(criterionValueAsString)) {
                    return JSON.toJsonElement("true".equalsIgnoreCase(criterionValueAsString));
                }
            }
            if (fieldType == FieldType.NUMBER  &&  ! jsonPrimitive.isNumber()) {
                try {
                    // A numeric string such as "12.5" becomes the number 12.5; an unparseable one
                    // such as "abc" makes getAsDouble throw NumberFormatException and is kept as
                    // the original string.
                    return JSON.toJsonElement(jsonElement.getAsDouble());
                } catch (NumberFormatException e) {
                    return jsonElement;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            // Recursion applies the same field type to each element, so a NUMBER criterion ["1",
            // "2"] becomes [1.0, 2.0], which lets the in and not-in operators compare list items
            // against the field value.
            List<JsonElement> elements = StreamSupport.stream(jsonElement.getAsJsonArray().spliterator(), false)
                    .map(element -> coerceCriterionValueToFieldType(fieldType, element))
                    .collect(Collectors.toList());
            return JSON.toJsonArray(elements);
        }
        return jsonElement;
    }
    
    // ============================================================
    // Utils
    
    private static @Nullable FieldDefinition getFieldDefinitionOrNull(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        // A blank id is rejected before the map lookup, so callers get null instead of a lookup on
        // an empty key.
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {
            return null;
        }

        return enrichedArtifact.blueprintVersion.fieldDefinitions.get(artifactExistingFieldValueCriterion.fieldId);
    }
    
    /**
     * Reads the raw stored value under the criterion's field id; callers reach this only after the
     * definition lookup has succeeded, so the id is non-blank here.
     */
    private static @Nullable Object getFieldValue(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion, EnrichedArtifact enrichedArtifact) {
        return enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");
}
