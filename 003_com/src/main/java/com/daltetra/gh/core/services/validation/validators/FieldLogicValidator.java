/*
 * Validates field logic conditions as a visitor. OR and AND combinators must be non-empty and hold
 * logics of a single field type. Each leaf logic kind checks that its condition and condition type
 * are present, with extra format or content checks for dates and categories. Reference logics hand
 * their artifact filter to a fresh ArtifactFilterValidator, so filter rules also apply inside
 * field logic.
 */
package com.daltetra.gh.core.services.validation.validators;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.FieldLogic;
import com.daltetra.gh.core.utils.DateUtils;

import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class FieldLogicValidator implements FieldLogic.IFieldLogicVisitor {

    @Override
    public boolean shouldVisitChildrenFieldLogics() {
        return true;
    }

    @Override
    public void visit(FieldLogic.FieldLogicOr fieldLogicOr) {
        validateFieldLogicCombinator(fieldLogicOr);
    }

    @Override
    public void visit(FieldLogic.FieldLogicAnd fieldLogicAnd) {
        validateFieldLogicCombinator(fieldLogicAnd);
    }

    /**
     * OR and AND share this check. The field type of the first logic sets the type the rest must
     * match: an OR of two number logics passes, and an OR of a number logic and a date logic
     * fails. The list is checked for emptiness before get(0) is read.
     */
    private void validateFieldLogicCombinator(FieldLogic.FieldLogicCombinator fieldLogicCombinator) {
        validateThat(CollectionUtils.isNotEmpty(fieldLogicCombinator.logics), "OR/AND field logic combinator cannot be empty.");
        FieldType fieldType = fieldLogicCombinator.logics.get(0).getFieldType();
        validateThat(fieldLogicCombinator.logics.stream().allMatch(l -> l.getFieldType() == fieldType), "All field logic inside an OR/AND combinator must be of the same type.");
    }

    @Override
    public void visit(FieldLogic.NumberFieldLogic numberFieldLogic) {
        validateThat(numberFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", "number");
        validateThat(numberFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "number");
    }

    @Override
    public void visit(FieldLogic.DateFieldLogic dateFieldLogic) {
        validateThat(dateFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", "date");
        // Presence is checked before format, and the format test is DateUtils.isValidDateString,
        // so the condition is a string that must parse as a date.
        validateThat(DateUtils.isValidDateString(dateFieldLogic.condition), "Condition on logic of type 'date' is not a valid date format.");
        validateThat(dateFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "date");
    }

    @Override
    public void visit(FieldLogic.TextFieldLogic textFieldLogic) {
        // The type name in this message comes from getFieldType() in lower case, while the
        // conditionType message below uses the fixed word "text".
        validateThat(textFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", textFieldLogic.getFieldType().toString().toLowerCase());
        validateThat(textFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "text");
    }

    @Override
    public void visit(FieldLogic.CategoryFieldLogic categoryFieldLogic) {
        validateThat(categoryFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", categoryFieldLogic.getFieldType().toString().toLowerCase());
        // Here the condition is a collection: it must exist and contain no null element, though an
        // empty collection passes both checks.
        validateThat(categoryFieldLogic.condition.stream().noneMatch(Objects::isNull), "'condition' cannot have null values, on logic of type '%s'",
                categoryFieldLogic.getFieldType().toString().toLowerCase());
    }

    @Override
    public void visit(FieldLogic.BooleanFieldLogic booleanFieldLogic) {
        // Boolean logic needs only a condition type; no condition value is checked.
        validateThat(booleanFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "boolean");
    }

    @Override
    public void visit(FieldLogic.ReferenceFieldLogic referenceFieldLogic) {
        validateThat(referenceFieldLogic.artifactFilter != null, "Field required: 'artifactFilter', on logic of type '%s'", "reference");
        // A new ArtifactFilterValidator is used for each reference logic, and the filter accepts
        // it to run its own checks.
        ArtifactFilterValidator filterValidator = new ArtifactFilterValidator();
        referenceFieldLogic.artifactFilter.accept(filterValidator);
    }
}
